/*
 * Opens a page, taken from the "url" extra of the starting intent, inside a popup WebView instead
 * of the main one. The main WebView runs a javascript window.open call. Its WebChromeClient
 * answers onCreateWindow by building a popup WebView, hiding the main view, adding the popup to
 * the button_area FrameLayout and handing it back through the WebViewTransport message. In both
 * WebViews, http and https links load in place, and other schemes go to an ACTION_VIEW intent,
 * with a toast when no app can take it. Closing the popup window finishes the activity. The "type"
 * extra decides how keys are handled.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppConfig;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class ShareActivity extends Activity {

    private ProgressBar progressBar;
    private WebView popupWebView;
    private WebView webView;
    private String shareUrl = "";
    private String shareType = "";

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        shareUrl = getIntent().getStringExtra("url");
        shareType = getIntent().getStringExtra("type");

        webView = (WebView) findViewById(R.id.share_web_view);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_inputfile));

        // Multiple windows and automatic window opening must both be on, or the window.open at the
        // end of onCreate would not reach onCreateWindow.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String userAgentString = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgentString + " " + AppConfig.emptyValue2);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning the superclass result lets the WebView load web links itself. Other
                // schemes such as intent or market links are sent to another app, and true stops
                // the WebView from trying to load them.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        ShareActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(ShareActivity.this, R.string.msg_install_app, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Each call builds a fresh popup and points popupWebView at it, so back handling
                // always works on the newest popup.
                popupWebView = new WebView(ShareActivity.this);

                popupWebView.getSettings().setAllowFileAccess(true);
                popupWebView.getSettings().setDatabaseEnabled(true);
                popupWebView.getSettings().setJavaScriptEnabled(true);
                popupWebView.getSettings().setDomStorageEnabled(true);
                popupWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);

                popupWebView.getSettings().setSupportMultipleWindows(true);
                popupWebView.getSettings().setUseWideViewPort(true);

                popupWebView.getSettings().setBuiltInZoomControls(true);
                popupWebView.getSettings().setDisplayZoomControls(false);
                popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                popupWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        ShareActivity.this.finish();
                    }

                    @Override
                    public void onProgressChanged(WebView view, int progress) {

                        // The popup's page progress drives the shared progress bar, and the
                        // popup's WebViewClient below shows the bar on page start and hides it on
                        // page finish.
                        progressBar.setProgress(progress);
                    }
                });

                popupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                            return super.shouldOverrideUrlLoading(view, url);
                        } else {
                            try {
                                ShareActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(ShareActivity.this, R.string.msg_install_app, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(ProgressBar.INVISIBLE);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                    }
                });

                // The transport must get the popup before sendToTarget. Sending the message then
                // gives the new window to the page, and returning true tells the WebView a window
                // was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                webView.setVisibility(View.GONE);

                ((FrameLayout) findViewById(R.id.button_area)).addView(popupWebView);
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();

                return true;
            }

        });

        webView.loadUrl("javascript:window.open(" + toJsStringLiteral(String.valueOf(shareUrl)) + ")");
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.append('\'').toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // For the "delivery" type, any key finishes the activity, and the event still goes on
            // to the superclass.
            if (shareType != null && shareType.equals("delivery")) {
                this.finish();
            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back steps back through the popup's history while it has any. If no popup
                    // has been created yet, popupWebView is null, the exception lands in the catch
                    // and the activity finishes.
                    if (popupWebView.canGoBack()) {
                        popupWebView.goBack();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
