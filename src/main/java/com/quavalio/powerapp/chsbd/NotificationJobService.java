/*
 * Handles incoming push messages on a background job: it decodes the payload, checks it against
 * saved preferences, and may show a notification, refresh the badge and record the push in a local
 * log database. onHandleWork picks one of four paths from the sender, type, retry and keyword
 * fields. The static log helpers each open their own BookMarkDatabase, write once and close it.
 * The outsideManagerTime field carries the quiet-hours result from isOutsideManagerTime into the
 * display decision. showNotification adds a daytime gate and placeholder handling of its own.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AlarmScheduler;
import app.common.AppConfig;
import app.common.AppUtil;
import app.common.PrefStore;

import data.BookMarkDatabase;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Work is delivered through onHandleWork, so each enqueued intent is one push to process.
 */
public class NotificationJobService extends JobIntentService {
   /**
    * Reassigned by every log helper before use, so no open connection is kept between calls.
    */
   private static BookMarkDatabase pushLogDatabase;
   /**
    * Hour, minute and second; isDaytime passes the three slots straight to Calendar.set.
    */
   private static final int[] daytimeEnd = new int[]{21, 0, 0};
   private static final int[] daytimeStart = new int[]{8, 1, 0};
   /**
    * Starts true, so notifications are allowed until a quiet-hours window is configured; it is
    * only recomputed when both window preferences are non-empty.
    */
   private boolean outsideManagerTime = true;

   /**
    * Marks the log entry for key with the given delete flag ("N" or "Y" from the retry commands).
    */
   private static void deleteLog(Context context, String key, String deleted) {
      pushLogDatabase = new BookMarkDatabase(context);
      pushLogDatabase.open();
      pushLogDatabase.updateDeleteFlag(key, deleted);
      pushLogDatabase.close();
   }

   // True when the current time lies between daytimeStart and daytimeEnd of today.
   private static boolean isDaytime() {
      Calendar now = Calendar.getInstance();
      Calendar start = Calendar.getInstance();
      int startYear = now.get(Calendar.YEAR);
      int startMonth = now.get(Calendar.MONTH);
      int startDay = now.get(Calendar.DAY_OF_MONTH);
      int[] startTime = daytimeStart;
      start.set(startYear, startMonth, startDay, startTime[0], startTime[1], startTime[2]);
      Calendar end = Calendar.getInstance();
      int endYear = now.get(Calendar.YEAR);
      int endMonth = now.get(Calendar.MONTH);
      int endDay = now.get(Calendar.DAY_OF_MONTH);
      int[] endTime = daytimeEnd;
      end.set(endYear, endMonth, endDay, endTime[0], endTime[1], endTime[2]);
      // Both bounds are exclusive: with 08:01:00 to 21:00:00, 07:59 and 21:30 give false and 12:00
      // gives true.
      return now.after(start) && now.before(end);
   }

   /**
    * Records a push with a full date-and-time stamp; onHandleWork uses it for ordinary pushes,
    * passing "N" as readYn.
    */
   private static void insertLog(Context context, String message, String url, String title, String key, String loadUrl, String ctp, String showYn, String readYn) {
      long now = System.currentTimeMillis();
      String date = (new SimpleDateFormat("yyy/MM/dd HH:mm:ss")).format(new Date(now));
      pushLogDatabase = new BookMarkDatabase(context);
      pushLogDatabase.open();
      pushLogDatabase.insertPushLog(message, title, url, date, key, loadUrl, ctp, showYn, readYn);
      pushLogDatabase.close();
   }

   /**
    * Same as insertLog but the stamp holds only the date; the keyword path and the "ins" retry use
    * it with readYn "Y".
    */
   private static void insertLogByDay(Context context, String message, String url, String title, String key, String loadUrl, String ctp, String showYn, String readYn) {
      long now = System.currentTimeMillis();
      String date = (new SimpleDateFormat("yyy/MM/dd")).format(new Date(now));
      pushLogDatabase = new BookMarkDatabase(context);
      pushLogDatabase.open();
      pushLogDatabase.insertPushLog(message, title, url, date, key, loadUrl, ctp, showYn, readYn);
      pushLogDatabase.close();
   }

