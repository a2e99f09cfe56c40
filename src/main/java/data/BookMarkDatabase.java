/*
 * Keeps the app's SQLite store behind one helper: DatabaseHelper creates the push_log, bookmark
 * and location tables on first open, and every other method works on the db handle that open()
 * sets. Push rows are matched by key for content, delete-flag and check updates, and by _id for
 * removal and one check update; bookmarks always go by _id. Reads return Cursors ordered newest
 * first by _id and leave closing them to the caller. History reads skip rows whose push_del_yn is
 * 'Y'. Every method but the constructor and close() needs open() first, since db is null until
 * then.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's database: the push log, the bookmarks and the map locations. Callers open() and
 * close() around each use.
 */
public class BookMarkDatabase {

    private static final String DATABASE_NAME = "powerapp.db";
    /**
     * Raising this number calls onUpgrade, which does nothing, so existing installs would keep the
     * tables they already have.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String PUSH_TABLE = "push_log";
    private static final String BOOKMARK_TABLE = "bookmark";
    /**
     * Rows per page for both paged reads; page 2 of the push log starts at offset 2 * 10 = 20.
     */
    private static final int PAGE_SIZE = 10;

    // Rows flagged deleted by the server's del_y command are left out of the history.
    private static final String NOT_DELETED = "push_del_yn != 'Y'";

    private final DatabaseHelper helper;
    /**
     * Package-private so DbAdapter can query the location table through it; it stays null until
     * open() and keeps its value after close().
     */
    SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Flag columns hold 'Y' or 'N' strings; a new row is shown, unread, not deleted and
            // unchecked unless the insert sets those columns itself.
            db.execSQL("CREATE TABLE push_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT, title TEXT,"
                    + " imgurl TEXT, regdate TEXT, key TEXT, loadurl TEXT, ctp TEXT, push_show_yn TEXT DEFAULT 'Y',"
                    + " push_read_yn TEXT DEFAULT 'N', push_del_yn TEXT DEFAULT 'N', check_yn TEXT DEFAULT 'N')");
            db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookmark_title TEXT,"
                    + " bookmark_url TEXT, bookmark_imgurl TEXT)");
            // Nothing in this class writes the location table; DbAdapter.getLocation only reads
            // it.
            db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, latitude REAL,"
                    + " longitude REAL, title TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public BookMarkDatabase(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        // getWritableDatabase creates the file and runs onCreate on its first call, so the tables
        // exist before any query here.
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * Stores one push with the show and read flags given; push_del_yn and check_yn take their 'N'
     * defaults. Unlike insertPush, there is no duplicate check.
     */
    public void insertPushLog(String msg, String title, String imgUrl, String regDate, String key, String loadUrl,
            String ctp, String showYn, String readYn) {
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("title", title);
        values.put("imgurl", imgUrl);
        values.put("regdate", regDate);
        values.put("key", key);
        values.put("loadurl", loadUrl);
        values.put("ctp", ctp);
        values.put("push_show_yn", showYn);
        values.put("push_read_yn", readYn);
        db.insert(PUSH_TABLE, null, values);
    }

    /**
     * Adds a row from the server's push history, unless a row with the same key is logged already.
     */
    public void insertPush(String msg, String title, String key, String imgUrl, String loadUrl) {
        // The lookup by key is what stops the same server push from being logged twice when the
        // history is fetched again.
        Cursor cursor = db.query(PUSH_TABLE, new String[] { "_id" }, "key = ?", new String[] { key }, null, null, null);
        boolean logged = cursor.getCount() > 0;
        cursor.close();
        if (!logged) {
            // The date is the device's time at the moment of insert; ctp stays null and the row is
            // marked shown and unread.
            String date = new SimpleDateFormat("yyy/MM/dd HH:mm:ss").format(new Date());
            insertPushLog(msg, title, imgUrl, date, key, loadUrl, null, "Y", "N");
        }
    }

    /**
     * Matches by key, so every row with that key is rewritten; regdate, ctp and the flags keep
     * their values.
     */
    public void updatePushLog(String msg, String title, String key, String imgUrl, String loadUrl) {
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("title", title);
        values.put("imgurl", imgUrl);
        values.put("loadurl", loadUrl);
        db.update(PUSH_TABLE, values, "key = ?", new String[] { key });
    }

    /**
     * A 'Y' hides the row from queryAll and queryPushLogPage but keeps it in the table, so
     * insertPush still finds the key and will not add it again.
     */
    public void updateDeleteFlag(String key, String deleted) {
        ContentValues values = new ContentValues();
        values.put("push_del_yn", deleted);
        db.update(PUSH_TABLE, values, "key = ?", new String[] { key });
    }

    public void updateCheckStatus(String key, String checkYn) {
        ContentValues values = new ContentValues();
        values.put("check_yn", checkYn);
        db.update(PUSH_TABLE, values, "key = ?", new String[] { key });
    }

    /**
     * Sets check_yn, the same column as updateCheckStatus, but picks the single row by _id instead
     * of by key.
     */
    public void updateReadStatus(int id, String checkYn) {
        ContentValues values = new ContentValues();
        values.put("check_yn", checkYn);
        db.update(PUSH_TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Removes the row outright, key included, so a later insertPush with that key logs it again.
     */
    public void deleteById(int id) {
        db.delete(PUSH_TABLE, "_id = ?", new String[] { String.valueOf(id) });
    }

    public Cursor queryAll() {
        // Every push not flagged deleted, all columns, newest first, in one cursor.
        return db.query(PUSH_TABLE, null, NOT_DELETED, null, null, null, "_id DESC");
    }

    /**
     * One page of the push log, newest first; page counts from 0.
     */
    public Cursor queryPushLogPage(String page) {
        // Page "0" gives offset 0 and "3" gives 30; a page that is not a number throws
        // NumberFormatException before any query runs.
        int offset = Integer.parseInt(page) * PAGE_SIZE;
        // The filter comes from the constant; only the limit and offset are bound as arguments.
        return db.rawQuery("SELECT * FROM push_log WHERE " + NOT_DELETED + " ORDER BY _id DESC LIMIT ? OFFSET ?",
                new String[] { String.valueOf(PAGE_SIZE), String.valueOf(offset) });
    }

    /**
     * No duplicate check, so saving the same URL twice gives two rows.
     */
    public void insertBookMark(String title, String url, String imageUrl) {
        ContentValues values = new ContentValues();
        values.put("bookmark_title", title);
        values.put("bookmark_url", url);
        values.put("bookmark_imgurl", imageUrl);
        db.insert(BOOKMARK_TABLE, null, values);
    }

    public void updateBookMarkName(int id, String title) {
        ContentValues values = new ContentValues();
        values.put("bookmark_title", title);
        db.update(BOOKMARK_TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
    }

    public void deleteBookmark(int id) {
        db.delete(BOOKMARK_TABLE, "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Ten bookmarks from offset, newest first.
     */
    public Cursor queryBookmarks(int offset) {
        // offset counts rows, not pages: offset 10 returns the eleventh to twentieth newest
        // bookmarks.
        return db.rawQuery("SELECT * FROM bookmark ORDER BY _id DESC LIMIT ? OFFSET ?",
                new String[] { String.valueOf(PAGE_SIZE), String.valueOf(offset) });
    }
}
