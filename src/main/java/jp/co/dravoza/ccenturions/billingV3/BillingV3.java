/*
 * Wraps an in-app billing helper for one app context. initialize creates the helper and starts its
 * setup; the setup callback registers a purchases-updated receiver, queries the inventory, and
 * only then marks billing ready. Inventory results are copied into the SKU and purchase maps,
 * which the id-based consume looks up, and when the consume-all flag is set every owned item in
 * the contents list is consumed. A successful purchase from startBilling is consumed at once, so
 * items are handled as consumables. Listener fields are read when each call is made, so setters
 * must run before the call they should affect, and setContentsList must run before initialize for
 * the first query to happen.
 */
package jp.co.dravoza.ccenturions.billingV3;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dravoza.ccenturions.billingV3.util.IabBroadcastReceiver;
import jp.co.dravoza.ccenturions.billingV3.util.IabHelper;
import jp.co.dravoza.ccenturions.billingV3.util.IabResult;
import jp.co.dravoza.ccenturions.billingV3.util.Inventory;
import jp.co.dravoza.ccenturions.billingV3.util.Purchase;
import jp.co.dravoza.ccenturions.billingV3.util.SkuDetails;

public class BillingV3 implements IabBroadcastReceiver.IabBroadcastListener
{
    public final String TAG                     = BillingV3.class.getSimpleName();

    protected       Context                 m_sContext                  = null;                         // コンテキスト
    /**
     * Kept as a string and parsed with Integer.valueOf each time a purchase starts, so it must
     * stay a decimal number within int range.
     */
    protected       String                  requestCode                 = "1000701";                    // リクエストコード
    protected       String                  base64EncodedPublicKey      = "";                           // 公開鍵
    /**
     * Refilled from each inventory result, with the purchase map alongside;
     * consumePurchaseItem(String) looks purchases up here by product id.
     */
    protected       Map<String, SkuDetails> mSkuMap                     = new HashMap<>();              // SKUマップ
    protected       Map<String, Purchase>   mPurchaseMap                = new HashMap<>();              // 購入状態マップ
    /**
     * While null, getBillingItemStatus refuses to query. The inventory callback walks this list
     * rather than the ids passed to the query.
     */
    protected       String[]                mContentsList               = null;                         // 商品リスト情報
    protected       IabHelper               mHelper                     = null;                         // アイテムヘルパー
    /**
     * Set true only at the end of a successful setup callback; while true, prepareBilling skips
     * startSetup.
     */
    protected       boolean                 m_bIsBillingSetup           = false;                        // セットアップ完了ならtrue
    protected       String                  m_sPurchaseItemID           = "";                           // 購入アイテムID
    /**
     * Written by getBillingItemStatus and read later by the inventory callback to decide whether
     * every owned listed item is consumed.
     */
    protected       boolean                 bIsConsumeItemALL           = false;                        // アイテム全消費するならtrue

    /**
     * Registered with the context during setup and unregistered when replaced or in onDestroy.
     */
    IabBroadcastReceiver mBroadcastReceiver;                // アイテムの購入解除等を受け付けるレシーバ

    //------------------------------------------------------------
    // 公開鍵の設定
    // 引数：arg_sPublicKey : 設定する公開鍵データ
    //------------------------------------------------------------
    private void setBillingPublicKey( String arg_sPublicKey )
    {
        base64EncodedPublicKey = arg_sPublicKey;
    }

    //------------------------------------------------------------
    // セットアップ可否の取得
    // 戻り値：true = セットアップ完了
    //------------------------------------------------------------
    public boolean isBillingSetup()
    {
        return m_bIsBillingSetup;
    }

    //------------------------------------------------------------
    // 呼び出し履歴デバッグログの設定
    // 引数：arg_bEnable : 表示設定（true = 表示）
    //------------------------------------------------------------
    public void setEnableIABHelperLog( boolean arg_bEnable)
    {
        // Has effect only after initialize has created the helper; earlier calls are ignored.
        if( mHelper != null )
        {
            mHelper.enableDebugLogging( arg_bEnable );
        }
    }