   // Both arguments are "HH:mm"; true when the current time is before the start or after the end,
   // or, for a range across midnight, both.
   private boolean isOutsideManagerTime(String startTime, String endTime) {
      Calendar now = Calendar.getInstance();
      // Each part is split on ":"; the loops keep index 0 as the hour and index 1 as the minute,
      // stripping one leading zero so "08" becomes "8".
      String[] startParts = startTime.split(":");
      String[] endParts = endTime.split(":");
      String endHour = null;
      String startHour = null;
      String startMinute = null;

      for (int i = 0; i < startParts.length; i++) {
         if (i == 0) {
            startHour = startParts[0];
            if (startHour.startsWith("0")) {
               startHour = startHour.substring(1, 2);
            }
         } else {
            startMinute = startParts[1];
            if (startMinute.startsWith("0")) {
               startMinute = startMinute.substring(1, 2);
            }
         }
      }

      String endMinute = null;

      for (int i = 0; i < endParts.length; i++) {
         if (i == 0) {
            endHour = endParts[0];
            if (endHour.startsWith("0")) {
               endHour = endHour.substring(1, 2);
            }
         } else {
            endMinute = endParts[1];
            if (endMinute.startsWith("0")) {
               endMinute = endMinute.substring(1, 2);
            }
         }
      }

      // Everything is compared in seconds since midnight, so the current seconds are ignored and
      // only hour and minute count.
      long current = this.toSeconds(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
      long start = this.toSeconds(Integer.parseInt(startHour), Integer.parseInt(startMinute));
      long end = this.toSeconds(Integer.parseInt(endHour), Integer.parseInt(endMinute));
      // Example: "09:00"-"18:00" gives start 32400 and end 64800, so 08:00 (28800) is outside. For
      // "22:00"-"07:30", start 79200 exceeds end 27000, so 12:00 (43200) is outside and 23:00 is
      // not.
      return start <= end ? start > current || end < current : start > current && end < current;
   }

   /**
    * Used by the "re" retry command to overwrite the stored log entry for key with the new
    * message, title and URLs.
    */
   private static void reinsertLog(Context context, String message, String title, String key, String url, String loadUrl) {
      pushLogDatabase = new BookMarkDatabase(context);
      pushLogDatabase.open();
      pushLogDatabase.updatePushLog(message, title, key, url, loadUrl);
      pushLogDatabase.close();
   }

   /**
    * Tells a running screen of the app to refresh its badge, but only when the app appears to be
    * in front.
    */
   private void sendBadgeBroadcast(Context context) {
      if (this.getApplication() != null) {
         ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
         String topPackage;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            topPackage = AppUtil.getTopPackageName(activityManager);
         } else {
            topPackage = AppUtil.getTopPackageNameLegacy(activityManager);
         }

         // Either check is enough: the top task being this package, or AppUtil reporting the app
         // as foreground.
         boolean foreground = AppUtil.isAppInForeground(context);
         boolean isOwnPackage = false;
         if (topPackage != null) {
            isOwnPackage = topPackage.equals(context.getPackageName());
         }

         if (isOwnPackage || foreground) {
            this.sendBroadcast(new Intent("com.quavalio.powerapp.chsbd.pushbadge"));
         }
      }

   }

