/*
 * Shows the delivery page in a WebView and fills it with the user's delivery records fetched from
 * the app's server. onCreate loads the page with a country parameter taken from the saved locale,
 * and every finished page load starts a DeliveryLoadTask. The task builds the user, date-range and
 * key parameters off the main thread, sends the request and parses the JSON reply into its fields.
 * Back on the main thread it passes the data array to the page's insertData function or shows a
 * no-delivery alert. Page alerts and confirms are shown as app dialogs.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppConfig;
import app.common.AppUtil;
import app.common.CryptoUtil;
import app.common.HttpRequester;
import app.common.LoadingDialog;
import app.common.PrefStore;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends Activity {

	private WebView webView;

	/**
	 * Base page address; onCreate appends the country query to it once per activity instance.
	 */
	private String baseUrl = "http://pushapp2.appvendor.example/api/delivery/delivery.html";
	/**
	 * Text of the last data array received. It stays null until a reply contains one, and the
	 * no-data path sends whatever it holds, so insertData(null) runs when nothing was ever
	 * received.
	 */
	private String deliveryData;

	private boolean mAlertShow = false;

	private Dialog mDialog = null;
	private String mMsg = null;

	private JsResult mJsResult = null;
	private OnClickListener mConfirmListener = null;

	/**
	 * Logs the result of each insertData call at debug level.
	 */
	private ValueCallback valueCallback = new ValueCallback() {

		@Override
		public void onReceiveValue(Object arg0) {

			handleValue((String) arg0);
		}

		public void handleValue(String arg0) {

			AppUtil.log(AppUtil.LogLevel.DEBUG, "mValueCallback onReceiveValue : " + arg0);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery);
		webView = (WebView)findViewById(R.id.delivery_web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs on every finished load, so reloading the page fetches the data again and
				// shows a new loading dialog.
				new DeliveryLoadTask(DeliveryActivity.this, view).execute();
			}
		});			
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				mConfirmListener = new OnClickListener() {

					@Override
					public void onClick(View v) {

						switch (v.getId()) {

						case R.id.Linear_one:
							AppUtil.dismissAlertDialog();
							result.confirm();
							mAlertShow = false;
							break;
						}
					}
				};
				mMsg = message;

				mDialog = AppUtil.createAlertDialog(DeliveryActivity.this, mMsg, mConfirmListener, true);
				mAlertShow = true;
				mDialog.show();
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				OnClickListener confirmDialogListener = new OnClickListener() {

					@Override
					public void onClick(View v) {

						switch (v.getId()) {

						case R.id.Linear_ok:

							AppUtil.dismissConfirmDialog();
							result.confirm();

							break;

						case R.id.Linear_two:

							AppUtil.dismissConfirmDialog();
							result.cancel();
							break;
						}

					}
				};

				Dialog dialog = AppUtil.createConfirmDialog(DeliveryActivity.this, message, confirmDialogListener, true);
				dialog.show();

				return true;
			}
		});
		
		PrefStore lPref = new PrefStore(this);
		String lLocale = lPref.getString("PREF_SAVED_LOCALE", null);
		
		if(lLocale == null){
			// Without a saved locale the page is asked for kr, giving a URL that ends in
			// ?country=kr.
			lLocale = "kr";
		}
		baseUrl += "?country="+lLocale;

		webView.loadUrl(baseUrl);
	}

	/**
	 * Results travel in fields that doInBackground writes and onPostExecute reads; AsyncTask runs
	 * onPostExecute on the main thread after the background work finishes.
	 */
	private class DeliveryLoadTask extends AsyncTask<Void,	Void, ArrayList> {		

		private LoadingDialog mLoadMsgDlg;
		private String message;
		private Boolean result;
		private String dataText;
		private JSONArray resultData;
		private DeliveryActivity mActivity;
		private WebView webView;
		private ArrayList list = new ArrayList();
		
		public DeliveryLoadTask(DeliveryActivity activity, WebView view) {
			mActivity = activity;
			webView = view;
		}
		
		
		/**
		 * Builds and sends the request on the background thread. A failed request or an unparsable
		 * reply leaves resultData null, which onPostExecute treats as no deliveries.
		 */
		protected ArrayList doInBackground(Void... unused) {
			this.result = false;
			message = "";
			HttpRequester lRequester = new HttpRequester();
			PrefStore factory = new PrefStore(mActivity);
			String snsIdValue = factory.getString("PREF_USER_ID", "");
			byte[] bytes = snsIdValue.getBytes();
			// Base64.DEFAULT wraps long output and ends it with a newline, which the non-debug
			// branch strips before sending.
			snsIdValue = Base64.encodeToString(bytes, Base64.DEFAULT);
			
			// The start date is the three parts returned by getPastDate(3), joined in order.
			ArrayList dateParams = AppUtil.getPastDate(3);
			Calendar date = Calendar.getInstance();
			int year = date.get(Calendar.YEAR);
			int month = date.get(Calendar.MONTH);
			int day = date.get(Calendar.DATE);
			String todayMonth;
			
			// Calendar.MONTH counts from 0, so month 2 is sent as 03. Single-digit days get a
			// leading zero the same way, which gives an eight-digit year, month and day string.
			if (String.valueOf(month + 1).length() == 1) {
				month++;
				todayMonth = "0" + String.valueOf(month);
			}else {
				todayMonth = String.valueOf(month + 1);
			}

			String todayDay;
			if (String.valueOf(day).length() == 1) {
				todayDay = "0" + String.valueOf(day);
			}else {
				todayDay = String.valueOf(day);
			}
			
	        // The m_key value is built from the device id plus a fixed tag.
	        String lMc = AppUtil.getDeviceId(mActivity)+"|"+ "make_delivery";
	        String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
	        // 암호화에 실패하면 원문을 그대로 보낸다.
	        String lKey = lMc;
			try {
				lKey = CryptoUtil.encrypt(lMc, encryptionKey);
			} catch (InvalidKeyException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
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
	        
			
			String serverEndDate = String.valueOf(year) + todayMonth + todayDay;  
			String serverStartDate = (String) dateParams.get(0)+ (String) dateParams.get(1)+ (String) dateParams.get(2);
	        
			String lUrl = AppConfig.homeUrl + "/list/API/powerapp_info.html";			
			List lParams = new ArrayList();
			// The debug branch uses a fixed admin id, sends the user id without stripping it and
			// leaves out m_key.
			if (AppConfig.debugFlag) {
				lParams.add(new BasicNameValuePair("admin_id", "test_admin"));
				lParams.add(new BasicNameValuePair("type", "find_delivery"));
				lParams.add(new BasicNameValuePair("user_id", snsIdValue));
				lParams.add(new BasicNameValuePair("start_date", serverStartDate));
				lParams.add(new BasicNameValuePair("end_date", serverEndDate));
			} else {
				lParams.add(new BasicNameValuePair("admin_id", AppConfig.appName));
				lParams.add(new BasicNameValuePair("type", "find_delivery"));
				lParams.add(new BasicNameValuePair("user_id", snsIdValue.replace("\n", "")));
				lParams.add(new BasicNameValuePair("start_date", serverStartDate));
				lParams.add(new BasicNameValuePair("end_date", serverEndDate));
				lParams.add(new BasicNameValuePair("m_key", lKey.replace("\n", "")));
			}
			// A null reply skips parsing and leaves resultData null.
			String lData = lRequester.request(lUrl, 2, lParams);
			if (lData != null) {
				
				JSONObject lRootObj;
				try {
					lRootObj = new JSONObject(lData);
					// Boolean.valueOf yields true only for the text true, in any case. A missing
					// result, msg or data key throws before resultData is set.
					result = Boolean.valueOf(lRootObj.getString("result"));
					message = lRootObj.getString("msg");
					dataText = lRootObj.getString("data");
					resultData = (JSONArray) lRootObj.get("data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				result = false;
			}
			
			return list;
		}

		
		/**
		 * Runs on the main thread, so it may touch the WebView and show dialogs.
		 */
		protected void onPostExecute(ArrayList result) {
			if (resultData == null) {

				// Even without new data, the page still gets an insertData call with the previous
				// text.
				AppUtil.evaluateJavascript(webView, "javascript:insertData("+deliveryData+")", valueCallback);

				String lConfirmMsg = "배송 정보가 없습니다.";
				// The alert's button only closes the dialog; nothing is reloaded.
				mConfirmListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {

						case R.id.Linear_one:
							AppUtil.dismissAlertDialog();
							mAlertShow = false;
							break;
						}
					}
				};

				mDialog = AppUtil.createAlertDialog(mActivity, lConfirmMsg, mConfirmListener, true);
				mAlertShow = true;
				mDialog.show();
				
			} else {
				deliveryData = resultData.toString();
				AppUtil.evaluateJavascript(webView, "javascript:insertData("+deliveryData+")", valueCallback);
			}
			// The loading dialog is dismissed on both paths.
			if ( mLoadMsgDlg != null ){
				mLoadMsgDlg.dismiss();
			}
		}

		
		protected void onPreExecute() {
			if (mLoadMsgDlg != null) {
				mLoadMsgDlg.dismiss();
			}
			// Shown on the main thread before the background work starts; any earlier dialog of
			// this task is dismissed first.
			mLoadMsgDlg = LoadingDialog.show(mActivity, "", "", true, false, null);
		}			
			
	}

	
	
	
}
