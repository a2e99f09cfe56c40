package data;

import android.content.Context;
import android.database.Cursor;

/**
 * Reads map locations from the app's database (the location table of BookMarkDatabase).
 */
public class DbAdapter {

    private final BookMarkDatabase database;

    public DbAdapter(Context context) {
        // Its own connection, so open() must be called on this adapter before getLocation.
        database = new BookMarkDatabase(context);
    }

    public void open() {
        database.open();
    }

    public void close() {
        database.close();
    }

    /**
     * The location stored under key; an empty MapLocation (0, 0, no title) when there is none.
     */
    public MapLocation getLocation(String key) {
        MapLocation location = new MapLocation();
        // If a key has several rows, the newest one wins.
        Cursor cursor = database.db.query("location", new String[] { "latitude", "longitude", "title" },
                "key = ?", new String[] { key }, null, null, "_id DESC");
        if (cursor.moveToFirst()) {
            location.latitude = cursor.getDouble(0);
            location.longitude = cursor.getDouble(1);
            location.title = cursor.getString(2);
        }
        cursor.close();
        return location;
    }
}
