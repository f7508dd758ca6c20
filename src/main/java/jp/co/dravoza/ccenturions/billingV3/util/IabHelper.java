/*
 * Wraps the bound billing service for setup, inventory queries, purchases and consumption.
 * startSetup must come first: until onServiceConnected has stored the service, checkService makes
 * every call fail as a RemoteException. queryInventoryAsync and consumeAsync do their work on a
 * new thread through runAsync and post the listener call to the main looper, while
 * launchPurchaseFlow starts the buy screen and leaves its operation open until
 * handleActivityResult ends it. flagStartAsync and flagEndAsync let only one such operation run at
 * a time, and a dispose asked for meanwhile waits until flagEndAsync runs.
 */
package jp.co.dravoza.ccenturions.billingV3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3) for one-time products. The async
 * calls run off the main thread and report on it, one at a time. Signatures are handed on as the
 * service sent them; the engine checks them.
 */
public class IabHelper {
    /**
     * Codes 0 and above come from the service's RESPONSE_CODE; the negative codes are made here
     * for failures on this side, such as no connection, unparsable JSON or a cancelled buy screen.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    /**
     * The one product type passed to every typed service call here.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when an async call is made while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The application context, not the one passed in; bindService and unbindService both go
     * through it, so the two calls pair up.
     */
    Context mContext;
    boolean mDebugLog = false;
    /**
     * Set by dispose and never cleared: once set, a late onServiceConnected does nothing and
     * runAsync posts no more reports.
     */
    boolean mDisposed = false;
    /**
     * Set when disposeWhenFinished is called while an operation runs; flagEndAsync then calls
     * dispose.
     */
    boolean mDisposeAfterAsync = false;
    /**
     * Read and written under this object's lock; mAsyncOperation only names the running operation
     * in the exception message.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    /**
     * Null until onServiceConnected, and again after a disconnect or dispose; worker threads read
     * it through checkService.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Set only once the buy screen has started; handleActivityResult matches against both, and a
     * non-null mPurchaseListener marks a purchase flow as waiting for its result.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Reports from runAsync are posted here, so listeners run on the main thread whatever thread
     * did the work.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /** The key is not kept: the engine checks the signatures with it. */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /** Binds to the billing service and checks that it sells in-app products. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection outlives this call: setup is reported later, from onServiceConnected on
        // the main thread, after bindService has returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect only drops the reference; calls after it fail in checkService until
                // the service connects again, which runs onServiceConnected and tells the setup
                // listener a second time.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // After dispose the setup listener is told nothing, even though the bind went
                // through.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // A null interface is reported as a remote exception instead of throwing;
                    // isBillingSupported answers 0 when in-app products are sold, which IabResult
                    // counts as success.
                    int response = mService == null ? IABHELPER_REMOTE_EXCEPTION
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, "Billing v3 setup");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }
        };
        // The intent is tied to one package, so only that package's service can answer the bind.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The bind is tried only when some service resolves the intent; if none does or
        // bindService returns false, setup reports code 3 at once, on the calling thread.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty()
                && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            return;
        }
        // Cleared so that dispose does not unbind a connection that was never made.
        mServiceConn = null;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
    }

    /**
     * Unbinds from the service, after the async call that runs now, if any. No listener is told
     * anything afterwards.
     */
    public void disposeWhenFinished() {
        // Checked under the same lock flagEndAsync takes: an operation ending now either sees the
        // flag and disposes, or has already ended and the dispose runs here.
        synchronized (this) {
            if (mAsyncInProgress) {
                mDisposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    /**
     * Drops the connection, service and waiting purchase listener; handleActivityResult then
     * returns false for any later result.
     */
    void dispose() {
        mDisposed = true;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Throws instead of queueing, so a caller must wait for the running operation's report before
     * starting another. Example: consumeAsync while queryInventoryAsync runs throws, naming
     * "consume" and "refresh inventory".
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Clears the flag under the lock; a dispose asked for during the operation then runs outside
     * the lock, and from runAsync that is on the worker thread.
     */
    void flagEndAsync() {
        synchronized (this) {
            mAsyncInProgress = false;
            if (!mDisposeAfterAsync) return;
        }
        dispose();
    }

    /** Runs the work on its own thread, then gives its result to the report on the main thread. */
    void runAsync(final AsyncWork work) {
        // A new thread for each call; flagStartAsync has already made sure no other operation
        // runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // RemoteException also covers checkService finding no connection;
                    // JSONException covers a purchase or details string that does not parse.
                    result = work.run();
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response.");
                }
                // The flag is cleared before the report is posted, so a listener may start the
                // next operation from inside its report.
                flagEndAsync();
                final IabResult report = result;
                // After a dispose the result is dropped and the listener never hears back.
                if (!mDisposed) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            work.report(report);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * run does the blocking service calls on the worker thread; report receives run's result on
     * the main thread.
     */
    abstract static class AsyncWork {
        abstract IabResult run() throws RemoteException, JSONException;

        abstract void report(IabResult result);
    }

    /**
     * Reads the owned purchases and, when querySkuDetails is set, the details of them and of
     * moreItemSkus. Subscriptions are not sold: moreSubsSkus is not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws on the caller's thread, before any work starts, if another operation runs.
        flagStartAsync("refresh inventory");
        // Filled by the worker thread and handed to the listener even with a failed result, so it
        // may then hold only part of the data.
        final Inventory inv = new Inventory();
        runAsync(new AsyncWork() {
            @Override
            IabResult run() throws RemoteException, JSONException {
                IInAppBillingService service = checkService();
                String token = null;
                // Owned purchases come in pages: each call passes the last page's continuation
                // token, starting from null, until the service returns none or an empty one.
                do {
                    Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
                    int response = getResponseCode(owned);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error refreshing inventory (querying owned items).");
                    }
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Data and signatures pair up by index; a missing list or unequal lengths fail
                    // the whole query.
                    if (data == null || signatures == null || data.size() != signatures.size()) {
                        return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response: owned items.");
                    }
                    for (int i = 0; i < data.size(); i++) {
                        Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                        // Keyed by productId, so a later entry for the same SKU replaces the
                        // earlier one.
                        inv.mPurchaseMap.put(purchase.getSku(), purchase);
                    }
                    token = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (token != null && token.length() > 0);

                // Details are asked for the owned SKUs plus moreItemSkus, each once. Example:
                // owned gem_100 with moreItemSkus [gem_100, gem_500] gives [gem_100, gem_500].
                ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
                if (moreItemSkus != null) {
                    for (String sku : moreItemSkus) {
                        if (!skus.contains(sku)) skus.add(sku);
                    }
                }
                // The service takes at most 20 SKUs a call.
                for (int from = 0; querySkuDetails && from < skus.size(); from += 20) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST",
                            new ArrayList<String>(skus.subList(from, Math.min(from + 20, skus.size()))));
                    Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                    int response = getResponseCode(details);
                    ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                    // An OK code with no DETAILS_LIST becomes BAD_RESPONSE (-1002), so the query
                    // never reports success without details.
                    if (response != BILLING_RESPONSE_RESULT_OK || list == null) {
                        return new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                                "Error refreshing inventory (querying prices of items).");
                    }
                    for (String json : list) {
                        // An SKU the service does not return simply gets no entry in mSkuMap.
                        SkuDetails sku = new SkuDetails(json);
                        inv.mSkuMap.put(sku.getSku(), sku);
                    }
                }
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            }

            @Override
            void report(IabResult result) {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * Gets the buy intent for the SKU and starts it for a result; handleActivityResult finishes
     * the purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // When the buy screen starts, the operation stays open past this method;
        // handleActivityResult ends it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // Unlike the other service calls this one runs on the caller's thread and blocks it;
            // extraData goes to the service as the purchase's developer payload.
            Bundle buyIntentBundle = checkService().getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both an OK code and a buy intent are needed; the request code and listener are
            // stored only then, so after a failed start handleActivityResult ignores results.
            if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The buy screen's outcome comes back through the activity's onActivityResult with
                // this request code.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path ends the operation here and reports a null purchase on the caller's
        // thread; with a null listener the failure is told to no one.
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Finishes the purchase flow from the buy screen's result. Returns false for a result that is
     * not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // After a report mPurchaseListener is null, so a repeated result with the same code
        // returns false and goes to the activity's default handling.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the report, so the listener hears once and may start another purchase
        // from it.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A missing intent counts as a bad response; a missing RESPONSE_CODE extra counts as OK,
        // as getResponseCode treats it.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        // RESULT_OK with code 0 parses the purchase; RESULT_OK with another code c reports c and
        // no purchase; RESULT_CANCELED reports -1005; any other result code reports -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Missing data or signature goes into the same failure as JSON that does not
                // parse.
                if (purchaseData == null || signature == null) throw new JSONException("no purchase data");
                purchase = new Purchase(purchaseData, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes the purchase by its token, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        runAsync(new AsyncWork() {
            @Override
            IabResult run() throws RemoteException {
                // An empty token, which optString gives when purchaseToken is absent, fails with
                // -1007 without calling the service.
                String token = purchase.getToken();
                if (token == null || token.length() == 0) {
                    return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                }
                // The service's code is passed on as it is; 0 means the purchase was consumed.
                int response = checkService().consumePurchase(API_VERSION, mContext.getPackageName(), token);
                return new IabResult(response, "Consuming sku " + purchase.getSku());
            }

            @Override
            void report(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** The bound service; a call made without one fails as a remote call would. */
    IInAppBillingService checkService() throws RemoteException {
        // Read once into a local, since onServiceDisconnected can null the field on the main
        // thread while a worker thread uses it.
        IInAppBillingService service = mService;
        if (service == null) throw new RemoteException("Billing service is not connected.");
        return service;
    }

    /** RESPONSE_CODE of a bundle: absent means OK; it may come as an Integer or a Long. */
    static int getResponseCode(Bundle b) {
        // A null bundle gives -1002; an Integer or Long gives its value, a Long beyond int range
        // wrapped by intValue; any other type gives -1002.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return b == null ? IABHELPER_BAD_RESPONSE : BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number) return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }
}
