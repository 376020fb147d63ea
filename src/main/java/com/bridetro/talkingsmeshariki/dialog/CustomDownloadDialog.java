/*
 * Downloads the package set for one animation and shows progress in the dialog's download panel.
 * The constructor builds the URL list: one URL per available skin, plus one per available utensil
 * that has auxiliary animations. onStart registers a broadcast receiver keyed by the product id
 * and asks DownloadService to start, and the receiver's callbacks update the status text and
 * progress bar. release unregisters the receiver; it runs on stop and on the cancel button, and
 * cancel also stops the download.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.animation.AnimationInfo;
import com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationManager;
import com.bridetro.talkingsmeshariki.download.DownloadService;
import com.bridetro.talkingsmeshariki.download.DownloadStatusBroadcastReceiver;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.skins.Skin;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.util.ApplicationConstants;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.ArrayList;

public class CustomDownloadDialog extends CustomDialog implements OnClickListener {

	private final Activity mActivity;
	private static final String TAG = CustomDownloadDialog.class.getSimpleName();

	/**
	 * Routes DownloadService status broadcasts for this product to the dialog's panel; the cancel,
	 * error and finish callbacks are received but do nothing here.
	 */
	public final class DownloadBroadcastReceiver extends DownloadStatusBroadcastReceiver {
		public DownloadBroadcastReceiver(String productId) {
			super(productId);
		}

		@Override
		protected void onWait() {
			showWaiting();
		}

		@Override
		protected void onCancel() {
		}

		@Override
		protected void onError() {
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
		protected void onFinish() {
		}

	}

	private final String[] mDownloadLinks;

	private final String mProductId;

	private DownloadBroadcastReceiver mReceiver;

	public CustomDownloadDialog(Activity context, int theme, AnimationInfo animationInfo,
			ProductManager productManager, SkinsManager skinsManager, UtensilManager utensilManager,
			AuxAnimationManager auxAnimationManager) {
		super(context, theme);
		mActivity = context;
		// The product id is the key shared by the receiver and DownloadService, so start, progress
		// and stop all refer to the same download.
		mProductId = productManager.getProduct(ProductCategory.ANIMATIONS, animationInfo.getId()).getId();
		
		ArrayList<String> urls = new ArrayList<String>();
		for (Skin skin : skinsManager.getSkins()) {
			Product skinProduct = productManager.getProduct(ProductCategory.SKINS, skin.getId());
			// Skins for which isProductAvailable is false get no URL.
			if (!productManager.isProductAvailable(skinProduct)) {
				continue;
			}
			urls.add(animationInfo.getDownloadUrl(skin.getId()));
		}

		Utensil[] utensils = utensilManager.getUtensils();
		for (Utensil utensil : utensils) {
			if (!utensil.hasAuxAnimations()) {
				continue;
			}
			Product productUtensil = productManager.getProduct(ProductCategory.UTENSIL, utensil.getId());
			if (!productManager.isProductAvailable(productUtensil)) {
				continue;
			}
			// The URL comes from a format resource filled with the generated domain, the utensil
			// id and the animation id, in that order.
			String utensilAnimationPackageUrl = String.format(mActivity
					.getString(R.string.utensil_aux_animation_url_format), ApplicationConstants
					.generateDomain(), utensil.getId(), animationInfo.getId());
			urls.add(utensilAnimationPackageUrl);
		}

		// With two available skins and one eligible utensil, the array holds three URLs, the skin
		// URLs first.
		mDownloadLinks = new String[urls.size()];
		urls.toArray(mDownloadLinks);
		
		Log.v(TAG, "init: packages to download %d", mDownloadLinks.length);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made on each start and registered before the download begins, so
		// broadcasts sent as soon as it starts can reach it.
		mReceiver = new DownloadBroadcastReceiver(mProductId);
		mReceiver.register(getContext());
		DownloadService.startDownload(mProductId, mDownloadLinks, getContext());
	}

	/**
	 * The field is cleared after unregistering, so a second call does nothing; this only stops
	 * listening and does not stop the download.
	 */
	public void release() {
		if (mReceiver != null) {
			mReceiver.unregister(getContext());
			mReceiver = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		release();
	}

	private void updateProgress(int titleId, int progress) {
		View view = findViewById(R.id.download_panel);
		// Every view lookup is null-checked, so a layout without the panel, bar or status view
		// just skips that part of the update.
		if (view != null) {
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.download_progress);
			TextView status = (TextView) view.findViewById(R.id.status);
			if (pb != null) {
				// Progress is read as a percentage: a value of 40 fills the bar to 40 of 100.
				pb.setMax(100);
				pb.setProgress(progress);
			}
			if (status != null) {
				status.setText(titleId);
			}
		}
	}

	private void showWaiting() {
		View downloadPanel = findViewById(R.id.download_panel);
		TextView status = (TextView) downloadPanel.findViewById(R.id.status);
		if (status != null) {
			status.setText(getContext().getString(R.string.download_is_waiting));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Unregisters first so no further progress reaches the panel, then tells DownloadService
		// to stop this product's download.
		case R.id.btn_download_cancel:
			release();
			DownloadService.stopDownload(mProductId, getContext());
			break;
		}
	}

}
