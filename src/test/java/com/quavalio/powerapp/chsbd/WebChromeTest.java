/*
 * Drives the window-opening path of the main web view under Robolectric. Each test starts from a
 * child window opened by the main view's chrome client and a sub window opened from that child,
 * then feeds URLs, downloads, file-chooser and location requests straight into their clients.
 * Intents the windows start are read back from the activity's shadow, downloads from the
 * DownloadManager shadow and messages from the toast shadow. Main-looper work only runs when
 * idle() drains it, so steps that post work are followed by idle() before their effect is checked.
 * AppConfig.params and StubServer are static, so setup resets the one and teardown stops the
 * other.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.common.AppConfig;
import app.common.ImageUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vendor.StubServer;

/** The child and sub windows the shop opens: their clients, links to other apps, downloads, camera, location. */
@RunWith(RobolectricTestRunner.class)
public class WebChromeTest {

    private MainActivity activity;
    private WebView child;
    private WebView sub;

    @Before
    public void openWindows() {
        // An executor that does nothing keeps AsyncTasks started during setup from ever running;
        // passing null afterwards lets tasks started later run again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Config values are static and shared between tests, so they are emptied before the
        // windows are made.
        AppConfig.params = new HashMap();
        // sendEmptyMessage only queues; 1 and then 0 are handled when idle() drains the looper,
        // before any window opens.
        MainActivity.StatusHandler status = activity.new StatusHandler();
        status.sendEmptyMessage(1);
        status.sendEmptyMessage(0);
        idle();
        child = openWindow(MainActivity.webView);
        sub = openWindow(child);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the opener's chrome client to open a window through a WebViewTransport and returns the
     * view it set on that transport, or null if it set none; idle() lets the result message reach
     * the main looper first.
     */
    private static WebView openWindow(WebView opener) {
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        opener.getWebChromeClient().onCreateWindow(opener, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        idle();
        return transport.getWebView();
    }

    /**
     * Feeds url to the window's client as a page start and returns the next activity the app
     * started, or null if none; getNextStartedActivity removes it from the queue, so each call
     * sees only a fresh result.
     */
    private Intent route(WebView window, String url) {
        shadowOf(window).getWebViewClient().onPageStarted(window, url, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void windowDownloadsAreQueuedUnderTheServedName() throws Exception {
        // Which client a window gets depends on its depth: the child of the main view and the
        // window opened from that child get different classes.
        assertTrue(shadowOf(child).getWebViewClient() instanceof ChildWebViewClient);
        assertTrue(shadowOf(sub).getWebViewClient() instanceof ChildWindowWebViewClient);

        // an image put on the board host, then downloaded from the child window: the stand-in names it
        StubServer.start();
        final String[] answer = new String[1];
        ImageUploader uploader = new ImageUploader(activity);
        uploader.putParam("host", AppConfig.boardUploadHost);
        uploader.uploadFileFromMain(new byte[]{1, 2, 3}, "a.jpg", activity.new FileUploadHandler() {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = (String) msg.obj;
            }
        });
        // Waits up to 200 rounds of 25 ms (5 s) for the upload answer, idling so the handler's
        // message is delivered; if none comes, parsing null fails the test.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(25);
            idle();
        }
        String url = new JSONObject(answer[0]).getString("url");
        // First request StubServer saw on the upload path; its filename field is the name the
        // uploader sent.
        String sentName = StubServer.posted("app.upload.html").get(0).get("filename");
        // Content-Disposition is empty here too; once the download is handed to DownloadManager
        // the window is left on about:blank.
        shadowOf(child).getDownloadListener().onDownloadStart(url, "UA", "", "image/jpeg", 3);
        assertEquals("about:blank", shadowOf(child).getLastLoadedUrl());

        // no Content-Disposition: the name comes from the URL
        sub.loadUrl("http://www.shop.example/m/board.html");
        shadowOf(sub).getDownloadListener().onDownloadStart("http://www.shop.example/shopimages/chsbd/powerapp_popup.png", "UA", "", "image/png", 3);
        assertEquals("about:blank", shadowOf(sub).getLastLoadedUrl());

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        List<String> titles = new ArrayList<String>();
        // Request ids are probed from 0 to 4 and only existing ones count; each must be stored
        // under the public Download folder with its title as the file name.
        for (long id = 0; id < 5; id++) {
            if (downloads.getRequest(id) != null) {
                ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
                titles.add(request.getTitle().toString());
                assertTrue(request.getDestination().toString().endsWith("/Download/" + request.getTitle()));
            }
        }
        assertEquals(2, titles.size());
        // The served URL carries the sent name after an underscore, while the queued title is the
        // bare sent name, so the title is not just the URL's last segment.
        assertTrue(url.endsWith("_" + sentName));
        assertEquals(sentName, titles.get(0));
        assertEquals("powerapp_popup.png", titles.get(1));
        assertEquals(activity.getString(R.string.msg_downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksInTheWindowsGoToTheirApps() throws Exception {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        packages.addIntentFilterForActivity(store, market);

        for (WebView window : new WebView[]{child, sub}) {
            shadowOf(activity.getApplication()).checkActivities(false);
            // An intent: link is parsed into its scheme URI and target package, and the app adds
            // the browsable category.
            Intent app = route(window, "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end");
            assertEquals("zxing://scan/", app.getDataString());
            assertEquals("com.google.zxing.client.android", app.getPackage());
            assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals("market://details?id=com.example.game", route(window, "market://details?id=com.example.game").getDataString());
            assertEquals(Intent.ACTION_VIEW, route(window, "tel:0212345678").getAction());
            window.loadUrl("http://www.shop.example/m/review.html");
            // The https video link is sent to its app package, and the window is then blanked
            // rather than left on the page loaded just before.
            assertEquals("com.google.android.youtube", route(window, "https://m.youtube.com/watch?v=abc").getPackage());
            assertEquals("about:blank", shadowOf(window).getLastLoadedUrl());

            // apps not installed: a messenger gets the install message, any other app its store page
            shadowOf(activity.getApplication()).checkActivities(true);
            ShadowToast.reset();
            // With checks on, starting an intent nothing resolves throws inside Robolectric, so a
            // null here means the app caught that and showed a toast; only the store activity
            // registered at the top of the test resolves.
            assertNull(route(window, "intent://send#Intent;scheme=kakaolink;package=com.kakao.talk;end"));
            assertNull(route(window, "intent://posting#Intent;scheme=storylink;package=com.kakao.story;end"));
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.msg_install_app), ShadowToast.getTextOfLatestToast());
            assertNull(route(window, "tel:0212345678")); // no dialer: the install message too
            assertEquals(3, ShadowToast.shownToastCount());
            // This fallback works because the market filter registered at the top of the test
            // resolves, so the store page for the link's package starts.
            assertEquals("market://details?id=kvp.jjy.MispAndroid320",
                    route(window, "intent://pay#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end").getDataString());
            // This link names no package, yet a store page with one opens, so the app derives the
            // package from the scheme.
            assertEquals("market://details?id=com.citibank.cardapp",
                    route(window, "intent://citispayapp?x=1#Intent;scheme=citispayapp;end").getDataString());
        }
    }

    @Test
    public void windowsTakeNoMixedOrFileContentAndBridgeOnlyTheShopsPages() {
        for (WebView window : new WebView[]{child, sub}) {
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, window.getSettings().getMixedContentMode());
            assertFalse(window.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(window.getSettings().getAllowUniversalAccessFromFileURLs());
            // The android bridge is set per page start: absent for another host, present once a
            // page under homeUrl's m/ path starts.
            shadowOf(window).getWebViewClient().onPageStarted(window, "https://other.example/", null);
            assertNull(shadowOf(window).getJavascriptInterface("android"));
            shadowOf(window).getWebViewClient().onPageStarted(window, AppConfig.homeUrl + "m/", null);
            assertNotNull(shadowOf(window).getJavascriptInterface("android"));
        }
    }

    @Test
    public void cameraPhotoAndLocationPromptInTheSubWindow() {
        final Uri[][] chosen = new Uri[1][];
        // The chooser starts for a result; its first initial intent is the camera capture offered
        // beside the picker.
        sub.getWebChromeClient().onShowFileChooser(sub, uris -> chosen[0] = uris, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera answers with no data: the photo is where it was told to write it
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), chosen[0][0]);

        child.getWebChromeClient().onShowFileChooser(child, uris -> chosen[0] = uris, null);
        // chosen still holds the sub window's photo here, so the null check proves the child's
        // callback ran with null on cancel rather than not running.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        // The prompt callback records each origin's answer; pressing the dialog's negative button
        // must store false for the asked origin.
        final Map<String, Boolean> allowed = new HashMap<String, Boolean>();
        ((MainActivity.BaseChromeClient) sub.getWebChromeClient())
                .onGeolocationPermissionsShowPrompt("http://www.shop.example", (origin, allow, retain) -> allowed.put(origin, allow));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Boolean.FALSE, allowed.get("http://www.shop.example"));
    }
}
