package app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavalio.powerapp.chsbd.R;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static helpers shared by the screens and services: logging, strings, the message dialogs,
 * device id and push registration, badge, dates, image loading and app state checks.
 */
public abstract class AppUtil {

    public enum LogLevel {
        ERROR, INFO, DEBUG, WARN
    }

    private static final String TAG = "PowerApp";

    private static Dialog alertDialog; //createAlertDialog, closed by dismissAlertDialog
    private static Dialog confirmDialog; //createConfirmDialog, closed by dismissConfirmDialog

    public static void log(LogLevel level, String message) {
        log(level, TAG, message);
    }

    public static void log(LogLevel level, String tag, String message) {
        // DEBUG is the only level left by the chain, so it is the fallback priority.
        int priority = level == LogLevel.ERROR ? Log.ERROR : level == LogLevel.WARN ? Log.WARN
                : level == LogLevel.INFO ? Log.INFO : Log.DEBUG;
        // String.valueOf logs a null message as the text "null".
        Log.println(priority, tag, String.valueOf(message));
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A message with one button, R.id.Linear_one. The listener gets its clicks.
     */
    public static Dialog createAlertDialog(Context context, String message, View.OnClickListener listener, boolean cancelable) {
        // Only the newest dialog of each kind is held. Creating another replaces the reference, so
        // dismissAlertDialog closes only the latest one.
        alertDialog = buildDialog(context, R.layout.app_alert_dialog, message, listener, cancelable, R.id.Linear_one);
        return alertDialog;
    }

    /**
     * A message with two buttons, R.id.Linear_ok (confirm) and R.id.Linear_two (cancel).
     */
    public static Dialog createConfirmDialog(Context context, String message, View.OnClickListener listener, boolean cancelable) {
        confirmDialog = buildDialog(context, R.layout.app_confirm_dialog, message, listener, cancelable, R.id.Linear_ok, R.id.Linear_two);
        return confirmDialog;
    }

    public static void dismissAlertDialog() {
        dismiss(alertDialog);
    }

    public static void dismissConfirmDialog() {
        dismiss(confirmDialog);
    }

    private static Dialog buildDialog(Context context, int layout, String message, View.OnClickListener listener, boolean cancelable, int... buttons) {
        View view = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) view.findViewById(R.id.message_txt)).setText(message);
        // Every listed button gets the same listener, so the listener tells them apart by view id.
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(listener);
        }
        Dialog dialog = new Dialog(context);
        // requestWindowFeature must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setContentView(view);
        return dialog;
    }

    private static void dismiss(Dialog dialog) {
        // Does nothing when the dialog was never created or is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void evaluateJavascript(WebView webView, String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network at all.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A random id made on first use and kept in the preferences, so it stays the same for the
     * install.
     */
    public static synchronized String getDeviceId(Context context) {
        PrefStore prefs = new PrefStore(context);
        String id = prefs.getString("PREF_DEVICE_ID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.putString("PREF_DEVICE_ID", id);
        }
        return id;
    }

    /**
     * Registers the push token with the push server on a new thread (the request
     * GCMIntentService.registerToken sends). Nothing is sent when onOff is false.
     */
    public static void sendPushToken(final Context context, final String token, boolean onOff, boolean bChk) {
        if (!onOff) {
            return;
        }
        // Read on the calling thread; "N" when the setting was never saved.
        final String alim = new PrefStore(context).getString("PREF_ALIM_VALUE", "N");
        new Thread() {
            @Override
            public void run() {
                log(LogLevel.WARN, "Success :" + postToken(context, token, alim));
            }
        }.start();
    }

    /**
     * Posts the token with the encrypted device id, the shop and the alim setting (Y/N) to
     * insert_token_new.html; returns the reply, null on failure.
     */
    static String postToken(Context context, String token, String alim) {
        String uuid = "";
        try {
            // When encryption throws, uuid stays "" and the post still goes out, with an empty
            // uuid.
            uuid = CryptoUtil.encrypt(getDeviceId(context), "ENCRYPTION_KEY_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // encrypt returns Base64 with line breaks; they are removed before the value is
        // form-encoded.
        params.add(new BasicNameValuePair("uuid", uuid.replace("\n", "")));
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("app_id", "ANDROID"));
        params.add(new BasicNameValuePair("shop_id", AppConfig.appName));
        params.add(new BasicNameValuePair("alim_yn", alim));
        // The same device id, here not encrypted.
        params.add(new BasicNameValuePair("common_uuid", getDeviceId(context)));
        // HttpRequester does not read the method number; every request is a form post.
        return new HttpRequester().request("https://pushapp.appvendor.example/api/insert_token_new.html", 2, params);
    }

    /**
     * Shows the count on the launcher icon (launchers that take the BADGE_COUNT_UPDATE broadcast).
     */
    public static void setBadgeCount(Context context, int count) {
        // Launchers that do not listen for this action ignore it; nothing reports whether a badge
        // appeared.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name is added only when the launch intent names a component.
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * One more unread push: PREF_BADGE_COUNT goes up by one and the launcher badge shows it.
     */
    public static void updateBadge(Context context) {
        PrefStore prefs = new PrefStore(context);
        // Starts from 0 when no count is stored, so the first push shows 1.
        int count = prefs.getInt("PREF_BADGE_COUNT", 0) + 1;
        prefs.putInt("PREF_BADGE_COUNT", count);
        setBadgeCount(context, count);
    }

    /**
     * The date the given number of months ago as {yyyy, MM, dd}.
     */
    public static ArrayList getPastDate(int months) {
        Calendar cal = Calendar.getInstance();
        // Calendar clamps the day to the shorter month: the 31st minus one month, in a 30-day
        // month, gives the 30th.
        cal.add(Calendar.MONTH, -months);
        ArrayList<String> date = new ArrayList<String>();
        date.add(String.format(Locale.US, "%04d", cal.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based, so January comes out as "01".
        date.add(String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1));
        date.add(String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH)));
        return date;
    }

    /**
     * Days from one yyyyMMdd date to the other (negative when to is before from); -1 when either
     * cannot be read.
     */
    public static long getDateDiff(String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // In UTC no day is 23 or 25 hours long, so the millisecond difference divides into whole
        // days. Dates 30 days apart give 30; swapped, they give -30.
        format.setTimeZone(TimeZone.getTimeZone("UTC")); //whole days
        try {
            return (format.parse(to).getTime() - format.parse(from).getTime()) / (24L * 60 * 60 * 1000);
        } catch (ParseException e) {
            return -1;
        }
    }

    public static String getCurrentTime(String pattern) {
        // Locale.KOREA fixes the language of month and weekday names in the pattern; the time zone
        // is the device's.
        return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date());
    }

    /**
     * True when the dotted version current is lower than required ("1.2.9" < "1.10").
     */
    public static boolean isUpdateRequired(String current, String required) {
        // A null current counts as "0", so any required version above zero asks for an update.
        String[] c = (current == null ? "0" : current).split("\\.");
        String[] r = required.split("\\.");
        // Parts are compared as numbers and a missing part counts as 0: "1.2" equals "1.2.0", and
        // "1.2.9" < "1.10" because 2 < 10.
        for (int i = 0; i < Math.max(c.length, r.length); i++) {
            int a = versionPart(c, i);
            int b = versionPart(r, i);
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    private static int versionPart(String[] parts, int i) {
        // Non-digits are dropped from each part, so "3b" reads as 3 and "rc" as 0. A part beyond
        // int range makes parseInt throw NumberFormatException.
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Sets up Universal Image Loader once for the app.
     */
    public static synchronized void initApp(Context context) {
        // The check and init share one lock, so two first calls cannot both set up the loader. The
        // application context keeps the loader from holding an activity.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(getImageOptions()).build());
        }
    }

    public static DisplayImageOptions getImageOptions() {
        // Images are cached in memory and on disk, so a repeated URL need not be downloaded again.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * Stretches the intro image (R.id.intro_image) over the screen while the settings load.
     */
    public static void adjustIntroImage(Activity activity) {
        ImageView intro = (ImageView) activity.findViewById(R.id.intro_image);
        // Layouts without the intro image are left untouched.
        if (intro != null) {
            intro.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * The image at url, or null when it cannot be fetched or read.
     */
    public static Bitmap loadBitmap(String url) {
        // Opens a network connection, so it must run off the main thread, where Android would
        // throw NetworkOnMainThreadException. decodeStream gives null when the bytes are not an
        // image.
        if (url == null || url.isEmpty()) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            log(LogLevel.ERROR, "loadBitmap " + url + " : " + e);
            return null;
        }
    }

    /**
     * On newer Android versions getRunningTasks lists only the caller's own tasks.
     */
    public static String getTopPackageName(ActivityManager am) {
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        return tasks.get(0).topActivity.getPackageName();
    }

    public static String getTopPackageNameLegacy(ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // The process name equals the package name only for a process with the default
                    // name.
                    return process.processName;
                }
            }
        }
        return null;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process named exactly after the package counts, so work in a separately
                // named process is not seen as foreground.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new entry in the shared pictures for the camera to write into.
     */
    public static Uri createImageUri(Context context) {
        ContentValues values = new ContentValues();
        // The millisecond time keeps names apart between shots. insert can return null when the
        // entry cannot be made.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "powerapp_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Base64 of the SHA-1 of the app's signing certificate; "" when the package has none.
     */
    public static String getAuthCode(Activity activity) {
        String code = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                // With several signers, only the last certificate's digest is kept.
                for (Signature signature : info.signatures) {
                    // "SHA" is the JCA name for SHA-1: 20 bytes, which give a 28-character Base64
                    // string.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    code = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                }
            }
        } catch (Exception e) {
            // Any failure leaves "" as the result.
            log(LogLevel.ERROR, "getAuthCode : " + e);
        }
        return code;
    }

    /**
     * Keeps the message telling the user what they agreed to and when (PREF_ALIM_LOG).
     */
    public static void saveAlimLog(Context context, String message) {
        new PrefStore(context).putString("PREF_ALIM_LOG", message);
        log(LogLevel.INFO, "alim log : " + message);
    }

    /**
     * Ends the web login session (the session cookies).
     */
    public static void clearSession() {
        // Persistent cookies are kept. The null callback means no one is told when removal
        // finishes.
        CookieManager.getInstance().removeSessionCookies(null);
    }

    /**
     * False only when the intro was started from the launcher on top of the app's running task;
     * the intro then shows its start notice instead of starting the app a second time.
     */
    public static boolean isPopupDismissed(Activity activity) {
        Intent intent = activity.getIntent();
        // isTaskRoot is true on a first start. A missing intent, or one without the launcher
        // category, also counts as dismissed.
        return activity.isTaskRoot() || intent == null || !intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }
}
