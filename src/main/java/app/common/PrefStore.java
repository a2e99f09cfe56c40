package app.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. They are opened on first use, so a PrefStore can be built before its
 * activity has a base context (a field initializer).
 */
public class PrefStore {

    private final Context context;
    private SharedPreferences prefs;

    public PrefStore(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        if (prefs == null) {
            // packageName + "_preferences" is the file
            // PreferenceManager.getDefaultSharedPreferences opens, so both see the same values.
            prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background. Android shares one object per preferences file,
        // so other PrefStores read the new value at once.
        prefs().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
