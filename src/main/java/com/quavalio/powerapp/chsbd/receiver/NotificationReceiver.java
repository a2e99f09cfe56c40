/*
 * Handles a push-notification broadcast. When the action matches the name for this build, it
 * lowers the stored badge count and strips the push key. For a qualifying numeric key it records
 * the key and its arrival time in PrefStore and starts SendStatsTask. It then asks ActivityManager
 * what is on top, through running tasks on newer APIs or running processes on older ones, and
 * opens IntroActivity as a new task with the direct-link and click-time extras. SendStatsTask
 * reads PrefStore on the main thread, posts statistics in the background only when a badge push
 * log is pending, and clears that log once the post gets a response.
 */
package com.quavalio.powerapp.chsbd.receiver;

import app.common.AppConfig;
import app.common.AppState;
import app.common.AppUtil;
import app.common.AppUtil.LogLevel;
import app.common.HttpRequester;
import app.common.PrefStore;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.quavalio.powerapp.chsbd.IntroActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

@Deprecated
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Holds the key of the broadcast being handled; it is overwritten on each matching onReceive.
     */
    private String pushKey;

    /**
     * Result of a foreground lookup: the name of what is on top, plus a history flag filled in
     * differently by each lookup method.
     */
    private class TopInfo {
        boolean isPushHistory;
        String  packageName;
    }

    /**
     * Lowers the stored badge count by one and pushes the new value to the launcher badge, so both
     * stay in step.
     */
    private void decrementBadgeCount(Context context) {
        PrefStore prefStore = new PrefStore(context);
        int number = prefStore.getInt("PREF_BADGE_COUNT", 0);
        number = ((number > 0) ? (number - 1) : number);
        // The count never goes below zero: 3 becomes 2 and 0 stays 0, while a stored -5 is
        // untouched by the decrement and then clamped to 0 here.
        number = ((number < 0 ? 0 : number));
        prefStore.putInt("PREF_BADGE_COUNT", number);
        AppUtil.setBadgeCount(context, number);
    }

    /**
     * Only the first entry of getRunningAppProcesses is inspected. A result comes back only when
     * that process has IMPORTANCE_FOREGROUND; an empty list or any lower importance yields null.
     * The history flag here comes from AppState preview mode, not from an activity name.
     */
    private TopInfo findForegroundProcess(ActivityManager am) {
        List appInfo = am.getRunningAppProcesses();
        if (appInfo == null || appInfo.size() == 0)
            return null;
        ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) appInfo.get(0);
        TopInfo topInfo = new TopInfo();
        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            topInfo.packageName = info.processName;
            topInfo.isPushHistory = AppState.getInstance().isPreviewMode();
            return topInfo;
        }
        return null;
    }

    /**
     * getRunningTasks(1) returns at most one task, so the entry checked is the top one. The
     * history flag is set only when that task's top activity class is exactly PushHistoryActivity.
     */
    private TopInfo findTopTask(ActivityManager am) {
        List appInfo = am.getRunningTasks(1);
        if (appInfo == null || appInfo.size() == 0)
            return null;
        ComponentName topActivity = ((ActivityManager.RunningTaskInfo) appInfo.get(0)).topActivity;
        TopInfo topInfo = new TopInfo();
        topInfo.packageName = topActivity.getPackageName();
        AppUtil.log(LogLevel.ERROR, "topRunningTaskInfo.mPackage :" + topInfo.packageName);
        topInfo.isPushHistory = false;
        if (topActivity.getClassName().equals("com.quavalio.powerapp.chsbd.PushHistoryActivity"))
            topInfo.isPushHistory = true;
        return topInfo;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only one action name is accepted per build, chosen by AppConfig.isSpecialShopBuild; a
        // broadcast with any other action does nothing.
        String action = AppConfig.isSpecialShopBuild ? "com.quavalio.powerapp.noti.RECEIVED"
                : "com.quavalio.powerapp.chsbd.noti.RECEIVED";
        AppUtil.log(LogLevel.ERROR, "intent action : " + intent.getAction());
        if (intent.getAction().equals(action)) {
            decrementBadgeCount(context);
            AppUtil.log(LogLevel.ERROR, "push : " + intent.getDataString());
            this.pushKey = intent.getStringExtra("push_key");
            // Strips the suffix so that, for example, "123|makepowerapp" becomes "123" before the
            // numeric checks below.
            this.pushKey = this.pushKey.replace("|makepowerapp", "");
            boolean isLocation = this.pushKey.equals("location");
            // "00" and "location" are excluded first, so they are never parsed. Any other key must
            // parse to a number greater than -2, so "0" and "-1" pass but "-2" and "abc" do not.
            if ((!this.pushKey.equals("00")) && (!isLocation) && this.pushKey.matches("-?\\d+") && (Integer.parseInt(this.pushKey) > -2)) {
                PrefStore prefStore = new PrefStore(context);
                // The key and its arrival time are written before the upload starts, so both
                // persist past this broadcast.
                prefStore.putString("PREF_ONETIME_RKEY_VALUE", this.pushKey);
                prefStore.putString("PREF__ONETIME__RKEY_INPUT_TIME", AppUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
                SendStatsTask sendStatsTask = new SendStatsTask();
                // init must run before execute, because onPreExecute builds its PrefStore from the
                // context passed here.
                sendStatsTask.init(this.pushKey, context);
                sendStatsTask.execute(new String[]{"http://pushapp.example/api/daily_push_stats2.html"});
                // Set as soon as execute returns, so it does not wait for or depend on the
                // upload's outcome.
                prefStore.putBoolean("PREF_STATICINIT", true);
            }
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            TopInfo topInfo;
            // API 29 and above read the top task; older versions read the running appInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                topInfo = findTopTask(activityManager);
            } else {
                topInfo = findForegroundProcess(activityManager);
            }
            // Null means no foreground entry was found. This outcome and the two below launch
            // IntroActivity with the same flags and extras; only the log line differs.
            if (topInfo == null) {
                AppUtil.log(LogLevel.ERROR, "topActivity : null");
                Intent introIntent = new Intent();
                introIntent.setClass(context, IntroActivity.class);
                // NEW_TASK is needed because a receiver's context is not an Activity; CLEAR_TOP
                // removes activities above an existing IntroActivity in that task.
                introIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                introIntent.putExtra("direct_link", "Y");
                introIntent.putExtra("noticlick", AppUtil.getCurrentTime("yyyyMMddHHmmss"));
                context.startActivity(introIntent);
                return;
            }

            AppUtil.log(LogLevel.ERROR, "topActivity : " + topInfo.packageName);
            // Requires an exact match with the app's own package; any other name falls through to
            // the last branch.
            if (topInfo.packageName.equals("com.quavalio.powerapp.chsbd")) {
                Intent appIntent = new Intent();
                appIntent.setClass(context, IntroActivity.class);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appIntent.putExtra("direct_link", "Y");
                appIntent.putExtra("noticlick", AppUtil.getCurrentTime("yyyyMMddHHmmss"));
                context.startActivity(appIntent);
                return;
            }
            AppUtil.log(LogLevel.ERROR, "ELSE!!");
            Intent otherIntent = new Intent();
            otherIntent.setClass(context, IntroActivity.class);
            otherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            otherIntent.putExtra("direct_link", "Y");
            otherIntent.putExtra("noticlick", AppUtil.getCurrentTime("yyyyMMddHHmmss"));
            context.startActivity(otherIntent);
        }
    }

    /**
     * Steps run in order: onPreExecute on the main thread loads PrefStore and decides whether a
     * log is pending, doInBackground posts through sendStats, and onPostExecute clears the log on
     * success.
     */
    public static class SendStatsTask extends AsyncTask<String, Void, Boolean> {
        private Context  context;
        /**
         * Before the post, this is true only when a non-empty PREF_BADGE_PUSH_LOG exists;
         * afterwards it means the server returned a response.
         */
        private boolean  hasPendingLog;
        private String   pushKey;
        private PrefStore prefs;

        protected Boolean sendStats(String... urls) {
            if (this.hasPendingLog) {
                HttpRequester httpRequester = new HttpRequester();
                String url = urls[0];
                AppUtil.log(LogLevel.ERROR, ">>>> url <<<<<<" + url);
                ArrayList params2 = new ArrayList();
                params2.add(new BasicNameValuePair("shop_id", AppConfig.appName));
                params2.add(new BasicNameValuePair("skey", this.pushKey));
                params2.add(new BasicNameValuePair("os", "ANDROID"));
                PrefStore prefStore = new PrefStore(this.context);
                String userId = prefStore.getString("PREF_USER_ID", "");
                // A missing ID becomes an empty string, so both user ID parameters are still sent.
                if (userId == null || userId.length() == 0)
                    userId = "";
                params2.add(new BasicNameValuePair("userId", userId));
                // The ID is sent twice: raw as userId and URL-encoded as user_id, so "a b" goes
                // out as "a+b".
                String encode = URLEncoder.encode(userId);
                params2.add(new BasicNameValuePair("user_id", encode));
                AppUtil.log(LogLevel.ERROR, ">>>> params2 <<<<<<" + params2);
                String response = httpRequester.request(url, 2, params2);
                AppUtil.log(LogLevel.ERROR, ">>>> jsonStr <<<<<<" + response);
                // A null response counts as failure and leaves the pending log in place for a
                // later task.
                this.hasPendingLog = response != null;
            }
            // With no pending log, the task makes no network call and returns false, so nothing is
            // cleared.
            return this.hasPendingLog;
        }

        protected void handleResult(Boolean result) {
            AppUtil.log(LogLevel.ERROR, "result :" + result);
            // Success empties the stored log, so the next task's onPreExecute finds nothing
            // pending.
            if (result)
                this.prefs.putString("PREF_BADGE_PUSH_LOG", "");
        }

        public void init(String pushKey, Context context) {
            this.pushKey = pushKey;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            return sendStats(urls);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            this.prefs = new PrefStore(this.context);
            // Only a non-empty stored log counts as pending; a missing key reads as the default
            // and counts as none.
            this.hasPendingLog = !this.prefs.getString("PREF_BADGE_PUSH_LOG", "").equals("");
        }
    }
}
