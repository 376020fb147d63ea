/*
 * Runs as a started service that downloads content by tag. A new download starts paused whenever
 * others exist, and waiting ones are resumed one at a time in FIFO order. Clients use the static
 * helpers, whose intents onStartCommand dispatches to the start, stop or resume handlers;
 * controllers report back through the ProgressListener callbacks. mControllers maps each live tag
 * to its controller and mWaitingControllers holds the paused tags; a finish, error or stop drops
 * the tag from mControllers and Downloads and cancels its notification. Status changes are
 * broadcast with the tag as category, and after a normal finish the matching product is marked
 * installed or CartoonsService is told.
 */
package com.bridetro.talkingsmeshariki.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationManager;
import com.bridetro.talkingsmeshariki.cartoons.CartoonsService;
import com.bridetro.talkingsmeshariki.install.DownloadController;
import com.bridetro.talkingsmeshariki.install.DownloadController.DownloadControllerState;
import com.bridetro.talkingsmeshariki.install.DownloadController.ProgressListener;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.skins.Skin;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends Service implements ProgressListener {


	/**
	 * The tag is the single key for a download: map key, notification tag, broadcast category, and
	 * product id for ProductManager lookups.
	 */
	public static final String DOWNLOAD_TAG_EXTRA = "DownloadService.DOWNLOAD_TAG_EXTRA";
	public static final String DOWNLOAD_LINK_EXTRA = "DownloadService.DOWNLOAD_LINK_EXTRA";
	/**
	 * handleStartNewDownload checks the single-link extra first, so an intent carrying both extras
	 * uses only DOWNLOAD_LINK_EXTRA.
	 */
	public static final String DOWNLOAD_LINKS_EXTRA = "DownloadService.DOWNLOAD_LINKS_EXTRA";
	
	// Extras для {@link CATEGORY_FILE_DOWNLOAD}
	private static final String DOWNLOAD_TO_EXTRA = "DownloadService.DOWNLOAD_TO_EXTRA";
	/**
	 * Read only when the intent has CATEGORY_FILE_DOWNLOAD; it becomes the notification title.
	 */
	private static final String DOWNLOAD_NOTIFICATION_TITLE = "DownloadService.DOWNLOAD_NOTIFICATION_TITLE";
	
	/**
	 * Категория Intent, при установке которой сервис скачивает одиночный {@link File} по заданному пути
	 */
	private static final String CATEGORY_FILE_DOWNLOAD = "DownloadService.CATEGORY_FILE_DOWNLOAD";
	
	/**
	 * onStartCommand handles only these three actions and ignores any other action.
	 */
	public static final String ACTION_START_DOWNLOAD_ACTION = "com.bridetro.talkingsmeshariki.download.START_DOWNLOAD_ACTION";
	public static final String ACTION_STOP_DOWNLOAD_ACTION = "com.bridetro.talkingsmeshariki.download.STOP_DOWNLOAD_ACTION";
	public static final String ACTION_RESUME_PENDING_DOWNLOADS = "com.bridetro.talkingsmeshariki.download.ACTION_RESUME_PENDING_DOWNLOADS";
	
	public static final String DOWNLOAD_PROGRESS_EXTRA = "DownloadService.DOWNLOAD_PROGRESS_EXTRA";
	public static final String DOWNLOAD_STATUS_EXTRA = "DownloadService.DOWNLOAD_STATUS_EXTRA";
	
	/**
	 * Sent in DOWNLOAD_STATUS_EXTRA; cancel, error and finish broadcasts carry progress -1.
	 */
	public static final String STATUS_CANCEL = "status_cancel";
	public static final String STATUS_WAITING = "status_waiting";
	public static final String STATUS_DOWNLOADING = "status_downloading";
	public static final String STATUS_ERROR = "status_error";
	public static final String STATUS_FINISH = "status_finish";
	public static final String STATUS_UNPACKING = "status_unpacking";
	
	/**
	 * Every broadcast also carries the tag as a category, so a receiver can filter for one
	 * download.
	 */
	public static final String ACTION_ON_DOWNLOAD_STATUS_UPDATED =
							"com.bridetro.talkingsmeshariki.download.DownloadService.ON_DOWNLOAD_STATUS";
	
	private ProductManager mProductManager;
	private UtensilManager mUtensilManager;
	private SkinsManager mSkinsManager;
	private AuxAnimationManager mAuxAnimationManager;
	/**
	 * Kept in step with mControllers; a non-empty Downloads also forces new downloads to start
	 * paused.
	 */
	private Downloads mDownloads;
	
	private static final String TAG = DownloadService.class.getSimpleName();
	
	private static final String TMP_FOLDER = "tmp";
	/**
	 * Marks cartoon downloads; the rest of the tag is passed on as the cartoon id.
	 */
	private static final String DOWNLOAD_CATEGORY = "downloads.cartoons.";
	
	/**
	 * Every download shares this id, so notify and cancel tell notifications apart by the (tag,
	 * id) pair.
	 */
	private static final int PROGRESS_NOTIFICATION_ID = 333;
	private File mTmpDir;
	private File mDstDir;
	private NotificationManager mNotificationManager;
	private int mHeight;
	private int mWidth;
	/**
	 * Holds every live controller, waiting ones included; the tag is removed on finish, error or
	 * stop.
	 */
	private Map<String, DownloadController> mControllers = new ConcurrentHashMap<String, DownloadController>();
    /**
     * Tags of paused controllers in arrival order; onResumeDownloads polls from the head.
     */
    private ConcurrentLinkedQueue<String> mWaitingControllers = new ConcurrentLinkedQueue<String>();
	
	/**
	 * The three managers are created lazily; only onFinish needs them, when it marks a product
	 * installed.
	 */
	private UtensilManager getUtensilManager() {
    	if (mUtensilManager == null) {
    		mUtensilManager = new UtensilManager(getApplicationContext());
    	}
    	return mUtensilManager;
    }
	
	private SkinsManager getSkinsManager() {
    	if (mSkinsManager == null) {
    		mSkinsManager = SkinsManager.getInstance(getApplicationContext());
    	}
    	return mSkinsManager;
    }

	private AuxAnimationManager getAuxAnimationManager() {
		if(mAuxAnimationManager == null) {
			mAuxAnimationManager = new AuxAnimationManager(getApplicationContext());
		}

		return mAuxAnimationManager;
	}

	/**
	 * If a controller already exists for the tag, the request only reports its current status (see
	 * onStartDownloadAction).
	 */
	public static final void startDownload(String downloadTag, String downloadUri, Context context) {
    	Intent intent = new Intent(DownloadService.ACTION_START_DOWNLOAD_ACTION);
    	intent.setClass(context, DownloadService.class);
    	intent.putExtra(DownloadService.DOWNLOAD_TAG_EXTRA, downloadTag);
    	intent.putExtra(DownloadService.DOWNLOAD_LINK_EXTRA, downloadUri);
    	context.startService(intent);
    }

    public static final void startDownload(String downloadTag, String[] downloadUriList, Context context) {
    	Intent intent = new Intent(DownloadService.ACTION_START_DOWNLOAD_ACTION);
    	intent.setClass(context, DownloadService.class);
    	intent.putExtra(DownloadService.DOWNLOAD_TAG_EXTRA, downloadTag);
    	intent.putExtra(DownloadService.DOWNLOAD_LINKS_EXTRA, downloadUriList);
    	context.startService(intent);
    }
    
    /**
     * The resume goes through startService, so it runs in a later onStartCommand and not inside
     * the caller's current work.
     */
    public static final void resumeDownloads(Context context) {
    	Intent intent = new Intent(ACTION_RESUME_PENDING_DOWNLOADS);
    	intent.setClass(context, DownloadService.class);
    	context.startService(intent);
    }

    public static final void stopDownload(String downloadTag, Context context) {
    	Intent intent = new Intent(ACTION_STOP_DOWNLOAD_ACTION);
    	intent.putExtra(DOWNLOAD_TAG_EXTRA, downloadTag);
    	intent.setClass(context, DownloadService.class);
    	context.startService(intent);
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// App-specific external storage; downloads are staged in the tmp subfolder and finished
    	// content goes to the root.
    	mDstDir = getExternalFilesDir(null);
    	mTmpDir = getExternalFilesDir(TMP_FOLDER);
    	DisplayMetrics metrics = getResources().getDisplayMetrics(); 
    	// The screen size is passed to every controller's start call.
    	mWidth = metrics.widthPixels;
    	mHeight = metrics.heightPixels;
    	mNotificationManager = (NotificationManager) DownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
    	mProductManager = ProductManager.getInstance(getApplicationContext());
    	mDownloads = Downloads.getInstance();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// With START_STICKY the system may restart the service with a null intent, which is then
    	// ignored.
    	String action = null;
    	if (intent != null) {
    		action = intent.getAction();
    	}
    	Log.v(TAG, "onStartCommand");
    	
    	if (action != null) {
    		Log.v(TAG, "onStartCommand action= %s", action);
    		//первый запуск скачивания производится всегда через этот интнент
        	if (ACTION_START_DOWNLOAD_ACTION.equals(action)) {
        		onStartDownloadAction(intent);
        	} else if (ACTION_STOP_DOWNLOAD_ACTION.equals(action)) {
        		onStopDownloadAction(intent);
        	} else if (ACTION_RESUME_PENDING_DOWNLOADS.equals(action)) {
        		onResumeDownloads(intent);
        	}
    	}
    	
    	return Service.START_STICKY;
    }

	@Override
	public void onProgress(String tag, DownloadControllerState state, int progress) {
		updateProgress(tag, state, progress);
		notifyReceivers(tag, state == DownloadControllerState.DOWNLOADING ? 
				STATUS_DOWNLOADING : (state == DownloadControllerState.UNPACKING ? STATUS_UNPACKING : STATUS_WAITING), progress);
	}

	@Override
	public void onError(String tag) {
		Log.v(TAG, "onError: tag=%s", tag);
		mNotificationManager.cancel(tag, PROGRESS_NOTIFICATION_ID);
		DownloadController controller = mControllers.remove(tag);
		mDownloads.removeDownloads(tag);
		//если один из контролеров свалился по ошибке пытаемся стартовать другой
		notifyReceivers(tag, STATUS_ERROR, -1);
		//show the error toast
		Product product = mProductManager.getProduct(tag);
		if (product != null) {
			Toast.makeText(this, 
					String.format(getString(R.string.product_dowloading_toast_message_format), 
								getString(product.getTitleResId())), Toast.LENGTH_SHORT).show();
		} else if ( tag.startsWith(DOWNLOAD_CATEGORY) && controller instanceof SingleFileDownloadController ) {
			SingleFileDownloadController sf = (SingleFileDownloadController) controller;
			Toast.makeText(this, 
					String.format(getString(R.string.product_dowloading_toast_message_format), 
								sf.getTitle()), Toast.LENGTH_SHORT).show();
		}
		resumeDownloads(this);
	}
	
	@Override
	public void onFinish(final String tag, boolean manually) {
		Log.v(TAG, "onFinish: tag=%s", tag);
    	mNotificationManager.cancel(tag, PROGRESS_NOTIFICATION_ID);
		mControllers.remove(tag);
		mDownloads.removeDownloads(tag);
		//как только скачался контент можно стартовать другие
		notifyReceivers(tag, manually ? STATUS_CANCEL : STATUS_FINISH, -1);
		resumeDownloads(this);
    	
    	if (!manually) {
	    	final Product product = mProductManager.getProduct(tag);
	        if (product == null) {
	        	//TODO fix this in a smarter way
	        	if (tag.startsWith(DOWNLOAD_CATEGORY)) {
	        		// For the tag "downloads.cartoons.42", CartoonsService receives the id "42".
	        		Intent cartoonDownloadedIntent = CartoonsService.buildCartoonDownloadedIntent(getApplicationContext(), tag.replace(DOWNLOAD_CATEGORY, ""));
	        		startService(cartoonDownloadedIntent);
	        	}
	        	// A tag that matches no product gets only the finish broadcast, plus the cartoon
	        	// intent if it has the cartoon prefix.
	        	return;
	        }
	        //TODO throw this side of branches into separated thread
	        switch (product.getCategory()) {
				case UTENSIL:
					Utensil utensil = getUtensilManager().getUtensil(product.getProductIdInCategory());
					if (utensil != null) {
						getUtensilManager().setInstalled(utensil);
					}
					break;
					
				case SKINS:
					Skin skin = getSkinsManager().getSkin(product.getProductIdInCategory());
					if (skin != null) {
						getSkinsManager().setSkinInstalled(skin.getId());
					}
	
					break;
				case ANIMATIONS:
					getAuxAnimationManager().setInstalled(product.getProductIdInCategory());
					break;
			}
    	}
	}
	
	/**
	 * Очередь на скачивание не должна быть пустой и не должно быть задач, которые сейчас выполняются
	 */
	synchronized private void onResumeDownloads(Intent intent) {
		// Resumes at most one waiting controller per call, and only when no controller is
		// DOWNLOADING or UNPACKING.
		Log.v(TAG, "onResumeDownloads: %s", intent);
		if (mControllers.isEmpty()) {
    		Log.v(TAG, "onResumeDownloads: queue is empty");
		} else {
			if (!mWaitingControllers.isEmpty()) {
				boolean isThereRunningTask = false;
				// Waiting controllers do not count as running, so a map holding only waiting
				// entries lets the head of the queue resume.
				for (String tag : mControllers.keySet()) {
		            DownloadController controller = mControllers.get(tag);
		            if (controller.getState() == DownloadControllerState.UNPACKING || 
		            		controller.getState() == DownloadControllerState.DOWNLOADING) {
		            	Log.v(TAG, "onResumeDownloads: there is a task running=%s", tag);
		            	isThereRunningTask = true;
		            	break;
		            }
		        }
				
				Log.v(TAG, "onResumeDownloads: isThereRunningTask=%b", isThereRunningTask);
				//если ли уже работающие Controllerы?
				if (!isThereRunningTask) {
		    		String controllerTagToResume = mWaitingControllers.poll();
		    		if (controllerTagToResume == null) {
		    			Log.w(TAG, "onResumeDownloads: waiting queue is empty");
		    			return;
		    		}
		    		// The polled tag is expected to still be in mControllers; onStopDownloadAction
		    		// removes a tag from both collections.
		    		DownloadController controller = mControllers.get(controllerTagToResume);
		    		controller.resume();
				}
			} else {
				Log.v(TAG, "onResumeDownloads: waiting queue is empty");
			}
		}
	}
	
	/**
	 * Стартует или добавляет на закачку
	 */
	synchronized private void handleStartNewDownload(Intent intent) {
		Log.v(TAG, "handleStartNewDownload: %s", intent);
		String tag = intent.getStringExtra(DOWNLOAD_TAG_EXTRA);
		// With nothing in progress the first download starts at once; a second request arriving
		// meanwhile starts paused and joins the queue.
		boolean mustBePaused = !mControllers.isEmpty() || !mDownloads.isEmpty();
		Log.v(TAG, "handleStartNewDownload: download=%s, mustBePaused=%b", tag, mustBePaused);
		DownloadController controller;
		if (intent.hasExtra(DOWNLOAD_LINK_EXTRA)) {
			String link = intent.getStringExtra(DOWNLOAD_LINK_EXTRA);
			if (link == null) {
				return;
			}
			
			// The category selects a SingleFileDownloadController, which saves to the given path
			// under the given title; otherwise the tmp and destination dirs are used.
			boolean isCategoryFileDownload = intent.hasCategory(CATEGORY_FILE_DOWNLOAD);
			
			if (isCategoryFileDownload) {
				String notificationTitle = intent.getStringExtra(DOWNLOAD_NOTIFICATION_TITLE);
				String fileSaveToPath = intent.getStringExtra(DOWNLOAD_TO_EXTRA);
				
				// startDownloadFile always puts DOWNLOAD_TO_EXTRA, so its path reaches this
				// constructor.
				File saveTo = new File(fileSaveToPath);
				controller = new SingleFileDownloadController(tag, this, saveTo, notificationTitle);
			} else {
				controller = new DownloadController(tag, this, mTmpDir, mDstDir);
			}
			
			Log.v(TAG, "handleStartNewDownload: tag=%s has one url=%s", tag, link);
			// The controller is started even when it must wait, so it exists in WAITING state and
			// resume() can continue it later.
			controller.start(link, mWidth, mHeight, mustBePaused);
		} else if (intent.hasExtra(DOWNLOAD_LINKS_EXTRA)) {
			String[] links = intent.getStringArrayExtra(DOWNLOAD_LINKS_EXTRA);
			if (links == null) {
				return;
			}
			Log.v(TAG, "handleStartNewDownload: tag=%s has %d urls to download", tag, links.length);
			MultipleDownloadController multipleController = new MultipleDownloadController(tag, this, mTmpDir, mDstDir);
			multipleController.start(links, mWidth, mHeight, mustBePaused);
			controller = multipleController;
		} else {
			Log.w(TAG, "handleStartNewDownload: no link extra available");
			return;
		}
		// The controller is registered only after a successful start branch; every early return
		// leaves no trace in the map or in Downloads.
		mControllers.put(tag, controller);
		mDownloads.addDownloads(tag);
		
		if (mustBePaused) {
			mWaitingControllers.add(tag);
			notifyReceivers(tag, STATUS_WAITING, 0);
			// A waiting download gets its notification at once. The resume request then starts it
			// if nothing else is running.
			updateProgress(tag, controller.getState(), controller.getProgress());
			resumeDownloads(this);
		} else {
			notifyReceivers(tag, STATUS_DOWNLOADING, 0);
		}
	}

	/**
	 * Стартует новую закачку или сообщает состояние уже существующей
	 */
	private void onStartDownloadAction(Intent intent) {
		// A missing tag is ignored, since every structure is keyed by it.
		String tag = intent.getStringExtra(DOWNLOAD_TAG_EXTRA);
    	if (tag == null) {
			return;
		}
    	
		// A known tag is never started twice; its current status is broadcast again instead.
		if (!mControllers.containsKey(tag)) {
			handleStartNewDownload(intent);
		} else {
			DownloadController controller = mControllers.get(tag);
			DownloadControllerState state = controller.getState();
			 
			if (state == DownloadControllerState.DOWNLOADING) {
				notifyReceivers(tag, STATUS_DOWNLOADING, controller.getProgress());
			} else if (state == DownloadControllerState.UNPACKING) {
				notifyReceivers(tag, STATUS_UNPACKING, controller.getProgress());
			} else if (state == DownloadControllerState.WAITING) {
				notifyReceivers(tag, STATUS_WAITING, controller.getProgress());
			}
			//по-любому обновим прогресс
			updateProgress(tag);
		}
	}

	private void onStopDownloadAction(Intent intent) {
		// An unknown tag still clears Downloads, the queue and the notification, and broadcasts
		// cancel.
		String tag = intent.getStringExtra(DOWNLOAD_TAG_EXTRA);
    	if (tag != null) {
    		DownloadController controller = mControllers.remove(tag);
    		if (controller != null) {
    			controller.cancel();
    		}
    		mDownloads.removeDownloads(tag);
	    	mWaitingControllers.remove(tag);
	    	mNotificationManager.cancel(tag, PROGRESS_NOTIFICATION_ID);
	    	notifyReceivers(tag, STATUS_CANCEL, -1);
		} else {
			Log.w(TAG, "onStopDownloadAction: unknown download=%s", tag);
		}
	}
	
	private PendingIntent getCancelPendingIntent(String tag) {
		Intent intent = new Intent(ACTION_STOP_DOWNLOAD_ACTION);
		intent.setClass(this, DownloadService.class);
		intent.putExtra(DOWNLOAD_TAG_EXTRA, tag);
		// The tag is added as a category so each notification keeps its own cancel intent; with
		// only the extra differing, FLAG_UPDATE_CURRENT would give all of them the last tag.
		intent.addCategory(tag);
		
		// The request code is the same for every tag; the tag category added above is what keeps
		// each PendingIntent separate.
		return PendingIntent.getService(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Tapping the notification opens the main activity.
	 */
	private PendingIntent getContentPendingIntent() {
		Intent intent = new Intent();
		intent.setClass(this, TalkingSmesharikiActivity.class);
		
		return PendingIntent.getActivity(this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * ERROR drops the controller and its notification without a broadcast; any other state not
	 * listed leaves everything unchanged.
	 */
	private void updateProgress(String tag) {
		DownloadController controller = mControllers.get(tag);
		if (controller != null) {
			switch (controller.getState()) {
				case UNPACKING:
				case DOWNLOADING:
				case WAITING:
					updateProgress(tag, controller.getState(), controller.getProgress());
					break;
				case ERROR:
					mControllers.remove(tag);
					mNotificationManager.cancel(tag, PROGRESS_NOTIFICATION_ID);
					break;
			}
		}
	}
	
	/**
	 * Called for both new and running downloads; a tag with no controller is skipped.
	 */
	private void updateProgress(String tag, DownloadControllerState state, int progress) {
		//from products
		Product product = mProductManager.getProduct(tag);
		
		DownloadController controller = mControllers.get(tag);
		if (controller == null) {
			//for whatever reason there is no controller...
			return;
		}
		
		boolean isSingleFileDownloadMode = controller instanceof SingleFileDownloadController;
		
		/*
		 * Уведомление обновляется, только если продукт определился или скачивается одиночный файл
		 * (в этом случае продукта нет)
		 */
		if (product != null || isSingleFileDownloadMode) {
			int titleFormat;
			String productTitle;
			if (isSingleFileDownloadMode) {
				SingleFileDownloadController sc = (SingleFileDownloadController) controller;
				//in that case the title comes from the controller
				productTitle = sc.getTitle();
				// UNPACKING uses the unpacking format and DOWNLOADING the downloading format; any
				// other state uses the waiting format.
				titleFormat = 
					state == DownloadControllerState.UNPACKING ? R.string.product_unpacking_notification_message_format :
							 (state == DownloadControllerState.DOWNLOADING ? 
									 R.string.product_downloading_notification_message_format : R.string.product_downloading_waiting_notification_message_format);
			} else {
				titleFormat = 
						state == DownloadControllerState.UNPACKING ? R.string.product_unpacking_notification_message_format :
								 (state == DownloadControllerState.DOWNLOADING ? 
										 R.string.product_downloading_notification_message_format : R.string.product_downloading_waiting_notification_message_format);
				productTitle = getString(product.getTitleResId());
			}
			// The resolved title fills the single placeholder of the chosen format string.
			String productName = String.format(getString(titleFormat), productTitle);
			
			// A fresh notification is built on every update and replaces the previous one, since
			// tag and id match.
			Notification notification = new DownloadNotificationBuilder(this, controller.getTime())
													.setMessage(productName)
													.setProgress(progress)
													.setCancelIntent(getCancelPendingIntent(tag))
													.setContentIntent(getContentPendingIntent())
													.build();
			mNotificationManager.notify(tag, PROGRESS_NOTIFICATION_ID, notification);
			
		}
	}
	
	/**
	 * The tag goes in as a category, so an IntentFilter with that category receives only this
	 * download's updates.
	 */
	private void notifyReceivers(String tag, String status, int progress) {
		Intent intent = new Intent(ACTION_ON_DOWNLOAD_STATUS_UPDATED);
		intent.addCategory(tag);
		intent.putExtra(DOWNLOAD_STATUS_EXTRA, status);
		intent.putExtra(DOWNLOAD_PROGRESS_EXTRA, progress);
    	sendBroadcast(intent);
	}

	/**
	 * Tags it to the single-file path, which needs the save path and the notification title in the
	 * extras.
	 */
	public static void startDownloadFile(String downloadTag, String downloadUriString,
			Context applicationContext, String fileSaveToPath, String notificationTitle) {
    	Intent intent = new Intent(DownloadService.ACTION_START_DOWNLOAD_ACTION);
    	intent.setClass(applicationContext, DownloadService.class);
    	intent.addCategory(CATEGORY_FILE_DOWNLOAD);
    	intent.putExtra(DownloadService.DOWNLOAD_TAG_EXTRA, downloadTag);
    	intent.putExtra(DownloadService.DOWNLOAD_LINK_EXTRA, downloadUriString);
    	intent.putExtra(DOWNLOAD_TO_EXTRA, fileSaveToPath);
    	intent.putExtra(DOWNLOAD_NOTIFICATION_TITLE, notificationTitle);
    	applicationContext.startService(intent);
    }
}
