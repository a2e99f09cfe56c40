/*
 * Exercises bookmarks end to end under Robolectric with the real BookMarkDatabase: a page is saved
 * from MainActivity through its JavaScript interface and edit dialog, then the list activity
 * shows, pages, renames, deletes, shares and opens entries. Helpers read state three ways:
 * bookmarkTitles() straight from the database, title() by binding a fresh adapter row, and row()
 * by laying the list out so its child views exist. Settings in AppConfig.params are static, so
 * each test starts by enabling the five share flags and setting the script key the share page
 * uses.
 */
package com.quavalio.powerapp.chsbd.powerfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.PrefStore;

import com.quavalio.powerapp.chsbd.MainActivity;
import com.quavalio.powerapp.chsbd.R;
import com.quavalio.powerapp.chsbd.ShareActivity;

import data.BookMarkDatabase;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Bookmarks: saved from the main screen by BookMarkDialog, listed and handled by BookMarkActivity. */
@RunWith(RobolectricTestRunner.class)
public class BookMarkActivityTest {

    @Before
    public void settings() {
        AppConfig.params = new HashMap();
        for (String key : new String[]{AppConfig.useShareKaKey, AppConfig.useShareFbKey, AppConfig.useShareTwKey, AppConfig.useShareKsKey, AppConfig.useShareInKey})
            AppConfig.params.put(key, "true");
        AppConfig.params.put(AppConfig.kakaoJsKey, "kakao-js");
    }

    /**
     * A ListView makes no child views until laid out, so the list is measured and laid out at 480
     * by 3000 px, tall enough for the loaded rows; getChildAt counts from the first visible row,
     * which is 0 with no scroll.
     */
    private static View row(BookMarkActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.bookmark_listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.getChildAt(position);
    }

    /**
     * Binds a new row from the adapter with no view to reuse, so it reads any position, even one
     * not laid out.
     */
    private static String title(BookMarkActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.bookmark_listview);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Opens its own connection and joins titles in the query's order with commas and no trailing
     * comma (isLast), giving an empty string when there are none.
     */
    private static String bookmarkTitles() {
        BookMarkDatabase db = new BookMarkDatabase(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.queryBookmarks(0);
        StringBuilder titles = new StringBuilder();
        while (c.moveToNext())
            titles.append(c.getString(c.getColumnIndex("bookmark_title"))).append(c.isLast() ? "" : ",");
        c.close();
        db.close();
        return titles.toString();
    }

    @Test
    public void thePageIsSavedFromTheMainScreenAndOpenedFromTheList() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // ConfigLoadTask held back
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("direct_link", "event.html")).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Stored before StatusHandler runs; message 0 is only handled when the looper is idled
        // next.
        new PrefStore(main).putBoolean("PREF_AGREE_DIALOG", true);
        main.new StatusHandler().sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();

