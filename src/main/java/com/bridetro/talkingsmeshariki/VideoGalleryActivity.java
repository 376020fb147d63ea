/*
 * Shows a list of videos for the search type picked with the top buttons, such as TOP, NEW or
 * FAVORITES, fetched through VideoManager and cached per type in mSearchResults. A button's String
 * tag names its type, and onClick turns that into mCurrentType and calls selectVideos.
 * selectVideos shows a cached list or starts a search whose onResult stores the list and shows it
 * only if that type is still current. Like and dislike buttons carry their VideoItem as a tag and
 * update both the manager's favorites and the cached FAVORITES list. Tapping a row opens the
 * video, and when the player returns, that row is marked selected in the adapter.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.video.VideoFeedAdapter;
import com.bridetro.youtube.video.VideoItem;
import com.bridetro.youtube.video.VideoManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class VideoGalleryActivity extends Activity implements View.OnClickListener, VideoManager.SearchListener, AdapterView.OnItemClickListener {

    private static final String TAG = VideoGalleryActivity.class.getSimpleName();

    /**
     * Request code for the player; onActivityResult uses it to spot returns from a video and hands
     * any other code to super.
     */
    private static final int WATCH_VIDEO_REQUEST = 33;

    /**
     * Holds the last list per search type; a present key means selectVideos shows it without a new
     * search, except FAVORITES, which is reread each time.
     */
    private HashMap<VideoManager.SearchType, List<VideoItem>> mSearchResults;

    private ListView listView;

    private VideoManager mVideoManager;

    private VideoFeedAdapter mAdapter;

    /**
     * The type on screen; onResult stores results for any type but shows them only when they match
     * this.
     */
    private VideoManager.SearchType mCurrentType = VideoManager.SearchType.TOP;

    /**
     * Statistics logging in onClick is skipped while this is null.
     */
    private StatisticsManager mStatisticsManager;

    private PreferencesHelper mPreferences;
    /**
     * -1 means no row has been opened yet, so onActivityResult leaves the selection as it is.
     */
    private int lastSelectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");
        setContentView(R.layout.video_gallery);

        mPreferences = new PreferencesHelper(this);
        listView = (ListView) findViewById(R.id.video_feed_list);
        File videoCacheDir = new File(getApplicationContext().getExternalCacheDir(),
                "youtube");
        mVideoManager = new VideoManager(videoCacheDir);
        mSearchResults = new HashMap<VideoManager.SearchType, List<VideoItem>>();

        setupButtonFonts();
        // Marks the TOP button by its tag so the highlighted button matches the initial
        // mCurrentType.
        setButtonSelected(VideoManager.SearchType.TOP.getValue());
        selectVideos(mCurrentType);
    }

    @Override
    protected void onDestroy() {
        mVideoManager.destroy();
        if (mAdapter != null) {
            mAdapter.destroy();
        }

        super.onDestroy();
    }

    /**
     * FAVORITES is read through the list that searchVideos returns at once, and a null list leaves
     * the screen unchanged; other types use the cache or start a search that ends in onResult.
     */
    private void selectVideos(VideoManager.SearchType type) {
        View progressView = findViewById(R.id.progress);
        if (type.equals(VideoManager.SearchType.FAVORITES)) {
            List<VideoItem> result = mVideoManager.searchVideos(type, this, getResources().getStringArray(R.array.youtube_video_search_keywords));
            if (result == null) {
                return;
            }
            mSearchResults.put(type, result);
        }
        List<VideoItem> items = mSearchResults.get(type);

        // No cached list: show the spinner, hide the list and start the search; onResult later
        // swaps the views back.
        if (items == null) {
            progressView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            mVideoManager.searchVideos(type, this, getResources().getStringArray(R.array.youtube_video_search_keywords));
        } else {
            progressView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // One adapter is made and reused; later calls only swap its items, keeping the adapter
            // instance.
            if (mAdapter == null) {
                mAdapter = new VideoFeedAdapter(items, this.getApplicationContext(), mVideoManager, this);
            } else {
                mAdapter.setItems(items);
            }
            // runOnUiThread runs this at once on the main thread, or posts it there from any other
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setOnItemClickListener(VideoGalleryActivity.this);
                    listView.setAdapter(mAdapter);
                }
            });
        }
    }

    private void setupButtonFonts() {
        ViewGroup topButtonsContainer = (ViewGroup) findViewById(R.id.top_buttons_container);
        // Only Button children get this listener; their String tags pick the search type in
        // onClick.
        for (int i = 0; i < topButtonsContainer.getChildCount(); i++) {
            View child = topButtonsContainer.getChildAt(i);
            if (child instanceof Button) {
                Button btn = (Button) child;
                btn.setOnClickListener(this);
            } else if (child instanceof ImageButton) {
            }
        }
        ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id: like and dislike carry a VideoItem tag, and every other
        // clicked view is taken as a tab button with a String tag.
        if (v.getId() == R.id.btn_close) {
            finish();
        } else if (v.getId() == R.id.dislike_btn) {
            VideoItem videoItem = (VideoItem) v.getTag();
            mVideoManager.removeFromFavorites(videoItem);

            List<VideoItem> videoItems = mSearchResults.get(VideoManager.SearchType.FAVORITES);
            // The cached FAVORITES list exists only after favorites were loaded once; it is edited
            // in place so the cache matches the manager.
            if (videoItems != null) {
                videoItems.remove(videoItem);
            }
            mAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.like_btn) {
            VideoItem videoItem = (VideoItem) v.getTag();
            mVideoManager.addToFavorites(videoItem);

            List<VideoItem> videoItems = mSearchResults.get(VideoManager.SearchType.FAVORITES);
            if (videoItems != null) {
                // The contains check, which relies on VideoItem equality, keeps a liked video from
                // appearing twice in the cached favorites.
                if (!videoItems.contains(videoItem)) {
                    videoItems.add(videoItem);
                }
            }
            mAdapter.notifyDataSetChanged();
        } else {
            String strTag = (String) v.getTag();
            VideoManager.SearchType type = VideoManager.SearchType.fromString(strTag);

            if (mStatisticsManager != null) {
                switch (type) {
                    case FAVORITES:
                        mStatisticsManager.logView("Video Gallery Best");
                        break;
                    case NEW:
                        mStatisticsManager.logView("Video Gallery NEW");
                        break;
                    case TOP:
                        mStatisticsManager.logView("Video Gallery TOP");
                        break;
                }
            }

            // mCurrentType is set before selectVideos so a late onResult for the previous tab is
            // stored but not shown.
            mCurrentType = type;
            setButtonSelected(strTag);
            selectVideos(type);
        }
    }

    /**
     * The Button whose tag equals tagVal gets 17sp white text with a shadow, and all others get
     * 13sp text; every Button in the container needs a non-null tag, or getTag().equals throws.
     */
    private void setButtonSelected(String tagVal) {
        ViewGroup topButtonsContainer = (ViewGroup) findViewById(R.id.top_buttons_container);
        for (int i = 0; i < topButtonsContainer.getChildCount(); i++) {
            View child = topButtonsContainer.getChildAt(i);
            if (child instanceof Button) {
                Button btn = (Button) child;
                if (child.getTag().equals(tagVal)) {
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    btn.setTextColor(0xFFFFFFFF);
                    btn.setShadowLayer(2, 3, 3, getResources().getColor(R.color.video_gallery_top_selected_button_text_shadow_color));
                } else {
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    btn.setTextColor(0xD5F3FDFF);
                    // A shadow radius of 0 removes the shadow layer, undoing the selected style.
                    btn.setShadowLayer(0, 0, 0, getResources().getColor(R.color.video_gallery_top_selected_button_text_shadow_color));
                }
            }
        }
    }


    @Override
    public void onResult(List<VideoItem> result, VideoManager.SearchType type) {
        // Stored even when the type is no longer current, so switching to it later shows it
        // without another search.
        mSearchResults.put(type, result);

        if (type == mCurrentType) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            if (mAdapter == null) {
                mAdapter = new VideoFeedAdapter(result, this.getApplicationContext(), mVideoManager, this);
            } else {
                mAdapter.setItems(result);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setOnItemClickListener(VideoGalleryActivity.this);
                    listView.setAdapter(mAdapter);

                }
            });
        }
    }

    @Override
    public void onError(VideoManager.SearchType type) {
        // The Toast is built inside runOnUiThread so it runs on the main thread whatever thread
        // reports the error.
        Log.w(TAG, "Error getting videos for type=%s", type);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoGalleryActivity.this, R.string.video_gallery_general_network_error, Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The clicked position is remembered so onActivityResult can mark this row once the player
        // returns.
        VideoItem videoItem = (VideoItem) mAdapter.getItem(position);
        lastSelectedPosition = position;
        Intent intent = getYouTubeIntent(videoItem);
        // With no YouTube app found, a plain VIEW intent on the video URL lets any app that
        // handles the link open it.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoItem.getVideoUrl()));
            startActivityForResult(intent, WATCH_VIDEO_REQUEST);
        } else {
            startActivityForResult(intent, WATCH_VIDEO_REQUEST);
        }
    }

    /**
     * Targets the YouTube app's watch screen by explicit class; queryIntentActivities gives an
     * empty list when that component is not installed, and the method then returns null.
     */
    private Intent getYouTubeIntent(VideoItem videoItem) {
        String videoId = videoItem.getId();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("vnd.youtube:" + videoId));
        intent.setClassName("com.google.android.youtube",
                "com.google.android.youtube.WatchActivity");

        List<ResolveInfo> list = this.getApplication().getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        if (list.isEmpty()) {
            intent = null;
        }

        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult: %d", requestCode);
        if (requestCode == WATCH_VIDEO_REQUEST) {
            if (mAdapter != null) {
                // With a known last position, the adapter marks that row and redraws the list.
                if (lastSelectedPosition != -1) {
                    mAdapter.setSelectedItemPosition(lastSelectedPosition);
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
