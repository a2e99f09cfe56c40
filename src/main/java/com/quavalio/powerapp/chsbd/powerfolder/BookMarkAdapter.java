/*
 * Turns BookMarkItem objects into list rows with a thumbnail, title, URL, check toggle and a
 * button whose role depends on edit mode. The activity owns the item list and the edit flag and
 * passes them in through the constructor, setItems and setEditMode. Row views are recycled through
 * a ViewHolder stored as the view tag. In edit mode the button opens a BookMarkDialog for the
 * item. Otherwise the button calls the OnMoreClickListener, and a row click opens the URL through
 * BookMarkActivity, which the context must be.
 */
package com.quavalio.powerapp.chsbd.powerfolder;

import app.common.AppConfig;
import app.common.AppUtil;
import app.common.FontManager;
import data.bookmark.BookMarkItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import ui.bookmark.BookMarkDialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavalio.powerapp.chsbd.R;

import java.util.ArrayList;

public class BookMarkAdapter extends BaseAdapter {

    private OnMoreClickListener listener;
	/**
	 * Measured once from a thumbnail on its first draw and shared by every adapter instance.
	 */
	private static int itemHeight;
	private static int itemWidth;
	/**
	 * Holder of the row most recently bound by getView.
	 */
	private ViewHolder holder;
	private LayoutInflater inflater;
	private ArrayList items;
	private boolean editMode;
    private Context context;

	/**
	 * Keeps the given list by reference, so changes the caller makes to it show after
	 * notifyDataSetChanged.
	 */
	public BookMarkAdapter(Context context, ArrayList items, OnMoreClickListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		AppUtil.initApp(context);
		this.context = context;
        this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; getView reads rows from items directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Typeface typeface = FontManager.getTypeface(context,
				FontManager.FontType.TITLE_FONT);
		
		View view;
		final int id;
		final String title;
		final String url;
		String imageUrl;
		boolean checked;

		// A new row is inflated and its holder attached as the tag only when no view is recycled,
		// and the toggle font is set once per row view here.
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.view_bookmarks, null);
			view.setTag(holder);
			holder.thumbnail = ((ImageView) view.findViewById(R.id.iv_icon));
			holder.titleView = ((TextView) view.findViewById(R.id.tv_title));
            holder.moreButton = ((TextView) view.findViewById(R.id.btn_more));
			holder.urlView = ((TextView) view.findViewById(R.id.tv_url));
			holder.rootLayout = ((LinearLayout)view.findViewById(R.id.root_view));
			holder.toggleButton = ((TextView) view.findViewById(R.id.btn_seletc));
            holder.toggleButton.setTypeface(typeface);
		}else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// Until a size is known, a one-shot pre-draw listener records the thumbnail size and
		// removes itself. It returns true so drawing continues.
		if (itemWidth == 0) {
			final ViewTreeObserver observer = this.holder.thumbnail
					.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					itemWidth = BookMarkAdapter.this.holder.thumbnail
							.getMeasuredWidth();
					itemHeight = BookMarkAdapter.this.holder.thumbnail
							.getMeasuredHeight();

					if (observer.isAlive()) {
						observer.removeOnPreDrawListener(this);
					}
					return true;
				}
			});
		}

		final BookMarkItem item = (BookMarkItem) items.get(position);
		id = item.getId();
		title = item.getTitle();
		url = item.getUrl();
		imageUrl = item.getImageUrl();
		checked = item.isChecked();
		holder.moreButton.setTypeface(typeface);
		holder.moreButton.setTextColor(Color.BLACK);

		// Edit mode shows the toggle and turns the button into a delete icon that opens a
		// BookMarkDialog for this bookmark. The row click is cleared, so tapping the row does
		// nothing.
		if (editMode) {
            holder.toggleButton.setVisibility(View.VISIBLE);
			holder.moreButton.setVisibility(View.VISIBLE);
			holder.moreButton.setText(R.string.ico_del);
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					View builderView = layoutInflater.inflate(R.layout.dialog_bookmark, null);
					
					BookMarkDialog dialog = new BookMarkDialog(context, builderView);
					dialog.setData(id, title, url, null, false);
					dialog.show();
				}//end onClick
			});
			holder.rootLayout.setOnClickListener(null);
		}else {
            holder.toggleButton.setVisibility(View.GONE);

			// Outside edit mode the button is hidden only when all four of these share flags are
			// "false". Its click checks editMode again in case the mode changed after binding.
			if( AppConfig.params.get(AppConfig.useShareKaKey).equals("false") &&
				AppConfig.params.get(AppConfig.useShareFbKey).equals("false") &&
                AppConfig.params.get(AppConfig.useShareTwKey).equals("false") &&
                AppConfig.params.get(AppConfig.useShareKsKey).equals("false")){
                    holder.moreButton.setVisibility(View.GONE);
			}else {
                holder.moreButton.setText(R.string.ico_share);
                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!editMode) {
                            listener.onMoreClick(item, view);
                        }
                    }
                });
            }

			// The context is cast to BookMarkActivity, so this adapter only works when that
			// activity created it.
			holder.rootLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((BookMarkActivity)context).openInMainWebView(url);
				}//end onclick
			});
		}

		if (checked) {
			holder.toggleButton.setText(R.string.ico_checked);
		}else {
			holder.toggleButton.setText(R.string.ico_unchecked);
		}

		// Flips the item at this position and redraws, so the icon set above follows the new
		// state.
		holder.toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((BookMarkItem) items.get(position)).setChecked(
						!((BookMarkItem) items.get(position)).isChecked());
				BookMarkAdapter.this.notifyDataSetChanged();
			}//onClick
		});

		if (imageUrl == null || imageUrl.isEmpty()) {
			// Glide.clear drops any load still bound to a recycled thumbnail before the
			// placeholder background is set.
			Glide.clear(holder.thumbnail);
			holder.thumbnail.setBackgroundResource(R.drawable.pic_noimage);
		} else {
			// URLs containing .gif go through a GlideDrawableImageViewTarget; all others load straight into
			// the ImageView.
			if (imageUrl.contains(".gif")) {
				GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(
						holder.thumbnail);
				Glide.with(context).load(imageUrl)
						.placeholder(R.drawable.pic_noimage)
						.into(imageViewTarget);
			} else {
				Glide.with(context).load(imageUrl)
						.placeholder(R.drawable.pic_noimage)
						.into(holder.thumbnail);
			}
		}

		holder.titleView.setText(title);
		holder.urlView.setText(url);

		return view;
	}

	/**
	 * Replaces the list reference and redraws.
	 */
	public void setItems(ArrayList items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Does not redraw; the caller must call notifyDataSetChanged, as BookMarkActivity.setEditMode
	 * does.
	 */
	public void setEditMode(boolean mode) {
		this.editMode = mode;
	}

	class ViewHolder {
		TextView moreButton;
		ImageView thumbnail;
		LinearLayout rootLayout;
		TextView titleView;
		TextView toggleButton;
		TextView urlView;
	}

    /**
     * BookMarkActivity implements this to show the share popup for the row's item, placed at the
     * tapped button.
     */
    public interface OnMoreClickListener {
        void onMoreClick(BookMarkItem item, View view);
    }

}
