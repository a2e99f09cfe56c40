/*
 * Shows one web page in a WebView, with the URL and title taken from the launching intent's
 * extras, and restyles the title bar when the isAd extra is set. The chrome client turns a page's
 * file input into a chooser that offers each camera app plus the image gallery. It stores the
 * page's callback in filePathCallback and the camera target in photoFile, and onActivityResult
 * later completes that callback. Page alerts and confirms are shown as app dialogs. In map mode
 * each finished page load calls the page's getLocationUpdate with the coordinates and a title, and
 * links using the ad scheme are opened outside the app.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppConfig;
import app.common.AppUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class CommonWebView  extends Activity implements OnClickListener{
	
	private WebView webView;
	private ImageView backButton;
	private TextView titleView;

	/**
	 * Target file for camera apps, set by openChooser before the chooser starts; onActivityResult
	 * treats an existing file there as proof that a photo was taken.
	 */
	public File photoFile;
	/**
	 * Read from the isMap extra; when true, onPageFinished pushes latitude, longitude and a title
	 * into the page after each load.
	 */
	private boolean mapMode;
	private double latitude;
	private double longitude;
	private String pageTitle;
	private boolean mAlertShow = false;
	/**
	 * Callback of the page's pending file input; each delivery in onActivityResult sets it back to
	 * null, so a request gets one answer.
	 */
	private ValueCallback filePathCallback;
	
	private Dialog mDialog = null;
	private String mMsg = null;
	
	private JsResult mJsResult = null;
	private OnClickListener mConfirmListener = null;
	
	/**
	 * Receives the results of scripts run from onPageFinished; the value is cast to String and
	 * then dropped, since handleValue is empty.
	 */
	private ValueCallback valueCallback = new ValueCallback() {
		
		@Override
		public void onReceiveValue(Object value) {
			handleValue((String) value);
		}

		public void handleValue(String value) {
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10001 is the request code openChooser passes to startActivityForResult.
		if (requestCode == 10001) {
			if (filePathCallback == null) {
				return;
			}
			// Picked content URI, or null when the user cancelled or no data came back; null tells
			// the page that nothing was chosen.
			Uri result = data != null && resultCode == RESULT_OK ? data.getData() : null;
			// 카메라로 찍은 사진이 있으면 그 파일을, 없으면 선택한 파일을 넘긴다.
			if (resultCode == RESULT_OK && photoFile.exists()) {
				filePathCallback.onReceiveValue(Uri.fromFile(photoFile));
				filePathCallback = null;
			} else {
				filePathCallback.onReceiveValue(result);
				filePathCallback = null;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The back image is the only view registered with this listener, and tapping it closes the
		// activity.
		if (v.getId() == R.id.back_btn) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_webview);
		final Intent lIntent = getIntent();
	
		// The extras bundle must be present; both the title and the URL are read from it.
		pageTitle = lIntent.getExtras().getString("mTitle");
		String url = lIntent.getExtras().getString("mUrl");

		boolean isAd = lIntent.getExtras().getBoolean("isAd", false);
		mapMode = lIntent.getExtras().getBoolean("isMap", false);

		// getDouble gives 0.0 when a coordinate extra is missing.
		longitude = lIntent.getExtras().getDouble("longitude");
		latitude = lIntent.getExtras().getDouble("latitude");
		titleView = (TextView)findViewById(R.id.page_title);
		titleView.setText(pageTitle);
		TextView adtitle = (TextView)findViewById(R.id.ad_title);
		// Hidden by default and shown only for the ad layout.
		adtitle.setVisibility(View.GONE);
		if(isAd){
			adtitle.setVisibility(View.VISIBLE);
			adtitle.setText("Sample");
			adtitle.setTextSize(25);
			titleView.setTextSize(25);
			titleView.setText("Mall");
			titleView.setTextColor(Color.BLACK);
			RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.title_bar);
			titleLayout.setBackgroundColor(Color.parseColor("#E8E8E8"));
		}
		webView = (WebView)findViewById(R.id.web_view);
		webView.loadUrl(url);
		backButton = (ImageView)findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Pages loaded from file URLs may neither read other file URLs nor reach other origins.
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		
		webView.setWebViewClient(new AdWebViewClient());
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
				openChooser(new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri value) {
						filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
					}
				});
				return true;
			}

			// Overloads without @Override that older WebView versions call by name; the accept
			// type and capture arguments are ignored, so the chooser always asks for images.
			public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
				openChooser(filePathCallback);
			}
			
			public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
				openChooser(filePathCallback);
			}
			
			private void openChooser(ValueCallback filePathCallback) {
				CommonWebView.this.filePathCallback = filePathCallback;
				
				// A single mkdir, so the directory sits directly under the external storage root.
				File albumDir = new File(Environment.getExternalStorageDirectory() + File.separator + "test");
				if (!albumDir.exists()) {
					albumDir.mkdir();
				}
				// A fresh name from the current time in milliseconds, so each chooser gets a new
				// file and an older photo is not mistaken for a new one.
				photoFile = new File(albumDir, "photo_" + new Date().getTime() + ".jpg");
				
				List<Intent> intentList = new ArrayList<Intent>();
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(cameraIntent, 0);
				// One explicit intent per camera activity, each writing to photoFile, so every
				// camera appears as its own entry in the chooser.
				for (ResolveInfo res : listCam) {
					String packageName = res.activityInfo.packageName;
					Intent intent = new Intent(cameraIntent);
					intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
					intent.setPackage(packageName);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					intentList.add(intent);
				}
				
				Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
				galleryIntent.setType("image/*");
				Intent chooserIntent = Intent.createChooser(galleryIntent, "File Chooser");
				// The camera intents are shown alongside the gallery as extra chooser entries.
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
				CommonWebView.this.startActivityForResult(chooserIntent, 10001);
			}
			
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

				mDialog = AppUtil.createAlertDialog(CommonWebView.this, mMsg, mConfirmListener, true);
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

				Dialog dialog = AppUtil.createConfirmDialog(CommonWebView.this, message, confirmDialogListener, true);
				dialog.show();

				return true;
			}
		});
	}
	
	//WebViewClient 구현
	

	private class AdWebViewClient extends WebViewClient{
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if( mapMode ){
				String storeTitle = AppConfig.params.get(AppConfig.shopNameKey);
				String title = storeTitle+" "+pageTitle;
				// Backslashes are escaped before quotes so that the backslashes added for quotes
				// are not doubled: O'Neil becomes O\'Neil inside the single-quoted script
				// argument.
				title = title.replace("\\", "\\\\").replace("'", "\\'");
				// Coordinates go in as quoted strings, for example
				// getLocationUpdate('37.5','127.0', 'Store Page').
				String script = "javascript:getLocationUpdate('"+latitude+"','"+longitude+"', '"+title+"')";
				AppUtil.log(AppUtil.LogLevel.ERROR, script);
				AppUtil.evaluateJavascript(view, script, valueCallback);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Ad-scheme links carry the real target in the load_url query parameter, which is
			// opened by whatever app handles ACTION_VIEW for it.
			if(url.startsWith("powerappad://powerappAD")){
				Uri uriUrl = Uri.parse(url);
				String appUrl = uriUrl.getQueryParameter("load_url");
				Intent lIntent = new Intent(Intent.ACTION_VIEW);
				try {
					lIntent.setData(Uri.parse(appUrl));
					startActivity(lIntent);
				} catch (NullPointerException | ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			} else {
				// 해당 웹뷰에 url 을 호춢한다.
				view.loadUrl(url);
			}
			// Every URL is handled here, so navigation stays inside this WebView instead of going
			// to a browser.
			return true;
		}
		
		
	}
}
