/*
 * Runs the shop's web site in a WebView and links it to the device: it waits for ConfigLoadTask to
 * report through StatusHandler, then builds the slide drawer and loads the start page. When a page
 * opens a window, ChromeClient.onCreateWindow builds a child WebView, hides the main one and hands
 * the new view back to WebView; back presses and the page's closeWindow act on whichever window is
 * on top. Work done outside the WebView (file and camera pickers, image upload, menu screens)
 * returns through onActivityResult, keyed by request code, to callbacks stored in fields
 * beforehand. Static accessors let the static nested chrome client and dialog listeners reach the
 * activity's private state.
 */
package com.quavalio.powerapp.chsbd;

import analytics.AnalyticsBridge;

import app.common.ActivityHelper;
import app.common.AlarmSyncTask;
import app.common.AppConfig;
import app.common.AppState;
import app.common.AppUtil;
import app.common.ConfigLoadTask;
import app.common.ImageUploader;
import app.common.MenuConfig;
import app.common.MessageDialog;
import app.common.NotiAgreeDialog;
import app.common.PrefStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quavalio.powerapp.chsbd.util.FullDrawerLayout;
import com.quavalio.powerapp.chsbd.util.HALFDrawerLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ui.bookmark.BookMarkDialog;

/**
 * The main screen: the shop's web site in the static webView, with the child window (window.open
 * from the shop) and the sub window (window.open from the child) laid over it in fragmentWeb.
 */
public class MainActivity extends Activity {

    public static long introStartTime;
    /**
     * One static reference shared by the static helpers, the handlers and AppState; each onCreate
     * overwrites it with the new activity's view.
     */
    public static WebView webView;
    /**
     * Written by onJsAlert just before showAlertDialog reads them, so a second alert that arrives
     * before the first is answered replaces both values.
     */
    static String dialogMessage;
    static JsResult alertJsResult;
    /**
     * Set first in onCreate; loadAlarmState and saveAlertPopupState read preferences through it,
     * so they only work after an onCreate has run.
     */
    private static Context appContext;

    /**
     * Kept between the geolocation prompt and the tap on one of its buttons, which ConfirmListener
     * or CancelListener answers with these two values.
     */
    GeolocationPermissions.Callback geoCallback;
    String geolocationOrigin;

    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;
    private View cameraIcon;
    private View badgeIcon;
    private String popupUrl;
    private ActivityHelper childWebView;
    private ActivityHelper subWebView;
    /**
     * Together with subWindowOpen, decides which view topWindow returns; both are changed only
     * through the static setters below.
     */
    private boolean childWindowOpen;
    private boolean subWindowOpen;
    /**
     * Set by showNetworkError and cleared only when a tap on the error screen finds the network
     * available again.
     */
    private boolean loadError;
    private String errorUrl;
    private String confirmMessage;
    private JsResult confirmJsResult;
    /**
     * Each pending picker callback is handed exactly one answer in onActivityResult and then set
     * to null, so a later result with the same code is ignored.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;
    private Uri cameraImageUri;
    private UploadState uploadState;
    /**
     * Set by uploadImage and used after the image picker returns (request 10002); uploadScript
     * names the page function that FileUploadHandler calls with the server's answer.
     */
    private ImageUploader imageUploader;
    private String uploadScript;
    /**
     * Custom drawer entries in the same order as their names after the fixed entries, so openMenu
     * can index this list with position - MENU_SCREENS.length.
     */
    private final List<MenuConfig.MenuItem> customMenus = new ArrayList<MenuConfig.MenuItem>();
    private final ValueCallback<String> scriptCallback = value -> AppUtil.log(AppUtil.LogLevel.DEBUG, "script result : " + value);

    public enum UploadState { FILE_UPLOAD, COMPLETE }

    /**
     * Stored in preferences by name and read back with valueOf, so the stored string must be one
     * of these two names.
     */
    public enum AlimPopupState { ALIM_ON_ALERTPOPUP_OPEN, DEFAULT }

