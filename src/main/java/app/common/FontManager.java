/*
 * Loads the bold title typeface from assets on the first call and hands back the same instance on
 * every later call.
 */
package app.common;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's own typefaces, read once from assets.
 */
public abstract class FontManager {

    public enum FontType {
        TITLE_FONT
    }

    private static Typeface titleFont;

    /**
     * Synchronized so that two first calls cannot both read the asset. The type argument is not
     * read, and every call returns titleFont.
     */
    public static synchronized Typeface getTypeface(Context context, FontType type) {
        if (titleFont == null) {
            titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Bold.ttf");
        }
        return titleFont;
    }
}
