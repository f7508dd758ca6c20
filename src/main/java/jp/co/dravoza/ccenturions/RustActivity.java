package jp.co.dravoza.ccenturions;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The activity Android starts. The engine (native code loaded by NativeActivity) reads the parts
 * kept here, queues purchase messages and receives results through the native methods.
 */
public class RustActivity extends NativeActivity {
	public Handler mHandler = null;
	public RustBillingV3 mBillingV3 = null;
	public RustWebView mWebView = null;
	public RustDebugWindow mDebugWindow = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == RustDebugWindow.kMESSAGE_ClickButton) {
					onDebugButtonClick(msg.arg1);
				}
			}
		};
		mBillingV3 = new RustBillingV3(this);
		mBillingV3.initThreadQueue();
		mWebView = new RustWebView(this, mHandler);
		mWebView.initView();
		mDebugWindow = new RustDebugWindow(this, mHandler);
		mDebugWindow.initViewDebugWindow();
	}

	/**
	 * Called by the engine: the message waits in the queue until the ones before it are done.
	 */
	public void addPurchaseMessage(int mesID, String[] dt) {
		mBillingV3.messageHolder.add(mBillingV3.new MessageHolder(mesID, dt));
	}

	/**
	 * Runs one queued message. Each ends in one notifySyncObject: by a billing listener, or here
	 * where none will fire.
	 */
	public void procPurchaseMessage(int mesID, String[] dt) {
		switch (mesID) {
			case RustPurchaseMessage.INIT:
				boolean bIsSetup = mBillingV3.isBillingSetup();
				mBillingV3.initialize(this, dt[0]);
				if (bIsSetup) {
					mBillingV3.notifySyncObject();
				}
				break;
			case RustPurchaseMessage.SET_CONTENTS_LIST:
				mBillingV3.setContentsList(dt);
				mBillingV3.notifySyncObject();
				break;
			case RustPurchaseMessage.GET_BILLING_ITEM_STATUS:
				mBillingV3.getBillingItemStatus(false);
				break;
			case RustPurchaseMessage.CONSUME_PURCHASE_ITEM_ALL:
				mBillingV3.getBillingItemStatus(true);
				break;
			case RustPurchaseMessage.START_BILLING:
				mBillingV3.startBilling(dt[0], dt[1]);
				break;
			case RustPurchaseMessage.CONSUME_PURCHASE_ITEM:
				mBillingV3.consumePurchaseItem(dt[0]);
				break;
			default:
				mBillingV3.notifySyncObject();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mBillingV3.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		mBillingV3.onDestroy();
		super.onDestroy();
	}

	/** 課金処理の結果をエンジンへ (RustPurchaseMessage.RESULT_*) */
	public native void receiveBillingMessage(int mesID, boolean result, String[] data, String[] signatures);

	/** Web view closed */
	public native void onCloseClick();

	/** Debug menu: a button row was tapped */
	public native void onDebugButtonClick(int index);
}
