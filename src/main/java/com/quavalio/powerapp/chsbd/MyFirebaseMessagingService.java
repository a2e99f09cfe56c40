/*
 * Receives Firebase data messages, turns qualifying ones into a single system notification,
 * records each in the push log database, refreshes the app badge and reports refreshed push tokens
 * to the server. onMessageReceived reads the payload keys and decodes the EUC-KR text, then loads
 * alert and filter settings from PrefStore. It then takes at most one path: a keyword-filtered
 * push, a normal push, a retry command that edits existing log rows, or a restart request.
 * showNotification applies the daytime window, picks a layout from the push type, image
 * availability and Android version, and posts under notification id 100, so a new push replaces
 * the one on screen. The database helpers each open, write and close their own BookMarkDatabase,
 * and outsideManagerTime carries the last usage-time check between messages handled by the same
 * service instance.
 */
package com.quavalio.powerapp.chsbd;

import data.BookMarkDatabase;
import app.common.AlarmScheduler;
import app.common.AppConfig;
import app.common.AppState;
import app.common.AppUtil;
import app.common.PrefStore;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The Firebase library calls onMessageReceived and onNewToken; every other method here is reached
 * only from those two.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Holds the result of the most recent isOutsideTimeRange check and starts true, so a user who
     * enables the usage-time setting without saving both times still gets notifications.
     */
    private boolean outsideManagerTime = true;
    /**
     * Hour, minute and second, passed in that order to Calendar.set by isDaytime, so the window
     * opens at 08:01:00 today; changing the array length or order changes what those fields mean.
     */
    private static final int daytimeStart[] = {8,1,0};
    /**
     * Closing bound of the same window, 21:00:00 today, compared strictly by isDaytime.
     */
    private static final int daytimeEnd[] = {21,0,0};

    /**
     * Shared by all four database helpers, each of which replaces it with a fresh instance, opens
     * it, writes one change and closes it, so it holds no useful state between calls.
     */
    private static BookMarkDatabase dbHelper;

    /**
     * Filled by getTopProcessInfo or getTopTaskInfo; a null result means no foreground app could
     * be identified.
     */
    private class TopAppInfo{
        String packageName;
        /**
         * True when the user is looking at the push history screen, or when AppState reports
         * preview mode on the older lookup path.
         */
        boolean pushHistoryOpen;
    }

    // 푸시메시지 노티피케이션 등록 부분
    private void showNotification(Context context, String message, String url, String title, String key, AlertOptions alertOption, String pushType) {

        // The key is compared after removing the "|makepowerapp" suffix, so "00|makepowerapp" and
        // "00" both bypass the daytime window and show at any hour, while every other key,
        // including a null one, is dropped before 08:01 or after 21:00.
        if(!key.replace("|makepowerapp", "").equals("00") && !isDaytime()){
            return;
        }

        long when = System.currentTimeMillis();

        // A null or empty title falls back to the app name, and in that case no placeholder check
        // runs, so placeholders in the message alone are left as they are.
        if (title == null || title.isEmpty()) {
            title = context.getString(R.string.app_name);
        }else if (title.indexOf("[NAME]") != -1 || message.indexOf("[NAME]") != -1 || message.indexOf("[COUPON]") != -1 || message.indexOf("[RESERVE]") != -1 || message.indexOf("[POINT]") != -1 || message.indexOf("[EMONEY]") != -1) {
            // The stored user name replaces [NAME] in the title; when none is saved, a fixed
            // generic word is used so the raw placeholder never reaches the notification.
            PrefStore store = new PrefStore(context);
            String user_name = store.getString("PREF_USER_NAME", "");

            if (user_name != null && !user_name.isEmpty()) title = title.replace("[NAME]", user_name);
            else{
                title = title.replace("[NAME]", "고객");
            }

            // Any placeholder in title or message replaces the whole body with a fixed prompt.
            // This changes only the local copy: callers log the original mMessage, so the full
            // text stays readable in the push history.
            message = "알림내용보기에서 내용을 확인하세요!";
        }

        Intent notificationIntent = new Intent(context, NotificationReceiveActivity.class);
        // The tap action comes from the build configuration; NotificationReceiveActivity
        // presumably branches on push_key to open the matching log entry.
        String action = (AppConfig.isSpecialShopBuild)?        "com.quavalio.powerapp.noti.RECEIVED" : AppConfig.pushReceivedAction;
        notificationIntent.setAction(action);
        notificationIntent.putExtra("push_key", key);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent for this
        // activity, so only the newest notification's key survives. FLAG_IMMUTABLE is needed
        // because Android 12 and later reject pending intents that do not state their mutability.
        @SuppressLint("UnspecifiedImmutableFlag") PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Downloads the image synchronously on the messaging thread, so a slow URL delays the
        // whole notification.
        Bitmap bitmap = AppUtil.loadBitmap(url);

        BitmapFactory.decodeResource(context.getResources(), R.drawable.push_icon);

        NotificationManager notificationManager = null;

        CharSequence _name = getString(R.string.app_name);
        String id = getString(R.string.app_name) + "_1";
        String description = getString(R.string.app_name);
        NotificationChannel channel;

        // A picture push needs both a non-empty URL and a bitmap that actually decoded; a failed
        // download quietly turns the push into a text notification.
        boolean isPicturePush = !url.equals("") && bitmap != null;

        // Three layouts are chosen here: BASIC pushes and imageless pushes use the standard
        // builder, picture pushes on Android 12 or later use the standard builder with the image
        // as large icon, and older versions use the custom RemoteViews layouts.
        if(pushType.equals("BASIC") || !isPicturePush) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is created only when missing, and Android keeps a channel's vibration
            // and importance fixed once it exists, so turning the vibration preference off later
            // does not change notifications on this channel.
            if(notificationManager.getNotificationChannel(id) == null) {
                channel = new NotificationChannel(id, _name, NotificationManager.IMPORTANCE_HIGH);

                if (alertOption.vibration) {
                    channel.enableVibration(true);
                    // In a vibration pattern the first value is a delay, so this waits 100 ms and
                    // then vibrates for 1000 ms.
                    channel.setVibrationPattern(new long[]{100, 1000});
                } else {
                    channel.enableVibration(false);
                }

                channel.setDescription(description);

                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, id);

            if (alertOption.led) {
                // Color in ARGB form, with the LED on for 2000 ms and off for 5000 ms while the
                // notification is unread.
                builder.setLights(0xFFFF4500, 2000, 5000);
            }

            // Wakes the display only when it is currently off; a screen that is already
            // interactive needs no lock.
            if(alertOption.screenOn) { // 화면을 켠다.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (!pm.isInteractive()) {
                    @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP,

                            "powerapp:notificationLock");

                    // The timeout form releases the lock automatically after 3 seconds, which is
                    // why no release call follows.
                    wl.acquire(3000);
                }
            }

            // Title and text are parsed as HTML in legacy mode, so tags such as <b> in the push
            // render instead of showing as markup.
            builder.setContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY))
                    .setSmallIcon(R.drawable.push_small_icon)
                    .setContentText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                    .setVibrate(new long[]{100, 1000});

            builder.setSmallIcon(R.drawable.push_small_icon);

            // This path always uses the bundled app icon as large icon, even for a BASIC push that
            // does carry an image.
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.push_icon));

            builder.setColor(Color.parseColor("#7A7A7A"));

            // A BASIC push whose image loaded still shows the picture when the notification is
            // expanded, with the title and message repeated in the expanded header.
            if (bitmap != null) {
                // 펼쳤을 때 사진이 나타나는 스타일
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                style.setSummaryText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));

                //이미지 첨부
                style.bigPicture(bitmap);

                builder.setStyle(style);
            }

            // Every path posts with id 100, so each new push replaces the previous notification
            // instead of stacking.
            notificationManager.notify(100, builder.build());

        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            // Picture pushes on Android 12 and later, where the platform's own notification
            // template is used instead of custom layouts.
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager.getNotificationChannel(id) == null) {
                channel = new NotificationChannel(id, _name, NotificationManager.IMPORTANCE_HIGH);
                if (alertOption.vibration) {
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 1000});
                } else {
                    channel.enableVibration(false);
                }
                channel.setDescription(description);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
            if(alertOption.led) {
                builder.setLights(0xFFFF4500, 2000, 5000);
            }

            if(alertOption.screenOn) { // 화면을 켠다.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (!pm.isInteractive()) {
                    @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP,

                            "powerapp:notificationLock");

                    wl.acquire(3000);
                }
            }

            builder.setContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY))
                    .setSmallIcon(R.drawable.push_small_icon)
                    .setContentText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                    .setVibrate(new long[]{100, 1000});

            builder.setSmallIcon(R.drawable.push_small_icon);

            // isPicturePush is always true on this path, so the downloaded image becomes the large
            // icon and the bundled icon is only a fallback.
            if (isPicturePush) {
                builder.setLargeIcon(bitmap);
            }else{
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.push_icon));
            }

            // The bitmap is always present here, since this path requires isPicturePush, so the
            // expanded view always carries the picture.
            if (bitmap != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                style.setSummaryText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                style.bigPicture(bitmap);

                builder.setStyle(style);
            }

            builder.setColor(Color.parseColor("#7A7A7A"));

            notificationManager.notify(100, builder.build());
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Picture pushes before Android 12 use two custom layouts: a collapsed
            // floating_head_noti view and an expanded notification_cycle_simple view.
            String htmlMessage;

            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.floating_head_noti);
            StringBuilder sb = new StringBuilder();
            // Plain newlines would be lost by HTML parsing, so each line is followed by <br>; for
            // example "Sale\nToday" becomes "Sale<br>Today<br>". An empty message produces an
            // empty string.
            Scanner scanner = new Scanner(message);
            while(scanner.hasNextLine()){
                sb.append(scanner.nextLine()).append("<br>");
            }

            htmlMessage = sb.toString();

            // The custom layout has no system timestamp, so the current time of day is written
            // into timeView.
            remoteView.setTextViewText(R.id.timeView, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

            remoteView.setTextViewText(R.id.custom_notification_sub_title, Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
            remoteView.setTextViewText(R.id.custom_notification_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));

            // With an image, the collapsed view shows the picture and hides the text block;
            // without one, the text block shows the message instead.
            if (!url.equals("") && bitmap != null) {
                remoteView.setImageViewBitmap(R.id.push_image, bitmap);
                remoteView.setViewVisibility(R.id.push_image, View.VISIBLE);
                remoteView.setViewVisibility(R.id.push_simple_lay, View.GONE);
            }else{
                remoteView.setViewVisibility(R.id.push_image, View.GONE);
                remoteView.setViewVisibility(R.id.push_simple_lay, View.VISIBLE);
                remoteView.setTextViewText(R.id.push_simple_lay, Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
            }

            action = (AppConfig.isSpecialShopBuild)?  "com.quavalio.powerapp.noti.RECEIVED" : AppConfig.pushReceivedAction;
            notificationIntent.setAction(action);
            notificationIntent.putExtra("push_key", key);

            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            RemoteViews bigContentView;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                bigContentView = new RemoteViews(context.getPackageName(), 2131492950);
                bigContentView.setTextViewText(R.id.custom_notification_title, Html.fromHtml(title));
                bigContentView.setTextViewText(R.id.custom_notification_sub_title, Html.fromHtml(htmlMessage));
            }else {
                // Expanded layout filled with the same title and the line-broken message as the
                // collapsed one.
                bigContentView = new RemoteViews(context.getPackageName(), R.layout.notification_cycle_simple);
                bigContentView.setTextViewText(R.id.custom_notification_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                bigContentView.setTextViewText(R.id.custom_notification_sub_title, Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
            }

            // The image area of the expanded view is shown only for a real picture push, and the
            // time is written in both cases.
            if (!url.equals("") && bitmap != null) {
                bigContentView.setViewVisibility(R.id.cycle_simple_lay, View.VISIBLE);
                bigContentView.setImageViewBitmap(R.id.cycle_image_view, bitmap);

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    bigContentView.setTextViewText(R.id.timeView, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                }
            }else {
                // Without an image, both the picture area and the simple text area of the expanded
                // layout are hidden, leaving the title, subtitle and time.
                bigContentView.setViewVisibility(R.id.cycle_simple_lay, View.GONE);
                bigContentView.setViewVisibility(R.id.simple_lay, View.GONE);

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    bigContentView.setTextViewText(R.id.timeView, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                }
            }

            // Same one-time channel creation as the other paths, using the same id, so all three
            // paths share a single channel and its first settings.
            notificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager.getNotificationChannel(id) == null) {
                channel = new NotificationChannel(id, _name, NotificationManager.IMPORTANCE_HIGH);

                if (alertOption.vibration) {
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 1000});
                } else {
                    channel.enableVibration(false);
                }

                channel.setDescription(description);

                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, id);

            if (alertOption.led) {
                builder.setLights(0xFFFF4500, 2000, 5000);
            }

            if (alertOption.screenOn) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (!pm.isInteractive()) {
                    @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "powerapp:notificationLock");

                    wl.acquire(3000);
                }
            }

            // Setting both custom views replaces the system layout for collapsed and expanded
            // states, while the content title and text remain for accessibility and the ticker;
            // the ticker gets htmlMessage with its <br> tags still in it.
            builder.setContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY))
                    .setSmallIcon(R.drawable.push_small_icon)
                    .setContentText(Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(htmlMessage)
                    .setCustomBigContentView(bigContentView)
                    .setCustomContentView(remoteView)
                    .setVibrate(new long[]{100, 1000});

            builder.setSmallIcon(R.drawable.push_small_icon);
            // The large icon is always the bundled app icon here, because the picture is already
            // shown inside the custom views.
            builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.push_icon));

            builder.setColor(Color.parseColor("#7A7A7A"));

            // Posted under the same id 100, replacing any earlier push notification.
            notificationManager.notify(100, builder.build());

        }else{
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            @SuppressLint("NewApi") RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.floating_head_noti);

            remoteView.setTextViewText(R.id.timeView, DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME));

            remoteView.setTextViewText(R.id.custom_notification_sub_title, Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            remoteView.setTextViewText(R.id.custom_notification_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));

            if (!url.equals("") && bitmap != null) {
                remoteView.setImageViewBitmap(R.id.push_image, bitmap);
                remoteView.setViewVisibility(R.id.push_image, View.VISIBLE);
                remoteView.setViewVisibility(R.id.push_simple_lay, View.GONE);
            } else {
                remoteView.setViewVisibility(R.id.push_image, View.GONE);
                remoteView.setViewVisibility(R.id.push_simple_lay, View.VISIBLE);
                remoteView.setTextViewText(R.id.push_simple_lay, Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            }


            RemoteViews bigContentView = new RemoteViews(context.getPackageName(), R.layout.notification_cycle_simple);

            if (!url.equals("") && bitmap != null) {
                bigContentView.setViewVisibility(R.id.cycle_simple_lay, View.VISIBLE);
                bigContentView.setTextViewText(R.id.custom_notification_sub_title, Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                bigContentView.setTextViewText(R.id.custom_notification_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                bigContentView.setImageViewBitmap(R.id.cycle_image_view, bitmap);
                bigContentView.setTextViewText(R.id.timeView, DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME));
            } else {
                bigContentView.setViewVisibility(R.id.cycle_simple_lay, View.GONE);
                bigContentView.setViewVisibility(R.id.simple_lay, View.GONE);
                bigContentView.setTextViewText(R.id.custom_notification_sub_title, Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                bigContentView.setTextViewText(R.id.custom_notification_title, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                bigContentView.setTextViewText(R.id.timeView, DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME));
            }

            final Intent noti_intent = new Intent(context, NotificationReceiveActivity.class);

            action = (AppConfig.isSpecialShopBuild)? "com.quavalio.powerapp.noti.RECEIVED" : AppConfig.pushReceivedAction;
            noti_intent.setAction(action);
            noti_intent.putExtra("push_key", key);

            @SuppressLint("UnspecifiedImmutableFlag") PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, noti_intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).
                    setSmallIcon(R.drawable.push_icon).
                    setTicker(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)).
                    setContentTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY)).
                    setContentText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)).
                    setCustomBigContentView(bigContentView).
                    setCustomContentView(remoteView).
                    setAutoCancel(true);

            builder.setSmallIcon(R.drawable.push_small_icon);
            builder.setColor(Color.parseColor("#7A7A7A"));

            builder = alertOption.applyOptions(context, builder);

            builder.setContentIntent(pendingIntent);

            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            notificationManager.notify(100, builder.build());
        }
    }

    /**
     * Only the first running process is checked. It must be at IMPORTANCE_FOREGROUND for a result;
     * an empty or null list or a background first entry returns null.
     */
    private TopAppInfo getTopProcessInfo(ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        TopAppInfo topInfo = null;
        if(procList != null && procList.size() > 0) {

            ActivityManager.RunningAppProcessInfo procInfo = procList.get(0);

            if(procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                topInfo = new TopAppInfo();
                topInfo.packageName = procInfo.processName;
                // This path cannot see which activity is on top, so the flag is taken from
                // AppState's preview mode.
                topInfo.pushHistoryOpen = AppState.getInstance().isPreviewMode();
            }
        }

        return topInfo;
    }

    /**
     * On current Android getRunningTasks reports little beyond the caller's own tasks, so this
     * normally finds this app's top activity when it has one.
     */
    private TopAppInfo getTopTaskInfo(ActivityManager am) {
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        TopAppInfo topInfo = null;
        if (taskList != null && taskList.size() != 0) {
            ComponentName topActivity = taskList.get(0).topActivity;
            topInfo = new TopAppInfo();
            topInfo.packageName = topActivity.getPackageName();

            // Written at ERROR level so it shows up in logs filtered to errors.
            AppUtil.log(AppUtil.LogLevel.ERROR, "topRunningTaskInfo.mPackage :" + topInfo.packageName);
            topInfo.pushHistoryOpen = false;

            // Compared by full class name string, so renaming or moving PushHistoryActivity would
            // leave pushHistoryOpen false.
            if (topActivity.getClassName().equals("com.quavalio.powerapp.chsbd.PushHistoryActivity")) {
                topInfo.pushHistoryOpen = true;
            }
        }

        return topInfo;
    }

    /**
     * Log row stamped with date and time of day; the normal push path uses it with push_show_yn
     * "Y" and push_read_yn "N", so the entry counts as unread.
     */
    private static void saveLogWithTime(Context context, String message, String url, String title, String key, String loadurl, String ctp, String push_show_yn, String push_read_yn){

        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // Three y letters still print the full year, because SimpleDateFormat shortens the year
        // only for exactly two letters; the pattern is not locale-specific, so the default locale
        // is used.
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
        String formatData = sdfNow.format(date);

        // A new helper is opened and closed around a single insert, so no connection stays open
        // between pushes.
        dbHelper = new BookMarkDatabase(context);
        dbHelper.open();
        dbHelper.insertPushLog(message, title, url, formatData, key, loadurl, ctp, push_show_yn, push_read_yn);
        dbHelper.close();
    }

    /**
     * Same insert as saveLogWithTime, but the timestamp holds only the date, so two pushes on the
     * same day carry identical time values.
     */
    private static void saveLogByDate(Context context, String message, String url, String title, String key, String loadurl, String ctp, String push_show_yn, String push_read_yn){

        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyy/MM/dd");
        String formatData = sdfNow.format(date);

        dbHelper = new BookMarkDatabase(context);
        dbHelper.open();
        dbHelper.insertPushLog(message, title, url, formatData, key, loadurl, ctp, push_show_yn, push_read_yn);
        dbHelper.close();
    }

    /**
     * Seconds since midnight from hour and minute, for example 18 and 30 give 64800 + 1800 =
     * 66600; the seconds of the current time are not counted.
     */
    public int toSeconds(int hour, int min){
        return (hour * 3600) + (min * 60);
    }

    /**
     * Both times must look like "H:mm" or "HH:mm". Without a ":" the minute part stays null and
     * parseInt throws. Returns true when now is before start or after end, and a time equal to
     * either bound counts as inside. Example: start "09:00" (32400), end "18:00" (64800), now
     * 20:15 (72900) gives true. A range that crosses midnight, like 22:00 to 06:00, has start
     * after end, and is outside only between the end and the start.
     */
    private boolean isOutsideTimeRange(String startTime, String endTime){

        Calendar calendar = Calendar.getInstance();

        String st = startTime;
        String et = endTime;
        String[] st_h;
        st_h = st.split(":");

        String[] et_h;
        et_h = et.split(":");

        String temp1=null;
        String temp2=null;
        String temp3=null;
        String temp4=null;

        // Index 0 gives the hour and any later index gives the minute, so "09:05:30" still yields
        // hour "9" and minute "5"; the leading zero is dropped by keeping only the second
        // character.
        for(int a=0; a< st_h.length; a++){
            if(a==0) {
                temp1 = st_h[0];
                if(temp1.startsWith("0")) {
                    temp1 = temp1.substring(1, 2);
                }
            }
            else {
                temp2 = st_h[1];
                if(temp2.startsWith("0")) {
                    temp2 = temp2.substring(1, 2);
                }
            }
        }

        for(int a=0; a< et_h.length; a++){
            if(a==0) {
                temp3 = et_h[0];
                if(temp3.startsWith("0")) {
                    temp3 = temp3.substring(1, 2);
                }
            }
            else {
                temp4 = et_h[1];
                if(temp4.startsWith("0")) {
                    temp4 = temp4.substring(1, 2);
                }
            }
        }

        // Current time is reduced to whole minutes, so within the start or end minute the time
        // counts as equal to that bound and therefore inside.
        int _cur = toSeconds(
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));

        int _st = toSeconds(
                Integer.parseInt(temp1),
                Integer.parseInt(temp2));

        int _et = toSeconds(
                Integer.parseInt(temp3),
                Integer.parseInt(temp4));

        // Trace of a range that crosses midnight, 22:00 (79200) to 06:00 (21600): at 03:00
        // (10800), start > now holds but end < now fails, so the result is false (inside); at
        // 12:00 (43200), both hold, so the result is true.
        return _st <= _et ? _st > _cur || _et < _cur : _st > _cur && _et < _cur;
    }

    /**
     * Both bounds are strict, so exactly 08:01:00 or 21:00:00 counts as night. The calendars are
     * rebuilt on every call from today's date, so the window follows the device clock and time
     * zone.
     */
    private static boolean isDaytime(){
        Calendar current = Calendar.getInstance();
        Calendar dayStart = Calendar.getInstance();
        dayStart.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE), daytimeStart[0], daytimeStart[1], daytimeStart[2]);

        Calendar dayEnd = Calendar.getInstance();
        dayEnd.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE), daytimeEnd[0], daytimeEnd[1], daytimeEnd[2]);

        return current.after(dayStart) && current.before(dayEnd);
    }

    private void sendBadgeBroadcast(Context context){
        // The service can run before its Application is attached; in that case no broadcast is
        // sent.
        if(getApplication() == null) return;

        ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);

        String topPackageName;

        // Android 10 and later use the newer lookup helper; older versions use the legacy one.
        // Both return a package name or null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            topPackageName = AppUtil.getTopPackageName(am);
        }else{
            topPackageName = AppUtil.getTopPackageNameLegacy(am);
        }

        boolean appInForeground = AppUtil.isAppInForeground(context);

        // && binds before ||, so appInForeground alone is enough to send the badge broadcast.
        if(topPackageName != null && topPackageName.equals(context.getPackageName()) || appInForeground) {
            // Implicit broadcast carrying only an action string; any receiver registered for this
            // exact action inside the process gets it and can refresh its badge count.
            Intent badge = new Intent("com.quavalio.powerapp.chsbd.pushbadge");
            sendBroadcast(badge);
        }
    }

    /**
     * Sets the delete flag on the log row matching the key; retry messages send "N" or "Y" to hide
     * or restore an entry.
     */
    private static void updateLogFlag(Context context, String key, String flag){
        dbHelper = new BookMarkDatabase(context);
        dbHelper.open();
        dbHelper.updateDeleteFlag(key, flag);
        dbHelper.close();
    }

    /**
     * Overwrites the stored text, title, image URL and load URL of the log row whose key matches,
     * without creating a new row.
     */
    private static void reinsertLog(Context context, String message, String title, String key, String url, String loadurl) {
        dbHelper = new BookMarkDatabase(context);
        dbHelper.open();
        dbHelper.updatePushLog(message, title, key, url, loadurl);
        dbHelper.close();
    }

    /**
     * Runs the payload through keyword filtering, normal display, retry commands or a restart
     * fallback. Each path logs to the database and refreshes the badge in its own order, and only
     * the first two can show a notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The foreground lookup is wrapped so that any failure from ActivityManager is printed and
        // message handling still continues.
        try {
            ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            TopAppInfo topInfo;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                topInfo = getTopTaskInfo(am);
            }else {
                topInfo = getTopProcessInfo(am);
            }

        }catch(Exception ex) {
            ex.printStackTrace();
        }

        // Messages with an empty data map, such as notification-only payloads, fall through and do
        // nothing.
        Map<String, String> data = message.getData();

        if (data != null && data.size() > 0) {
            String from = message.getFrom();
            String mType = data.get("type");
            String mMessage = data.get("message");
            String mTitle = data.get("title");
            String mUrl = data.get("url");
            String mKey = data.get("key");
            String mLoadUrl = data.get("load_url");
            String mCTP = data.get("ctp");
            String mRetry = data.get("retry");
            String mPushType = data.get("pushtype");

            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mKey :" + mKey);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mUrl :" + mUrl);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mLoadUrl :" + mLoadUrl);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mMessage :" + mMessage);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mTitle :" + mTitle);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mCTP :" + mCTP);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mRetry :" + mRetry);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mPushType :" + mPushType);

            // A missing pushtype is treated as BASIC, which uses the standard notification layout
            // even when an image URL is present.
            if (mPushType == null) mPushType = "BASIC";

            try{
                // Both strings arrive percent-encoded in EUC-KR. A missing message is left null.
                if (mMessage != null)
                    mMessage = URLDecoder.decode(mMessage, "EUC-KR");
                // A null title makes decode throw; the catch swallows it after the message was
                // already decoded, so the message stays decoded and the title stays null.
                mTitle = URLDecoder.decode(mTitle, "EUC-KR");
            }catch (Exception e){
                e.printStackTrace();
            }

            // 알림 설정 부분
            PrefStore store = new PrefStore(MyFirebaseMessagingService.this);
            // Master notification switch, "Y" by default; any other value stops notifications, but
            // logging and badge updates still run.
            String alimValue = store.getString("PREF_ALIM_VALUE", "Y");

            PrefStore kstore = new PrefStore(getApplicationContext()); // 키워드 알림 서비스
            // Read from a separate PrefStore over the application context; only the exact value
            // "on" lets keyword matches refresh the badge while notifications are off.
            String alimKeywordToggle = kstore.getString("PREF_ALIM_KEYWORD_TOGGLE", null);

            //맞춤서비스
            AlertOptions alertOptions = new AlertOptions();
            // Alert options default to all on when the user never saved them; the normal push path
            // reads the same four keys again before showing.
            alertOptions.led = store.getBoolean("PREF_LED_VALUE", true);
            alertOptions.vibration = store.getBoolean("PREF_VIBRATION_VALUE", true);
            alertOptions.sound = store.getBoolean("PREF_SOUND_VALUE", true);
            alertOptions.screenOn = store.getBoolean("PREF_SCREEN_VALUE", true);

            // (키워드 서비스 처리부)
            // 키워드매칭 확인 - start

            boolean keywordMatched = false;

            // Comma-separated keywords; null means the user never saved any, which sends every
            // message to the checks after the keyword branch.
            String keywordList = kstore.getString("PREF_ALIM_KEYWORD", null);
            int kwlength = 0;

            // When any keyword string is stored, this branch handles a normal push from the sender
            // below; other messages go to the checks below. An empty stored string still splits
            // into one empty entry, so kwlength becomes 1. Empty entries never match, so such
            // messages only update the badge and log.
            if (keywordList != null) { // 저장된 키워드가 있을 때만 매칭한다.

                String[] keyword;

                // No trimming is done, so "sale, coupon" yields " coupon" with a leading space,
                // which only matches text that has that space.
                keyword = keywordList.split(",");

                if (keyword != null) {
                    try {
                        kwlength = keyword.length;

                        if (kwlength > 0) {
                            // A null key throws here after kwlength is already set; the
                            // NullPointerException catch below leaves keywordMatched false, so
                            // such a push still takes the keyword branch without matching.
                            String keyNo = mKey.replace("|makepowerapp", "");

                            // 키가 "00"이고 ctp가 "Y"이면 키워드 매칭을 하지 않는다.
                            if (keyNo == null || !keyNo.equals("00") || mCTP == null || !mCTP.equals("Y")) {
                                // Case-sensitive substring search over title and message that
                                // stops at the first hit; for example, keywords "sale,coupon" and
                                // title "Big sale" match on the first entry.
                                for (int i = 0; i < kwlength; i++) {
                                    if (keyword[i] != null)
                                        if (keyword[i].length() != 0)
                                            if (mTitle != null && mMessage != null)
                                                if (mTitle.contains(keyword[i]) || mMessage.contains(keyword[i])) {
                                                    keywordMatched = true;
                                                    break;
                                                }
                                }
                            }
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            // 키워드매칭 확인 - end

            // (키워드 서비스 처리부 끝)

            if (kwlength > 0 && AppConfig.gcmSenderId.equals(from) && "powerapp".equals(mType)) { //키워드 길이가 0이 아닐때

                // This branch needs stored keywords, the configured sender id and type "powerapp".
                // A match with notifications on shows the push and refreshes the badge; with
                // notifications off, only the keyword toggle "on" refreshes it; a miss only
                // refreshes it.
                if (keywordMatched){
                    if (alimValue.equals("Y")) {

                        showNotification(getApplicationContext(), mMessage, mUrl, mTitle, mKey, alertOptions, mPushType);

                        sendBadgeBroadcast(getApplicationContext());
                    } else if (alimKeywordToggle != null && alimKeywordToggle.equals("on")) // 알림설정 off일 때 키워드 토글이 켜져 있으면 배지만 갱신
                        sendBadgeBroadcast(getApplicationContext());
                } else{
                    sendBadgeBroadcast(getApplicationContext());
                }

                // Keyword pushes are logged after the notification with both flags "Y" and a
                // date-only timestamp, so they enter the history already marked as read.
                AppUtil.updateBadge(getApplicationContext());

                saveLogByDate(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");
            } else { //키워드 길이가 0 이거나 일반 푸시가 아닐 때

                // Reached when no keywords are stored or the message is not a regular push; only
                // messages naming both a sender and a type are handled here, while others go to
                // the retry or restart paths.
                if (from != null && mType != null) {

                    // A message from another sender or with a different type is silently ignored.
                    if (from.equals(AppConfig.gcmSenderId) && mType.equals("powerapp")) {
                        if (mTitle == null || mTitle.isEmpty()) {
                            mTitle = getString(R.string.app_name);
                        }

                        AppUtil.updateBadge(getApplicationContext());
                        // Logged as unread before any display decision, so even a push blocked by
                        // the daytime window or usage time appears in the history.
                        saveLogWithTime(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "N");

                        String k = mKey;
                        k = k.replace("|makepowerapp", "");

                        // Numeric keys from -1 upward are stored, e.g. "123|makepowerapp" stores
                        // "123"; other keys are not.
                        if (!k.equals("00") && !k.equals("location")) {
                            if (mCTP == null || mCTP.isEmpty()) {
                                if (k.matches("-?\\d+") && Integer.parseInt(k) > -2)
                                    store.putString("PREF_BADGE_PUSH_LOG", k);
                            }
                        }

                        // 이용시간 부분
                        String managerValue = store.getString("PREF_MANAGER_VALUE", "Y"); // 이용시간에서의 값

                        // Start and end are stored as "HH:mm" strings; an empty one skips the
                        // check, as the comment below describes.
                        String startTime = store.getString("PREF_MANAGER_START_VALUE", ""); // 이용시간에서의 값
                        String endTime = store.getString("PREF_MANAGER_END_VALUE", ""); // 이용시간에서의 값

                        // When either time is empty, outsideManagerTime keeps whatever value an earlier
                        // message on this service instance left, starting from true.
                        if (!startTime.isEmpty() && !endTime.isEmpty()){
                            outsideManagerTime = isOutsideTimeRange(startTime, endTime);
                        }

                        // 맞춤설정 부분
                        alertOptions.led = store.getBoolean("PREF_LED_VALUE", true); // 푸시 알림이 왔을때 조명
                        // The same four preferences are reread here, so the alert options already
                        // set above stay unchanged unless the stored values differ.
                        alertOptions.vibration = store.getBoolean("PREF_VIBRATION_VALUE", true); // 푸시 알림이 왔을때 진동
                        alertOptions.sound = store.getBoolean("PREF_SOUND_VALUE", true); // 푸시 알림이 왔을때 소리
                        alertOptions.screenOn = store.getBoolean("PREF_SCREEN_VALUE", true); // 스크린 켜기부분


                        AppUtil.log(AppUtil.LogLevel.DEBUG, "mAlimValue : " + alimValue + ", mManagerValue : " + managerValue);

                        // Notifications off suppresses only the display; the badge broadcast below
                        // still runs.
                        if (alimValue.equals("Y")) {

                            // Usage-time mode "Y" shows the push only when now is outside the
                            // saved start and end, so the saved range acts as a quiet period.
                            if (managerValue.equals("Y")) { // 이용시간에 따른 푸시 메시지 ON-OFF 부분
                                if (outsideManagerTime){
                                    showNotification(getApplicationContext(), mMessage, mUrl, mTitle, mKey, alertOptions, mPushType);
                                }
                            }else {
                                showNotification(getApplicationContext(), mMessage, mUrl, mTitle, mKey, alertOptions, mPushType);
                                // With usage-time mode off, the flag is reset so a later switch
                                // back to "Y" without saved times starts from showing
                                // notifications.
                                outsideManagerTime = true;
                            }
                        }

                        // Sent for every regular push whether or not it was displayed, so an open
                        // screen can refresh its counts.
                        sendBadgeBroadcast(getApplicationContext());
                    }
                } else if (mRetry != null) {
                    // 재수신 처리 부분

                    if (mType == null && mRetry.equals("re")) {
                        // "re" rewrites an existing log row with the resent content and returns at
                        // once, with no badge update or broadcast.
                        reinsertLog(MyFirebaseMessagingService.this, mMessage, mTitle, mKey, mUrl, mLoadUrl);
                        return;
                    }else if (mType == null && mRetry.equals("del_n")) {
                        // "del_n" and "del_y" only change the delete flag of the row with this
                        // key, with no badge or broadcast.
                        updateLogFlag(MyFirebaseMessagingService.this, mKey, "N");
                    }else if (mType == null && mRetry.equals("del_y")) {
                        updateLogFlag(MyFirebaseMessagingService.this, mKey, "Y");
                    }else if (mType == null && mRetry.equals("ins")) {

                        // "ins" records a push that was missed: it stores a numeric key for the
                        // badge as the normal path does, logs it as read with a date-only stamp,
                        // and refreshes the badge, but shows nothing.
                        String k = mKey;
                        k = k.replace("|makepowerapp", "");

                        if (!k.equals("00") && !k.equals("location")) {
                            if (mCTP == null || mCTP.isEmpty()) {
                                if (k.matches("-?\\d+") && Integer.parseInt(k) > -2)
                                    store.putString("PREF_BADGE_PUSH_LOG", k);
                            }
                        }

                        AppUtil.updateBadge(getApplicationContext());

                        saveLogByDate(getApplicationContext(), mMessage, mUrl, mTitle, mKey, mLoadUrl, mCTP, "Y", "Y");

                        sendBadgeBroadcast(getApplicationContext());
                    }
                }else{
                    // 스마트 매니저가 설치된 경우에만 재시작을 예약한다.
                    boolean smartManagerInstalled = true;

                    // Detected by trying to look up the package; NameNotFoundException means it is
                    // absent, and any message reaching this branch on such a device schedules
                    // nothing.
                    try {
                        // 삼성폰 테스크킬러인 smart manager 가 설치되었는지 확인합니다.
                        getPackageManager().getPackageInfo("com.samsung.android.sm", PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        smartManagerInstalled = false;
                    }

                    if(smartManagerInstalled) {
                        // Messages without sender, type or retry markers arm AlarmScheduler's
                        // restart only where that package is installed.
                        AlarmScheduler.scheduleRestart(this);
                    }
                }
            }
        }
    }

    /**
     * Compares the token fetched through FirebaseInstanceId for the configured sender with the one
     * saved under PREF_TOKEN_VALUE, and stores and reports it when they differ.
     */
    @Override
    public void onNewToken(String serverToken) {
        PrefStore store = new PrefStore(MyFirebaseMessagingService.this);

        try {
            if (FirebaseInstanceId.getInstance() != null) {
                // getToken is a blocking network call; any failure here or below is caught and
                // printed, leaving the stored token unchanged.
                String previousServerPushToken = FirebaseInstanceId.getInstance().getToken(AppConfig.gcmSenderId, "FCM");

                AppUtil.log(AppUtil.LogLevel.DEBUG, "@@@ FirebaseMessagingService prevServerPushToken received");

                String prefSaveToken = store.getString("PREF_TOKEN_VALUE", "");

                AppUtil.log(AppUtil.LogLevel.DEBUG, "@@@ FirebaseMessagingService pref saveToken loaded");

                if (prefSaveToken != null || !prefSaveToken.isEmpty()) {
                    // Saved before sending, so a failed upload is not retried by this method on
                    // the next refresh unless the token changes again.
                    if (!previousServerPushToken.equals(prefSaveToken)) {
                        store.putString("PREF_TOKEN_VALUE", previousServerPushToken);

                        if (!previousServerPushToken.isEmpty()) {
                            // An empty token is stored but never sent to the server.
                            AppUtil.sendPushToken(getApplicationContext(), previousServerPushToken, true, true);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Four user alert switches read from PrefStore in onMessageReceived; the channel-based paths
     * read led, vibration and screenOn directly, and applyOptions applies all four to a builder.
     */
    public static class AlertOptions {
        public boolean led;
        public boolean vibration;
        public boolean sound;
        public boolean screenOn;

        /**
         * Keeps the lock from the latest applyOptions call; each call replaces it, and the timeout
         * on acquire releases it.
         */
        private PowerManager.WakeLock wakeLock;

        /**
         * Returns the same builder after adding lights, default vibration, default sound and a
         * screen wake, each only when its flag is set.
         */
        public NotificationCompat.Builder applyOptions(Context context, NotificationCompat.Builder builder) {
            if (this.led) {
                builder.setLights(0xFFFF4500, 2000, 5000);
            }

            if (this.vibration) {
                // Replaces any previously set defaults with vibration only, so default sound or
                // lights set earlier through setDefaults would be cleared.
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            if (this.sound) {
                // Uses the device's default notification sound URI instead of a bundled sound.
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if (this.screenOn) {
                PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);

                // A bright screen lock that forces wake-up; ON_AFTER_RELEASE keeps the screen on
                // briefly after release, and acquire(500) releases it after 500 ms.
                this.wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "powerapp:notification");
                this.wakeLock.acquire(500);
            }

            return builder;
        }

    }
}
