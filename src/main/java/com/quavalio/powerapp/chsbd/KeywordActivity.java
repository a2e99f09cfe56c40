/*
 * Screen for managing alert keywords: a toggle switches keyword alerts on or off, and while on,
 * the user can type keywords and add them to a list of at most ten. Keywords are stored in
 * PrefStore as one comma-joined string under PREF_ALIM_KEYWORD, and the toggle is stored as "on"
 * or "off" under PREF_ALIM_KEYWORD_TOGGLE. After every add or remove, the stored string is re-read
 * through loadKeywords and pushed into KeywordAdapter, so the preference stays the single source
 * for the list. Text typed into the input is checked live by a watcher, which shows dialogs for
 * disallowed characters and for hitting 15 characters; a fuller check runs on the add button or
 * the keyboard Done action.
 */
package com.quavalio.powerapp.chsbd;

import ui.keyword.KeywordAdapter;

import app.common.AppUtil;
import app.common.FontManager;
import app.common.PrefStore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class KeywordActivity extends Activity implements View.OnClickListener {

    private Context activityContext;
    private TextView titleView;
    private ImageView toggleButton;
    private TextView countView;
    private EditText keywordInput;
    private TextView addButton;
    private ListView keywordList;
    private KeywordAdapter keywordAdapter;
    private PrefStore prefs;

    /**
     * Mirrors the toggle; it gates the add button, input focusability and the adapter's edit mode.
     */
    private boolean enabled = false;
    /**
     * List handed to the adapter at construction; later contents arrive through setItems.
     */
    private ArrayList keywords = new ArrayList();

    // Dialog state
    private boolean dialogShown = false;
    /**
     * Holds the most recently built alert; each new dialog overwrites it.
     */
    private Dialog dialog = null;
    private String pendingMessage = null;
    private JsResult pendingResult = null;
    private View.OnClickListener dialogListener = null;
    /**
     * Latches after the length dialog has shown at 15 characters, so it shows only once until the
     * text drops below 15 again.
     */
    private boolean maxReached = false;

    /**
     * Scans each character against the table and stops at the first match, showing a single dialog
     * per call. Tapping R.id.Linear_one strips the characters outside the regex class, removes
     * spaces, writes the result back and puts the cursor at its end.
     */
    private void showInvalidCharDialog(String keyword) {
        final String[] invalidChars = {" ", ".", "?", "/", "~", "!", "@", "#", "$", "%", "^", "&", "*",
                "(", ")", "_", "+", "-", "=", "|", "}", "]", "{", "[", "\"", "'", ":", ";", "<", "," ,
                ">", ".", "?", "/"};
        int len = keyword.length();
        for (int i = 0; i < len; i++) {
            String charStr = String.valueOf(keyword.charAt(i));
            for(int j = 0; j < invalidChars.length; j++) {
                if(charStr.equals(invalidChars[j])) {
                    dialogListener = (view) -> {
                        if(view.getId() == R.id.Linear_one) {
                            String newKw = keyword.replaceAll("[^\uAC00-\uD7A3xfe0-9a-zA-Z\\s]", "");
                            newKw = newKw.replace(" ", "").trim();
                            // setText fires the text watcher again, so the cleaned text is
                            // re-scanned.
                            keywordInput.setText(newKw);
                            keywordInput.setSelection(keywordInput.length());
                            AppUtil.dismissAlertDialog();
                            dialogShown = false;
                        }
                    };
                    pendingMessage = AppUtil.getString(activityContext, R.string.toast_keyword_invalid_chars);
                    dialog = AppUtil.createAlertDialog(activityContext, pendingMessage, dialogListener, true);
                    dialogShown = true;
                    dialog.show();
                    return;
                }
            }
        }
    }

    /**
     * Returns true only for a non-empty string made wholly of digits, Latin letters and the Hangul
     * ranges in the regex; each failure shows a toast and returns false.
     */
    private boolean validateKeyword(String keyword) {
        if(keyword.length() == 0) {
            Toast.makeText(activityContext, AppUtil.getString(activityContext, R.string.toast_keyword_empty), Toast.LENGTH_LONG).show();
            return false;
        }
        int len = keyword.length();
        for(int i = 0; i < len; i++) {
            // Spaces are rejected here, before the regex, with the same invalid-character message.
            if(keyword.charAt(i) == ' ') {
                Toast.makeText(activityContext, AppUtil.getString(activityContext, R.string.toast_keyword_invalid_chars), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (!keyword.matches("[0-9a-zA-Zㄱ-ㅎㅏ-ㅣ가-힝]*")) {
            Toast.makeText(activityContext, AppUtil.getString(activityContext, R.string.toast_keyword_invalid_chars), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Looks up every view and wires its listeners; this must run before loadToggleState and
     * applyTitleFont, which use the fields set here.
     */
    private void initViews() {
        TextView tv = (TextView) findViewById(R.id.tv_keywordTitle);
        tv.setText(AppUtil.getString(activityContext, R.string.keyword_title_sharp));
        tv = (TextView) findViewById(R.id.tv_keywordDesc);
        tv.setText(AppUtil.getString(activityContext, R.string.keyword_description));
        tv = (TextView) findViewById(R.id.tv_keywordTitle2);
        tv.setText(AppUtil.getString(activityContext, R.string.keyword_input_title));
        tv = (TextView) findViewById(R.id.et_keywordEdit);
        tv.setHint(AppUtil.getString(activityContext, R.string.keyword_hint));

        titleView = (TextView) findViewById(R.id.tv_AppTitle);
        titleView.setOnClickListener(this);
        toggleButton = (ImageView) findViewById(R.id.iv_alimKeywordToggle);
        toggleButton.setOnClickListener(this);
        countView = (TextView) findViewById(R.id.tv_keywordCount);

        keywordInput = (EditText) findViewById(R.id.et_keywordEdit);
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                String keyword = sequence.toString();
                showInvalidCharDialog(keyword);

                // Example: typing to 15 characters shows the dialog; deleting to 14 clears the
                // latch, and typing back to 15 shows it again.
                if(sequence.length() < 15) {
                    maxReached = false;
                }

                if(sequence.length() == 15 && !maxReached) {
                    maxReached = true;
                    int maxKeywordSize = 15;
                    dialogListener = (view) -> {
                        if(view.getId() == R.id.Linear_one) {
                            AppUtil.dismissAlertDialog();
                            dialogShown = false;
                        }
                    };
                    // The message embeds the 15-character limit from maxKeywordSize.
                    pendingMessage = "한글,영문,숫자 포함 최대 입력가능 글자는 " + String.valueOf(maxKeywordSize) + " 자 입니다.";
                    dialog = AppUtil.createAlertDialog(activityContext, pendingMessage, dialogListener, true);
                    dialogShown = true;
                    dialog.show();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done is consumed even when validation fails; other actions return false and keep
                // the default handling.
                if(i == EditorInfo.IME_ACTION_DONE) {
                    String keyword = keywordInput.getText().toString();
                    if(validateKeyword(keyword)) {
                        addKeyword(keyword);
                        hideKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });

        addButton = (TextView) findViewById(R.id.tv_keywordAdd);
        addButton.setText(AppUtil.getString(activityContext, R.string.textview_button_add));
        addButton.setOnClickListener(this);

        keywordList = (ListView) findViewById(R.id.lv_keywordList);
        keywordAdapter = new KeywordAdapter(activityContext, R.layout.layout_keyword_item, keywords);
        keywordList.setAdapter(keywordAdapter);
    }

    private void applyTitleFont() {
        Typeface proximaBoldTypeFace = FontManager.getTypeface(this, FontManager.FontType.TITLE_FONT);
        titleView.setTypeface(proximaBoldTypeFace);
    }

    /**
     * Turning off focusability blocks typing while alerts are off.
     */
    private void setInputEnabled(boolean enabled) {
        keywordInput.setFocusable(enabled);
        keywordInput.setClickable(enabled);
        keywordInput.setFocusableInTouchMode(enabled);
    }

    /**
     * A missing preference counts as off. A stored value other than "on" or "off" leaves enabled
     * and the background unchanged, and the tag is then normalised from enabled.
     */
    private void loadToggleState() {
        String toggleState = prefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null);
        if(toggleState != null) {
            if (toggleState.equals("off")) {
                toggleButton.setBackgroundResource(R.drawable.drw_toggle_off);
                enabled = false;
            } else if (toggleState.equals("on")) {
                toggleButton.setBackgroundResource(R.drawable.drw_toggle_on);
                enabled = true;
            }
        } else {
            toggleButton.setBackgroundResource(R.drawable.drw_toggle_off);
            enabled = false;
        }
        toggleButton.setTag(enabled ? "on" : "off");
        setInputEnabled(enabled);
        keywordAdapter.setEditMode(enabled);
    }

    /**
     * Handles the back title, the toggle and the add button; no other view ids are acted on.
     */
    @Override
    public void onClick(View view) {
        String toggleLabel = "";
        String keyword = "";
        switch (view.getId()) {
            case R.id.tv_AppTitle:
                finish();
                break;
            case R.id.iv_alimKeywordToggle:
                // The toggle's tag is its on/off state; it is set in loadToggleState, so that must
                // run before any click.
                toggleLabel = (String) toggleButton.getTag();
                if(toggleLabel.equals("off")) {
                    toggleButton.setBackgroundResource(R.drawable.drw_toggle_on);
                    enabled = true;
                    toggleLabel = "on";
                } else  if(toggleLabel.equals("on")) {
                    toggleButton.setBackgroundResource(R.drawable.drw_toggle_off);
                    enabled = false;
                    toggleLabel = "off";
                } else {
                    // A tag that is neither value stores an empty label and leaves enabled as it
                    // was.
                    toggleLabel = "";
                }

                setInputEnabled(enabled);
                toggleButton.setTag(toggleLabel);
                prefs.putString("PREF_ALIM_KEYWORD_TOGGLE", toggleLabel);

                keywordAdapter.setEditMode(enabled);

                // Enabling with an empty list focuses the input and forces the soft keyboard open.
                if(keywordAdapter.getItemCount() == 0 && enabled) {
                    keywordInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

                if(!enabled) {
                    hideKeyboard();
                }
                // Redraws the rows so the new edit mode shows.
                keywordAdapter.notifyDataSetChanged();

                break;
            case R.id.tv_keywordAdd:
                // While alerts are off, adding only shows a toast.
                if(!enabled) {
                    Toast.makeText(activityContext, AppUtil.getString(activityContext, R.string.toast_alim_has_used), Toast.LENGTH_SHORT).show();
                } else {
                    keyword = keywordInput.getText().toString();
                    if(validateKeyword(keyword)) {
                        addKeyword(keyword);
                        hideKeyboard();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: prefs must exist before loadToggleState reads it, and initViews must
        // create the adapter before saved keywords are set on it.
        setContentView(R.layout.activity_kwywords);

        activityContext = this;
        prefs = new PrefStore(this);

        initViews();
        applyTitleFont();
        loadToggleState();

        // Null means nothing is stored, so the adapter keeps its starting list.
        ArrayList keywordTemp = loadKeywords();
        if(keywordTemp != null) {
            keywordAdapter.setItems(keywordTemp);
            keywordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the stored list, removes the entry at itemPos, and re-joins the rest with commas.
     * Example: "a,b,c" with itemPos 1 becomes "a,c". Removing the last entry stores null.
     */
    public void removeKeyword(int itemPos) {
        ArrayList keywords = loadKeywords();
        String prefValue = "";

        if(keywords == null) {
            prefValue = "";
        } else {
            keywords.remove(itemPos);
            int count = keywords.size();
            if(count == 0) {
                prefValue = null;
            } else {
                for(int i = 0; i < count; i++) {
                    String keyword = (String) keywords.get(i);
                    prefValue += keyword;

                    // Skips the separator after the last entry so the string has no trailing
                    // comma.
                    if(i == count - 1) {
                        continue;
                    } else {
                        prefValue += ",";
                    }
                }
            }
        }
        prefs.putString("PREF_ALIM_KEYWORD", prefValue);
        keywordAdapter.setItems(loadKeywords());
        keywordAdapter.notifyDataSetChanged();
    }

    /**
     * Splits the stored string on commas; returns null when nothing is stored, so callers must
     * check before use.
     */
    public ArrayList loadKeywords() {
        ArrayList loadedKeywords = null;
        String prefKeywords = prefs.getString("PREF_ALIM_KEYWORD", null);
        if (prefKeywords != null) {
            loadedKeywords =  new ArrayList();
            String[] arrStr = prefKeywords.split(",");
            for (String val : arrStr) {
                loadedKeywords.add(val);
            }
        }
        return loadedKeywords;
    }

    /**
     * Closes the soft keyboard, then moves focus to the parent layout so the input loses focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);

        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_keywordsParent);
        ll.setFocusable(true);
        ll.setFocusableInTouchMode(true);

        ll.requestFocus();
    }

    /**
     * The limit check uses the adapter's count; at 10 a toast is shown and nothing is stored.
     */
    public void addKeyword(String keyword) {
        if(keywordAdapter.getItemCount() == 10) {
            Toast.makeText(activityContext, AppUtil.getString(activityContext, R.string.toast_keyword_more_than_ten), Toast.LENGTH_LONG).show();
        } else {
            String keywords = prefs.getString("PREF_ALIM_KEYWORD", null);
            if(keywords != null) {
                ArrayList keywordsArr = loadKeywords();
                boolean duplicate = false;
                int count = keywordsArr.size();
                for(int i = 0; i < count; i++) {
                    String val = (String) keywordsArr.get(i);
                    // The match is exact and case-sensitive, so "Abc" and "abc" are both allowed.
                    if(val.equals(keyword)) {
                        duplicate = true;
                    }
                }
                if(duplicate) {
                    Toast.makeText(activityContext, AppUtil.getString(activityContext, R.string.toast_keyword_duplicate_value), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: stored "a,b" plus "c" becomes "a,b,c".
                keywords += "," + keyword;
            } else {
                keywords = keyword;
            }
            prefs.putString("PREF_ALIM_KEYWORD", keywords);
            // Reloads the list from the preference so the adapter shows the stored order.
            keywordAdapter.setItems(loadKeywords());
            keywordAdapter.notifyDataSetChanged();
            // Clearing composing text first ends any in-progress IME input before the field is
            // emptied.
            keywordInput.clearComposingText();
            keywordInput.setText("");
        }
    }

    /**
     * Formats the count against the limit of ten, e.g. 3 gives "(3 / 10)".
     */
    public void updateCount(int itemCount) {
        countView.setText("(" + itemCount + " / 10)");
    }
}
