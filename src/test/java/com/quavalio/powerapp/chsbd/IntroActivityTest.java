/*
 * Tests IntroActivity: the permission screen, the user's answer, the toast, and the MainActivity
 * intent it starts with extras taken from a deep link or a notification intent. answer drives one
 * permission round trip, and mainStarted polls for the started activity because UserInfoTask asks
 * the shop off the main thread. Later tests check the member data stored from the shop's login
 * state and the two referrer codes posted to StubServer. stop runs after every test, including
 * those that never start the server.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;

import app.common.PrefStore;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import vendor.StubServer;

/** The intro: permissions, links, and the start of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * The Robolectric application of the current test; its shadow is used to grant permissions and
     * to bind services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        StubServer.stop();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    // a first start: the permission screen; the user taps its button and answers the system's request
    private IntroActivity answer(Intent intent, int answer) {
        // The answer value fills every slot of the result array. Only a granted answer also grants
        // the permissions on the shadow app, so after a denial the permission checks still fail,
        // as they would on a device.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        // Only a start without the permissions shows permissionLayout, so this fails if an earlier
        // step in the same test has granted them.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.permissionLayout).getVisibility());
        intro.findViewById(R.id.permission_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        shadowOf(intro).getNextStartedActivity(); // the system's permission dialog
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The 200 ms idle lets the toast and any work posted by the result callback run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return intro;
    }

    // MainActivity starts once UserInfoTask has asked the shop who is logged in
    static Intent mainStarted(IntroActivity intro) throws InterruptedException {
        // Each round sleeps 50 ms for the background request and then advances the looper by 200
        // ms. Up to 100 rounds, roughly five seconds of real time, are allowed, and null is
        // returned if nothing started in that time.
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            main = shadowOf(intro).getNextStartedActivity();
        }
        return main;
    }

    @Test
    public void grantedWithALinkStartsMainActivityWithItsExtras() throws Exception {
        // The keyword is URL-encoded in EUC-KR and then Base64-encoded without line wrapping, and
        // Uri.encode protects the Base64 characters in the query. The keywordParam assertion
        // checks that IntroActivity undoes all three steps.
        String keyword = Base64.encodeToString(URLEncoder.encode("원피스", "EUC-KR").getBytes(), Base64.NO_WRAP);
        // direct_link's value holds its own '?' and '&'. The expected extra
        // "product.html?no=5&cat=2" means cat=2 must stay inside direct_link, while dplink and
        // param are read as separate keys.
        Uri link = Uri.parse("chsbd://open?direct_link=product.html?no=5&cat=2&dplink=deeplink&param=" + Uri.encode(keyword));
        IntroActivity intro = answer(new Intent(Intent.ACTION_VIEW, link), PackageManager.PERMISSION_GRANTED);

        Intent main = mainStarted(intro);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("product.html?no=5&cat=2", main.getStringExtra("direct_link"));
        assertEquals("원피스", main.getStringExtra("keywordParam"));
        assertTrue(main.getBooleanExtra("status", false));
        // Only the notification intent below carries noticlick.
        assertNull(main.getStringExtra("noticlick"));
        assertEquals(app.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
        assertTrue(new PrefStore(app).getBoolean("PREF_IS_CHECK_PERMISSION", false));
    }

    @Test
    public void refusedShowsPermissionDeniedAndEnds() {
        // A denial gives the permission_denied toast, finishes the intro and starts nothing.
        IntroActivity intro = answer(launcher(), PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void grantedBeforeLaunchAndNotificationTapsGoStraightOn() throws Exception {
        // With both permissions granted before launch, the permission screen is skipped and
        // MainActivity starts without any click.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        new PrefStore(app).putString("PREF_USER_ID", "hong");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher()).setup().get();
        Intent main = mainStarted(intro);
        assertNull(main.getStringExtra("direct_link"));
        // A plain launcher start is expected to give status false; the link start above and the
        // notification intent below both give true.
        assertFalse(main.getBooleanExtra("status", true));
        // no shop server answered who is logged in: the stored member stays
        assertEquals("hong", new PrefStore(app).getString("PREF_USER_ID", ""));

        // NotificationReceiveActivity's intent: direct_link=Y and the click time
        intro = Robolectric.buildActivity(IntroActivity.class,
                new Intent().putExtra("direct_link", "Y").putExtra("noticlick", "20240501093000")).setup().get();
        // The notification intent has no action or data, only extras. Its click time must come
        // through both as the noticlick extra and as PREF_LAUNCH_TIME.
        main = mainStarted(intro);
        assertEquals("Y", main.getStringExtra("direct_link"));
        assertTrue(main.getBooleanExtra("status", false));
        assertEquals("20240501093000", main.getStringExtra("noticlick"));
        assertEquals("20240501093000", new PrefStore(app).getString("PREF_LAUNCH_TIME", ""));
    }

    @Test
    public void theMemberLoggedInOnTheShopIsKeptAndMainActivityStarts() throws Exception {
        StubServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        // The login state is created by PushHistoryActivityTest.logInOnThePage; the intro must
        // copy the member's id and name into PrefStore.
        PushHistoryActivityTest.logInOnThePage();
        assertNotNull(mainStarted(Robolectric.buildActivity(IntroActivity.class, launcher()).setup().get()));
        PrefStore prefs = new PrefStore(app);
        assertEquals("hong", prefs.getString("PREF_USER_ID", ""));
        assertEquals("홍길동", prefs.getString("PREF_USER_NAME", ""));

        // logged out: both are cleared
        CookieManager.getInstance().removeAllCookies(null);
        // Removing all cookies just before is this test's logout. The defaults passed below differ
        // from the expected empty string, so the checks pass only if the intro wrote empty values
        // and did not simply drop the keys.
        assertNotNull(mainStarted(Robolectric.buildActivity(IntroActivity.class, launcher()).setup().get()));
        assertEquals("", prefs.getString("PREF_USER_ID", "hong"));
        assertEquals("", prefs.getString("PREF_USER_NAME", "홍길동"));
    }

    @Test
    public void referrersGoToTheShopServer() throws Exception {
        StubServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        // the Play Store's install referrer service answers with the store link's code
        PackageInfo store = new PackageInfo();
        // The package, its service and the intent filter for the bind action are registered so
        // that a bind to that action resolves to the stub set on the next call.
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // The stub answers every request with the same bundle, whatever the request holds.
                Bundle details = new Bundle();
                details.putString("install_referrer", "powerapp_SPRING24");
                return details;
            }
        });
        // The deep link's direct_link carries the link referrer. The expected results show the
        // part before the underscore dropped from both codes: referrer_FRIEND42 gives FRIEND42 and
        // powerapp_SPRING24 gives SPRING24.
        Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("chsbd://open?direct_link=referrer_FRIEND42"))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<String, String>> sent = StubServer.posted("powerapp_info.html");
        // The two posts come from other threads and in either order, so this waits, up to about
        // five seconds, until both are recorded. Keying the map by type makes the checks
        // independent of that order.
        for (int i = 0; i < 100 && sent.size() < 2; i++) {
            Thread.sleep(50);
            sent = StubServer.posted("powerapp_info.html");
        }
        Map<String, String> codes = new HashMap<String, String>();
        for (Map<String, String> form : sent) {
            assertEquals("chsbd", form.get("admin_id"));
            codes.put(form.get("type"), form.get("referrer"));
        }
        assertEquals("FRIEND42", codes.get("link_referrer"));
        assertEquals("SPRING24", codes.get("install_referrer"));
        // The flag is expected to be set once the install referrer has been handled.
        assertTrue(new PrefStore(app).getBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", false));
    }
}