    public static class SessionEventHandler {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before anything that reaches the static preference helpers, which rely on
        // appContext.
        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Runs after the main settings above, appending the shared user-agent suffix.
        configureWebView(this, webView);
        webView.setWebChromeClient(new ChromeClient(this, this));
        webView.setWebViewClient(new WebViewClient() {
            // links that aren't web pages go to the apps that take them
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets http and https pages load inside the WebView itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                try {
                    // intent: URLs are parsed as full intents; every other scheme (tel:, mailto:
                    // and so on) is sent as ACTION_VIEW to whichever app handles it.
                    startActivity(url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // Returning true stops the WebView from trying to load the non-web URL itself.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error screen appears only when the device is offline; other load errors are
                // left to the WebView's own error page.
                if (!AppUtil.isNetworkAvailable(MainActivity.this)) {
                    setErrorUrl(MainActivity.this, failingUrl);
                    showNetworkError(MainActivity.this, view);
                }
            }
        });
        // The main view gets both bridges whatever page it shows, so the start page can call
        // window.android at once.
        webView.addJavascriptInterface(new AndroidInterface(), "android");
        webView.addJavascriptInterface(new AnalyticsBridge(this), "AnalyticsWebInterface");
        AppState.getInstance().setWebView(webView);

        // The task reports through StatusHandler: message 1 builds the drawer and message 0 loads
        // the shop.
        new ConfigLoadTask(this, (ImageView) findViewById(R.id.intro_image), new StatusHandler(), AppConfig.serverStatus).execute(new String[0]);
    }

