/*
 * Checks what a tapped push notification does, through NotificationReceiveActivity and through the
 * older NotificationReceiver. The badge count in PrefStore drops by one and is held at zero, and
 * IntroActivity is started. The key "123|makepowerapp" also produces one stats post to the local
 * HTTP stub, while the other keys tried produce none. The push key travels as the push_key extra
 * on an intent carrying AppConfig's push action. An intent with a different action leaves the
 * badge alone.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.common.AppConfig;
import app.common.PrefStore;

import com.quavalio.powerapp.chsbd.receiver.NotificationReceiver;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.StubServer;

/** A tap on a push notification: NotificationReceiveActivity (and the older NotificationReceiver). */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiveActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * It is built on the application context, so it reads and writes the same preferences as the
     * screens under test.
     */
    private final PrefStore prefs = new PrefStore(app);

    private static Intent tap(String key) {
        return new Intent(AppConfig.pushReceivedAction).putExtra("push_key", key);
    }

    @Test
    public void tapLowersBadgePostsStatsAndOpensIntro() throws Exception {
        // The badge starts at 2 so the tap should leave 1. The pending log "123" is the key the
        // stats task sends.
        prefs.putInt("PREF_BADGE_COUNT", 2);
        prefs.putString("PREF_BADGE_PUSH_LOG", "123");
        StubServer.start();
        try {
            NotificationReceiveActivity activity = Robolectric.buildActivity(NotificationReceiveActivity.class, tap("123|makepowerapp")).create().get();
            assertEquals(1, prefs.getInt("PREF_BADGE_COUNT", -1));
            Intent intro = shadowOf(activity).getNextStartedActivity();
            assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
            assertEquals("Y", intro.getStringExtra("direct_link"));
            // Only the length of noticlick is checked.
            assertEquals(14, intro.getStringExtra("noticlick").length());
            assertTrue(activity.isFinishing());
            // The stats task ends by clearing PREF_BADGE_PUSH_LOG. The loop waits up to 200 × 50
            // ms, about ten seconds, and idles the looper each round so the task's result can run.
            for (int i = 0; i < 200 && !prefs.getString("PREF_BADGE_PUSH_LOG", "").isEmpty(); i++) { // the stats task's end
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<Map<String, String>> stats = StubServer.posted("daily_push_stats2.html");
            assertEquals(1, stats.size());
            assertEquals("123", stats.get(0).get("skey"));
            assertEquals(AppConfig.appName, stats.get(0).get("shop_id"));
            assertEquals("", prefs.getString("PREF_BADGE_PUSH_LOG", "")); // cleared once sent
        } finally {
            StubServer.stop();
        }
    }

    @Test
    public void badgeFloorAndKeysWithoutStats() {
        String[] keys = {"00|makepowerapp", "location|makepowerapp", "-2"};
        for (int path = 0; path < 2; path++) {
            for (String key : keys) {
                // For "-2" the badge starts at -3, so a count already below zero must also end at
                // 0. The other keys start at 0, where lowering it would give -1.
                prefs.putInt("PREF_BADGE_COUNT", key.equals("-2") ? -3 : 0);
                // Path 0 goes through the activity and path 1 through the receiver. Both must
                // start IntroActivity, which is read from the application's queue of started
                // activities.
                if (path == 0) Robolectric.buildActivity(NotificationReceiveActivity.class, tap(key)).create();
                else new NotificationReceiver().onReceive(app, tap(key));
                assertEquals(0, prefs.getInt("PREF_BADGE_COUNT", -1));
                assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
        }
        assertEquals("", prefs.getString("PREF_ONETIME_RKEY_VALUE", "")); // no stats for these keys
        prefs.putInt("PREF_BADGE_COUNT", 0);
        // Here the action is not the push action, so the badge stays at 0.
        new NotificationReceiver().onReceive(app, new Intent("other.ACTION").putExtra("push_key", "5"));
        assertEquals(0, prefs.getInt("PREF_BADGE_COUNT", -1));
    }
}
