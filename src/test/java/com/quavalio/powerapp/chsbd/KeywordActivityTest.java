/*
 * Tests KeywordActivity through its views. type fills the input field, add also taps the add
 * button, layOutList forces the ListView to measure and lay out so its rows exist as children, and
 * dialogText reads the message of the latest dialog. Each test opens a fresh activity, but
 * PrefStore keeps the keywords and the toggle state, which the reopen step relies on.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.common.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Keyword alerts: keywords kept comma-joined in PREF_ALIM_KEYWORD while the toggle is on. */
@RunWith(RobolectricTestRunner.class)
public class KeywordActivityTest {

    private final PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
    private KeywordActivity activity;

    @Before
    public void open() {
        // Runs before each test and is also called in the middle of a test to reopen the screen
        // over the stored state.
        activity = Robolectric.buildActivity(KeywordActivity.class).setup().get();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.et_keywordEdit)).setText(text);
    }

    private void add(String text) {
        type(text);
        activity.findViewById(R.id.tv_keywordAdd).performClick();
    }

    /**
     * A ListView creates row views only during layout, so without measure and layout getChildAt
     * would find no rows. 480 by 1600 pixels gives room for the few rows these tests reach.
     */
    private ListView layOutList() {
        ListView list = (ListView) activity.findViewById(R.id.lv_keywordList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString();
    }

    @Test
    public void keywordsAreAddedStoredAndRemovedWhileTheToggleIsOn() {
        // While the toggle is off, adding only shows toast_alim_has_used and stores nothing.
        add("세일");
        assertEquals(activity.getString(R.string.toast_alim_has_used), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("PREF_ALIM_KEYWORD", null));

        activity.findViewById(R.id.iv_alimKeywordToggle).performClick();
        assertEquals("on", prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
        add("세일");
        add("Shoes1");
        type("가방");
        ((EditText) activity.findViewById(R.id.et_keywordEdit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("세일,Shoes1,가방", prefs.getString("PREF_ALIM_KEYWORD", null));
        assertEquals("", ((EditText) activity.findViewById(R.id.et_keywordEdit)).getText().toString());

        // in edit mode (toggle on) a tapped keyword goes
        layOutList().getChildAt(1).findViewById(R.id.container).performClick();
        // Tapping row 1 removed the middle keyword. The count label reads "(2 / 10)": the current
        // count over the ten-keyword limit.
        assertEquals("세일,가방", prefs.getString("PREF_ALIM_KEYWORD", null));
        assertEquals(2, layOutList().getChildCount());
        assertEquals("(2 / 10)", ((TextView) activity.findViewById(R.id.tv_keywordCount)).getText().toString());

        activity.findViewById(R.id.iv_alimKeywordToggle).performClick();
        assertEquals("off", prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
        // With the toggle off, tapping a row must leave the stored keywords as they are.
        layOutList().getChildAt(0).findViewById(R.id.container).performClick();
        assertEquals("세일,가방", prefs.getString("PREF_ALIM_KEYWORD", null));

        // reopened with the toggle on: the keywords show and one tap turns it off
        activity.findViewById(R.id.iv_alimKeywordToggle).performClick();
        // The toggle was switched back on just before. Reopening rebuilds the list from
        // PREF_ALIM_KEYWORD in stored order, so row 1 holds the second keyword.
        open();
        assertEquals("가방", ((TextView) layOutList().getChildAt(1).findViewById(R.id.keyword_label)).getText().toString());
        activity.findViewById(R.id.iv_alimKeywordToggle).performClick();
        assertEquals("off", prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null));
    }

    @Test
    public void keywordChecks() {
        activity.findViewById(R.id.iv_alimKeywordToggle).performClick();
        String invalid = activity.getString(R.string.toast_keyword_invalid_chars);

        // An empty entry, one with a space and one with '|' are each refused with a toast, and
        // nothing is stored.
        add("");
        assertEquals(activity.getString(R.string.toast_keyword_empty), ShadowToast.getTextOfLatestToast());
        add("봄 세일");
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        add("a|b");
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("PREF_ALIM_KEYWORD", null));

        // typing a symbol asks to drop it; OK leaves the cleaned text
        assertEquals(invalid, dialogText());
        // Typing "a|b" also raised a dialog whose text matches the invalid-characters toast; its
        // OK button (Linear_one) is expected to leave "ab" in the field.
        Dialog symbols = ShadowDialog.getLatestDialog();
        symbols.findViewById(R.id.Linear_one).performClick();
        assertEquals("ab", ((EditText) activity.findViewById(R.id.et_keywordEdit)).getText().toString());

        // 15 characters at most: the limit dialog at 15, the field cuts the 16th
        type("가나다라마바사아자차카타파하A");
        // Fourteen Hangul letters plus "A" are exactly 15 characters, which triggers the limit
        // dialog. Sixteen digits are cut to fifteen by the field itself.
        assertTrue(dialogText().contains("15"));
        type("1234567890123456");
        assertEquals("123456789012345", ((EditText) activity.findViewById(R.id.et_keywordEdit)).getText().toString());

        add("세일");
        add("세일");
        // A second identical keyword is refused with the duplicate toast.
        assertEquals(activity.getString(R.string.toast_keyword_duplicate_value), ShadowToast.getTextOfLatestToast());
        // After the first keyword, k1 to k9 bring the list to ten. k10 is then refused with the
        // more-than-ten toast, which the stored string below confirms.
        for (int i = 1; i <= 10; i++)
            add("k" + i);
        assertEquals(activity.getString(R.string.toast_keyword_more_than_ten), ShadowToast.getTextOfLatestToast());
        assertEquals("세일,k1,k2,k3,k4,k5,k6,k7,k8,k9", prefs.getString("PREF_ALIM_KEYWORD", null));
    }
}
