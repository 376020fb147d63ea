/*
 * Shows a full-screen dialog that collects YouTube credentials and a video title and description,
 * then uploads the file at the given path through the YouTube controller. onCreate registers the
 * dialog as the controller's listener and onStop clears it, so only the state callbacks in between
 * reach this dialog. Each callback hands its UI work to runOnUiThread through prebuilt runnables
 * that swap the content between the login form and a progress view, show toasts or dismiss. After
 * a successful upload it saves the credentials, grants any pending YouTube coin refill and asks
 * the activity to show the share dialog with the video's watch URL.
 */
package com.bridetro.talkingsmeshariki.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bridetro.talkingsmeshariki.DialogIds;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.coins.RefillMethod;
import com.bridetro.talkingsmeshariki.offerwall.OfferWallService;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.util.StringUtils;
import com.bridetro.youtube.YouTubeController;
import com.bridetro.youtube.YouTubeState;
import com.bridetro.youtube.YouTubeStateListener;
import com.bridetro.youtube.util.Log;

public class UploadDialog extends Dialog implements View.OnClickListener, YouTubeStateListener {

	private static final String TAG = UploadDialog.class.getSimpleName();
	public Button mUploadButton;
	public EditText mTitle;
	public EditText mDescription;
	public EditText mUsername;
	public EditText mPassword;
	public ImageButton mCloseButton;
	private YouTubeController mYouTubeController;
	private Activity mActivity;
	private String mPath;
	private Handler mHandler = new Handler();
	private boolean mIsAuthorized = false;
	private StatisticsManager mStatisticsManager;
	private PreferencesHelper	mPreferences;
	private RefillManager	mRefillManager;

