package com.bridetro.youtube.video;

import com.bridetro.youtube.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Video manager manages the videos data Provides searching videos on providers
 * and caches images on the device.
 */
public class VideoManager {

	/** The Constant TAG. */
	private static final String TAG = VideoManager.class.getSimpleName();

	/** The Constant FAVORITES_NAME. */
	private static final String FAVORITES_NAME = "favorites";

	/**
	 * The listener interface for receiving imageDownload events.
	 */
	public interface ImageDownloadListener {

		/**
		 * On result.
		 * 
		 * @param item
		 *            the item
		 */
		void onResult(VideoItem item);

		/**
		 * On error.
		 * 
		 * @param item
		 *            the item
		 */
		void onError(VideoItem item);
	}

	/**
	 * The listener interface for receiving search events.
	 */
	public interface SearchListener {

		/**
		 * On result.
		 * 
		 * @param list
		 *            the list
		 * @param type
		 *            the type
		 */
		void onResult(List<VideoItem> list, SearchType type);

		/**
		 * On error.
		 * 
		 * @param type
		 *            the type
		 */
		void onError(SearchType type);
	}

	/**
	 * The Enum SearchType.
	 */
	public enum SearchType {
		
		/** The top. */
		TOP("TOP"), 
 /** The new. */
 NEW("NEW"), 
 /** The favorites. */
 FAVORITES("FAVORITES");

		/** The value. */
		private String value;

		/**
		 * Instantiates a new search type.
		 * 
		 * @param t
		 *            the t
		 */
		private SearchType(final String t) {
			value = t;
		}

		/**
		 * From string.
		 * 
		 * @param value
		 *            the string value.
		 * @return the search type.
		 */
		public static SearchType fromString(final String value) {
			SearchType result = null;
			for (SearchType t : SearchType.values()) {
				if (t.value.equals(value)) {
					result = t;
					break;
				}
			}
			if (result != null) {
				return result;
			} else {
				throw new IllegalArgumentException("unknown value " + value);
			}
		}

		/**
		 * Gets the value.
		 * 
		 * @return the value.
		 */
		public String getValue() {
			return value;
		}
	}

	/** The m cache folder. */
	private final File mCacheFolder;

	/** The m image local paths. */
	private final Map<String, String> mImageLocalPaths;

	/** The m favorite videos. */
	private final FavoriteVideos mFavoriteVideos;

	/**
	 * Instantiates a new video manager.
	 * 
	 * @param cacheRootFolder
	 *            the cache root folder.
	 */
	public VideoManager(final File cacheRootFolder) {
		mImageLocalPaths = new HashMap<String, String>();
		// Each manager instance gets its own folder, named by the current time in milliseconds, so
		// downloaded images do not mix between sessions.
		mCacheFolder = new File(cacheRootFolder, Long.toString(System.currentTimeMillis()));
		mCacheFolder.mkdirs();

		// The favorites store sits next to the per-session folder under the cache root rather than
		// inside it, so destroy does not delete it.
		mFavoriteVideos = FavoriteVideos.newInstance(new File(cacheRootFolder, FAVORITES_NAME).getAbsolutePath());

	}

	/**
	 * Search videos.
	 * 
	 * @param searchType
	 *            the search type.
	 * @param listener
	 *            the listener.
	 * @param keywords
	 *            the keywords.
	 * @return the list the result. In many cases returns null and result is
	 *         delivered with the listener.
	 */
	public List<VideoItem> searchVideos(final SearchType searchType, final SearchListener listener, final String[] keywords) {
		// Favorites are returned at once. For other search types this method returns null and the
		// results arrive through the listener.
		List<VideoItem> result = null;
		if (searchType == SearchType.FAVORITES) {
			result = new LinkedList<VideoItem>();
			List<VideoItem> favorites = mFavoriteVideos.getFavorites();
			if (favorites != null) {
				result.addAll(favorites);
			}
			// The loop works on a copy of the favorites list but sets the image path on the same
			// item objects.
			for (VideoItem item : result) {
				String imageFile = mImageLocalPaths.get(item.getId());
				if (imageFile != null) {
					Log.v(TAG, "Added already downloaded image %s for favorites", imageFile);
					item.setImageLocalPath(imageFile);
				}
			}

		} else {
			// Downloaded items reuse image paths cached by earlier downloads with the same video
			// id, so those images are not fetched again.
			new VideoItemsDownloadTask(searchType, new VideoItemsDownloadTask.VideoItemsDownloadTaskListener() {

				public void onResult(List<VideoItem> items, SearchType downloadType) {
					for (VideoItem item : items) {
						String imageFile = mImageLocalPaths.get(item.getId());
						if (imageFile != null) {
							Log.v(TAG, "Added already downloaded image to %s", downloadType.toString());
							item.setImageLocalPath(imageFile);
						}
					}
					listener.onResult(items, downloadType);
				}

				public void onError(SearchType downloadType) {
					listener.onError(downloadType);
				}
			}, mCacheFolder).execute(keywords);
		}
		return result;
	}

	/**
	 * Download image.
	 * 
	 * @param videoItem
	 *            the video item.
	 * @param imageDownloadListener
	 *            the image download listener.
	 * @return the video item if the image is already downloaded that is set to
	 *         the item.
	 */
	public VideoItem downloadImage(final VideoItem videoItem, final ImageDownloadListener imageDownloadListener) {
		VideoItem result = null;
		// The cache is keyed by video id. A hit returns the item at once, and a miss returns null
		// and reports through the listener.
		String imageLocalPath = mImageLocalPaths.get(videoItem.getId());
		if (imageLocalPath != null) {
			videoItem.setImageLocalPath(imageLocalPath);
			result = videoItem;
			Log.v(TAG, "image for %s already downloaded %s", videoItem.getId(), imageLocalPath);
		} else {
			new ImageDownloadTask(new ImageDownloadTask.ImageDownloadTaskListener() {

				public void onResult(final VideoItem item) {
					// Only successful downloads are cached. A failed image is tried again on the
					// next call.
					mImageLocalPaths.put(item.getId(), item.getImageLocalPath());
					imageDownloadListener.onResult(item);
				}

				public void onError(final VideoItem item) {
					imageDownloadListener.onError(item);
				}
			}, mCacheFolder).execute(videoItem);
		}
		return result;
	}

	/**
	 * Destroys the video manager. Removes all temporary files.
	 */
	public void destroy() {
		// Deletes this session's image folder in the background. The path map is not cleared.
		new DestroyTask(mCacheFolder).execute((Void) null);
	}

	/**
	 * Adds the to favorites.
	 * 
	 * @param item
	 *            the item.
	 */
	public void addToFavorites(final VideoItem item) {
		mFavoriteVideos.addToFavorites(item);
	}

	/**
	 * Removes the from favorites.
	 * 
	 * @param item
	 *            the item.
	 * @return true, if we were able to remove the item.
	 */
	public boolean removeFromFavorites(final VideoItem item) {
		return mFavoriteVideos.removeFromFavorites(item);
	}

}
