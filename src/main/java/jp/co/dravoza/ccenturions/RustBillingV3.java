/*
 * Bridges the billing base class and RustActivity: initialize registers four IabHelper listeners,
 * and each one reports its outcome through receiveBillingMessage with a numeric code (100
 * inventory, 101 owned items to consume, 102 purchase, 103 consume). A worker thread started by
 * initThreadQueue takes queued messages one at a time, posts each to the activity's handler, then
 * blocks on syncObject until a billing callback or an early-failure branch calls notifySyncObject.
 * Every completion path therefore has to notify, or the queue never advances. m_sContext is cast
 * to RustActivity everywhere, and onDestroy clears the queue, sets the exit flag and wakes the
 * worker.
 */
package jp.co.dravoza.ccenturions;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.List;

import jp.co.dravoza.ccenturions.billingV3.BillingV3;
import jp.co.dravoza.ccenturions.billingV3.util.IabHelper;
import jp.co.dravoza.ccenturions.billingV3.util.IabResult;
import jp.co.dravoza.ccenturions.billingV3.util.Inventory;
import jp.co.dravoza.ccenturions.billingV3.util.Purchase;
import jp.co.dravoza.ccenturions.billingV3.util.SkuDetails;

/*
 * 課金処理(BillingV3)とRustActivityを繋ぐ中継用のクラス
 */
public class RustBillingV3 extends BillingV3 {
	final private boolean Debug = true;
	private final String TAG = RustBillingV3.class.getSimpleName();

	/**
	 * The context passed here must be a RustActivity, because every callback casts m_sContext to
	 * that type.
	 */
	public RustBillingV3(Context s) {
		super();
		m_sContext = s;
	}

	/**
	 * 課金処理同期
	 */
	public final Object syncObject = new Object();
	/**
	 * Blocks the caller until notifySyncObject or onDestroy signals. An interrupt also ends the
	 * wait, silently, just as a notify would.
	 */
	public void waitSyncObject() {
		synchronized( syncObject ) {
			try {
				Log.d(TAG, "sync wait()");
				syncObject.wait();
			} catch (InterruptedException e) {
			}
		}
	}
	/**
	 * notify wakes a single waiter; the queue thread is the only waiter shown.
	 */
	public void notifySyncObject() {
		synchronized( syncObject ) {
			Log.d(TAG, "sync notify()");
			syncObject.notify();
		}
	}
	/**
	 * メッセージキュー
	 */
	protected ConcurrentLinkedQueue<MessageHolder> messageHolder = new ConcurrentLinkedQueue<MessageHolder>();
	ThreadQueue mThreadQueue = null;
	/**
	 * Starts the worker at most once per instance and discards any pending messages first. Call it
	 * before queuing work.
	 */
	public void initThreadQueue() {
		if( this.mThreadQueue == null ) {
			this.messageHolder.clear();
			this.mThreadQueue = new ThreadQueue();
			this.mThreadQueue.start();
		}
	}
	/**
	 * One queued request: mesID selects the action in procPurchaseMessage and dt carries its
	 * string arguments.
	 */
	public class MessageHolder {
		public int mesID;
		public String[] dt;
		MessageHolder(int aID, String[] adt) {
			mesID = aID;
			dt = adt;
		}
	}
	class ThreadQueue extends Thread {
		/** 終了判定 */
		public volatile boolean exit = false;

		@Override
		public void run() {
			while( !exit ){
				// peek leaves the message at the head while it runs; it is removed by the poll
				// below only after the wait returns.
				final MessageHolder holder = RustBillingV3.this.messageHolder.peek();
				if ( holder != null ) {

					// Without a handler the message is polled away without being dispatched.
					if( ( (RustActivity) m_sContext ).mHandler != null ) {
						( (RustActivity) m_sContext ).mHandler.postDelayed(new Runnable() {
							@Override public void run() {
								Log.d(TAG, "メッセージキューの実行 : " + holder.mesID );
								( (RustActivity) m_sContext ).procPurchaseMessage(holder.mesID, holder.dt);
							}
						}, 33);

						// Holds off the next message until the step just posted reports back
						// through a listener or a failure branch that calls notifySyncObject.
						RustBillingV3.this.waitSyncObject();
						Log.d(TAG, "メッセージキューから消去 : " + holder.mesID );
					}

					RustBillingV3.this.messageHolder.poll();
				}
			}

		}
	}