    //------------------------------------------------------------
    // セットアップ開始
    // 引数：arg_sAppContext        : アプリケーションコンテキスト
    //     arg_sPublicKey         : 公開鍵データ
    //------------------------------------------------------------
    public void initialize( Context arg_sAppContext, String arg_sPublicKey )
    {
        m_sContext = arg_sAppContext;

        setBillingPublicKey( arg_sPublicKey );

        // The helper is created only once, so a second initialize keeps the first helper even
        // though the context and key fields are overwritten.
        if( mHelper == null )
        {
            mHelper = new IabHelper( m_sContext, base64EncodedPublicKey );
        }

        prepareBilling();
    }

    //------------------------------------------------------------
    // セットアップ準備
    //------------------------------------------------------------
    protected void prepareBilling()
    {
        // IABヘルパーのセットアップ（セットアップ済みの場合は行わない）
        if( m_bIsBillingSetup == false )
        {
            if( mHelper != null )
            {
                // Setup finishes asynchronously in whatever listener the field holds at this
                // moment, so setSetupFinishedListener must be called before initialize to take
                // effect.
                mHelper.startSetup( mSetupFinishedListener );
            }
        }
    }

    //------------------------------------------------------------
    // セットアップ完了
    //------------------------------------------------------------
    IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
    {
        public void onIabSetupFinished ( IabResult result )
        {
            Log.d( TAG, "セットアップ完了" );
            // The flag stays false on the failure and null-helper paths. On success the receiver
            // is registered, and the inventory is queried with null id lists and consume-all on,
            // before the flag becomes true. That query still needs mContentsList to be set.
            m_bIsBillingSetup = false;

            if ( ! result.isSuccess() )
            {
                // セットアップ失敗時の処理
                Log.d( TAG, "セットアップ失敗 : res = " + result.getResponse() + ", " + result.toString() );
                return ;
            }

            // mHelper is nulled only by onDestroy, so a callback arriving after teardown registers
            // no receiver and starts no query.
            if ( mHelper == null )
            {
                return ;
            }

            // レシーバ登録
            registBroadcastReceiver( BillingV3.this );

            // セットアップアアイテム情報の取得
            getBillingItemStatus( null, null, true );

            // セットアップ完了
            m_bIsBillingSetup = true;
        }
    };

    //------------------------------------------------------------
    // ブロードキャスト受信時の処理
    //------------------------------------------------------------
    public void receivedBroadcast ()
    {
        // Purchase updates arriving through the receiver are only logged; no inventory query is
        // started here.
        Log.d( TAG, "Received broadcast notification. Querying inventory." );
    }

    //------------------------------------------------------------
    // broadcast Receiverの登録
    //------------------------------------------------------------
    public void registBroadcastReceiver( IabBroadcastReceiver.IabBroadcastListener listener )
    {
        // Any earlier receiver is unregistered first, so a repeated setup leaves only one
        // registered.
        if ( mBroadcastReceiver != null )
        {
            m_sContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null ;
        }

        // レシーバー登録
        mBroadcastReceiver = new IabBroadcastReceiver( listener );

        // Listens only for the billing service's purchases-updated broadcast action.
        IntentFilter broadcastFilter = new IntentFilter( "com.android.vending.billing.PURCHASES_UPDATED" );
        m_sContext.registerReceiver( mBroadcastReceiver, broadcastFilter );
    }

    //------------------------------------------------------------
    // セットアップ完了時に呼び出されるCB関数の設定
    //------------------------------------------------------------
    public void setSetupFinishedListener( IabHelper.OnIabSetupFinishedListener listener )
    {
        // Affects only setups started after this call, because prepareBilling passes the field's
        // current value.
        mSetupFinishedListener = listener ;
    }

