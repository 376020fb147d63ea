/*
 * Feeds an AdapterView with video rows and drives the thumbnail pipeline behind them. getView
 * fills either the idle layout or, for the one selected position, the expanded layout with like
 * and dislike buttons. fillImage then either asks VideoManager to download a missing image file or
 * asks VideoThumbnailCache for the decoded bitmap. A finished download (onResult) starts a decode
 * on the cache's worker thread. A finished decode for a listed item (onImageDecoded) schedules a
 * debounced notifyDataSetChanged, which re-runs getView so the row can find the bitmap in the
 * cache.
 */
package com.bridetro.talkingsmeshariki.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.youtube.video.VideoItem;
import com.bridetro.youtube.video.VideoManager;

import java.util.List;

public class VideoFeedAdapter extends BaseAdapter implements VideoManager.ImageDownloadListener, VideoThumbnailCacheListener {

	private static final String TAG = VideoFeedAdapter.class.getSimpleName();

	private List<VideoItem> mItems;
	private Context mContext;
	private String mViewCountFormat;
	private LayoutInflater mInflater;

	/**
	 * Index of the expanded row, or -1 for none; set by setSelectedItemPosition and reset by
	 * setItems.
	 */
	private int mSelectedItemPosition = -1;

	private VideoManager mVideoManager;
	private View.OnClickListener mClickListener;
	private VideoThumbnailCache mVideoThumbnailCache;
	/**
	 * Bound to the looper of the thread that builds the adapter, so refreshes posted from the
	 * cache's worker thread run there instead.
	 */
	private Handler mUiHandler;

	public VideoFeedAdapter(List<VideoItem> items, Context applicationContext, VideoManager videoManager,
			View.OnClickListener clickListener) {
		mItems = items;
		mContext = applicationContext;
		mInflater = LayoutInflater.from(mContext);
		mVideoManager = videoManager;
		// The cache reports back to this adapter through onImageDecoded and onImageDecodeError.
		mVideoThumbnailCache = new VideoThumbnailCache(this);
		mUiHandler = new Handler();
		this.mClickListener = clickListener;
		mViewCountFormat = applicationContext.getString(R.string.video_gallery_view_count_format_text);
	}

	/**
	 * Drops the selection because the old index may point at a different video in the new list;
	 * nothing here redraws the list, so rows change only on the next notifyDataSetChanged or
	 * pending decode refresh.
	 */
	public void setItems(List<VideoItem> items) {
		mItems = items;
		mSelectedItemPosition = -1;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.v(TAG, "getView: mSelectedItemPosition=%d, view=%s, position=%d", mSelectedItemPosition, convertView,
				position);

		ViewGroup viewItem;
		boolean isSelectedItem = (mSelectedItemPosition != -1 && mSelectedItemPosition == position);

		if (convertView == null) {
			// Inflated without a parent, so the root's layout_* attributes are not applied from
			// the list.
			viewItem = (ViewGroup) mInflater.inflate(R.layout.video_gallery_item, null);
		} else {
			viewItem = (ViewGroup) convertView;
		}

		// A recycled view may hold either layout and the previous video's content, so both
		// containers' visibility is set on every call.
		final View containerItem = viewItem.findViewById(R.id.idle_item);
		final View containerItemSelected = viewItem.findViewById(R.id.selected_item);

		if (isSelectedItem) {

			// Equal to position here, so the expanded row shows the same video the idle row would.
			final VideoItem currentItem = mItems.get(mSelectedItemPosition);
			containerItem.setVisibility(View.GONE);
			containerItemSelected.setVisibility(View.VISIBLE);
			viewItem = fillSelectedItem(viewItem);
			viewItem = fillImage(viewItem, currentItem, R.id.selected_item_image, R.id.selected_item_image_progress);

		} else {

			containerItem.setVisibility(View.VISIBLE);
			containerItemSelected.setVisibility(View.GONE);
			final VideoItem currentItem = mItems.get(position);

			final TextView titleView = (TextView) viewItem.findViewById(R.id.title_text);
			final TextView descriptionView = (TextView) viewItem.findViewById(R.id.description_text);
			final TextView authorView = (TextView) viewItem.findViewById(R.id.author_text);
			final TextView viewCountView = (TextView) viewItem.findViewById(R.id.view_count_text);

			titleView.setText(currentItem.getTitle());
			descriptionView.setText(currentItem.getDescription());
			authorView.setText(currentItem.getAuthor());

			// -1 marks an unknown view count; the text is cleared explicitly so a recycled row
			// does not keep the previous video's count.
			if (currentItem.getViewCount() == -1) {
				viewCountView.setText("");
			} else {
				viewCountView.setText(String.format(mViewCountFormat, currentItem.getViewCount()));
			}

			// -1 likes means no rating data; both badges are hidden so a recycled row does not
			// show the last video's rating.
			if (currentItem.getNumLikes() == -1) {
				hideLikeDislikeStatus(viewItem);
			} else {
				fillLikeDislikeStatus(viewItem, currentItem);
			}

			fillDuration(viewItem, currentItem);

			viewItem = fillImage(viewItem, currentItem, R.id.feed_image, R.id.feed_image_progress);
		}

		return viewItem;
	}

	/**
	 * Formats seconds as minutes:seconds with two-digit seconds and no hours field, e.g. 125 gives
	 * 2:05 and 3725 gives 62:05.
	 */
	private void fillDuration(ViewGroup  viewItem, VideoItem currentItem) {
		final TextView durationText = (TextView) viewItem.findViewById(R.id.duration_text);
		final int durationSeconds = currentItem.getDuration();
		int minutes = durationSeconds / 60;
		int secondsRemainder = durationSeconds % 60;
		durationText.setText(minutes +":" + (secondsRemainder < 10 ? ("0" + secondsRemainder) :
				Integer.toString(secondsRemainder)));
	}

