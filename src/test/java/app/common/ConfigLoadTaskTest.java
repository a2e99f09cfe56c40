/*
 * Checks under Robolectric that starting MainActivity against the local StubServer fills
 * AppConfig.params and MenuConfig with the shop settings, that the refused auth code sets status
 * 403 and shows the failure dialog, and that the steps after the checks save the images and load
 * the shop page. AsyncTasks run inline and the main looper is idled so their results land before
 * the asserts. The static fields these tests change, serverStatus and appName, are put back after
 * each test.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.quavalio.powerapp.chsbd.MainActivity;
import com.quavalio.powerapp.chsbd.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vendor.StubServer;

/** The shop's settings from the stand-in server, ConfigLoadTask's checks, and the main screen behind them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTaskTest {

    @Before
    public void start() throws Exception {
        StubServer.start();
        // Running AsyncTasks on the calling thread lets ConfigLoadTask finish inside setup(), so
        // the tests need no waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        // Undoes the inline executor so it does not carry into other test classes.
        ShadowPausedAsyncTask.overrideExecutor(null);
        StubServer.stop();
        // serverStatus is static, so the 403 from the first test would otherwise still be set when
        // anUnknownShopGetsNoSettings expects 0.
        AppConfig.serverStatus = "0";
    }

    @Test
    public void settingsFillParamsTheAuthCodeRefusesAndBehindItTheShopShows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling delivers the dialog and handler work the settings load posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // put by ConfigLoadTask under one name, read by the screens under another: the same strings
        assertEquals("예시몰", AppConfig.params.get(AppConfig.shopNameKey));
        assertEquals("YES", AppConfig.params.get(AppConfig.useAlertonKey));
        assertEquals("coupon.html", AppConfig.params.get(AppConfig.alertonPageUrlKey));
        assertEquals("stub-kakao-js-key", AppConfig.params.get(AppConfig.kakaoJsKey));
        assertEquals("true", AppConfig.params.get(AppConfig.useShareKaKey));
        assertEquals("Y", AppConfig.params.get(AppConfig.folderYnKey));
        assertTrue(new JSONObject(AppConfig.params.get(AppConfig.folderTypeKey)).getString("url_open").endsWith("powerapp_f_open.png"));
        MenuConfig menus = MenuConfig.getInstance();
        assertEquals("이벤트", menus.getItem(0).name);
        assertEquals("event.html", menus.getItem(0).link);
        assertEquals("출석체크", menus.getItem(1).name);
        assertTrue(menus.getItem(1).path.endsWith("powerapp_custom2.png"));
        assertNull(menus.getItem(2));

        // the stand-in's auth code is not this app's: 8888 and the message that ends the app
        assertEquals("403", AppConfig.serverStatus);
        assertEquals(activity.getString(R.string.msg_auth_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString());

        // behind the checks: message 1, then the images as ConfigLoadTask fetches them, then message 0
        MainActivity.StatusHandler status = activity.new StatusHandler();
        // The refused auth code stops the normal flow, so the test drives the steps after the
        // checks by hand on a fresh StatusHandler.
        status.sendEmptyMessage(1);
        new ImageDownloadTask(activity, status).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the nine images must exist in the files dir as powerapp_<name>.png with content;
        // a missing or empty file has length 0.
        for (String name : new String[]{"back", "refresh", "f_open", "f_close", "sns", "tel", "bookmark", "custom1", "custom2"}) {
            assertTrue(name, new File(activity.getFilesDir(), "powerapp_" + name + ".png").length() > 0);
        }
        PrefStore prefs = new PrefStore(activity);
        // The preferences store the image name without the .png ending.
        assertEquals("powerapp_f_open", prefs.getString(AppConfig.powerappFOpenImgKey, null));
        assertEquals("powerapp_tel", prefs.getString(AppConfig.telPathKey, null));
        assertEquals("powerapp_custom1", prefs.getString(AppConfig.customMenu1PathKey, null));
        // The shop's mobile page in the web view shows that the steps after the settings ran
        // through.
        assertEquals("http://www.shop.example/m/", shadowOf(MainActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void anUnknownShopGetsNoSettings() {
        String shop = AppConfig.appName;
        // Set before the activity is built so the settings request goes out under this name;
        // restored in finally because the field is static and later tests need the real name.
        AppConfig.appName = "nosuchshop";
        try {
            // the stand-in answers result false for another shop: no settings, no shop page
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // Status keeps its reset value 0 and the web view has loaded nothing.
            assertEquals("0", AppConfig.serverStatus);
            assertNull(shadowOf(MainActivity.webView).getLastLoadedUrl());
        } finally {
            AppConfig.appName = shop;
        }
    }

    @Test
    public void expiryAndUpdateChecksRefuseTheStandInsValues() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dashes are stripped so the end date has the same yyyyMMdd form as the fixed day it is
        // compared with; the difference must come out negative.
        String endDate = AppConfig.params.get(AppConfig.endDateKey).replace("-", "");
        assertTrue(AppUtil.getDateDiff("20240501", endDate) < 0);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The installed versionName must count as older than the server's android version, so the
        // update check asks for an update.
        assertTrue(AppUtil.isUpdateRequired(version, AppConfig.params.get(AppConfig.androidVersionKey)));
    }
}
