package analytics;

import android.content.Context;

/**
 * The page's analytics interface (window.AnalyticsWebInterface).
 */
public class AnalyticsBridge {

    /**
     * The context is neither kept nor used; this constructor stores nothing.
     */
    public AnalyticsBridge(Context context) {
    }
}
