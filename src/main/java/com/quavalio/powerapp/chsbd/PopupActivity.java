/*
 * Popup screen without a title bar that loads AppConfig.adUrl followed by AppConfig.homeHost into
 * a WebView with JavaScript and DOM storage enabled. OK returns RESULT_OK with an end=Y extra to
 * the caller and finishes, while Close just finishes. JavaScript alerts go through AppUtil's
 * custom dialog and confirms through a standard AlertDialog. Links containing click.html leave the
 * popup for an external app.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppConfig;
import app.common.AppUtil;
import app.common.AppUtil.LogLevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

@SuppressLint("NewApi")
public class PopupActivity extends Activity implements OnClickListener {

    private WebView webView;
    private Button okButton;
    private Button closeButton;

    /**
     * True from the moment a JavaScript alert is shown until its Linear_one click confirms it.
     */
    private boolean dialogShowing = false;
    private Dialog alertDialog = null;
    private String message = null;
    private JsResult pendingResult = null;
    private OnClickListener dialogClickListener = null;

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        // The returned intent only carries end=Y back to the activity that started this one for a
        // result; nothing is launched from it.
        case R.id.ok_button:
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("end", "Y");
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.close_button:
            finish();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the popup window do not close it.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_popup);

        webView = (WebView) findViewById(R.id.popup_webview);
        okButton = (Button) findViewById(R.id.ok_button);
        closeButton = (Button) findViewById(R.id.close_button);

        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(AppUtil.getString(this, R.string.popup_title));
        okButton.setText(AppUtil.getString(this, R.string.dialog_btn_ok));
        closeButton.setText(AppUtil.getString(this, R.string.dialog_btn_close));

        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        // The page is fetched from the network on each load, and text zoom is fixed at 100% so the
        // system font size does not rescale it.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // With multiple windows off, links that ask for a new window load in this same WebView.
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setTextZoom(100);

        webView.setWebViewClient(new UrlWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)	{
				dialogClickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
								switch (v.getId()){
								case R.id.Linear_one:
										AppUtil.dismissAlertDialog();

										result.confirm();
										dialogShowing = false;
									break;
								}
						}
				};
				// --------------
				PopupActivity.this.message = message;
				// --------------
				alertDialog = AppUtil.createAlertDialog(PopupActivity.this, PopupActivity.this.message, dialogClickListener, true);

				dialogShowing = true;
				alertDialog.show();
			
				return true;		
		}

		    @Override
		    public boolean onJsConfirm(WebView view, String url, String message,
		    		final JsResult result) {
		        // Because the dialog is non-cancelable, back cannot dismiss it, so the page always
		        // gets an answer: OK confirms and Cancel cancels.
		        new AlertDialog.Builder(PopupActivity.this)
		                .setMessage(message)
		                .setPositiveButton(android.R.string.ok,
		                        new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                                result.confirm();
		                            }
		                        })
		                .setNegativeButton(android.R.string.cancel,
		                        new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                                result.cancel();
		                            }
		                        })
		                .setCancelable(false)
		                .create()
		                .show();

		        return true;
		    }
        });

        // adUrl and homeHost are joined as plain strings with no separator added.
        webView.loadUrl(AppConfig.adUrl + AppConfig.homeHost);
    }

    private class UrlWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            AppUtil.log(LogLevel.ERROR, "onPageFinished : " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AppUtil.log(LogLevel.ERROR, "onPageStarted : " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtil.log(LogLevel.ERROR, "shouldOverrideUrlLoading : " + url);
            // A URL containing click.html anywhere is sent to an external ACTION_VIEW handler, and
            // returning true stops the WebView from loading it. Every other URL follows the
            // default behaviour and loads in the popup.
            if (url.contains("click.html")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                PopupActivity.this.startActivity(intent);

                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

}