    //------------------------------------------------------------
    // アイテムの購入情報・状態を取得した後に呼び出されるCB関数
    //------------------------------------------------------------
    public void setQueryInventoryFinishedListener( IabHelper.QueryInventoryFinishedListener listener )
    {
        // Read when getBillingItemStatus starts a query. Replacing it also drops the built-in map
        // copy and consume-all handling.
        mGotInventoryListener = listener ;
    }

    //------------------------------------------------------------
    // 消費されたアイテムの結果を受け取った後に呼び出されるCB関数
    //------------------------------------------------------------
    public void setOnConsumeFinishedListener( IabHelper.OnConsumeFinishedListener listener )
    {
        // Read when each consume request is made; the default listener keeps no record of the
        // outcome.
        mConsumeFinishedListener = listener ;
    }

    //------------------------------------------------------------
    // アイテムを購入した後に呼び出されるCB関数
    //------------------------------------------------------------
    public void setOnIabPurchaseFinishedListener( IabHelper.OnIabPurchaseFinishedListener listener )
    {
        // Replacing it drops the automatic consumption of successful purchases.
        mPurchaseFinishedListener = listener ;
    }

    //------------------------------------------------------------
    // アイテムの購入を開始
    // 引数：arg_sPurchaseItemID : 購入商品ID
    //     arg_sPayload         : 開発者が設定する固有の値
    // 戻り値：true = 処理開始
    //------------------------------------------------------------
    public boolean startBilling( String arg_sPurchaseItemID, String arg_sPayload )
    {
        Log.d( TAG, "購入処理を開始" );
        m_sPurchaseItemID = arg_sPurchaseItemID;

        // 購入フローの開始
        try
        {
            // The context given to initialize must be a NativeActivity; otherwise this cast throws
            // ClassCastException, which is not caught here.
            mHelper.launchPurchaseFlow(
                    (NativeActivity)m_sContext,
                    m_sPurchaseItemID,
                    Integer.valueOf(requestCode),
                    mPurchaseFinishedListener,
                    arg_sPayload
            );
        }
        catch( IabHelper.IabAsyncInProgressException e )
        {
            // A helper operation already in progress makes this request return false; nothing is
            // queued.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    //------------------------------------------------------------
    // 未消費アイテムの商品IDを指定して消費する
    // 引数     ：arg_sItemID : 商品ID
    // 戻り値   ：true = 購入済みの処理呼び出し成功
    //------------------------------------------------------------
    public boolean consumePurchaseItem( String arg_sItemID )
    {
        if( mPurchaseMap == null )
        {
            return false;
        }

        // 商品データを取得して消費システム依頼を行う
        Purchase purchase = mPurchaseMap.get( arg_sItemID );
        // An id missing from the map gives null, which the overload turns into false. The map
        // reflects only the latest inventory query, so a purchase made since then is absent until
        // another query runs.
        boolean bResult = consumePurchaseItem( purchase );

        // 戻り値がfalseならエラー情報を作成
        if( bResult == false )
        {
            String[] sErrorInfo = new String[1];
            if( purchase != null )
            {
                sErrorInfo[0] = purchase.toStringNormal();
            }
            else
            {
                sErrorInfo[0] = "";
            }
            Log.d( TAG, "商品ID : " + arg_sItemID + " の消費に失敗しました。" );
        }

        return bResult;
    }
    //------------------------------------------------------------
    // 未消費アイテムの情報から消費する
    // 引数     ：arg_sPurchase : アイテム情報
    // 戻り値   ：true = 購入済みの処理呼び出し成功
    //------------------------------------------------------------
    private boolean consumePurchaseItem( Purchase arg_sPurchase )
    {
        // A null purchase, such as an id missing from mPurchaseMap, fails without touching the
        // helper.
        if( arg_sPurchase == null )
        {
            return false;
        }

        try
        {
            // Consumption is asynchronous, so true only means the request was accepted; the
            // outcome goes to mConsumeFinishedListener.
            mHelper.consumeAsync( arg_sPurchase, mConsumeFinishedListener );
        }
        catch( IabHelper.IabAsyncInProgressException e )
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    //------------------------------------------------------------
    // 以前の購入アイテムの要求
    // 引数     ：arg_bIsConsumeItemALL = アイテムの全消費時に指定（true = 全アイテムの消費を行う）
    //------------------------------------------------------------
    public boolean getBillingItemStatus( String[] arg_sContentsList, String[] arg_sMoreSkus, boolean arg_bIsConsumeItemALL )
    {
        // The guard checks the stored list, not the argument, so the query is refused until
        // setContentsList has run, even when ids are passed in.
        if ( mContentsList == null )
        {
            Log.d( TAG, "checkBillingItemStatus : 商品リスト情報がないため処理はキャンセルされました。" );
            return false;
        }

        Log.d( TAG, "アイテム情報＆状態の取得開始" );

        List< String > query_skus       = null;
        List< String > moreSkus         = null;

        try
        {
            // アイテム情報＆状態の取得
            if( arg_sContentsList != null ) query_skus = Arrays.asList( arg_sContentsList );
            if( arg_sMoreSkus != null )     moreSkus = Arrays.asList( arg_sMoreSkus );

            // Stored before the query starts because the inventory callback reads it when results
            // arrive.
            bIsConsumeItemALL = arg_bIsConsumeItemALL;
            Log.d( TAG, "全購入済アイテムの消費 = " + bIsConsumeItemALL );
            // Passing true asks the helper to fetch SKU details as well; the callback logs them
            // for each listed id.
            mHelper.queryInventoryAsync( true, query_skus, moreSkus, mGotInventoryListener );
        }
        catch( IabHelper.IabAsyncInProgressException e )
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    //------------------------------------------------------------
    // 商品リストのセット
    //------------------------------------------------------------
    public void setContentsList( String[] arg_sContentsName )
    {
        // A null array or null element throws NullPointerException. Each id is copied into a new
        // String, and the previous list is replaced entirely.
        mContentsList = new String[arg_sContentsName.length];

        for( int i = 0; i < arg_sContentsName.length; i++ )
        {
            Log.d(TAG, "lists[" + i + "] = " + arg_sContentsName[ i ]);
            mContentsList[ i ] = new String( arg_sContentsName[ i ] );
        }
    }

    //------------------------------------------------------------
    // アイテム情報＆状態の取得完了
    //------------------------------------------------------------
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished( IabResult result, Inventory inventory )
        {
            Log.d( TAG, "アイテム情報の取得完了" );

            // 情報のコピーを行う
            clearItemInfoMap();
            // The maps are cleared and refilled before the result is checked. With a null
            // inventory the copy's NullPointerException is caught, and the maps stay empty.
            copyPurchaseInfoALL( inventory );

            // After onDestroy the maps are still refreshed, but no consumption starts.
            if ( mHelper == null )
            {
                return ;
            }

            if ( result.isFailure() )
            {
                Log.d( TAG, "アイテム情報の取得失敗" );

                return ;
            }
            else
            {
                Log.d( TAG, "アイテム情報の取得成功" );

                if( mContentsList == null )
                {
                    Log.d( TAG, "アイテムリスト情報が未設定のため処理をスルーします。" );
                    return ;
                }

                for( int i = 0; i < mContentsList.length; i++ )
                {
                    SkuDetails skuDetails = inventory.getSkuDetails( mContentsList[ i ] );

                    // ログ出力
                    Log.d( TAG, "Item(" + i + ") = " + skuDetails.toString() );
                }
                // 購入済みアイテムの消費
                if( bIsConsumeItemALL == true )
                {
                    // Each listed id the inventory shows as owned is consumed through the id
                    // overload, which finds it in the map just refilled. For example, with ids A
                    // and B where only B is owned, one consume request is made, for B.
                    for( int i = 0; i < mContentsList.length; i++ )
                    {
                        // 未消費品の消費処理確認
                        Purchase get_purchase = inventory.getPurchase( mContentsList[ i ] );
                        if( get_purchase != null )
                        {
                            Log.d( TAG, "商品を購入済みです（強制消費を行います）。" );

                            // 購入済み品の消費処理を行う
                            consumePurchaseItem( mContentsList[ i ] );
                        }
                        else
                        {
                            Log.d( TAG, "商品 : " + mContentsList[ i ] + " は未購入です。" );
                        }
                    }
                }
            }
        }
    };

    //------------------------------------------------------------
    // Callback that notifies when a consumption operation finishes.
    // アイテムの消費終了
    //------------------------------------------------------------
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished( Purchase purchase, IabResult result ) {

            // The outcome is not recorded, so mPurchaseMap keeps the consumed purchase until the
            // next inventory query clears it.
            result.isSuccess();
        }
    };

    //------------------------------------------------------------
    // Callback for when a purchase is finished
    // アイテムの購入終了
    //------------------------------------------------------------
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished( IabResult result, Purchase purchase )
        {
            Log.d( TAG, "購入完了 result:" + result + ", purchase: " + purchase );
            // A result arriving after onDestroy has nulled the helper is ignored.
            if ( mHelper == null )
            {
                return ;
            }

            // アイテムの購入終了時の処理
            if ( result.isFailure() )
            {
                Log.d( TAG, "購入失敗" );

                return ;
            }
            else
            {
                // Every successful purchase is consumed right away using the purchase object
                // itself, without going through mPurchaseMap.
                Log.d( TAG, "購入成功" );

                // 商品の購入が完了してるのでこのタイミングでアイテムの消費を行う
                consumePurchaseItem( purchase );
            }
        }
    };

    //------------------------------------------------------------
    // アクティビティリザルト
    //------------------------------------------------------------
    public boolean onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Log.d( TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data );
        // Returns false when the helper is gone or did not handle the result, leaving the caller
        // to handle it; true means the helper took it.
        if ( mHelper == null )
        {
            return false;
        }

        // Pass on the activity result to the helper for handling
        if ( ! mHelper.handleActivityResult( requestCode, resultCode, data ) )
        {
            return false;
        }
        else
        {
            Log.d( TAG, "onActivityResult handled by IABUtil." );
            return true;
        }
    }

