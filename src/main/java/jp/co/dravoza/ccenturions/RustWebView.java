/*
 * Shows web content in a full-screen popup over the activity. initView inflates and configures the
 * WebView once, loadUrl and loadHtmlString open the popup and then load into it, and close or the
 * drawn close button take it down. open posts popup creation to the UI thread, replaces the
 * activity's content with an empty host layout that anchors the popup, and stacks the WebView and
 * a close button in a RelativeLayout. Closing by the button or by another dismissal notifies the
 * RustActivity through onCloseClick, while calling close directly does not.
 */
package jp.co.dravoza.ccenturions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class RustWebView implements View.OnTouchListener {
    WebView webView_;
    View frame_;
    PopupWindow popUp_ = null;
    private final String TAG = RustActivity.class.getSimpleName();
    /**
     * Used as a RustActivity for onCloseClick, and as an Activity for runOnUiThread,
     * setContentView, the window manager and assets.
     */
    RustActivity context_;
    Handler handler_;
    RustWebView(RustActivity context, Handler handler){
        context_ = context;
        handler_ = handler;
    }
    /**
     * Must run before any other method, since open, close and both loaders use webView_ directly.
     * The WebViewClient keeps link navigation inside this WebView instead of passing URLs to
     * another app.
     */
    public void initView(){
        frame_ = context_.getLayoutInflater().inflate(R.layout.webview, null);
        webView_ = (WebView) frame_.findViewById(R.id.webView);
        webView_.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView_.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView_.setBackgroundColor(0xff2b260c);
    }
    /**
     * open runs first because it calls close, which loads about:blank; loading afterwards keeps
     * the requested page. The headers are sent with this request.
     */
    public void loadUrl(String url, HashMap<String, String> headers){
        open();
        webView_.loadUrl(url, headers);
    }
    public void loadHtmlString(String htmlString, String baseUrl){
        open();
        // The HTML is loaded as text/html, with baseUrl used to resolve relative links and null
        // passed as the history URL.
        webView_.loadDataWithBaseURL(baseUrl, htmlString, "text/html", "UTF8", null);
    }
    public void open()
    {
        // close detaches webView_ from the previous layout so it can be added again below, and it
        // also clears any popup.
        close();
        if (popUp_ != null) {
            popUp_.dismiss();
            popUp_ = null;
        }
        context_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popUp_ = new PopupWindow(context_);
                popUp_.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                popUp_.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
                popUp_.setClippingEnabled(false);

                // ポップアップ専用のレイアウトを生成
                RelativeLayout layout = new RelativeLayout(context_);
                LinearLayout hostLayout = new LinearLayout(context_);
                layout.setPadding(0, 0, 0, 0);
                int x = LinearLayout.LayoutParams.MATCH_PARENT;
                int y = LinearLayout.LayoutParams.MATCH_PARENT;
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams( x, y);
                params.setMargins(0, 0, 0, 0);
                layout.setGravity(6);
                layout.addView(webView_, params);
                setupCloseButton(layout, webView_);
                // Runs when the popup is dismissed other than by close(), such as by the back key.
                popUp_.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        context_.onCloseClick();
                        close();
                    }
                });

                popUp_.setContentView(layout);
                // The immersive-sticky, hide-navigation and fullscreen flags keep the system bars
                // hidden while the popup's content is shown.
                popUp_.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                popUp_.setFocusable(true);

                // The empty host layout becomes the activity's content view and is the anchor that
                // showAtLocation needs.
                context_.setContentView(hostLayout, params);

                // LinearLayoutの中央にPopupWindowを表示
                // 第３引数はXオフセット、第４引数はYオフセット
                popUp_.showAtLocation(hostLayout, Gravity.CENTER, 0, 0);
                popUp_.update();
            }
        });
    }
    public void close() {
        ViewGroup viewGroup = (ViewGroup) webView_.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(webView_);
        }
        if (popUp_ != null) {
            // Closing from here tells the engine nothing; the close button tells it itself.
            popUp_.setOnDismissListener(null);
            popUp_.setFocusable(true);
            popUp_.update();
            popUp_.dismiss();
            popUp_ = null;
        }
        // Loading about:blank stops the current page and clears what was shown before the next
        // open.
        webView_.loadUrl("about:blank");
    }
    /**
     * Sizes the button from the display. On a 1024x768 screen, size_x = 82, size_y = (int)(82 *
     * 0.9512195) = 77 and margin_y = (int)22.5 = 22, so the left margin is 1024 - (82 + 22) = 920
     * and the button sits 22 px from the top and right edges. If the asset cannot be opened or
     * decoded, the method returns without adding a button.
     */
    public void setupCloseButton(RelativeLayout layout, WebView webView){
        Display disp = context_.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        double screenX = size.x;
        double screenY = size.y;

        int size_x = (int)(screenX * 0.080078125);
        int size_y = (int)(size_x * 0.9512195f);
        int margin_y = (int)(screenY * 0.029296875);
        Bitmap img = null;
        try {
            InputStream is = context_.getAssets().open("asset_embed/webview_close_button.png");
            img = BitmapFactory.decodeStream(is);
            is.close();
            if (img == null) {
                Log.d(TAG, "can't decode asset_embed/webview_close_button.png");
                return;
            }
        }catch (IOException e){
            Log.d(TAG, "IOException: asset_embed/webview_close_button.png");
            return;
        }

        ImageButton imageButton = new ImageButton(context_);
        imageButton.setPadding(0, 0, 0, 0);
        imageButton.setImageBitmap(img);
        imageButton.setBackground(null);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size_x, size_y);
        params.setMargins((int)(screenX - (size_x + margin_y)), margin_y, margin_y, 0);
        layout.addView(imageButton, params);
        imageButton.setOnTouchListener(this);
    }
    /**
     * Returns false for every action except ACTION_UP, so the button keeps its normal press
     * handling. On release it tells the activity and closes the popup; close removes the dismiss
     * listener first, so onCloseClick runs only once.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
        if( event.getAction() != MotionEvent.ACTION_UP)
        {
            return false ;
        }
        Log.d(TAG, "!!!!close button touched!!! ");
        context_.onCloseClick();
        close();
        return true ;
    }
}
