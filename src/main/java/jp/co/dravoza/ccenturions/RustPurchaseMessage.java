/*
 * Holds integer message codes for purchase handling: 0 to 5 for actions such as starting billing
 * or consuming items, and 100 to 103 for their RESULT_ counterparts.
 */
package jp.co.dravoza.ccenturions;

public class RustPurchaseMessage
{
    public static final int INIT=0;
    public static final int GET_BILLING_ITEM_STATUS=1;
    public static final int SET_CONTENTS_LIST=2;
    public static final int START_BILLING=3;
    public static final int CONSUME_PURCHASE_ITEM=4;
    public static final int CONSUME_PURCHASE_ITEM_ALL=5;
    public static final int RESULT_BILLING_ITEM_STATUS=100;
    public static final int RESULT_BILLING_ITEM_PUCHASE=101;
    public static final int RESULT_BILLING=102;
    public static final int RESULT_CONSUME_PURCHASE_ITEM=103;
}