        main.new AndroidInterface().addBookMark("http://www.shop.example/shopimages/chsbd/event.png");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.bookmark_edit_name_input)).setText("봄 이벤트");
        edit.findViewById(R.id.edit_save_container).performClick();
        assertEquals("봄 이벤트", bookmarkTitles());

        // the saved dialog's "manage" opens the list
        ShadowDialog.getLatestDialog().findViewById(R.id.folder_manage_container).performClick();
        Intent manage = shadowOf(main).getNextStartedActivity();
        BookMarkActivity list = Robolectric.buildActivity(BookMarkActivity.class, manage).setup().get();
        // The saved URL is the event page named by direct_link under the m/ path, not the image
        // passed to addBookMark.
        assertEquals("http://www.shop.example/m/event.html", ((TextView) row(list, 0).findViewById(R.id.tv_url)).getText().toString());
        MainActivity.webView.loadUrl("http://www.shop.example/m/");
        // Opening a row loads its URL into the shared static MainActivity.webView, replacing the
        // page loaded just before, and finishes the list.
        row(list, 0).performClick();
        assertEquals("http://www.shop.example/m/event.html", shadowOf(MainActivity.webView).getLastLoadedUrl());
        assertTrue(list.isFinishing());
    }

    @Test
    public void listedTenAPageRenamedDeletedAndShared() {
        BookMarkDatabase db = new BookMarkDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // Twelve rows go in, number 1 first; only number 12 gets an image URL, which the thumbnail
        // check relies on.
        for (int i = 1; i <= 12; i++)
            db.insertBookMark("상품" + i, "http://www.shop.example/m/product.html?no=" + i, i == 12 ? "http://www.shop.example/p12.png" : null);
        db.close();
        BookMarkActivity activity = Robolectric.buildActivity(BookMarkActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.bookmark_listview);
        // The first page holds 10 of the 12, newest first.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("상품12", title(activity, 0));
        // a recycled row bound to a bookmark without an image keeps no earlier thumbnail (12 has one, 11 none)
        View recycled = list.getAdapter().getView(0, null, list);
        ImageView thumbnail = (ImageView) recycled.findViewById(R.id.iv_icon);
        ColorDrawable loaded = new ColorDrawable(Color.RED);
        thumbnail.setImageDrawable(loaded);
        list.getAdapter().getView(1, recycled, list);
        assertNotSame(loaded, thumbnail.getDrawable());
        // First visible 5 plus 5 visible equals the 10 rows loaded, the end of the list; after
        // this scroll all 12 are listed and the last row is the oldest.
        activity.onScroll(list, 5, 5, 10);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("상품1", title(activity, 11));

        // share: Kakao through the share page's script, Facebook / Twitter through ShareActivity
        row(activity, 0).findViewById(R.id.btn_more).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.btn_front).performClick();
        WebView sharePage = (WebView) activity.findViewById(R.id.webView1);
        assertEquals("http://www.shop.example/m/share.html", shadowOf(sharePage).getLastLoadedUrl());
        // The title goes URL-encoded with a trailing newline (%0A) into the page's script, after
        // the key set in settings().
        assertTrue(shadowOf(sharePage).getLastEvaluatedJavascript().startsWith("javascript:sendToImg('kakao-js','%EC%83%81%ED%92%8812%0A'"));
        menu.findViewById(R.id.btn_link).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), facebook.getComponent().getClassName());
        // The bookmark URL is URL-encoded once as the u parameter.
        assertEquals("https://www.facebook.com/sharer.php?u=http%3A%2F%2Fwww.shop.example%2Fm%2Fproduct.html%3Fno%3D12", facebook.getStringExtra("url"));
        menu.findViewById(R.id.btn_messenger).performClick();
        // Here the title is encoded twice: %25 is an encoded percent sign, so %25EC is the first
        // byte of the already-encoded title.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").startsWith("https://www.twitter.com/share?text=%25EC%2583%2581"));

        // edit mode: rename through the dialog, delete the checked ones
        activity.findViewById(R.id.bookmark_done).performClick();
        // After the done click the more button opens the rename dialog instead of the popup; row 1
        // is bookmark 11.
        row(activity, 1).findViewById(R.id.btn_more).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.bookmark_edit_name_input)).setText("여름 상품");
        rename.findViewById(R.id.edit_save_container).performClick();
        assertEquals("여름 상품", title(activity, 1));

        activity.findViewById(R.id.bookmark_done).performClick();
        // Rows 0 and 1 hold 12 and the renamed 11, so deleting both leaves 10 down to 1 in the
        // database and 10 at the top of the list.
        row(activity, 0).findViewById(R.id.btn_seletc).performClick();
        row(activity, 1).findViewById(R.id.btn_seletc).performClick();
        activity.findViewById(R.id.bookmark_title).performClick();
        assertEquals("상품10,상품9,상품8,상품7,상품6,상품5,상품4,상품3,상품2,상품1", bookmarkTitles());
        assertEquals("상품10", title(activity, 0));

        // deleting every one left empties the list
        activity.findViewById(R.id.bookmark_done).performClick();
        activity.findViewById(R.id.bookmark_select_all).performClick();
        activity.findViewById(R.id.bookmark_title).performClick();
        assertEquals("", bookmarkTitles());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void anIntentLinkOnTheSharePageOpensItsSchemeOrItsPackagesStorePage() throws Exception {
        BookMarkActivity activity = Robolectric.buildActivity(BookMarkActivity.class).setup().get();
        WebView sharePage = (WebView) activity.findViewById(R.id.webView1);
        // The intent: link becomes a VIEW of its scheme URI built from the part before #Intent.
        shadowOf(sharePage).getWebViewClient().shouldOverrideUrlLoading(sharePage, "intent://send?id=7#Intent;scheme=kakaolink;package=com.kakao.talk;end");
        assertEquals("kakaolink://send?id=7", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checks on and only the store URI given a ResolveInfo, the scheme intent cannot
        // start, and the store page for the link's package opens instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")), new ResolveInfo());
        shadowOf(sharePage).getWebViewClient().shouldOverrideUrlLoading(sharePage, "intent://send?id=7#Intent;scheme=kakaolink;package=com.kakao.talk;end");
        assertEquals("market://details?id=com.kakao.talk", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
