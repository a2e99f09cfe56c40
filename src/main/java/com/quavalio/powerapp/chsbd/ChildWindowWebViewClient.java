package com.quavalio.powerapp.chsbd;

import app.common.AppUtil;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URISyntaxException;

class ChildWindowWebViewClient extends WebViewClient {

    /**
     * The link back to the window's chrome client; every MainActivity accessor below is called
     * with childWindowClient.chromeClient.mainActivity.
     */
    final ChildWindowChromeClient childWindowClient;

    ChildWindowWebViewClient(ChildWindowChromeClient childWindowClient) {
        this.childWindowClient = childWindowClient;
    }

    /**
     * Turns an intent: URI into an Intent limited to browsable activities. The BROWSABLE category
     * is added and any component or selector from the URI is cleared, so the system picks the
     * target by action, data and package only. Throws URISyntaxException when the URI cannot be
     * parsed.
     */
    private static Intent parseBrowsableIntent(String url) throws URISyntaxException {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AppUtil.log(AppUtil.LogLevel.ERROR, "mChildWebView onPageFinish : " + url);

        // point popup_close() links at the native closeWindow bridge
        String popupCloseJs = "javascript:aTagArr = document.getElementsByTagName(\"a\");" +
            "for(var i = 0; i < aTagArr.length; i++){var hrefValue =aTagArr[i].href;if(hrefValue==\"javascript:popup_close();\"){aTagArr[i].href=\"javascript:window.android.closeWindow();\"}}";

        // The script runs on the sub WebView, not on the view argument. It matches the href
        // exactly, so only anchors already in the page whose href is precisely
        // javascript:popup_close(); are rewritten.
        AppUtil.evaluateJavascript(MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity), popupCloseJs, MainActivity.getScriptCallback(childWindowClient.chromeClient.mainActivity));

