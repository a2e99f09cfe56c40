/*
 * Drives the find-account screen: the name and email fields are filled, the button is clicked and
 * the main looper is run. The checks are that an empty field only raises a toast, that a lookup
 * with no match writes a message into the result view, and that a match opens a dialog whose
 * button finishes the screen. The AsyncTask executor is swapped for inline execution, so each
 * lookup against StubServer completes inside the click.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.common.AppConfig;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vendor.StubServer;

/** Find account: the form is checked, then the stand-in's answer is shown. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void start() throws Exception {
        StubServer.start();
        // Running AsyncTask work inline lets search() see the finished request after one looper
        // idle; the executor is reset after each test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppConfig.params = new HashMap();
        // The server key picks which shop StubServer answers for.
        AppConfig.params.put(AppConfig.serverKey, "shop1");
    }

    @After
    public void stop() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        StubServer.stop();
    }

    private static void search(SearchActivity activity, String name, String email) {
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.button).performClick();
        // Runs the main looper so toasts, result text and dialogs from the click are in place
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyFieldsAreRefusedAndTheAnswerIsShown() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TextView result = (TextView) activity.findViewById(R.id.result);

        search(activity, "", "hong@mail.example");
        assertEquals(activity.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        search(activity, "홍길동", "");
        assertEquals(activity.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());
        // Neither refused search opened a dialog, so no request was made.
        assertNull(ShadowDialog.getLatestDialog());

        search(activity, "홍길동", "nobody@mail.example");
        // An unmatched email writes into the result view instead of opening a dialog.
        assertEquals("입력하신 정보와 일치하는 회원이 없습니다.", result.getText().toString());

        search(activity, "홍길동", "hong@mail.example");
        Dialog found = ShadowDialog.getLatestDialog();
        assertEquals("홍길동님의 아이디는 hong 입니다.", ((TextView) found.findViewById(R.id.message_txt)).getText().toString());
        // The dialog's button ends the screen along with the dialog.
        found.findViewById(R.id.Linear_one).performClick();
        assertTrue(activity.isFinishing());
    }
}
