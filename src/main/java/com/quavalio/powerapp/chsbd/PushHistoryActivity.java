/*
 * Shows the locally stored push-notification history as a paged, editable list, after first
 * bringing it up to date with the server. Opening the screen clears the badge and starts a chain
 * of background tasks: LoginCheckTask, then UpdateUserInfoTask when a login is found, then
 * SyncPushHistoryTask, then LoadBenefitListTask. The last task's onPostExecute fills the list
 * through loadFirstPage and loadPage. The tasks write activity fields (dbHelper, cursor,
 * totalCount, benefitMap and the user* values), and page building later reads them. A WebView
 * holds a share page that shareItem drives with javascript calls, while onClick and the adapter's
 * action listener handle edit mode, selection and deletion.
 */
package com.quavalio.powerapp.chsbd;

import html.HtmlDecoder;

import data.BookMarkDatabase;
import data.PushItem;

import app.common.AppConfig;
import app.common.AppState;
import app.common.AppUtil;
import app.common.CryptoUtil;
import app.common.FontManager;
import app.common.HttpCookieClient;
import app.common.HttpRequester;
import app.common.LoadingDialog;
import app.common.PrefStore;
import app.common.SecureRequestTask;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavalio.powerapp.chsbd.adapter.PushAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 알림 내역 Activity 입니다.<br>
 */
