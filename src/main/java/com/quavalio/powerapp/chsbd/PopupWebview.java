/*
 * In-app browser screen that shows the mTitle extra as its heading, hides the shared nav title,
 * and loads the mUrl extra into a WebView that keeps every link inside itself. JavaScript alert
 * and confirm calls are answered through AppUtil's custom dialogs, and the page waits until a
 * dialog button confirms or cancels. Fullscreen video is shown by moving the video view into a
 * black, touch-consuming container over the window's decor view. hideCustomView takes that
 * container down, and back first ends fullscreen before leaving the activity.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupWebview extends Activity implements OnClickListener {

	private WebView webView;
	private TextView titleView;
	private LinearLayout closeLayout;
	
	/**
	 * True while a JavaScript alert awaits its Linear_one click.
	 */
	private boolean dialogShowing = false;
	private Dialog dialog = null;
	private String message = null;
	private JsResult pendingResult = null;
	private OnClickListener clickListener = null;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_button:
			finish();
			break;
		}
	}

	/**
	 * Container for fullscreen video: it is black and consumes every touch that reaches it, so
	 * taps do not fall through to the WebView below.
	 */
	private static class TouchBlockingFrameLayout extends FrameLayout {
	    public TouchBlockingFrameLayout(Context context) {
	        super(context);
	        setBackgroundColor(context.getResources().getColor(android.R.color.black));
	    }
	 
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        return true;
	    }
	}
	
	/** 전체화면 View */
	private View customView;
	
	/** 전체화면으로 변경시 컨텐츠가 rendering 되는 곳 */
	private FrameLayout fullscreenContainer;
	
	/** 전체화면 종료시 call back에 전달할 객체 */
	private CustomViewCallback customViewCallback;
	
	/** 동영상 플레이시 뜨는 loading view */
	private View loadingView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_webview);
		
		Intent intent = getIntent();
		// Both extras are read from the extras bundle, so the intent must carry one.
		String title = intent.getExtras().getString("mTitle");
		String url = intent.getExtras().getString("mUrl");
						
		webView = (WebView) findViewById(R.id.webview_content);
		webView.loadUrl(url);
		
		TextView navTitle = (TextView)findViewById(R.id.nav_title);
		navTitle.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.popup_webview_title);
		titleView.setText(title);
		
		closeLayout = (LinearLayout) findViewById(R.id.back_button);
		closeLayout.setOnClickListener(this);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportMultipleWindows(true);
		
		webView.setWebViewClient(new InPageWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Returning true keeps the page paused until the Linear_one view of AppUtil's
				// alert dialog dismisses it and confirms the result.
				clickListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
								switch(v.getId()) {
								case R.id.Linear_one:
										AppUtil.dismissAlertDialog();	
										
										result.confirm();						
										dialogShowing = false;
										break;
								}
						}
				};
				// ---------------------------------------
				PopupWebview.this.message = message;
								
				dialog = AppUtil.createAlertDialog(PopupWebview.this, PopupWebview.this.message, clickListener, true);
			
				dialogShowing = true;
				dialog.show();
							
				return true;		
			}
				
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

				// Linear_ok confirms and Linear_two cancels, each after dismissing AppUtil's
				// confirm dialog; other view ids are ignored.
				OnClickListener confirmListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.Linear_two:
							AppUtil.dismissConfirmDialog();
							result.cancel();
							break;
						case R.id.Linear_ok:
							AppUtil.dismissConfirmDialog();
							result.confirm();
							break;
						}
					}
				};
												
				AppUtil.createConfirmDialog(PopupWebview.this, message, confirmListener, true).show();
			
		        return true;
		    }
		
			@Override
			public View getVideoLoadingProgressView() {  
                // The loading view is inflated on the first request and reused afterwards.
                if (loadingView == null) {  
                    LayoutInflater inflater = LayoutInflater.from(PopupWebview.this);  
                    loadingView = inflater.inflate(R.layout.video_loading_progress, null);  
                }  
                return loadingView;  
            }
			
			/** 웹페이지 전체화면으로 만들기 */
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
					
				// Only one fullscreen view is allowed; a second request is refused at once through
				// its own callback.
				if (customView != null) {
			        callback.onCustomViewHidden();
			        return;
			    }
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				        ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				
			    // The decor view is used as a FrameLayout so the container covers the whole window
			    // at MATCH_PARENT size, above the layout set in onCreate.
			    FrameLayout decor = (FrameLayout) getWindow().getDecorView();
			    fullscreenContainer = new TouchBlockingFrameLayout(PopupWebview.this);
			    fullscreenContainer.addView(view, lp);
			    decor.addView(fullscreenContainer, lp);
			    // These two fields mark fullscreen as active; hideCustomView and onBackPressed key
			    // off them.
			    customView = view;
			    customViewCallback = callback;
			}
			
			// Full 비디오 플레이 중단
			@Override  
			public void onHideCustomView() {  
			    hideCustomView();  
			}
		});
		
		// This load runs with the settings and both clients already attached, unlike the earlier
		// loadUrl call.
		webView.loadUrl(url);
	}

	// callback이 있다면 웹뷰의 전체화면을 종료 만약 callback이 없다면 기본 동작대로 back 버튼 동작
	@Override  
	public void onBackPressed() {  
		if (customViewCallback != null) {  
			hideCustomView();  
		} else {  
			super.onBackPressed();  
		}  
	}
	
	/** 전체화면 종료 */
	private void hideCustomView() {
		// When no fullscreen view is shown, a repeated hide returns here.
		if (customView == null) {
		    return;
		}
			 
		FrameLayout decor = (FrameLayout) getWindow().getDecorView();
		decor.removeView(fullscreenContainer);
		fullscreenContainer = null;
		customView = null;
		// The WebView is told the view is gone after the container leaves the decor. The callback
		// is cleared last so onBackPressed returns to normal back handling.
		customViewCallback.onCustomViewHidden();
		customViewCallback = null;
	}
	
	private class InPageWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Every navigation, link taps included, reloads in this same WebView and is never
			// handed to another app.
			view.loadUrl(url);
			return true;
		}
		
	}
}
