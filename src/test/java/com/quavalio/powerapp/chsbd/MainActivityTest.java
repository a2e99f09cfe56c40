/*
 * Tests MainActivity without ever running ConfigLoadTask. showShop builds the activity with a
 * direct_link extra, replaces AppConfig.params with fixed settings and sends StatusHandler
 * messages 1 and 0 itself, so each test starts from the shop page inside a HALF drawer. click
 * presses a dialog view and idles the looper, and openWindow asks a web view's chrome client for a
 * new window and returns the view it created. The tests then reach the drawer, child windows,
 * JavaScript dialogs, file chooser, network error view, message dialog and AndroidInterface
 * through MainActivity's static accessors and the records the shadows keep of started activities.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.common.AppConfig;
import app.common.MenuConfig;
import app.common.PrefStore;

import com.quavalio.powerapp.chsbd.util.HALFDrawerLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vendor.StubServer;

/**
 * The main screen from behind ConfigLoadTask's checks (the settings put into AppConfig.params, then
 * the StatusHandler's messages as ConfigLoadTask sends them), its windows and back key, and the
 * screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void showShop() {
        // ConfigLoadTask is held back: its own checks are tested on their own
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor drops every task, so ConfigLoadTask never runs and never overwrites the
        // params set below. Passing null right after restores normal AsyncTask execution for the
        // tests.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("direct_link", "product.html")).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // AppConfig.params is static and shared by every test in the JVM, so it gets a fresh map
        // each time. The slide type HALF is what makes the drawer a HALFDrawerLayout.
        AppConfig.params = new HashMap();
        AppConfig.params.put(AppConfig.slideTypeKey, "HALF");
        AppConfig.params.put(AppConfig.adLinkKey, "Y");
        AppConfig.params.put(AppConfig.useAlertonKey, "YES");
        AppConfig.params.put(AppConfig.alertonPageUrlKey, "coupon.html");
        AppConfig.params.put(AppConfig.shopNameKey, "예시몰");
        MainActivity.StatusHandler status = activity.new StatusHandler();
        // Both messages are only queued here; the idle below handles them in send order, 1 then 0.
        status.sendEmptyMessage(1);
        status.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Idling after the click lets work posted by the listener, such as a dismissal or a page load,
     * run before the caller asserts.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView openWindow(WebView opener) {
        // By the WebView contract, the chrome client puts its new view into the transport carried
        // by the message and sends that message. Idling delivers it, and only then does getWebView
        // return the child.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        opener.getWebChromeClient().onCreateWindow(opener, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        shadowOf(Looper.getMainLooper()).idle();
        return transport.getWebView();
    }

    @Test
    public void showsTheShopInTheDrawerLayoutAndAsksForNotifications() {
        assertTrue(MainActivity.getDrawerLayout(activity) instanceof HALFDrawerLayout);
        // The "product.html" extra is loaded against the shop's mobile base URL.
        assertEquals("http://www.shop.example/m/product.html", shadowOf(MainActivity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.intro_image).getVisibility());

        // NotiAgreeDialog on first start; agreeing while the shop's alert popup is on opens its page
        click(ShadowDialog.getLatestDialog(), R.id.agree_yes);
        assertEquals("Y", new PrefStore(activity).getString("PREF_ALIM_VALUE", "N"));
        // Agreeing while useAlerton is YES loads the alertonPageUrl page on the same base, and the
        // alarm state is back to DEFAULT afterwards.
        assertEquals("http://www.shop.example/m/coupon.html", shadowOf(MainActivity.webView).getLastLoadedUrl());
        assertSame(MainActivity.AlimPopupState.DEFAULT, MainActivity.loadAlarmState());
    }

    @Test
    public void drawerEntriesStartTheirScreens() {
        ListView menu = (ListView) MainActivity.getDrawerLayout(activity).getChildAt(1);
        assertEquals(AppConfig.notiMenuNames[0], menu.getAdapter().getItem(0));
        // Menu positions 0 to 4 are expected to start these screens. The null entry at position 2
        // starts no activity, and the comparison checks exactly that null.
        Class[] screens = {KeywordActivity.class, SearchActivity.class, null, DeliveryActivity.class, PushHistoryActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i] == null ? null : screens[i].getName(), started == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void theDrawerIsUnlockedAfterAChildWindowCloses() {
        DrawerLayout drawer = MainActivity.getDrawerLayout(activity);
        WebView child = openWindow(MainActivity.webView);
        // While a child window is open the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        // A new String instance equal by value means the check succeeds only when the setting is
        // compared by content.
        AppConfig.params.put(AppConfig.useSlideMenuKey, new String("true")); // as a parsed setting gives it
        child.getWebChromeClient().onCloseWindow(child);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void theShopsCustomMenuShowsWithItsIconAndLoadsItsLink() throws Exception {
        // the menu as ConfigLoadTask fills it, its icon as ImageDownloadTask saves it
        MenuConfig.MenuItem item = MenuConfig.getInstance().newItem();
        item.name = "이벤트";
        item.link = "event.html";
        MenuConfig.getInstance().setItem(0, item);
        // The preference holds the icon's base name; the file is saved as that name plus ".png" in
        // the app's files directory.
        new PrefStore(activity).putString(AppConfig.customMenu1PathKey, "powerapp_custom1");
        try (FileOutputStream icon = new FileOutputStream(new File(activity.getFilesDir(), "powerapp_custom1.png"))) {
            Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        }
        try {
            // Message 1 is sent again so the menu is rebuilt from MenuConfig. The custom item in
            // slot 0 is expected at list position 5, after the five fixed entries.
            activity.new StatusHandler().sendEmptyMessage(1);
            shadowOf(Looper.getMainLooper()).idle();
            ListView menu = (ListView) MainActivity.getDrawerLayout(activity).getChildAt(1);
            TextView entry = (TextView) menu.getAdapter().getView(5, null, menu);
            assertEquals("이벤트", entry.getText().toString());
            assertNotNull(entry.getCompoundDrawables()[0]);
            menu.performItemClick(entry, 5, 5);
            assertEquals("http://www.shop.example/m/event.html", shadowOf(MainActivity.webView).getLastLoadedUrl());
        } finally {
            // MenuConfig is a shared instance, so slot 0 is cleared in finally, keeping the custom
            // item out of later tests even when an assertion fails.
            MenuConfig.getInstance().setItem(0, null);
        }
    }

    @Test
    public void linksThatArentWebPagesGoToTheirApps() {
        WebViewClient client = shadowOf(MainActivity.webView).getWebViewClient();
        // false leaves a web page to the web view. true means the URL was taken over, and here it
        // is started as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.webView, "http://www.shop.example/m/basket.html"));
        assertTrue(client.shouldOverrideUrlLoading(MainActivity.webView, "tel:0200000000"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0200000000", dial.getDataString());
    }

    @Test
    public void windowsOpenOverTheShopAndTheBackKeyClosesThemInOrder() {
        FrameLayout frame = (FrameLayout) activity.findViewById(R.id.fragmentWeb);
        WebView child = openWindow(MainActivity.webView);
        assertSame(MainActivity.getChildWebView(activity), child);
        assertTrue(child.getWebChromeClient() instanceof ChildWindowChromeClient);
        // The main web view is hidden while a child window covers it.
        assertEquals(View.GONE, MainActivity.webView.getVisibility());
        WebView sub = openWindow(child);
        assertSame(MainActivity.getSubWebView(activity), sub);
        assertTrue(sub.getWebChromeClient() instanceof ChildChromeClient);
        // The frame then holds three views, and the tests expect the two windows to be among them.
        assertEquals(3, frame.getChildCount());

        // the sub window leaves fragmentWeb, where ChildWindowChromeClient put it
        activity.onBackPressed();
        // An index of -1 means the view has been removed from the frame.
        assertEquals(-1, frame.indexOfChild(sub));
        assertEquals(View.VISIBLE, child.getVisibility());
        activity.onBackPressed();
        assertEquals(-1, frame.indexOfChild(child));
        assertEquals(View.VISIBLE, MainActivity.webView.getVisibility());

        // at the root, the shop's ad setting shows PopupActivity; its end=Y ends the app
        activity.onBackPressed();
        // With adLinkKey Y, back at the root starts PopupActivity for a result instead of
        // finishing.
        Intent popup = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        // An "end" extra of Y in the popup's result is expected to finish MainActivity.
        shadowOf(activity).receiveResult(popup, android.app.Activity.RESULT_OK, new Intent().putExtra("end", "Y"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageDialogsAnswerTheirJsResult() {
        final Map<String, Boolean> answers = new HashMap<String, Boolean>();
        // The lambda is called with the JsResult once it is confirmed or cancelled. For the alert
        // it records getResult, which must be true after Linear_one.
        JsResult alert = new JsResult(result -> answers.put("alert", result.getResult()));
        MainActivity.webView.getWebChromeClient().onJsAlert(MainActivity.webView, "", "품절입니다", alert);
        click(ShadowDialog.getLatestDialog(), R.id.Linear_one);
        JsResult confirm = new JsResult(result -> { });
        MainActivity.webView.getWebChromeClient().onJsConfirm(MainActivity.webView, "", "삭제할까요?", confirm);
        // On the confirm dialog, Linear_two is expected to cancel the result.
        click(ShadowDialog.getLatestDialog(), R.id.Linear_two);
        assertEquals(Boolean.TRUE, answers.get("alert"));
        assertTrue(shadowOf(confirm).wasCancelled());

        // the geolocation prompt answers through ConfirmListener
        final Map<String, Boolean> allowed = new HashMap<String, Boolean>();
        ((MainActivity.BaseChromeClient) MainActivity.webView.getWebChromeClient())
                .onGeolocationPermissionsShowPrompt("http://www.shop.example", (origin, allow, retain) -> allowed.put(origin, allow));
        // Pressing the positive button must reach the callback with allow set to true for the
        // origin.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, allowed.get("http://www.shop.example"));
    }

    @Test
    public void fileChooserResultsReachThePage() {
        // A one-slot array lets the lambda store its argument, since captured locals must stay
        // effectively final.
        final Uri[][] chosen = new Uri[1][];
        MainActivity.webView.getWebChromeClient().onShowFileChooser(MainActivity.webView, uris -> chosen[0] = uris, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/1");
        // The picked URI comes back as the result intent's data and must reach the page's callback
        // as its first element.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0][0]);
    }

    @Test
    public void networkErrorScreenLoadsThePageAgainOnceTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network the error view is shown instead of the failed page.
        shadowOf(cm).setActiveNetworkInfo(null);
        String page = "http://www.shop.example/m/basket.html";
        shadowOf(MainActivity.webView).getWebViewClient().onReceivedError(MainActivity.webView, -2, "offline", page);
        View error = activity.findViewById(R.id.network_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The network is restored before the click; the click is expected to hide the error view
        // and load the failed URL again.
        shadowOf(cm).setActiveNetworkInfo(connected);
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(page, shadowOf(MainActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void messageDialogShowsTheTextAndOkEndsTheApp() {
        // what 9999 is expected to show the message dialog with msg_server_error; its OK button
        // then finishes the activity.
        activity.new StatusHandler().sendEmptyMessage(9999);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_server_error), ((android.widget.TextView) message.findViewById(R.id.message_txt)).getText().toString());
        click(message, R.id.ok_button);
        assertFalse(message.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAndroidInterfaceStartsWhatThePageAsks() throws Exception {
        StubServer.start();
        // AndroidInterface is an inner class, so it is created on this activity and its methods
        // are called directly.
        MainActivity.AndroidInterface page = activity.new AndroidInterface();
        page.openPopup("이벤트", "http://www.shop.example/m/event.html");
        assertEquals("http://www.shop.example/m/event.html", shadowOf(activity).getNextStartedActivity().getStringExtra("mUrl"));
        page.openAd("광고", "http://ad.adservice.example/powerapp/links.html");
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebView.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getBooleanExtra("isAd", false));
        page.showBarcode("http://www.shop.example/shopimages/chsbd/powerapp_intro_android.png");
        // StubServer was started for this test, and the started activity must carry a non-null
        // bitmap extra.
        assertNotNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra("bitmap"));
        page.openSource();
        assertEquals(OpenSourceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // an image the user picks goes to the board host; the answer reaches the page's callback
        page.uploadImage("{\"host\":\"" + AppConfig.boardUploadHost + "\",\"code\":\"review\"}", "uploadDone");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri image = Uri.parse("content://media/external/images/2");
        // Registering the stream lets the content resolver open the picked URI, which yields three
        // bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(image));
        // The upload and its answer come back asynchronously, so this polls, up to about five
        // seconds with looper idles, until some JavaScript has been evaluated on the page.
        for (int i = 0; i < 100 && shadowOf(MainActivity.webView).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(MainActivity.webView).getLastEvaluatedJavascript().startsWith("javascript:uploadDone("));
    }
}