	/**
	 * State callbacks post these through runOnUiThread, which runs them at once on the UI thread
	 * and queues them otherwise, so a pair posted in sequence keeps its order.
	 */
	private final Runnable SHOW_AUTH_ERROR_RUNNABLE = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(mActivity, R.string.youtube_upload_auth_error, Toast.LENGTH_LONG).show();
		}
	};
	
	private final Runnable SHOW_ERROR_RUNNABLE = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(mActivity, R.string.youtube_upload_general_error, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Replaces the whole content view, so the login form's views are detached and showLoginForm
	 * must inflate and look them up again.
	 */
	private final Runnable SHOW_PROGRESS_RUNNABLE = new Runnable() {
		
		@Override
		public void run() {
			setContentView(R.layout.dialog_indeterminate_progress);
			TextView message = (TextView)findViewById(R.id.message);
			message.setText(R.string.progress_uploading_youtube);
			
		}
	};
	
	private final Runnable SHOW_LOGIN_FORM_RUNNABLE = new Runnable() {
		
		@Override
		public void run() {
			showLoginForm();
		}
	};
	
	private final Runnable CLOSE_DIALOG_RUNNABLE = new Runnable() {
		
		@Override
		public void run() {
			dismiss();
		}
	};
	
	/**
	 * Static, so it holds only the activity and URL captured for one finished upload rather than
	 * the dialog, which is dismissed by the time it runs.
	 */
	private static final class ShareConfirmationRunnable implements Runnable {
		
		private Activity mActivity;
		private String mWatchUrl;
		
		public ShareConfirmationRunnable(Activity activity, String watchUrl) {
			mActivity = activity;
			mWatchUrl = watchUrl;
		}


		@Override
		public void run() {
			Bundle data = new Bundle();
			data.putString("key_watch_url", mWatchUrl);
			// Dropped first, so the managed dialog is built anew around this upload's link.
			mActivity.removeDialog(DialogIds.SHARE_VIDEO_CONFIRMATION);
			mActivity.showDialog(DialogIds.SHARE_VIDEO_CONFIRMATION, data);
		}
		
	}

	public UploadDialog(Context context, String path, YouTubeController youTubeController,  StatisticsManager statisticsManager, RefillManager refillManager) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// The context must be an Activity, or this cast throws ClassCastException; the activity is
		// needed for runOnUiThread and its managed dialogs.
		mActivity = (Activity) context;
		mPath = path;
		this.mYouTubeController = youTubeController;
		this.mStatisticsManager = statisticsManager; 
		this.mPreferences = new PreferencesHelper(context);
		this.mRefillManager = refillManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mYouTubeController.setListener(this);
		showLoginForm();
	}

	@Override
	public void onClick(View view) {
		// Compares by identity with the views fetched by the latest showLoginForm call.
		if (view == mUploadButton) {
			String userName = getUsername();
			String password = getPassword();
			String videoTitle = getVideoTitle();
			String videoDescription = getVideoDescription();
			// Every field needs some non-whitespace text; a title of "   " trims to length 0, so
			// only the toast is shown and no upload starts.
			if (isThereAnEmptyField(new String[] {userName, password, videoTitle, videoDescription})) {
				Toast.makeText(mActivity, R.string.video_youtube_upload_form_not_filled_in, Toast.LENGTH_SHORT).show();
			} 
			else {
				// Called directly because onClick already runs on the UI thread. The fields still
				// reference the old EditText objects after the swap, and those keep their text for
				// the reads below.
				SHOW_PROGRESS_RUNNABLE.run();
				mYouTubeController.setLogin(getUsername());
				mYouTubeController.setPassword(getPassword());
				mYouTubeController.upload(mPath, getVideoTitle(), getVideoDescription());
			}
		} else if (view == mCloseButton) {
			this.dismiss();
		}
	}
	
	/**
	 * Returns true at the first blank entry and false for an empty array; a null entry would throw
	 * NullPointerException.
	 */
	private boolean isThereAnEmptyField(String[] strings) {
		for (String value : strings) {
			if (value.trim().length() == 0) {
				return true;
			}
		}
		return false;
	}
	
	private String getValue(EditText editText) {
		return editText.getText().toString();
	}
	
	private String getUsername() {
		return getValue(mUsername);
	}
	
	private String getPassword() {
		return getValue(mPassword);
	}
	
	private String getVideoTitle() {
		return getValue(mTitle);
	}

	private String getVideoDescription() {
		return getValue(mDescription);
	}

	@Override
	public void onYouTubeStateChanged(YouTubeState state, Bundle data) {
		Log.v(TAG, "onYouTubeStateChanged: state=%s", state);
		if (state == YouTubeState.NOT_AUTHORIZED) {
			mActivity.runOnUiThread(SHOW_AUTH_ERROR_RUNNABLE);
			// The rebuilt form loses the typed title and description and refills user name and
			// password from preferences.
			mActivity.runOnUiThread(SHOW_LOGIN_FORM_RUNNABLE);
		} else if (state == YouTubeState.UPLOADED) {
			
			// For UPLOADED the data bundle must be non-null and should carry the watch URL under
			// this key.
			String watchUrl = data.getString("key_watch_url");
			mActivity.runOnUiThread(CLOSE_DIALOG_RUNNABLE);
			// The secret is saved only when a user name is also present, because it is stored
			// under that name.
			if (!StringUtils.isEmpty(mYouTubeController.getUserName())) {
				mPreferences.saveYTUsername(mYouTubeController.getUserName());
				if (!StringUtils.isEmpty(mYouTubeController.getUserSecret())) {
					mPreferences.saveYTPassword(mYouTubeController.getUserName(), mYouTubeController.getUserSecret());
				}
			}
			// Runs on the callback's thread; only the coin popup is posted to the UI thread.
			rewardUserIfNeeded();
			mActivity.runOnUiThread(new ShareConfirmationRunnable(mActivity, watchUrl));
		} else if (state == YouTubeState.AUTHORIZED) {
			// no action needed
		} else if (state == YouTubeState.ERROR) {
			mActivity.runOnUiThread(SHOW_ERROR_RUNNABLE);
			mActivity.runOnUiThread(SHOW_LOGIN_FORM_RUNNABLE);
		} else if (state == YouTubeState.IN_PROGRESS) {
			mActivity.runOnUiThread(SHOW_PROGRESS_RUNNABLE);
		} else {
			mActivity.runOnUiThread(CLOSE_DIALOG_RUNNABLE);
		}
	}
	
	/**
	 * Only when a "youtube" refill is pending and a refill method exists is the refill applied and
	 * a popup with its reward amount shown.
	 */
	private void rewardUserIfNeeded() {
		if (mRefillManager.isRefillPending("youtube")) {
			RefillMethod refillMethod = mRefillManager.getRefillMethod("youtube");
			if (refillMethod != null) {
				mRefillManager.onPendingRefill(refillMethod);
				mActivity.runOnUiThread(new OfferWallService.CoinBonusPopupRunnable(mActivity, refillMethod.getRewardAmount()));
			}
		}
	}
	
	private void showLoginForm() {
		setContentView(R.layout.youtube_login);
		mUploadButton = (Button)findViewById(R.id.btn_upload);
		mCloseButton = (ImageButton)findViewById(R.id.close_button);

		mTitle = (EditText)findViewById(R.id.title);
		mDescription = (EditText)findViewById(R.id.description);
		mUsername = (EditText)findViewById(R.id.username);
		mPassword = (EditText)findViewById(R.id.password);
		
		String username = mPreferences.getYTUsername();
		// The saved secret is looked up by the saved user name, so the password is refilled only
		// for that user.
		String secret = mPreferences.getYTSecret(username);
		
		if (!StringUtils.isEmpty(username)) {
			mUsername.setText(username);
		}
		if (!StringUtils.isEmpty(secret)) {
			mPassword.setText(secret);
		}
		
		mUploadButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		mYouTubeController.setListener(null);
	}
	
}