	private void hideLikeDislikeStatus(ViewGroup viewItem) {
		viewItem.findViewById(R.id.dislike_container).setVisibility(View.GONE);
		viewItem.findViewById(R.id.like_container).setVisibility(View.GONE);
	}

	private void fillLikeDislikeStatus(ViewGroup viewItem, VideoItem currentItem) {
		final View dislikeContainer = viewItem.findViewById(R.id.dislike_container);
		final View likeContainer = viewItem.findViewById(R.id.like_container);

		// Only the larger share is shown, e.g. 30 likes and 10 dislikes give 75% like. Ties, and
		// no rates at all (0%), show the like badge.
		final float ratesCount = currentItem.getNumLikes() + currentItem.getNumDislikes();
		float disLikePercent = ((float)currentItem.getNumDislikes() / (ratesCount));
		float likePercent = (float) currentItem.getNumLikes() / (ratesCount);
		disLikePercent *= 100.0f;
		likePercent *= 100.0f;

		if (ratesCount == 0 || likePercent >= disLikePercent) {
			dislikeContainer.setVisibility(View.GONE);
			likeContainer.setVisibility(View.VISIBLE);
			final TextView percentText = (TextView) likeContainer.findViewById(R.id.like_percent_text);
			percentText.setText(Math.round(likePercent) + "%");
		} else {
			likeContainer.setVisibility(View.GONE);
			dislikeContainer.setVisibility(View.VISIBLE);
			final TextView percentText = (TextView) dislikeContainer.findViewById(R.id.dislike_percent_text);
			percentText.setText(Math.round(disLikePercent) + "%");
		}
	}

	/**
	 * Tags both buttons with the selected video so the shared click listener can tell which item
	 * was rated; tags and listeners are set every time because the row view may be recycled.
	 */
	private ViewGroup fillSelectedItem(ViewGroup view) {

		final TextView titleView = (TextView) view.findViewById(R.id.title_selected_text);
		VideoItem item = mItems.get(mSelectedItemPosition);
		ImageButton likeButton = (ImageButton) view.findViewById(R.id.like_btn);
		ImageButton dislikeButton = (ImageButton) view.findViewById(R.id.dislike_btn);
		likeButton.setTag(item);
		dislikeButton.setTag(item);
		likeButton.setOnClickListener(mClickListener);
		dislikeButton.setOnClickListener(mClickListener);
		titleView.setText(item.getTitle());

		return view;
	}

	/**
	 * getBitmap returns null when the item was never loaded, is still decoding, failed, or its
	 * weak reference was cleared; in each case the progress bar is shown and a decode is queued,
	 * and the later refresh redraws the row.
	 */
	private void loadOrSetIfLoaded(ProgressBar progressView, ImageView imageView, VideoItem item) {

		Bitmap bitmap = mVideoThumbnailCache.getBitmap(item);
		if (bitmap == null) {
			progressView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			mVideoThumbnailCache.load(item);
		} else {
			progressView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(bitmap);
		}
	}

	private ViewGroup fillImage(ViewGroup view, VideoItem item, int imageViewId, int progressViewId) {

		final ProgressBar progressView = (ProgressBar) view.findViewById(progressViewId);
		final ImageView imageView = (ImageView) view.findViewById(imageViewId);

		final String imageLocalPath = item.getImageLocalPath();

		if (imageLocalPath == null) {
			// download still pending: show progress until onResult arrives
			final VideoItem downloadedItem = mVideoManager.downloadImage(item, this);
			// A non-null result falls through to loadOrSetIfLoaded with the original item; a null
			// one leaves the row on its progress bar.
			if (downloadedItem == null) {
				progressView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
				return view;
			}
		}

		loadOrSetIfLoaded(progressView, imageView, item);

		return view;
	}

	/**
	 * Only stores the index; the row expands the next time getView runs for it.
	 */
	public void setSelectedItemPosition(int position) {
		mSelectedItemPosition = position;
	}

	@Override
	public void onResult(VideoItem item) {

		if (!mItems.contains(item)) {
			Log.v(TAG, "onResult: not my item %s", item.toString());
			return;
		}

		mVideoThumbnailCache.load(item);
	}

	@Override
	public void onError(VideoItem item) {
		// Nothing changes, so the row keeps showing its progress bar.
		Log.v(TAG, "onError: error downloading %s", item);
	}

	@Override
	public void onImageDecoded(VideoItem item, Bitmap bitmap) {

		Log.v(TAG, "onImageDecoded:");
		if (!mItems.contains(item)) {
			Log.v(TAG, "onResult: not my item ");
			return;
		}

		// coalesce several decoded images into one list refresh
		mUiHandler.removeCallbacks(UPDATE_LIST_RUNNABLE);
		// Each call pushes the refresh back, so five decodes 50 ms apart yield a single
		// notifyDataSetChanged 200 ms after the last one.
		mUiHandler.postDelayed(UPDATE_LIST_RUNNABLE, 200);
	}

	@Override
	public void onImageDecodeError(VideoItem item) {
		Log.v(TAG, "onImageDecodeError: error decoding item %s", item.toString());
	}

	/**
	 * Stops the cache's worker looper; decodes queued earlier still run first.
	 */
	public void destroy() {
		mVideoThumbnailCache.destroy();
	}

	/**
	 * One shared instance, so removeCallbacks in onImageDecoded can cancel the pending refresh
	 * before posting a new one.
	 */
	private final Runnable UPDATE_LIST_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

}
