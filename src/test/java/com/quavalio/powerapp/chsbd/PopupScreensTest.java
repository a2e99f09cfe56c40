/*
 * Starts each popup-style screen with Robolectric and checks what it loads, shows and returns. The
 * screens are CommonWebView for ads and push map locations, PopupWebview, PopupActivity's ad popup
 * with its finish result, ResizeBacode's landscape barcode, and OpenSourceActivity's license text.
 * Page behaviour is driven by taking the WebViewClient and WebChromeClient from the WebView's
 * shadow and calling their callbacks directly. The test then reads the last loaded URL, the last
 * evaluated script or the next started activity. Inputs come as intent extras, plus the shop name
 * in AppConfig.params and the user id in PrefStore.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.PrefStore;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** CommonWebView, PopupWebview, PopupActivity, ResizeBacode and OpenSourceActivity. */
@RunWith(RobolectricTestRunner.class)
public class PopupScreensTest {

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs the activity through create, start and resume, so its views and WebView
        // clients exist before the test looks at them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void commonWebViewShowsAdsAndMaps() {
        // The map script reads the shop name from here.
        AppConfig.params = new HashMap();
        AppConfig.params.put(AppConfig.shopNameKey, "예시몰");
        String adUrl = "http://ad.adservice.example/powerapp/links.html";
        CommonWebView ad = start(CommonWebView.class, new Intent().putExtra("mTitle", "광고").putExtra("mUrl", adUrl).putExtra("isAd", true));
        WebView adPage = ad.findViewById(R.id.web_view);
        assertEquals(adUrl, shadowOf(adPage).getLastLoadedUrl());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ad_title).getVisibility());
        // an ad's app link opens its load_url; other links load in place
        WebViewClient client = shadowOf(adPage).getWebViewClient();
        // load_url is Uri-encoded so that its own colon, slashes and query survive. The screen
        // must decode it and start an activity whose data is the market URL itself.
        client.shouldOverrideUrlLoading(adPage, "powerappad://powerappAD?load_url=" + Uri.encode("market://details?id=com.example.game"));
        assertEquals("market://details?id=com.example.game", shadowOf(ad).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(adPage, "http://ad.adservice.example/powerapp/next.html");
        assertEquals("http://ad.adservice.example/powerapp/next.html", shadowOf(adPage).getLastLoadedUrl());
        // a file input opens the chooser; backing out of it answers null
        Uri[][] chosen = {{Uri.EMPTY}};
        // Returning true means the screen took over the file request and will answer the callback
        // later.
        assertTrue(shadowOf(adPage).getWebChromeClient().onShowFileChooser(adPage, uris -> chosen[0] = uris, null));
        // A cancelled chooser with no data intent must pass null to the page rather than an empty
        // array.
        shadowOf(ad).receiveResult(shadowOf(ad).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        // a push's location, as PushAdapter opens it
        CommonWebView map = start(CommonWebView.class, new Intent().putExtra("isAd", false).putExtra("isMap", true)
                .putExtra("mUrl", "http://pushapp.example/api/map.html").putExtra("latitude", 37.5).putExtra("longitude", 127.03).putExtra("mTitle", "강남's점"));
        WebView mapPage = map.findViewById(R.id.web_view);
        assertEquals("강남's점", text(map, R.id.page_title));
        assertEquals(View.GONE, map.findViewById(R.id.ad_title).getVisibility());
        shadowOf(mapPage).getWebViewClient().onPageFinished(mapPage, "http://pushapp.example/api/map.html");
        // Shop name and title are joined with a space. The apostrophe in the title is escaped as
        // \' so that the single-quoted JS string is not cut short, for example 강남's점 becomes '예시몰
        // 강남\'s점'.
        assertEquals("javascript:getLocationUpdate('37.5','127.03', '예시몰 강남\\'s점')", shadowOf(mapPage).getLastEvaluatedJavascript());
        map.findViewById(R.id.back_btn).performClick();
        assertTrue(map.isFinishing());
    }

    @Test
    public void popupWebviewShowsThePageWithItsTitle() {
        String url = "http://www.shop.example/m/event.html";
        PopupWebview popup = start(PopupWebview.class, new Intent().putExtra("mTitle", "이벤트").putExtra("mUrl", url));
        assertEquals("이벤트", text(popup, R.id.popup_webview_title));
        assertEquals(url, shadowOf((WebView) popup.findViewById(R.id.webview_content)).getLastLoadedUrl());
        popup.findViewById(R.id.back_button).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupActivityOkEndsTheAppCloseDoesNot() {
        PopupActivity ad = start(PopupActivity.class, new Intent());
        WebView page = ad.findViewById(R.id.popup_webview);
        // With no extras, the popup loads AppConfig.adUrl followed by homeHost.
        assertEquals(AppConfig.adUrl + AppConfig.homeHost, shadowOf(page).getLastLoadedUrl());
        // The click.html link is handed to another activity and reported as handled (true). The
        // next.html link is left for the WebView to load (false).
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ad.adservice.example/click.html?id=3"));
        assertEquals("http://ad.adservice.example/click.html?id=3", shadowOf(ad).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ad.adservice.example/next.html"));

        // a page's alert: its OK answers the page and leaves the popup open
        boolean[] answered = new boolean[1];
        shadowOf(page).getWebChromeClient().onJsAlert(page, "", "쿠폰", new JsResult(result -> answered[0] = result.getResult()));
        // Linear_one is the alert dialog's confirm area.
        ShadowDialog.getLatestDialog().findViewById(R.id.Linear_one).performClick();
        assertTrue(answered[0]);
        assertFalse(ad.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // OK finishes with RESULT_OK and end=Y. The close button on a second popup must finish
        // with RESULT_CANCELED and no end flag.
        ad.findViewById(R.id.ok_button).performClick();
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        assertEquals("Y", shadowOf(ad).getResultIntent().getStringExtra("end"));

        // A new instance is needed because the first one is already finishing.
        PopupActivity closed = start(PopupActivity.class, new Intent());
        closed.findViewById(R.id.close_button).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    @Test
    public void barcodeShownLandscapeWithTheUserId() {
        new PrefStore(RuntimeEnvironment.getApplication()).putString("PREF_USER_ID", "hong01");
        Bitmap barcode = Bitmap.createBitmap(300, 80, Bitmap.Config.ARGB_8888);
        ResizeBacode screen = start(ResizeBacode.class, new Intent().putExtra("bitmap", barcode));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // The test expects the very Bitmap object passed in the extra to be the one shown.
        assertSame(barcode, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.resize_barcode)).getDrawable()).getBitmap());
        assertEquals("hong01", text(screen, R.id.resize_userid));
    }

    @Test
    public void openSourceNoticesAllShown() {
        OpenSourceActivity screen = start(OpenSourceActivity.class, new Intent());
        String shown = text(screen, R.id.licenseText);
        // Each of the six notice strings must appear somewhere in the single license TextView.
        for (int notice : new int[]{R.string.opensource_univ, R.string.opensource_gcm, R.string.opensource_glide,
                R.string.opensource_pullref, R.string.opensource_lib3, R.string.opensource_bootstrap}) {
            assertTrue(shown.contains(screen.getString(notice)));
        }
    }
}
