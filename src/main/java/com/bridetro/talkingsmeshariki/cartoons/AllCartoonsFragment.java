/*
 * Shows the cartoon list from the content provider in a grid and turns a tap on an item into a
 * purchase, playback or download, depending on which control the item shows. A CursorLoader feeds
 * onLoadFinished, which creates or updates the adapter and registers a content observer on each
 * cursor. Any change to that data restarts the loader, which closes the loop. onStart asks
 * CartoonsService for the list, and onDestroyView detaches the grid and the observer so the next
 * onCreateView starts over.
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
import com.bridetro.talkingsmeshariki.download.DownloadService;
import com.bridetro.talkingsmeshariki.download.Downloads;
import com.bridetro.talkingsmeshariki.purchases.MonetizationManager;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;

import net.wellevo.lib.exception.PurchaseException;

public class AllCartoonsFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, AbsListView.RecyclerListener {

	public static final String TAG = "AllCartoonsFragment";

	private CartoonsObserver mContentObserver;
	private Handler mMainHandler;
	
	private CartoonsAdapter mCartoonsAdapter;
	private Downloads mDownloads;
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
        // When the scene has not started, the whole back stack is popped and mDownloads stays
        // null.
        if (activity.isSceneStarted()) {
            mDownloads = Downloads.getInstance();
        } else {
            while (getFragmentManager().popBackStackImmediate()) { }
        }
    }

	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The cursor is positioned only to read the title; the cartoon id comes from the tapped
		// view's tag.
		final Cursor currentCursor = mCartoonsAdapter.getCursor();
		if (currentCursor.moveToPosition(position) && view instanceof CartoonView) {
			final String cartoonId = (String) view.getTag();
			final CartoonView cartoonView = (CartoonView) view;
			// The controls are checked in order, so a view showing the purchase control is
			// purchased even if the others are visible too.
			if (cartoonView.isPurchaseVisible()) {
				final String title = currentCursor.getString(currentCursor.getColumnIndexOrThrow("header_ru"));
				purchaseCartoon(cartoonId, title);
			} else if (cartoonView.isPlaybackVisible()) {
				playCartoon(cartoonId);
			} else if (cartoonView.isDownloadVisible()) {
				final String title = currentCursor.getString(currentCursor.getColumnIndexOrThrow("header_ru"));
				startCartoonDownload(cartoonId, title);
			}
		}
	}

	private void purchaseCartoon(final String cartoonId, final String cartoonTitle) {
		Log.v(TAG, "purchaseCartoon: cartoonId=%s", cartoonId);

		try {
			final MonetizationManager monetizationManager = MonetizationManager.getInstance(getActivity());
			// The product id is the cartoon id with "product#" in front, e.g. "product#42"; a
			// PurchaseException is only logged.
			monetizationManager.purchaseInApp(cartoonId, cartoonTitle, "product#"+cartoonId, getActivity());
		} catch (final PurchaseException e) {
			Log.w(TAG, "purchaseCartoon: error", e);
		}
	}


	private void playCartoon(final String cartoonId) {
		// Opens the local movie file with an app that can view video/mp4; the watch is logged only
		// after startActivity returns, so if no app can handle the intent, startActivity throws
		// and nothing is logged.
		final Intent intent = new Intent(Intent.ACTION_VIEW);

		final CartoonsHelper helper = new CartoonsHelper(getActivity().getApplicationContext());
		final File file = helper.getMovieFile(cartoonId);
		final Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "video/mp4");

		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		StatisticsManager.getInstance(getActivity().getApplicationContext()).logCartoonWatching(cartoonId);
	}
	
	private void startCartoonDownload(final String cartoonId, final String cartoonTitle) {
		final CartoonsHelper helper = new CartoonsHelper(getActivity());
		final String srcUri = CartoonsHelper.buildMovieUrl(cartoonId);
		
		final File file = helper.getMovieFile(cartoonId);
		final String dstUri = file.getAbsolutePath();

		// Each cartoon gets its own bucket; e.g. id 42 gives "downloads.cartoons.42".
		String bucketId = String.format("downloads.cartoons.%s", cartoonId);
		DownloadService.startDownloadFile(bucketId, srcUri, getActivity().getApplicationContext(), dstUri, cartoonTitle);
		
		// The item shows DOWNLOADING at once, before the download service reports anything.
		updateCartoonGridItem(cartoonId, CartoonView.CartoonStatus.DOWNLOADING);
	}

	/**
	 * Runs onChange on the handler passed in at creation and reloads the cartoon query.
	 */
	private final class CartoonsObserver extends ContentObserver {

		public CartoonsObserver(final Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(final boolean selfChange) {
			super.onChange(selfChange);
			getLoaderManager().restartLoader(0, null, AllCartoonsFragment.this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		return new CursorLoader(getActivity(), TalkingSmesharikiContentProvider.cartoonsUri(), null, null, null, null);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {

		final GridView grid = (GridView) getView().findViewById(R.id.cartoons_grid);
		if (grid != null) {

			// The adapter is made on the first load and reused afterwards with the new cursor; the
			// observer is registered on every delivered cursor, so changes to the latest data
			// trigger another reload.
			if (mCartoonsAdapter == null) {
				mCartoonsAdapter = new CartoonsAdapter(getActivity(), cursor, true, null, mDownloads);
				grid.setAdapter(mCartoonsAdapter);
			} else {
				mCartoonsAdapter.changeCursor(cursor);
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mCartoonsAdapter.notifyDataSetChanged();
					}
				});
			}

			cursor.registerContentObserver(mContentObserver);
		}
	}
	

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		if (mCartoonsAdapter != null) {
			// Drops the cursor the loader is about to release, so the adapter stops reading it.
			mCartoonsAdapter.swapCursor(null);
		}
	}

	@Override
	public void onMovedToScrapHeap(final View view) {
		Log.v(TAG, "onMovedToScrapHeap: view=%s", view);
		if (view instanceof CartoonView) {
			CartoonView cartoonView = (CartoonView) view;
			cartoonView.unRegisterFromDownloadEvents();
		}
	}

	/**
	 * Wires the grid's listeners and restarts loader 0; the adapter itself is built when that load
	 * finishes.
	 */
	private void recreateAdapter(final View v) {
		final GridView grid = (GridView) v.findViewById(R.id.cartoons_grid);
		grid.setRecyclerListener(this);
		grid.setOnItemClickListener(this);
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The observer is created before the loader starts because onLoadFinished registers it on
		// the cursor.
		final View v = inflater.inflate(R.layout.all_cartoons_magazine, null);
		mMainHandler = new Handler();
		mContentObserver = new CartoonsObserver(mMainHandler);
		getLoaderManager().initLoader(0, null, this);
		recreateAdapter(v);
		return v;
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter and listeners from the grid, so the old views keep no references to
		// this fragment.
		final GridView grid = (GridView) getView().findViewById(R.id.cartoons_grid);
		grid.setAdapter(null);
		grid.setOnItemClickListener(null);
		grid.setRecyclerListener(null);
		
		final ViewGroup main = (ViewGroup) getView();
		main.removeAllViews();
		
		// The loader keeps its cursor, so the observer leaves it before both are cleared; the next
		// onCreateView builds a fresh adapter for the new grid.
		if (mCartoonsAdapter != null && mCartoonsAdapter.getCursor() != null) {
			mCartoonsAdapter.getCursor().unregisterContentObserver(mContentObserver);
		}
		mContentObserver = null;
		mCartoonsAdapter = null;
		
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Each time the fragment starts, the service is asked for the cartoon list.
		final Intent intent = CartoonsService.buildGetCartoonsIntent(getActivity());
        getActivity().startService(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Updates the visual representation of the cartoon in the grid.
	private void updateCartoonGridItem(final String cartoonId, final CartoonView.CartoonStatus status) {
		// Only items currently laid out in the grid can be found by tag; if there is none, nothing
		// changes.
		GridView grid = (GridView) getView().findViewById(R.id.cartoons_grid);
		View itemView = grid.findViewWithTag(cartoonId);
		if (itemView instanceof CartoonView) {
			CartoonView cartoonView = (CartoonView) itemView;
			cartoonView.onStatusChanged(status);
		}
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
