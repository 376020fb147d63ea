/*
 * Shows download and unpack progress for one product, using only the progress panel of the shared
 * product_apply layout. onCreate reads the product id, download links and counter position from
 * the arguments. Each onResume creates and registers a status receiver for this product and asks
 * DownloadService to start the download, and onPause unregisters it. Receiver callbacks update the
 * progress bar and title. Finish, error and cancel, like the cancel button, report DOWNLOAD_CANCEL
 * to the listener.
 */
package com.bridetro.talkingsmeshariki.magazine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.download.DownloadService;
import com.bridetro.talkingsmeshariki.download.DownloadStatusBroadcastReceiver;
import com.bridetro.talkingsmeshariki.util.Log;

public class DownloadProductFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = DownloadProductFragment.class.getSimpleName();

    public static final String EXTRA_PRODUCT_ID = "skinId";

    public static final String EXTRA_PRODUCT_DOWNLOAD_LINKS = "product_download_links";

    public static final String EXTRA_CURRENT_ITEM = "extra_current_item";

    public static final String EXTRA_ITEM_COUNT = "extra_item_count";

    /**
     * Non-null only between onResume and the next release.
     */
    private DownloadBroadcastReceiver mReceiver;

    private String mProductId;

    private String[] mDownloadLinks;

    private ProductActionListener mProductActionListener;

    private int mCurrentItem;

    private int mItemCount;

    /**
     * Used by the framework to recreate this panel; it then has no listener to tell.
     */
    public DownloadProductFragment() {
    }

    public DownloadProductFragment(ProductActionListener productActionListener) {
        mProductActionListener = productActionListener;

    }

    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The arguments must be set before onCreate, and the links array must be present, because
        // its length is read for the log line.
        mProductId = getArguments().getString(EXTRA_PRODUCT_ID);
        mDownloadLinks = getArguments().getStringArray(EXTRA_PRODUCT_DOWNLOAD_LINKS);
        mCurrentItem = getArguments().getInt(EXTRA_CURRENT_ITEM);

        mItemCount = getArguments().getInt(EXTRA_ITEM_COUNT);

        Log.v(TAG, "onCreate: links count %d", mDownloadLinks.length);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.product_apply, null);

        // Reuses the layout of ApplyProductFragment but shows only the progress panel.
        view.findViewById(R.id.download_progress_panel).setVisibility(View.VISIBLE);

        view.findViewById(R.id.download_cancel).setOnClickListener(this);


        TextView currentItemPosition = (TextView) view.findViewById(R.id.product_counter);
        // Same zero-based counter as the details panel: item 2 of 4 shows "3 / 4".
        currentItemPosition.setText(mCurrentItem + 1 + " / " + mItemCount);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.download_cancel) {
            // The receiver is unregistered before stopDownload, so any status broadcasts that
            // follow do not reach it, and the listener is told once, directly.
            release();

            DownloadService.stopDownload(mProductId, getActivity());

            notifyParentFragment();
        }
    }

    public void onPause() {
        super.onPause();

        // Pairs with registering in onResume; each resume creates a new receiver, so the old one
        // must be released here.
        release();

    }

    public void onResume() {
        super.onResume();

        mReceiver = new DownloadBroadcastReceiver(mProductId);
        mReceiver.register(getActivity());

        // This runs on every resume, not only the first one.
        DownloadService.startDownload(mProductId, mDownloadLinks, getActivity());

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void showWaiting() {
        Log.v(TAG, "showWaiting");
        View panel = getView();

        // The waiting message goes into the title view, the same view updateProgress writes its
        // stage name to.
        TextView status = (TextView) panel.findViewById(R.id.product_title);
        if (status != null) {
            status.setText(getString(R.string.download_is_waiting));
        }
    }

    private void updateProgress(int titleResId, int progress) {
        Log.v(TAG, "updateProgress: %d", progress);

        View panel = getView();
        if (panel != null) {
            ProgressBar progressBar = (ProgressBar) panel.findViewById(R.id.progress);
            TextView status = (TextView) panel.findViewById(R.id.product_title);

            if (progressBar != null) {
                // Progress is treated as a percentage, so a value of 42 fills 42 of 100.
                progressBar.setMax(100);
                progressBar.setProgress(progress);
            }

            if (status != null) {
                // titleResId names the stage: downloading or unpacking.
                status.setText(titleResId);
            }
        }
    }

    public void release() {
        if (mReceiver != null) {
            mReceiver.unregister(getActivity());
        }
        // Clearing the field makes a second call, from onClick followed by onPause, do nothing.
        mReceiver = null;
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    private class DownloadBroadcastReceiver extends DownloadStatusBroadcastReceiver {

        public DownloadBroadcastReceiver(String productId) {
            // The product id given to the base receiver identifies which product's broadcasts this
            // receiver is for.
            super(productId);
        }

        @Override
        protected void onDownloadProgress(int progress) {

            updateProgress(R.string.magazine_downloading, progress);
        }

        @Override
        protected void onUnpackProgress(int progress) {
            updateProgress(R.string.magazine_unpacking, progress);
        }

        @Override
        protected void onWait() {
            Log.v(TAG, "onWait: productId=%s", mProductId);
            showWaiting();
        }

        @Override
        protected void onError() {
            Log.v(TAG, "onError: productId=%s", mProductId);

            // Error, cancel and finish all send the same DOWNLOAD_CANCEL action, so the listener
            // cannot tell them apart from the action alone.
            notifyParentFragment();
        }

        @Override
        protected void onCancel() {
            Log.v(TAG, "onCancel: productId=%s", mProductId);

            notifyParentFragment();
        }

        @Override
        protected void onFinish() {
            Log.v(TAG, "onFinish: productId=%s", mProductId);

            notifyParentFragment();

        }
    }

    private void notifyParentFragment() {
        // The listener is null when the framework recreated this fragment through the empty
        // constructor, and then nothing is reported.
        if (mProductActionListener != null) {
            mProductActionListener.onProductAction(ProductActionListener.ProductAction.DOWNLOAD_CANCEL);
        }
    }

}
