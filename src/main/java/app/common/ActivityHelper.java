package app.common;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of a window the page opens (window.open); MainActivity holds it while it is open.
 */
public class ActivityHelper extends WebView {

    public ActivityHelper(Context context) {
        super(context);
    }

    /**
     * Leaves the window blank once its link went to another app or to a download.
     */
    public void resetView() {
        // The current load is stopped before about:blank is loaded, so the two loads do not
        // overlap.
        stopLoading();
        loadUrl("about:blank");
    }
}
