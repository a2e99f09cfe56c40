package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the shop who is logged in on its pages (with the WebView's cookie) and keeps the member's id
 * and name as PREF_USER_ID and PREF_USER_NAME: cleared when logged out ("N"), left as they are when
 * no answer comes. Then tells the callback, on the main thread.
 */
public class UserInfoTask extends AsyncTask<String, Void, String> {

    /**
     * Told when the user info work has finished.
     */
    public interface Callback {
        void onComplete();
    }

    private final Context context;
    private final Callback callback;

    public UserInfoTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Also the key for the WebView cookie below.
        String uri = AppConfig.homeUrl + "m/userinfo_check.ajax.html";
        List list = new ArrayList();
        list.add(new BasicNameValuePair("action_type", "powerapp_login_chk"));
        // getCookie is null when the WebView has no cookie for this URL; then no Cookie header is
        // sent.
        return new HttpCookieClient().request(uri, 2, list, CookieManager.getInstance().getCookie(uri));
    }

    @Override
    protected void onPostExecute(String response) {
        if (response != null) {
            try {
                // A reply that is not JSON, or has no login field, throws JSONException and leaves
                // the stored values as they were.
                JSONObject json = new JSONObject(response);
                // Any login value other than "N" is taken as the member id.
                boolean loggedIn = !json.getString("login").equals("N");
                PrefStore prefStore = new PrefStore(context);
                prefStore.putString("PREF_USER_ID", loggedIn ? json.getString("login") : "");
                // optString gives "" when name is missing.
                prefStore.putString("PREF_USER_NAME", loggedIn ? json.optString("name") : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs on every path, even when the request or the parsing failed.
        callback.onComplete();
    }
}
