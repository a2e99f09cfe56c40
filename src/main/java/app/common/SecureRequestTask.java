/*
 * Sends an encrypted request to a fixed HTTPS endpoint, then verifies the returned three-part
 * token with a second server call and reacts to the verdict on the UI thread. sendRequest runs in
 * the background and showResult starts the nested PushVerifyTask when the response is non-null.
 * That task posts the tokens, parses the JSON reply and, in onVerified, notifies a handler, marks
 * a BookMarkDatabase row read, opens a URL or activity, or shows an alert. The setters supply
 * targetUrl, the handler and the WebView, and must be called before execute for onVerified to see
 * them.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.quavalio.powerapp.chsbd.PushHistoryActivity;
import com.quavalio.powerapp.chsbd.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import data.BookMarkDatabase;

public class SecureRequestTask extends AsyncTask<String, String, String> {
	private Context mContext;
	private LoadingDialog progressDialog;
	/**
	 * This row ID is passed on as arg1 of the handler message and as the row marked read in
	 * BookMarkDatabase.
	 */
	private int mDatabaseId = 0;
	/**
	 * This list position is sent as arg2 of the handler message. It stays 0 when the two-argument
	 * constructor is used.
	 */
	private int position = 0;
	private String targetUrl;
	private PushHistoryActivity.MarkReadHandler mHandler;
	private WebView mWebView;

	public SecureRequestTask(Context mContext , int mDatabaseId) {
		this.mContext = mContext;
		this.mDatabaseId = mDatabaseId;
	}

	public SecureRequestTask(Context mContext , int mDatabaseId, int position) {
		this.mContext = mContext;
		this.mDatabaseId = mDatabaseId;
		this.position = position;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return sendRequest(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}
	
	@Override
	protected void onPreExecute() {
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		progressDialog = LoadingDialog.show(mContext, "", "", true, false, null);
	}

	/**
	 * params[0] must be present, or the index access throws before any request is made.
	 */
	protected String sendRequest(String... params) {
		
		HttpRequester httpClient = new HttpRequester();
		String msecureKey = "";
		try {
			// If encryption throws, msecureKey stays "" and the request is still sent with an
			// empty rkey.
			msecureKey = CryptoUtil.encrypt(params[0], "YOUR_SECRET_KEY");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		PrefStore prefStore = new PrefStore(mContext);
		// An absent user ID yields "", which encodes to "".
		String user_id = prefStore.getString("PREF_USER_ID", "");

		String user_id_enc = "";
		try {
			user_id_enc = URLEncoder.encode(user_id,"euc-kr");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		List<NameValuePair> postParam = new ArrayList<NameValuePair>();

		postParam.add(new BasicNameValuePair("rkey", msecureKey));
		postParam.add(new BasicNameValuePair("ok", "storebuilder"));
		postParam.add(new BasicNameValuePair("user_id", user_id_enc));
		postParam.add(new BasicNameValuePair("admin_id", AppConfig.appName));
		postParam.add(new BasicNameValuePair("uuid", AppUtil.getDeviceId(mContext)));

		// The response string is passed to onPostExecute, and showResult treats null as "do
		// nothing".
		return httpClient.request("https://ssl.storebuilder.example/ssl/msecure_ssl.html", 2, postParam);
	}

	/**
	 * A null response only removes the dialog, so the user sees no message.
	 */
	protected void showResult(String result) {
		if (progressDialog != null)
			progressDialog.dismiss();

		if(result != null) {
			new PushVerifyTask(mContext).execute(result);
		}
	}

	/**
	 * This is an inner class, so it reads the outer task's fields directly: mDatabaseId, position,
	 * targetUrl, mHandler and mWebView. Its own progressDialog field hides the outer one.
	 */
	private class PushVerifyTask extends AsyncTask<String, String, Boolean> {
		private Context context;
		private LoadingDialog progressDialog;
		private Boolean verified;
		private String message = "";
		
		public PushVerifyTask(Context context){
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return verifyPush(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onVerified(result);
		}

		@Override
		protected void onPreExecute() {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			progressDialog = LoadingDialog.show(context, "", "", true, false, null);
		}

		protected Boolean verifyPush (String...params) {
			
			verified = false;

			// the response is expected as three '|'-separated tokens
			StringTokenizer st = new StringTokenizer(params[0], "|");
			ArrayList<String> tokens = new ArrayList<String>();
			int count = 0;
			// StringTokenizer drops empty tokens, so "a||b|c" still counts as three tokens: "a",
			// "b" and "c".
			while(st.hasMoreTokens()) {
				tokens.add(st.nextToken());
				count++;
			}
			// A wrong count returns false without a request, leaving message empty, so the failure
			// alert shows blank text.
			if(count != 3){
				return verified;
			}
			
			String success  = tokens.get(0);
			String msecure_key = tokens.get(1);
			String mkey = tokens.get(2);
			
			HttpRequester httpClient = new HttpRequester();
			// The subdomain comes from AppConfig.params at call time.
			String url = "https://" + AppConfig.params.get(AppConfig.serverKey) + ".storebuilder.example/list/API/powerapp_push.html";

			List<NameValuePair> postParam = new ArrayList<NameValuePair>();
			postParam.add(new BasicNameValuePair("success", success));
			postParam.add(new BasicNameValuePair("msecure_key", msecure_key));
			postParam.add(new BasicNameValuePair("mkey", mkey));
			
			String jsonString = httpClient.request(url, 2, postParam);
			if(jsonString != null){
				try {
					JSONObject obj = new JSONObject(jsonString);
					// parseBoolean is true only for "true", in any case. If "result" parses but
					// "msg" is missing, verified keeps that value while message stays "".
					verified = Boolean.parseBoolean(obj.getString("result"));
					message  = obj.getString("msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				verified = false;
			}
			
			return verified;
		}

		/**
		 * Runs on the UI thread, so the Handler objects created below use the main looper.
		 */
		protected void onVerified (Boolean verified) {

			if(progressDialog != null){
				progressDialog.dismiss();
			}
			
			if (verified) {
				
				// Message what 0 carries the row ID in arg1 and the list position in arg2.
				if(mHandler != null){
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = mDatabaseId;
					msg.arg2 = position;
					mHandler.sendMessage(msg);
				}
				
				if(mWebView != null){
					
					BookMarkDatabase db = new BookMarkDatabase(mContext);
					db.open();
					AppUtil.log(AppUtil.LogLevel.ERROR, "mDatabaseId : " + mDatabaseId);
					// The row is marked read before either delayed action is scheduled.
					db.updateReadStatus(mDatabaseId, "Y"); 
					db.close();
					
					if(targetUrl != null && targetUrl.length() > 0){
						// A relative target is joined to the home URL. For example, "event/1"
						// becomes homeUrl + "/m/event/1". Anything starting with "http", including
						// "https", is used as is.
						if(!targetUrl.startsWith("http")){
							targetUrl = AppConfig.homeUrl + "/m/" + targetUrl;
						}
						
						// After 2000 ms the decoded message is shown as a toast and the WebView
						// loads the target. A failed toast is ignored, so the page still loads.
						new Handler().postDelayed(new Runnable(){
					        public void run() {
					        		try{
					        			Toast.makeText(mContext, URLDecoder.decode(message), Toast.LENGTH_LONG).show();
					        		}catch (Exception e) {
									}
					        		
									mWebView.loadUrl(targetUrl);
					        }
						}, 2000);	
					}
					else{
						// With no target URL, the history screen opens after the same 2000 ms
						// delay, and no message is shown.
						new Handler().postDelayed(new Runnable(){
					        public void run() {
								Intent intent = new Intent(mContext, PushHistoryActivity.class);
								mContext.startActivity(intent);
					        }
						}, 2000);
					}
				}
				else{
					// Without a WebView, the server message is only shown in an alert. The row is
					// not updated here.
					View.OnClickListener click = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The click closes the dialog only when the clicked view has the ID
							// Linear_one.
							if(v.getId() == R.id.Linear_one){
								AppUtil.dismissAlertDialog();
							}
						}
					};
					AppUtil.createAlertDialog(context, URLDecoder.decode(message), click, true).show();
				}
				
			}
			else{
				// The failure path shows the same kind of alert with whatever message was parsed,
				// which may be empty.
				View.OnClickListener click = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.Linear_one){
							AppUtil.dismissAlertDialog();
						}
					}
				};
				AppUtil.createAlertDialog(context, URLDecoder.decode(message), click, true).show();
				
			}
		}
	}

	/**
	 * Read only in onVerified, where a relative value is rewritten in place.
	 */
	public void setTargetUrl(String url) {
		targetUrl = url;
	}
	public void setHandler(PushHistoryActivity.MarkReadHandler handler) {
		mHandler = handler;
	}
	public void setWebView(WebView webView) {
		mWebView = webView;
	}
}
