/*
 * Shows the cartoons the content provider reports as downloaded in a grid, and plays one through
 * an external video viewer when its play button is showing. onCreateView inflates the layout,
 * builds the adapter and starts loader 0. The loader's cursor goes to the adapter and is watched
 * by a content observer. Any change restarts the same loader, so a fresh cursor replaces the old
 * one. onStart asks CartoonsService to fetch the cartoon list, and grid cells moved to the scrap
 * heap drop their download-event receivers.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.cartoons.view.CartoonView;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.download.Downloads;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;

import java.io.File;

public class UserCartoonsFragment extends Fragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.RecyclerListener {

	private CartoonsAdapter mCartoonsAdapter;
	private Downloads mDownloads;
	private CartoonsObserver mContentObserver;
	private Handler mMainHandler;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		TalkingSmesharikiActivity tsa =((TalkingSmesharikiActivity)getActivity()); 
		// The shared Downloads instance is taken only once the scene has started; otherwise the
		// whole back stack is popped, one entry per loop pass, until popBackStackImmediate reports
		// nothing left.
		if (tsa.isSceneStarted()) {
			mDownloads = Downloads.getInstance();			
		}else{
			while(getFragmentManager().popBackStackImmediate());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position is checked against the adapter's current cursor; if the cursor
		// cannot move there, the tap is ignored.
		Cursor pointedCursor = mCartoonsAdapter.getCursor();
		if (pointedCursor.moveToPosition(position)) {
			if (view instanceof CartoonView) {
				// The cartoon id comes from the view tag, the same tag CartoonView builds its
				// download receiver from. Playback starts only if the play button is visible, so
				// taps on cells still showing download or progress do nothing.
				String cartoonId = (String) view.getTag();
				CartoonView cv = (CartoonView) view;
				if (cv.isPlaybackVisible()) {
					playCartoon(cartoonId);
				}
			}
		}
	}

	private void playCartoon(String cartoonId) {
		// The cartoon's local movie file is opened as an mp4 view intent for another app to play.
		// NEW_TASK is added to the existing flags, and the watch is logged only after
		// startActivity returns.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		CartoonsHelper cartoonsHelper = new CartoonsHelper(getActivity().getApplicationContext());
		File file = cartoonsHelper.getMovieFile(cartoonId);
		Uri fileUri = Uri.fromFile(file);
		intent.setDataAndType(fileUri, "video/mp4");
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		StatisticsManager statManager = StatisticsManager.getInstance(getActivity().getApplicationContext());
		statManager.logCartoonWatching(cartoonId);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), TalkingSmesharikiContentProvider.downloadedCartoonsUri(), null, null,
				null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each delivered cursor gets the observer so a provider change reaches onChange.
		// changeCursor closes the cursor it replaces, while swapCursor in onLoaderReset hands the
		// old one back without closing it.
		cursor.registerContentObserver(mContentObserver);
		mCartoonsAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCartoonsAdapter.swapCursor(null);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// Recycled cells stop listening for download broadcasts so a reused view does not react to
		// another cartoon's progress.
		if (view instanceof CartoonView) {
			CartoonView cv = (CartoonView) view;
			cv.unRegisterFromDownloadEvents();
		}

	}
	private void recreateAdapter(View v) {
		GridView listView = (GridView) v.findViewById(R.id.cartoons_grid);
		// The adapter starts with no cursor; rows arrive later through onLoadFinished.
		mCartoonsAdapter = new CartoonsAdapter(getActivity(), null, true, null, mDownloads);
		listView.setOnItemClickListener(this);
		listView.setRecyclerListener(this);
		listView.setAdapter(mCartoonsAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.all_cartoons_magazine, null);
		mMainHandler = new Handler();
		// The handler is bound to the thread running onCreateView, so observer callbacks are
		// posted back to that thread before the loader restarts.
		mContentObserver = new CartoonsObserver(mMainHandler);
		recreateAdapter(result);
		// initLoader reuses loader 0 if it already exists, so its last cursor is delivered again
		// after the view is recreated.
		getLoaderManager().initLoader(0, null, this);
		return result;
	}

	@Override
	public void onDestroyView() {
		// The loader keeps its cursor, so the observer leaves it; onCreateView makes a new one.
		if (mCartoonsAdapter.getCursor() != null) {
			mCartoonsAdapter.getCursor().unregisterContentObserver(mContentObserver);
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each time the fragment starts, the service is asked to refresh the cartoon list.
		Intent intent = CartoonsService.buildGetCartoonsIntent(getActivity());
		getActivity().startService(intent);
	}

	private final class CartoonsObserver extends ContentObserver {
		public CartoonsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Restarting loader 0 discards the current query and runs a new one. The new cursor
			// comes back through onLoadFinished, which registers the observer on it again.
			getLoaderManager().restartLoader(0, null, UserCartoonsFragment.this);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	

}
