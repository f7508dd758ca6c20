/*
 * Tests the web view popup: a URL with headers or an HTML string is loaded into the web view
 * inside a popup, and closing it through the close button or by dismissing the popup tells the
 * engine once through onCloseClick. closeButton() checks the popup's layout, with the web view
 * first and the button second. After a close the popup field is null, the web view is off its
 * parent, and with the button it has loaded about:blank.
 */
package jp.co.dravoza.ccenturions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.HashMap;

import org.junit.Test;

public class WebViewTest extends Started {
    ImageButton closeButton() {
        // The popup exists only while it is shown, so this must be called while the page is open.
        ViewGroup layout = (ViewGroup) activity.mWebView.popUp_.getContentView();
        assertEquals(activity.mWebView.webView_, layout.getChildAt(0));
        return (ImageButton) layout.getChildAt(1);
    }

    @Test
    public void urlOpensInThePopupAndTheCloseButtonClosesIt() {
        RustWebView web = activity.mWebView;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "token");
        web.loadUrl("https://news.example/page", headers);
        // The load and the popup run on the main looper, so it must idle before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.popUp_.isShowing());
        assertEquals("https://news.example/page", shadowOf(web.webView_).getLastLoadedUrl());
        assertEquals(headers, shadowOf(web.webView_).getLastAdditionalHttpHeaders());
        // A page opened over the shown one closes nothing for the engine.
        web.loadUrl("https://news.example/page", headers);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received("onCloseClick").isEmpty());
        ImageButton button = closeButton();
        // The button's image is a bitmap that has been drawn, not an empty one.
        assertTrue(((BitmapDrawable) button.getDrawable()).getBitmap().getWidth() > 0);

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A press alone does not close; the close comes on the release that follows.
        assertTrue(received("onCloseClick").isEmpty());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(1, received("onCloseClick").size());
        assertNull(web.popUp_);
        assertNull(web.webView_.getParent());
        assertEquals("about:blank", shadowOf(web.webView_).getLastLoadedUrl());
    }

    @Test
    public void htmlOpensAndDismissingThePopupTellsTheEngine() {
        RustWebView web = activity.mWebView;
        web.loadHtmlString("<p>news</p>", "https://news.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>news</p>", shadowOf(web.webView_).getLastLoadDataWithBaseURL().data);
        assertEquals("https://news.example/", shadowOf(web.webView_).getLastLoadDataWithBaseURL().baseUrl);
        closeButton();

        // Dismissing the popup directly reports the close once, as the button does.
        web.popUp_.dismiss();
        assertEquals(1, received("onCloseClick").size());
        assertNull(web.popUp_);
        assertNull(web.webView_.getParent());
    }
}
