package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Sends the user's notification agreement (execute("Y") or execute("N")) to the push server with
 * the stored push token. When showResult is set, a sent agreement is shown on the anchor view with
 * the saved agreement message.
 */
public class AlarmSyncTask extends AsyncTask<String, Void, String> {

    private final Context context;
    private final boolean showResult;
    private final View anchorView;

    public AlarmSyncTask(Context context, boolean showResult, View anchorView) {
        this.context = context;
        this.showResult = showResult;
        this.anchorView = anchorView;
    }

    @Override
    protected String doInBackground(String... alim) {
        // An empty token is still posted when none has been stored.
        String token = new PrefStore(context).getString("PREF_TOKEN_VALUE", "");
        return AppUtil.postToken(context, token, alim[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        AppUtil.log(AppUtil.LogLevel.INFO, "alarm sync : " + result);
        // A null result means the request failed, so no message is shown. The message is the saved
        // PREF_ALIM_LOG text, not the server's reply.
        if (showResult && result != null && anchorView != null) {
            Snackbar.make(anchorView, new PrefStore(context).getString("PREF_ALIM_LOG", ""), Snackbar.LENGTH_LONG).show();
        }
    }
}
