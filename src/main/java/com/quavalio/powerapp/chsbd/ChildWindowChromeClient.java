/*
 * Runs the pop-up window side of the app's WebView: when a page opens a new window, a freshly
 * built child WebView is configured, placed in the fragmentWeb layout over the hidden main
 * WebView, and handed back to the page through the message transport. Closing the window reverses
 * the layout change, shows the main WebView again and destroys the child view. JavaScript alert
 * and confirm calls are forwarded to the activity's dialogs through static fields and setters on
 * MainActivity. File inputs start a system chooser whose result the activity receives under
 * request code 10001 or 10004.
 */
package com.quavalio.powerapp.chsbd;

import analytics.AnalyticsBridge;

import app.common.ActivityHelper;
import app.common.AppConfig;
import app.common.AppUtil;
import app.common.AppUtil.LogLevel;
import com.quavalio.powerapp.chsbd.MainActivity.ChromeClient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

//child web browser
class ChildWindowChromeClient extends MainActivity.BaseChromeClient {
	/**
	 * Enclosing client; every MainActivity call here reads its mainActivity field as the activity
	 * to act on.
	 */
	final ChromeClient chromeClient;

	/**
	 * file upload callback
	 * 
	 * @param filePathCallback
	 */
	public void openFileChooser(ValueCallback<Uri> filePathCallback) {
		openFileChooser(filePathCallback, "");
	}
	