        // camera
        if (MainActivity.getCameraIcon(childWindowClient.chromeClient.mainActivity) != null) {
            // Hidden once a page has finished; onPageStarted shows it again on the next load.
            MainActivity.getCameraIcon(childWindowClient.chromeClient.mainActivity).setVisibility(View.GONE);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // Called before every check, so it also runs for URLs that the branches below stop and
        // hand to other apps.
        MainActivity.bridgeShopPagesOnly(childWindowClient.chromeClient.mainActivity, view, url);

        // While the activity is in its load error state nothing below runs, not even
        // super.onPageStarted.
        if (MainActivity.isLoadError(childWindowClient.chromeClient.mainActivity)) {
            return;
        }

        // no network: show the network error screen
        if (!AppUtil.isNetworkAvailable(childWindowClient.chromeClient.mainActivity)) {
            // The failing URL is stored before the error screen is shown.
            MainActivity.setErrorUrl(childWindowClient.chromeClient.mainActivity, url);
            MainActivity.showNetworkError(childWindowClient.chromeClient.mainActivity, view);
            return;
        }
        // intent://addshortcut for naversearchapp
        if (url.startsWith("intent://addshortcut") && url.contains("naversearchapp")) {
            // The load is stopped and the window is reset to about:blank before the shortcut
            // intent starts, so the window does not stay on the intent URL.
            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).resetView();
            try {
                Intent intent = parseBrowsableIntent(url);
                childWindowClient.chromeClient.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException nfe) {
                // No app can take the shortcut intent, so the install message is shown.
                Toast.makeText(childWindowClient.chromeClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return;
        }
        // naversearchapp://addshortcut
        if (url.startsWith("naversearchapp://addshortcut")) {
            // The same hand-off for the direct naversearchapp scheme, except that a missing app is
            // only printed, with no toast.
            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).resetView();
            try {
                Intent intent = parseBrowsableIntent(url);
                childWindowClient.chromeClient.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException nfe) {
                nfe.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return;
        }

        if (url.contains("com.kakao.story") || url.contains("kakaolink://send") || url.contains("intent://plusfriend") || url.contains("storylink://posting") || url.contains("kakaostory://") || url.startsWith("market://details?id=")) {
            AppUtil.log(AppUtil.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);
            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
            if (url.startsWith("market://details?id=")) {
                // Store links open directly; when no app takes them, the failure is only printed.
                Intent launchIntent = new Intent(
                    Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(url));
                try {
                    childWindowClient.chromeClient.mainActivity.startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("intent:kakaolink://send")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    childWindowClient.chromeClient.mainActivity.startActivity(intent);
                } //Activity 없을 경우
                catch (ActivityNotFoundException nfe) {
                    Toast.makeText(childWindowClient.chromeClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("intent:storylink://posting")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    childWindowClient.chromeClient.mainActivity.startActivity(intent);
                } //Activity 없을 경우
                catch (ActivityNotFoundException nfe) {
                    Toast.makeText(childWindowClient.chromeClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                // Declared outside the try so that the ActivityNotFoundException handler can see
                // whether parsing already found a package.
                String packageName = null;
                try {
                    packageName = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage();
                    Intent intent;
                    // An installed target is launched through the browsable intent. Otherwise the
                    // intent is swapped for a view of the target's store page.
                    if (childWindowClient.chromeClient.mainActivity.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                        intent = parseBrowsableIntent(url);
                    } else {
                        //설치되어있지 않다면
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        // Checked after the market URI is built, so a URL without a package shows
                        // the install toast instead of opening a store page.
                        if (packageName == null) {
                            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
                            Toast.makeText(childWindowClient.chromeClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // For these messaging apps no store page is opened; the load stops and the
                        // install toast is shown.
                        if (packageName.equals("com.kakao.talk") || packageName.equals("com.kakao.story") || packageName.equals("jp.naver.line.android") || packageName.equals("com.nhn.android.band")) {
                            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
                            Toast.makeText(childWindowClient.chromeClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    childWindowClient.chromeClient.mainActivity.startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException ane) {
                    ane.printStackTrace();

                    // Starting the intent failed. When parsing gave no package, it is cut from the
                    // URL between package= and the next semicolon. For example,
                    // ...;package=com.kakao.talk;end gives com.kakao.talk, which takes the toast
                    // branch below.
                    if (packageName == null) {
                        int startIdx = url.indexOf("package=");
                        int endIdx = url.length();
                        packageName = url.substring(startIdx + 8, endIdx);
                        int last_idx = packageName.indexOf(";");
                        packageName = packageName.substring(0, last_idx);

                        if (packageName.equals("com.kakao.talk") || packageName.equals("com.kakao.story") || packageName.equals("jp.naver.line.android") || packageName.equals("com.nhn.android.band")) {
                            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
                            Toast.makeText(childWindowClient.chromeClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Any other package ends on its store page.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    childWindowClient.chromeClient.mainActivity.startActivity(intent);
                }
            }
            return;
        } else if (url.contains("youtube.com")) {
            // YouTube links are opened in the YouTube app, and the window is then reset to
            // about:blank. No return follows, so the method goes on to log, show the camera icon
            // and call super.
            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setPackage("com.google.android.youtube");
            childWindowClient.chromeClient.mainActivity.startActivity(intent);
            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).resetView();
        } else if (url.startsWith("intent://")) {
            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
            try {
                Intent intent = parseBrowsableIntent(url);
                childWindowClient.chromeClient.mainActivity.startActivity(intent);
            } //Activity 없을 경우 처리
            catch (ActivityNotFoundException nfe) {
                // When no app takes it, three payment apps are matched by URL text and sent to
                // fixed store pages; citispayapp maps to the store page for com.citibank.cardapp.
                if (url.contains("com.hanaskcard.paycla")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hanaskcard.paycla"));
                    childWindowClient.chromeClient.mainActivity.startActivity(intent);
                } else if (url.contains("com.skp.android.paypin")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin"));
                    childWindowClient.chromeClient.mainActivity.startActivity(intent);
                } else if (url.indexOf("intent://citispayapp") > -1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.citibank.cardapp"));
                    childWindowClient.chromeClient.mainActivity.startActivity(intent);
                } else {
                    try {
                        // Every other URL uses the package from the URI for the store page. A URI
                        // without a package throws at equals, and that, like any failure here,
                        // ends in the install toast.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        String packageName = intent.getPackage();
                        if (packageName.equals("com.kakao.talk") || packageName.equals("com.kakao.story") || packageName.equals("jp.naver.line.android") || packageName.equals("com.nhn.android.band")) {
                            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
                            Toast.makeText(childWindowClient.chromeClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
                            return;
                        }
                        marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                        childWindowClient.chromeClient.mainActivity.startActivity(marketIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).stopLoading();
                        Toast.makeText(childWindowClient.chromeClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Reached only after a store page was opened, because the toast paths above return
                // first.
                nfe.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return;
        }
        // Phone, SMS and MMS links go to the system handler, and a missing handler shows the
        // install toast. No return follows, so the load then goes on to super.
        if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") ||
            url.startsWith("mms:") || url.startsWith("mmsto:")) {
            Intent intent = new Intent(
                Intent.ACTION_VIEW, Uri.parse(url));
            try {
                childWindowClient.chromeClient.mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(childWindowClient.chromeClient.mainActivity, AppUtil.getString(MainActivity.getAppContext(), R.string.msg_install_app), Toast.LENGTH_LONG).show();
            }
        }

        AppUtil.log(AppUtil.LogLevel.ERROR, "mChildWebView onPageStarted : " + url);

        // camera
        if (MainActivity.getCameraIcon(childWindowClient.chromeClient.mainActivity) != null) {
            // Shown at the start of each load that gets this far; onPageFinished hides it again.
            MainActivity.getCameraIcon(childWindowClient.chromeClient.mainActivity).setVisibility(View.VISIBLE);
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // super is called first, before the load error and network checks.
        super.onReceivedError(view, errorCode, description, failingUrl);

        // Already in the load error state, so no second error screen is shown.
        if (MainActivity.isLoadError(childWindowClient.chromeClient.mainActivity)) {
            return;
        }

        // no network: show the network error screen
        if (!AppUtil.isNetworkAvailable(childWindowClient.chromeClient.mainActivity)) {
            // With the network up, nothing is done beyond the super call.
            MainActivity.showNetworkError(childWindowClient.chromeClient.mainActivity, view);
            return;
        }
    }
}
