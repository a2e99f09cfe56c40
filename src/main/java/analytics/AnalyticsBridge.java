package analytics;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.common.AppUtil;

/**
 * The page's analytics calls (window.AnalyticsWebInterface), written to the app's log.
 */
public class AnalyticsBridge {

    public AnalyticsBridge(Context context) {
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        AppUtil.log(AppUtil.LogLevel.INFO, "analytics event " + name + " " + jsonParams);
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        AppUtil.log(AppUtil.LogLevel.INFO, "analytics user property " + name + " = " + value);
    }
}
