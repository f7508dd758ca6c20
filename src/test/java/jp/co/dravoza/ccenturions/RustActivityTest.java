/*
 * Starts the activity with the billing service installed, runs the content list and init messages
 * through the purchase queue, and checks that billing is then set up.
 */
package jp.co.dravoza.ccenturions;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RustActivityTest extends Started {
    @Test
    public void startsAndRunsThePurchaseQueue() {
        run(RustPurchaseMessage.SET_CONTENTS_LIST, new String[] { "gem_100" },
                RustPurchaseMessage.INIT, new String[] { "public-key" });
        assertTrue(activity.mBillingV3.isBillingSetup());
    }
}
