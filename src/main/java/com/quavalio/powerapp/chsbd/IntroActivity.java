/*
 * Runs the app's launch screen: onCreate sets up the permission views, fetches a push token on a
 * worker thread, and then either shows a start-helper dialog or calls checkPermissions.
 * checkPermissions picks the runtime permissions by SDK level. When they are already granted it
 * calls initUserAgent, saveLaunchTime and handleIntent at once; otherwise it shows the permission
 * panel, and onRequestPermissionsResult makes the same three calls after a grant. handleIntent
 * collects link data from the launch Intent and the install referrer into fields and then runs
 * UserInfoTask, whose callback calls launchMainActivity to pass those fields to MainActivity and
 * close this screen. PrefStore keys such as PREF_LAUNCH_TIME and static AppConfig values carry
 * state between these steps and other code.
 */
package com.quavalio.powerapp.chsbd;

import app.common.AppConfig;
import app.common.AppUtil;
import app.common.LinkTask;
import app.common.PrefStore;
import app.common.UserInfoTask;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class IntroActivity extends Activity {

	private View topDivider;
	private View middleDivider;
	private View bottomDivider;

	private LinearLayout permissionLayout;
	private LinearLayout notificationLayout;
	private LinearLayout contentLayout;
	private LinearLayout storageLayout;
	private LinearLayout phoneNumberLayout;

	private TextView permissionButton;
	private TextView permissionMessage;
	private TextView permissionDescription;
	private TextView settingsButton;
	private TextView infoText;

	/**
	 * Created while the instance is constructed, before onCreate runs; it is read only through
	 * getPrefs inside the install referrer listener.
	 */
	private PrefStore prefs = new PrefStore(this);

	/**
	 * Set by onRequestPermissionsResult after a successful grant, so launchMainActivity waits 200
	 * ms before starting MainActivity; on the already-granted paths it stays false.
	 */
	private boolean delayLaunch = false;
	/**
	 * Sent to MainActivity as the "status" extra; true when the launch Intent carried a Uri or a
	 * direct_link extra.
	 */
	private boolean hasLinkData = false;
	private String directLink = null;

	private String deepLink;
	private String noticeClick = null;
	private String keywordParam = null;


	/**
	 * Mirrors PREF_IS_INSTALLREFERRERSETUP_FINISH; once it is stored as true, later launches skip
	 * the install referrer query.
	 */
	private boolean referrerSetupFinished;

	/**
	 * Matched in onRequestPermissionsResult so that results from other requests are ignored.
	 */
	private final int permissionRequestCode = 128;

	/**
	 * The dialog state and its message and listener are kept so that onConfigurationChanged can
	 * rebuild the same dialog.
	 */
	private boolean dialogShowing;
	private Dialog permissionDialog;
	private String dialogMessage;
	private OnClickListener dialogClickListener;

	/**
	 * UserInfoTask calls this when it finishes; it is the only route from handleIntent to
	 * MainActivity.
	 */
	private UserInfoTask.Callback callback = new UserInfoTask.Callback() {
		@Override
		public void onComplete() {
			launchMainActivity();
		}
	};
	/**
	 * Gates the permission button so that only the first tap schedules a request; nothing in this
	 * class sets it back to true.
	 */
	private boolean permissionRequestAllowed = true;


	/**
	 * Runs only after the required permissions are held. It reads deep-link data into fields, may
	 * start LinkTask from the referrer or the Uri, and finally starts UserInfoTask.
	 */
	private void handleIntent() {

		PrefStore prefStore = new PrefStore(this);
		prefStore.getString("PREF_LAUNCH_TIME", "");

		AppUtil.log(AppUtil.LogLevel.ERROR, "AppConfig.INITVALUE  : " + AppConfig.testFlag);

		// While the static flag is false, the phone permission is checked again; if it is missing,
		// a denial message is shown (a Snackbar on API 31+, a Toast otherwise) and the screen
		// closes.
		if (!AppConfig.testFlag) {

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
				if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						Snackbar.make(findViewById(R.id.permissionLayout), AppUtil.getString(getApplicationContext(), R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
					}

					finish();
					return;
				}
			} else {
				if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						Snackbar.make(findViewById(R.id.permissionLayout), AppUtil.getString(getApplicationContext(), R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
					}


					finish();
					return;
				}
			}

			try {
				// Sets the static flag so that later calls in the same process skip the permission
				// re-check above.
				AppConfig.testFlag = true;
			} catch (SecurityException se) {
				se.printStackTrace();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					Snackbar.make(findViewById(R.id.permissionLayout), AppUtil.getString(getApplicationContext(), R.string.permission_denied), Snackbar.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
				}


				finish();
			}
		}



		Intent intent = getIntent();


		referrerSetupFinished = prefStore.getBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", false);
		// The referrer query is asynchronous, so its LinkTask may start before or after the
		// UserInfoTask started at the end of this method.
		if(!referrerSetupFinished) { // 스토어 링크 유입 안드로이드 대응
			final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
			referrerClient.startConnection(new InstallReferrerStateListener() {

				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					switch (responseCode) {
						case InstallReferrerClient.InstallReferrerResponse.OK:
							try {
								ReferrerDetails response = referrerClient.getInstallReferrer();
								String referrer = response.getInstallReferrer();

								// Every "powerapp_" occurrence is removed, so "powerapp_abc"
								// becomes "abc", which is passed to LinkTask with the flag true.
								if (referrer != null && referrer.contains("powerapp_")) {
									referrer = referrer.replace("powerapp_", "");
									AppUtil.log(AppUtil.LogLevel.ERROR, referrer);
									new LinkTask(IntroActivity.this, referrer, true).start();
								}
								// Reached only on an OK response when getInstallReferrer did not
								// throw; any other outcome leaves the preference false, so the
								// next launch queries again.
								setReferrerSetupFinished(true);
								getPrefs().putBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", isReferrerSetupFinished());
							} catch (Exception e) {
								e.printStackTrace();
							}


							break;
						case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
							// API not available on the current Play Store app.
							break;
						case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
							// Connection could not be established.
							break;
						default:
							break;
					}
					// The connection is ended after every response code, including the unhandled
					// ones.
					referrerClient.endConnection();
				}

				@Override
				public void onInstallReferrerServiceDisconnected() {
				}
			});
		}
		if (intent != null) {

			Uri uri = getIntent().getData();
			// The launch came from a link: direct_link and dplink are read from the query string,
			// already URL-decoded.
			if(uri != null) { //웹에서 링크로 실행
				this.hasLinkData = true;
				this.directLink = uri.getQueryParameter("direct_link");
			    this.deepLink = uri.getQueryParameter("dplink");

				// re-attach the query parts that follow direct_link, up to the dplink marker
				if (directLink != null && deepLink != null) {
					String link = uri.toString();
					String[] intentlink = link.split("&");
					for(int i = 0; i < intentlink.length; i++) {
						if(intentlink[i].equals("dplink=deeplink")) {
							break;
						}
						if(i > 0) {
							directLink += "&" + intentlink[i];
						}
					}
				}

				// "param" is Base64-decoded, read as UTF-8, then URL-decoded as EUC-KR. If param
				// is absent, Base64.decode throws and keywordParam stays null; if a later step
				// fails, it keeps the raw query value.
				try {
					keywordParam = uri.getQueryParameter("param");
					byte[] base64decodedBytes = Base64.decode(keywordParam, Base64.DEFAULT);
					String keyword = new String(base64decodedBytes, "UTF-8");
					keywordParam  = URLDecoder.decode(keyword, "EUC-KR");
				}catch(UnsupportedEncodingException e) {
					e.printStackTrace();
				}catch(NullPointerException e) {
					e.printStackTrace();
				}catch(Exception e) {
					e.printStackTrace();
				}

				// Every "referrer_" occurrence is removed and the rest goes to LinkTask with the
				// flag false; directLink itself keeps the marker for MainActivity.
				if (directLink != null && directLink.contains("referrer_")) {
					String link = directLink.replace("referrer_", "");
					new LinkTask(this, link, false).start();
				}
			} else if(getIntent().getStringExtra("direct_link") != null){

					this.hasLinkData = true;
					this.directLink = getIntent().getStringExtra("direct_link");

			} else {
				this.hasLinkData = false;
			}

		}
		if (intent.getStringExtra("noticlick") != null) {
			this.noticeClick = intent.getStringExtra("noticlick");
			// Overwrites the timestamp that saveLaunchTime stored just before this method ran.
			prefStore.putString("PREF_LAUNCH_TIME", noticeClick);
		}

		new UserInfoTask(this, callback).execute();

	}


	/**
	 * wasChecked becomes true once the notification permission has appeared in a request result,
	 * so on API 33+ a denied notification permission then no longer keeps the panel up.
	 */
	private void checkPermissions() {

		PrefStore prefs = new PrefStore(this);
		final boolean wasChecked = prefs.getBoolean("PREF_IS_CHECK_PERMISSION", false);

		// 안드로이드 API 33 대응 permission 체크
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				initUserAgent();
				saveLaunchTime();
				handleIntent();
			} else {
				permissionLayout.setVisibility(View.VISIBLE);
				storageLayout.setVisibility(View.VISIBLE);

				permissionButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isPermissionRequestAllowed()) {
							setPermissionRequestAllowed(false);
						} else {
							return;
						}

						// The request is posted 100 ms after the tap instead of being made inside
						// the click handler.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								IntroActivity.this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE
										, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							}

						}, 100);

					}

				});
			}

		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
			if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
				permissionLayout.setVisibility(View.VISIBLE);

				permissionButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isPermissionRequestAllowed()) {
							setPermissionRequestAllowed(false);
						} else {
							return;
						}

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								IntroActivity.this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS}, permissionRequestCode);
							}

						}, 100);

					}

				});

			} else {
				initUserAgent();
				saveLaunchTime();
				handleIntent();
			}

		} else { // 13 이상
			// API 33+: the panel shows if the phone-number permission is missing, or if
			// notifications are denied and have never been asked about.
			if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
					|| (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !wasChecked)) {

				permissionLayout.setVisibility(View.VISIBLE);
				notificationLayout.setVisibility(View.VISIBLE);
				phoneNumberLayout.setVisibility(View.VISIBLE);


				permissionButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isPermissionRequestAllowed()) {
							setPermissionRequestAllowed(false);
						} else {
							return;
						}

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								// After the notification question has been recorded, only the
								// phone-number permission is requested again.
								if(wasChecked) {
									IntroActivity.this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS}, permissionRequestCode);
								} else {
									IntroActivity.this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS}, permissionRequestCode);
								}
							}

						}, 100);

					}

				});
			} else {
				initUserAgent();
				saveLaunchTime();
				handleIntent();
			}

		}
	}


	/**
	 * Forwards the collected link fields as extras and closes this screen; with delayLaunch the
	 * start waits 200 ms.
	 */
	private void launchMainActivity() {
		final Intent mainIntent = new Intent(this, MainActivity.class);

		AppUtil.log(AppUtil.LogLevel.ERROR, "intro onIntent()");

		mainIntent.putExtra("direct_link", this.directLink);
		mainIntent.putExtra("keywordParam", this.keywordParam);
		mainIntent.putExtra("status", this.hasLinkData);
		mainIntent.putExtra("noticlick", this.noticeClick);
		// NEW_TASK with CLEAR_TOP starts MainActivity in a new task, or clears the activities
		// above it if it is already in the stack.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (delayLaunch) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(mainIntent);
					finish();
				}
			}, 200);

		} else {
			startActivity(mainIntent);
			finish();
		}

	}

	/**
	 * Builds the user-agent string in AppConfig.emptyValue2, for example "App/1.2 (com.x; Android
	 * 13; 12; Model)". If the package lookup fails, both version parts are empty.
	 */
	private void initUserAgent() {
		String version = "";
		String appVersion = "";
		try {
			PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);

			version = i.versionName;
			appVersion = String.valueOf(i.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appPackage = getPackageName();

		// appName/versionName (appPackage; Android releaseVersion; versionCode; model)
		AppConfig.emptyValue2 = AppConfig.appName + "/" + version + " (" + appPackage + "; "
				+ "Android" + " " + android.os.Build.VERSION.RELEASE + "; "
				+ appVersion + "; " + android.os.Build.MODEL+")";
	}

	private void saveLaunchTime() {
		PrefStore prefStore = new PrefStore(this);
		// 14 digits from year to second, taken in the device's default time zone; the locale only
		// fixes the digit format.
		String launch_time = new SimpleDateFormat ("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
		AppUtil.log(AppUtil.LogLevel.ERROR, "launch Time  : " + launch_time);

		prefStore.putString("PREF_LAUNCH_TIME", launch_time);
	}

	/**
	 * Runs when the activity handles the change itself instead of being recreated; the open dialog
	 * is dismissed and a new one is built from the saved message and listener.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (dialogShowing) {
			if (permissionDialog != null && permissionDialog.isShowing()) {
				permissionDialog.dismiss();
				permissionDialog = null;
			}

			permissionDialog = AppUtil.createAlertDialog(this,
					dialogMessage, dialogClickListener, false);
			dialogShowing = true;
			permissionDialog.show();
		}

		super.onConfigurationChanged(newConfig);
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		permissionLayout = findViewById(R.id.permissionLayout);
		notificationLayout = findViewById(R.id.notificationLayout);
		phoneNumberLayout = findViewById(R.id.phoneNumberLayout);
		contentLayout = findViewById(R.id.content_layout);
		storageLayout = findViewById(R.id.storageLayout);
		permissionButton = findViewById(R.id.permission_button);
		permissionMessage = findViewById(R.id.permission_message);
		permissionDescription = findViewById(R.id.permission_description);
		settingsButton = findViewById(R.id.setting_button);
		infoText = findViewById(R.id.info_text);

		topDivider = findViewById(R.id.top_divider);
		middleDivider = findViewById(R.id.middle_divider);
		bottomDivider = findViewById(R.id.bottom_divider);

		// The message and description text combine the app_name resource with fixed Korean text.
		permissionMessage.setText(getResources().getString(R.string.app_name) + " 앱을 실행하기 위해서는 다음의 권한을 허용해 주셔야 합니다.");

		permissionDescription.setText('\u2018' + "필수 접근권한" + '\u2019' + "은 " + getResources().getString(R.string.app_name) + " 앱 실행을 위해 반드시 필요합니다.\n권한을 허용하지 않은 경우 앱 실행이 종료됩니다.");

		// Opens this app's system settings page so the user can grant permissions by hand.
		settingsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

		});

		AppUtil.log(AppUtil.LogLevel.INFO, "onCreate++");
		AppUtil.initApp(getApplicationContext());

		final PrefStore prefs = new PrefStore(this);
		// The stored token is only logged; the worker thread below stores and sends a newly
		// fetched one.
		final String currentToken = prefs.getString("PREF_TOKEN_VALUE", "");
		AppUtil.log(AppUtil.LogLevel.DEBUG, "@@@ Intro pref pushToken : " + currentToken);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Runs off the main thread because getToken is a blocking call; on IOException
					// the token is neither stored nor sent.
					String pushToken = FirebaseInstanceId.getInstance().getToken(AppConfig.gcmSenderId,"FCM");

						prefs.putString("PREF_TOKEN_VALUE", pushToken);
						AppUtil.sendPushToken(getApplicationContext(), pushToken, true, true);
						AppUtil.log(AppUtil.LogLevel.DEBUG, "@@@ Intro getPushToken send: " + pushToken);

				} catch (IOException e) {
					AppUtil.log(AppUtil.LogLevel.DEBUG, "@@@ Intro getPushToken Exception: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();


		PrefStore store = new PrefStore(this);
		// While the start-helper popup has not been dismissed, this branch shows the background
		// image and dialog, and checkPermissions is not called from onCreate.
		if(!AppUtil.isPopupDismissed(this)) {
			ImageView introBackground = findViewById(R.id.intro_background);
			// A stored image URL takes priority; otherwise a default path under AppConfig.homeUrl
			// built from the app name is used.
			String imgUrl = store.getString("PREF_INTRO_RANDOM_IMG", null);

			if(imgUrl != null) {
				ImageLoader.getInstance().displayImage(imgUrl, introBackground, AppUtil.getImageOptions());
			} else {
				ImageLoader.getInstance().displayImage(AppConfig.homeUrl + "shopimages/" + AppConfig.appName + "/powerapp_intro_android.png", introBackground, AppUtil.getImageOptions());
			}

			dialogClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the view with id Linear_one reacts: it clears the session and closes
					// the screen.
					if (v.getId() == R.id.Linear_one) {
						AppUtil.clearSession();
						finish();
						dialogShowing = false;
					}
				}

			};

			dialogMessage = AppUtil.getString(this, R.string.text_popup_starthelper);
			permissionDialog = AppUtil.createAlertDialog(this,
					dialogMessage, dialogClickListener, false);
			dialogShowing = true;
			permissionDialog.show();
		} else {
			checkPermissions();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == permissionRequestCode) {

			final int size = grantResults.length;
			// delayLaunch ends true only if there was at least one result and every permission
			// other than POST_NOTIFICATIONS was granted. An empty result, as when the request is
			// cancelled, leads to the denial path.
			delayLaunch = size > 0;

			for (int i = 0; i < size; i++) {

				// Records that notifications have been asked about, whatever the answer. Because
				// the loop stops at the first denied required permission, a notification entry
				// that comes after it is not recorded.
				if (Objects.equals(permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
					new PrefStore(this).putBoolean("PREF_IS_CHECK_PERMISSION", true);
				}

				// Example: READ_PHONE_NUMBERS granted and POST_NOTIFICATIONS denied still lets the
				// launch continue; a denied phone permission sets false and stops the loop.
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !Objects.equals(permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
					delayLaunch = false;
					break;
				}
			}

			// Follows the same startup sequence as the already-granted paths in checkPermissions,
			// then shows a confirmation toast.
			if (delayLaunch) {
				initUserAgent();
				saveLaunchTime();
				handleIntent();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();


	}

	/**
	 * Read after the referrer result is handled, to store the finished flag in preferences.
	 */
	private boolean isReferrerSetupFinished() {
		return referrerSetupFinished;
	}

	private void setReferrerSetupFinished(boolean referrerSetupFinished) {
		this.referrerSetupFinished = referrerSetupFinished;
	}

	private PrefStore getPrefs() {
		return prefs;
	}

	/**
	 * Checked and cleared by every permission-button click handler before it schedules a request.
	 */
	private boolean isPermissionRequestAllowed() {
		return permissionRequestAllowed;
	}

	private void setPermissionRequestAllowed(boolean permissionRequestAllowed) {
		this.permissionRequestAllowed = permissionRequestAllowed;
	}


}