@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class PushHistoryActivity extends AppCompatActivity implements OnClickListener, OnScrollListener {
	
	/**
	 * TITLE_BAR
	 */
	private TextView editButton;
	private TextView selectAllButton;
	private TextView deleteButton;
	private TextView cancelButton;
	private TextView closeButton;
	// Set to the current instance in onCreate and used by the tasks and string lookups, so it
	// refers to whichever instance of this screen was created last.
	public static Context appContext;
	
	private ListView listView;
	// Cleared by loadPage when a page query returns no rows and set again by loadFirstPage;
	// onScroll stops requesting pages while it is false.
	private Boolean hasMore = true;
	private PushAdapter adapter;
	
	/* PushHistory variables */
	private BookMarkDatabase dbHelper;
	// Shared by loadPage, countPushRecords and LoadBenefitListTask, each of which opens, reads and
	// closes it in turn; LoadBenefitListTask opens it on the main thread and reads it on its
	// worker thread.
	private Cursor cursor;
	// Row count of the whole push table, compared with pushItems.size() to decide whether more
	// pages remain to be loaded.
	private int totalCount;
	// The adapter is built around this same list instance, so loadFirstPage replaces both together
	// and loadPage appends to it.
	private ArrayList pushItems;
	// Zero-based index of the last page appended; reset to 0 before every full reload.
	private int page;
	// Starts at 0, which equals SCROLL_STATE_IDLE, so scroll callbacks that arrive before any
	// touch scroll never trigger a page load.
	private int scrollState;
	// True while loadPage runs, and checked by onScroll so a page load is not started on top of
	// another.
	private boolean loading = false;
	// Copied into each newly loaded item by loadPage, so rows appended while everything is
	// selected arrive already selected.
	private boolean allSelected = false;
	private PushAdapter.PushActionListener pushActionListener;
	private WebView webView;

	// Maps the part of a push key before the first '|' to its benefit flag; it stays null until
	// LoadBenefitListTask gets a parsed response.
	private HashMap benefitMap = null;
	
	// Filled by UpdateUserInfoTask from the server response; loadPage substitutes the reserve,
	// emoney, point and coupon values into message placeholders, and each stays an empty string
	// when the response lacks it.
	private String userGroup = "";
	private String userReserve = "";
	private String userEmoney = "";
	private String userPoint = "";
	private String userCoupon = "";
	
	// Created once in initViews, shown by LoginCheckTask.onPreExecute and dismissed at whichever
	// end of the task chain is reached.
	private LoadingDialog progressDialog;
	// Holds the UpdateUserInfoTask started after a successful login check.
	private AsyncTask asyncTask;
	
	// Subfolder of external storage where SaveImageTask writes images for the image-share option.
	private final String saveFolder = "/powerapp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_history);

		// Must be assigned before initViews, whose string lookups go through appContext.
		appContext = this;

		// Clears the stored and the launcher badge count as soon as the history is opened.
		updateBadgeCount(this);
		// 알림 중지
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Dismisses only the notification posted with id 100; notifications with other ids stay in
		// the shade.
		if (notificationManager != null) {
			notificationManager.cancel(100);
		}

		// applyTitleFont has to follow initViews because it uses the button fields that initViews
		// assigns.
		initViews();
		applyTitleFont();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Preview mode is on only while this screen is in the foreground: cleared here and set
		// again in onResume.
		AppState.getInstance().setPreviewMode(false);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		AppState.getInstance().setPreviewMode(true);
		super.onResume();
		// Runs on every return to the screen, not only on creation, so the badge is zero whenever
		// the history is visible.
		updateBadgeCount(this);
	}
	
	/**
	 * 버튼 클릭 이벤트를 처리하는 콜백 메써드 입니다.<br>
	 * 
	 * @param view 클릭이 일어난 뷰 객체
	 */
	@Override
	public void onClick(View view) {

		int id = view.getId();

		switch (id) {
			// Edit mode is refused while the list is empty or not loaded yet; pushItems stays null
			// until the first loadFirstPage call.
			case R.id.edit_button:
				// 편집 모드로 전환
				if (pushItems == null || pushItems.size() == 0) {
					Toast.makeText(this, AppUtil.getString(appContext, R.string.push_edit_no_item), Toast.LENGTH_SHORT).show();
					return;
				} else {
					setEditMode(true);
				}

				break;

			case R.id.select_all_button:

				// Flips select-all. With everything selected only delete is offered, and with
				// nothing selected only cancel, the same rule onHideClick applies.
				allSelected = !allSelected;
				int listSize = pushItems.size();
				if (allSelected) {
					((TextView) findViewById(R.id.select_all_button)).setText(R.string.push_deselect_all);
					deleteButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.GONE);
				} else {
					((TextView) findViewById(R.id.select_all_button)).setText(R.string.push_select_all);
					deleteButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
				}

				// Applies the new flag to every loaded item; items loaded later take it from
				// loadPage.
				for (int i = 0; i < listSize; i++) {
					((PushItem) pushItems.get(i)).setSelected(allSelected);
				}
				adapter.notifyDataSetChanged();

				break;

			case R.id.delete_button:
			{
				// select 된 아이템 찾기
				ArrayList selectedIds = new ArrayList();

				// Collects database ids rather than list positions, so each delete targets its row
				// directly.
				int listSize1 = pushItems.size();
				for (int i = 0; i < listSize1; i++) {
					if (((PushItem) pushItems.get(i)).isSelected())
						selectedIds.add((((PushItem) pushItems.get(i)).getDatabaseId()));
				}

				// 선택된 Item이 없을 경우
				int selectedSize = selectedIds.size();
				// With nothing selected a toast is shown and nothing is deleted or reloaded.
				if (selectedSize == 0) {
					Toast.makeText(this, AppUtil.getString(appContext, R.string.push_delete_no_selection), Toast.LENGTH_SHORT).show();
					return;
				}

				// 선택된 Item 삭제
				dbHelper = new BookMarkDatabase(this);
				dbHelper.open();

				for (int i = 0; i < selectedSize; i++) {
					int id1 = (Integer) selectedIds.get(i);
					AppUtil.log(AppUtil.LogLevel.ERROR, "" + id1);
					dbHelper.deleteById(id1);
				}

				dbHelper.close();

				// The list is rebuilt from page 0 instead of removing items in place, so positions
				// and totalCount match the table again.
				page = 0;
				loadFirstPage(page);
				Toast.makeText(this, selectedSize + " " + AppUtil.getString(appContext, R.string.push_delete_done), Toast.LENGTH_SHORT).show();
				// Leaves edit mode through the cancel handler, which also clears allSelected.
				cancelButton.callOnClick();

			}
			break;

			case R.id.cancel_button:
				// Hides the selection controls and brings back the edit and close buttons; item
				// selection flags are left as they are.
				setEditMode(false);

				allSelected = false;

				break;

			case R.id.close_button:
				finish();
				break;
		}//switch

	}
	
	/**
	 * 뱃지 카운트를 0으로 초기화한다.
	 * 
	 * @param context Context 컨텍스트
	 */
	private void updateBadgeCount(Context context) {
		
		// The stored count and the launcher badge are reset together so they stay equal.
		PrefStore prefStore = new PrefStore(context);
		prefStore.putInt("PREF_BADGE_COUNT", 0);
		AppUtil.setBadgeCount(context, 0);
	}

	// Encrypts the device id with CryptoUtil; if encryption throws, uuid stays empty and an empty
	// suffix is returned with no prefix.
	private String getUserAgentSuffix() {

		String uuidPw = "YOUR_ENCRYPTION_KEY";

		String uuid = "";
		try {
			uuid = CryptoUtil.encrypt(AppUtil.getDeviceId(this), uuidPw);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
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

		// The prefix is added only to a non-empty result.
		if (!uuid.isEmpty())
			uuid = "PowerApp_" + uuid;

		// Newline characters are removed because the result is placed inside the single-line
		// User-Agent value.
		return uuid.replace("\n", "");
	}

	// Appends one page from queryPushLogPage to pushItems, reading every row on the calling thread
	// and then refreshing the adapter; onScroll and loadFirstPage call it on the main thread.
	private void loadPage(int page) {
		loading = true;
		dbHelper = new BookMarkDatabase(this);
		dbHelper.open();
		cursor = dbHelper.queryPushLogPage(page + "");
		// An empty page marks the end of the table, so onScroll stops asking for more.
		if (cursor.getCount() == 0){
			hasMore = false;
		}
		else {
			while (cursor.moveToNext()) {
				String pushKey = cursor.getString(cursor.getColumnIndex("key"));
				// Only the part before the first '|' is used for the benefit lookup, e.g. a stored
				// key "A1|77" gives pushKey "A1"; setFullKey still keeps the whole key.
				if(pushKey.contains("|")){
					String[] keys = pushKey.split("[|]");
					pushKey = keys[0];
				}

				PushItem item = new PushItem();
				item.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setCheckYn(cursor.getString(cursor.getColumnIndex("check_yn")));
				// Any exception from the benefit lookup is swallowed, so the row is still added.
				try{
					if(benefitMap.get(pushKey) != null)
						item.setBenefit((Boolean) benefitMap.get(pushKey));
					else
						item.setBenefit(false);
					}catch (Exception e){
					}

				item.setFullKey(cursor.getString(cursor.getColumnIndex("key")));
				item.setLoadUrl(cursor.getString(cursor.getColumnIndex("loadurl")));
				item.setPushKey(pushKey);
				item.setRegDate(cursor.getString(cursor.getColumnIndex("regdate")));
				item.setSelected(allSelected);

				String title = cursor.getString(cursor.getColumnIndex("title"));
				String msg = cursor.getString(cursor.getColumnIndex("msg"));

				PrefStore prefStore = new PrefStore(this);
				String name = prefStore.getString("PREF_USER_NAME", "");

				// Items containing any placeholder are flagged: [NAME] is looked for in both title
				// and message, the other four only in the message.
				if (title.indexOf("[NAME]") != -1 || msg.indexOf("[NAME]") != -1 ||
						msg.indexOf("[COUPON]") != -1 || msg.indexOf("[RESERVE]") != -1 || msg.indexOf("[POINT]") != -1 || msg.indexOf("[EMONEY]") != -1) {
					item.setHasVariable(true);
					// When the login check succeeded, placeholders are filled from the stored name
					// and the user fields, and the filled text is passed with the row's key to
					// updatePushLog.
					if(AppState.getInstance().isLoading()){
						title = title.replace("[NAME]", name);
						msg = msg.replace("[NAME]", name).replace("[COUPON]", userCoupon).replace("[RESERVE]",
								userReserve).replace("[POINT]", userPoint).replace("[EMONEY]", userEmoney);
						dbHelper.updatePushLog(msg, title, cursor.getString(cursor.getColumnIndex("key")),
								cursor.getString(cursor.getColumnIndex("imgurl")), cursor.getString(cursor.getColumnIndex
										("loadurl")));
						item.setReplaced(true);
					}else {
						// For a logged-out user only [NAME] in the title is replaced, by a default
						// name, and the whole message is swapped for a members-only notice;
						// nothing is written to the database in this branch.
						title = title.replace("[NAME]", AppUtil.getString(appContext, R.string.push_default_name));
						msg = AppUtil.getString(appContext, R.string.push_member_only_msg);
						item.setReplaced(false);
					}
				}

				item.setTitle(title);
				item.setMsg(msg);
				item.setImgUrl(cursor.getString(cursor.getColumnIndex("imgurl")));
				item.setCtp(cursor.getString(cursor.getColumnIndex("ctp")));
				pushItems.add(item);
			}
		}

		// loading is cleared only after the cursor is closed and the adapter has the new rows.
		cursor.close();
		dbHelper.close();

		adapter.notifyDataSetChanged();

		loading = false;
	}

	// Counts every row via queryAll, so totalCount covers the whole table rather than one page.
	private void countPushRecords() {
		dbHelper = new BookMarkDatabase(this);
		dbHelper.open();
		cursor = dbHelper.queryAll();
		totalCount = cursor.getCount();
		cursor.close();
		dbHelper.close();
	}

	// The parameter page shadows the field: the first query uses the argument, while the extra
	// page below uses and increments this.page, so both callers set the field to 0 before calling.
	private void loadFirstPage(int page){
		hasMore = true;
		/* 리스트를 초기화하고 처음부터 다시 가져온다 */
		pushItems = new ArrayList();

		// pushActionListener is passed into the adapter here; it is already set because this runs
		// only from task callbacks that fire after initViews has returned.
		adapter = new PushAdapter(this, pushItems, pushActionListener);
		adapter.setTabView(closeButton);

		listView.setAdapter(adapter);
		countPushRecords();
		loadPage(page);

		if (pushItems.size() != 0) {
			((TextView) findViewById(R.id.push_tv)).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// When the table holds more rows than page 0 produced, page 1 is appended at once;
			// e.g. totalCount 50 with 20 rows loaded sets page to 1 and loads it.
			if (totalCount > pushItems.size()) {
				this.page += 1;
				loadPage(this.page);
			}
		} else {
			// An empty table shows the no-history text in place of the list.
			listView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.push_tv)).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * View들을 초기화한다.<br>
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {
		/**
		 * TITLE_BAR
		 */
		((TextView) findViewById(R.id.textHeader)).setText(AppUtil.getString(appContext, R.string.push_history));
		((TextView) findViewById(R.id.push_tv)).setText(AppUtil.getString(appContext, R.string.push_no_history));
		((TextView) findViewById(R.id.end_tv)).setText(AppUtil.getString(appContext, R.string.end_tv));

		// Created only on the first call, so a second initViews call would reuse the same dialog.
		if(progressDialog == null) {
			progressDialog = LoadingDialog.create(this, "", "", true, false, null);
		}

		listView = (ListView) findViewById(R.id.listview);
		// Scroll callbacks drive paging through onScroll and onScrollStateChanged.
		listView.setOnScrollListener(this);

		// This WebView runs the share page's javascript for shareItem.
		webView = (WebView) findViewById(R.id.web_view);
		
		editButton = (TextView) findViewById(R.id.edit_button);
		editButton.setOnClickListener(this);
		
		selectAllButton = (TextView) findViewById(R.id.select_all_button);
		selectAllButton.setOnClickListener(this);
		
		deleteButton = (TextView) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);
		
		cancelButton = (TextView) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		
		closeButton = (TextView) findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);

		// The User-Agent is extended before any page load so the first request already carries the
		// suffix.
		appendUserAgent();
		WebSettings webviewSetting = webView.getSettings();
		// JavaScript is required because shareItem works by evaluating javascript calls in this
		// view.
		webviewSetting.setJavaScriptEnabled(true);

		// Both shouldOverrideUrlLoading overloads route URLs the same way: intent: links are
		// started as activities, links outside the two home URLs go to external apps, and home
		// links load in the WebView.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();

				// 인텐트 체크
				if (url.startsWith("intent:")) {

					// Intent 문자열 후반부 분석
					int endIndex = url.indexOf("#Intent;");
					// An intent: link without '#Intent;' is left for the WebView to load.
					if (endIndex < 0) {
						// Intent 문자열이 포함되어 있지 않음
						return false;
					}

					// intent 파싱
					String intentURI = url.substring("intent:".length(), endIndex);
					Intent intent = null;
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentURI));
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						// 패키지명으로 다시 시도
						int pStart = endIndex + "#Intent;".length();
						int pEnd = url.indexOf(";end;");
						if (pEnd < 0) {
							pEnd = url.length();
						}
						String pks = url.substring(pStart, pEnd);
						pks = pks.replaceAll("package=", "");
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + pks)));
					}
					return true;
				}

				try {
					// 외부 URL은 설치된 앱으로 연다
					if (url.indexOf(AppConfig.homeUrl) == -1 && url.indexOf(AppConfig.homeUrlSecure) == -1) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

						return true;
					} else {
						// Home URLs get the default handling, which lets the WebView load them.
						return super.shouldOverrideUrlLoading(view, url);
					}
				} catch (Exception e) {
					// If launching an external app throws, only the two share-app schemes below
					// get a market page; any other URL falls through to return false, and the
					// WebView tries to load it.
					if (url.startsWith("kakaolink")) {
						// market으로 이동
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
						return true;
					}

					if (url.startsWith("kakaostory")) {
						// market으로 이동
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
								"market://details?id=com.kakao.story")));
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// 인텐트 체크
				if (url.startsWith("intent:")) {

					// Intent 문자열 후반부 분석
					int endIndex = url.indexOf("#Intent;");
					if (endIndex < 0) {
						// Intent 문자열이 포함되어 있지 않음
						return false;
					}

					// intent 파싱
					String intentURI = url.substring("intent:".length(), endIndex);
					Intent intent = null;
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentURI));
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						// 패키지명으로 다시 시도
						int pStart = endIndex + "#Intent;".length();
						int pEnd = url.indexOf(";end;");
						if (pEnd < 0) {
							pEnd = url.length();
						}
						String pks = url.substring(pStart, pEnd);
						pks = pks.replaceAll("package=", "");
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + pks)));
					}
					return true;
				}

				try {
					// 외부 URL은 설치된 앱으로 연다
					if (url.indexOf(AppConfig.homeUrl) == -1 && url.indexOf(AppConfig.homeUrlSecure) == -1) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

						return true;
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}
				} catch (Exception e) {
					if (url.startsWith("kakaolink")) {
						// market으로 이동
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
						return true;
					}

					if (url.startsWith("kakaostory")) {
						// market으로 이동
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
								"market://details?id=com.kakao.story")));
						return true;
					}
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

		});

		// shareItem later evaluates its javascript calls against this page, so sharing depends on
		// this load having finished.
		webView.loadUrl(AppConfig.homeUrl + "m/share.html");
		// Starts the background chain that ends in loadFirstPage; its onPostExecute callbacks run
		// on the main thread only after initViews returns, so everything assigned below is in
		// place by then.
		new LoginCheckTask().execute();

		/* Alim 설정 */
		PrefStore prefStore = new PrefStore(this);

		// The notification prompt is shown only while the stored setting is "N", which is also the
		// default when nothing is stored.
		if (prefStore.getString("PREF_ALIM_VALUE", "N").equals("N")) {

			((LinearLayout) findViewById(R.id.push_alim_layout)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.alim_toggle)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// From Android 13 the runtime notification permission is checked first; when
					// it is granted, or on older versions without the check, the screen finishes
					// with result code 1000 and isNotiSettingY=true for the caller.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						if(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
							((ImageView) findViewById(R.id.alim_toggle)).setBackgroundResource(R.drawable.btn_set_push_on);
							Intent intent = new Intent();
							Bundle args = new Bundle();
							args.putBoolean("isNotiSettingY", true);
							intent.putExtras(args);

							setResult(1000, intent);
							finish();
						} else {
							// Without the permission a message is shown and the app's system
							// settings page is opened, while this activity stays open.
							String msg = AppUtil.getString(appContext, R.string.push_no_permission_message);
							AppUtil.showMessage(appContext, msg);

							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}
					} else {
						((ImageView) findViewById(R.id.alim_toggle)).setBackgroundResource(R.drawable.btn_set_push_on);
						Intent intent = new Intent();
						Bundle args = new Bundle();
						args.putBoolean("isNotiSettingY", true);
						intent.putExtras(args);

						setResult(1000, intent);
						finish();
					}
				}
			});

		} else {
			((LinearLayout) findViewById(R.id.push_alim_layout)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.alim_toggle)).setOnClickListener(null);
		}

		// Callbacks from PushAdapter rows; every position is an index into pushItems.
		pushActionListener = new PushAdapter.PushActionListener() {

			@Override
			public void onShareClick(final int position, final View buttonView) {
				// Shows the share menu at the button's window position, raised by 42dp so it sits
				// above the button; e.g. at 480 dpi dpToPx gives 126 px.
				View view = LayoutInflater.from(PushHistoryActivity.this).inflate(R.layout.popup_share_menu, null);
				final PopupWindow popupWindow;
				popupWindow = new PopupWindow(view,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				int[] locations = new int[2];
				buttonView.getLocationInWindow(locations);
				int left = locations[0];
				int top = locations[1];

				popupWindow.showAtLocation(buttonView, Gravity.NO_GRAVITY, left, top - (int) dpToPx(42));

				final LinearLayout kakaoTalkLayout = (LinearLayout) view.findViewById(R.id.kakao_talk_layout);
				final LinearLayout kakaoStoryLayout = (LinearLayout) view.findViewById(R.id.kakao_story_layout);
				final LinearLayout facebookLayout = (LinearLayout) view.findViewById(R.id.facebook_layout);
				final LinearLayout twitterLayout = (LinearLayout) view.findViewById(R.id.twitter_layout);
				final LinearLayout instagramLayout = (LinearLayout) view.findViewById(R.id.instagram_layout);

				// Each option is hidden when its AppConfig flag is exactly "false"; any other
				// value leaves it visible.
				if(AppConfig.params.get(AppConfig.useShareKaKey).equals("false"))
					kakaoTalkLayout.setVisibility(View.GONE);

				if(AppConfig.params.get(AppConfig.useShareFbKey).equals("false"))
					facebookLayout.setVisibility(View.GONE);

				if(AppConfig.params.get(AppConfig.useShareTwKey).equals("false"))
					twitterLayout.setVisibility(View.GONE);

				if(AppConfig.params.get(AppConfig.useShareKsKey).equals("false"))
					kakaoStoryLayout.setVisibility(View.GONE);

				// The image option also needs an image URL on the item, because that share first
				// saves the image.
				if(AppConfig.params.get(AppConfig.useShareInKey).equals("false") ||
						((PushItem) pushItems.get(position)).getImgUrl() == null || ((PushItem) pushItems.get(position)).getImgUrl().isEmpty())
					instagramLayout.setVisibility(View.GONE);

				// The first option also needs a non-empty javascript key, which shareItem passes
				// to the share page.
				if(AppConfig.params.get(AppConfig.kakaoJsKey).isEmpty())
					kakaoTalkLayout.setVisibility(View.GONE);

				// The integer passed to shareItem selects the target, as listed on its type
				// parameter.
				kakaoTalkLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						shareItem(position, 0);
					}
				});

				kakaoStoryLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						shareItem(position, 1);
					}
				});

				facebookLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						shareItem(position, 2);
					}
				});

				twitterLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						shareItem(position, 3);
					}
				});

				instagramLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						shareItem(position, 4);
					}
				});

			}

			@Override
			public void onDeleteClick(int position) {

				// Only items marked as benefit respond; for any other item the click does nothing.
				if(((PushItem) pushItems.get(position)).isBenefit()) {
					// Without a login (AppState loading flag false) a confirm dialog appears;
					// confirming sets the push-permission flag and closes the screen, and the
					// other button only dismisses it.
					if (!AppState.getInstance().isLoading()) {

						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								switch (v.getId()) {
									case R.id.Linear_two:
										AppUtil.dismissConfirmDialog();
										break;
									case R.id.Linear_ok:
										AppUtil.dismissConfirmDialog();
										AppState.getInstance().setPushPermission(true);
										finish();
										break;

								}
							}
						};

						String msg = AppUtil.getString(PushHistoryActivity.appContext, R.string.no_member_loadbenefit_msg);
						Dialog dlg = AppUtil
								.createConfirmDialog(PushHistoryActivity.appContext, msg,
										listener, true);
						dlg.show();

					} else {
						// MarkReadHandler reads arg1 as the database id and arg2 as the list
						// position, matching the two values passed to SecureRequestTask here.
						int mDatabaseId = ((PushItem) pushItems.get(position)).getDatabaseId();

						SecureRequestTask secureRequestTask = new SecureRequestTask(PushHistoryActivity.this, mDatabaseId, position);
						secureRequestTask.setHandler(new MarkReadHandler());
						secureRequestTask.execute(((PushItem) pushItems.get(position)).getCouponNum());

					}
				}
			}

			// Toggles one item and recomputes the header from the full count: none selected shows
			// cancel only, all selected sets allSelected, and a partial selection shows delete;
			// e.g. 2 of 3 selected gives allSelected false with delete visible.
			@Override
			public void onHideClick(int position) {
				((PushItem) pushItems.get(position)).setSelected(!((PushItem) pushItems.get(position)).isSelected());
				adapter.notifyDataSetChanged();
				int selected = 0;
				for (int i = 0; i < pushItems.size(); i++) {
					if (((PushItem) pushItems.get(i)).isSelected())
						selected++;
				}

				if (selected == 0) {
					allSelected = false;
					deleteButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
				} else if (selected == pushItems.size()) {
					allSelected = true;
					deleteButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.GONE);
				} else {
					allSelected = false;
					deleteButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.GONE);
				}

				if (allSelected) {
					((TextView) findViewById(R.id.select_all_button)).setText(R.string.push_deselect_all);
				} else {
					((TextView) findViewById(R.id.select_all_button)).setText(R.string.push_select_all);
				}
			}

		};

	}

	// Builds share text from the item at position and sends it to the target chosen by type: 0 and
	// 1 call javascript on the share page, 2 and 3 open ShareActivity with a share URL, and any
	// other value saves the image.
	private void shareItem(int position, int type/*0 : kakao, 1 : kakaostory, 2 : facebook, 3 : twitter, 4 : instagram*/){
		// template_etc differs from template only by a trailing newline; type 1 uses template and
		// type 3 uses template_etc.
		String template = ((PushItem) pushItems.get(position)).getTitle() + "\n" + ((PushItem) pushItems.get(position)).getMsg();
		String template_etc = ((PushItem) pushItems.get(position)).getTitle() + "\n" + ((PushItem) pushItems.get(position)).getMsg() + "\n";

		// msg carries an appended newline, and both msg and title are decoded below only when they
		// contain '&#'.
		String msg = ((PushItem) pushItems.get(position)).getMsg() + "\n";
		String title = ((PushItem) pushItems.get(position)).getTitle();

		if (msg.contains("&#")) {
			msg = HtmlDecoder.decode(msg);
		}

		if (title.contains("&#")) {
			title = HtmlDecoder.decode(title);
		}

		String loadUrl;

		// Without a link URL the share link falls back to the home page's m/ path.
		if (((PushItem) pushItems.get(position)).getLinkUrl() != null && !((PushItem) pushItems.get(position)).getLinkUrl().isEmpty())
			loadUrl = AppConfig.homeUrl + "m/" + ((PushItem) pushItems.get(position)).getLinkUrl();
		else
			loadUrl = AppConfig.homeUrl + "m/";

		if(type == 0) {
			String script = "";
			// With an image, sendToImg also receives the image URL, check flag and ctp; without
			// one, sendToText gets only text and links.
			if (((PushItem) pushItems.get(position)).getImgUrl() != null && !((PushItem) pushItems.get(position)).getImgUrl().isEmpty()) {
					AppUtil.log(AppUtil.LogLevel.ERROR, "msg :" + msg);
					AppUtil.log(AppUtil.LogLevel.ERROR, "title :" + title);

					String encodedMsg = msg;
					String encodedTitle = title;
					String detailUrl = "";
					String pushKeyUrl = "";

					// If encoding throws, the raw text is kept and only the two URLs are built in
					// the catch; detailUrl includes the m/ path while pushKeyUrl does not.
					try {
						encodedMsg = URLEncoder.encode(msg, "UTF-8");
						encodedTitle = URLEncoder.encode(title, "UTF-8");

						detailUrl = AppConfig.homeUrl + "m/" + ((PushItem) pushItems.get(position)).getLinkUrl();
						pushKeyUrl = AppConfig.homeUrl + ((PushItem) pushItems.get(position)).getLinkUrl();

					} catch (Exception e) {
						detailUrl = AppConfig.homeUrl + "m/" + ((PushItem) pushItems.get(position)).getLinkUrl();
						pushKeyUrl = AppConfig.homeUrl + ((PushItem) pushItems.get(position)).getLinkUrl();
					}

					// Every argument goes through jsString, so quotes and backslashes in the text
					// are escaped inside the javascript call.
					script = "javascript:sendToImg(" + jsString(AppConfig.params.get(AppConfig.kakaoJsKey)) + "," + jsString(encodedMsg) + "," +
							jsString(encodedTitle) + "," +
							jsString(((PushItem) pushItems.get(position)).getImgUrl()) + "," +
							jsString(((PushItem) pushItems.get(position)).getCheckYn()) + "," +
							jsString(((PushItem) pushItems.get(position)).getCtp()) + "," +
							jsString(detailUrl) + "," + jsString(pushKeyUrl) + ")";

			}

			else{
				String encodedMsg = msg;
				String encodedTitle = title;
				String detailUrl = "";
				String pushKeyUrl = "";

				try{
					encodedMsg = URLEncoder.encode(msg, "UTF-8");
					encodedTitle = URLEncoder.encode(title, "UTF-8");
					detailUrl = AppConfig.homeUrl + "m/" + ((PushItem) pushItems.get(position)).getLinkUrl() ;
					pushKeyUrl = AppConfig.homeUrl + ((PushItem) pushItems.get(position)).getLinkUrl();
				}
				catch(Exception e){
					detailUrl = AppConfig.homeUrl + "m/" + ((PushItem) pushItems.get(position)).getLinkUrl();
					pushKeyUrl = AppConfig.homeUrl + ((PushItem) pushItems.get(position)).getLinkUrl();
				}

				script = "javascript:sendToText(" + jsString(AppConfig.params.get(AppConfig.kakaoJsKey)) + "," + jsString(encodedMsg) + "," +
						jsString(encodedTitle) + "," + jsString(detailUrl) + "," + jsString(pushKeyUrl) + ")";

				AppUtil.log(AppUtil.LogLevel.ERROR, "js :" + script);
			}
			// jsCallback discards the returned value.
			AppUtil.evaluateJavascript(webView, script, jsCallback);
		}else if(type == 1){

			// For type 1 msg is re-read from the item, so it has neither the appended newline nor
			// the decoding; if encoding throws, msg reverts to the raw item text while any earlier
			// assignments stay encoded.
			try {
				template = URLEncoder.encode(template, "UTF-8");
				title = URLEncoder.encode(title, "UTF-8");
				msg = URLEncoder.encode(((PushItem) pushItems.get(position)).getMsg(), "UTF-8");
			} catch (Exception e) {
				msg = ((PushItem) pushItems.get(position)).getMsg();
			}

			String script = "javascript:send_kakao_story(" + jsString(loadUrl) + "," + jsString(template) + "," + jsString(title) + "," + jsString(msg) + "," +
					 jsString(((PushItem) pushItems.get(position)).getImgUrl()) + ")";
			AppUtil.evaluateJavascript(webView, script, jsCallback);

		}else if(type == 2){
			try {
				Intent intent = new Intent(PushHistoryActivity.this, ShareActivity.class);
				// The share link is URL-encoded once and placed in the sharer query.
				intent.putExtra("url", "https://www.facebook.com/sharer.php?u=" + URLEncoder.encode(loadUrl, "UTF-8"));
				startActivity(intent);
			} catch (Exception e) {
			}

		}else if(type == 3){

			try {
				String shareLink = "https://www.twitter.com/share?text=";
				// Text and link are each URL-encoded twice and joined with no separator; e.g. 'a
				// b' becomes 'a+b' and then 'a%2Bb'.
				shareLink += URLEncoder.encode(URLEncoder.encode(template_etc, "UTF-8"), "UTF-8");
				shareLink += URLEncoder.encode(URLEncoder.encode(loadUrl, "UTF-8"), "UTF-8");
				Intent intent = new Intent(PushHistoryActivity.this, ShareActivity.class);
				intent.putExtra("url", shareLink);
				startActivity(intent);
			} catch (Exception e) {
			}

		}else{
			// Any type above 3 downloads the image in the background, and sharing continues in
			// SaveImageTask.onPostExecute.
			new SaveImageTask().execute(((PushItem) pushItems.get(position)).getImgUrl());
		}
	}

	/*
	 * 값을 JavaScript 문자열 리터럴로 변환한다.
	 */
	private static String jsString(Object value) {
		// JSONObject.quote returns a double-quoted literal with quotes, backslashes and control
		// characters escaped, e.g. a"b becomes "a\"b"; a null value becomes the quoted text "null"
		// through String.valueOf.
		return JSONObject.quote(String.valueOf(value));
	}

	/*
	 * PopupWindow 위치 계산을 위해 dp 값을 px 값으로 변환한다.
	 */
	private float dpToPx(float dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// densityDpi / 160 is the dp-to-px scale, e.g. 320 dpi gives 2.0, so 42 dp becomes 84 px.
		float density = displayMetrics.densityDpi / 160f;

		return dp * density;
	}

	// Passed to every evaluateJavascript call in shareItem.
	private ValueCallback<String> jsCallback = new ValueCallback<String>() {
		@Override
		public void onReceiveValue(String value) {
			// 결과는 사용하지 않는다.
		}
	};
	
	// Gives all five title-bar buttons the same title typeface.
	private void applyTitleFont() {
		Typeface typeface = FontManager.getTypeface(this, FontManager.FontType.TITLE_FONT);
		
		this.editButton.setTypeface(typeface);
		this.selectAllButton.setTypeface(typeface);
		this.cancelButton.setTypeface(typeface);
		this.deleteButton.setTypeface(typeface);
		this.closeButton.setTypeface(typeface);
	}
	
	/**
	 * Edit 모드에 따라서 각 버튼들을 처리한다.<br>
	 *
	 * @param edit Edit 모드 여부
	 */
	private void setEditMode(boolean edit) {
		
		// The edit and close buttons swap places with select-all and cancel.
		int topButtonVisibility = edit ? View.GONE : View.VISIBLE;
		int editButtonVisibility = edit ? View.VISIBLE : View.GONE;
		
		this.editButton.setVisibility(topButtonVisibility);
		this.closeButton.setVisibility(topButtonVisibility);
		
		this.selectAllButton.setVisibility(editButtonVisibility);
		// Delete starts hidden in both modes and appears only once something is selected.
		this.deleteButton.setVisibility(View.GONE);
		this.cancelButton.setVisibility(editButtonVisibility);
		
		this.adapter.setEditMode(edit);
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * User-Agent 커스터마이징
	 */
	private void appendUserAgent() {
		// The suffix is appended only when the UA does not already end with the marker, so a
		// repeated call does not append it twice.
		String UA = this.webView.getSettings().getUserAgentString();

		AppUtil.log(AppUtil.LogLevel.ERROR, "User-Agent before: " + this.webView.getSettings().getUserAgentString());

		if ( ! UA.endsWith(";powerapp_build_20160615; vendorapp") ) {
			UA += ";" + getUserAgentSuffix() + ";powerapp_build_20160615; vendorapp";
			this.webView.getSettings().setUserAgentString(UA);
			AppUtil.log(AppUtil.LogLevel.ERROR, "User-Agent after: " + this.webView.getSettings().getUserAgentString());
		}else {
			AppUtil.log(AppUtil.LogLevel.ERROR, "User-Agent : " + this.webView.getSettings().getUserAgentString());
		}

	}

	// A page loads only when the last row is visible, the list is scrolling rather than idle, no
	// load is running, the table holds more rows than are loaded, and the last page was not empty.
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 화면의 마지막 아이템이 마지막이면 새로운 리스트를 가져온다.
		boolean lastItemVisibleFlag = (firstVisibleItem + visibleItemCount >= totalItemCount);
		// 스크롤 중이며, 마지막 화면을 보고 있다면 다음 아이템을 가져온다
		if (!loading && lastItemVisibleFlag && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && totalCount > pushItems.size() && hasMore) {
			// 아직 항목이 더 남았다

			page += 1;

			loadPage(page);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Stored for onScroll, which does not receive the scroll state itself.
		this.scrollState = scrollState;
	}

	// Fetches the logged-in user's values for placeholder filling, then starts
	// SyncPushHistoryTask.
	public class UpdateUserInfoTask extends AsyncTask<String, Void, String> {

		private String loginIdKey = "";

		public UpdateUserInfoTask(String loginIdKey){
			this.loginIdKey = loginIdKey;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;

			PrefStore prefStore = new PrefStore(appContext);
			// The stored user id is Base64-encoded before sending; Base64.DEFAULT also adds line
			// breaks to its output.
			String userId = Base64.encodeToString(prefStore.getString("PREF_USER_ID", "").getBytes(),
					Base64.DEFAULT);

			HttpRequester httpClient = new HttpRequester();
			String targetUrl = "https://" + AppConfig.params.get(AppConfig.serverKey) + ".vendor" +
					".example/list/API/powerapp_join.html";
			List list = new ArrayList();

			// Debug builds send a fixed admin id in place of AppConfig.appName; the other three
			// parameters are identical.
			if(AppConfig.debugFlag) {

				list.add(new BasicNameValuePair("admin_id", "demo"));
				list.add(new BasicNameValuePair("type", "update_user_info"));
				list.add(new BasicNameValuePair("user_id", userId));
				list.add(new BasicNameValuePair("login_id_key", loginIdKey));

			}else {

				list.add(new BasicNameValuePair("admin_id", AppConfig.appName));
				list.add(new BasicNameValuePair("type", "update_user_info"));
				list.add(new BasicNameValuePair("user_id", userId));
				list.add(new BasicNameValuePair("login_id_key", loginIdKey));

			}

			response = httpClient.request(targetUrl, 2, list);
			AppUtil.log(AppUtil.LogLevel.ERROR, response);
			String msg = "";

			if (response != null) {

				try {
					JSONObject resultJSONObject = new JSONObject(response);

					// getString throws when "msg" is absent, and the catch then skips all the user
					// values; otherwise each value is updated only if its key is present.
					msg = resultJSONObject.getString("msg");
					if(resultJSONObject.has("user_group"))
						userGroup = resultJSONObject.getString("user_group");
					if(resultJSONObject.has("user_reserve"))
						userReserve = resultJSONObject.getString("user_reserve");
					if(resultJSONObject.has("user_emoney"))
						userEmoney = resultJSONObject.getString("user_emoney");
					if(resultJSONObject.has("user_point"))
						userPoint = resultJSONObject.getString("user_point");
					if(resultJSONObject.has("user_coupon"))
						userCoupon = resultJSONObject.getString("user_coupon");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);


			// The sync starts whether or not the user-info request succeeded.
			SyncPushHistoryTask syncTask = new SyncPushHistoryTask();

			syncTask.execute();

			// The dialog shown by LoginCheckTask is dismissed here on the logged-in path.
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

		}

	}

	// Asks the home server whether the WebView's session is logged in and records the answer in
	// AppState and in prefs.
	public class LoginCheckTask extends AsyncTask<String, Void, String> {

			private String loginIdKey;
			private String loginId;

			@Override
			protected String doInBackground(String... params) {
				String response = null;
				HttpCookieClient httpClient = new HttpCookieClient();
				String uri = AppConfig.homeUrl + "m/userinfo_check.ajax.html";
				List list = new ArrayList();
				list.add(new BasicNameValuePair("action_type", "powerapp_login_chk"));

				// Sends the WebView's cookies for this URL, so the check follows the login session
				// of the web pages.
				String cookie= CookieManager.getInstance().getCookie(uri);
				response = httpClient.request(uri, 2, list, cookie);
				AppUtil.log(AppUtil.LogLevel.ERROR, response);
				// A body that fails to parse, including an empty one, is retried once against
				// homeUrlSecure in the catch.
				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);

						if (json.has("login_id_key")) {
							loginIdKey = json.getString("login_id_key");
						}

						if (json.has("login")) {
							loginId = json.getString("login");
						}

					} catch (JSONException e) {
						// 응답을 해석할 수 없으면 보조 주소로 다시 요청한다
						e.printStackTrace();
						httpClient = new HttpCookieClient();
						uri = AppConfig.homeUrlSecure + "m/userinfo_check.ajax.html";
						list = new ArrayList();
						list.add(new BasicNameValuePair("action_type", "powerapp_login_chk"));
						cookie= CookieManager.getInstance().getCookie(uri);
						response = httpClient.request(uri, 2, list, cookie);
						if (response != null) {
							try {
								JSONObject json = new JSONObject(response);

								if (json.has("login_id_key")) {
									loginIdKey = json.getString("login_id_key");
								}

								if (json.has("login")) {
									loginId = json.getString("login");
								}
							}catch(JSONException jsonException) {
								jsonException.printStackTrace();
							}
						}
					}
				}else if(response == null || response.isEmpty()){
					// 응답이 없으면 보조 주소로 다시 요청한다
					httpClient = new HttpCookieClient();
					// A null response is retried once the same way against homeUrlSecure; the
					// retry itself is not repeated.
					uri = AppConfig.homeUrlSecure + "m/userinfo_check.ajax.html";
					list = new ArrayList();
					list.add(new BasicNameValuePair("action_type", "powerapp_login_chk"));
					cookie= CookieManager.getInstance().getCookie(uri);
					response = httpClient.request(uri, 2, list, cookie);
					if (response != null) {
						try {
							JSONObject json = new JSONObject(response);

							if (json.has("login_id_key")) {
								loginIdKey = json.getString("login_id_key");
							}

							if (json.has("login")) {
								loginId = json.getString("login");
							}
						}catch(JSONException jsonException) {
							jsonException.printStackTrace();
						}
					}
				}

				// The result is carried in the loginIdKey and loginId fields rather than the
				// return value.
				return "";
			}

			@Override
			protected void onPostExecute(String data) {
				super.onPostExecute(data);
				PrefStore prefStore = new PrefStore(PushHistoryActivity.this);


				// Counts as logged out when either value is missing or login is "N"; the AppState
				// loading flag set here is the login state that loadPage and onDeleteClick read.
				if (loginIdKey == null || loginId == null || loginId.equals("N")) {

					AppUtil.log(AppUtil.LogLevel.ERROR, "" + loginId );
					AppState.getInstance().setLoading(false);
					prefStore.putString("PREF_AUTOLOGIN_VALUE", "N");
					// Logged out: the user-info request is skipped and the sync starts directly.
					SyncPushHistoryTask syncTask = new SyncPushHistoryTask();
					syncTask.execute();

					if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				} else {
					// Logged in: user values are fetched first, and UpdateUserInfoTask then starts
					// the sync.
					AppState.getInstance().setLoading(true);
					prefStore.putString("PREF_AUTOLOGIN_VALUE", "Y");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							asyncTask = new UpdateUserInfoTask(loginIdKey).execute();
						}
					});

				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shown before the network work; one of the later tasks dismisses it.
				if (!progressDialog.isShowing()) progressDialog.show();
			}
		}


	// Pulls change records from the push server, applies them to the local table, then starts
	// LoadBenefitListTask.
	private class SyncPushHistoryTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			// The helper is opened on the main thread before the background work and closed at the
			// end of doInBackground.
			dbHelper = new BookMarkDatabase(PushHistoryActivity.this);
			dbHelper.open();

		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			String encKey = AppUtil.getDeviceId(appContext);
			String keyPw = "YOUR_ENCRYPTION_KEY";
			// The device id is prefixed with "powerapp|" and encrypted into the keycode parameter.
			String keyCode = "powerapp|" + encKey;

			AppUtil
					.log(AppUtil.LogLevel.ERROR, "keyCode, before Encode " + keyCode);

			try {
				String encodedKeyCode = CryptoUtil.encrypt(keyCode, keyPw);

				AppUtil.log(AppUtil.LogLevel.ERROR, "keyCode, after Encode " + encodedKeyCode);

				HttpRequester httpClient = new HttpRequester();

				String url = "https://pushapp.vendor.example/api/push_history_edit.html";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("shop_id",
						AppConfig.appName));

				PrefStore prefstore = new PrefStore(appContext);
				// The first-sync time is stored only when absent, but the value read beforehand is
				// sent, so the very first sync sends an empty search_date and later syncs send the
				// stored time.
				String valueDate = prefstore.getString("PREF_INIT_PUSHHISTORY_TIME", "");

				if (valueDate.equals("")) {
					prefstore.putString("PREF_INIT_PUSHHISTORY_TIME", AppUtil.getCurrentTime
							("yyyy-MM-dd HH:mm:ss"));
				}

				params.add(new BasicNameValuePair("search_date", valueDate));

				params.add(new BasicNameValuePair("keycode", encodedKeyCode));

				String response = httpClient.request(url, 2, params);

				if (response != null) {

					JSONArray resultArray = new JSONArray(response);
					int length = resultArray.length();
					for (int i = 0; i < length; i++) {

						JSONObject jsonObj = (JSONObject) resultArray.get(i);

						if (jsonObj != null) {
							// All six fields are read with getString, which throws on a missing
							// one; the catch below then ends processing of the remaining entries.
							String chgType = jsonObj.getString("chg_type");

							String title = jsonObj.getString("title");
							String msg = jsonObj.getString("msg");
							String imgUrl = jsonObj.getString("img_url");
							String loadUrl = jsonObj.getString("link_url");

							String rKey = jsonObj.getString("rkey");

							// chg_type 1 inserts a new row, 2 sets the check status to N and 3
							// sets it to Y; an empty or any other type is skipped.
							if(chgType == null || chgType.isEmpty())
								continue;
							if (chgType.equals("1"))
								dbHelper.insertPush(msg, title, rKey, imgUrl, loadUrl);
							else if(chgType.equals("2")) {
								dbHelper.updateCheckStatus(rKey, "N");
							}else if(chgType.equals("3")) {
								dbHelper.updateCheckStatus(rKey, "Y");
							}
						}

					}
				}

			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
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
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Closed on both success and caught failure, since every caught exception falls
			// through to here.
			dbHelper.close();

			return null;
		}

		@Override
		protected void onPostExecute(Boolean params) {
			// Runs after every sync, whatever its outcome, so benefit loading and the list reload
			// always follow.
			new LoadBenefitListTask().execute();
		}
	}

	// Asks the server which stored pushes carry a benefit, fills benefitMap, then reloads the list
	// from page 0.
	private class LoadBenefitListTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {

			dbHelper = new BookMarkDatabase(PushHistoryActivity.this);
			dbHelper.open();
			// totalCount is refreshed here, and doInBackground reads this same cursor.
			cursor = dbHelper.queryAll();

			totalCount = cursor.getCount();
		}

		@Override
		protected Void doInBackground(Void... params) {

			List pushkeyList = new ArrayList();
			String pushKeys = "";
			while (cursor.moveToNext()) {
				String fullPushKey = cursor.getString(cursor.getColumnIndex("key"));
				AppUtil.log(AppUtil.LogLevel.ERROR, "key : " + fullPushKey);
				String pushKey = "";
				// Keys without '|' contribute an empty string, e.g. keys 'A|1', 'B', 'C|2' give
				// ',A,,C' before trimming.
				if(fullPushKey.contains("|")) {
					pushKey = fullPushKey.substring(0, fullPushKey.indexOf("|"));
				}

				pushkeyList.add(pushKey);
				pushKeys += "," + pushKey;

			}

			// Drops the leading comma, so ',A,,C' becomes 'A,,C'; an empty table leaves pushKeys
			// empty.
			if(pushKeys.length() > 1) {
				pushKeys = pushKeys.substring(1);
			}

			cursor.close();
			dbHelper.close();

			String likepUrl = AppConfig.homeUrl + "/list/API/powerapp_info.html";
			AppUtil.log(AppUtil.LogLevel.INFO, "pushBenefitTask url", likepUrl);
			AppUtil.log(AppUtil.LogLevel.INFO, "admin_id", AppConfig.appName);
			HttpRequester httpClient = new HttpRequester();
			List list = new ArrayList();

			list.add(new BasicNameValuePair("admin_id", AppConfig.appName));
			list.add(new BasicNameValuePair("type", "GET_PUSH_BENEFIT_LIST"));

			// The q parameter is appName, device id and "powerapp" joined by '|' and then
			// encrypted.
			String qParam = AppConfig.appName + "|" + AppUtil.getDeviceId(PushHistoryActivity.this) + "|powerapp";
			AppUtil.log(AppUtil.LogLevel.ERROR, "qParam : " + qParam);

			try {

					String appKeyPw = "YOUR_ENCRYPTION_KEY";
					qParam = CryptoUtil.encrypt(qParam, appKeyPw);

				AppUtil.log(AppUtil.LogLevel.ERROR, "qParam : " + qParam);
					list.add(new BasicNameValuePair("q", qParam));
					list.add(new BasicNameValuePair("push_list", pushKeys));
				AppUtil.log(AppUtil.LogLevel.ERROR, "push_list : " + pushKeys);

					String response = httpClient.request(likepUrl, 2, list);

					// A null response ends the task and leaves benefitMap as it was.
					if(response == null)
						return null;

					AppUtil.log(AppUtil.LogLevel.ERROR, "response : " + response);
					JSONObject jsonObject = new JSONObject(response);

					boolean result = jsonObject.getBoolean("result");
				// The map is replaced only after "result" has been read; with result false, null
				// data or empty data it stays empty.
				benefitMap = new HashMap();

				if(!result)
					return null;

				if(jsonObject.isNull("data") )
					return null;

				JSONObject dataObject = jsonObject.getJSONObject("data");

				if(dataObject.length() <= 0)
					return null;

				// Only keys present under data get an entry; getJSONObject throws for the rest,
				// the inner catch skips them, and loadPage treats a missing entry as no benefit.
				for (int i = 0; i < pushkeyList.size(); i++) {

					if(pushkeyList.get(i) == null || ((String) pushkeyList.get(i)).length() <= 0)
						continue;

					try {
						JSONObject benefitObject = dataObject.getJSONObject((String) pushkeyList.get(i));
						boolean isTrue = benefitObject.getBoolean("benefit");
						AppUtil.log(AppUtil.LogLevel.ERROR, "isTrue : " + isTrue);

						benefitMap.put((String) pushkeyList.get(i), isTrue);
					}catch (Exception e) {

					}
				}

			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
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
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Resets the page field first because loadFirstPage increments it for the second page.
			page = 0;
			loadFirstPage(page);

			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		}

	}

	// Created on the main thread in onDeleteClick, so handleMessage runs there and may update the
	// adapter.
	public class MarkReadHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is acted on; any other code leaves the row and item unchanged.
			if (msg.what == 0) {
				dbHelper = new BookMarkDatabase(PushHistoryActivity.this);
				dbHelper.open();
				AppUtil.log(AppUtil.LogLevel.ERROR, "mDatabaseId : " + msg.arg1 + " , Position:" + msg.arg2);
				// Marks the row read by database id and then clears the benefit flag of the item
				// at position arg2, so its delete action no longer responds.
				dbHelper.updateReadStatus(msg.arg1, "Y");
				dbHelper.close();
				((PushItem) pushItems.get(msg.arg2)).setBenefit(false);
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Downloads the image URL to external storage, then offers the file to the image-share app or
	// opens its market page.
	private class SaveImageTask extends AsyncTask<String, Void, Void>{

		/**
		 * Set in doInBackground and read in onPostExecute to rebuild the same file path.
		 */
		private String savedFileName;

		protected Void doInBackground(String... url) {
			String saveFolderName = Environment.getExternalStorageDirectory().toString() + saveFolder;
			File powerappFolder = new File(saveFolderName);

			if(!powerappFolder.exists())
				powerappFolder.mkdirs();

			Date currentDate = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
			String formattedDate = sdf.format(currentDate);
			// Named after the current time to the second, so two saves within one second write the
			// same file.
			savedFileName = formattedDate;

			String strImageURL = url[0];

			File file = new File(saveFolderName + "/" + savedFileName);

			boolean isSuccess = file.exists();

			String filePath = saveFolderName + "/" + savedFileName + ".jpg";

			InputStream in = null;
			OutputStream out = null;

			try {
				URL imageurl = new URL(strImageURL);
				HttpURLConnection urlConnection = (HttpURLConnection) imageurl.openConnection();
				int length = urlConnection.getContentLength();

				// getContentLength returns -1 when the length is unknown, so the buffer is never
				// smaller than 1024 bytes; the loop copies until read returns -1.
				byte[] imageData = new byte[Math.max(length, 1024)];

				in = urlConnection.getInputStream();

				File imageFile = new File(filePath);
				out = new FileOutputStream(imageFile);

				int size = in.read(imageData);
				while (size > 0) {
					out.write(imageData, 0, size);
					size = in.read(imageData);
				}
				in.close();
				out.close();
				urlConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			return null;
		}

		protected void onPostExecute(Void result){
			super.onPostExecute(result);

			String saveFolderName = Environment.getExternalStorageDirectory().toString() + saveFolder;
			File imageFile = new File(saveFolderName + "/" + savedFileName + ".jpg");
			// Nothing is shared when the file was never created.
			if (!imageFile.exists())
				return;

			// Asks the media scanner to index the new file.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(imageFile)));

			// The send intent is pinned to one package and launched on the first activity of that
			// package that matches.
			Intent instagram = new Intent(Intent.ACTION_SEND);
			instagram.setType("image/*");
			instagram.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			instagram.setPackage("com.instagram.android");

			PackageManager pm = getPackageManager();
			List<ResolveInfo> appsList = pm.queryIntentActivities(instagram, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo info : appsList) {
				if (info.activityInfo.packageName.startsWith("com.instagram.android")) {
					instagram.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					startActivity(instagram);
					return;
				}

			}

			// Reached only when no matching activity is installed, and opens the package's market
			// page instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
		}
	}
    
}
