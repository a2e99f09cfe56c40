/*
 * Runs an account-lookup form that takes a name and an email, requires both to be non-empty, and
 * then runs a background task that posts them to a server endpoint. The task reads the two
 * EditText fields of the enclosing activity directly. It sends the name as Base64 of its EUC-KR
 * bytes and parses a JSON reply holding "result" and "msg". On the UI thread, a success opens an
 * alert dialog whose click closes the activity, and anything else writes the decoded message into
 * the result text view. The dialog, its listener and the resultShown flag are fields of the
 * activity that the task sets.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppConfig;
import app.common.AppUtil;
import app.common.HttpRequester;
import app.common.LoadingDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SearchActivity extends Activity implements OnClickListener {

    private EditText nameField;
    private EditText emailField;
    private Button submitButton;
    private TextView resultView;

    /**
     * validationFailed keeps the last return of validateInputs; resultShown is set while the
     * success dialog is up and cleared when its click closes the activity.
     */
    private boolean validationFailed = false;
    private boolean resultShown = false;

    private Dialog resultDialog = null;
    private String resultMessage = null;
    private JsResult pendingResult = null;

    private OnClickListener dialogClickListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        nameField = (EditText) findViewById(R.id.name);
        emailField = (EditText) findViewById(R.id.email);
        submitButton = (Button) findViewById(R.id.button);
        resultView = (TextView) findViewById(R.id.result);
        submitButton.setOnClickListener(this);
    }

    /**
     * Returns true when input is missing, so true means "do not send". The name is checked first:
     * with both fields blank only the name toast appears and focus moves to the name field. A
     * value of only spaces is not empty and passes.
     */
    private Boolean validateInputs() {
        final String nameVal = nameField.getText().toString();
        final String emailVal = emailField.getText().toString();

        if (nameVal.isEmpty()) {
            Toast.makeText(SearchActivity.this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
            nameField.requestFocus();
            return true;
        }

        // 이메일 입력
        else if (emailVal.isEmpty()) {
            Toast.makeText(SearchActivity.this, getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
            emailField.requestFocus();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button) {
            validationFailed = validateInputs();

            if (!validationFailed) {
                new FindAccountTask(SearchActivity.this).execute();
            }
        }
    }

    /**
     * Each button press builds a new task. onPreExecute and onPostExecute run on the UI thread,
     * and doInBackground runs findAccount on a worker thread.
     */
    private class FindAccountTask extends AsyncTask<Void, Void, Boolean> {
        private Boolean result;
        private String message;
        private SearchActivity outerActivity = null;
        private SearchActivity activity = null;
        private LoadingDialog progressDialog;

        /**
         * outerActivity and activity both hold the same activity passed in.
         */
        public FindAccountTask(SearchActivity target) {
            outerActivity = target;
            activity = target;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return findAccount(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = LoadingDialog.show(activity, "", "", true, false, null);
        }

        /**
         * Returns true only when a reply arrives, parses as JSON, has a "result" equal to "true"
         * and also has "msg". On every failure path it returns false, and message keeps whatever
         * was set before the failure, which is empty unless "msg" was already read.
         */
        protected Boolean findAccount(Void... params) {
            result = false;
            String encodedName = "";
            message = "";

            final String name = nameField.getText().toString();

            try {
                // Base64.DEFAULT does not set NO_WRAP, so the encoded name ends with a newline. If
                // EUC-KR were unsupported, encodedName would stay empty and the request would
                // still go out with an empty user_name.
                encodedName = Base64.encodeToString(name.getBytes("EUC-KR"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            HttpRequester hr = new HttpRequester();

            final String requestUrl = "https://" + AppConfig.params.get(AppConfig.serverKey) + ".shopbuilder.example/list/API/powerapp_join.html";
            final List<NameValuePair> requestParms = new ArrayList<NameValuePair>();

            // debug builds send a fixed admin id
            if (AppConfig.debugFlag) {
                requestParms.add(new BasicNameValuePair("admin_id", "test_admin"));
                requestParms.add(new BasicNameValuePair("type", "find_id_password"));
                requestParms.add(new BasicNameValuePair("email", emailField.getText().toString()));
                requestParms.add(new BasicNameValuePair("user_name", encodedName));
                requestParms.add(new BasicNameValuePair("url", AppConfig.homeUrl));
            } else {
                requestParms.add(new BasicNameValuePair("admin_id", AppConfig.appName));
                requestParms.add(new BasicNameValuePair("type", "find_id_password"));
                requestParms.add(new BasicNameValuePair("email", emailField.getText().toString()));
                requestParms.add(new BasicNameValuePair("user_name", encodedName));
                requestParms.add(new BasicNameValuePair("url", AppConfig.homeUrl));
            }

            // A null reply is treated as failure with an empty message.
            final String resultJson = hr.request(requestUrl, 2, requestParms);

            if (resultJson != null) {
                try {
                    final JSONObject obj = new JSONObject(resultJson);

                    // Boolean.valueOf is true only for "true" in any case, so any other value
                    // means failure. A missing msg is a failure too.
                    result = Boolean.valueOf(obj.getString("result"));
                    message = obj.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = false;
                }
            } else result = false;

            return result;
        }

        /**
         * Called from onPostExecute, so it always runs on the UI thread and can touch the dialog
         * and the text view.
         */
        protected void showResult(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result) {
                // The listener acts only on a click on the view with id Linear_one. It dismisses
                // the dialog, finishes the activity and then clears resultShown.
                dialogClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.Linear_one) {
                            AppUtil.dismissAlertDialog();
                            SearchActivity.this.finish();
                            resultShown = false;
                        }
                    }
                };

                // The single-argument URLDecoder.decode turns percent escapes into characters and
                // '+' into a space, so "a%2Cb+c" becomes "a,b c".
                resultMessage = URLDecoder.decode(message);

                resultDialog = AppUtil.createAlertDialog(activity, resultMessage, dialogClickListener, true);
                resultShown = true;

                resultDialog.show();
            } else {
                // On failure the activity stays open so the form can be sent again, and the text
                // view shows the server message or an empty string.
                resultView.setText(URLDecoder.decode(message));
            }

        }
    }
}
