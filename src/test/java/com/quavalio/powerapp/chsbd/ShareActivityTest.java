/*
 * Covers ShareActivity, which loads a window.open script for the passed url and shows the window
 * the page opens inside button_area. The helper openWindow calls the chrome client's
 * onCreateWindow with a Message carrying a WebViewTransport and runs the main looper, so the
 * activity can hand over its new WebView. The tests then check the progress bar, the split between
 * http links kept in the WebView and other schemes sent out as ACTION_VIEW, the window closing,
 * and how the back key behaves with and without a popup and for the delivery type.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test builds its own activity, so the state of one popup never reaches another test.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private static final String URL = "http://www.shop.example/m/product.html?branduid=7&xcode=001";
    /**
     * A single back key-down event, passed straight to onKeyDown.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private static ShareActivity share(String type) {
        // The type extra is null for the plain share screen; delivery changes how keys are
        // handled.
        return Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("url", URL).putExtra("type", type)).setup().get();
    }

    // what the page's window.open gives the chrome client
    private static WebView openWindow(ShareActivity share) {
        WebView page = share.findViewById(R.id.share_web_view);
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // Opens a non-dialog window caused by a user gesture; the transport in the message
        // receives the WebView that the activity creates.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // The activity fills in the transport and sends the message through the main looper, so
        // the idle is needed before reading it back.
        shadowOf(Looper.getMainLooper()).idle();
        return transport.getWebView();
    }

    @Test
    public void theUrlOpensInAPopupWindowWithProgress() throws Exception {
        ShareActivity share = share(null);
        WebView page = share.findViewById(R.id.share_web_view);
        // the script holds the URL in unicode escapes, which a JSON string reads back
        assertEquals("javascript:window.open('" + URL + "')", new JSONTokener('"' + shadowOf(page).getLastLoadedUrl() + '"').nextValue());

        WebView popup = openWindow(share);
        FrameLayout area = share.findViewById(R.id.button_area);
        // The popup is added as the top child of button_area and the original page is hidden.
        assertSame(popup, area.getChildAt(area.getChildCount() - 1));
        assertEquals(View.GONE, page.getVisibility());
        ProgressBar progress = share.findViewById(R.id.progress_bar);
        WebViewClient client = shadowOf(popup).getWebViewClient();
        client.onPageStarted(popup, URL, null);
        shadowOf(popup).getWebChromeClient().onProgressChanged(popup, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        client.onPageFinished(popup, URL);
        // After the page finishes, the bar is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // links that are not http go to other apps
        assertFalse(client.shouldOverrideUrlLoading(popup, "https://www.shop.example/m/basket.html"));
        // A non-http scheme returns true and is started as ACTION_VIEW with the same data.
        assertTrue(client.shouldOverrideUrlLoading(popup, "kakaolink://send?appkey=1"));
        Intent app = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("kakaolink://send?appkey=1", app.getDataString());
        // With activity checking on, an intent that no app resolves fails to start, and the screen
        // shows the install message instead.
        shadowOf(share.getApplication()).checkActivities(true); // no app takes it: the install message
        assertTrue(client.shouldOverrideUrlLoading(popup, "kakaolink://send?appkey=1"));
        assertEquals(share.getString(R.string.msg_install_app), ShadowToast.getTextOfLatestToast());

        // window.close() in the popup ends the screen
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        // onCloseWindow on the popup finishes the whole activity.
        assertTrue(share.isFinishing());
    }

    @Test
    public void backKeyGoesBackInThePopupElseCloses() {
        ShareActivity share = share(null);
        WebView popup = openWindow(share);
        shadowOf(popup).setCanGoBack(true);
        // A popup that can go back uses the key for one goBack and returns true without finishing.
        assertTrue(share.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        assertFalse(share.isFinishing());

        // before any popup the back key closes the screen
        ShareActivity empty = share(null);
        empty.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(empty.isFinishing());

        // a delivery lookup closes on any key
        ShareActivity delivery = share("delivery");
        WebView deliveryPopup = openWindow(delivery);
        shadowOf(deliveryPopup).setCanGoBack(true);
        delivery.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // The delivery type finishes without calling goBack, even though the popup could go back.
        assertEquals(0, shadowOf(deliveryPopup).getGoBackInvocations());
        assertTrue(delivery.isFinishing());
    }
}
