/*
 * Loads the shop's remote settings in the background, publishes them into the shared
 * AppConfig.params map, and then decides on the UI thread whether the app may start.
 * doInBackground posts to the configured home URL and copies each setting into AppConfig.params,
 * the custom menu slots and preferences, using defaults for optional ones. If the settings request
 * fails, it asks the info server for a replacement domain. onPostExecute passes the boolean result
 * to handleResult, which checks the service end date and the minimum version, shows the intro
 * image and signals MainActivity through its StatusHandler with codes 1, 0, 9999 or 8888. The
 * instance field domainStatus and the global AppConfig.serverStatus act as a small state machine:
 * a task only does work while the two are equal, and a mismatch leads either to a new task or to
 * an error code.
 */
package app.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.quavalio.powerapp.chsbd.MainActivity;
import com.quavalio.powerapp.chsbd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppUtil.LogLevel;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Takes String params that doInBackground never reads and yields a Boolean success flag. An
 * AsyncTask instance can run only once, so every retry below builds a new ConfigLoadTask.
 */
public class ConfigLoadTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Loading dialog shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
	 */
	private LoadingDialog progressDialog;
	private Activity activity;
	private ImageView imageView;
	/**
	 * Status this task was started for; doInBackground only does work when it equals
	 * AppConfig.serverStatus. It is rewritten during the run: "403" after a new domain is found,
	 * "9999" on failure and "8888" on an auth code mismatch, so handleResult can tell these
	 * outcomes apart. It must not be null, since equals is called on it.
	 */
	private String domainStatus;
	private static String resultCode = "0";
	/**
	 * Receives the integer message codes that tell MainActivity how loading ended.
	 */
	private MainActivity.StatusHandler handler;
	/**
	 * Value returned from doInBackground; reset to false at its start, then changed by the parse,
	 * the auth check and fetchDomain.
	 */
	private Boolean success;
	/**
	 * Read through isReady; set true after a successful load and set back to false when an update
	 * is required or loading fails.
	 */
	private boolean isShopReady;
	/**
	 * Normalized JSON array text of intro image URLs, filled only during a successful parse. While
	 * it is null, loadIntroImage uses the single configured intro image.
	 */
	private String randomImageJson = null;

	/**
	 * Deletes every file below the given directory, recursing into subdirectories but leaving the
	 * directories themselves in place; a null argument means the app cache directory. Any
	 * exception raised during the walk ends it silently, so some files may remain.
	 */
	private void clearDirectory(File directory) {

		if (directory == null) {
			directory = activity.getCacheDir();
		}

		// Still null means there is no directory to clear.
		if (directory == null)
			return;

		File[] children = directory.listFiles();

		try {
			for (File child : children) {

				// A subdirectory is emptied recursively, and its own entry is only logged, never
				// deleted.
				if (child.isDirectory()) {

					clearDirectory(child);
					AppUtil.log(LogLevel.INFO, "children :" + child);

				} else {

					AppUtil.log(LogLevel.INFO, "children :" + child);
					child.delete();
				}
			}
		} catch (Exception e) {

		}
	}

    // Asks the info server for a replacement domain and stores it as the new home URL.
    private void fetchDomain(HttpRequester v, String httpBodyString, PrefStore hdrsPrefStore) {

        // The requester and body passed in are replaced here, so the caller's values have no
        // effect on this request.
        v = new HttpRequester();
        List<NameValuePair> domainParams = new ArrayList<NameValuePair>();
        domainParams.add(new BasicNameValuePair("id", AppConfig.appName));
        // The reply body is used as the host itself, so it is accepted only after the checks
        // below.
        httpBodyString = v.request(AppConfig.appInfoUrl, 2, domainParams);
        // Rejects a null or empty reply, an HTML page, or text that the platform WEB_URL pattern
        // does not fully match. Any of these sets domainStatus to "9999" so that handleResult
        // reports the failure.
        if (httpBodyString == null
                || httpBodyString.length() == 0
                || httpBodyString.contains("<html")
                || !Patterns.WEB_URL.matcher(httpBodyString)
                .matches()) {
            domainStatus = "9999";
            success = false;
        } else {
            success = true;

            // "403" marks a newly found domain. While AppConfig.serverStatus is "0", handleResult
            // sees the mismatch and starts a fresh task, which reads the domain back from
            // PREF_NEW_DOMAIN.
            domainStatus = "403";
            AppConfig.homeUrl = "https://" + httpBodyString;
            if (!AppConfig.homeUrl.endsWith("/"))
                AppConfig.homeUrl += "/";
            hdrsPrefStore.putString("PREF_NEW_DOMAIN",
                    AppConfig.homeUrl);
        }
    }

	/**
	 * Shows the intro image in imageView. It picks one URL at random when randomImageJson holds a
	 * non-empty array and otherwise falls back to the configured intro_android image. The chosen
	 * URL is recorded in PREF_INTRO_RANDOM_IMG, or null for the fallback, and the start time in
	 * MainActivity.introStartTime. It touches the view, so it must run on the UI thread;
	 * handleResult calls it from onPostExecute.
	 */
	private void loadIntroImage(PrefStore hdrStore) {

		String introTimeValue = hdrStore.getString("PREF_INTRO_TIME", null);

		// An intro time of "0" disables the intro: nothing is displayed and introStartTime is not
		// updated.
		if (introTimeValue != null && introTimeValue.equals("0"))
			return;

		MainActivity.introStartTime = System.currentTimeMillis();
		// Fallback path: clears the recorded random choice, displays the single configured image
		// and lets AppUtil resize the intro view.
		if (randomImageJson == null) {
			hdrStore.putString("PREF_INTRO_RANDOM_IMG", null);
			ImageLoader.getInstance().displayImage(
					AppConfig.params.get(AppConfig.introAndroidKey),
					imageView, AppUtil.getImageOptions());

			AppUtil.adjustIntroImage(activity);

		} else {

			try {
				JSONArray jArray = new JSONArray(randomImageJson);

				int arrayLength = jArray.length();
				if (arrayLength == 0) {
					hdrStore.putString("PREF_INTRO_RANDOM_IMG", null);
					ImageLoader.getInstance().displayImage(
							AppConfig.params
									.get(AppConfig.introAndroidKey), imageView,
							AppUtil.getImageOptions());

					AppUtil.adjustIntroImage(activity);

				} else {

					// The stored array is replaced only when it is absent or shorter than the new
					// one. Example: with 3 stored URLs, a new list of 2 leaves the stored 3 in
					// place, while a new list of 4 replaces them.
					String pref_intro_array = hdrStore.getString(
							"PREF_INTRO_RANDOM_IMGARRAY", null);
					if (pref_intro_array != null) {
						JSONArray hdrPrefIntroJsonArray = new JSONArray(pref_intro_array);
						if (hdrPrefIntroJsonArray.length() < arrayLength)
							hdrStore.putString("PREF_INTRO_RANDOM_IMGARRAY", jArray.toString());

					} else {
						hdrStore.putString("PREF_INTRO_RANDOM_IMGARRAY", jArray.toString());
					}
					// nextInt(arrayLength) gives an index from 0 to arrayLength-1, so three URLs
					// yield 0, 1 or 2, and that entry is both stored and displayed. This path does
					// not call adjustIntroImage.
					int randomIndex = new Random().nextInt(arrayLength);
					String[] randomIntroImgUrl = new String[arrayLength];

					// A JSONException while copying the entries falls through to the outer
					// fallback below.
					for (int k = 0; k < arrayLength; ++k)
						randomIntroImgUrl[k] = jArray.getString(k);
					try {
						hdrStore.putString("PREF_INTRO_RANDOM_IMG",
								randomIntroImgUrl[randomIndex]);
						ImageLoader.getInstance().displayImage(randomIntroImgUrl[randomIndex],
								imageView, AppUtil.getImageOptions());
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
						hdrStore.putString("PREF_INTRO_RANDOM_IMG", null);
						ImageLoader.getInstance().displayImage(
								AppConfig.params
										.get(AppConfig.introAndroidKey),
								imageView, AppUtil.getImageOptions());

						AppUtil.adjustIntroImage(activity);
					}

				}

			} catch (JSONException e1) {
				// Malformed array text falls back to the configured single image, the same as the
				// empty-array case.
				e1.printStackTrace();
				hdrStore.putString("PREF_INTRO_RANDOM_IMG", null);
				ImageLoader.getInstance().displayImage(
						AppConfig.params
								.get(AppConfig.introAndroidKey), imageView,
						AppUtil.getImageOptions());

				AppUtil.adjustIntroImage(activity);
			}

		}
	}

	/**
	 * Runs on a worker thread. It contacts the server only when domainStatus equals
	 * AppConfig.serverStatus and otherwise returns false without touching anything. It returns
	 * true when the reply's "result" reads as true and the auth check passes, or when fetchDomain
	 * finds a new domain.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		success = false;

		if (domainStatus.equals(AppConfig.serverStatus)) {
			HttpRequester requester = new HttpRequester();

			AppUtil.initApp(activity);

			PrefStore hdrsPrefStore = new PrefStore(activity);
			// PREF_NEW_DOMAIN carries a domain found by an earlier fetchDomain into this run. A
			// value containing "<html" is discarded. Otherwise it replaces AppConfig.homeUrl if
			// URLUtil accepts it, and the preference is cleared either way, so it is tried for one
			// attempt only.
			String newServer = hdrsPrefStore.getString("PREF_NEW_DOMAIN", null);

			if (newServer != null && newServer.contains("<html")) {
				hdrsPrefStore.putString("PREF_NEW_DOMAIN",
						null);
				newServer = null;
			}

			// newServer stays non-null here even when URLUtil rejects it, and the failure branches
			// below use that to mark the one-shot domain as failed.
			if (newServer != null) {
				if (URLUtil.isValidUrl(newServer))
					AppConfig.homeUrl = newServer;

				hdrsPrefStore.putString("PREF_NEW_DOMAIN", null);

			}
			String url = AppConfig.homeUrl + "/list/API/powerapp_info.html";

			AppUtil.log(LogLevel.ERROR, ">>>> url <<<<<<" + url);

			List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

			requestParams.add(new BasicNameValuePair("admin_id", AppConfig.appName));
			requestParams.add(new BasicNameValuePair("type","get_setting_data"));

			PrefStore userPrefs = new PrefStore(activity);

			String xPosLoginId = userPrefs.getString("PREF_USER_ID", "");
			String mGetAuthCode = "";

			// A missing, null or empty stored user id is sent as an empty value.
			if (xPosLoginId == null || xPosLoginId.length() == 0) {
				xPosLoginId = "";
			}
			// The user id is sent Base64 encoded without line breaks, using the platform default
			// charset for its bytes; for example "abc" is sent as "YWJj".
			requestParams.add(new BasicNameValuePair("user_id", Base64.encodeToString(xPosLoginId.getBytes(), Base64.NO_WRAP)));

			// A null body means the request gave no response, which is handled in the else branch
			// at the end.
			String httpBodyString = requester.request(url, 2, requestParams);
			AppUtil.log(LogLevel.ERROR, ">>>> member <<<<<<" + httpBodyString);

			if (httpBodyString != null) {

				try {
					JSONObject json = new JSONObject(httpBodyString);
					// Boolean.valueOf accepts "true" in any letter case and maps every other
					// string, including "1", to false. The settings are still copied below even
					// when result is false.
					success = Boolean.valueOf(json.getString("result"));
					// getJSONObject throws when "data" is missing or is not an object, which sends
					// control to the catch block below.
					JSONObject data = json.getJSONObject("data");

					if (data != null) {

						// Positions of the path keys in the raw response
						String[] paths = { "\"back_path\"", "\"forward_path\"",
								"\"delivery_path\"", "\"invite_path\"",
								"\"review_path\"", "\"push_path\"", "\"menu_path\"",
								"\"home_path\"", "\"mypage_path\"", "\"basket_path\"",
								"\"refresh_path\"", "\"custom_menu_1_path\"", // 11
								"\"custom_menu_2_path\"", "\"custom_menu_3_path\"", // 13
								"\"custom_menu_4_path\"", "\"custom_menu_5_path\"", // 15
								"\"custom_menu_6_path\"", "\"custom_menu_7_path\"", // 17
								"\"custom_menu_8_path\"", "\"custom_menu_9_path\"", // 19
								"\"custom_menu_10_path\"", "\"category_path\"", "\"scrap_path\"" }; // 21, 22

						AppState appState = AppState.getInstance();
						Map<String, Integer> pathIndex = new HashMap<String, Integer>();

						// Only keys that appear in the body get an entry, holding the offset of
						// their first quoted occurrence. Example: for a body that starts with
						// {"result":"true","data":{"back_path": the key "\"back_path\"" maps to
						// offset 25.
						for (int i = 0; i < paths.length; ++i) {

							int index = httpBodyString.indexOf(paths[i]);
							if (index > -1)
								pathIndex.put(paths[i], index);
						}
						appState.setParams(pathIndex);

						// These keys are mandatory. If any one is missing, getString throws a
						// JSONException, which abandons the whole parse and runs the catch block,
						// so AppConfig.params keeps its previous map.
						String useBarCode = data.getString("use_barcode");
						String simpleReviewYN = data.getString("use_simple_review");
						String colorType = data.getString("push_color");
						String introAndImgUrl = data.getString("intro_android");
						String pushBenefit = data.getString("push_benefit");
						String pushDateCnt = data.getString("push_receive_day");
						String invitePoint = data.getString("invitation_benefit");
						String popupUseYn = data.getString("use_popup");
						String popupImgUrl = data.getString("popup_image");
						String popupLink = data.getString("popup_link");
						String useInvYn = data.getString("is_invitation");
						String apiServer = data.getString("server");
						String joinYN = data.getString("is_join");
						String backPath = data.getString("back_path");
						String forwardPath = data.getString("forward_path");
						String delPath = data.getString("delivery_path");
						String invPath = data.getString("invite_path");
						String revPath = data.getString("review_path");
						String pushPath = data.getString("push_path");
						String menuPath = data.getString("menu_path");
						String passwordRule = data.getString("password_rule");
						String updateDate = data.getString("update_date");
						String homePath = data.getString("home_path");
						String categoryPath = data.getString("category_path");
						String myPagePath = data.getString("mypage_path");
						String cartPath = data.getString("basket_path");
						String backBtnYN = data.getString("use_back_btn");
						String forwardBtnYN = data.getString("use_forward_btn");
						String goHomeYN = data.getString("use_home_btn");
						String categoryBtnYN = data.getString("use_category_btn");
						String myPageYN = data.getString("use_mypage_btn");
						String cartBtnYN = data.getString("use_basket_btn");
						String delbtnYN = data.getString("use_delivery_btn");
						String invBtnYN = data.getString("use_invite_btn");
						String revBtnYN = data.getString("use_review_btn");
						String pushBtnYN = data.getString("use_push_btn");
						String menuBtnYN = data.getString("use_menu_btn");
						String date_end = data.getString("enddate");
						String authCode = data.getString("auth_type");
						String menuColor = data.getString("menu_color");
						String shopName = data.getString("shopname");

						// effectSlide inverts the server's not_effect_slide flag, so true from the
						// server gives false here, and an absent key gives true.
						boolean effectSlide = true;
						if (data.has("not_effect_slide"))
							effectSlide = !data.getBoolean("not_effect_slide");

						String useLimitNoImg = "N";
						if (data.has("use_limit_noimg"))
							useLimitNoImg = data.getString("use_limit_noimg");

						// isNull is true both for an absent key and for an explicit JSON null, so
						// either case keeps the default on the line above. For the scrap settings
						// that default is null, and null is what gets stored in AppConfig.params.
						String use_scrap_yn = null;
						if (!data.isNull(AppConfig.useScrapBtnKey)) {
							use_scrap_yn = data.getString("use_scrap_btn");
						}

						String scrap_path = null;
						if (!data.isNull(AppConfig.scrapPathKey)) {
							scrap_path = data.getString("scrap_path");
						}

						String refreshPath = "";
						if (!data.isNull(AppConfig.refreshPathKey)) {
							refreshPath = data.getString(AppConfig.refreshPathKey);
						}

						String use_refresh_btn = "";
						if (!data.isNull(AppConfig.useRefreshBtnKey)) {
							use_refresh_btn = data.getString(AppConfig.useRefreshBtnKey);
						}

						// 안드로이드 필수버전
						String mAndroidVersion = "1.0.0";
						// The default "1.0.0" is compared in handleResult with the installed
						// versionName through AppUtil.isUpdateRequired.
						if (!data.isNull("android_version")) {
							mAndroidVersion = data.getString("android_version");
						}
						// 무료샵여부
						String free_shop = "false";
						// free_shop is kept as text; later the test free_shop.equals("false")
						// controls the intro images, the bottom menu height and the language
						// settings.
						if (!data.isNull("free_shop")) {
							free_shop = data.getString("free_shop");
						}

						// 회원가입허용
						boolean use_join = true;
						if (!data.isNull(AppConfig.useJoinKey)) {
							// getBoolean throws for a value it cannot read as a boolean, which
							// aborts the parse. The result is stored later in its string form.
							use_join = data.getBoolean(AppConfig.useJoinKey);
						}

						String useInvitation = "";
						if (!data.isNull("use_invitation")) {
							useInvitation = data.getString("use_invitation");
						}

						String simple_join_yn = "YES";
						if (!data.isNull(AppConfig.useSimpleJoinKey)) {
							simple_join_yn = data.getString(AppConfig.useSimpleJoinKey);
						}

						String push_ok_btn_yn = "Y";
						if (!data.isNull(AppConfig.pushOkBtnKey)) {
							push_ok_btn_yn = data.getString(AppConfig.pushOkBtnKey);
						}

						String win_popup_push = "false";
						if (!data.isNull(AppConfig.winPopupPushKey)) {
							win_popup_push = data.getString(AppConfig.winPopupPushKey);
						}

						String use_custom_menu_1 = "false";
						if (!data.isNull(AppConfig.useCustomMenu1BtnKey)) {
							use_custom_menu_1 = data.getString(AppConfig.useCustomMenu1BtnKey);
						}

						String use_custom_menu_2 = "false";
						if (!data.isNull(AppConfig.useCustomMenu2BtnKey)) {
							use_custom_menu_2 = data.getString(AppConfig.useCustomMenu2BtnKey);
						}

						String use_custom_menu_3 = "false";
						if (!data.isNull(AppConfig.useCustomMenu3BtnKey)) {
							use_custom_menu_3 = data.getString(AppConfig.useCustomMenu3BtnKey);
						}

						String use_custom_menu_4 = "false";
						if (!data.isNull(AppConfig.useCustomMenu4BtnKey)) {
							use_custom_menu_4 = data.getString(AppConfig.useCustomMenu4BtnKey);
						}

						String use_custom_menu_5 = "false";
						if (!data.isNull(AppConfig.useCustomMenu5BtnKey)) {
							use_custom_menu_5 = data.getString(AppConfig.useCustomMenu5BtnKey);
						}

						String use_custom_menu_6 = "false";
						if (!data.isNull(AppConfig.useCustomMenu6BtnKey)) {
							use_custom_menu_6 = data.getString(AppConfig.useCustomMenu6BtnKey);
						}

						String use_custom_menu_7 = "false";
						if (!data.isNull(AppConfig.useCustomMenu7BtnKey)) {
							use_custom_menu_7 = data.getString(AppConfig.useCustomMenu7BtnKey);
						}

						String use_custom_menu_8 = "false";
						if (!data.isNull(AppConfig.useCustomMenu8BtnKey)) {
							use_custom_menu_8 = data.getString(AppConfig.useCustomMenu8BtnKey);
						}

						String use_custom_menu_9 = "false";
						if (!data.isNull(AppConfig.useCustomMenu9BtnKey)) {
							use_custom_menu_9 = data.getString(AppConfig.useCustomMenu9BtnKey);
						}

						String use_custom_menu_10 = "false";
						if (!data.isNull(AppConfig.useCustomMenu10BtnKey)) {
							use_custom_menu_10 = data.getString(AppConfig.useCustomMenu10BtnKey);
						}

						JSONObject custom_menu = null;
						if (!data.isNull(AppConfig.customMenuKey)) {
							custom_menu = data.getJSONObject(AppConfig.customMenuKey);
						}

						String bottom_display = "Y";
						if (!data.isNull(AppConfig.bottomDisplayKey)) {
							bottom_display = data.getString(AppConfig.bottomDisplayKey);
						}

						String use_keyword = "false";
						if (!data.isNull(AppConfig.useKeywordKey)) {
							use_keyword = data.getString(AppConfig.useKeywordKey);
						}

						// The intro time goes into preferences only when the server sends it. If
						// the key is absent, the previously stored value stays in force for
						// loadIntroImage's "0" check, while AppConfig.params gets the default "2".
						String intro_time = "2";
						if(!data.isNull(AppConfig.useIntroTimeKey)){
							intro_time = data.getString(AppConfig.useIntroTimeKey);
							userPrefs.putString("PREF_INTRO_TIME", intro_time);
						}

						String animation_type = "DISAPPEAR";
						if(!data.isNull(AppConfig.useIntroEffectKey)){
							animation_type = data.getString(AppConfig.useIntroEffectKey);
						}

						JSONObject slideTInfo = null;
						if(!data.isNull(AppConfig.slideTInfoKey)){
							slideTInfo = data.getJSONObject(AppConfig.slideTInfoKey);
						}

						// Reset the tooltip when the bottom display setting changed
						String oldBottomDisplay = userPrefs.getString("PREF_BOTTOM_DISPLAY", "Y");
						// On first run the stored default "Y" matches the default here, so the
						// tooltip flag is cleared only by a real change.
						if (!oldBottomDisplay.equals(bottom_display)) {
							userPrefs.putBoolean("PREF_TOOLTIP",false);
						}
						userPrefs.putString("PREF_BOTTOM_DISPLAY", bottom_display);
						// Each menu slot gets a fresh item from newItem. A slot N is written at
						// index N-1 only when use_custom_menu_N is exactly "true", and is left
						// untouched otherwise. If custom_menu is absent, no slot is written at
						// all.
						MenuConfig menuConfig = MenuConfig.getInstance();
						MenuConfig.MenuItem item = menuConfig.newItem();
						if (custom_menu != null) {

							// name, link and path carry over to the next menu when its key is missing
							String custom_menu_name = null;
							String custom_menu_link = null;
							String custom_menu_path = null;

							// Example of the carry-over: if menu 1 has the name "Sale" and menu 2
							// is enabled but has no name key, slot 1 also gets "Sale", with menu
							// 1's link and path unless menu 2 supplies its own.
							if (use_custom_menu_1.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom1NameKey))
									custom_menu_name = custom_menu.getString(AppConfig.custom1NameKey);

								if (!custom_menu.isNull(AppConfig.custom1LinkKey))
									custom_menu_link = custom_menu.getString(AppConfig.custom1LinkKey);

								if (!data.isNull(AppConfig.customMenu1PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu1PathKey);

								// An item whose name is null or empty is still stored, but with
								// the fields newItem gave it, so the slot is overwritten rather
								// than skipped.
								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(0, item);
							}

							item = menuConfig.newItem();

							if (use_custom_menu_2.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom2NameKey))
									custom_menu_name = custom_menu
											.getString(AppConfig.custom2NameKey);

								if (!custom_menu.isNull(AppConfig.custom2LinkKey))
									custom_menu_link = custom_menu
											.getString(AppConfig.custom2LinkKey);

								if (!data.isNull(AppConfig.customMenu2PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu2PathKey);

								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(1, item);
							}

							item = menuConfig.newItem();
							if (use_custom_menu_3.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom3NameKey))
									custom_menu_name = custom_menu
											.getString(AppConfig.custom3NameKey);

								if (!custom_menu.isNull(AppConfig.custom3LinkKey))
									custom_menu_link = custom_menu
											.getString(AppConfig.custom3LinkKey);

								if (!data.isNull(AppConfig.customMenu3PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu3PathKey);

								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(2, item);
							}

							item = menuConfig.newItem();
							if (use_custom_menu_4.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom4NameKey))
									custom_menu_name = custom_menu
											.getString(AppConfig.custom4NameKey);

								if (!custom_menu.isNull(AppConfig.custom4LinkKey))
									custom_menu_link = custom_menu
											.getString(AppConfig.custom4LinkKey);

								if (!data.isNull(AppConfig.customMenu4PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu4PathKey);

								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(3, item);
							}

							item = menuConfig.newItem();
							if (use_custom_menu_5.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom5NameKey))
									custom_menu_name = custom_menu
											.getString(AppConfig.custom5NameKey);

								if (!custom_menu.isNull(AppConfig.custom5LinkKey))
									custom_menu_link = custom_menu
											.getString(AppConfig.custom5LinkKey);

								if (!data.isNull(AppConfig.customMenu5PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu5PathKey);

								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(4, item);
							}

							item = menuConfig.newItem();
							if (use_custom_menu_6.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom6NameKey))
									custom_menu_name = custom_menu
											.getString(AppConfig.custom6NameKey);

								if (!custom_menu.isNull(AppConfig.custom6LinkKey))
									custom_menu_link = custom_menu
											.getString(AppConfig.custom6LinkKey);

								if (!data.isNull(AppConfig.customMenu6PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu6PathKey);

								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(5, item);
							}

							item = menuConfig.newItem();
							if (use_custom_menu_7.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom7NameKey))
									custom_menu_name = custom_menu
											.getString(AppConfig.custom7NameKey);

								if (!custom_menu.isNull(AppConfig.custom7LinkKey))
									custom_menu_link = custom_menu
											.getString(AppConfig.custom7LinkKey);

								if (!data.isNull(AppConfig.customMenu7PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu7PathKey);

								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(6, item);
							}

							item = menuConfig.newItem();
							if (use_custom_menu_8.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom8NameKey))
									custom_menu_name = custom_menu
											.getString(AppConfig.custom8NameKey);

								if (!custom_menu.isNull(AppConfig.custom8LinkKey))
									custom_menu_link = custom_menu
											.getString(AppConfig.custom8LinkKey);

								if (!data.isNull(AppConfig.customMenu8PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu8PathKey);

								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(7, item);
							}

							item = menuConfig.newItem();
							if (use_custom_menu_9.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom9NameKey))
									custom_menu_name = custom_menu
											.getString(AppConfig.custom9NameKey);

								if (!custom_menu.isNull(AppConfig.custom9LinkKey))
									custom_menu_link = custom_menu
											.getString(AppConfig.custom9LinkKey);

								if (!data.isNull(AppConfig.customMenu9PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu9PathKey);

								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(8, item);
							}

							item = menuConfig.newItem();
							if (use_custom_menu_10.equals("true")) {

								if (!custom_menu.isNull(AppConfig.custom10NameKey))
									custom_menu_name = custom_menu
											.getString(AppConfig.custom10NameKey);

								if (!custom_menu.isNull(AppConfig.custom10LinkKey))
									custom_menu_link = custom_menu
											.getString(AppConfig.custom10LinkKey);

								if (!data.isNull(AppConfig.customMenu10PathKey))
									custom_menu_path = data.getString(AppConfig.customMenu10PathKey);

								if (custom_menu_name != null && custom_menu_name.length() > 0) {
									item.name = custom_menu_name;
									item.link = custom_menu_link;
									item.path = custom_menu_path;
								}

								menuConfig.setItem(9, item);
							}
						}
						String facebook_login_yn = "N";
						if (!data.isNull(AppConfig.snsFacebookKey)) {
							facebook_login_yn = data.getString(AppConfig.snsFacebookKey);
						}

						String naver_login_yn = "N";
						if (!data.isNull(AppConfig.snsNaverKey)) {
							naver_login_yn = data.getString(AppConfig.snsNaverKey);
						}

						String kakao_login_yn = "N";
						if (!data.isNull(AppConfig.snsKakaoKey)) {
							kakao_login_yn = data.getString(AppConfig.snsKakaoKey);
						}

						String kakao_javascript_key = "";
						if (!data.isNull(AppConfig.kakaoJsKey)) {
							kakao_javascript_key = data.getString(AppConfig.kakaoJsKey);
						}

						String use_sns_share_fb = "false";
						if(!data.isNull(AppConfig.useShareFbKey)){
							use_sns_share_fb = data.getString(AppConfig.useShareFbKey);
						}

						String use_sns_share_tw = "false";
						if(!data.isNull(AppConfig.useShareTwKey)){
							use_sns_share_tw = data.getString(AppConfig.useShareTwKey);
						}

						String use_sns_share_ka = "false";
						if(!data.isNull(AppConfig.useShareKaKey)){
							use_sns_share_ka = data.getString(AppConfig.useShareKaKey);
						}

						String use_sns_share_ks = "false";
						if(!data.isNull(AppConfig.useShareKsKey)){
							use_sns_share_ks = data.getString(AppConfig.useShareKsKey);
						}

						String use_sns_share_in = "false";
						if(!data.isNull(AppConfig.useShareInKey)){
							use_sns_share_in = data.getString(AppConfig.useShareInKey);
						}

						String adult_app_yn = "N";
						if (!data.isNull(AppConfig.adultTypeKey)) {
							adult_app_yn = data.getString(AppConfig.adultTypeKey);
						}

						// logUrl stays null when the key is absent and the app name is not in the
						// list, and that null is stored in AppConfig.params.
						String logUrl = null;
						if (!data.isNull(AppConfig.logUrlKey)) {
							logUrl = data.getString(AppConfig.logUrlKey);
						} else { // listed shops fall back to the "logapp1" log server
							if(AppConfig.appName.equals("examplemall01") || AppConfig.appName.equals("examplemall02") ||
									AppConfig.appName.equals("examplemall03") || AppConfig.appName.equals("examplemall04") ||
									AppConfig.appName.equals("examplemall05") || AppConfig.appName.equals("examplemall06") ||
									AppConfig.appName.equals("examplemall07") || AppConfig.appName.equals("examplemall08") ||
									AppConfig.appName.equals("examplemall09") || AppConfig.appName.equals("examplemall10") ||
									AppConfig.appName.equals("examplemall11")
							){
								logUrl = "logapp1";
							}
						}

						String slide_bg_color = "DEFAULT";
						if (!data.isNull(AppConfig.slideColorKey)) {
							slide_bg_color = data.getString(AppConfig.slideColorKey);
						}

						String display_mem_name = "Y";
						if (!data.isNull(AppConfig.menuUserInfoKey)) {
							display_mem_name = data.getString(AppConfig.menuUserInfoKey);
						}

						String slide_open_value = "HALF";
						if (!data.isNull(AppConfig.slideTypeKey)) {
							slide_open_value = data.getString(AppConfig.slideTypeKey);
						}

						String slide_linked_category = "shop_category";
						if (!data.isNull(AppConfig.shopCategoryKey)) {
							slide_linked_category = data.getString(AppConfig.shopCategoryKey);
						}

						String reeket_ad_use = "N";
						if (!data.isNull(AppConfig.adLinkKey)) {
							reeket_ad_use = data.getString(AppConfig.adLinkKey);
						}

						// checksum
						if (!data.isNull(AppConfig.androidAuthCodeKey)) {
							// mGetAuthCode stays "" when the key is absent, and that empty value
							// turns off the comparison with the device code further down.
							mGetAuthCode = data.getString(AppConfig.androidAuthCodeKey);
						}

						String useAlerton = null;
						if (!data.isNull(AppConfig.useAlertonKey)) {
							useAlerton = data.getString(AppConfig.useAlertonKey);
						}
						String alertOnDay = null;
						if (!data.isNull(AppConfig.alertonDayKey)) {
							alertOnDay = data.getString(AppConfig.alertonDayKey);
						}
						String alertOnTime = null;
						if (!data.isNull(AppConfig.alertonTimeKey)) {
							alertOnTime = data.getString(AppConfig.alertonTimeKey);
						}
						String alertOnCouponNum = null;
						if (!data.isNull(AppConfig.alertonCouponNumKey)) {
							alertOnCouponNum = data.getString(AppConfig.alertonCouponNumKey);
						}

						String alertOnPageUrl = null;
						if (!data.isNull(AppConfig.alertonPageUrlKey)) {
							alertOnPageUrl = data.getString(AppConfig.alertonPageUrlKey);
						}

						String use_folderable_yn = null;
						if (!data.isNull(AppConfig.folderYnKey)) {
							use_folderable_yn = data.getString(AppConfig.folderYnKey);
						}

						JSONObject folderside_image = null;
						if (!data.isNull(AppConfig.folderTypeKey)) {
							folderside_image = data.getJSONObject(AppConfig.folderTypeKey);
						}

						String folderside_rendering = null;
						if (!data.isNull(AppConfig.folderRendingKey)) {
							folderside_rendering = data.getString(AppConfig.folderRendingKey);
						}
						String folderside_scrollcolor = null;
						if (!data.isNull(AppConfig.folderColorKey)) {
							folderside_scrollcolor = data.getString(AppConfig.folderColorKey);
						}
						String folderside_scrollopacity = null;
						if (!data.isNull(AppConfig.folderOpacityKey)) {
							folderside_scrollopacity = data.getString(AppConfig.folderOpacityKey);
						}

						JSONArray scroll_custom_btns = null;
						if (!data.isNull(AppConfig.folderCustomMenuBtnKey)) {
							scroll_custom_btns = data.getJSONArray(AppConfig.folderCustomMenuBtnKey);
						}

						String app_noti_click = null;
						if (!data.isNull(AppConfig.appNotiClickKey)) {
							app_noti_click = data.getString(AppConfig.appNotiClickKey);
						}

						String app_icon_click = null;
						if (!data.isNull(AppConfig.appIconClickKey)) {
							app_icon_click = data.getString(AppConfig.appIconClickKey);
						}

						String bottom_menu_height = null;
						if (!data.isNull(AppConfig.bottomMenuHeightKey)) {
							bottom_menu_height = data.getString(AppConfig.bottomMenuHeightKey);
						}

						String useLang = null;

						if (!data.isNull(AppConfig.useLangKey)) {
							useLang = data.getString(AppConfig.useLangKey);
						}

						String langDetail  = "kr";
						if (!data.isNull(AppConfig.langDetailKey)) {
							langDetail  = data.getString(AppConfig.langDetailKey);
						}

						// A new map replaces AppConfig.params in one assignment, so entries from
						// an earlier load are dropped rather than merged. Several values put below
						// may be null, which HashMap allows.
						AppConfig.params = new HashMap<String, String>();
						AppConfig.params.put(AppConfig.barcodeKey, useBarCode);
						AppConfig.params.put(AppConfig.reviewKey, simpleReviewYN);
						AppConfig.params.put(AppConfig.pushColorKey, colorType);
						AppConfig.params.put(AppConfig.applyDayKey, pushDateCnt);
						AppConfig.params.put(AppConfig.popupKey, popupUseYn);
						AppConfig.params.put(AppConfig.popupImageKey, popupImgUrl);
						AppConfig.params.put(AppConfig.popupLinkKey, popupLink);
						AppConfig.params.put(AppConfig.introAndroidKey, introAndImgUrl);
						AppConfig.params.put(AppConfig.pushBenefitKey, pushBenefit);
						AppConfig.params.put(AppConfig.invitationBenefitKey, invitePoint);
						AppConfig.params.put(AppConfig.isInvitationKey, useInvYn);
						AppConfig.params.put(AppConfig.serverKey, apiServer);
						AppConfig.params.put(AppConfig.isJoinKey, joinYN);
						AppConfig.params.put(AppConfig.backPathKey, backPath);
						AppConfig.params.put(AppConfig.forwardPathKey, forwardPath);
						AppConfig.params.put(AppConfig.deliveryPathKey, delPath);
						AppConfig.params.put(AppConfig.invitePathKey, invPath);
						AppConfig.params.put(AppConfig.reviewPathKey, revPath);
						AppConfig.params.put(AppConfig.pushPathKey, pushPath);
						AppConfig.params.put(AppConfig.menuPathKey, menuPath);
						AppConfig.params.put(AppConfig.passwordRuleKey, passwordRule);
						AppConfig.params.put(AppConfig.updateDateKey, updateDate);
						AppConfig.params.put(AppConfig.homePathKey, homePath);
						AppConfig.params.put(AppConfig.categoryPathKey, categoryPath);
						AppConfig.params.put(AppConfig.myPagePathKey, myPagePath);
						AppConfig.params.put(AppConfig.basketPathKey, cartPath);
						AppConfig.params.put(AppConfig.useBackBtnKey, backBtnYN);
						AppConfig.params.put(AppConfig.useForwardBtnKey, forwardBtnYN);
						AppConfig.params.put(AppConfig.useHomeBtnKey, goHomeYN);
						AppConfig.params.put(AppConfig.useCategoryBtnKey, categoryBtnYN);
						AppConfig.params.put(AppConfig.useMypageBtnKey, myPageYN);
						AppConfig.params.put(AppConfig.useBasketBtnKey, cartBtnYN);
						AppConfig.params.put(AppConfig.useDeliveryBtnKey, delbtnYN);
						AppConfig.params.put(AppConfig.useInviteBtnKey, invBtnYN);
						AppConfig.params.put(AppConfig.useReviewBtnKey, revBtnYN);
						AppConfig.params.put(AppConfig.usePushBtnKey, pushBtnYN);
						AppConfig.params.put(AppConfig.useMenuBtnKey, menuBtnYN);
						AppConfig.params.put(AppConfig.endDateKey, date_end);
						AppConfig.params.put(AppConfig.authTypeKey, authCode);
						AppConfig.params.put(AppConfig.menuColorKey, menuColor);
						AppConfig.params.put(AppConfig.shopNameKey, shopName);
						AppConfig.params.put(AppConfig.androidVersionKey, mAndroidVersion);
						AppConfig.params.put(AppConfig.freeShopKey, free_shop);
						AppConfig.params.put(AppConfig.useJoinKey, String.valueOf(use_join));
						AppConfig.params.put(AppConfig.useInvitationKey, useInvitation);

						AppConfig.params.put(AppConfig.pushOkBtnKey, push_ok_btn_yn);
						AppConfig.params.put(AppConfig.useSimpleJoinKey, simple_join_yn);
						AppConfig.params.put(AppConfig.winPopupPushKey, win_popup_push);

						AppConfig.params.put(AppConfig.refreshPathKey, refreshPath);
						AppConfig.params.put(AppConfig.useRefreshBtnKey, use_refresh_btn);

						AppConfig.params.put(AppConfig.snsFacebookKey, facebook_login_yn);
						AppConfig.params.put(AppConfig.snsNaverKey, naver_login_yn);
						AppConfig.params.put(AppConfig.snsKakaoKey, kakao_login_yn);
						AppConfig.params.put(AppConfig.bottomDisplayKey, bottom_display);

						AppConfig.params.put(AppConfig.useScrapBtnKey, use_scrap_yn);
						AppConfig.params.put(AppConfig.scrapPathKey, scrap_path);
						AppConfig.params.put(AppConfig.kakaoJsKey, kakao_javascript_key);
						if (use_sns_share_fb != null) {
							AppConfig.params.put(AppConfig.useShareFbKey, use_sns_share_fb);
						}
						if (use_sns_share_tw != null) {
							AppConfig.params.put(AppConfig.useShareTwKey, use_sns_share_tw);
						}
						if (use_sns_share_ka != null) {
							AppConfig.params.put(AppConfig.useShareKaKey, use_sns_share_ka);
						}
						if (use_sns_share_ks != null) {
							AppConfig.params.put(AppConfig.useShareKsKey, use_sns_share_ks);
						}
						if (use_sns_share_in != null) {
							AppConfig.params.put(AppConfig.useShareInKey, use_sns_share_in);
						}
						AppConfig.params.put(AppConfig.adultTypeKey, adult_app_yn);
						AppConfig.params.put(AppConfig.logUrlKey, logUrl);

						AppConfig.params.put(AppConfig.slideColorKey, slide_bg_color);
						AppConfig.params.put(AppConfig.menuUserInfoKey, display_mem_name);
						AppConfig.params.put(AppConfig.slideTypeKey, slide_open_value);

						AppConfig.params.put(AppConfig.shopCategoryKey, slide_linked_category);

						AppConfig.params.put(AppConfig.adLinkKey, reeket_ad_use);

						AppConfig.params.put(AppConfig.androidAuthCodeKey, mGetAuthCode);
						AppConfig.params.put(AppConfig.useKeywordKey, use_keyword);

						AppConfig.params.put(AppConfig.useIntroTimeKey, intro_time);
						AppConfig.params.put(AppConfig.useIntroEffectKey, animation_type);

						AppConfig.params.put(AppConfig.useAlertonKey,useAlerton);
						// The alert flag is also written to preferences, possibly as null when the
						// server omits it.
						hdrsPrefStore.putString("ALIM_ON_USEYN",useAlerton);
						AppConfig.params.put(AppConfig.alertonDayKey,alertOnDay);
						AppConfig.params.put(AppConfig.alertonTimeKey,alertOnTime);
						AppConfig.params.put(AppConfig.alertonCouponNumKey,alertOnCouponNum);
						AppConfig.params.put(AppConfig.alertonPageUrlKey,alertOnPageUrl);

						AppConfig.params.put(AppConfig.effectSlideKey, Boolean.toString(effectSlide));
						AppConfig.params.put(AppConfig.useLimitNoImageKey, useLimitNoImg);

						// is_free_shop is true exactly when free_shop is the string "false", and
						// only then are intro images collected. In the other case
						// bottom_menu_height is forced to "basic" and useLang to "N" below.
						// Example: free_shop "true" gives is_free_shop false, so the menu height
						// is "basic" and language is off.
						boolean is_free_shop = free_shop.equals("false");
						if (is_free_shop) {
							if (!data
									.isNull(AppConfig.introImagesKey)) {
								String introImgSetJson = data
										.getString(AppConfig.introImagesKey);
								if (introImgSetJson != null) {
									try {
										// Parsing and re-serializing normalizes the array text.
										// Invalid JSON is only printed, which leaves
										// randomImageJson null, so loadIntroImage uses the single
										// image.
										JSONArray jsonArray = new JSONArray(
												introImgSetJson);
										randomImageJson = jsonArray
												.toString();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}

						if (slideTInfo != null) {
							AppConfig.params.put(AppConfig.slideTInfoKey, slideTInfo.toString());
						}

						AppConfig.params.put(AppConfig.folderYnKey, use_folderable_yn);
						if (folderside_image != null)
							AppConfig.params.put(AppConfig.folderTypeKey, folderside_image.toString());

						AppConfig.params.put(AppConfig.folderRendingKey, folderside_rendering);
						AppConfig.params.put(AppConfig.folderColorKey, folderside_scrollcolor);
						AppConfig.params.put(AppConfig.folderOpacityKey, folderside_scrollopacity);

						if (scroll_custom_btns != null) {
							AppConfig.params.put(AppConfig.folderCustomMenuBtnKey, scroll_custom_btns.toString());
						}

						AppConfig.params.put(AppConfig.appNotiClickKey, app_noti_click);
						AppConfig.params.put(AppConfig.appIconClickKey, app_icon_click);

						if (!is_free_shop) {
							bottom_menu_height = "basic";
						}
						AppConfig.params.put(AppConfig.bottomMenuHeightKey, bottom_menu_height);

						// When the server itself sends useLang "N", langDetail is reset to "kr".
						// When useLang is forced to "N" in the first branch, the server's
						// langDetail is kept as sent.
						if (!is_free_shop) {
							useLang = "N";
						} else if (useLang != null && useLang.equals("N")) {
							langDetail = "kr";
						}
						AppConfig.params.put(AppConfig.useLangKey, useLang);
						AppConfig.params.put(AppConfig.langDetailKey, langDetail);

						// Compare the device auth code with the one from the server
						String mGetDeviceAuthCode = AppUtil.getAuthCode(activity);
						AppUtil.log(LogLevel.ERROR, "mGetAuthCode : " + mGetDeviceAuthCode);
						AppUtil.log(LogLevel.ERROR, "AppConfig.CHECKAUTHCODE : " + AppConfig.params.get(AppConfig.androidAuthCodeKey));

						if (mGetDeviceAuthCode != null) {
							if(mGetAuthCode.isEmpty()) {
								AppUtil.log(LogLevel.ERROR, "인증키가 비어있음.");
							} else {
								if (!mGetDeviceAuthCode.equals(AppConfig.params.get(AppConfig.androidAuthCodeKey))) {
									AppUtil.log(LogLevel.ERROR, "인증키에 문제가 있음!");
									AppConfig.serverStatus = "403";
									domainStatus = "8888";
									success = Boolean.FALSE;
									resultCode = "9999";

									hdrsPrefStore.putString("PREF_NEW_DOMAIN", null);
								} else {
									AppUtil.log(LogLevel.ERROR, "인증키와 동일함.");
								}
							}
						}
					}
				} catch (Exception e) {

					// Any failure while parsing lands here, including a missing mandatory key. If
					// this run used a domain from PREF_NEW_DOMAIN, that domain is marked failed.
					// In every case fetchDomain then asks for a replacement, and its outcome
					// overwrites the domainStatus and success set just above, while the
					// serverStatus change is kept.
					if (newServer != null) {
						AppConfig.serverStatus = "403";
						domainStatus = "9999";

						success = Boolean.FALSE;
						hdrsPrefStore.putString("PREF_NEW_DOMAIN", null);
					}
					e.printStackTrace();
					fetchDomain(requester, httpBodyString , hdrsPrefStore);
				}
			} else {

				// Here domainStatus still equals AppConfig.serverStatus, so "403" means the run
				// was started under status "403". No second domain lookup is made, and "9999" is
				// reported instead.
				if (domainStatus.equals("403")) {

					domainStatus = "9999";
					success = Boolean.FALSE;
				}

				else {

					// A failed one-shot domain is marked failed; a run that used the regular home
					// URL asks the info server for a replacement instead.
					if (newServer != null) {
						AppConfig.serverStatus = "403";
						domainStatus = "9999";
						success = Boolean.FALSE;
						hdrsPrefStore.putString("PREF_NEW_DOMAIN", null);
					}

					else {

						fetchDomain(requester, httpBodyString , hdrsPrefStore);
					}
				}
			}

		}
		// success is never null here, because it is set to false at the top.
		return success;
	}

	/**
	 * The retries in handleResult pass the current AppConfig.serverStatus as domainStatus, so
	 * those tasks pass the equality check in doInBackground.
	 */
	public ConfigLoadTask(Activity activity, ImageView imageView,
						  MainActivity.StatusHandler h, String domainStatus) {
		this.activity = activity;
		this.imageView = imageView;
		this.handler = h;
		this.domainStatus = domainStatus;
	}

	/**
	 * False until handleResult has accepted a result, and false again after an update requirement
	 * or any failure.
	 */
	public boolean isReady() {
		return isShopReady;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// The loading dialog is dismissed first; handleResult may then show its own alert dialogs.
		if (progressDialog != null)
			progressDialog.dismiss();

		handleResult(result);

	}

	@Override
	protected void onPreExecute() {

		// A dialog left over from an earlier call is dismissed before the new one is shown, so at
		// most one dialog belongs to this task.
		if (progressDialog != null)
			progressDialog.dismiss();

		progressDialog = LoadingDialog.show(activity,
				"", "", true, false, null);
	}

	/**
	 * Runs on the UI thread. While the statuses still match, a true result with loaded params
	 * counts as success, and startup is then gated on the end date and the required version. A
	 * failure either retries once, when AppConfig.startMode is 403, or sends 9999. When the
	 * statuses differ, it starts a new task after a fresh domain was found, or reports 9999 or
	 * 8888 for the failure statuses set by doInBackground.
	 */
	private void handleResult(Boolean result) {

		if (domainStatus.equals(AppConfig.serverStatus)) {
			// result is unboxed here. params must also be non-null, since the checks below read
			// from it.
			if (AppConfig.params != null && result) {
				isShopReady = true;
				Calendar today = Calendar.getInstance();

				int year = today.get(Calendar.YEAR);
				int month = today.get(Calendar.MONTH);
				int dayofmonth = today.get(Calendar.DAY_OF_MONTH);

				// Calendar.MONTH is zero-based, so the increment gives 1 to 12.
				month++;

				// Builds today's date as year, month and day with two-digit padding; for example,
				// month index 2 and day 5 add "0305" after the year.
				StringBuilder sb = new StringBuilder();
				sb.append(year);

				if (month < 10)
					sb.append("0" + String.valueOf(month));
				else
					sb.append(String.valueOf(month));

				if (dayofmonth < 10)
					sb.append("0" + String.valueOf(dayofmonth));
				else
					sb.append(String.valueOf(dayofmonth));

				// The server's end date has its dashes removed so both strings share the same
				// eight-digit form. A negative difference from AppUtil.getDateDiff leads to the
				// restriction dialog.
				long appEndDate = AppUtil.getDateDiff(sb.toString(),
						((String) AppConfig.params.get(AppConfig.endDateKey)).replace("-",
								""));

				if (appEndDate < 0) {
					View.OnClickListener oc = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only a click on the view with id Linear_one reacts: it closes the
							// dialog and finishes the activity.
							if (v.getId() == R.id.Linear_one) {
								AppUtil.dismissAlertDialog();
								ConfigLoadTask.this.activity.finish();

							}
						}
					};

					// isShopReady is left true on this path, and no handler message is sent.
					AppUtil.createAlertDialog(activity, "어플 서비스 이용에 제한이 있습니다.\n쇼핑몰 고객센터로 문의 주세요.", oc, true).show();
				} else {

					try {
						String appVersion = ConfigLoadTask.this.activity
								.getPackageManager().getPackageInfo(
										ConfigLoadTask.this.activity.getPackageName(),
										0).versionName;
						// The installed versionName is saved globally before the comparison.
						AppConfig.appVersion = appVersion;

						// When AppUtil.isUpdateRequired says the installed version is too old, the
						// shop is marked not ready. The dialog's button then opens the store page
						// for this package through a market URI and finishes the activity.
						if (AppUtil.isUpdateRequired(appVersion,
								(String) AppConfig.params.get(AppConfig.androidVersionKey))) {

							isShopReady = false;
							View.OnClickListener oc = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (v.getId() == R.id.Linear_one) {
										AppUtil.dismissAlertDialog();
										Intent intent = new Intent("android.intent.action.VIEW");

										intent.setData(Uri.parse("market://details?id="
												+ ConfigLoadTask.this.activity
												.getPackageName()));
										ConfigLoadTask.this.activity
												.startActivity(intent);
										ConfigLoadTask.this.activity.finish();
									}
								}
							};

							AppUtil.createAlertDialog(
									activity,
									activity.getString(2131624210), oc, true)
									.show();
						} else {

							// Message 1 goes out first. Message 0 follows only on the
							// unchanged-date path, while the changed-date path hands the handler
							// to ImageDownloadTask instead.
							handler.sendEmptyMessage(1);
							PrefStore eB = new PrefStore(activity);
							String pref_custom_time = eB.getString("PREF_IMGUPLOADDATE_VALUE", "");

							// PREF_IMGUPLOADDATE_VALUE holds the update_date recorded on the last
							// changed-date path; an equal value takes the path that only shows the
							// intro.
							if (pref_custom_time.equals(AppConfig.params.get(AppConfig.updateDateKey))) {

								loadIntroImage(eB);
								String mAutoLogin = eB.getString("PREF_AUTOLOGIN_VALUE", "");
								AppUtil.log(LogLevel.ERROR, "mAutoLogin :" + mAutoLogin);

								handler.sendEmptyMessage(0);
							} else {

                                // The old intro image is evicted from both the disk and the memory
                                // cache before loadIntroImage, so the display fetches it again
                                // instead of showing the cached copy.
                                DiskCacheUtils.removeFromCache(
										(String) AppConfig.params.get(AppConfig.introAndroidKey), ImageLoader
												.getInstance().getDiskCache());
                                MemoryCacheUtils.removeFromCache(
										(String) AppConfig.params.get(AppConfig.introAndroidKey), ImageLoader
												.getInstance().getMemoryCache());

								AppUtil.adjustIntroImage(activity);
								loadIntroImage(eB);

								// Clears the files under the cache directory, then records the new
								// update_date before ImageDownloadTask starts, so a later launch
								// with the same update_date takes the first path.
								clearDirectory(null);
								eB.putString("PREF_IMGUPLOADDATE_VALUE", (String) AppConfig.params.get(AppConfig.updateDateKey));
								new ImageDownloadTask(activity, handler).execute(new String[0]);
							}
						}

					} catch (PackageManager.NameNotFoundException e) {
						// A missing package entry is only printed: no handler message is sent and
						// isShopReady stays true.
						e.printStackTrace();
					}
				}
			} else {
				// startMode 403 allows one retry. It is reset to 0 before the new task starts, so
				// a failure of that retry sends 9999.
				if (AppConfig.startMode == 403) {
					AppConfig.startMode = 0;
					new ConfigLoadTask(activity, imageView, handler,
							AppConfig.serverStatus).execute();
				} else {
					isShopReady = false;
					handler.sendEmptyMessage(9999);
				}
			}
		} else {
			// serverStatus "0" with domainStatus "403" is the state fetchDomain leaves after
			// finding a domain; the new task reads that domain back from PREF_NEW_DOMAIN.
			if (AppConfig.serverStatus.equals("0")) {
				if (domainStatus.equals("403")) {
					new ConfigLoadTask(activity, imageView, handler,
							AppConfig.serverStatus).execute();
				}
			}

			// Cleared on every status mismatch, including when a new task was started just above.
			isShopReady = false;
			// "9999" follows a failed domain lookup or a failed one-shot domain, and "8888"
			// follows an auth code mismatch. Both messages require serverStatus "403"; with
			// serverStatus still "0" and domainStatus "9999", no message is sent.
			if (AppConfig.serverStatus.equals("403")
					&& domainStatus.equals("9999")) {
				handler.sendEmptyMessage(9999);
			}

			if (AppConfig.serverStatus.equals("403")
					&& domainStatus.equals("8888")) {
				handler.sendEmptyMessage(8888);
			}
		}
	}
}
