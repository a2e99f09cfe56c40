/*
 * Exercises PushHistoryActivity against rows written into the app's SQLite push_log table, plus
 * two rows, keys 1001 and 1002, that the local HTTP stub adds to every list. It covers listing,
 * paging, edit-mode deletion, member-only placeholders, claiming a benefit, sharing, the location
 * map and the notification toggle. AppConfig.params is rebuilt before each test with a server key,
 * all five share flags on and a Kakao JS key. A user counts as logged in when PrefStore holds a
 * user id and name and CookieManager holds the session cookie from the stub's login page. Helpers
 * lay out the ListView before reading rows, since its child views only exist after layout.
 */
package com.quavalio.powerapp.chsbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.AppState;
import app.common.PrefStore;
import app.common.SecureRequestTask;

import data.BookMarkDatabase;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vendor.StubServer;

/**
 * Push history: the logged rows with the stand-in server's changes and benefits, paged, edited,
 * claimed and shared. Tasks run as they are started; idling the main looper runs their results.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHistoryActivityTest {

    /**
     * The application context opens the same database and preferences that the activity uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private PushHistoryActivity activity;
    private ListView list;

    @Before
    public void start() throws Exception {
        StubServer.start();
        // Runnable::run executes each task's background work on the calling thread at the moment
        // the task is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppConfig.params = new HashMap();
        AppConfig.params.put(AppConfig.serverKey, "shop1");
        for (String key : new String[]{AppConfig.useShareKaKey, AppConfig.useShareFbKey, AppConfig.useShareTwKey, AppConfig.useShareKsKey, AppConfig.useShareInKey})
            AppConfig.params.put(key, "true");
        AppConfig.params.put(AppConfig.kakaoJsKey, "kakao-js");
    }

    @After
    public void stop() {
        // Resetting to null hands AsyncTask back to Robolectric's usual executor, so later test
        // classes are unaffected.
        ShadowPausedAsyncTask.overrideExecutor(null);
        StubServer.stop();
    }

    // a row as the push services log it
    private void log(String key, String title, String msg, String img, String link) {
        BookMarkDatabase db = new BookMarkDatabase(app);
        db.open();
        // The fixed time string is what row(3) shows later. The two trailing flags are passed as Y
        // and N.
        db.insertPushLog(msg, title, img, "2024/05/04 10:00:00", key, link, null, "Y", "N");
        db.close();
    }

    private String column(String key, String column) {
        // The key is bound as a parameter, while the column name is spliced into the SQL.
        Cursor c = app.openOrCreateDatabase("powerapp.db", 0, null).rawQuery("SELECT " + column + " FROM push_log WHERE key = ?", new String[]{key});
        // The helper expects the row to exist, because getString on an empty cursor throws.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    // the member logs in on the shop's page (its session cookie is in the WebView's cookies)
    static void logInOnThePage() throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL("http://www.shop.example/m/login.html").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("id=hong&passwd=hong1234".getBytes("UTF-8"));
        // Reading the header sends the form and waits for the response. The session cookie is then
        // stored for the shop's root, so any page under it carries it.
        CookieManager.getInstance().setCookie("http://www.shop.example/", login.getHeaderField("Set-Cookie"));
        login.getInputStream().close();
    }

    private void logIn() throws Exception {
        logInOnThePage();
        // Both the id and the name are set, and [NAME] is filled in from PREF_USER_NAME.
        new PrefStore(app).putString("PREF_USER_ID", "hong");
        new PrefStore(app).putString("PREF_USER_NAME", "홍길동");
    }

    private void open() {
        activity = Robolectric.buildActivity(PushHistoryActivity.class).setup().get();
        // Idling delivers the results of the list-loading tasks started in onCreate.
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) activity.findViewById(R.id.listview);
    }

    private View row(int position) {
        // Child views exist only after layout. The tall 480 × 8000 area lets each row used here be
        // created, so child index equals adapter position while the list is unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText().toString();
    }

    @Test
    public void rowsFromTheDatabaseAndTheServerArePagedWithTheirFlags() {
        // The 20 rows, keys 2001 to 2020, plus 3001 below and the two server rows make 23 rows in
        // all, of which the first page shows 20.
        for (int i = 1; i <= 20; i++)
            log((2000 + i) + "|makepowerapp", "알림" + i, "메시지" + i, "", "");
        log("3001|makepowerapp", "[NAME]님께 드리는 혜택", "적립금 [RESERVE]원", "", "");
        open();

        // the server's rows: 1001 inserted with a benefit, 1002 inserted and flagged read
        assertEquals(20, list.getAdapter().getCount());
        View read = row(0);
        assertEquals("신상품 입고", text(read, R.id.date));
        assertEquals(View.GONE, read.findViewById(R.id.ignore).getVisibility());
        assertEquals(View.GONE, read.findViewById(R.id.largeImage).getVisibility());
        View benefit = row(1);
        assertEquals("봄 세일", text(benefit, R.id.date));
        assertEquals("전 상품 20% 할인", text(benefit, R.id.message));
        // The server row's time is shown in the same yyyy/MM/dd HH:mm:ss shape as the logged rows.
        assertTrue(text(benefit, R.id.contentText).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, benefit.findViewById(R.id.ignore).getVisibility());
        assertEquals(View.VISIBLE, benefit.findViewById(R.id.coupon).getVisibility());
        assertEquals("2024/05/04 10:00:00", text(row(3), R.id.contentText));

        // logged out: a member row keeps its variables hidden and offers the login
        View member = row(2);
        // Logged out, [NAME] becomes a generic form of address, and the message is replaced by
        // push_member_only_msg.
        assertEquals("고객님께 드리는 혜택", text(member, R.id.date));
        assertEquals(activity.getString(R.string.push_member_only_msg), text(member, R.id.message));
        assertEquals(View.VISIBLE, member.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, member.findViewById(R.id.closeImage).getVisibility());

        // scrolling to the end loads the rest once
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        activity.onScroll(list, 15, 5, 20);
        assertEquals(23, list.getAdapter().getCount());
        activity.onScroll(list, 18, 5, 23);
        assertEquals(23, list.getAdapter().getCount());

        // a benefit needs a member: the claim asks to log in
        row(1).findViewById(R.id.ignore).performClick();
        assertEquals(activity.getString(R.string.no_member_loadbenefit_msg), dialogText());

        // the link opens in the main screen's WebView
        WebView main = new WebView(activity);
        // The link goes to the WebView held by the AppState singleton, and push history then
        // closes.
        AppState.getInstance().setWebView(main);
        row(1).findViewById(R.id.coupon).performClick();
        assertEquals("http://www.shop.example/m/event.html", shadowOf(main).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsAreSelectedAndDeletedInEditMode() {
        log("2001|makepowerapp", "알림1", "메시지1", "", "");
        open();
        // One logged row plus the two server rows gives 3.
        assertEquals(3, list.getAdapter().getCount());
        activity.findViewById(R.id.edit_button).performClick();
        // Selecting one row's toggle is what makes delete_button appear.
        row(0).findViewById(R.id.toggle).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_button).getVisibility());
        activity.findViewById(R.id.delete_button).performClick();
        // The toast starts with the count of deleted rows.
        assertEquals("1 " + activity.getString(R.string.push_delete_done), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
        // The read server row 1002 was removed, so the benefit row moves to the top.
        assertEquals("봄 세일", text(row(0), R.id.date));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_button).getVisibility());

        activity.findViewById(R.id.edit_button).performClick();
        activity.findViewById(R.id.select_all_button).performClick();
        activity.findViewById(R.id.delete_button).performClick();
        // Select-all removes every push_log row, the server ones included. The empty view push_tv
        // then shows, and edit mode is refused with push_edit_no_item.
        assertEquals(0, DatabaseUtils.queryNumEntries(app.openOrCreateDatabase("powerapp.db", 0, null), "push_log"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.push_tv).getVisibility());
        activity.findViewById(R.id.edit_button).performClick();
        assertEquals(activity.getString(R.string.push_edit_no_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowWithAnEmptyMessageIsListed() {
        log("2001|makepowerapp", "알림1", "", "", "");
        open();
        assertEquals("알림1", text(row(2), R.id.date));
        assertEquals("", text(row(2), R.id.message));
    }

    @Test
    public void aMemberSeesItsValuesAndClaimsTheBenefitOnce() throws Exception {
        logIn();
        log("3001|makepowerapp", "[NAME]님께 드리는 혜택", "적립금 [RESERVE]원, 쿠폰 [COUPON]장", "", "");
        open();
        View member = row(2);
        // [NAME] comes from PREF_USER_NAME, while [RESERVE] and [COUPON] come from the server as
        // 3000 and 2. The filled-in text is also saved back into the msg column.
        assertEquals("홍길동님께 드리는 혜택", text(member, R.id.date));
        assertEquals("적립금 3000원, 쿠폰 2장", text(member, R.id.message));
        assertEquals("적립금 3000원, 쿠폰 2장", column("3001|makepowerapp", "msg"));

        row(1).findViewById(R.id.ignore).performClick();
        // The claim task has already run inline; idling delivers its result to the dialog,
        // check_yn and the row's button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("예시몰 푸시 혜택 500원이 적립되었습니다.", dialogText());
        assertEquals("Y", column("1001|makepowerapp", "check_yn"));
        assertEquals(View.GONE, row(1).findViewById(R.id.ignore).getVisibility());

        // the same benefit claimed again is refused
        SecureRequestTask again = new SecureRequestTask(activity, 0, 1);
        again.setHandler(activity.new MarkReadHandler());
        again.execute("1001");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("이미 혜택을 받으셨습니다.", dialogText());
    }

    @Test
    public void rowsAreSharedByScriptShareActivityAndSavedImage() throws Exception {
        // The title holds an HTML entity that must be decoded to ₩. The link is relative to the
        // shop.
        log("2001|makepowerapp", "오늘만 &#8361;1000 할인", "첫 구매", "", "sale.html");
        open();

        row(2).findViewById(R.id.closeImage).performClick();
        // The share menu is a PopupWindow, found through the application's shadow.
        View menu = shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.kakao_talk_layout).performClick();
        WebView page = (WebView) activity.findViewById(R.id.web_view);
        assertEquals("http://www.shop.example/m/share.html", shadowOf(page).getLastLoadedUrl());
        // sendToText gets the Kakao JS key, the URL-encoded message with a trailing newline and
        // the URL-encoded decoded title. It also gets the link under /m/ and under the shop root,
        // with slashes written as \/.
        assertEquals("javascript:sendToText(\"kakao-js\",\"" + URLEncoder.encode("첫 구매\n", "UTF-8") + "\",\""
                + URLEncoder.encode("오늘만 ₩1000 할인", "UTF-8") + "\",\"http:\\/\\/www.shop.example\\/m\\/sale.html\",\"http:\\/\\/www.shop.example\\/sale.html\")",
                shadowOf(page).getLastEvaluatedJavascript());
        menu.findViewById(R.id.kakao_story_layout).performClick();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("javascript:send_kakao_story(\"http:\\/\\/www.shop.example\\/m\\/sale.html\""));
        menu.findViewById(R.id.facebook_layout).performClick();
        // Facebook and Twitter open ShareActivity with the share URL as an extra, not in the page.
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("https://www.facebook.com/sharer.php?u=http%3A%2F%2Fwww.shop.example%2Fm%2Fsale.html", facebook.getStringExtra("url"));
        menu.findViewById(R.id.twitter_layout).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").startsWith("https://www.twitter.com/share?text="));
        assertEquals(View.GONE, menu.findViewById(R.id.instagram_layout).getVisibility()); // no image

        // Instagram: the row's image saved, then Instagram (here its store page) opened
        row(1).findViewById(R.id.closeImage).performClick();
        shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView().findViewById(R.id.instagram_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the image save finish before the folder is read. listFiles gives null if the
        // folder was never created.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "powerapp").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertEquals("market://details?id=com.instagram.android", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLocationRowOpensTheMapAndTheAlimToggleReturns1000() {
        log("location", "본점 안내", "매장 위치입니다", "", "");
        SQLiteDatabase db = app.openOrCreateDatabase("powerapp.db", 0, null);
        // The location table's row with the same key supplies the coordinates and title used for
        // the map.
        db.execSQL("INSERT INTO location (key, latitude, longitude, title) VALUES (?, ?, ?, ?)", new Object[]{"location", 37.5665, 126.978, "본점"});
        db.close();
        open();
        row(2).findViewById(R.id.map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebView.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("isMap", false));
        assertEquals(37.5665, map.getDoubleExtra("latitude", 0), 0);
        assertEquals("본점", map.getStringExtra("mTitle"));

        // notifications off: without the permission the settings open, with it 1000 goes back
        assertEquals(View.VISIBLE, activity.findViewById(R.id.push_alim_layout).getVisibility());
        // Without POST_NOTIFICATIONS the toggle opens the app's settings page. With it, the screen
        // finishes with result 1000 and isNotiSettingY, which is the result MainActivity's
        // onActivityResult handles in NotiAgreeTest.
        shadowOf((android.app.Application) app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.findViewById(R.id.alim_toggle).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.findViewById(R.id.alim_toggle).performClick();
        assertEquals(1000, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isNotiSettingY", false));
        assertTrue(activity.isFinishing());
    }
}
