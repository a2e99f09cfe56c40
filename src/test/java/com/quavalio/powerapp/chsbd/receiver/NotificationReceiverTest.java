/*
 * Sends NotificationReceiver a received-push broadcast whose push_key is 77 followed by a bar and
 * a suffix, and checks that the badge count drops from 3 to 2, IntroActivity starts with
 * direct_link and noticlick extras, and one stats post reaches StubServer with skey 77. The post
 * is awaited by polling until PREF_BADGE_PUSH_LOG is empty, at most 200 rounds of 50 ms with the
 * looper idled each time.
 */
package com.quavalio.powerapp.chsbd.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.common.AppConfig;
import app.common.PrefStore;

import com.quavalio.powerapp.chsbd.IntroActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void receivedLowersBadgePostsStatsAndOpensIntro() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefStore prefs = new PrefStore(app);
        prefs.putInt("PREF_BADGE_COUNT", 3);
        prefs.putString("PREF_BADGE_PUSH_LOG", "77");
        StubServer.start();
        try {
            new NotificationReceiver().onReceive(app, new Intent(AppConfig.pushReceivedAction).putExtra("push_key", "77|makepowerapp"));
            assertEquals(2, prefs.getInt("PREF_BADGE_COUNT", -1));
            Intent intro = shadowOf(app).getNextStartedActivity();
            assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
            assertEquals("Y", intro.getStringExtra("direct_link"));
            // Only the length of noticlick is fixed, 14 characters; its value is not checked.
            assertEquals(14, intro.getStringExtra("noticlick").length());
            for (int i = 0; i < 200 && !prefs.getString("PREF_BADGE_PUSH_LOG", "").isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<Map<String, String>> stats = StubServer.posted("daily_push_stats2.html");
            assertEquals(1, stats.size());
            assertEquals("77", stats.get(0).get("skey"));
            assertEquals("77", prefs.getString("PREF_ONETIME_RKEY_VALUE", ""));

            // a key that is no number sends no stats and still opens the intro
            new NotificationReceiver().onReceive(app, new Intent(AppConfig.pushReceivedAction).putExtra("push_key", "abc|makepowerapp"));
            assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stops StubServer even when an assertion fails, since it is static and would stay up
            // for later tests.
            StubServer.stop();
        }
    }
}
