/*
 * Checks that the push token is stored in PREF_TOKEN_VALUE and posted as a form to
 * insert_token_new.html on StubServer, both when the intro screen starts and when FCM hands over a
 * new token. StubServer runs around every test, and registered waits for the posts to arrive
 * before checking the form fields: token, shop id, notification flag and the two device ids.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import app.common.AppUtil;
import app.common.PrefStore;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.StubServer;

/** The push token: fetched by the intro, renewed through onNewToken, registered with the push server. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);

    @Before
    public void start() throws Exception {
        StubServer.start();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    private static List<Map<String, String>> registered(int count) throws InterruptedException {
        List<Map<String, String>> sent = StubServer.posted("insert_token_new.html");
        // Waits up to 100 × 50 ms, then requires exactly count posts, so an extra registration
        // fails the test as well as a missing one.
        for (int i = 0; i < 100 && sent.size() < count; i++) {
            Thread.sleep(50);
            sent = StubServer.posted("insert_token_new.html");
        }
        assertEquals(count, sent.size());
        return sent;
    }

    @Test
    public void introFetchesTheTokenStoresAndRegistersIt() throws Exception {
        Robolectric.buildActivity(IntroActivity.class).setup();
        Map<String, String> form = registered(1).get(0);
        String token = prefs.getString("PREF_TOKEN_VALUE", "");
        assertFalse(token.isEmpty());
        assertEquals(token, form.get("token"));
        assertEquals("chsbd", form.get("shop_id"));
        // With no notification setting stored, the form reports notifications as N.
        assertEquals("N", form.get("alim_yn"));
        assertEquals(AppUtil.getDeviceId(app), form.get("common_uuid"));
        assertFalse(form.get("uuid").isEmpty());
    }

    @Test
    public void newTokenReplacesTheStoredOneAndIsRegistered() throws Exception {
        prefs.putString("PREF_TOKEN_VALUE", "stale");
        prefs.putString("PREF_ALIM_VALUE", "Y");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("renewed");
        Map<String, String> form = registered(1).get(0);
        assertEquals(prefs.getString("PREF_TOKEN_VALUE", ""), form.get("token"));
        // The stored token must have been replaced; the check does not require that the new value
        // equals the string passed to onNewToken.
        assertFalse("stale".equals(form.get("token")));
        // The form takes the notification flag from PREF_ALIM_VALUE, set to Y above.
        assertEquals("Y", form.get("alim_yn"));
    }
}
