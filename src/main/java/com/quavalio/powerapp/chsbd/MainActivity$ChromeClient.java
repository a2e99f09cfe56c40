package com.quavalio.powerapp.chsbd;

import analytics.AnalyticsBridge;

import app.common.ActivityHelper;
import app.common.AppState;
import app.common.AppUtil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

class MainActivity$ChromeClient extends MainActivity.BaseChromeClient {
   final MainActivity mainActivity;

   MainActivity$ChromeClient(MainActivity activity, Activity hostActivity) {
      activity.super(hostActivity);
      this.mainActivity = activity;
   }

   @Override
   public void onCloseWindow(WebView view) {
      AppUtil.log(AppUtil.LogLevel.ERROR, "-- onCloseWindow --");
   }

   @Override
   public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      AppUtil.LogLevel level = AppUtil.LogLevel.ERROR;
      AppUtil.log(level, "++ onCreateWindow ++");
      StringBuilder urlLine = new StringBuilder();
      urlLine.append("onCreateView Url : ");
      urlLine.append(view.getUrl());
      AppUtil.log(level, urlLine.toString());
      MainActivity.getDrawerLayout(this.mainActivity).setDrawerLockMode(1);
      MainActivity.setSwipeEnabled(this.mainActivity, true);
      MainActivity.setActivityHelper(this.mainActivity, new ActivityHelper(this.mainActivity));
      MainActivity.getMainFragment(this.mainActivity).getSettings().setAllowFileAccess(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setDatabaseEnabled(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setJavaScriptEnabled(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setDomStorageEnabled(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setCacheMode(2);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setSupportMultipleWindows(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setUseWideViewPort(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setLoadWithOverviewMode(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setBuiltInZoomControls(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setDisplayZoomControls(false);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setAllowFileAccess(true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setAllowFileAccessFromFileURLs(false);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setAllowUniversalAccessFromFileURLs(false);
      MainActivity activity = this.mainActivity;
      MainActivity.configureWebView(activity, MainActivity.getMainFragment(activity));
      MainActivity.getMainFragment(this.mainActivity).setDownloadListener(new MainActivity$ChromeClient$ChildDownloadListener(this));
      MainActivity.getMainFragment(this.mainActivity).getSettings().setTextZoom(100);
      AppUtil.log(level, "++ mChildWebView onCloseWindow ++");
      CookieManager.getInstance().setAcceptThirdPartyCookies(MainActivity.getMainFragment(this.mainActivity), true);
      MainActivity.getMainFragment(this.mainActivity).getSettings().setMixedContentMode(0);
      MainActivity.getMainFragment(this.mainActivity).addJavascriptInterface(this.mainActivity.new AndroidInterface(), "android");
      MainActivity.getMainFragment(this.mainActivity).addJavascriptInterface(new AnalyticsBridge(this.mainActivity), "AnalyticsWebInterface");
      MainActivity.getMainFragment(this.mainActivity).setWebChromeClient(new MainActivity$ChromeClient$ChildWindowChromeClient(this, this.mainActivity));
      MainActivity.getMainFragment(this.mainActivity).setWebViewClient(new MainActivity$ChromeClient$ChildWebViewClient(this));
      WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
      MainActivity.webView.setVisibility(8);
      ((FrameLayout)this.mainActivity.findViewById(2131296522)).addView(MainActivity.getMainFragment(this.mainActivity));
      transport.setWebView(MainActivity.getMainFragment(this.mainActivity));
      resultMsg.sendToTarget();
      AppUtil.log(level, "-- onCreateWindow --");
      return true;
   }

   @Override
   public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      if (message.length() == 1) {
         result.confirm();
      } else {
         MainActivity.dialogMessage = message;
         MainActivity.pendingJsResult2 = result;
         MainActivity.showAlertDialog(this.mainActivity);
      }

      return true;
   }

   @Override
   public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      if (message.length() == 1) {
         if (message.equals("N")) {
            AppUtil.log(AppUtil.LogLevel.ERROR, message);
            AppState.getInstance().setLoading(false);
         } else {
            AppState.getInstance().setLoading(true);
            AppUtil.log(AppUtil.LogLevel.ERROR, message);
         }

         result.confirm();
      } else {
         MainActivity.setPendingTitle2(this.mainActivity, message);
         MainActivity.setPendingJsResult(this.mainActivity, result);
         MainActivity.showConfirmDialog(this.mainActivity);
      }

      return true;
   }

   @Override
   public void onProgressChanged(WebView view, int newProgress) {
      if (MainActivity.getProgressDialog(this.mainActivity) != null) {
         MainActivity.getProgressDialog(this.mainActivity).setProgress(newProgress);
      }

   }

   @Override
   public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
      AppUtil.log(AppUtil.LogLevel.ERROR, "++onShowFileChooser++");
      MainActivity.setUploadCallback(this.mainActivity, filePathCallback);
      Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
      Uri imageUri = AppUtil.createImageUri(MainActivity.getAppContext());
      MainActivity.setCameraImageUri(this.mainActivity, imageUri);
      captureIntent.putExtra("output", imageUri);
      Intent contentIntent = new Intent("android.intent.action.GET_CONTENT");
      contentIntent.addCategory("android.intent.category.OPENABLE");
      contentIntent.setType("*/*");
      Intent chooser = Intent.createChooser(contentIntent, "File Select");
      chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{captureIntent});
      this.mainActivity.startActivityForResult(chooser, 10004);
      return true;
   }

   public void openFileChooser(ValueCallback<Uri> callback) {
      this.openFileChooser(callback, "");
   }

   public void openFileChooser(ValueCallback<Uri> callback, String acceptType) {
      MainActivity.setPermissionCallback(this.mainActivity, callback);
      Intent intent = new Intent("android.intent.action.GET_CONTENT");
      intent.addCategory("android.intent.category.OPENABLE");
      intent.setType("*/*");
      this.mainActivity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10001);
   }

   @Override
   public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
      this.openFileChooser(callback, "");
   }
}
