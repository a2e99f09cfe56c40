package app.common;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Passes the code the app was brought in with on to the shop's server: the install referrer's
 * code ("powerapp_..." from the store) or the link code ("referrer_..." in a direct link).
 */
public class LinkTask extends Thread {

    private final Context context;
    private final String code;
    private final boolean isInstallReferrer;

    public LinkTask(Activity activity, String code, boolean isInstallReferrer) {
        // Only the application context is kept, so the thread does not hold the activity after it
        // closes.
        this.context = activity.getApplicationContext();
        this.code = code;
        this.isInstallReferrer = isInstallReferrer;
    }

    @Override
    public void run() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("admin_id", AppConfig.appName));
        params.add(new BasicNameValuePair("type", isInstallReferrer ? "install_referrer" : "link_referrer"));
        params.add(new BasicNameValuePair("referrer", code));
        // The plain device id; postToken sends it encrypted instead.
        params.add(new BasicNameValuePair("uuid", AppUtil.getDeviceId(context)));
        // The reply is only logged. A failed post is not retried and the code is not stored.
        String result = new HttpRequester().request(AppConfig.homeUrl + "/list/API/powerapp_info.html", 2, params);
        AppUtil.log(AppUtil.LogLevel.INFO, "LinkTask " + code + " : " + result);
    }
}
