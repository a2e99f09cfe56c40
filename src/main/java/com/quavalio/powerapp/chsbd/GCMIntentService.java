/*
 * Handles GCM callbacks for push messaging. A new registration token is stored in preferences and
 * sent to the push server on a background thread, together with an encrypted device id and the
 * notification opt-in flag. A failed send clears the stored token so that the next registration
 * sends it again. Incoming messages are handed on to NotificationJobService. Static helpers record
 * a received push in the local database and tell whether the clock is inside daily service hours.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppConfig;
import app.common.AppUtil;
import app.common.CryptoUtil;
import app.common.HttpRequester;
import app.common.PrefStore;
import data.BookMarkDatabase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Shared by all calls; each logNotification call replaces it with a newly opened database.
	 */
	private static BookMarkDatabase pushLogDatabase;
	
	private boolean enabled = true;
	
	@Override
	protected void onError(Context context, String errorId) {
		
		
	}
	
	@Override
	protected void onRegistered(Context context, String registrationToken) {
		// 저장된 토큰과 다를 때만 저장하고 서버에 등록한다.
		PrefStore factory = new PrefStore(this);
		String tokenValue = factory.getString("PREF_TOKEN_VALUE", "");
		if( tokenValue.equals(registrationToken))
		{
			// With onOff false, registerToken sends nothing, so an unchanged token causes no
			// request.
			registerToken(context, registrationToken, false, false);
		}
		else
		{
			factory.putString("PREF_TOKEN_VALUE", registrationToken);
			registerToken(context, registrationToken, true, true);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Message handling leaves this callback; the received intent is passed on unchanged.
		NotificationJobService.enqueueWork(context, NotificationJobService.class, 1000, intent);
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationToken) {
	}

	/**
	 * Sends the registration off the calling thread; the response is only logged.
	 */
	private class TokenRegistrationThread extends Thread {
		private String url;
		private List params;
		
		public TokenRegistrationThread(String url, List params) {
			this.url = url;
			this.params = params;
		}
		
		@Override
		public void run() {
			HttpRequester requester = new HttpRequester();
			String json = null;
			try {
				// Any exception leaves json null, which counts as a failed send below.
				json = requester.request(url, 2, params);
				AppUtil.log(AppUtil.LogLevel.ERROR, "response : "+json);
			} catch (Exception e) {
			}
			// not sent: the next registration sends the token again
			if (json == null)
				new PrefStore(GCMIntentService.this).putString("PREF_TOKEN_VALUE", "");
			AppUtil.log(AppUtil.LogLevel.WARN, "Success :" + json);
		}
	}

	/**
	 * Does nothing unless onOff is true.
	 */
	private void registerToken(Context context, String token, boolean onOff, boolean bChk) {
		if (onOff)
		{
			String uuid = AppUtil.getDeviceId(context);
			PrefStore factory = new PrefStore(context);
			// The opt-in flag defaults to N when the user never set it.
			String stVal = factory.getString("PREF_ALIM_VALUE", "N");
			
			String mname = factory.getString("PREF_USER_NAME", "");
			try {
				mname = URLEncoder.encode(mname, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String muid = factory.getString("PREF_USER_ID", "");
			muid = muid.trim();
			
	        String lKey = "";
	        String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
			try {
				lKey = CryptoUtil.encrypt(uuid, encryptionKey);
			} catch (InvalidKeyException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
	        
			List lParams = new ArrayList();
			// Newlines in the encrypted text are stripped before sending; the raw device id is
			// sent separately as common_uuid.
			lParams.add(new BasicNameValuePair("uuid", lKey.replace("\n", "")));
			lParams.add(new BasicNameValuePair("token", token));
			lParams.add(new BasicNameValuePair("app_id", "ANDROID"));
			lParams.add(new BasicNameValuePair("shop_id", AppConfig.appName));
			lParams.add(new BasicNameValuePair("alim_yn", stVal));
			lParams.add(new BasicNameValuePair("common_uuid", AppUtil.getDeviceId(context)));
			String lUrl = "https://pushapp.appvendor.example/api/insert_token_new.html";
			
			new TokenRegistrationThread(lUrl, lParams).start();

            }
        }

	/**
	 * 푸시정보를 데이터베이스에 저장해준다.
	 */
	public static void logNotification(Context context, String msg, String imgUrl, String title, String key, String loadUrl, String ctp,String showYn,String readYn) {
		// Three y letters still print the full year, because SimpleDateFormat shortens the year
		// only for exactly two letters.
		SimpleDateFormat formatter = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
		String date = formatter.format(new Date(System.currentTimeMillis()));

		// Opens, inserts and closes on every call, so no connection stays open between pushes.
		pushLogDatabase = new BookMarkDatabase(context);
		pushLogDatabase.open();
		pushLogDatabase.insertPushLog(msg, title, imgUrl, date, key, loadUrl, ctp, showYn, readYn);
		pushLogDatabase.close();
	}
	
	/**
	 * A plain holder of four flags with no behavior of its own.
	 */
	public static class PushFlags {
		public boolean optionOne;
		public boolean optionTwo;
		public boolean optionThree;
		public boolean optionFour;
	}
	
	/**
	 * Hour, minute and second in the order Calendar.set takes them: the start is 08:01:00 and the
	 * end is 21:00:00.
	 */
	private static final int serviceStart[] = new int[]{8,1,0};
	private static final int serviceEnd[] = new int[]{21,0,0};
	
	/**
	 * 현재 시각이 오늘의 serviceStart와 serviceEnd 사이인지 판단한다.
	 */
	public static boolean isInServiceHours(){
		
		// Both bounds take today's date, so the window never spans midnight. Both comparisons are
		// strict, so 07:30 and 22:00 give false and 12:00 gives true.
		Calendar today = Calendar.getInstance();
		
		Calendar startCal = Calendar.getInstance();
		startCal.set(today.get(Calendar.YEAR),
					 today.get(Calendar.MONTH),
					 today.get(Calendar.DAY_OF_MONTH),
					 serviceStart[0], serviceStart[1], serviceStart[2]);
		
		Calendar endCal= Calendar.getInstance();
		endCal.set(today.get(Calendar.YEAR),
				 today.get(Calendar.MONTH),
				 today.get(Calendar.DAY_OF_MONTH),
				 serviceEnd[0], serviceEnd[1], serviceEnd[2]);
		
		return today.after(startCal) && today.before(endCal);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		
		// A single sender id, taken from AppConfig.
		return new String[]{ AppConfig.gcmSenderId }; 
		
	}

}