   private void showNotification(Context context, String message, String imageUrl, String title, String key, NotificationOptions options) {
      // Key "00" (after removing the "|makepowerapp" suffix) bypasses the daytime window; any
      // other key is shown only between 08:01 and 21:00.
      if (key.replace("|makepowerapp", "").equals("00") || isDaytime()) {
         String text;
         PrefStore prefs;
         if (title != null && !title.isEmpty()) {
            // When the title is non-empty and the title or message holds a placeholder, [NAME] in
            // the title is replaced with the saved user name or a fixed fallback word.
            if (title.indexOf("[NAME]") != -1 || message.indexOf("[NAME]") != -1 || message.indexOf("[COUPON]") != -1 || message.indexOf("[RESERVE]") != -1 || message.indexOf("[POINT]") != -1 || message.indexOf("[EMONEY]") != -1) {
               prefs = new PrefStore(context);
               text = prefs.getString("PREF_USER_NAME", "");
               if (text != null && !text.isEmpty()) {
                  text = title.replace("[NAME]", text);
               } else {
                  text = title.replace("[NAME]", "고객");
               }

               // The message body is replaced with a fixed text instead of showing the placeholder
               // content.
               message = "알림내용보기에서 내용을 확인하세요!";
               title = text;
            }
         } else {
            title = context.getString(2131623983);
         }

         Intent intent = new Intent(context, NotificationReceiveActivity.class);
         if (AppConfig.isSpecialShopBuild) {
            text = "com.quavalio.powerapp.noti.RECEIVED";
         } else {
            text = AppConfig.pushReceivedAction;
         }

         intent.setAction(text);
         intent.putExtra("push_key", key);
         // Request code 0 with FLAG_CANCEL_CURRENT means each new push cancels the previous
         // pending intent and the tap carries only the latest push_key.
         PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         Bitmap picture = AppUtil.loadBitmap(imageUrl);
         Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), 2131230930);
         String channelName = this.getString(2131623983);
         String channelId = this.getString(2131623983) + "_1";
         String channelDescription = this.getString(2131623983);
         NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
         // The channel is created once, so the vibration choice in options takes effect only on
         // the first notification; later preference changes do not alter an existing channel.
         if (manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            if (options.vibrationEnabled) {
               channel.enableVibration(true);
               channel.setVibrationPattern(new long[]{100L, 1000L});
            } else {
               channel.enableVibration(false);
            }

            channel.setDescription(channelDescription);
            manager.createNotificationChannel(channel);
         }

         NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
         if (options.ledEnabled) {
            // Orange-red light, 2 seconds on and 5 seconds off.
            builder.setLights(0xFFFF4500, 2000, 5000);
         }

         builder.setContentTitle(title).setSmallIcon(2131230974).setContentText(message).setAutoCancel(true).setContentIntent(pendingIntent).setTicker(message).setVibrate(new long[]{100L, 1000L});
         builder.setSmallIcon(2131230974);
         builder.setLargeIcon(largeIcon);
         builder.setColor(Color.parseColor("#7A7A7A"));
         // With an image loaded from imageUrl the big-picture style repeats the title and shows
         // the message as summary text.
         if (picture != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.setBigContentTitle(title);
            style.setSummaryText(message);
            style.bigPicture(picture);
            builder.setStyle(style);
         }

