/*
 * Routes the child web view's browser-chrome events to the main activity, which it reaches through
 * childWindowClient.chromeClient.mainActivity. File pickers store their callback on the activity
 * and start a chooser for a result. JavaScript alerts and confirms store their message and
 * JsResult there before the activity shows a dialog. Closing a window tears down the sub web view
 * and shows the child one again. The activity must later answer through the stored callback or
 * JsResult.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppUtil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

class ChildChromeClient extends MainActivity.BaseChromeClient {
    /**
     * Every handler below reaches the activity through this field's chromeClient.mainActivity
     * chain.
     */
    final ChildWindowChromeClient childWindowClient;

    public void openFileChooser(ValueCallback<Uri> uploadMsg){

        this.openFileChooser(uploadMsg,"");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType){

        MainActivity.setUploadMessage(childWindowClient.chromeClient.mainActivity, uploadMsg);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // The picked file returns to the activity under request code 10001, distinct from the
        // 10004 used by onShowFileChooser.
        childWindowClient.chromeClient.mainActivity.startActivityForResult(Intent.createChooser(i,"File Chooser"), 10001);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
        this.openFileChooser(uploadMsg,"");
    }

    ChildChromeClient(ChildWindowChromeClient childWindowClient, Activity activity) {
        // BaseChromeClient is an inner class of MainActivity, so its constructor needs the
        // enclosing activity instance given as the qualifier.
        childWindowClient.chromeClient.mainActivity.super(activity);
        this.childWindowClient = childWindowClient;
    }

    @Override
    public void onCloseWindow(WebView window) {
        AppUtil.log(AppUtil.LogLevel.ERROR, "++ onCloseWindow2 ++");

        super.onCloseWindow(window);

        // show main window
        MainActivity.getChildWebView(childWindowClient.chromeClient.mainActivity).setVisibility(View.VISIBLE);

        // remove sub window
        FrameLayout layout = childWindowClient.chromeClient.mainActivity.findViewById(R.id.fragmentWeb);
        // The sub web view is detached from the fragmentWeb layout before destroy(), as Android
        // expects a WebView to be removed from its parent before it is destroyed.
        layout.removeView(MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity));

        // destroy sub fragment
        MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).destroy();
        // The flag is cleared only after the view is gone, recording that no sub window is open.
        MainActivity.setSubWindowOpen(childWindowClient.chromeClient.mainActivity, false);

        AppUtil.log(AppUtil.LogLevel.ERROR, "-- onCloseWindow2 --");
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // A one-character message is confirmed at once with no dialog; for example, alert("x")
        // returns straight to the page.
        if (message.length() == 1) {
            result.confirm();
            return true;
        }
        // Message and result go into static activity fields that the dialog reads and must later
        // confirm; a second alert before that overwrites both.
        MainActivity.dialogMessage = message;
        MainActivity.alertJsResult = result;

        MainActivity.showAlertDialog(childWindowClient.chromeClient.mainActivity);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        MainActivity.setConfirmMessage(childWindowClient.chromeClient.mainActivity, message);
        MainActivity.setConfirmJsResult(childWindowClient.chromeClient.mainActivity, result);

        MainActivity.showConfirmDialog(childWindowClient.chromeClient.mainActivity);
        // Returning true tells the WebView the app owns the JsResult, so the page waits until the
        // dialog confirms or cancels it.
        return true;
    }

    /* for file upload */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        AppUtil.log(AppUtil.LogLevel.ERROR, "++onShowFileChooser++");
        // The callback is stored first so the result for request code 10004 can pass the picked
        // Uris back through it.
        MainActivity.setFilePathCallback(childWindowClient.chromeClient.mainActivity, filePathCallback);

        Intent[] intentArray;

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        intentArray = new Intent[1];
        intentArray[0] = cameraIntent;
        // A fresh image Uri is kept on the activity and given to the camera through EXTRA_OUTPUT,
        // so a photo taken via the camera entry lands at a Uri the activity already knows.
        Uri cameraImageUri = AppUtil.createImageUri(MainActivity.getAppContext());
        MainActivity.setCameraImageUri(childWindowClient.chromeClient.mainActivity, cameraImageUri);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        Intent chooserIntent = Intent.createChooser(i, "File Select");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        childWindowClient.chromeClient.mainActivity.startActivityForResult(chooserIntent, 10004);
        // Returning true commits this client to calling filePathCallback later.
        return true;
    }
}
