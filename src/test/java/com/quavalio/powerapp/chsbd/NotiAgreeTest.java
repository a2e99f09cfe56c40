/*
 * Drives MainActivity through its first-start notification consent dialog under Robolectric. A
 * decline must be written to PrefStore with a dated log line, reset the alarm state, and keep the
 * dialog from coming back on the next start. A later opt-in, sent through onActivityResult, must
 * post the stored token to the local HTTP stub. A second test shows NotiAgreeDialog and
 * MessageDialog more than once from a single instance. AppConfig.params is a static map that the
 * first test replaces before building MainActivity, and StubServer.stop runs after every test.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.MessageDialog;
import app.common.NotiAgreeDialog;
import app.common.PrefStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vendor.StubServer;

/** NotiAgreeDialog as MainActivity shows it on first start. */
@RunWith(RobolectricTestRunner.class)
public class NotiAgreeTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    private static MainActivity showShop() {
        // An executor that drops every task keeps the AsyncTasks started during setup from
        // running. The null on the next line hands later tasks back to Robolectric's usual
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // StatusHandler is an inner class, so it must be created against this activity. Messages 1
        // and then 0 are only queued here and run in that order when the looper idles.
        MainActivity.StatusHandler status = activity.new StatusHandler();
        status.sendEmptyMessage(1);
        status.sendEmptyMessage(0);
        // The main looper is paused, so nothing posted above has run until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void declineIsStoredAndLoggedAndATurnOnLaterReachesThePushServer() throws Exception {
        // Only these three keys are set, so no value left over from an earlier test reaches
        // MainActivity.
        AppConfig.params = new HashMap();
        AppConfig.params.put(AppConfig.useAlertonKey, "YES");
        AppConfig.params.put(AppConfig.alertonPageUrlKey, "coupon.html");
        AppConfig.params.put(AppConfig.shopNameKey, "예시몰");
        MainActivity activity = showShop();
        assertSame(MainActivity.AlimPopupState.ALIM_ON_ALERTPOPUP_OPEN, MainActivity.loadAlarmState());

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.agree_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PrefStore prefs = new PrefStore(activity);
        assertFalse(dialog.isShowing());
        assertEquals("N", prefs.getString("PREF_ALIM_VALUE", ""));
        // The log is the num_alim_info3 text, a newline, the shop name and a dotted yyyy.MM.dd
        // date in brackets. Pattern.quote keeps any regex characters in the resource text literal.
        assertTrue(prefs.getString("PREF_ALIM_LOG", "").matches(
                Pattern.quote(activity.getString(R.string.num_alim_info3)) + "\n예시몰 \\(\\d{4}\\.\\d\\d\\.\\d\\d\\)"));
        // declined: no alert-popup page, the state back to DEFAULT, and no dialog on the next start
        assertSame(MainActivity.AlimPopupState.DEFAULT, MainActivity.loadAlarmState());
        // After a decline the WebView loads the shop's /m/ page, not coupon.html.
        assertEquals("http://www.shop.example/m/", shadowOf(MainActivity.webView).getLastLoadedUrl());
        showShop();
        // The newest dialog after the second start must not use the consent layout, because it has
        // no agree_no button.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.agree_no));

        // turned on later from push history (result 1000): AlarmSyncTask sends it with the stored token
        StubServer.start();
        // The token must be stored before the result arrives, since the task reads it from
        // PrefStore.
        prefs.putString("PREF_TOKEN_VALUE", "token-7");
        // Request and result code 1000 are what PushHistoryActivity's alarm toggle returns when
        // notifications are allowed.
        activity.onActivityResult(1000, 1000, new Intent());
        List<Map<String, String>> sent = StubServer.posted("insert_token_new.html");
        // The post happens off the main thread, so the loop polls up to 200 times at 25 ms, about
        // five seconds. If nothing arrives, get(0) below fails.
        for (int i = 0; i < 200 && sent.isEmpty(); i++) {
            Thread.sleep(25);
            sent = StubServer.posted("insert_token_new.html");
        }
        assertEquals("Y", sent.get(0).get("alim_yn"));
        assertEquals("token-7", sent.get(0).get("token"));
        assertEquals(AppConfig.appName, sent.get(0).get("shop_id"));
        assertEquals("Y", prefs.getString("PREF_ALIM_VALUE", ""));
    }

    @Test
    public void theAgreeAndMessageDialogsShowAgainFromTheSameInstance() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The two null arguments are never used here, because no button is clicked.
        NotiAgreeDialog agree = new NotiAgreeDialog(activity, activity.getLayoutInflater().inflate(R.layout.dialog_noti_agree, null), null, null);
        agree.show();
        // The dialog is closed through its shadow, and the same NotiAgreeDialog must then be able
        // to open it again.
        ShadowDialog.getLatestDialog().dismiss();
        agree.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        MessageDialog message = new MessageDialog(activity, activity.getLayoutInflater().inflate(R.layout.dialog_message, null), null);
        message.showMessage("1");
        // The second call must replace the text shown by the first, not open a dialog that keeps
        // "1".
        message.showMessage("2");
        assertEquals("2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString());
    }
}