    // the shop's settings are in: the main layout goes into the drawer the shop's slide setting names
    private void setupDrawer() {
        // The content is taken out of its current parent first because a view can have only one
        // parent; adding it to the drawer while it still has one throws.
        View content = findViewById(R.id.main_content);
        ((ViewGroup) content.getParent()).removeView(content);
        // A slide type of exactly "HALF" selects the half-width drawer; any other value, or none,
        // selects the full-width one.
        drawerLayout = "HALF".equals(AppConfig.params.get(AppConfig.slideTypeKey)) ? new HALFDrawerLayout(this, null) : new FullDrawerLayout(this, null);
        drawerLayout.addView(content);
        AppConfig.params.put(AppConfig.useSlideMenuKey, "true");

        // The fixed entries come first; the index math in getView and openMenu requires these
        // three arrays together to hold exactly MENU_SCREENS.length names.
        List<String> names = new ArrayList<String>(Arrays.asList(AppConfig.notiMenuNames));
        names.addAll(Arrays.asList(AppConfig.reviewMenuNames));
        names.addAll(Arrays.asList(AppConfig.shopMenuNames));
        // then the shop's custom menu (MenuConfig), each with the icon ImageDownloadTask saves
        String[] iconKeys = {AppConfig.customMenu1PathKey, AppConfig.customMenu2PathKey, AppConfig.customMenu3PathKey, AppConfig.customMenu4PathKey, AppConfig.customMenu5PathKey,
                AppConfig.customMenu6PathKey, AppConfig.customMenu7PathKey, AppConfig.customMenu8PathKey, AppConfig.customMenu9PathKey, AppConfig.customMenu10PathKey};
        final List<String> icons = new ArrayList<String>();
        customMenus.clear();
        // Empty slots are skipped, so names, customMenus and icons stay aligned. For example, if
        // only slots 0 and 2 are set, customMenus is [item0, item2] and icons is [icon0, icon2].
        for (int i = 0; i < iconKeys.length; i++) {
            MenuConfig.MenuItem item = MenuConfig.getInstance().getItem(i);
            if (item != null && item.name != null) {
                names.add(item.name);
                customMenus.add(item);
                // The icon's file name is stored in preferences under the slot's key; when none is
                // stored it defaults to "".
                icons.add(new PrefStore(this).getString(iconKeys[i], ""));
            }
        }
        ListView menuList = new ListView(this);
        menuList.setBackgroundColor(Color.WHITE);
        menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Fixed entries get no icon. With 5 fixed entries, position 6 uses icons.get(1)
                // and loads filesDir/<name>.png; createFromPath returns null when the file is
                // missing or can't be decoded, so that entry shows no icon.
                Drawable icon = position < MENU_SCREENS.length ? null : Drawable.createFromPath(getFilesDir() + "/" + icons.get(position - MENU_SCREENS.length) + ".png");
                view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                return view;
            }
        });
        menuList.setOnItemClickListener((parent, view, position, id) -> openMenu(position));
        // Gravity.START makes the list the drawer that slides in from the start edge.
        drawerLayout.addView(menuList, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        setContentView(drawerLayout);
    }

    // the screen of each drawer entry (notiMenuNames, reviewMenuNames, shopMenuNames); 간편리뷰작성 has none here
    private static final Class[] MENU_SCREENS = {KeywordActivity.class, SearchActivity.class, null, DeliveryActivity.class, PushHistoryActivity.class};

    private void openMenu(int position) {
        // The drawer closes first, whether the entry loads a page or starts a screen.
        drawerLayout.closeDrawers();
        if (position >= MENU_SCREENS.length) {
            loadLink(customMenus.get(position - MENU_SCREENS.length).link);
        } else if (MENU_SCREENS[position] != null) {
            // Request code 1000; what these screens return is handled by the result-code and "end"
            // branches of onActivityResult.
            startActivityForResult(new Intent(this, MENU_SCREENS[position]), 1000);
        }
    }

    private void loadLink(String link) {
        // Links starting with "http" are used as they are, and any other link is relative to the
        // shop's mobile root. For example, "event/list" becomes homeUrl + "m/event/list", and ""
        // loads homeUrl + "m/".
        webView.loadUrl(link.startsWith("http") ? link : AppConfig.homeUrl + "m/" + link);
    }

    private void showShop() {
        findViewById(R.id.intro_image).setVisibility(View.GONE);
        String link = getIntent().getStringExtra("direct_link");
        // No extra, or the value "Y", means the shop's home page.
        if (link == null || link.equals("Y")) {
            link = "";
        }
        loadLink(link);

        // The notification-agreement dialog appears on every start until PREF_AGREE_DIALOG is
        // true.
        if (!new PrefStore(this).getBoolean("PREF_AGREE_DIALOG", false)) {
            // When alert-on is enabled, the popup state is recorded first, so the alert page can
            // follow once AlimHandler gets message 1000 from the dialog.
            if ("YES".equals(AppConfig.params.get(AppConfig.useAlertonKey))) {
                saveAlertPopupState(AlimPopupState.ALIM_ON_ALERTPOPUP_OPEN);
            }
            new NotiAgreeDialog(this, getLayoutInflater().inflate(R.layout.dialog_noti_agree, null), new AlimHandler(), webView).show();
        }
    }

    private void showMessage(int messageId) {
        // AutoCloseHandler closes the activity when the dialog sends 2000.
        new MessageDialog(this, getLayoutInflater().inflate(R.layout.dialog_message, null), new AutoCloseHandler()).showMessage(getString(messageId));
    }

    // the window on top: the sub window, else the child window, else the main webView
    private WebView topWindow() {
        // The sub window is opened from the child window, so it is checked first; with neither
        // open the main view is on top.
        return subWindowOpen ? subWebView : childWindowOpen ? childWebView : webView;
    }

    /**
     * Returns true only when a child or sub window was on top and was passed to its chrome
     * client's onCloseWindow; onBackPressed uses that to consume the back press.
     */
    private boolean closeTopWindow() {
        WebView top = topWindow();
        if (top != webView) {
            top.getWebChromeClient().onCloseWindow(top);
        }
        return top != webView;
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in this order: close an open overlay window, go back in the
        // main page's history, show the ad popup when the shop enables it, and only then leave.
        if (closeTopWindow()) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (AppConfig.params != null && "Y".equals(AppConfig.params.get(AppConfig.adLinkKey))) {
            // Request 3000; if the popup returns end=Y, the last branch of onActivityResult
            // finishes this activity.
            startActivityForResult(new Intent(this, PopupActivity.class), 3000);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without data becomes null, which each picker callback
        // takes as "nothing chosen".
        Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
        // The request codes are checked first, so a 10002 result with null data falls through to
        // the result-code and "end" checks below.
        if (requestCode == 10001 && uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        } else if (requestCode == 10004 && filePathCallback != null) {
            // The camera returns no data but writes the photo to the EXTRA_OUTPUT URI, so a
            // successful result without data means the photo is in cameraImageUri.
            if (resultCode == RESULT_OK && result == null) {
                result = cameraImageUri;
            }
            // Passing null tells WebView the choice was cancelled; the callback must get some
            // answer, or the page's file input stays waiting.
            filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            filePathCallback = null;
        } else if (requestCode == 10002 && result != null) {
            // Reads the whole picked image into memory in 1024-byte chunks; try-with-resources
            // closes the stream even if reading fails.
            try (InputStream in = getContentResolver().openInputStream(result)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // The last segment of the content URI is used as the upload's file name; the
                // answer comes back to FileUploadHandler.
                imageUploader.uploadFileFromMain(bytes.toByteArray(), result.getLastPathSegment(), new FileUploadHandler());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (resultCode == 1000) {
            new PrefStore(this).putString("PREF_ALIM_VALUE", "Y");
            new AlarmSyncTask(this, false, webView).execute("Y");
        } else if (data != null && "Y".equals(data.getStringExtra("end"))) {
            finish();
        }
    }

    public UploadState getUploadState() {
        return uploadState;
    }

    public void setUploadState(UploadState uploadState) {
        this.uploadState = uploadState;
    }

    public static AlimPopupState loadAlarmState() {
        // The state is read back by enum name; DEFAULT is the fallback when nothing is stored yet.
        return AlimPopupState.valueOf(new PrefStore(appContext).getString("PREF_ALIM_POPUP_STATE", AlimPopupState.DEFAULT.name()));
    }

    public static void saveAlertPopupState(AlimPopupState state) {
        new PrefStore(appContext).putString("PREF_ALIM_POPUP_STATE", state.name());
    }

    static Context getAppContext() {
        return appContext;
    }

    // the app's bridges (window.android, window.AnalyticsWebInterface) only for the shop's own pages
    static void bridgeShopPagesOnly(MainActivity activity, WebView view, String url) {
        // Prefix match on either home URL: a shop page gets new bridge objects, and any other page
        // has both bridges removed. WebView only applies an added or removed interface from the
        // next page load onward.
        if (url.startsWith(AppConfig.homeUrl) || url.startsWith(AppConfig.homeUrlSecure)) {
            view.addJavascriptInterface(activity.new AndroidInterface(), "android");
            view.addJavascriptInterface(new AnalyticsBridge(activity), "AnalyticsWebInterface");
        } else {
            view.removeJavascriptInterface("android");
            view.removeJavascriptInterface("AnalyticsWebInterface");
        }
    }

    // settings every window of the shop gets, after those its opener sets
    static void configureWebView(MainActivity activity, WebView view) {
        // Appends a space and a suffix to the view's current user agent, so each call adds the
        // suffix again; every view should get it exactly once.
        view.getSettings().setUserAgentString(view.getSettings().getUserAgentString() + " " + AppConfig.emptyValue2);
    }

    /**
     * These static accessors let the static nested classes, which hold a MainActivity but sit
     * outside its instance scope, reach its private fields.
     */
    static DrawerLayout getDrawerLayout(MainActivity activity) {
        return activity.drawerLayout;
    }

    static ProgressBar getProgressBar(MainActivity activity) {
        return activity.progressBar;
    }

    static View getCameraIcon(MainActivity activity) {
        return activity.cameraIcon;
    }

    static View getBadgeIcon(MainActivity activity) {
        return activity.badgeIcon;
    }

    static String getPopupUrl(MainActivity activity) {
        return activity.popupUrl;
    }

    static ValueCallback<String> getScriptCallback(MainActivity activity) {
        return activity.scriptCallback;
    }

    // the child window: opened from the main webView
    static void setChildWebView(MainActivity activity, ActivityHelper view) {
        activity.childWebView = view;
    }

    static ActivityHelper getChildWebView(MainActivity activity) {
        return activity.childWebView;
    }

    static void setChildWindowOpen(MainActivity activity, boolean childWindowOpen) {
        activity.childWindowOpen = childWindowOpen;
    }

    // the sub window: opened from the child window
    static void setSubWebView(MainActivity activity, ActivityHelper view) {
        activity.subWebView = view;
    }

    static ActivityHelper getSubWebView(MainActivity activity) {
        return activity.subWebView;
    }

    static void setSubWindowOpen(MainActivity activity, boolean subWindowOpen) {
        activity.subWindowOpen = subWindowOpen;
    }

    static boolean isLoadError(MainActivity activity) {
        return activity.loadError;
    }

    static void setErrorUrl(MainActivity activity, String url) {
        activity.errorUrl = url;
    }

    // the network-error screen; a tap on it loads the page again once the network is back
    static void showNetworkError(final MainActivity activity, final WebView view) {
        // Marks the error, stops the failing load and shows the overlay, which stays until a tap
        // finds the network available; while offline, taps do nothing.
        activity.loadError = true;
        view.stopLoading();
        final View errorView = activity.findViewById(R.id.network_error);
        errorView.setVisibility(View.VISIBLE);
        errorView.setOnClickListener(v -> {
            if (AppUtil.isNetworkAvailable(activity)) {
                activity.loadError = false;
                errorView.setVisibility(View.GONE);
                // Reloads the URL that failed when onReceivedError recorded one, otherwise
                // whatever the view last loaded.
                if (activity.errorUrl != null) {
                    view.loadUrl(activity.errorUrl);
                } else {
                    view.reload();
                }
            }
        });
    }

    static void showAlertDialog(MainActivity activity) {
        // Only the Linear_one button confirms the JsResult, which releases the page's blocked
        // alert() call.
        AppUtil.createAlertDialog(activity, dialogMessage, v -> {
            if (v.getId() == R.id.Linear_one) {
                AppUtil.dismissAlertDialog();
                alertJsResult.confirm();
            }
        }, true).show();
    }

    static void setConfirmMessage(MainActivity activity, String message) {
        activity.confirmMessage = message;
    }

    static void setConfirmJsResult(MainActivity activity, JsResult result) {
        activity.confirmJsResult = result;
    }

    static void showConfirmDialog(final MainActivity activity) {
        // Linear_ok makes the page's confirm() return true and Linear_two makes it return false;
        // either way the dialog is dismissed first.
        AppUtil.createConfirmDialog(activity, activity.confirmMessage, v -> {
            if (v.getId() == R.id.Linear_ok) {
                AppUtil.dismissConfirmDialog();
                activity.confirmJsResult.confirm();
            } else if (v.getId() == R.id.Linear_two) {
                AppUtil.dismissConfirmDialog();
                activity.confirmJsResult.cancel();
            }
        }, true).show();
    }

    static void setUploadMessage(MainActivity activity, ValueCallback<Uri> callback) {
        activity.uploadMessage = callback;
    }

    static void setFilePathCallback(MainActivity activity, ValueCallback<Uri[]> callback) {
        activity.filePathCallback = callback;
    }

    static void setCameraImageUri(MainActivity activity, Uri uri) {
        activity.cameraImageUri = uri;
    }

    // ConfigLoadTask and ImageDownloadTask: 1 settings checked, 0 show the shop, 8888 auth code refused, 9999 no server
    public class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 must arrive before any page opens a window, because onCreateWindow locks
            // the drawer that setupDrawer builds.
            if (msg.what == 1) {
                setupDrawer();
            } else if (msg.what == 0) {
                showShop();
            } else if (msg.what == 8888) {
                showMessage(R.string.msg_auth_failed);
            } else if (msg.what == 9999) {
                showMessage(R.string.msg_server_error);
            }
        }
    }

    // NotiAgreeDialog: 1000 after agreeing while the alert popup is due
    public class AlimHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                saveAlertPopupState(AlimPopupState.DEFAULT);
                // Clears the recorded popup state so the alert page is loaded only once, then
                // opens it under the shop's mobile root.
                webView.loadUrl(AppConfig.homeUrl + "m/" + AppConfig.params.get(AppConfig.alertonPageUrlKey));
            }
        }
    }

    // MessageDialog's OK
    public class AutoCloseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2000) {
                finish();
            }
        }
    }

    // ImageUploader: 1 with the server's answer, handed to the page's callback
    public class FileUploadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // JSONObject.quote turns the answer into a quoted, escaped string literal. For
                // example, with uploadScript "cb" and answer abc, this runs javascript:cb("abc").
                AppUtil.evaluateJavascript(webView, "javascript:" + uploadScript + "(" + JSONObject.quote((String) msg.obj) + ")", scriptCallback);
            }
        }
    }

    // the file name a download's Content-Disposition gives, "" when it gives none
    public static class FilenameResolveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
                // A HEAD request with the WebView's cookies for the URL gets only the headers, so
                // the file itself isn't downloaded.
                con.setRequestMethod("HEAD");
                con.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(urls[0]));
                String disposition = con.getHeaderField("Content-Disposition");
                con.disconnect();
                if (disposition != null && disposition.contains("filename=")) {
                    // Takes the text after "filename=" up to the first ";", then strips quotes,
                    // trims and URL-decodes it. For example, attachment; filename="a%20b.pdf";
                    // size=3 gives a%20b.pdf, which decodes to "a b.pdf".
                    String name = disposition.substring(disposition.indexOf("filename=") + 9).split(";")[0];
                    return URLDecoder.decode(name.replace("\"", "").trim(), "UTF-8");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any failure, or a header without "filename=", yields the empty string.
            return "";
        }
    }

    // chrome client of every window: the geolocation prompt, and the 3-argument openFileChooser the subclasses override
    class BaseChromeClient extends WebChromeClient {
        BaseChromeClient(Activity activity) {
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            geoCallback = callback;
            geolocationOrigin = origin;
            // Not cancellable, so the prompt always ends with one of the two buttons and the
            // stored callback always gets an answer.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.msg_geolocation, origin))
                    .setPositiveButton(android.R.string.ok, new ConfirmListener(MainActivity.this))
                    .setNegativeButton(android.R.string.cancel, new CancelListener(MainActivity.this))
                    .setCancelable(false)
                    .show();
        }

        public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        }
    }

    // what the page asks of the app (window.android)
    public class AndroidInterface {
        @JavascriptInterface
        public void closeWindow() {
            // Bridge methods run on a WebView background thread, so anything that touches views is
            // posted to the UI thread.
            runOnUiThread(() -> closeTopWindow());
        }

        @JavascriptInterface
        public void addBookMark(final String imageUrl) {
            runOnUiThread(() -> {
                WebView page = topWindow();
                BookMarkDialog dialog = new BookMarkDialog(MainActivity.this, getLayoutInflater().inflate(R.layout.dialog_bookmark, null));
                // The bookmark takes the title and URL of whichever window is on top, plus the
                // image the page passes in.
                dialog.setData(-1, page.getTitle(), page.getUrl(), imageUrl, true);
                dialog.show();
            });
        }

        // params: the upload fields (ImageUploader's names) as a JSON object; callback: the page's function for the answer
        @JavascriptInterface
        public void uploadImage(String params, String callback) {
            try {
                // Every field is read as a string and passed to a new uploader, which replaces any
                // earlier one; malformed JSON only logs, and no picker opens.
                JSONObject fields = new JSONObject(params);
                imageUploader = new ImageUploader(MainActivity.this);
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    imageUploader.putParam(key, fields.getString(key));
                }
                uploadScript = callback;
                // The picked image comes back in onActivityResult as request 10002, which reads it
                // and uploads it with these fields.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 10002);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openPopup(String title, String url) {
            startActivity(new Intent(MainActivity.this, PopupWebview.class).putExtra("mTitle", title).putExtra("mUrl", url));
        }

        @JavascriptInterface
        public void openAd(String title, String url) {
            startActivity(new Intent(MainActivity.this, CommonWebView.class).putExtra("mTitle", title).putExtra("mUrl", url).putExtra("isAd", true));
        }

        @JavascriptInterface
        public void showBarcode(String imageUrl) {
            startActivity(new Intent(MainActivity.this, ResizeBacode.class).putExtra("bitmap", AppUtil.loadBitmap(imageUrl)));
        }

        @JavascriptInterface
        public void openSource() {
            startActivity(new Intent(MainActivity.this, OpenSourceActivity.class));
        }
    }

    static class ChromeClient extends MainActivity.BaseChromeClient {
        final MainActivity mainActivity;

        ChromeClient(MainActivity activity, Activity hostActivity) {
            // BaseChromeClient is an inner class, so its constructor needs an enclosing
            // MainActivity instance; the qualified activity.super(...) supplies it from this
            // static class.
            activity.super(hostActivity);
            this.mainActivity = activity;
        }

        @Override
        public void onCloseWindow(WebView view) {
            // Only logs, so closeTopWindow currently closes nothing itself.
            AppUtil.log(AppUtil.LogLevel.ERROR, "-- onCloseWindow --");
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            AppUtil.LogLevel level = AppUtil.LogLevel.ERROR;
            AppUtil.log(level, "++ onCreateWindow ++");
            AppUtil.log(level, "onCreateView Url : " + view.getUrl());
            // Requires setupDrawer to have run; while a child window is open the drawer stays
            // closed.
            MainActivity.getDrawerLayout(this.mainActivity).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            MainActivity.setChildWindowOpen(this.mainActivity, true);
            MainActivity.setChildWebView(this.mainActivity, new ActivityHelper(this.mainActivity));
            MainActivity.getChildWebView(this.mainActivity).getSettings().setAllowFileAccess(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setDatabaseEnabled(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setJavaScriptEnabled(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setDomStorageEnabled(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setSupportMultipleWindows(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setUseWideViewPort(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setLoadWithOverviewMode(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setBuiltInZoomControls(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setDisplayZoomControls(false);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setAllowFileAccess(true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setAllowFileAccessFromFileURLs(false);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setAllowUniversalAccessFromFileURLs(false);
            // Runs after the child's own settings, as configureWebView expects.
            MainActivity.configureWebView(this.mainActivity, MainActivity.getChildWebView(this.mainActivity));
            MainActivity.getChildWebView(this.mainActivity).setDownloadListener(new DownloadStartListener(this));
            MainActivity.getChildWebView(this.mainActivity).getSettings().setTextZoom(100);
            AppUtil.log(level, "++ mChildWebView onCloseWindow ++");
            // Third-party cookies are allowed for the child window, while mixed HTTP content on an
            // HTTPS page is always blocked.
            CookieManager.getInstance().setAcceptThirdPartyCookies(MainActivity.getChildWebView(this.mainActivity), true);
            MainActivity.getChildWebView(this.mainActivity).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // The child gets both bridges whatever page it loads.
            MainActivity.getChildWebView(this.mainActivity).addJavascriptInterface(this.mainActivity.new AndroidInterface(), "android");
            MainActivity.getChildWebView(this.mainActivity).addJavascriptInterface(new AnalyticsBridge(this.mainActivity), "AnalyticsWebInterface");
            MainActivity.getChildWebView(this.mainActivity).setWebChromeClient(new ChildWindowChromeClient(this, this.mainActivity));
            MainActivity.getChildWebView(this.mainActivity).setWebViewClient(new ChildWebViewClient(this));
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            MainActivity.webView.setVisibility(View.GONE);
            ((FrameLayout)this.mainActivity.findViewById(2131296522)).addView(MainActivity.getChildWebView(this.mainActivity));
            // The new view must be set on the transport before the message is sent back; returning
            // true tells WebView a window was created.
            transport.setWebView(MainActivity.getChildWebView(this.mainActivity));
            resultMsg.sendToTarget();
            AppUtil.log(level, "-- onCreateWindow --");
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // One-character alerts are confirmed silently without a dialog; any other length,
            // including an empty message, opens the app's dialog.
            if (message.length() == 1) {
                result.confirm();
            } else {
                MainActivity.dialogMessage = message;
                MainActivity.alertJsResult = result;
                MainActivity.showAlertDialog(this.mainActivity);
            }

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // One-character confirms act as a loading signal rather than a question: "N" clears
            // the loading flag and any other single character sets it, and the page always gets
            // true.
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
                MainActivity.setConfirmMessage(this.mainActivity, message);
                MainActivity.setConfirmJsResult(this.mainActivity, result);
                MainActivity.showConfirmDialog(this.mainActivity);
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (MainActivity.getProgressBar(this.mainActivity) != null) {
                MainActivity.getProgressBar(this.mainActivity).setProgress(newProgress);
            }

        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
            AppUtil.log(AppUtil.LogLevel.ERROR, "++onShowFileChooser++");
            MainActivity.setFilePathCallback(this.mainActivity, filePathCallback);
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes its photo to this URI, which is kept so onActivityResult can use
            // it when the camera returns no data.
            Uri imageUri = AppUtil.createImageUri(MainActivity.getAppContext());
            MainActivity.setCameraImageUri(this.mainActivity, imageUri);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType("*/*");
            Intent chooser = Intent.createChooser(contentIntent, "File Select");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
            this.mainActivity.startActivityForResult(chooser, 10004);
            // Returning true promises WebView that filePathCallback will be called, which happens
            // in onActivityResult for request 10004.
            return true;
        }

        /**
         * Older WebView entry points; all three variants end here, storing the single-URI callback
         * and starting a picker for any file as request 10001.
         */
        public void openFileChooser(ValueCallback<Uri> callback) {
            this.openFileChooser(callback, "");
        }

        public void openFileChooser(ValueCallback<Uri> callback, String acceptType) {
            MainActivity.setUploadMessage(this.mainActivity, callback);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            this.mainActivity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 10001);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
            this.openFileChooser(callback, "");
        }
    }

    static class ConfirmListener implements DialogInterface.OnClickListener {
        final MainActivity mainActivity;

        ConfirmListener(MainActivity activity) {
            this.mainActivity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = this.mainActivity;
            // Grants the stored origin's request; false for retain means the choice isn't
            // remembered, so the next request prompts again.
            activity.geoCallback.invoke(activity.geolocationOrigin, true, false);
        }
    }

    static class CancelListener implements DialogInterface.OnClickListener {
        final MainActivity mainActivity;

        CancelListener(MainActivity activity) {
            this.mainActivity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = this.mainActivity;
            // Refuses the stored origin's request, also without remembering the choice.
            activity.geoCallback.invoke(activity.geolocationOrigin, false, false);
        }
    }
}
