/*
 * Handles a tapped push notification whose intent action matches the build's notification filter.
 * It lowers the stored badge count, stores a numeric push key with its arrival time, and starts
 * DailyStatsTask to report the push. The task posts only while a pending badge push log is stored,
 * and it clears that log once the server replies. The activity then looks up what is on top of the
 * device, by running task on Android 10 and later or by running process before that, and each
 * branch opens IntroActivity as a direct link and finishes.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppConfig;
import app.common.AppState;
import app.common.AppUtil;
import app.common.AppUtil.LogLevel;
import app.common.HttpRequester;
import app.common.PrefStore;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NotificationReceiveActivity extends Activity {

	/**
	 * Result of the top-of-device lookups: the package found on top and a push-history flag. On
	 * newer Android the flag comes from the top activity's class, and on older Android from
	 * AppState preview mode.
	 */
	private class TopProcessInfo {
		String packageName;
		boolean isPushHistory;
	}

	/**
	 * Checks only the first entry of getRunningAppProcesses. It returns info only when that entry
	 * is IMPORTANCE_FOREGROUND, using its process name as the package name, and returns null for a
	 * null or empty list or any other importance.
	 */
	private TopProcessInfo getForegroundProcessInfo(ActivityManager activityManager) {
		List<RunningAppProcessInfo> runningTask = activityManager.getRunningAppProcesses();
		if (runningTask == null || runningTask.size() == 0) {
			return null;
		}

		RunningAppProcessInfo appInfo = runningTask.get(0);
		TopProcessInfo info = new TopProcessInfo();
		if (appInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			info.packageName = appInfo.processName;
			info.isPushHistory = AppState.getInstance().isPreviewMode();
			return info;
		}

		return null;
	}

	/**
	 * Asks for at most one running task and reads its top activity; isPushHistory is true only
	 * when that class name equals PushHistoryActivity exactly. Returns null for a null or empty
	 * list.
	 */
	private TopProcessInfo getTopTaskInfo(ActivityManager activityManager) {
		List<ActivityManager.RunningTaskInfo> runningTask = activityManager.getRunningTasks(1);
		if (runningTask == null || runningTask.size() == 0) {
			return null;
		}

		ActivityManager.RunningTaskInfo runningTaskInfo = runningTask.get(0);

		ComponentName cp = runningTaskInfo.topActivity;
		TopProcessInfo info = new TopProcessInfo();
		info.packageName = cp.getPackageName();
		AppUtil.log(LogLevel.ERROR, "topRunningTaskInfo.mPackage :" + info.packageName);
		info.isPushHistory = false;
		if (cp.getClassName().equals("com.quavalio.powerapp.chsbd.PushHistoryActivity")) {
			info.isPushHistory = true;
		}

		return info;
	}

	/**
	 * setPushInfo must run before execute, because onPreExecute builds its PrefStore from the
	 * stored context. onPreExecute runs on the UI thread and gates the send on a pending log,
	 * doInBackground posts to params[0], and onPostExecute clears the log on success.
	 */
	public static class DailyStatsTask extends AsyncTask<String, String, Boolean> {

		private String pushKey;
		private Context context;
		private PrefStore prefs;
		/**
		 * Set by onPreExecute from the pending log, then overwritten with whether the server
		 * replied.
		 */
		private boolean valid;
		//---------------------------------------------------
		// Send stats to server
		//---------------------------------------------------
		protected Boolean sendPushStats(String... params) {

			if (valid) {

				HttpRequester requester = new HttpRequester();
				String url = params[0]; // params[0] is the string url
				AppUtil.log(LogLevel.ERROR, ">>>> url <<<<<<" + url);

				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				params2.add(new BasicNameValuePair("shop_id", AppConfig.appName));
				params2.add(new BasicNameValuePair("skey", pushKey));
				params2.add(new BasicNameValuePair("os", "ANDROID"));
				
				PrefStore prefstore = new PrefStore(context);
				String user_id = prefstore.getString("PREF_USER_ID", "");
				if(user_id == null || user_id.length() ==0) user_id = "";
				// The user id goes out twice, raw as userId and URL-encoded as user_id, so "a b"
				// is sent as "a b" and "a+b"; when no id is stored, both are empty strings.
				params2.add(new BasicNameValuePair("userId", user_id));
				
				user_id = URLEncoder.encode(user_id);
				
				params2.add(new BasicNameValuePair("user_id", user_id));
				
				AppUtil.log(LogLevel.ERROR, ">>>> params2 <<<<<<" + params2);

				String jsonStr = requester.request(url, 2, params2);
				AppUtil.log(LogLevel.ERROR, ">>>> jsonStr <<<<<<" + jsonStr);

				// Only a null reply counts as failure; any body at all is treated as success.
				valid = jsonStr != null;
			}
			return valid;
		}

		//---------------------------------------------------
		// Handle return value of sendPushStats.
		// If success, clear the pending push log.
		//---------------------------------------------------
		protected void onStatsSent(Boolean result) {

			AppUtil.log(LogLevel.ERROR, "result :" + result);

			// A false or skipped send leaves PREF_BADGE_PUSH_LOG as it was.
			if (result) {
				prefs.putString("PREF_BADGE_PUSH_LOG", "");
			}
		}

		public void setPushInfo(String pushKey, Context context) {
			this.pushKey = pushKey;
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return sendPushStats(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onStatsSent(result);
		}

		@Override
		protected void onPreExecute() {
			prefs = new PrefStore(context);
			String pushLog = prefs.getString("PREF_BADGE_PUSH_LOG", "");

			// Only send stats when a pending push log is stored.
			valid = !pushLog.equals("");

		}
	}

	/**
	 * Decrements PREF_BADGE_COUNT without going below zero and passes the result to
	 * AppUtil.setBadgeCount: 3 becomes 2, and 0 or a stored -4 both become 0.
	 */
	private void decrementBadgeCount(Context context) {

		PrefStore prefstore = new PrefStore(context);
		int badgeCount = prefstore.getInt("PREF_BADGE_COUNT", 0);
		badgeCount = badgeCount > 0 ? badgeCount - 1 : 0;
		badgeCount = badgeCount >= 0 ? badgeCount : 0;
		prefstore.putInt("PREF_BADGE_COUNT", badgeCount);
		AppUtil.setBadgeCount(context, badgeCount);

	}

	private String pushKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification_receive);

		Intent intent = getIntent();
		
		// Intents with any other action leave the activity showing its layout with no further
		// work.
		String filterName = AppConfig.isSpecialShopBuild ? "com.quavalio.powerapp.noti.RECEIVED" : "com.quavalio.powerapp.chsbd.noti.RECEIVED";

		AppUtil.log(LogLevel.ERROR, "intent action : " + intent.getAction());

		if (intent.getAction().equals(filterName)) {
			decrementBadgeCount(this);

			String dataString = intent.getDataString();
			AppUtil.log(LogLevel.ERROR, "push : " + dataString);

			pushKey = intent.getStringExtra("push_key");
			// Strips the marker wherever it occurs, e.g. "57|makepowerapp" becomes "57".
			pushKey = pushKey.replace("|makepowerapp", "");
			boolean isLocation = "location".equals(pushKey);

			// Only integers above -2 other than "00" are stored and reported: "57", "0" and "-1"
			// pass, while "location", "00", "abc" and "-3" do not. Digit strings outside int range
			// make parseInt throw.
			if (!"00".equals(pushKey) && !isLocation && pushKey.matches("-?\\d+") && Integer.parseInt(pushKey) > -2) {

				PrefStore prefStore = new PrefStore(this);
				prefStore.putString("PREF_ONETIME_RKEY_VALUE", pushKey);
				prefStore.putString("PREF__ONETIME__RKEY_INPUT_TIME", AppUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));

				// The stats post runs in the background, so the navigation below does not wait for
				// it.
				DailyStatsTask dst = new DailyStatsTask();
				dst.setPushInfo(pushKey, this);
				dst.execute(new String[] { 
						"http://pushapp.example/api/daily_push_stats2.html"
					});

				prefStore.putBoolean("PREF_STATICINIT", true);
			}

			ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			TopProcessInfo topProcessInfo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				topProcessInfo = getTopTaskInfo(activityManager);
			} else {
				topProcessInfo = getForegroundProcessInfo(activityManager);
			}

			// The intro screen is started as a new task that clears anything above it, with
			// direct_link=Y and the tap time as a yyyyMMddHHmmss noticlick extra.
			if (topProcessInfo == null) {
				// No top process info available: open the intro screen
				AppUtil.log(LogLevel.ERROR, "topActivity : null");
				Intent intent2 = new Intent();
				intent2.setClass(NotificationReceiveActivity.this, IntroActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.putExtra("direct_link", "Y");
				intent2.putExtra("noticlick", AppUtil.getCurrentTime("yyyyMMddHHmmss"));
				startActivity(intent2);
				finish();
				return;
			}

			AppUtil.log(LogLevel.ERROR, "topActivity : " + topProcessInfo.packageName);
			// Whether or not this app's package is on top, the same IntroActivity launch follows,
			// so every notification tap that reaches here ends in the intro flow.
			if (topProcessInfo.packageName.equals("com.quavalio.powerapp.chsbd")) {
				Intent intent2 = new Intent();
				intent2.setClass(NotificationReceiveActivity.this, IntroActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.putExtra("direct_link", "Y");
				intent2.putExtra("noticlick", AppUtil.getCurrentTime("yyyyMMddHHmmss"));
				startActivity(intent2);
				finish();
			} else {
				AppUtil.log(LogLevel.ERROR, "ELSE!!");
				Intent intent2 = new Intent();
				intent2.setClass(NotificationReceiveActivity.this, IntroActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.putExtra("direct_link", "Y");
				intent2.putExtra("noticlick", AppUtil.getCurrentTime("yyyyMMddHHmmss"));

				startActivity(intent2);
				finish();
			}
		}
	}
}