         // The fixed id 100 makes each new notification replace the previous one rather than
         // stack.
         manager.notify(100, builder.build());
      }
   }

   @Override
   protected void onHandleWork(Intent intent) {
      // The base context is passed to every helper that reads preferences, logs or notifies.
      Context baseContext = this.getBaseContext();
      Bundle extras = intent.getExtras();
      String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
      AppUtil.log(AppUtil.LogLevel.ERROR, "GCMIntentService received message type : " + messageType);
      // Only non-empty extras with message type "gcm" are handled; anything else ends the job
      // silently.
      if (!extras.isEmpty()) {
         if ("gcm".equals(messageType)) {
            String from = intent.getStringExtra("from");
            String type = intent.getStringExtra("type");
            String message = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            String url = intent.getStringExtra("url");
            String key = intent.getStringExtra("key");
            String loadUrl = intent.getStringExtra("load_url");
            String ctp = intent.getStringExtra("ctp");
            String retry = intent.getStringExtra("retry");
            AppUtil.LogLevel debug = AppUtil.LogLevel.DEBUG;
            AppUtil.log(debug, "==>mKey :" + key);
            AppUtil.log(debug, "==>mUrl :" + url);
            AppUtil.log(debug, "==>mLoadUrl :" + loadUrl);
            AppUtil.log(debug, "==>mMessage :" + message);
            AppUtil.log(debug, "==>mTitle :" + title);
            AppUtil.log(debug, "==>mCTP :" + ctp);
            AppUtil.log(debug, "==>mRetry :" + retry);

            try {
               // A null title throws inside decode and is caught, leaving title null; message has
               // been decoded by then.
               if (message != null)
                  message = URLDecoder.decode(message, "EUC-KR");
               title = URLDecoder.decode(title, "EUC-KR");
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            } catch (NullPointerException e) {
               e.printStackTrace();
            }

            PrefStore prefs = new PrefStore(this);
            String alimValue = prefs.getString("PREF_ALIM_VALUE", "Y");
            PrefStore basePrefs = new PrefStore(baseContext);
            // Keyword preferences are read through the base context, while alert and option
            // preferences use the service itself.
            String keywordToggle = basePrefs.getString("PREF_ALIM_KEYWORD_TOGGLE", null);
            NotificationOptions options = new NotificationOptions();
            options.ledEnabled = prefs.getBoolean("PREF_LED_VALUE", true);
            options.vibrationEnabled = prefs.getBoolean("PREF_VIBRATION_VALUE", true);
            options.soundEnabled = prefs.getBoolean("PREF_SOUND_VALUE", true);
            options.screenOn = prefs.getBoolean("PREF_SCREEN_VALUE", true);
            String keywordList = basePrefs.getString("PREF_ALIM_KEYWORD", null);
            int keywordCount = 0;
            boolean keywordMatched = false;
            // keywordList is comma-separated; empty entries are skipped, and a null key throws in
            // replace, which the catch turns into no match.
            if (keywordList != null) {
               String[] keywords = keywordList.split(",");
               if (keywords != null) {
                  try {
                     keywordCount = keywords.length;
                     if (keywordCount > 0) {
                        // A match is found when any keyword occurs in the title or the message.
                        String pushKey = key.replace("|makepowerapp", "");
                        // A "00" push with ctp "Y" is not matched against the keywords.
                        if (pushKey == null || !pushKey.equals("00") || ctp == null || !ctp.equals("Y")) {
                           for (int index = 0; index < keywordCount; index++) {
                              String keyword = keywords[index];
                              if (keyword != null && keyword.length() != 0 && title != null && message != null) {
                                 if (!title.contains(keyword) && !message.contains(keyword)) {
                                    continue;
                                 }

                                 keywordMatched = true;
                                 break;
                              }
                           }
                        }
                     }
                  } catch (NullPointerException e) {
                     e.printStackTrace();
                     keywordMatched = false;
                  }
               }
            }

            // With keywords configured, a push from the configured sender with type "powerapp"
            // takes this path and never reaches the quiet-hours logic below.
            if (keywordCount > 0 && AppConfig.gcmSenderId.equals(from) && "powerapp".equals(type)) {
               if (keywordMatched) {
                  // Only a keyword match with alerts enabled shows a notification; with alerts off
                  // the badge is refreshed only if the keyword toggle is "on", and an unmatched
                  // push just refreshes the badge.
                  if (alimValue.equals("Y")) {
                     this.showNotification(baseContext, message, url, title, key, options);
                     this.sendBadgeBroadcast(baseContext);
                  } else if (keywordToggle != null && keywordToggle.equals("on")) {
                     this.sendBadgeBroadcast(baseContext);
                  }
               } else {
                  this.sendBadgeBroadcast(baseContext);
               }

               AppUtil.updateBadge(baseContext);
               // Logged with the date only and readYn "Y", whatever the match result.
               insertLogByDay(baseContext, message, url, title, key, loadUrl, ctp, "Y", "Y");
               return;
            }

            // Ordinary pushes need both from and type; a push missing either falls to the retry or
            // restart branches.
            if (from != null && type != null) {
               if (from.equals(AppConfig.gcmSenderId) && type.equals("powerapp")) {
                  if (title == null || title.isEmpty()) {
                     title = baseContext.getString(2131623983);
                  }

                  AppUtil.updateBadge(baseContext);
                  insertLog(baseContext, message, url, title, key, loadUrl, ctp, "Y", "N");
                  String pushKey = key.replace("|makepowerapp", "");
                  // Only plain numeric keys of -1 or more with no ctp are stored: "5|makepowerapp"
                  // saves "5", while "00", "location", "-2" or "abc" save nothing.
                  if (!pushKey.equals("00") && !pushKey.equals("location") && (ctp == null || ctp.isEmpty()) && pushKey.matches("-?\\d+") && Integer.parseInt(pushKey) > -2) {
                     prefs.putString("PREF_BADGE_PUSH_LOG", pushKey);
                  }

                  String managerValue = prefs.getString("PREF_MANAGER_VALUE", "Y");
                  String managerStart = prefs.getString("PREF_MANAGER_START_VALUE", "");
                  String managerEnd = prefs.getString("PREF_MANAGER_END_VALUE", "");
                  // A missing start or end leaves outsideManagerTime as it was from an earlier
                  // push, or true on a fresh instance.
                  if (!managerStart.isEmpty() && !managerEnd.isEmpty()) {
                     this.outsideManagerTime = this.isOutsideManagerTime(managerStart, managerEnd);
                  }

                  options.ledEnabled = prefs.getBoolean("PREF_LED_VALUE", true);
                  options.vibrationEnabled = prefs.getBoolean("PREF_VIBRATION_VALUE", true);
                  options.soundEnabled = prefs.getBoolean("PREF_SOUND_VALUE", true);
                  options.screenOn = prefs.getBoolean("PREF_SCREEN_VALUE", true);
                  AppUtil.LogLevel level = AppUtil.LogLevel.DEBUG;
                  AppUtil.log(level, "mAlimValue : " + alimValue + ", mManagerValue : " + managerValue);
                  // Alerts must be on; with the manager setting "Y" the notification shows only
                  // outside the quiet-hours window.
                  if (alimValue.equals("Y")) {
                     if (managerValue.equals("Y")) {
                        if (this.outsideManagerTime) {
                           this.showNotification(baseContext, message, url, title, key, options);
                        }
                     } else {
                        this.showNotification(baseContext, message, url, title, key, options);
                        // Reset so a later push starts from "outside" until a window is evaluated
                        // again.
                        this.outsideManagerTime = true;
                     }
                  }

                  this.sendBadgeBroadcast(baseContext);
               }
            } else if (retry != null) {
               // Retry commands apply only when type is absent; "re" updates the stored entry and
               // returns before any badge refresh.
               if (type == null && retry.equals("re")) {
                  reinsertLog(this, message, title, key, url, loadUrl);
                  return;
               }

               // "del_n" and "del_y" set the entry's delete flag to "N" or "Y".
               if (type == null && retry.equals("del_n")) {
                  deleteLog(this, key, "N");
               } else if (type == null && retry.equals("del_y")) {
                  deleteLog(this, key, "Y");
               } else if (type == null && retry.equals("ins")) {
                  // "ins" follows the same badge-key rule as ordinary pushes, then logs with the
                  // date only and refreshes the badge.
                  String pushKey = key.replace("|makepowerapp", "");
                  if (!pushKey.equals("00") && !pushKey.equals("location") && (ctp == null || ctp.isEmpty()) && pushKey.matches("-?\\d+") && Integer.parseInt(pushKey) > -2) {
                     prefs.putString("PREF_BADGE_PUSH_LOG", pushKey);
                  }

                  AppUtil.updateBadge(baseContext);
                  insertLogByDay(baseContext, message, url, title, key, loadUrl, ctp, "Y", "Y");
                  this.sendBadgeBroadcast(baseContext);
               }
            } else {
               // Without sender, type or retry, a restart is scheduled only if this package is
               // installed; otherwise the job returns.
               try {
                  baseContext.getPackageManager().getPackageInfo("com.samsung.android.sm", PackageManager.GET_META_DATA);
               } catch (PackageManager.NameNotFoundException e) {
                  return;
               }

               AlarmScheduler.scheduleRestart(this);
            }
         }
      }

   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * Seconds since midnight for hour and minute, e.g. 9:30 gives 34200.
    */
   public int toSeconds(int hour, int minute) {
      return hour * 60 * 60 + minute * 60;
   }

   /**
    * Filled from preferences in onHandleWork and read by showNotification for the LED and channel
    * vibration settings.
    */
   private class NotificationOptions {
      public boolean ledEnabled;
      public boolean screenOn;
      public boolean soundEnabled;
      public boolean vibrationEnabled;
   }
}