	/**
	 * 課金処理 : セットアップ完了
	 */
	IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			Log.d(TAG, "セットアップ完了");
			// The flag is cleared first, so billing counts as set up only on the success branch,
			// after the broadcast receiver is registered.
			m_bIsBillingSetup = false;
			if ( !result.isSuccess( ) ) {
				Log.d(TAG, "セットアップ失敗 : res = " + result.getResponse() + ", " + result.toString());
				notifySyncObject();
			} else {
				if(RustBillingV3.this.mHelper == null) {
					notifySyncObject();
					return;
				} else {

					registBroadcastReceiver( RustBillingV3.this );
					// セットアップ成功
					m_bIsBillingSetup = true;
					notifySyncObject();
				}
			}
		}
	};

	/**
	 * 課金処理受け取り : 商品情報更新毎
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Synchronized on the listener so overlapping results cannot interleave the map clear and
		// copy. Code 100 is sent with false on each failure path and with true plus the SkuDetails
		// JSON otherwise. IDs with no details are skipped: with three IDs, one of them unknown,
		// the array holds two strings.
		public synchronized void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "アイテム情報の取得完了");
			if (RustBillingV3.this.mHelper == null) {
				( (RustActivity) m_sContext ).receiveBillingMessage( 100, false, null, null );
				notifySyncObject();
				return;
			} else {
				// 情報取得失敗
				if ( result.isFailure() ) {
					Log.d(TAG, "アイテム情報の取得失敗");
					( (RustActivity) m_sContext ).receiveBillingMessage( 100, false, null, null );
					notifySyncObject();
					return;
				}

				Log.d(TAG, "アイテム情報の取得成功");
				/* 保存されているアイテム情報クリア */
				clearItemInfoMap();

				/* アイテム単体情報の保存 */
				copyPurchaseInfoALL( inventory );

				/* アイテムリスト情報の取得 */
				if ( mContentsList == null ) {
					Log.d( TAG, "アイテムリスト情報が未設定のため処理をスルーします。" );
					((RustActivity) m_sContext).receiveBillingMessage( 100, false, null, null );
					notifySyncObject();
					return;
				}

				List<String> arrListJson = new ArrayList<String>();
				for ( int i = 0; i < mContentsList.length; i++ ) {
					SkuDetails item = inventory.getSkuDetails( mContentsList[i] );
					if ( item != null ) {
						// 文字列で取得
						String strJson = item.toStringNormal();
						arrListJson.add( strJson );
						Log.d(TAG, "Item(" + i + ") = " + item.toString());
					}
				}

				// 配列に変換して送信
				String[] arrJson = arrListJson.toArray( new String[ arrListJson.size() ] );
				(( RustActivity ) m_sContext).receiveBillingMessage( 100, true, arrJson, null );

				/* 全商品一度消費モード */
				if ( !bIsConsumeItemALL ) {
					notifySyncObject();
					return;
				} else {
					List<String> arrListJson1 = new ArrayList<String>();
					List<String> arrListStr = new ArrayList<String>();
					for ( int i = 0; i < mContentsList.length; i++ ) {
						Purchase item = inventory.getPurchase( mContentsList[i] );
						if ( item != null ) {
							Log.d(TAG, "商品を購入済みです。" );
							// 文字列で取得
							String strJson = item.toStringNormal();
							arrListJson1.add( strJson );
                            arrListStr.add( item.getSignature() );
						} else {
							Log.d(TAG, "商品 : " + mContentsList[i] + " は未購入です。" );
						}
					}
					if ( arrListJson1.size( ) > 0 ) {
						Log.d(TAG, "購入済み商品を確認しました。適切な消費処理の実行を要求します。" );

						// 配列に変換して送信
						String[] arrJson1 = arrListJson1.toArray( new String[ arrListJson1.size( ) ] );
						String[] arrStr1 = arrListStr.toArray( new String[ arrListStr.size( ) ] );
						( (RustActivity) m_sContext ).receiveBillingMessage( 101, true, arrJson1, arrStr1 );
					}
				}
				notifySyncObject();
			}
		}
	};

	/**
	 * 課金処理受け取り : 商品消費時
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			// The purchase is serialized before the result is checked, so both branches send the
			// same string.
			String[] sz = new String[1];
			sz[0] = purchase.toStringNormal();

			if ( result.isSuccess() ) {
				Log.d(TAG, "アイテム消費：成功 result:" + result + ", purchase: " + purchase);
				( (RustActivity) m_sContext ).receiveBillingMessage( 103, true, sz, null );
			} else {
				Log.d(TAG, "アイテム消費：失敗 result:" + result + ", purchase: " + purchase);
				( (RustActivity) m_sContext ).receiveBillingMessage( 103, false, sz, null );
			}
			notifySyncObject();
		}
	};

	/**
	 * 課金処理受け取り : 購入確定時
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "購入完了 result:" + result + ", purchase: " + purchase);
			if (RustBillingV3.this.mHelper == null) {
				notifySyncObject();
				return;
			} else {
				// Single-element arrays ensure that code 102 on failure carries empty strings
				// rather than null. On success the second element holds the signature.
				String[] szRet = { "" };
                String[] sOrderID = { "" };

				// 購入失敗
				if ( result.isFailure() ) {
					Log.d(TAG, "購入失敗");
					( (RustActivity) m_sContext ).receiveBillingMessage( 102, false, szRet, sOrderID );
					notifySyncObject();
					return;
				}
				// The purchase is stored by SKU so that consumePurchaseItem(sku) can find it
				// later.
				mPurchaseMap.put( purchase.getSku(), purchase );

				szRet[0] = purchase.toStringNormal();
                sOrderID[0] = purchase.getSignature();
				Log.d( TAG, "購入成功 : 追加 = " + purchase.getSku() + " : orderID = " + purchase.getOrderId( ) );

				( (RustActivity) m_sContext ).receiveBillingMessage( 102, true, szRet, sOrderID );
				notifySyncObject();
			}
		}
	};
	@Override
	public void onDestroy( ) {
		// クリア
		this.messageHolder.clear();

		// スレッド停止
		mThreadQueue.exit = true;

		// スレッド同期解除
		synchronized(syncObject) {
			// Wakes a worker blocked in wait so it can poll the now-empty queue, see exit set and
			// stop.
			syncObject.notifyAll();
		}
		super.onDestroy();
	}



	// 課金処理の初期化
	@Override
	public void initialize( Context c, String licenceKey ) {
		Log.d( TAG, "課金処理の初期化 : リスナー登録" );
		/* 購入リスナー追加 */
		setSetupFinishedListener( this.mSetupFinishedListener );				// セットアップリスナー
		// All listeners are set before super.initialize so the base class holds them when it
		// starts reporting.
		setQueryInventoryFinishedListener( mGotInventoryListener );	// アイテム情報通知リスナー
		setOnConsumeFinishedListener( this.mConsumeFinishedListener );		// アイテム消費通知リスナー
		setOnIabPurchaseFinishedListener( this.mPurchaseFinishedListener );	// アイテム購入通知リスナー

		Log.d( TAG, "課金処理の初期化 : 登録キー設定" );
		/* 課金処理本体の初期化 */
		super.initialize( c, licenceKey );

		Log.d( TAG, "課金処理の初期化 : 完了" );

		setEnableIABHelperLog( true );
	}
	// 商品情報の取得状況を取得する
	public void getBillingItemStatus(boolean isForceRefresh) {
		// Only the not-started path notifies here; otherwise mGotInventoryListener does it.
		if ( !getBillingItemStatus( mContentsList, null, isForceRefresh ) ) {
			notifySyncObject();
			return;
		}
	}
	/*
	 *  アイテムの購入を開始する
	 * 	return 成功時 : true 失敗時 : false
	 * */
	@Override
	public boolean startBilling( String sku, String developerPayload ) {
		// On a failed start the worker is released here; otherwise mPurchaseFinishedListener
		// notifies once the purchase ends.
		if ( super.startBilling( sku, developerPayload ) ) {  } else { notifySyncObject(); return false; }
		return true;
	}
	/*
	 *  アイテムの消費を開始する
	 * 	return 成功時 : true 失敗時 : false
	 * */
	@Override
	public boolean consumePurchaseItem( String sku ) {
		// A null map returns false without sending code 103.
		if ( this.mPurchaseMap == null ) {
			notifySyncObject();
			return false;
		}

		Purchase purchase = this.mPurchaseMap.get( sku );
		// If the consume fails to start, code 103 with false is sent, carrying the purchase
		// string, or "" for an unknown SKU. On success the notify comes from
		// mConsumeFinishedListener.
		boolean b = consumePurchaseItem( purchase );
		if ( !b ) {
			String[] sz = new String[1];
			sz[0] = "";
			if ( purchase != null ) sz[0] = purchase.toStringNormal();
			Log.d(TAG, "商品ID : " + sku + " の消費に失敗しました。" );
			((RustActivity) m_sContext).receiveBillingMessage(103, b, sz, null);
			notifySyncObject();
		}
		return b;
	}
	// アイテムの消費を実行する
	private boolean consumePurchaseItem( Purchase purchase ) {
		boolean bStart = false;
		try {
			if ( purchase != null ) {
				this.mHelper.consumeAsync( purchase, mConsumeFinishedListener );
				bStart = true;
			}
		} catch ( IabHelper.IabAsyncInProgressException e ) {
			e.printStackTrace( );
			return false;
		}
		return bStart;
	}

	@Override
	public void receivedBroadcast( ) {
	}

}
