/*
 * Binds rows of a cartoon cursor to inflated item views, loading each cartoon's icon from its
 * remote URL and showing one of the purchase, download, play or progress controls. bindView first
 * resets the icon to a placeholder. fillViewWithData then reads the id, purchased and downloaded
 * columns and picks the control from those flags and the shared Downloads tracker. That work sits
 * between unregister and register calls on the CartoonView, so a recycled view stops following the
 * previous cartoon's downloads before it follows the new one.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.cartoons.view.CartoonView;
import com.bridetro.talkingsmeshariki.download.Downloads;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class CartoonsAdapter extends CursorAdapter {

	private final LayoutInflater mLayoutInflater;

	private final Downloads mDownloads;

	private final BitmapDisplayer mDisplayer;

	private final DisplayImageOptions mImageLoaderOptions;

	/**
	 * The image options are built once here and shared by every row: memory and disk caching, no
	 * scaling by the loader, and the width-fitting preprocessor below.
	 */
	@SuppressWarnings("deprecation")
	public CartoonsAdapter(final Context context, final Cursor c, final boolean autoRequery,
			final View.OnClickListener clickListener, final Downloads downloads) {
		super(context, c, autoRequery);
		mLayoutInflater = LayoutInflater.from(context);
		mDownloads = downloads;
		mDisplayer = new ResizeBitmapDisplayHandler(context);

		// scales the icon proportionally to the item width
		BitmapProcessor preprocessor = new BitmapProcessor() {

			@Override
			public Bitmap process(Bitmap bitmap) {
				int newWidth = mContext.getResources().getDimensionPixelSize(R.dimen.cartoon_item_width);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// Height uses the same factor, so the aspect ratio is kept: with an item width of
				// 300 px, a 150x100 icon gets factor 2.0 and becomes 300x200.
				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = scaleWidth;

				Matrix matrix = new Matrix();
				matrix.setScale(scaleWidth, scaleHeight);
				return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			}
		};

		mImageLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.displayer(mDisplayer).preProcessor(preprocessor).imageScaleType(ImageScaleType.NONE).build();
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
		return mLayoutInflater.inflate(R.layout.cartoons_magazine_item, null);
	}

	private void fillViewWithData(final View view, final Cursor cursor) {

		CartoonView cartoonView = (CartoonView) view;
		// This must come before the row's fields change, so a recycled view stops receiving events
		// for the cartoon it showed before.
		cartoonView.unRegisterFromDownloadEvents();

		final String cartoonId = cursor.getString(cursor.getColumnIndexOrThrow(CartoonsHelper.CartoonColumns.ID));

		final ImageView iconImage = (ImageView) cartoonView.findViewById(R.id.icon);

		ImageLoader imageLoader = ImageLoader.getInstance();

		String url = CartoonsHelper.buildIconUrl(cartoonId);
		imageLoader.displayImage(url, iconImage, mImageLoaderOptions);

		cartoonView.setTag(cursor.getPosition());

		// The flags are read as text and parsed, and any value other than "true" (case ignored)
		// counts as false.
		boolean purchased = Boolean
				.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow(CartoonsHelper.CartoonColumns.PURCHASED)));

		boolean downloaded = Boolean.parseBoolean(cursor.getString(cursor
				.getColumnIndexOrThrow(CartoonsHelper.CartoonColumns.DOWNLOADED)));

		view.setTag(cartoonId);

		View purchase = view.findViewById(R.id.purchase);
		// All four controls are hidden first because a recycled view may still show another one,
		// and the branch below then makes exactly one visible.
		purchase.setVisibility(View.GONE);

		View download = view.findViewById(R.id.download);
		download.setVisibility(View.GONE);

		View playVideo = view.findViewById(R.id.play);
		playVideo.setVisibility(View.GONE);

		View progress = view.findViewById(R.id.progress);
		progress.setVisibility(View.GONE);

		if (!purchased) {
			purchase.setVisibility(View.VISIBLE);
		} else {
			// цартун уже куплен
			if (downloaded) {
				// и его скачали
				playVideo.setVisibility(View.VISIBLE);
			} else {
				// The key must match the one the download was started under, e.g.
				// "downloads.cartoons.42" for id 42.
				if (mDownloads.isDownloading(String.format("downloads.cartoons.%s", cartoonId))) {
					progress.setVisibility(View.VISIBLE);
				} else {
					download.setVisibility(View.VISIBLE);
				}
			}
		}

		cartoonView.registerForDownloadEvents();
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {

		ImageView iconView = ((ImageView) view.findViewById(R.id.icon));
		// The placeholder replaces a recycled view's old icon until the loader delivers the new
		// one.
		iconView.setImageResource(R.drawable.placeholder_smehar_cropped);

		fillViewWithData(view, cursor);
	}
}
