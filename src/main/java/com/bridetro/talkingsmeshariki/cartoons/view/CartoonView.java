/*
 * Grid cell for one cartoon that switches between download, progress and play controls and follows
 * that cartoon's download through broadcasts. The cartoon id must be set as the view tag before
 * registerForDownloadEvents, which builds the receiver's tag from it. The receiver maps wait,
 * error, cancel and finish events onto onStatusChanged and pushes download percentages into the
 * progress bar. It is dropped when the view is recycled or leaves the window.
 */
package com.bridetro.talkingsmeshariki.cartoons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.download.DownloadStatusBroadcastReceiver;

public class CartoonView extends LinearLayout{
	private DownloadBroadcastReceiver mReceiver;

	public CartoonView(Context context) {
		super(context);
	}

	public CartoonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CartoonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void registerForDownloadEvents() {
		String cartoonId = (String) getTag();
		// Without a tag no receiver is made, and the cell keeps whatever status was last set. For
		// id 42 the receiver is built with the tag downloads.cartoons.42.
		if (cartoonId != null) {
			mReceiver = new DownloadBroadcastReceiver(String.format("downloads.cartoons.%s", cartoonId));
			mReceiver.register(getContext());
		}
	}

	public void unRegisterFromDownloadEvents() {
		if (mReceiver != null) {
			mReceiver.unregister(getContext());
		}
		// Clearing the field makes a second call do nothing, as when a scrapped view is later
		// detached.
		mReceiver = null;
	}

	@Override
	protected void onDetachedFromWindow() {
		unRegisterFromDownloadEvents();
		super.onDetachedFromWindow();
	}

	public enum CartoonStatus {
		DOWNLOAD, DOWNLOADING, PUCHASE, DOWNLOADED
	};

	private void hideEverything() {
		View button = findViewById(R.id.purchase);
		button.setVisibility(GONE);
		button = findViewById(R.id.download);
		button.setVisibility(GONE);
		button = findViewById(R.id.play);
		button.setVisibility(GONE);
		View progressBar = findViewById(R.id.progress);
		progressBar.setVisibility(GONE);
	}

	public void onStatusChanged(CartoonStatus status) {
		// Everything is hidden first, so afterwards exactly one control is visible, or none for a
		// null status.
		hideEverything();
		if (status == CartoonStatus.DOWNLOAD) {
			View button = findViewById(R.id.download);
			button.setVisibility(VISIBLE);
		} else if (status == CartoonStatus.DOWNLOADING) {
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
			// The bar is reset to 0 so a new download does not start from an earlier value.
			progressBar.setProgress(0);
			progressBar.setVisibility(VISIBLE);
		} else if (status == CartoonStatus.DOWNLOADED) {
			View button = findViewById(R.id.play);
			button.setVisibility(VISIBLE);
		} else if (status == CartoonStatus.PUCHASE) {
			View button = findViewById(R.id.play);
			button.setVisibility(VISIBLE);
		}

	}

	public boolean isPurchaseVisible() {
		View button = findViewById(R.id.purchase);
		return button.getVisibility() == View.VISIBLE;
	}

	/**
	 * The fragment calls this to decide whether a tap plays the cartoon.
	 */
	public boolean isPlaybackVisible() {
		View button = findViewById(R.id.play);
		return button.getVisibility() == View.VISIBLE;
	}

	public boolean isDownloadVisible() {
		View button = findViewById(R.id.download);
		return button.getVisibility() == View.VISIBLE;
	}

	private class DownloadBroadcastReceiver extends DownloadStatusBroadcastReceiver {

		public DownloadBroadcastReceiver(String tag) {
			super(tag);
		}

		@Override
		protected void onDownloadProgress(int progress) {
			// Each download percentage replaces the bar's progress without changing which controls
			// are visible.
			updateProgress(R.string.magazine_downloading, progress);
		}

		@Override
		protected void onUnpackProgress(int progress) {
		}

		private void updateProgress(int title, int progress) {
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
			progressBar.setProgress(progress);
		}

		@Override
		protected void onWait() {
			// A wait event shows the progress bar, reset to 0, before any progress arrives.
			onStatusChanged(CartoonStatus.DOWNLOADING);
		}

		@Override
		protected void onError() {
			// Errors, like cancels, bring back the download button.
			CartoonView.this.onStatusChanged(CartoonStatus.DOWNLOAD);
		}

		@Override
		protected void onCancel() {
			// Returns to DOWNLOAD state
			CartoonView.this.onStatusChanged(CartoonStatus.DOWNLOAD);
		}

		@Override
		protected void onFinish() {
			// A finished download shows the play button, which lets the fragment play the cartoon
			// on tap.
			CartoonView.this.onStatusChanged(CartoonStatus.DOWNLOADED);
		}

	}

}
