/*
 * Drives incoming pushes through both receivers, MyFirebaseMessagingService for FCM and
 * NotificationJobService for the GCM intent, and checks what each leaves behind. The checks cover
 * the row in the push_log table, the badge preferences and broadcast, and the notification posted
 * under id 100. The helpers build a push from key/value pairs, move the default time zone so the
 * wall clock reads a chosen time, and read back and then clear the notification, the broadcasts or
 * the log. Settings are written through PrefStore before a push and are wiped by clearPrefs at the
 * end of each loop pass, so every pass over the two paths starts from the same state. StubServer
 * serves images, history data and token registration, and the tests poll it because those requests
 * finish off the test thread.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.common.AlarmScheduler;
import app.common.AppConfig;
import app.common.PrefStore;

import com.quavalio.powerapp.chsbd.smart.SmartService;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import vendor.StubServer;

/** Pushes as FCM (MyFirebaseMessagingService) and legacy GCM (NotificationJobService) deliver them. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * Action of the badge broadcast; sent(BADGE) checks whether any push since the last check sent
     * it.
     */
    private static final String BADGE = "com.quavalio.powerapp.chsbd.pushbadge";
    /**
     * The zone in force before any test moves it with at(), put back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);
    /**
     * Both receivers are created once per test instance, so every push in a test goes to the same
     * service objects.
     */
    private final MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationJobService job = Robolectric.setupService(NotificationJobService.class);

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /** Local wall time hour:minute, whatever the run's clock says (the code reads Calendar.getInstance()). */
    private static void at(int hour, int minute) {
        // Shifts the default zone so local time equals hour:minute now; e.g. at 09:00 UTC, at(12,
        // 0) gives (43,200,000 - 32,400,000) % day = +3 h.
        long day = 86400000L;
        long offset = (hour * 3600000L + minute * 60000L - System.currentTimeMillis() % day) % day;
        // Java's % keeps the sign, so the raw offset lies in (-day, day); folding it into ±12 h
        // keeps it a valid zone offset (23:00 UTC to 12:00 gives -11 h).
        if (offset > day / 2) offset -= day;
        if (offset < -day / 2) offset += day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "T"));
    }

    /** One push as FCM or, gcm true, as the GCM intent NotificationJobService works on. */
    private void push(boolean gcm, String... kv) {
        Bundle b = new Bundle();
        // Pairs are key then value, so an odd count throws; a repeated key replaces the earlier
        // value, which is how the extras passed to shopPush override the empty url.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        // The GCM path is fed straight to onHandleWork with the pairs as extras, skipping the
        // scheduler, while FCM gets a RemoteMessage built from the same bundle.
        if (gcm) job.onHandleWork(new Intent().putExtras(b));
        else fcm.onMessageReceived(new RemoteMessage(b));
    }

    /** A shop push ("powerapp" from the sender) with the given title, message and key. */
    private void shopPush(boolean gcm, String title, String message, String key, String... more) {
        // Base fields of a shop push: the configured sender, type powerapp and an empty url;
        // callers append more pairs to set url, pushtype or ctp.
        String[] kv = {"from", AppConfig.gcmSenderId, "type", "powerapp", "title", title, "message", message, "key", key, "url", ""};
        String[] all = Arrays.copyOf(kv, kv.length + more.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        push(gcm, all);
    }

    /** The posted notification (then cleared), null when none. */
    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both receivers post under id 100, so a later notification replaces an earlier one.
        Notification n = shadowOf(nm).getNotification(100);
        // Cancelling here means the next call returns null unless a new push posts again, so each
        // push can be checked on its own.
        nm.cancelAll();
        return n;
    }

    private String shown() {
        Notification n = posted();
        // Title text of the notification, or null when nothing was posted, so assertNull means the
        // push was suppressed.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("powerapp.db").getPath(), null, 0);
        // The rows come back in insert order, so a test can pick a row by its index.
        Cursor c = db.rawQuery("SELECT title, msg, key, regdate, push_show_yn, push_read_yn, push_del_yn FROM push_log ORDER BY _id", null);
        while (c.moveToNext())
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + (c.getString(3).length() > 10 ? "time" : "day")
                    + "|" + c.getString(4) + c.getString(5) + c.getString(6));
        c.close();
        db.close();
        return rows;
    }

    private boolean sent(String action) {
        boolean found = false;
        // Looks at every broadcast since the last clear, then clears them, so each call answers
        // only for the pushes after the previous call.
        for (Intent i : shadowOf(app).getBroadcastIntents()) found |= action.equals(i.getAction());
        shadowOf(app).clearBroadcastIntents();
        return found;
    }

    private void clearPrefs() {
        // Empties the app's default preferences file, so the settings that one loop pass stored do
        // not reach the next pass.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();
    }

    @Test
    public void fcmPushIsLoggedBadgedAndShown() throws Exception {
        at(12, 0);
        // The title is sent URL-encoded as EUC-KR, and the log row must hold it decoded.
        shopPush(false, URLEncoder.encode("주말 세일", "EUC-KR"), "Hi", "123|makepowerapp");
        assertEquals("[주말 세일|Hi|123|makepowerapp|time|YNN]", rows().toString());
        assertEquals(1, prefs.getInt("PREF_BADGE_COUNT", 0));
        // Only the part of the key before the pipe is kept as the last badged push.
        assertEquals("123", prefs.getString("PREF_BADGE_PUSH_LOG", ""));
        assertTrue(sent(BADGE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getNotification(100).contentIntent).getSavedIntent();
        assertEquals(NotificationReceiveActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(AppConfig.pushReceivedAction, tap.getAction());
        // Tapping carries the whole key, suffix included, to NotificationReceiveActivity.
        assertEquals("123|makepowerapp", tap.getStringExtra("push_key"));
        // Called last because shown() cancels the notification the lines above inspect.
        assertEquals("주말 세일", shown());
    }

    @Test
    public void gcmPushIsLoggedBadgedAndShown() throws Exception {
        // An incoming GCM intent does not post anything itself; it leaves a job for
        // NotificationJobService, which the next line checks.
        Robolectric.setupService(GCMIntentService.class).onMessage(app, new Intent("com.google.android.c2dm.intent.RECEIVE"));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(NotificationJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        at(12, 0);
        // Same push and checks as the FCM test, now run through the job's onHandleWork.
        shopPush(true, URLEncoder.encode("주말 세일", "EUC-KR"), "Hi", "123|makepowerapp");
        assertEquals("[주말 세일|Hi|123|makepowerapp|time|YNN]", rows().toString());
        assertEquals(1, prefs.getInt("PREF_BADGE_COUNT", 0));
        assertEquals("123", prefs.getString("PREF_BADGE_PUSH_LOG", ""));
        assertTrue(sent(BADGE));
        assertEquals("주말 세일", shown());
    }

    @Test
    public void pictureAndCustomViewNotifications() throws Exception {
        at(12, 0);
        int sdk = Build.VERSION.SDK_INT;
        StubServer.start();
        try {
            String img = "http://www.shop.example/shopimages/chsbd/powerapp_popup.png";
            for (boolean gcm : new boolean[] {false, true}) {
                // The url extra overrides the empty one from shopPush; with pushtype IMAGE the
                // picture is fetched from StubServer and set as the big picture on both paths.
                shopPush(gcm, "Photo", "m", "40", "url", img, "pushtype", "IMAGE");
                assertNotNull(posted().extras.get(Notification.EXTRA_PICTURE));
            }
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30); // custom views below API 31
            // Same image push on the FCM path, with a two-line message that the expanded view has
            // to keep as it is.
            shopPush(false, "Photo", "a\nb", "41", "url", img, "pushtype", "IMAGE");
            Notification n = posted();
            assertEquals(R.layout.floating_head_noti, n.contentView.getLayoutId());
            View small = n.contentView.apply(app, null);
            assertEquals("Photo", ((TextView) small.findViewById(R.id.custom_notification_title)).getText().toString());
            assertEquals(View.VISIBLE, small.findViewById(R.id.push_image).getVisibility());
            assertNotNull(((ImageView) small.findViewById(R.id.push_image)).getDrawable());
            View big = n.bigContentView.apply(app, null);
            assertNotNull(((ImageView) big.findViewById(R.id.cycle_image_view)).getDrawable());
            assertEquals("a\nb", ((TextView) big.findViewById(R.id.custom_notification_sub_title)).getText().toString().trim());
        } finally {
            // SDK_INT is a static field, so it is restored even when an assertion fails, or later
            // code would run against the forced level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            StubServer.stop();
        }
    }

    @Test
    public void historyShowsRowsOfBothPaths() throws Exception {
        at(12, 0);
        shopPush(false, "FCM title", "fcm text", "50|makepowerapp");
        shopPush(true, "GCM title", "gcm text", "51|makepowerapp");
        HashMap<String, String> settings = AppConfig.params;
        // The share flags stand for the shop settings loaded before the history opens; the real
        // map is saved above and put back in the finally block.
        AppConfig.params = new HashMap<>(); // the shop's settings, loaded before the history opens
        for (String key : new String[] {AppConfig.useShareKaKey, AppConfig.useShareFbKey, AppConfig.useShareTwKey, AppConfig.useShareKsKey})
            AppConfig.params.put(key, "true");
        StubServer.start();
        try {
            ActivityController<PushHistoryActivity> history = Robolectric.buildActivity(PushHistoryActivity.class).setup();
            ListView list = history.get().findViewById(R.id.listview);
            // The list fills asynchronously from StubServer, so this waits up to 200 × 50 ms,
            // running the main looper each time, until it holds both rows.
            for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<String> items = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // The view with id date shows the title here, so each entry reads title|message.
                items.add(((TextView) row.findViewById(R.id.date)).getText() + "|" + ((TextView) row.findViewById(R.id.message)).getText());
            }
            assertTrue(items.toString(), items.contains("GCM title|gcm text") && items.contains("FCM title|fcm text"));
            history.pause().stop().destroy();
        } finally {
            AppConfig.params = settings;
            StubServer.stop();
        }
    }

    @Test
    public void gcmRegistrationSendsChangedTokenOnly() throws Exception {
        GCMIntentService gcm = Robolectric.setupService(GCMIntentService.class);
        // With no server running the send fails, and the loop below waits up to 10 s for the
        // stored token to become empty, so the same token counts as new on the next call.
        gcm.onRegistered(app, "tok1"); // no server: not sent, so sent with the next registration
        for (int i = 0; i < 200 && !prefs.getString("PREF_TOKEN_VALUE", "").isEmpty(); i++) Thread.sleep(50);
        StubServer.start();
        try {
            gcm.onRegistered(app, "tok1");
            // The first registration with the server up reaches it once.
            posted(1);
            gcm.onRegistered(app, "tok1");
            gcm.onRegistered(app, "tok2");
            // The repeated tok1 must add no post, so exactly tok1 and then tok2 reach the server.
            List<Map<String, String>> posts = posted(2);
            assertEquals("tok1", posts.get(0).get("token"));
            assertEquals("tok2", posts.get(1).get("token"));
            assertEquals(AppConfig.appName, posts.get(1).get("shop_id"));
            assertEquals("tok2", prefs.getString("PREF_TOKEN_VALUE", ""));
        } finally {
            StubServer.stop();
        }
    }

    private static List<Map<String, String>> posted(int n) throws InterruptedException {
        // Polls up to 10 s for n token posts, then returns what arrived even if fewer, so the
        // assertions that follow report the shortfall.
        for (int i = 0; i < 200 && StubServer.posted("insert_token_new.html").size() < n; i++) Thread.sleep(50);
        return StubServer.posted("insert_token_new.html");
    }

    @Test
    public void quietHoursAndUsageTime() {
        for (boolean gcm : new boolean[] {false, true}) {
            // 22:30 falls in the night hours, where a key of 12 is held back but a key of 00 is
            // still shown.
            at(22, 30);
            shopPush(gcm, "Night", "m", "12|makepowerapp");
            assertNull(shown());
            shopPush(gcm, "Notice", "m", "00|makepowerapp");
            assertEquals("Notice", shown());
            at(12, 0);
            push(gcm, "from", AppConfig.gcmSenderId, "type", "powerapp", "message", "m", "key", "9", "url", ""); // no title: the app's name
            assertEquals(app.getString(R.string.app_name), shown());
            // With PREF_MANAGER_VALUE not stored yet, the 11:30 to 12:30 window already applies
            // and hides the 12:00 push.
            prefs.putString("PREF_MANAGER_START_VALUE", "11:30");
            prefs.putString("PREF_MANAGER_END_VALUE", "12:30");
            shopPush(gcm, "Inside", "m", "13");
            assertNull(shown());
            // N turns the window off, so the same time shows the push.
            prefs.putString("PREF_MANAGER_VALUE", "N");
            shopPush(gcm, "Unmanaged", "m", "14");
            assertEquals("Unmanaged", shown());
            prefs.putString("PREF_MANAGER_VALUE", "Y");
            // An end of 11:59 leaves 12:00 outside the window again.
            prefs.putString("PREF_MANAGER_END_VALUE", "11:59");
            shopPush(gcm, "Outside", "m", "15");
            assertEquals("Outside", shown());
            prefs.putString("PREF_MANAGER_START_VALUE", "23:00"); // across midnight, 12:00 is inside
            prefs.putString("PREF_MANAGER_END_VALUE", "12:30");
            shopPush(gcm, "Across", "m", "15");
            assertNull(shown());
            // Turning notifications off hides a push at any time.
            prefs.putString("PREF_ALIM_VALUE", "N");
            shopPush(gcm, "Off", "m", "16");
            assertNull(shown());
            clearPrefs();
        }
        // Eight pushes per pass over two passes make sixteen rows, including the hidden ones.
        assertEquals(16, rows().size()); // every push is logged, shown or not
    }

    @Test
    public void keywordMatching() {
        at(12, 0);
        for (boolean gcm : new boolean[] {false, true}) {
            // Comma-separated keywords; a title containing one is shown.
            prefs.putString("PREF_ALIM_KEYWORD", "쿠폰,세일");
            shopPush(gcm, "주말 세일", "m", "5");
            assertEquals("주말 세일", shown());
            assertTrue(sent(BADGE));
            shopPush(gcm, "New", "arrivals", "6");
            // A push matching no keyword is hidden, yet the badge is still broadcast.
            assertNull(shown());
            assertTrue(sent(BADGE));
            shopPush(gcm, "세일", "m", "00|makepowerapp", "ctp", "Y"); // "00" with ctp Y is not matched
            assertNull(shown());
            prefs.putString("PREF_ALIM_VALUE", "N");
            // With notifications off, the keyword toggle on still badges a matching push without
            // showing it.
            prefs.putString("PREF_ALIM_KEYWORD_TOGGLE", "on");
            shopPush(gcm, "쿠폰", "m", "7");
            assertNull(shown());
            assertTrue(sent(BADGE));
            prefs.putString("PREF_ALIM_KEYWORD_TOGGLE", "off");
            shopPush(gcm, "쿠폰", "m", "8");
            // Toggle off with notifications off sends no badge broadcast at all.
            assertTrue(!sent(BADGE));
            // Five pushes in this pass leave the count at 5, even though the last one sent no
            // badge broadcast.
            assertEquals(5, prefs.getInt("PREF_BADGE_COUNT", 0));
            push(gcm, "retry", "del_y", "key", "5"); // a command, not a push, with keywords saved too
            clearPrefs();
        }
        List<String> rows = rows();
        // Five pushes per pass over two passes; the retry commands add no rows.
        assertEquals(10, rows.size());
        // Index 5 is the first row of the second pass, the key-5 push that this pass's del_y
        // command marked as deleted.
        assertEquals("주말 세일|m|5|day|YYY", rows.get(5)); // keyword rows: date only, shown and read; then deleted
    }

    @Test
    public void retryCommandsPushKeysAndRestart() {
        at(12, 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (int k : new int[] {10, 20}) {
            // The first pass uses FCM with keys 10 and 11, the second GCM with keys 20 and 21.
            boolean gcm = k == 20;
            String key = k + "|makepowerapp";
            shopPush(gcm, "T", "M", key);
            // An ins command adds its own row and becomes the last badged key, e.g. 11 for k = 10.
            push(gcm, "retry", "ins", "title", "I", "message", "N", "key", (k + 1) + "|makepowerapp", "url", "");
            assertEquals(String.valueOf(k + 1), prefs.getString("PREF_BADGE_PUSH_LOG", ""));
            assertTrue(sent(BADGE));
            // The re command rewrites the row with this key to T2/M2, and del_y then sets its
            // delete flag.
            push(gcm, "retry", "re", "title", "T2", "message", "M2", "key", key, "url", "");
            push(gcm, "retry", "del_y", "key", key);
            List<String> rows = rows();
            // The inserted row carries a date only and arrives already read, while the rewritten
            // row keeps its full time.
            assertEquals("[T2|M2|" + key + "|time|YNY, I|N|" + (k + 1) + "|makepowerapp|day|YYN]", rows.subList(rows.size() - 2, rows.size()).toString());
            push(gcm, "retry", "del_n", "key", key);
            // Uses the size of the earlier list because del_n adds no row and only clears the
            // delete flag back to N.
            assertTrue(rows().get(rows.size() - 2).endsWith("YNN"));
            // Only the shop push and the ins command counted toward the badge.
            assertEquals(2, prefs.getInt("PREF_BADGE_COUNT", 0));

            for (String[] p : new String[][] {{"-1"}, {"location|makepowerapp"}, {"30", "ctp", "Y"}, {"-2"}, {"abc"}})
                shopPush(gcm, "K", "m", p[0], Arrays.copyOfRange(p, 1, p.length));
            // The stored key stays -1: the location key, 30 with ctp Y, -2 and abc all leave it
            // unchanged.
            assertEquals("-1", prefs.getString("PREF_BADGE_PUSH_LOG", "")); // the keys after it are not kept

            // A push with no shop type and no retry command posts nothing; it only schedules a
            // restart when the smart manager package is installed.
            push(gcm, "title", "wake"); // neither shop type nor retry: restart only with the smart manager
            assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
            PackageInfo sm = new PackageInfo();
            sm.packageName = "com.samsung.android.sm";
            sm.applicationInfo = new android.content.pm.ApplicationInfo();
            sm.applicationInfo.packageName = sm.packageName;
            // Installing that package makes the same push set an alarm whose pending intent starts
            // SmartService.
            shadowOf(app.getPackageManager()).installPackage(sm);
            push(gcm, "title", "wake");
            Intent restart = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
            assertEquals(SmartService.class.getName(), restart.getComponent().getClassName());
            // The alarm and the package are removed so the GCM pass again starts with no alarm
            // scheduled.
            AlarmScheduler.cancelRestart(app);
            shadowOf(app.getPackageManager()).removePackage(sm.packageName);
            clearPrefs();
        }
    }
}
