/*
 * Turns a list of push messages into list rows and routes each row's clicks. For each row, getView
 * hands the work to bindView, which reuses a ViewHolder, shows or hides the row's buttons from the
 * item's coupon number, flags, preferences and share settings, and turns message URLs into links.
 * An image of unknown size is first loaded off-screen, and its width is stored back into the item.
 * notifyDataSetChanged then makes the row rebind into the small-image or large-image branch.
 * Delete, hide and share clicks go to the PushActionListener, while link and login clicks switch
 * to the tab given by setTabView and load a page in the shared WebView, so setTabView must be
 * called before any such click.
 */
package com.quavalio.powerapp.chsbd.adapter;

import data.DbAdapter;
import data.MapLocation;
import data.PushItem;

import app.common.AppConfig;
import app.common.AppUtil;
import app.common.AppState;
import app.common.FontManager;
import app.common.PrefStore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavalio.powerapp.chsbd.CommonWebView;
import com.quavalio.powerapp.chsbd.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class PushAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * The caller's list is held by reference, not copied. Image callbacks write measured sizes and
     * cleared URLs back into its items.
     */
    private ArrayList<PushItem> items;
    private Context context;
    /**
     * Set only through setTabView. Every link, image, coupon and login click calls performClick on
     * it before loading a URL.
     */
    private TextView tabView;

    /**
     * Read at bind time for toggle visibility and again inside click handlers, so a change takes
     * effect on clicks right away but on row layout only after the next bind.
     */
    private boolean editMode;
    private PushActionListener listener;

    /**
     * Caches the row's child views on the row through setTag, so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView titleText;
        TextView contentText;
        TextView dateText;
        TextView ignoreButton;
        TextView couponButton;
        ImageView smallImage;
        ImageView largeImage;

        TextView toggleButton;
        LinearLayout imageLayout;
        ProgressBar progressBar;

        TextView mapButton;
        TextView loginButton;
        ImageView closeImage;
    }

    public PushAdapter(Context mContext, ArrayList<PushItem> mItems,
                       PushActionListener mListener) {
        this.inflater = LayoutInflater.from(mContext);
        this.items = mItems;
        AppUtil.initApp(mContext);
        this.context = mContext;

        this.listener = mListener;
    }

    @Override
    public int getCount() {
        // One row per item in the shared list, so removing or adding items must be followed by
        // notifyDataSetChanged.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are built from position and the items list directly, so nothing here depends on
        // this returning an item.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Finds http and https URLs with a regex, whose character class also admits the two escaped
     * Unicode ranges. The empty scheme prefix passed to Linkify leaves matched text as the URL.
     * Each resulting URLSpan is then replaced by one whose click switches to tabView and loads the
     * URL in the shared WebView instead of opening an outside browser.
     */
    private Spannable linkifyText(String summaryHtmlStr) {
        Spannable s = new SpannableStringBuilder(summaryHtmlStr);
        Linkify.addLinks(
                s,
                Pattern.compile("(https?)://[-a-zA-Z\u3131-\u314E\uAC00-\uD7A30-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"),
                "");
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

        for (URLSpan span : spans) {
            final String url = span.getURL();
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // A span without a position cannot be rebuilt, and break ends the loop there, leaving
            // any later spans as plain URLSpans.
            if (start < 0 || end < 0) {
                break;
            }
            // The old span must be removed first, or both spans would sit on the same range and
            // both would respond to a click.
            s.removeSpan(span);
            span = new URLSpan(url) {
                @Override
                public void onClick(View widget) {
                    tabView.performClick();
                    AppState.getInstance().getWebView().loadUrl(url);
                }
            };
            s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    // create a new ViewHolder to hold references to the individual views
    private View bindView(final int position, View convertView, ViewGroup parent) {
        // The image callbacks below read the holder of the row that started the load.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing null as parent inflates the row without layout params from the list.
            convertView = inflater.inflate(R.layout.row_push_item, null);
            convertView.setTag(holder);

            holder.titleText = (TextView) convertView.findViewById(R.id.message);
            holder.contentText = (TextView) convertView.findViewById(R.id.contentText);

            holder.dateText = (TextView) convertView.findViewById(R.id.date);
            holder.smallImage = (ImageView) convertView.findViewById(R.id.smallImage);
            holder.largeImage = (ImageView) convertView.findViewById(R.id.largeImage);

            holder.ignoreButton = (TextView) convertView.findViewById(R.id.ignore);
            holder.couponButton = (TextView) convertView.findViewById(R.id.coupon);
            holder.toggleButton = (TextView) convertView.findViewById(R.id.toggle);
            holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.imageLayout);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            // The title typeface is set only when a row is first built, because a recycled row
            // keeps its typeface.
            Typeface t = FontManager.getTypeface(context, FontManager.FontType.TITLE_FONT);
            holder.toggleButton.setTypeface(t);

            holder.mapButton = (TextView) convertView.findViewById(R.id.map);
            holder.loginButton = (TextView) convertView.findViewById(R.id.login);
            holder.closeImage = (ImageView) convertView.findViewById(R.id.closeImage);

            // Button labels are fixed per row, except loginButton, which is relabelled later for
            // login notices.
            holder.ignoreButton.setText(AppUtil.getString(context, R.string.push_ignore));
            holder.couponButton.setText(AppUtil.getString(context, R.string.coupon));
            holder.mapButton.setText(AppUtil.getString(context, R.string.map));
            holder.loginButton.setText(AppUtil.getString(context, R.string.login));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // A non-numeric coupon number such as "location" throws here and skips this whole
            // block. closeImage and ignoreButton then keep the visibility they had before the
            // block. For example, couponNum "3" with checkYn "N" shows both, while "0" hides both.
            if (Integer.parseInt(items.get(position).getCouponNum()) <= 0) {
                holder.closeImage.setVisibility(View.GONE);
                holder.ignoreButton.setVisibility(View.GONE);
            } else {
                holder.closeImage.setVisibility(View.VISIBLE);
                holder.ignoreButton.setVisibility(View.VISIBLE);
                // getCheckYn() must be non-null whenever the coupon number is positive.
                if (items.get(position).getCheckYn().equals("Y")) {
                    holder.ignoreButton.setVisibility(View.GONE);
                }
            }

            // A ctp of "Y" hides the share image even when the coupon number is positive.
            if(items.get(position).getCtp()!=null&&!items.get(position).getCtp().isEmpty()&&items.get(position).getCtp().equals("Y")){
                holder.closeImage.setVisibility(View.GONE);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // These checks run after the try block, so they hide ignoreButton even when the number
        // parse failed. In the end ignoreButton is visible only for a positive coupon number,
        // checkYn not "Y", and a benefit item.
        if(items.get(position).getCouponNum().equals("location")){
            holder.ignoreButton.setVisibility(View.GONE);
        }

        if(!items.get(position).isBenefit()){
            holder.ignoreButton.setVisibility(View.GONE);
        }
        if (editMode) {
            holder.toggleButton.setVisibility(View.VISIBLE);
        } else {
            holder.toggleButton.setVisibility(View.GONE);
        }

        // Visible only in edit mode, but the label is set on every bind so a recycled row never
        // shows another item's state.
        if (items.get(position).isSelected()) {
            holder.toggleButton.setText(R.string.push_prefer);
        } else {
            holder.toggleButton.setText(R.string.push_not_prefer);
        }

        boolean showLink = (items.get(position).getLinkUrl() != null && !items
                .get(position).getLinkUrl().isEmpty());
        if (showLink) {
            holder.couponButton.setVisibility(View.VISIBLE);
        } else {
            holder.couponButton.setVisibility(View.GONE);
        }

        PrefStore pref = new PrefStore(context);
        // With alarms off (the default "N") and a popup coupon number stored, the row whose coupon
        // number matches it loses its coupon button even when it has a link.
        String alim_couponno =  pref.getString("ALIM_ON_ALERTPOPUP_COUPONNUM", null);
        String pref_alim_on =  pref.getString("PREF_ALIM_VALUE", "N");

        if(pref_alim_on.equals("N") && alim_couponno!=null){
            if(items.get(position).getCouponNum()!=null &&
                    items.get(position).getCouponNum().equals(alim_couponno))
                holder.couponButton.setVisibility(View.GONE);
        }

        // The summary is parsed as HTML here. For location items it is overwritten further down
        // with the raw string.
        holder.contentText.setText(Html.fromHtml(items.get(position).getSummaryHtml(), Html.FROM_HTML_MODE_LEGACY));

        String messageForPush = items.get(position).getMsg();

        // for displaying whole lines
        StringBuilder messageWithNewline = new StringBuilder();
        // Each line gets a trailing "<br>" so the HTML parse below keeps line breaks. For example,
        // "a\nb" becomes "a<br>b<br>", then "a<br>b" after the last four characters are cut.
        // Math.max keeps an empty message at an empty string.
        Scanner linescan = new Scanner(messageForPush);
        String line;
        while (linescan.hasNextLine()) {
            line = linescan.nextLine();
            messageWithNewline.append(line).append("<br>");
        }

        String tempMessage = messageWithNewline.toString();

        // remove last <br>
        tempMessage = tempMessage.substring(0, Math.max(0, tempMessage.length() - 4));
        Spanned spannedTemp = Html.fromHtml(tempMessage,
                Html.FROM_HTML_MODE_COMPACT);
        // toString drops the HTML styling and keeps only text and breaks, so the only spans on the
        // title are the links added by linkifyText.
        Spannable s = linkifyText(spannedTemp.toString());

        holder.titleText.setText(s);
        // LinkMovementMethod is what lets clicks on the URL spans reach their onClick.
        holder.titleText.setMovementMethod(LinkMovementMethod.getInstance());

        holder.dateText.setText(items.get(position).getTitle());

        // All image views start hidden on every bind, because a recycled row may still show the
        // previous item's image.
        holder.smallImage.setVisibility(View.GONE);
        holder.largeImage.setVisibility(View.GONE);

        holder.imageLayout.setVisibility(View.GONE);

        if (items.get(position).getImgUrl() != null && !items.get(position).getImgUrl().isEmpty()) {
            // INVISIBLE keeps the views in the layout while the branch below decides which one to
            // show.
            holder.smallImage.setVisibility(View.INVISIBLE);
            holder.largeImage.setVisibility(View.INVISIBLE);
            // Width 0 means the image has not been measured yet. loadImage fetches it with no
            // target view, and each callback posts to imageLayout so the view changes run on the
            // UI thread.
            if (items.get(position).getImageWidth() == 0) {
                ImageLoader.getInstance().loadImage(items.get(position).getImgUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                        holder.imageLayout.post(new Runnable() {

                            @Override
                            public void run() {
                                holder.imageLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1,
                                                FailReason arg2) {
                        // Clearing the URL makes later binds skip the image block for this item,
                        // so a failed image is not retried by the adapter.
                        holder.imageLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.smallImage.setVisibility(View.GONE);
                                holder.largeImage.setVisibility(View.GONE);
                                holder.imageLayout.setVisibility(View.GONE);
                                items.get(position).setImgUrl("");
                                notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1,
                                                  final Bitmap arg2) {
                        holder.imageLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.imageLayout.setVisibility(View.GONE);
                                // Storing the size and rebinding sends this item to one of the
                                // display branches below. A width of 0 would bring it back to this
                                // load branch, which is why notifyDataSetChanged is called only
                                // for a positive width.
                                items.get(position).setImageWidth(arg2.getWidth());
                                items.get(position).setImageHeight(arg2.getHeight());

                                if (arg2.getWidth() > 0) {
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {
                        holder.imageLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.imageLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            } else if (items.get(position).getImageWidth() < 640) {
                holder.largeImage.setVisibility(View.VISIBLE);
                holder.smallImage.setVisibility(View.GONE);

                ImageLoader.getInstance().displayImage(items.get(position).getImgUrl(),
                        holder.largeImage, AppUtil.getImageOptions());
            } else {
                holder.largeImage.setVisibility(View.GONE);
                holder.smallImage.setVisibility(View.VISIBLE);

                ImageLoader.getInstance().displayImage(items.get(position).getImgUrl(),
                        holder.smallImage, AppUtil.getImageOptions());
            }
        }

        if (items.get(position).getCouponNum().equals("location")) {
            holder.mapButton.setVisibility(View.VISIBLE);
            // The database is opened and closed around a single lookup on every bind of a location
            // row. The location found is captured for the map click below.
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            final MapLocation location = dbAdapter.getLocation(items.get(position).getLocationKey());
            dbAdapter.close();

            // This replaces the parsed HTML set earlier with the raw summary string.
            holder.contentText.setText(items.get(position).getSummaryHtml());

            holder.mapButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the map screen as a separate activity with the location's coordinates
                    // and title as extras, instead of loading it in the shared WebView.
                    Intent intent = new Intent(context,
                            CommonWebView.class);
                    intent.putExtra("isAd", false);
                    intent.putExtra("isMap", true);
                    intent.putExtra("mUrl", "http://pushapp.example/api/map.html");
                    intent.putExtra("latitude", location.latitude);
                    intent.putExtra("longitude", location.longitude);
                    intent.putExtra("mTitle", location.title);
                    context.startActivity(intent);
                }
            });
        } else {
            holder.mapButton.setVisibility(View.GONE);
        }

        // Listeners are reattached on every bind because recycled views change position.
        holder.largeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the target URL at error level on every click, even when the click is
                // ignored in edit mode or for a row without a link.
                AppUtil.log(AppUtil.LogLevel.ERROR, "LoadUrl :" + AppConfig.homeUrl + "m/"
                        + items.get(position).getLinkUrl());
                // showLink is captured from this bind, and editMode is read when the click
                // happens.
                if (!editMode && showLink) {
                    tabView.performClick();
                    if (items.get(position).getLinkUrl()
                            .contains("youtube.com/watch")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(items.get(position).getLinkUrl()));
                        intent.setPackage("com.google.android.youtube");
                        context.startActivity(intent);
                    } else {
                        AppState.getInstance().getWebView()
                                .loadUrl(AppConfig.homeUrl + "m/"
                                        + items.get(position).getLinkUrl());
                    }
                }
            }
        });

        // Same click behaviour as largeImage, so the same link opens whichever of the two image
        // views this row shows.
        holder.smallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.log(AppUtil.LogLevel.ERROR, "LoadUrl :" + AppConfig.homeUrl + "m/"
                        + items.get(position).getLinkUrl());
                if (!editMode && showLink) {
                    tabView.performClick();
                    if (items.get(position).getLinkUrl()
                            .contains("youtube.com/watch")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(items.get(position).getLinkUrl()));
                        intent.setPackage("com.google.android.youtube");
                        context.startActivity(intent);
                    } else {
                        AppState.getInstance().getWebView()
                                .loadUrl(AppConfig.homeUrl + "m/"
                                        + items.get(position).getLinkUrl());
                    }
                }
            }
        });

        holder.couponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.log(AppUtil.LogLevel.ERROR, "LoadUrl :" + AppConfig.homeUrl + "m/"
                        + items.get(position).getLinkUrl());
                // Unlike the image clicks, the coupon button always loads the link under homeUrl
                // and has no video-app branch.
                if (!editMode && showLink) {
                    tabView.performClick();
                    AppState.getInstance().getWebView()
                            .loadUrl(AppConfig.homeUrl + "m/"
                                    + items.get(position).getLinkUrl());
                }
            }
        });

        holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode) {
                    // Passes the position captured at this bind; the listener decides what
                    // deleting means.
                    listener.onDeleteClick(position);
                }
            }
        });

        holder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not guarded by editMode because the toggle is only visible in edit mode.
                listener.onHideClick(position);
            }
        });

        holder.closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode) {
                    // The clicked view is passed along with the position.
                    listener.onShareClick(position, v);
                }
            }
        });

        // hide the share button when every share option is turned off
        if (AppConfig.params.get(AppConfig.useShareKaKey).equals("false")
                && AppConfig.params.get(AppConfig.useShareFbKey).equals("false")
                && AppConfig.params.get(AppConfig.useShareTwKey).equals("false")
                && AppConfig.params.get(AppConfig.useShareKsKey).equals("false")) {
            // This runs after the coupon and ctp checks, so the share settings can hide closeImage
            // but never show it.
            holder.closeImage.setVisibility(View.GONE);
        }

        // Hidden on every bind so a recycled row does not keep a login button from another item.
        holder.loginButton.setVisibility(View.GONE);

        if (items.get(position).isLoginNotice()) {
            holder.closeImage.setVisibility(View.GONE);

            if (!items.get(position).isLoggedIn()) {
                holder.loginButton.setVisibility(View.VISIBLE);
                // This check depends on ignoreButton's final visibility from the steps above, so
                // it must stay after them. When ignore would have shown, it is swapped for the
                // login button with the alternate label.
                if (holder.ignoreButton.getVisibility() == View.VISIBLE) {
                    holder.ignoreButton.setVisibility(View.GONE);
                    holder.loginButton.setText(AppUtil.getString(context, R.string.push_not_login_text));
                } else {
                    holder.loginButton.setText(AppUtil.getString(context, R.string.login));
                }
            }
        }
        // Attached on every bind, but it only matters when the login button is visible. It
        // switches to tabView and loads the login page under homeUrl.
        holder.loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                tabView.performClick();
                AppState.getInstance().getWebView().loadUrl(AppConfig.homeUrl + "m/login.html");
            }
        });

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Delegates every row to bindView, which handles both new and recycled views.
        return bindView(position, convertView, parent);
    }

    public void setTabView(TextView v) {
        tabView = v;
    }

    public void setEditMode(boolean mode) {
        // Does not call notifyDataSetChanged, so rows already on screen keep their toggle
        // visibility until the caller refreshes the list.
        editMode = mode;
    }

    /**
     * Positions passed to these methods are the ones captured when the row was last bound.
     */
    public interface PushActionListener {
        public void onHideClick(int position);

        public void onShareClick(int position, View v);

        public void onDeleteClick(int position);
    }
}
