/*
 * Shows saved bookmarks from BookMarkDatabase in a paged list, lets the user check and delete
 * them, and shares one through a hidden WebView page or through ShareActivity. onCreate binds the
 * views and builds the share popup listener in initViews. loadBookmarks then fills the bookmarks
 * list, which the BookMarkAdapter also holds. onScroll asks for the next page when the end of the
 * list comes into view, guarded by loading, pageOffset and totalCount. setEditMode swaps the
 * header buttons and tells the adapter, and every load ends by leaving edit mode. The WebView
 * loads m/share.html from AppConfig.homeUrl with an extended user agent and runs the script-based
 * shares.
 */
package com.quavalio.powerapp.chsbd.powerfolder;

import data.BookMarkDatabase;
import data.bookmark.BookMarkItem;

import app.common.AppConfig;
import app.common.AppUtil;
import app.common.CryptoUtil;
import app.common.FontManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.powerapp.chsbd.MainActivity;
import com.quavalio.powerapp.chsbd.R;
import com.quavalio.powerapp.chsbd.ShareActivity;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class BookMarkActivity extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Created in initViews and handed to the adapter when loadBookmarks first builds it, so
	 * initViews must run before the first load.
	 */
	private BookMarkAdapter.OnMoreClickListener listener;
	/**
	 * Built once, lazily, in loadBookmarks and null until then, so setEditMode and onClick assume
	 * a load has already happened.
	 */
	private BookMarkAdapter adapter;
	/**
	 * Replaced by a fresh helper on each load and kept so the delete branch of onClick can reopen
	 * it.
	 */
	private BookMarkDatabase dbHelper;
	private int loadedCount = 0;
	private ListView listView;
	/**
	 * Offset for the next page query. It is 10 after a reset that found rows and grows by 10 for
	 * each further page. onScroll only loads while it is positive and not beyond bookmarks.size().
	 */
	private int pageOffset = 0;
	private Context context;
	private Cursor cursor;
	/**
	 * Row count of the last page read, not a running total. onScroll sets it to 0 before loading,
	 * so a page with no rows leaves it at 0 and stops further paging.
	 */
	private int totalCount = 0;
	/**
	 * True while loadBookmarks runs, so scroll callbacks fired during a load do not start another
	 * one.
	 */
	private boolean loading;
	private boolean selectAllState = false;
	/**
	 * Same list instance the adapter is given, so items added or cleared here show after
	 * notifyDataSetChanged.
	 */
	private ArrayList bookmarks;
	private TextView selectAllButton;
	private TextView doneButton;
	private TextView deleteButton;
	private TextView editButton;
	private TextView titleLabel;
	private WebView webView;
	private ValueCallback shareCallback = new ValueCallback<String>() {
		@Override
		public void onReceiveValue(String result) {
			// the script result is not used
		}
	};

	/**
	 * Builds a share for one bookmark by type: types 0 and 1 run a script in webView, and types 2
	 * and 3 open ShareActivity with a prepared share URL. Titles go into scripts URL-encoded.
	 * URLEncoder output holds only letters, digits, '.', '-', '*', '_', '+' and '%', so it cannot
	 * close the single-quoted arguments. Image and page URLs go through jsEscape instead.
	 */
	private void share(BookMarkItem item, int type) {
		final String ShareMsg = item.getTitle();
		final String ShareMsg2 = item.getTitle() + "\n";
		String ShareMsg3 = item.getTitle() + "\n";
		final String ShareImg = item.getImageUrl();
		final String Shareurl = item.getUrl();

		AppUtil.log(AppUtil.LogLevel.ERROR, "mShareURL :" + Shareurl);
		AppUtil.log(AppUtil.LogLevel.ERROR, "mShareImg :" + ShareImg);

		String script = "";

		// Type 0 picks sendToImg when the bookmark has an image URL and sendToText otherwise. Both
		// pass the configured script key first, then the encoded title with a trailing newline,
		// then the encoded title alone.
		if (type == 0) {
			if (ShareImg != null && !ShareImg.isEmpty()) {
				String msgLink = ShareMsg3;
				try {
					msgLink = URLEncoder.encode(ShareMsg3, "UTF-8");
					ShareMsg3 = URLEncoder.encode(item.getTitle(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
					msgLink = ShareMsg3;
					ShareMsg3 = item.getTitle();
				}

				// Two fixed '200' arguments sit between the image URL and the page URL, and the
				// page URL is passed twice.
				script = "javascript:sendToImg('"
						+ AppConfig.params.get(AppConfig.kakaoJsKey) + "','"
						+ msgLink + "','" + ShareMsg3 + "','" + jsEscape(ShareImg)
						+ "','200','200','" + jsEscape(Shareurl) + "','" + jsEscape(Shareurl) + "')";
			}else{
				String msgLink = ShareMsg3;
				try {
					msgLink = URLEncoder.encode(ShareMsg3, "UTF-8");
					ShareMsg3 = URLEncoder.encode(item.getTitle(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
					msgLink = ShareMsg3;
					ShareMsg3 = item.getTitle();
				}

				script = "javascript:sendToText('"
						+ AppConfig.params.get(AppConfig.kakaoJsKey) + "','"
						+ msgLink + "','" + ShareMsg3 + "','" + jsEscape(Shareurl) + "','" + jsEscape(Shareurl) + "')";
			}
			AppUtil.evaluateJavascript(webView, script, shareCallback);
		} else if (type == 1) {
			// Type 1 passes the encoded title three times, as message, title and body, between the
			// page URL and the image URL.
			String msg = ShareMsg;
			String title = item.getTitle();
			String body = item.getTitle();

			try {
				msg = URLEncoder.encode(ShareMsg, "UTF-8");
				title = URLEncoder.encode(item.getTitle(), "UTF-8");
				body = URLEncoder.encode(item.getTitle(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				msg = ShareMsg;
				title = item.getTitle();
				body = item.getTitle();
			}
			script = "javascript:send_kakao_story('" + jsEscape(Shareurl) + "','" + msg
					+ "','" + title + "','" + body + "','" + jsEscape(ShareImg) + "')";
			AppUtil.evaluateJavascript(webView, script, shareCallback);
		} else if (type == 2) {
			// Type 2 wraps the encoded page URL in a Facebook sharer link, and ShareActivity
			// receives it under the "url" extra.
			try {
				String txt = "https://www.facebook.com/sharer.php?u="
						+ URLEncoder.encode(Shareurl, "UTF-8");
				Intent shareIntent = new Intent(context, ShareActivity.class);
				shareIntent.putExtra("url", txt);
				startActivity(shareIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type == 3) {
			// Type 3 encodes the title plus newline and the page URL twice each and appends them.
			// So a space becomes "+" and then "%2B", and a "%" becomes "%25".
			try {
				String txt = "https://www.twitter.com/share?text="
						+ URLEncoder.encode(
								URLEncoder.encode(ShareMsg2, "UTF-8"), "UTF-8")
						+ URLEncoder.encode(URLEncoder.encode(Shareurl,
								"UTF-8"), "UTF-8");

				Intent shareIntent = new Intent(context, ShareActivity.class);
				shareIntent.putExtra("url", txt);
				startActivity(shareIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Escapes a value for a quoted JavaScript string. Backslash and both quote marks get a leading
	 * backslash. Control characters, '<', '>' and the two Unicode line and paragraph separators
	 * become four-digit hex escapes. For example, in a'b<c the quote gains a backslash and '<'
	 * becomes a backslash, 'u' and 003c. Null returns the bare text null, which sits between the
	 * scripts' quotes and so reaches the page as the string "null".
	 */
	private static String jsEscape(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028'
					|| c == '\u2029') {
				// %04x gives lowercase hex padded to four digits, so a tab (9) becomes a
				// backslash, 'u' and 0009.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Scales by densityDpi over the 160 dpi default. At 480 dpi, 42 dp gives 42 * 3 = 126 px.
	 */
	private float dpToPx(float dp) {
		return dp
				* ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Binds the header and list views, loads the share page into webView and builds the share
	 * popup listener. applyFonts, setEditMode and loadBookmarks need the view fields it sets.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.bookmark_popup_text)).setText(AppUtil
				.getString(context, R.string.bookmark_intro_edit));
		((TextView) findViewById(R.id.empty_text)).setText(AppUtil.getString(
				context, R.string.bookmark_intro));
		listView = ((ListView) findViewById(R.id.bookmark_listview));
		listView.setOnScrollListener(this);
		doneButton = ((TextView) findViewById(R.id.bookmark_done));
		doneButton.setOnClickListener(this);
		selectAllButton = ((TextView) findViewById(R.id.bookmark_select_all));
		selectAllButton.setOnClickListener(this);
		titleLabel = ((TextView) findViewById(R.id.bookmark_title));
		titleLabel.setOnClickListener(this);
		editButton = ((TextView) findViewById(R.id.bookmark_edit));
		editButton.setOnClickListener(this);
		deleteButton = ((TextView) findViewById(R.id.bookmark_delete));
		deleteButton.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webView1);
		// The user agent is extended before the first loadUrl, so the share page request already
		// carries it.
		appendUserAgent();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// An intent: URL that carries an "#Intent;" section is parsed, and its data URI is
				// opened with ACTION_VIEW. Without that section, false lets the WebView handle the
				// URL itself.
				if (url.startsWith("intent:")) {
					int intent_index_st = url.indexOf("#Intent;");
					if (intent_index_st < 0) {
						return false;
					}
					Intent intent = null;
					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()));
					} catch (ActivityNotFoundException e) {
						// When no app handles the data URI, the store page of the intent's package
						// opens instead.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + intent.getPackage())));
					} catch (URISyntaxException e) {
						return false;
					}
					return true;
				}

				// 도메인 처리
				try {
					// Any URL not containing homeUrl opens in an external app. True is returned
					// either way, so the WebView itself never follows a link, same-site ones
					// included.
					if (url.indexOf(AppConfig.homeUrl) == -1) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
					return true;

				} catch (Exception e) {
					// If starting the external view throws, these two scheme prefixes fall back to
					// their store pages, and any other URL is left to the WebView.
					if (url.startsWith("kakaolink")) {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.kakao.talk"));
						startActivity(i);
						return true;
					} else if (url.startsWith("kakaostory")) {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.kakao.story"));
						startActivity(i);
						return true;
					} else {
						return false;
					}
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(AppConfig.homeUrl + "m/share.html");

		listener = new BookMarkAdapter.OnMoreClickListener() {
			@Override
			public void onMoreClick(final BookMarkItem item, View view) {
				View popupView = LayoutInflater.from(context).inflate(
						R.layout.dialog_share, null);
				// create the popup window
				PopupWindow popupWindow = new PopupWindow(popupView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						true);
				popupWindow.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));

				// The popup is placed at the button's window position, lifted by 42 dp so it sits
				// above the button.
				int[] location = new int[2];
				view.getLocationInWindow(location);
				int x = location[0];
				int y = location[1];
				int shareHeight = (int) dpToPx(42);

				popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y - shareHeight);

				LinearLayout shareKakao = (LinearLayout) popupView
						.findViewById(R.id.btn_front);
				LinearLayout shareKakaoStory = (LinearLayout) popupView
						.findViewById(R.id.btn_scrap);
				LinearLayout shareFacebook = (LinearLayout) popupView
						.findViewById(R.id.btn_link);
				LinearLayout shareTwitter = (LinearLayout) popupView
						.findViewById(R.id.btn_messenger);
				LinearLayout shareInstagram = (LinearLayout) popupView
						.findViewById(R.id.btn_insta);

				// Each share button is hidden when its config flag is the string "false". The
				// btn_front button is also hidden when the script key is empty, since share type 0
				// passes that key to the page.
				if (AppConfig.params.get(AppConfig.useShareKaKey).equals(
						"false")) {
					shareKakao.setVisibility(View.GONE);
				}
				if (AppConfig.params.get(AppConfig.useShareFbKey).equals(
						"false")) {
					shareFacebook.setVisibility(View.GONE);
				}
				if (AppConfig.params.get(AppConfig.useShareTwKey).equals(
						"false")) {
					shareTwitter.setVisibility(View.GONE);
				}
				if (AppConfig.params.get(AppConfig.useShareKsKey).equals(
						"false")) {
					shareKakaoStory.setVisibility(View.GONE);
				}
				if (AppConfig.params.get(AppConfig.useShareInKey).equals(
						"false")) {
					shareInstagram.setVisibility(View.GONE);
				}
				if (AppConfig.params.get(AppConfig.kakaoJsKey).isEmpty()) {
					shareKakao.setVisibility(View.GONE);
				}

				// The buttons map to share types 0 to 4 in the order they appear here.
				shareKakao.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 0);
					}
				});

				shareKakaoStory.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 1);
					}
				});

				shareFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 2);
					}
				});

				shareTwitter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 3);
					}
				});

				shareInstagram.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share(item, 4);
					}
				});
			}
		};
	}

	/**
	 * Returns the device id encrypted by CryptoUtil with "PowerApp_" in front. If encryption
	 * throws any of the listed exceptions, the result stays empty and gets no prefix. Line breaks
	 * are stripped so the value fits in a single user-agent line.
	 */
	private String getAgentSuffix() {
		String encryptedDeviceKey = "";
		try {
			encryptedDeviceKey = CryptoUtil.encrypt(
					AppUtil.getDeviceId(this),
					"YOUR_ENCRYPTION_KEY");
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (NoSuchPaddingException e1) {
			e1.printStackTrace();
		} catch (InvalidAlgorithmParameterException e1) {
			e1.printStackTrace();
		} catch (IllegalBlockSizeException e1) {
			e1.printStackTrace();
		} catch (BadPaddingException e1) {
			e1.printStackTrace();
		}
		if (!encryptedDeviceKey.isEmpty()) {
			encryptedDeviceKey = "PowerApp" + "_" + encryptedDeviceKey;
		}
		encryptedDeviceKey = encryptedDeviceKey.replace("\n", "");

		return encryptedDeviceKey;
	}

	/**
	 * Applies the title font to the header buttons, whose fields initViews must already have set.
	 */
	private void applyFonts() {
		Typeface typeface = FontManager.getTypeface(context,
				FontManager.FontType.TITLE_FONT);
		doneButton.setTypeface(typeface);
		selectAllButton.setTypeface(typeface);
		editButton.setTypeface(typeface);
		titleLabel.setTypeface(typeface);
		deleteButton.setTypeface(typeface);
	}

	/**
	 * True hides doneButton and deleteButton and shows selectAllButton, titleLabel and editButton,
	 * and false does the reverse. The adapter's flag is set and then the list redraws, because the
	 * adapter's setter does not notify.
	 */
	private void setEditMode(boolean mode) {
		int normalControlsVisibility = View.VISIBLE;
		if (mode) {
			normalControlsVisibility = View.GONE;
		}
		int editControlsVisibility = View.VISIBLE;
		if (!mode) {
			editControlsVisibility = View.GONE;
		}
		doneButton.setVisibility(normalControlsVisibility);
		deleteButton.setVisibility(normalControlsVisibility);
		selectAllButton.setVisibility(editControlsVisibility);
		titleLabel.setVisibility(editControlsVisibility);
		editButton.setVisibility(editControlsVisibility);
		adapter.setEditMode(mode);
		adapter.notifyDataSetChanged();
	}
    /**
     * Appends the encrypted device suffix and a fixed build and app marker to the WebView user
     * agent. If the agent already ends with that marker it is left alone, so a second call adds
     * nothing.
     */
    private void appendUserAgent() {
        String userAgent = webView.getSettings().getUserAgentString();
        
        AppUtil.log(AppUtil.LogLevel.ERROR,
                "User-Agent before: " + webView.getSettings().getUserAgentString());
        if (userAgent.endsWith(";powerapp_build_20160615; storefrontapp")) {
            AppUtil.log(AppUtil.LogLevel.ERROR,
                    "User-Agent : " + webView.getSettings().getUserAgentString());
            return;
        }
		userAgent += ";" + getAgentSuffix() + ";powerapp_build_20160615; storefrontapp";
		webView.getSettings().setUserAgentString(userAgent);
        AppUtil.log(AppUtil.LogLevel.ERROR,
                "User-Agent after: " + webView.getSettings().getUserAgentString());
	}

	/**
	 * Loads the URL in MainActivity's static webView and closes this screen.
	 */
	public void openInMainWebView(String url) {
		MainActivity.webView.loadUrl(url);
		finish();
	}

	/**
	 * Reads one page at the given offset and appends it to bookmarks. reset clears the list first,
	 * but only when the page has rows; a reset that finds no rows empties the list and shows the
	 * empty text instead. If a page returns fewer than 10 rows, pageOffset passes bookmarks.size()
	 * and onScroll stops asking. For example, 10 rows and then 3 leave pageOffset at 20 against a
	 * size of 13.
	 */
	public void loadBookmarks(int pageOffset, boolean reset) {
		loading = true;

		// The adapter is created on the first call only, and later calls reuse the same list, so
		// the activity and the adapter share it.
		if (adapter == null) {
			bookmarks = new ArrayList();
			adapter = new BookMarkAdapter(context, bookmarks, listener);
			listView.setAdapter(adapter);
		}

		// A new helper is opened on each call and closed at the end, and onClick's delete branch
		// reuses the last one.
		dbHelper = new BookMarkDatabase(this);
		dbHelper.open();
		cursor = dbHelper.queryBookmarks(pageOffset);

		int count = cursor.getCount();

		if (count != 0) {
			if (reset) {
				// The pageOffset parameter shadows this field. The query above already used the
				// parameter, and the field is reset here so the += 10 below leaves it at 10.
				this.pageOffset = 0;

				if (bookmarks != null && bookmarks.size() > 0) {
					bookmarks.clear();
				}
			}
			findViewById(R.id.empty_text).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			while (cursor.moveToNext()) {
				BookMarkItem item = new BookMarkItem();

				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String title = cursor.getString(cursor
						.getColumnIndex("bookmark_title"));
				String url = cursor.getString(cursor
						.getColumnIndex("bookmark_url"));
				String img = cursor.getString(cursor.getColumnIndex("bookmark_imgurl"));

				item.setId(id);
				item.setTitle(title);
				item.setUrl(url);
                item.setImageUrl(img);

				bookmarks.add(item);
			}

			this.loadedCount += count;
			adapter.setItems(bookmarks);

			// onScroll treats 0 here as no more pages.
			totalCount = count;
			this.pageOffset += 10;
		} else if (reset) {
			bookmarks.clear();
			adapter.setItems(bookmarks);
			listView.setVisibility(View.GONE);
			findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
		}
		cursor.close();
		dbHelper.close();

		// Each load ends by leaving edit mode and unchecking every item through the edit button's
		// click handler, page loads from scrolling included.
		editButton.performClick();
		loading = false;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		switch (id) {
		// bookmark_done enters edit mode only when at least one bookmark is loaded; otherwise a
		// toast shows the intro text.
		case R.id.bookmark_done:
			if (bookmarks != null && bookmarks.size() != 0) {
				setEditMode(true);
			} else {
				Toast.makeText(context,
						AppUtil.getString(context, R.string.bookmark_intro),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bookmark_edit:
			setEditMode(false);
			// Set to true so the select-all click below flips it to false, which unchecks every
			// item and shows the unchecked icon.
			selectAllState = true;
			selectAllButton.performClick();
			break;
		// bookmark_title deletes every checked bookmark by id, reports the count in a toast and
		// reloads from the start. With none checked it only shows a toast.
		case R.id.bookmark_title:
			ArrayList<Integer> ids = new ArrayList<Integer>();
			int count = bookmarks.size();

			for (int i = 0; i < count; i++) {
				BookMarkItem item = (BookMarkItem) bookmarks.get(i);

				if (item.isChecked()) {
					ids.add(item.getId());
				}
			}

			int size = ids.size();

			if (size == 0) {
				Toast.makeText(context,
						AppUtil.getString(context, R.string.bookmark_item1),
						Toast.LENGTH_SHORT).show();
			} else {
				// Reopens the helper from the last load, so a load must have run before this
				// branch.
				dbHelper.open();

				for (int i = 0; i < size; i++) {
					int bookmarkId = ids.get(i);
					dbHelper.deleteBookmark(bookmarkId);
				}

				dbHelper.close();
				Toast.makeText(
						context,
						size
								+ AppUtil.getString(context,
										R.string.bookmark_item2),
						Toast.LENGTH_SHORT).show();
				loadBookmarks(0, true);
			}
			break;
		// Flips the state, updates the icon and applies the new state to every loaded item.
		case R.id.bookmark_select_all:
			selectAllState = !selectAllState;

			if (selectAllState) {
				((TextView) findViewById(R.id.bookmark_select_all)).setText(R.string.ico_checked);
			} else {
				((TextView) findViewById(R.id.bookmark_select_all)).setText(R.string.ico_unchecked);
			}
			for (int i = 0; i < bookmarks.size(); i++) {
				((BookMarkItem) bookmarks.get(i)).setChecked(selectAllState);
			}

			adapter.notifyDataSetChanged();
			break;

		// bookmark_delete closes the screen.
		case R.id.bookmark_delete:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up views, and initViews must run before
		// loadBookmarks so the adapter gets a non-null listener.
		setContentView(R.layout.activity_bookmark);
		context = this;
		initViews();
		applyFonts();
		loadBookmarks(0, true);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible: with 10 items, 6 visible and the first at index 4,
		// 10 - 6 = 4 meets the test. The inner checks need a prior page with rows and an offset no
		// further than the loaded count.
		if (!loading && totalItemCount != 0
				&& totalItemCount - visibleItemCount <= firstVisibleItem) {
			if (bookmarks != null && pageOffset <= bookmarks.size()
					&& pageOffset > 0 && totalCount > 0) {
				// Cleared before loading so repeated scroll events cannot request the same page
				// twice; the load sets it again if rows come back.
				totalCount = 0;
				loadBookmarks(pageOffset, false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
