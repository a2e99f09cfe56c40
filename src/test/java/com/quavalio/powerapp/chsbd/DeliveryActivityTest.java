/*
 * Tests DeliveryActivity against StubServer. A member id is stored in PrefStore, the activity's
 * web view is driven to page-finished, and the JavaScript it evaluates shows which deliveries came
 * back. The before and after pair starts and stops the server and runs AsyncTasks inline, so
 * DeliveryLoadTask's answer is ready once the main looper idles.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import app.common.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vendor.StubServer;

/** Delivery lookup: the stored member's deliveries of the last three months reach the page. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryActivityTest {

    @Before
    public void start() throws Exception {
        StubServer.start();
        // With tasks run inline, DeliveryLoadTask completes within the idle in lookUp, not on a
        // pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        StubServer.stop();
    }

    // the page loads (the host's part), then DeliveryLoadTask asks the shop
    private static WebView lookUp(String userId) {
        // The stored member id decides which records StubServer returns.
        new PrefStore(RuntimeEnvironment.getApplication()).putString("PREF_USER_ID", userId);
        DeliveryActivity activity = Robolectric.buildActivity(DeliveryActivity.class).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.delivery_web_view);
        assertEquals("http://pushapp2.appvendor.example/api/delivery/delivery.html?country=kr", shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView never finishes a load on its own, so onPageFinished is called by
        // hand with the URL just loaded; that callback is what starts the lookup.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void deliveriesReachThePageOrTheNoDeliveryDialogShows() {
        String script = shadowOf(lookUp("hong")).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("javascript:insertData([{"));
        assertTrue(script.contains("20240001") && script.contains("20230917"));
        // A record dated 200 days back must be filtered out, so the three-month window is applied
        // before the data reaches insertData.
        assertFalse(script.contains("20230102")); // 200 days ago: outside the three months
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog, dismissed

        // A member with no deliveries gets insertData(null) and a message dialog; tapping
        // Linear_one is expected to dismiss it.
        assertEquals("javascript:insertData(null)", shadowOf(lookUp("kim")).getLastEvaluatedJavascript());
        Dialog none = ShadowDialog.getLatestDialog();
        assertEquals("배송 정보가 없습니다.", ((TextView) none.findViewById(R.id.message_txt)).getText().toString());
        none.findViewById(R.id.Linear_one).performClick();
        assertFalse(none.isShowing());
    }
}