    //------------------------------------------------------------
    // 購入情報マップコピー
    // 引数：arg_sInventory = インスタンス
    //------------------------------------------------------------
    public void copyPurchaseInfoALL( Inventory arg_sInventory )
    {
        try
        {
            // Reads the inventory's maps directly. putAll overwrites matching keys and keeps
            // others, which is why the callback clears first. A null inventory throws
            // NullPointerException, which is caught and leaves the maps unchanged.
            mSkuMap.putAll( arg_sInventory.mSkuMap );
            mPurchaseMap.putAll( arg_sInventory.mPurchaseMap );
        }
        catch( NullPointerException e )
        {
            // インスタンスがnullの時のエラーキャッチ
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------
    // 情報マップの全消去
    //------------------------------------------------------------
    public void clearItemInfoMap()
    {
        if( mSkuMap != null )
        {
            mSkuMap.clear();
        }
        if( mPurchaseMap != null )
        {
            mPurchaseMap.clear();
        }
    }

    //------------------------------------------------------------
    // 終了処理
    //------------------------------------------------------------
    public void onDestroy()
    {
        // ITEM BROADCAST RECEIVER
        if( mBroadcastReceiver != null )
        {
            // Unregisters through the same context that was used to register.
            m_sContext.unregisterReceiver( mBroadcastReceiver );
        }

        // INVENTORY INFOMATION MAP CLEAR
        clearItemInfoMap();

        // BILLING HELPER
        Log.d( TAG, "Destroying helper." );
        if ( mHelper != null )
        {
            // The helper is disposed and nulled last. The listeners check for null and stop, so
            // late callbacks start no further work.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }
}
