/*
 * Controls navigation for the activity's child web view. When a page finishes, it injects script
 * that rewires popup-close links to the app's JavaScript bridge and hides the camera icon. When a
 * page starts, unless the activity is already in a load-error state, it shows the network error
 * page when offline and hands app-link, store, telephony and intent URLs to other apps or their
 * store pages. Otherwise it shows the camera icon and lets the load continue.
 * shouldOverrideUrlLoading redirects two kinds of app URLs before they load, and
 * parseBrowsableIntent turns intent URLs into launchable Intents for both paths.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppUtil;
import app.common.AppUtil.LogLevel;
import com.quavalio.powerapp.chsbd.MainActivity.ChromeClient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URISyntaxException;

class ChildWebViewClient extends WebViewClient {
	/**
	 * Every view lookup and app launch below goes through this client's mainActivity.
	 */
	final ChromeClient baseClient;

	ChildWebViewClient(ChromeClient baseClient) {
		this.baseClient = baseClient;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		AppUtil.log(LogLevel.ERROR, "mChildWebView onPageFinish : "+url);
		// Each anchor whose href is exactly javascript:popup_close(); is rewritten to call
		// window.android.closeWindow(), so that link closes the popup through the app's bridge
		// instead of the page's function.
		AppUtil.evaluateJavascript(MainActivity.getChildWebView(baseClient.mainActivity), "javascript:aTagArr = document.getElementsByTagName(\"a\");for(var i = 0; i < aTagArr.length; i++){var hrefValue =aTagArr[i].href;if(hrefValue==\"javascript:popup_close();\"){aTagArr[i].href=\"javascript:window.android.closeWindow();\"}}", MainActivity.getScriptCallback(baseClient.mainActivity));
		if (MainActivity.getCameraIcon(baseClient.mainActivity)!=null) {
			// The camera icon is hidden on finish and shown again in onPageStarted for ordinary
			// pages.
			MainActivity.getCameraIcon(baseClient.mainActivity).setVisibility(View.GONE);
		}
		
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Runs on every page start, before the error-state and network checks.
		MainActivity.bridgeShopPagesOnly(baseClient.mainActivity, view, url);
		// While the activity already reports a load error, all routing below is skipped,
		// super.onPageStarted included.
		if (!MainActivity.isLoadError(baseClient.mainActivity)) {
			// no network connection: remember the URL and show the error page
			if (!AppUtil.isNetworkAvailable(baseClient.mainActivity)) {
				MainActivity.setErrorUrl(baseClient.mainActivity, url);
				MainActivity.showNetworkError(baseClient.mainActivity, view);
			} else {
				// Naver Share Webview Opening Control
				if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {
					// The child view stops and is reset before the parsed intent is handed off; a
					// missing target app gives the install toast, and a bad URI only a stack
					// trace.
					MainActivity.getChildWebView(baseClient.mainActivity).stopLoading();
					MainActivity.getChildWebView(baseClient.mainActivity).resetView();
	
					Intent intent;
					try {
						intent = parseBrowsableIntent(url);
						baseClient.mainActivity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(baseClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				} else if (url.startsWith("naversearchapp://addshortcut")) {
					// Same hand-off for the plain shortcut scheme, except that a missing app is
					// only logged.
					MainActivity.getChildWebView(baseClient.mainActivity).stopLoading();
					MainActivity.getChildWebView(baseClient.mainActivity).resetView();
					Intent intent;
		
					try {
						intent = parseBrowsableIntent(url);
						baseClient.mainActivity.startActivity(intent);
		
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
		
				else if (url.contains("com.kakao.story")
						|| url.contains("kakaolink://send")
						|| url.contains("intent://plusfriend")
						|| url.contains("storylink://posting")
						|| url.contains("kakaostory://")
						|| url.startsWith("market://details?id=")) {
					AppUtil.log(LogLevel.ERROR, "mChildWebView onPageStarted : "+url);
					// Loading always stops for this group of app URLs, and none of them reach the
					// camera icon or super.onPageStarted.
					MainActivity.getChildWebView(baseClient.mainActivity).stopLoading();
					
					if (url.startsWith("market://details?id=")) {
						// Store URLs open directly as ACTION_VIEW; if no app handles them, the
						// failure is only logged.
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			            marketIntent.setData(Uri.parse(url));
			            try {
			                baseClient.mainActivity.startActivity(marketIntent);
			            } catch (ActivityNotFoundException e) {
			                e.printStackTrace();
			            }
					} 
					else {
						// Only the intent:-prefixed forms are parsed as intents here; other
						// matches of the group fall to the package lookup below.
						if (url.startsWith("intent:kakaolink://send")) {
							Intent kakaoIntent;
				
							try {
								kakaoIntent = parseBrowsableIntent(url);
								baseClient.mainActivity.startActivity(kakaoIntent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(baseClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
				
						} else if (url.startsWith("intent:storylink://posting")) {
							Intent kakaoIntent;
				
							try {
								kakaoIntent = parseBrowsableIntent(url);
								baseClient.mainActivity.startActivity(kakaoIntent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(baseClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
				
						} else {
							// other intent URLs: open the app, or its store page
							Intent intent;
							String targetPackage = null;
				
							try {
								// The package named inside the intent URL decides the path: a
								// non-null launch intent from PackageManager means that app is
								// installed.
								targetPackage = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage();
								
								// Check whether the target app is installed
								PackageManager packageManager = baseClient.mainActivity.getPackageManager();
								Intent i = packageManager.getLaunchIntentForPackage(targetPackage);
							
								if (i != null) {
									// app installed
									intent = parseBrowsableIntent(url);
								} else {
									// app not installed: store page
									intent = new Intent(Intent.ACTION_VIEW);
									// The store URL is built before the null check, but a null
									// package returns at the check below before the URL is used.
									intent.setData(Uri.parse("market://details?id=" + targetPackage));
									
									if (targetPackage==null) {
										MainActivity.getSubWebView(baseClient.mainActivity).stopLoading();
										Toast.makeText(baseClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
										return;
									}
									
									// For these four packages no store page is opened; the user
									// sees only the install toast.
									if (targetPackage.equals("com.kakao.talk")
											|| targetPackage.equals("com.kakao.story")
											|| targetPackage.equals("jp.naver.line.android")
											|| targetPackage.equals("com.nhn.android.band")) 
									{
										MainActivity.getChildWebView(baseClient.mainActivity).stopLoading();
										Toast.makeText(baseClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
										return;
									}
								}
							
								// Launches either the parsed browsable intent or the store intent,
								// depending on the branch taken above.
								baseClient.mainActivity.startActivity(intent);
				
							} catch (URISyntaxException e) {
								e.printStackTrace();
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
				
								if (targetPackage==null) {
									int endIdx = url.length();
									int startIdx = url.indexOf("package=");
									String middleStr = url.substring(startIdx + 8, endIdx);
									int lastIdx = middleStr.indexOf(";");
									targetPackage = middleStr.substring(0, lastIdx);
									
									if (targetPackage.equals("com.kakao.talk")
											|| targetPackage.equals("com.kakao.story")
											|| targetPackage.equals("jp.naver.line.android")
											|| targetPackage.equals("com.nhn.android.band")) 
									{
										MainActivity.getChildWebView(baseClient.mainActivity).stopLoading();
										Toast.makeText(baseClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
										return;
									}                                 
								}
								
								// After an ActivityNotFoundException, falls back to the store page
								// for the package.
								Intent intent2 = new Intent(Intent.ACTION_VIEW);
								intent2.setData(Uri.parse("market://details?id=" + targetPackage));
								baseClient.mainActivity.startActivity(intent2);
							}
						}
					}
				}
				else {
					if (url.contains("youtube.com")) {
						// open YouTube links in the YouTube app
						MainActivity.getChildWebView(baseClient.mainActivity).stopLoading();
						// The intent is pinned to one app package so only that app takes the link,
						// and the child view is reset after the launch.
						Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
						youtubeIntent.setData(Uri.parse(url));
						youtubeIntent.setPackage("com.google.android.youtube");
						baseClient.mainActivity.startActivity(youtubeIntent);
						MainActivity.getChildWebView(baseClient.mainActivity).resetView();
					} else if (url.startsWith("intent://")) {
						MainActivity.getChildWebView(baseClient.mainActivity).stopLoading();
						try {
							Intent intent = parseBrowsableIntent(url);
							baseClient.mainActivity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// app not installed: open its store page
							if (url.contains("com.hanaskcard.paycla")) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.hanaskcard.paycla"));
								baseClient.mainActivity.startActivity(marketIntent);
							} else if (url.contains("com.skp.android.paypin")) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.skp.android.paypin"));
								baseClient.mainActivity.startActivity(marketIntent);
							} else if (url.indexOf("intent://citispayapp") > -1) {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.citibank.cardapp"));
								baseClient.mainActivity.startActivity(marketIntent);
							} else {
								try {
									// If parsing fails or the intent names no package, the parse
									// or the equals call throws into the catch below, which stops
									// loading and shows the install toast.
									Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
									Intent marketIntent = new Intent(Intent.ACTION_VIEW);
									if (parsedIntent.getPackage().equals("com.kakao.talk")
											|| parsedIntent.getPackage().equals("com.kakao.story")
											|| parsedIntent.getPackage().equals("jp.naver.line.android")
											|| parsedIntent.getPackage().equals("com.nhn.android.band"))
									{
										MainActivity.getChildWebView(baseClient.mainActivity).stopLoading();
										Toast.makeText(baseClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
										return;
									}
									marketIntent.setData(Uri.parse("market://details?id=" + parsedIntent.getPackage()));
									baseClient.mainActivity.startActivity(marketIntent);
								} catch (Exception e1) {
									e1.printStackTrace();
									MainActivity.getChildWebView(baseClient.mainActivity).stopLoading();
									Toast.makeText(baseClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
									return;
								}
							}
							e.printStackTrace();
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						return;
					}
				
					//tel, sms, mms link
					if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
					     // These schemes go to whichever app handles them, but the method then
					     // continues below, showing the camera icon and calling
					     // super.onPageStarted for the same URL.
					     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						 try {
							 baseClient.mainActivity.startActivity(intent);
						 } catch (ActivityNotFoundException e) {
							 Toast.makeText(baseClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
						 }
					}    
					AppUtil.log(LogLevel.ERROR, "mChildWebView onPageStarted : "+url);
					if (MainActivity.getCameraIcon(baseClient.mainActivity)!=null) {
						MainActivity.getCameraIcon(baseClient.mainActivity).setVisibility(View.VISIBLE);
					}
					
					// Only URLs that matched none of the branches above, plus telephony links,
					// reach the default handling.
					super.onPageStarted(view, url, favicon);
					
				}
			}
		}
		
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Uses the same guard as onPageStarted: the error page shows only when not already in
		// error and the device is offline. Unlike onPageStarted, it does not record the failing
		// URL.
		if (!MainActivity.isLoadError(baseClient.mainActivity)) {
			if (!AppUtil.isNetworkAvailable(baseClient.mainActivity)) {
				MainActivity.showNetworkError(baseClient.mainActivity, view);
			}
		}
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    	String url = request.getUrl().toString();
    	
    	AppUtil.log(LogLevel.DEBUG, "@@@ mChildWebView shouldOverrideUrlLoading url = " + url);
    	if (url.startsWith("fb://")) {
    		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
    		try {
    			baseClient.mainActivity.startActivity(intent);
    		} catch(ActivityNotFoundException e) {
    		}
    		return true;
    	}
    	else if (url.startsWith("intent:") && url.contains("kakao")) {
    		// Intent URLs with this substring are launched as browsable intents, and returning
    		// true keeps the WebView from loading them.
    		Intent intent = null;
    		try {
                intent = parseBrowsableIntent(url);
                baseClient.mainActivity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                if(intent == null) return false;
                String packageName = intent.getPackage();
                // When the target app is missing and the intent names a package, that package's
                // store page opens.
                if (packageName != null) {
                	baseClient.mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                	return true;
                }
                else {
                	try {
                		Intent intent2 = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                		// With no package, an action containing the same substring sends the view
                		// to the intent's browser_fallback_url extra instead.
                		if (intent2.getAction().contains("kakao")) {
                			view.loadUrl(intent2.getStringExtra("browser_fallback_url"));
                			return true;
                		}
					} catch (Exception ex) {
						ex.printStackTrace();
						return false;
					}
                }
                // Returning false here or in the catches lets the WebView try the original URL
                // itself.
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
    	}
    	else {
    		// All other URLs get the default WebViewClient handling.
    		return super.shouldOverrideUrlLoading(view, request);
    	}
    }

	private static Intent parseBrowsableIntent(String url) throws URISyntaxException {
		// The BROWSABLE category is added and the component and selector are cleared. The launch
		// therefore resolves by action, data and category to an activity accepting browsable
		// intents, not to a component the URL names. A malformed URL throws URISyntaxException to
		// the caller.
		Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		return intent;
	}
}
