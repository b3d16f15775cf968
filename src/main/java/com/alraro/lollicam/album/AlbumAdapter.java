/*
 * Shows a date-grouped album of photos, GIFs and videos in a RecyclerView, either as a one-column
 * feed or as a grid of square thumbnails. The constructor flattens the media list into ListItem
 * rows: an optional ad row, a header row for each new day, then one row per media item. Every
 * binding, selection and removal works on that flat list, and removals also update the caller's
 * media list. Each row type has its own ViewHolder whose bind picks URIs, padding and sizing from
 * the shared spanCount, where 1 means feed mode. Selection flags live on the ListItem objects so
 * they survive view recycling, and clicks reach OnAlbumItemListener as adapter positions.
 */
package com.alraro.lollicam.album;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.mopub.nativeads.NativeAdFactory;
import com.alraro.lollicam.AppConfig;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.DateUtils;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.NetworkUtils;
import com.alraro.lollicam.utils.TimeFormatter;
import com.alraro.lollicam.view.TextureVideoView;
import com.alraro.lollicam.widget.SquareLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter positions index items, not contents; getContentIndex and findItemIndex convert between
 * the two.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.BaseViewHolder> {

	/**
	 * Callbacks receive adapter positions (ListItem.position as of the last bind), which count
	 * header and ad rows.
	 */
	public interface OnAlbumItemListener {
		void onItemClick(int position);
		void onSelectionChanged(int position, boolean selected);
		void onItemLongClick(int position);
	}

	/**
	 * One row of the flat list, built in one of three shapes: a media row with content, a header
	 * row with the day's date, or an ad row with neither.
	 */
	public class ListItem {
		public MediaContentsModel content = null;
		public Date date = null;
		public boolean selected = false;
		/**
		 * Written by onBindViewHolder on each bind and read by the click handlers, so it is only
		 * current for rows rebound since the list last shifted.
		 */
		public int position = -1;
		public final boolean isHeader;
		public final boolean isAd;

		public ListItem(MediaContentsModel content) {
			this.content = content;
			this.isHeader = false;
			this.isAd = false;
		}

		public ListItem(Date date) {
			this.date = date;
			this.isHeader = true;
			this.isAd = false;
		}

		/**
		 * The constructor only ever passes true here; content and date stay null for ad rows.
		 */
		public ListItem(boolean isAd) {
			this.isAd = isAd;
			this.isHeader = false;
		}
	}

	private final Context context;
	/**
	 * Container that holds adView in the row at position 0; set by AdViewHolder.bind and cleared
	 * by setSpanCount and onViewRecycled.
	 */
	private RelativeLayout adContainer;
	private View adView;
	private boolean showAd;
	private final List<MediaContentsModel> contents;
	/**
	 * Flat row list built in the constructor; its content rows keep the same order as contents.
	 */
	private final List<ListItem> items = new ArrayList<>();
	private final DateFormat dateFormat;

	private OnAlbumItemListener listener;
	/**
	 * When true, taps toggle selection instead of opening items, and select marks are shown.
	 */
	private boolean selectMode = false;

	/**
	 * 1 selects the feed layout (full width, side and bottom padding, autoplaying videos); any
	 * other value selects square grid cells.
	 */
	private int spanCount = 1;
	private int sidePadding = -1;
	private int bottomPadding = -1;
	private int thumbPadding = -1;


	public AlbumAdapter(Context context, List<MediaContentsModel> contents, OnAlbumItemListener listener, View adView, boolean showAd) {
		this.context = context;
		// The list is kept by reference and removeItem removes from it, so the caller's list
		// changes too.
		this.contents = contents;
		this.listener = listener;
		this.adView = adView;
		this.showAd = showAd;
		sidePadding = context.getResources().getDimensionPixelSize(R.dimen.album_feedview_padding_side);
		bottomPadding = context.getResources().getDimensionPixelSize(R.dimen.album_feedview_padding_bottom);
		thumbPadding = context.getResources().getDimensionPixelSize(R.dimen.album_thumview_padding);
		// The ad and first header are added only when there is at least one item, so an empty
		// album yields zero rows and no ad.
		if (!contents.isEmpty()) {
			if (this.showAd) {
				items.add(new ListItem(true));
			}
			items.add(new ListItem(contents.get(0).getDate()));
			items.add(new ListItem(contents.get(0)));
		}
		// Example: contents A (Mon), B (Mon), C (Tue) with showAd true give ad, Mon header, A, B,
		// Tue header, C, six rows in all. A header is inserted only where consecutive items fall
		// on different days, so contents must already be grouped by day or that day gets several
		// headers.
		for (int i = 1; i < contents.size(); i++) {
			if (!DateUtils.isSameDay(contents.get(i - 1).getDate(), contents.get(i).getDate())) {
				items.add(new ListItem(contents.get(i).getDate()));
			}
			items.add(new ListItem(contents.get(i)));
		}
		// FULL style in the default locale, used by HeaderViewHolder for the header text.
		dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		if (SLConfig.isDebug()) {
			// The header figure is rows minus media, so it counts the ad row as well.
			SLLog.i("AlbumAdapter", "count: total=" + items.size() + ", header=" + (items.size() - contents.size()) + ", thumb=" + contents.size());
		}
	}

	/**
	 * Rebinding position 0 relies on the ad row being first, which holds when showAd was true and
	 * contents was non-empty at construction.
	 */
	public void setAdView(View adView) {
		this.adView = adView;
		if (adView != null) {
			notifyItemChanged(0);
		}
	}

	public void setSpanCount(int spanCount) {
		if (SLConfig.isDebug()) {
			SLLog.d("AlbumAdapter", "setSpanCount " + spanCount);
		}
		// An Android view can have only one parent, so adView is detached from its last container
		// before the rebind below adds it again; otherwise addView in AdViewHolder.bind would
		// throw.
		if (adContainer != null) {
			adContainer.removeView(adView);
			adContainer = null;
		}
		this.spanCount = spanCount;
		if (contents.size() > 0) {
			// Rebinding every row reapplies padding, squareness and image sources for the new
			// mode; no rows are added or removed.
			notifyItemRangeChanged(0, getItemCount());
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
	}

	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position) {
		// The position stored here is what the holders' click handlers and listener callbacks
		// later report.
		ListItem item = items.get(position);
		item.position = position;
		holder.bind(item);
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layoutId = layoutForViewType(viewType);
		return createHolderForType(LayoutInflater.from(context).inflate(layoutId, parent, false), viewType);
	}

	/**
	 * Header and ad rows have null content, so they must be tested before getMimeType is called.
	 * Any MIME type other than the three listed gives 0.
	 */
	@Override
	public int getItemViewType(int position) {
		ListItem item = items.get(position);
		if (item.isHeader) {
			return 4;
		} else if (item.isAd) {
			return 5;
		} else if (TextUtils.equals(item.content.getMimeType(), "image/jpeg")) {
			return 1;
		} else if (TextUtils.equals(item.content.getMimeType(), "image/gif")) {
			return 2;
		} else if (TextUtils.equals(item.content.getMimeType(), "video/mp4")) {
			return 3;
		}
		return 0;
	}

	/**
	 * Type values match getItemViewType and layoutForViewType; the header and ad holders pass -1
	 * to BaseViewHolder instead of their type.
	 */
	private BaseViewHolder createHolderForType(View view, int viewType) {
		switch (viewType) {
			case 1:
				return new PhotoViewHolder(view, viewType);
			case 2:
				return new GifViewHolder(view, viewType);
			case 3:
				return new VideoViewHolder(view, viewType);
			case 4:
				return new HeaderViewHolder(view);
			case 5:
				return new AdViewHolder(view);
		}
		return null;
	}

	/**
	 * Positions at or past the end give false; position must not be negative.
	 */
	public boolean isHeaderAt(int position) {
		if (position >= items.size()) {
			return false;
		}
		return !items.isEmpty() && items.get(position).isHeader;
	}

	public boolean isAdAt(int position) {
		if (position >= items.size()) {
			return false;
		}
		return !items.isEmpty() && items.get(position).isAd;
	}

	/**
	 * Converts an adapter position into an index in contents with equals-based indexOf; a header
	 * or ad row has null content, which gives -1 unless contents holds a null.
	 */
	public int getContentIndex(int position) {
		if (SLConfig.isDebug()) {
			SLLog.i("AlbumAdapter", "getIndexOfContentFromContentsList: cPos=" + contents.indexOf(items.get(position).content) + ", iPos=" + position);
		}
		return contents.indexOf(items.get(position).content);
	}

	/**
	 * Each content row sits at an item index at least as large as its content index, because items
	 * holds all of contents in order plus extra header and ad rows, so the scan starts there.
	 * Example: with rows ad, header, A, B, content index 1 (B) is found at item 3. Matching is by
	 * reference.
	 */
	private int findItemIndex(int contentIndex) {
		MediaContentsModel content = contents.get(contentIndex);
		int itemIndex = contentIndex;
		for (; itemIndex < items.size(); itemIndex++) {
			if (content == items.get(itemIndex).content) {
				break;
			}
		}
		// -1 when the scan runs off the end; removeItem treats that as nothing to remove.
		if (itemIndex >= items.size()) {
			itemIndex = -1;
		}
		if (SLConfig.isDebug()) {
			SLLog.i("AlbumAdapter", "getIndexOfContentFromItemList: cPos=" + contentIndex + ", iPos=" + itemIndex);
		}
		return itemIndex;
	}

	/**
	 * Leaving select mode clears every selected flag, headers included, and the full rebind shows
	 * or hides the select marks on all rows.
	 */
	public void toggleSelectMode() {
		selectMode = !selectMode;
		if (!selectMode) {
			for (ListItem item : items) {
				if (item.selected) {
					item.selected = false;
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Sets the flag and rebinds the row; out-of-range positions are ignored and the listener is
	 * not called.
	 */
	public void selectItem(int position) {
		if (position >= 0 && position < items.size()) {
			items.get(position).selected = true;
			notifyItemChanged(position);
		}
	}

	public void deselectItem(int position) {
		if (position >= 0 && position < items.size()) {
			items.get(position).selected = false;
			notifyItemChanged(position);
		}
	}

	/**
	 * No bounds check here: position must be a valid adapter position.
	 */
	public boolean isItemSelected(int position) {
		return items.get(position).selected;
	}

	/**
	 * position is an index into contents, not an adapter position; findItemIndex maps it to the
	 * row.
	 */
	public void removeItem(int position) {
		int itemIndex = findItemIndex(position);
		if (itemIndex < 0) {
			return;
		}
		if (SLConfig.isDebug()) {
			SLLog.d("AlbumAdapter", "removeAt " + position + " " + itemIndex);
		}
		contents.remove(position);
		items.remove(itemIndex);
		notifyItemRemoved(itemIndex);
		// Rows after the removed one shift down by one, and their stored ListItem.position only
		// updates on rebind, so they are rebound to keep click callbacks reporting correct
		// positions.
		notifyItemRangeChanged(itemIndex, items.size());
		// A header whose day has no items left is followed by another header or by the end of the
		// list, so it is removed too. itemIndex is at least 1 here because the first content item is
		// always preceded by a header. The ad item is not a header, so it never triggers this.
		if (isHeaderAt(itemIndex - 1) && (itemIndex >= items.size() || isHeaderAt(itemIndex))) {
			items.remove(itemIndex - 1);
			notifyItemRemoved(itemIndex - 1);
			notifyItemRangeChanged(itemIndex - 1, items.size());
		}
	}

	@Override
	public void onViewRecycled(BaseViewHolder holder) {
		if (holder instanceof AdViewHolder) {
			((AdViewHolder) holder).adContainer.removeView(adView);
			adContainer = null;
		}
		super.onViewRecycled(holder);
	}

	/**
	 * Holds the views common to the cell layouts; a view missing from a layout stays null from
	 * findViewById, and the four video fields are looked up only for type 3.
	 */
	public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		protected int viewType;
		protected SquareLayout thumbLayout;
		protected SimpleDraweeView thumbImage;
		protected ImageView playView;
		protected ImageView selectView;
		protected FrameLayout thumbContainer;
		protected ImageView coverView;
		protected ListItem item;
		protected View videoRoot;
		protected TextureVideoView videoView;
		protected View videoDescription;
		protected TextView durationText;

		abstract void bind(ListItem item);

		public BaseViewHolder(View itemView, int viewType) {
			super(itemView);
			this.viewType = viewType;
			// Header and ad holders pass -1 so their root view is not cast to SquareLayout;
			// thumbLayout stays null for them.
			if(viewType != -1){
				thumbLayout = (SquareLayout) itemView;
			}
			thumbImage = itemView.findViewById(R.id.thumb_image_view);
			selectView = itemView.findViewById(R.id.thumb_select);
			playView = itemView.findViewById(R.id.thumb_play);
			thumbContainer = itemView.findViewById(R.id.thumb_container);
			coverView = itemView.findViewById(R.id.thumb_cover);
			if(viewType == 3){
				videoRoot = itemView.findViewById(R.id.viewVideoRoot);
				videoView = itemView.findViewById(R.id.album_feed_video_view);
				videoDescription = itemView.findViewById(R.id.viewVideoDescription);
				durationText = itemView.findViewById(R.id.textViewDuration);
			}
		}

		/**
		 * Called at the end of each media bind. Listeners are set again each time because this
		 * holder may now show a different item.
		 */
		protected void updateSelectionState() {
			// Outside select mode the layout and cover selected states are reset so no highlight
			// from an earlier item remains on a recycled cell.
			if (!selectMode) {
				selectView.setVisibility(View.GONE);
				thumbLayout.setSelected(false);
				coverView.setSelected(false);
			} else {
				selectView.setVisibility(View.VISIBLE);
				if (item.selected) {
					selectView.setSelected(true);
					coverView.setSelected(true);
				} else {
					selectView.setSelected(false);
					coverView.setSelected(false);
				}
			}
			thumbContainer.setOnClickListener(this);
			thumbContainer.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (selectMode) {
				item.selected = !item.selected;
				if (item.selected) {
					selectView.setSelected(true);
					coverView.setSelected(true);
				} else {
					selectView.setSelected(false);
					coverView.setSelected(false);
				}
				if (listener != null) {
					listener.onSelectionChanged(item.position, item.selected);
				}
			} else {
				if (v.getId() == R.id.thumb_container) {
					if (listener != null) {
						listener.onItemClick(item.position);
					}
				}
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (listener != null) {
				listener.onItemLongClick(item.position);
			}
			return true;
		}

		/**
		 * Example: a 1920x1080 image gives an aspect ratio of about 1.78. In feed mode the height
		 * wraps so the image keeps that ratio at full width; in grid mode it fills the square
		 * cell. A null ImageInfo leaves the size untouched.
		 */
		protected void applyImageSize(SimpleDraweeView thumbImage, @Nullable ImageInfo imageInfo) {
			if (imageInfo != null) {
				thumbImage.setAspectRatio((float) imageInfo.getWidth() / (float) imageInfo.getHeight());
				if (spanCount == 1) {
					thumbImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					thumbImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				}
				thumbImage.requestLayout();
			}
		}
	}

	/**
	 * Date header row whose select icon selects or clears every row of that day.
	 */
	public class HeaderViewHolder extends BaseViewHolder {
		public TextView headerText;
		public ImageView selectIcon;

		public HeaderViewHolder(View itemView) {
			super(itemView, -1);
			headerText = itemView.findViewById(R.id.thumb_header_view);
			selectIcon = itemView.findViewById(R.id.thumb_select);
		}

		@Override
		void bind(final ListItem item) {
			headerText.setText(dateFormat.format(item.date));

			if (!selectMode) {
				selectIcon.setVisibility(View.GONE);
				selectIcon.setSelected(false);
			} else {
				selectIcon.setVisibility(View.VISIBLE);
				selectIcon.setSelected(item.selected);
			}
			// The listener captures the item passed to this bind, so a recycled holder's new
			// listener acts on the current header.
			selectIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new state is the inverse of what the icon currently shows, which brings
					// icon and flag back in step.
					item.selected = !v.isSelected();
					selectIcon.setSelected(item.selected);
					if (item.selected) {
						// Walks forward from the header until the next header or the end of items,
						// so only that day's rows change, and only rows whose state actually flips
						// are selected and reported. Example: a header at 4 with rows 5 and 6 and
						// a header at 7 touches rows 5 and 6.
						for (int i = item.position + 1; i < items.size(); i++) {
							ListItem nextItem = items.get(i);
							if (nextItem.isHeader) {
								break;
							} else {
								if (nextItem != null) {
									if (nextItem.selected == false) {
										nextItem.selected = true;
										selectItem(i);
										if (listener != null) {
											listener.onSelectionChanged(i, nextItem.selected);
										}
									}
								}
							}
						}
					} else {
						// Mirror of the select loop: clears and reports only rows that were
						// selected, again stopping at the next header.
						for (int i = item.position + 1; i < items.size(); i++) {
							ListItem nextItem = items.get(i);
							if (nextItem.isHeader) {
								break;
							} else {
								if (nextItem != null) {
									if (nextItem.selected == true) {
										nextItem.selected = false;
										deselectItem(i);
										if (listener != null) {
											listener.onSelectionChanged(i, nextItem.selected);
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Hosts the shared adView; when no ad view has been supplied it shows an animated placeholder
	 * instead.
	 */
	public class AdViewHolder extends BaseViewHolder {
		private SimpleDraweeView adBackground;
		private RelativeLayout adContainer;

		public AdViewHolder(View itemView) {
			super(itemView, -1);
			adContainer = itemView.findViewById(R.id.viewAlbumAd);
			adBackground = itemView.findViewById(R.id.imageViewAdBg);
		}

		@Override
		void bind(ListItem item) {
			// adView is a single view shared by every ad row, so only one container can hold it at
			// a time.
			if (adView != null) {
				try {
					if (showAd) {
						adContainer.addView(adView);
						// The container is recorded only for the row at position 0, so
						// setSpanCount can detach adView from it before the next rebind.
						if (item.position == 0) {
							AlbumAdapter.this.adContainer = adContainer;
						}
					} else {
						adContainer.setVisibility(View.GONE);
					}
				} catch (Throwable th) {
					if (SLConfig.isDebug()) {
						SLLog.e("AlbumAdapter", "failed to bind album ad (first) " + item.position + " " + th);
					}
					try {
						View view = NativeAdFactory.getNativeAdView(context, AlbumFragment.AD_UNIT_ID, this.adContainer, null);
						if (showAd) {
							adContainer.addView(view);
						} else {
							adContainer.setVisibility(View.GONE);
						}
					} catch (Throwable th2) {
						if (SLConfig.isDebug()) {
							SLLog.e("AlbumAdapter", "failed to bind album ad (second) " + item.position + " " + th2);
						}
						// A second failure is only logged, leaving the cell without an ad view; it
						// is sent to Crashlytics when crash reporting is on.
						if (AppConfig.isCrashReportEnabled()) {
							Crashlytics.getInstance().core.log("failed to bind album ad");
							Crashlytics.logException(th2);
						}
					}
				}
				// The placeholder is hidden whenever an ad view was supplied, even if binding it
				// failed.
				adBackground.setVisibility(View.GONE);
			} else {
				adBackground.setVisibility(View.VISIBLE);
				// The res:/ URI lets Fresco load the bundled drawable, with autoplay so an
				// animated placeholder runs.
				AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
						.setUri(Uri.parse("res:/" + R.drawable.le_player_ad))
						.setAutoPlayAnimations(true)
						.build();
				adBackground.setController(controller);
			}
		}
	}

	/**
	 * Photo cell (image/jpeg). Feed mode loads the local file; grid mode loads the stream URI
	 * through DeviceUtils.createImageRequest.
	 */
	public class PhotoViewHolder extends BaseViewHolder {

		public PhotoViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

		private void fetchThumbUrl() {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (SLConfig.isDebug()) {
						SLLog.d("AlbumAdapter", "tryToFetchThumbUrl " + item.position);
					}
				}
			});
		}

		/**
		 * Runs on the background executor and ends in replaceThumbnail, which hands the view work
		 * back to the UI thread.
		 */
		private void fetchFullUrl() {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (SLConfig.isDebug()) {
						SLLog.d("AlbumAdapter", "tryToFetchUrl " + item.position);
					}
					replaceThumbnail();
				}
			});
		}

		/**
		 * spanCount is read again because the mode may have changed while the background task
		 * waited. The post is needed because this runs off the UI thread, and Android views must
		 * be touched on the UI thread.
		 */
		private void replaceThumbnail() {
			if (spanCount == 1) {
				thumbImage.post(new Runnable() {
					@Override
					public void run() {
						if (SLConfig.isDebug()) {
							SLLog.d("AlbumAdapter", "tryToReplaceThumbnail " + item.position);
						}
						thumbLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
						// Feed mode falls back from the local file to the stream URI here; if that
						// is null too, the cell keeps its current image.
						String thumb = MediaContentsModel.resolveStreamUri(item.content);
						if (thumb != null) {
							AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(DeviceUtils.createImageRequest(Uri.parse(thumb)))
									.setOldController(thumbImage.getController())
									.setControllerListener(new BaseControllerListener<ImageInfo>() {
										@Override
										public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
											if (SLConfig.isDebug()) {
												SLLog.d("AlbumAdapter", "onFinalImageSet jpg thumb " + item.position + " " + imageInfo);
											}
											applyImageSize(thumbImage, imageInfo);
											if (spanCount == 1) {
												thumbLayout.setSquare(false);
											} else {
												thumbLayout.setSquare(true);
											}
										}
										@Override
										public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
											applyImageSize(thumbImage, imageInfo);
										}
									})
									.build();
							thumbImage.setController(controller);
						}
					}
				});
			}
		}

		@Override
		void bind(final ListItem item) {
			this.item = item;
			if (SLConfig.isDebug()) {
				SLLog.d("AlbumAdapter", "bind jpg " + item.position + " " + item.content.toDebugString());
			}
			// Shared by both modes. Intermediate and final images both resize the view, so a
			// progressive load keeps its shape; squareness is set only once the final image
			// arrives.
			BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
				@Override
				public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
					if (SLConfig.isDebug()) {
						SLLog.d("AlbumAdapter", "onFinalImageSet jpg " + item.position + " " + imageInfo);
					}
					applyImageSize(thumbImage, imageInfo);
					if (spanCount == 1) {
						thumbLayout.setSquare(false);
					} else {
						thumbLayout.setSquare(true);
					}
				}
				@Override
				public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
					applyImageSize(thumbImage, imageInfo);
				}
				// A failed load tries the mode's fallback: the stream URI in feed mode, or
				// fetchThumbUrl in grid mode.
				@Override
				public void onFailure(String id, Throwable throwable) {
					if (spanCount == 1) {
						fetchFullUrl();
					} else {
						fetchThumbUrl();
					}
				}
			};
			// Feed padding leaves no top gap, so consecutive photos are separated only by the
			// bottom padding.
			if (spanCount == 1) {
				thumbLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
				String url = MediaContentsModel.resolveLocalUri(item.content);
				if (url != null) {
					// setOldController lets Fresco reuse the controller already attached to this
					// recycled view rather than starting from scratch on each bind.
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setUri(Uri.parse(url))
							.setOldController(thumbImage.getController())
							.setControllerListener(controllerListener)
							.build();
					thumbImage.setController(controller);
				} else {
					fetchFullUrl();
				}
			} else {
				thumbLayout.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
				String url = MediaContentsModel.resolveStreamUri(item.content);
				if (url != null) {
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setImageRequest(DeviceUtils.createImageRequest(Uri.parse(url)))
							.setOldController(thumbImage.getController())
							.setControllerListener(controllerListener)
							.build();
					thumbImage.setController(controller);
				} else {
					fetchThumbUrl();
				}
			}
			// Done last so the select marks and click listeners reflect this item once its image
			// request is set up.
			updateSelectionState();
		}
	}

	/**
	 * GIF cell with the same load and fallback flow as the photo cell, plus autoplay so animations
	 * start as soon as they are decoded.
	 */
	public class GifViewHolder extends BaseViewHolder {

		public GifViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

		private void fetchThumbUrl() {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (SLConfig.isDebug()) {
						SLLog.d("AlbumAdapter", "tryToFetchThumbUrl " + item.position);
					}
				}
			});
		}

		private void fetchFullUrl() {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (SLConfig.isDebug()) {
						SLLog.d("AlbumAdapter", "tryToFetchUrl " + item.position);
					}
					replaceThumbnail();
				}
			});
		}

		/**
		 * Same re-check of spanCount and UI-thread post as the photo cell, with autoplay kept on
		 * for the replacement image.
		 */
		private void replaceThumbnail() {
			if (spanCount == 1) {
				thumbImage.post(new Runnable() {
					@Override
					public void run() {
						if (SLConfig.isDebug()) {
							SLLog.d("AlbumAdapter", "tryToReplaceThumbnail " + item.position);
						}
						thumbLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
						String thumb = MediaContentsModel.resolveStreamUri(item.content);
						if (thumb != null) {
							AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(DeviceUtils.createImageRequest(Uri.parse(thumb)))
									.setOldController(thumbImage.getController())
									.setAutoPlayAnimations(true)
									.setControllerListener(new BaseControllerListener<ImageInfo>() {
										@Override
										public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
											if (SLConfig.isDebug()) {
												SLLog.d("AlbumAdapter", "onFinalImageSet gif thumb " + item.position + " " + imageInfo);
											}
											applyImageSize(thumbImage, imageInfo);
											if (spanCount == 1) {
												thumbLayout.setSquare(false);
											} else {
												thumbLayout.setSquare(true);
											}
										}
										@Override
										public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
											applyImageSize(thumbImage, imageInfo);
										}
									})
									.build();
							thumbImage.setController(controller);
						}
					}
				});
			}
		}

		@Override
		void bind(final ListItem item) {
			this.item = item;
			if (SLConfig.isDebug()) {
				SLLog.d("AlbumAdapter", "bind gif " + item.position + " " + item.content.toDebugString());
			}
			BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
				@Override
				public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
					applyImageSize(thumbImage, imageInfo);
					if (spanCount == 1) {
						thumbLayout.setSquare(false);
					} else {
						thumbLayout.setSquare(true);
					}
				}
				@Override
				public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
					applyImageSize(thumbImage, imageInfo);
				}
				@Override
				public void onFailure(String id, Throwable throwable) {
					// Failure fallback follows the same feed and grid split as the photo cell.
					if (spanCount == 1) {
						fetchFullUrl();
					} else {
						fetchThumbUrl();
					}
				}
			};
			if (spanCount == 1) {
				thumbLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
				String url = MediaContentsModel.resolveLocalUri(item.content);
				if (url != null) {
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setUri(Uri.parse(url))
							.setOldController(thumbImage.getController())
							.setAutoPlayAnimations(true)
							.setControllerListener(controllerListener)
							.build();
					thumbImage.setController(controller);
				} else {
					fetchFullUrl();
				}
			} else {
				thumbLayout.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
				String url = MediaContentsModel.resolveStreamUri(item.content);
				if (url != null) {
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setImageRequest(DeviceUtils.createImageRequest(Uri.parse(url)))
							.setOldController(thumbImage.getController())
							.setAutoPlayAnimations(true)
							.setControllerListener(controllerListener)
							.build();
					thumbImage.setController(controller);
				} else {
					fetchThumbUrl();
				}
			}
			updateSelectionState();
		}
	}

	/**
	 * Video cell (video/mp4). In feed mode it shows a still image while the video prepares, then
	 * plays it muted and looped over the image; in grid mode it stops playback and shows only a
	 * thumbnail with the duration.
	 */
	public class VideoViewHolder extends BaseViewHolder {

		/**
		 * Scheduled after a network video source is set; if nothing is playing three seconds
		 * later, the cell falls back to the stream image via replaceThumbnail.
		 */
		private Runnable retryRunnable = new Runnable() {
			@Override
			public void run() {
				if(videoView != null) {
					if(!videoView.isPlaying()) {
						if (SLConfig.isDebug()) {
							SLLog.d("AlbumAdapter", "retryRunnable " + item.position);
						}
						fetchFullUrl();
					}
				}
			}
		};

		public VideoViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

		private void fetchThumbUrl() {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (SLConfig.isDebug()) {
						SLLog.d("AlbumAdapter", "tryToFetchThumbUrl " + item.position + " " + item.content.remoteUrl);
					}
				}
			});
		}

		private void fetchFullUrl() {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (SLConfig.isDebug()) {
						SLLog.d("AlbumAdapter", "tryToFetchUrl " + item.position);
					}
					replaceThumbnail();
				}
			});
		}

		private void replaceThumbnail() {
			if (spanCount == 1) {
				thumbImage.post(new Runnable() {
					@Override
					public void run() {
						if (SLConfig.isDebug()) {
							SLLog.d("AlbumAdapter", "tryToReplaceThumbnail " + item.position);
						}
						thumbLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
						String thumb = MediaContentsModel.resolveStreamUri(item.content);
						if (thumb != null) {
							AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(DeviceUtils.createImageRequest(Uri.parse(thumb)))
									.setOldController(thumbImage.getController())
									.setAutoPlayAnimations(true)
									.setControllerListener(new BaseControllerListener<ImageInfo>() {
										@Override
										public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
											if (SLConfig.isDebug()) {
												SLLog.d("AlbumAdapter", "onFinalImageSet gif thumb " + item.position + " " + imageInfo);
											}
											applyImageSize(thumbImage, imageInfo);
											if (spanCount == 1) {
												thumbLayout.setSquare(false);
											} else {
												thumbLayout.setSquare(true);
											}
										}
										@Override
										public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
											applyImageSize(thumbImage, imageInfo);
										}
									})
									.build();
							thumbImage.setController(controller);
						}
					}
				});
			}
		}

		@Override
		void bind(final ListItem item) {
			this.item = item;
			if (SLConfig.isDebug()) {
				SLLog.d("AlbumAdapter", "bind vid " + item.position + " " + spanCount + " " + item.content.toDebugString());
			}
			// A recycled holder may still have a pending retry from its previous item, so it is
			// cancelled before anything new is scheduled.
			videoView.removeCallbacks(retryRunnable);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (SLConfig.isDebug()) {
						SLLog.i("AlbumAdapter", "video onPrepared " + spanCount);
					}
					// Preparation succeeded, so the pending retry is no longer needed.
					videoView.removeCallbacks(retryRunnable);
					if (spanCount == 1) {
						// Volume 0,0 mutes both channels so feed videos autoplay silently; hiding
						// the thumbnail and play icon reveals the video surface underneath.
						mp.setVolume(0, 0);
						videoView.start();
						thumbImage.setVisibility(View.GONE);
						playView.setVisibility(View.GONE);
					}
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (SLConfig.isDebug()) {
						SLLog.i("AlbumAdapter", "video failed " + spanCount);
					}
					videoView.removeCallbacks(retryRunnable);
					if (spanCount == 1) {
						fetchFullUrl();
					}
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener.
					return true;
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Restarting on completion loops the video, but only while the list is still
					// in feed mode.
					if (spanCount == 1) {
						videoView.start();
					}
				}
			});
			// Squareness is set directly in bind for video cells, so these callbacks only resize;
			// only grid mode reacts to a failed load.
			BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
				@Override
				public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
					applyImageSize(thumbImage, imageInfo);
				}
				@Override
				public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
					applyImageSize(thumbImage, imageInfo);
				}
				@Override
				public void onFailure(String id, Throwable throwable) {
					if (spanCount != 1) {
						fetchThumbUrl();
					}
				}
			};
			if (spanCount == 1) {
				videoDescription.setVisibility(View.INVISIBLE);
				videoRoot.setVisibility(View.VISIBLE);
				thumbImage.setVisibility(View.VISIBLE);
				thumbLayout.setSquare(false);
				thumbLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
				String localPath = MediaContentsModel.resolveLocalUri(item.content);
				String thumbPath = MediaContentsModel.resolveStreamUri(item.content);
				// Both the playable URI and the thumbnail are required; if either is missing, the
				// stream image fallback runs and no video is started.
				if (thumbPath != null && localPath != null) {
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setImageRequest(DeviceUtils.createImageRequest(Uri.parse(thumbPath)))
							.setOldController(thumbImage.getController())
							.setAutoPlayAnimations(true)
							.setControllerListener(controllerListener)
							.build();
					thumbImage.setController(controller);
					// For storageType 1 a network connection is checked first: with none, the play
					// icon is shown instead of starting playback. Other storage types start
					// without the check or the retry timer.
					if (item.content.storageType == 1) {
						if (NetworkUtils.isNetworkAvailable(context)) {
							videoView.setVideoURI(Uri.parse(localPath), item.content.toKeyHeaderMap());
							videoView.requestFocus();
							// Gives playback 3000 ms to start before retryRunnable falls back.
							videoView.postDelayed(retryRunnable, 3000);
						} else {
							if (SLConfig.isDebug()) {
								SLLog.d("AlbumAdapter", "video pause due to network!");
							}
							playView.setVisibility(View.VISIBLE);
						}
					} else {
						videoView.setVideoURI(Uri.parse(localPath), item.content.toKeyHeaderMap());
						videoView.requestFocus();
					}
				} else {
					fetchFullUrl();
				}
			} else {
				videoDescription.setVisibility(View.VISIBLE);
				durationText.setText(TimeFormatter.formatDuration(item.content.getDuration()));
				thumbLayout.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
				// Stops any playback the recycled holder still had from feed mode.
				videoView.stopPlayback();
				videoRoot.setVisibility(View.GONE);
				thumbLayout.setSquare(true);
				String thumb = MediaContentsModel.resolveStreamUri(item.content);
				if (SLConfig.isDebug()) {
					SLLog.d("AlbumAdapter", "thumbPath " + item.position + " " + thumb);
				}
				if (thumb != null) {
					// A thumbnail ending in jpg or jpeg is treated as a still frame and gets the
					// play icon overlay; any other thumbnail is loaded with autoplay and shown
					// without the icon. endsWith is case-sensitive, so an upper-case extension
					// takes the autoplay branch.
					if (thumb.endsWith("jpg") || thumb.endsWith("jpeg")) {
						thumbImage.setVisibility(View.VISIBLE);
						playView.setVisibility(View.VISIBLE);
						thumbImage.setImageURI(Uri.parse(thumb));
					} else {
						thumbImage.setVisibility(View.VISIBLE);
						playView.setVisibility(View.GONE);
						AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
								.setImageRequest(DeviceUtils.createImageRequest(Uri.parse(thumb)))
								.setOldController(thumbImage.getController())
								.setControllerListener(controllerListener)
								.setAutoPlayAnimations(true)
								.build();
						thumbImage.setController(controller);
					}
				} else {
					fetchThumbUrl();
				}
			}
			updateSelectionState();
		}
	}

	/**
	 * Maps the view types from getItemViewType to cell layouts; any type without a layout gives
	 * -1.
	 */
	private int layoutForViewType(int viewType) {
		switch (viewType) {
			case 1:
				return R.layout.cell_album_image;
			case 2:
				return R.layout.cell_album_gif;
			case 3:
				return R.layout.cell_album_video;
			case 4:
				return R.layout.header_album_thumbnail;
			case 5:
				return R.layout.cell_ad;
		}
		return -1;
	}


}