    /**
     * Legacy upload entry point: stores the callback on the activity first, so the picked file can
     * be delivered when the chooser's result arrives under request code 10001.
     */
    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
    	// remember the upload callback
		MainActivity.setUploadMessage(chromeClient.mainActivity, filePathCallback);
    	
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        chromeClient.mainActivity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10001);

    }

 	@Override
 	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
 		// Both the accept type and the capture hint are dropped; this always reaches the same
 		// plain file picker.
 		openFileChooser(uploadMsg, "");
	}

	ChildWindowChromeClient(ChromeClient chromeClient, Activity activity) {
		// BaseChromeClient is an inner class of MainActivity, so its constructor needs an
		// enclosing instance, supplied here by the qualified super call.
		chromeClient.mainActivity.super(activity);
		this.chromeClient = chromeClient;
	}
	
	// closes the child window and shows the main WebView again
	@Override
	public void onCloseWindow(WebView window) {
		AppUtil.log(LogLevel.ERROR, "++ onCloseWindow ++");
		super.onCloseWindow(window);
		// The badge comes back only when the popup flag is exactly "Y"; the null check comes first
		// so equals() is never called on null.
		if (MainActivity.getPopupUrl(chromeClient.mainActivity)!=null) {
			if (MainActivity.getPopupUrl(chromeClient.mainActivity).equals("Y")) {
				if (MainActivity.getBadgeIcon(chromeClient.mainActivity)!=null) {
					MainActivity.getBadgeIcon(chromeClient.mainActivity).setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Only the exact string "true" unlocks the drawer; any other value, or a missing key,
		// leaves the lock mode as it is.
		if ("true".equals(AppConfig.params.get(AppConfig.useSlideMenuKey))) {
			MainActivity.getDrawerLayout(chromeClient.mainActivity).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		MainActivity.webView.setVisibility(View.VISIBLE);
		
		FrameLayout layout = (FrameLayout) chromeClient.mainActivity.findViewById(R.id.fragmentWeb);
		// The child view is taken out of the layout before it is destroyed below, so the layout
		// never holds a destroyed WebView.
		layout.removeView(MainActivity.getChildWebView(chromeClient.mainActivity));
		
		MainActivity.setChildWindowOpen(chromeClient.mainActivity, false);
		
		MainActivity.getChildWebView(chromeClient.mainActivity).destroy();
		AppUtil.log(LogLevel.ERROR, "-- onCloseWindow --");
	}

	// opens a new window of the page in a child WebView
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, Message resultMsg) {
		AppUtil.log(LogLevel.ERROR, "++ onCreateWindow2 ++");
		
		AppUtil.log(LogLevel.ERROR, "onCreateView2 Url : " + view.getUrl());

		// While a child window is shown, the badge's running animation is stopped and the badge
		// hidden; onCloseWindow may show it again.
		if (MainActivity.getBadgeIcon(chromeClient.mainActivity)!=null) {
			MainActivity.getBadgeIcon(chromeClient.mainActivity).clearAnimation();
		
			Animation popupAnimation = MainActivity.getBadgeIcon(chromeClient.mainActivity).getAnimation();
		
			if (popupAnimation != null) {
				popupAnimation.cancel();
			}
		
			MainActivity.getBadgeIcon(chromeClient.mainActivity).setVisibility(View.GONE);
		}
		
		MainActivity.setSubWindowOpen(chromeClient.mainActivity, true);
		
		
		// child browser
		MainActivity.setSubWebView(chromeClient.mainActivity, new ActivityHelper(chromeClient.mainActivity));
		// enable javascript
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setAllowFileAccess(true);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setDatabaseEnabled(true);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setJavaScriptEnabled(true);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setDomStorageEnabled(true);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Multiple-window support is off for the child, so it does not request further windows
		// through this callback.
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setSupportMultipleWindows(false);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setLoadWithOverviewMode(true);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setUseWideViewPort(true);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setBuiltInZoomControls(true);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setDisplayZoomControls(false);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setAllowFileAccess(true);
		// File URLs in the child may not read other file URLs or other origins, even though file
		// access itself is allowed.
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setAllowFileAccessFromFileURLs(false);
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setAllowUniversalAccessFromFileURLs(false);
		
		MainActivity activity = chromeClient.mainActivity;
		// The shared activity setup runs after the settings above, so anything it sets takes the
		// last word.
		MainActivity.configureWebView(activity, MainActivity.getSubWebView(activity));
		
		MainActivity.getSubWebView(chromeClient.mainActivity).setDownloadListener(new ChildDownloadListener(this));

		// Fixes text scaling at 100 percent, so the system font size does not enlarge page text.
		MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setTextZoom(100);

		AppUtil.log(LogLevel.ERROR, "++ mChildWebView2 onCloseWindow ++");
		
		CookieManager cookieManager = CookieManager.getInstance();
    	cookieManager.setAcceptThirdPartyCookies(MainActivity.getSubWebView(chromeClient.mainActivity),true);
    	
    	
        MainActivity.getSubWebView(chromeClient.mainActivity).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		
		// Pages in the child get the same "android" bridge and analytics bridge names as the main
		// view.
		MainActivity.getSubWebView(chromeClient.mainActivity).addJavascriptInterface(chromeClient.mainActivity.new AndroidInterface(), "android");
		MainActivity.getSubWebView(chromeClient.mainActivity).addJavascriptInterface(new AnalyticsBridge(chromeClient.mainActivity), "AnalyticsWebInterface");
		
		// clients of the child WebView
		MainActivity.getSubWebView(chromeClient.mainActivity).setWebChromeClient(new ChildChromeClient(this, chromeClient.mainActivity));
		MainActivity.getSubWebView(chromeClient.mainActivity).setWebViewClient(new ChildWindowWebViewClient(this));
		
		// For onCreateWindow, WebView passes a WebViewTransport in resultMsg.obj; the child view
		// must be set on it before the message is sent.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		
		
		// show the child WebView in place of the main one
		MainActivity.webView.setVisibility(View.GONE);

		FrameLayout layout = (FrameLayout) chromeClient.mainActivity.findViewById(R.id.fragmentWeb);
		layout.addView(MainActivity.getSubWebView(chromeClient.mainActivity));   
        
        // hand the new WebView to the opening page
		transport.setWebView(MainActivity.getSubWebView(chromeClient.mainActivity));
		// Sending the message completes the window request; returning true then tells WebView a
		// window was created.
		resultMsg.sendToTarget();
		
		AppUtil.log(LogLevel.ERROR, "-- onCreateWindow2 --");
		return true;
	}
	
	/**
	 * JS alert(message); shown through the activity's dialog.
	 * Single-character messages are confirmed right away.
	 */
	@Override
	public boolean onJsAlert(WebView webview, String url, String message,
			final JsResult result) {
				
		// A one-character message, such as ".", is confirmed at once with no dialog, letting the
		// page's alert() return immediately.
		if (message.length() == 1  ) {
			result.confirm();
			return true;
		}

		// The message and result are stored in static fields for the dialog; the page's alert()
		// call does not return until confirm or cancel is called on that result.
		MainActivity.dialogMessage = message;
		MainActivity.alertJsResult = result;
		MainActivity.showAlertDialog(chromeClient.mainActivity);
		
		return true; 
	}



	/**
	 * JS confirm message is Dialog popup.
	 */
	@Override
	public boolean onJsConfirm(WebView view, String url, final String message,
			final JsResult result) {
			// As with alerts, the page's confirm() waits until the stored result is confirmed or
			// cancelled by the dialog.
			MainActivity.setConfirmMessage(chromeClient.mainActivity, message);
			MainActivity.setConfirmJsResult(chromeClient.mainActivity, result);
			MainActivity.showConfirmDialog(chromeClient.mainActivity);
			
		return true; 
	}
	
	/**
	 * Invoked when a file input tag of the page is clicked.
	 * @param webView
	 * @param filePathCallback
	 * @param fileChooserParams
	 */
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {    
		AppUtil.log(LogLevel.ERROR,"++onShowFileChooser++");
		// The callback is kept on the activity; having returned true, WebView expects it to
		// receive the chosen files, or null when cancelled, later.
		MainActivity.setFilePathCallback(chromeClient.mainActivity, filePathCallback);
	    // Intents for capturing images from the camera.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // where the camera writes the photo
        Uri cameraImageUri = AppUtil.createImageUri(MainActivity.getAppContext());
        // The camera URI is stored so a photo taken through the chooser can be located once the
        // result returns.
        MainActivity.setCameraImageUri(chromeClient.mainActivity, cameraImageUri);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
	    
		// Intents for file selection
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");
        
		// one chooser offering both the file picker and the camera
        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "File Select");
        // Adds the camera capture as an extra choice beside the file picker inside the same
        // chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });

		chromeClient.mainActivity.startActivityForResult(chooserIntent, 10004);
	    return true;  
	}
}
