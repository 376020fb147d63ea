/*
 * Dialog fragment for the install step in one of two forms, chosen by a type stored in its
 * arguments: a progress view, or an error view with an OK button. The progress form listens to the
 * InstallationManager singleton while resumed and drops the listener on pause. onResume compares
 * the manager's state with this fragment's type and swaps in the other form when they disagree.
 * Each swap removes this fragment in a transaction and shows a new instance under the same tag.
 * When installation finishes, or the dialog is cancelled, the host activity is finished.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.install.InstallationManager;
import com.bridetro.talkingsmeshariki.install.InstallationManager.InstallationProgressListener;
import com.bridetro.talkingsmeshariki.install.InstallationManager.InstallationState;

public class InstallationDialogFragment extends DialogFragment implements InstallationProgressListener,
		OnClickListener {
	public interface DialogTypes {
		// dialog with a progress bar
		public static final int INSTALLATION_PROGRESS = 0;
		// dialog with Ok button, to show the installation error
		public static final int INSTALLATION_ERROR = 1;
	}

	/**
	 * Both forms are shown under this one tag.
	 */
	public static final String TAG = "installation_dialog";

	private static final String KEY_DIALOG_TYPE = "dialog_type";

	/**
	 * Used by the framework to recreate this fragment; the dialog type is then read from the
	 * arguments.
	 */
	public InstallationDialogFragment() {
		setStyle(STYLE_NO_TITLE, 0);
	}

	/**
	 * The dialog type is fixed at construction and kept in the arguments, and only the two
	 * DialogTypes values produce a view.
	 */
	public InstallationDialogFragment(int dialogType) {
		this();
		Bundle arguments = new Bundle();
		arguments.putInt(KEY_DIALOG_TYPE, dialogType);
		setArguments(arguments);
	}

	/**
	 * Returns the shown instance so callers can register it as the manager's listener.
	 */
	public static InstallationDialogFragment showFragment(FragmentManager mgr, int dialogType) {
		InstallationDialogFragment dialog = newInstance(dialogType);
		dialog.show(mgr, TAG);
		return dialog;
	}

	@Override
	public void onClick(View v) {		
		// Only the error form's OK button is wired to this, so it acts as a retry. It replaces the
		// error dialog with a progress dialog, sets the new instance as the manager's listener,
		// and restarts installation with the manager's own hasToInstall flag.
		removeCurrentFragment();
		// show new progress dialog
		InstallationDialogFragment progressDialog = showFragment(getFragmentManager(),
											DialogTypes.INSTALLATION_PROGRESS);
		// try to install packages
		InstallationManager manager = InstallationManager.getInstance(getActivity());
		// get install flag 
		boolean toInstall = manager.hasToInstall();
		// subscribe for installation state
		manager.setInstallationProgressListener(progressDialog);
		// and start installation
		manager.startInstallation(toInstall);		
	}
	
	public static InstallationDialogFragment newInstance(int dialogType) {
		return new InstallationDialogFragment(dialogType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;

		LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());

		// A type other than the two constants leaves rootView null, so no view is returned and the
		// window background is left as it was.
		if (getArguments().getInt(KEY_DIALOG_TYPE) == DialogTypes.INSTALLATION_PROGRESS) {
			rootView = mLayoutInflater.inflate(R.layout.small_popup_progress, container, false);

			TextView progressTitle = (TextView) rootView.findViewById(R.id.progressMessage);
			progressTitle.setText(R.string.downloading_graphics_adapted_to_your_screen_size);

			ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
			// Starts at 0 and is advanced by onProgress.
			progressBar.setProgress(0);
		} else if (getArguments().getInt(KEY_DIALOG_TYPE) == DialogTypes.INSTALLATION_ERROR) {
			rootView = mLayoutInflater.inflate(R.layout.small_popup_alert, container, false);

			TextView confirmationText = (TextView) rootView.findViewById(R.id.message);
			confirmationText.setText(R.string.installation_error_message);

			Button button = (Button) rootView.findViewById(R.id.ok);
			button.setOnClickListener(this);
		}
		if (rootView != null) {
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return rootView;
	}

	@Override
	public void onProgress(InstallationState state, int progress) {
		// The title is set on each call because the manager moves from downloading to unpacking,
		// and the same bar then shows the progress of whichever phase is current.
		switch (state) {
		case DOWNLOADING: {
			TextView prgTitle = (TextView) getView().findViewById(R.id.progressMessage);
			prgTitle.setText(R.string.downloading_graphics_adapted_to_your_screen_size);
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setProgress(progress);
			break;
		}
		case UNPACKING: {
			TextView prgTitle = (TextView) getView().findViewById(R.id.progressMessage);
			prgTitle.setText(R.string.preparing_to_run_the_app_for_the_first_time_please_wait);
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setProgress(progress);
			break;
		}
		case ERROR: {
			throw new Error("NOT implemented");
		}
		}
	}

	@Override
	public void onFinish(boolean isSuccess) {		
		InstallationManager manager = InstallationManager.getInstance(getActivity());
		// The listener is cleared first, so no more callbacks reach this fragment once it is
		// removed. The host activity is then finished and TalkingSmesharikiActivity started.
		manager.setInstallationProgressListener(null);
		removeCurrentFragment();
		Intent appIntent = new Intent(getActivity(), TalkingSmesharikiActivity.class);
		getActivity().finish();
		startActivity(appIntent);		
	}

	private void removeCurrentFragment() {
		// commit() schedules the removal instead of applying it at once.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(this).commit();
	}

	@Override
	public void onError() {
		// Replaces itself with the error form, whose OK button leads back to onClick.
		removeCurrentFragment();
		showFragment(getFragmentManager(), DialogTypes.INSTALLATION_ERROR);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Progress arriving while paused is not shown; onResume reads the current state instead.
		InstallationManager manager = InstallationManager.getInstance(getActivity());
		manager.setInstallationProgressListener(null);				
	}
	
	@Override
	public void onResume() {
		super.onResume();
		InstallationManager manager = InstallationManager.getInstance(getActivity());
		InstallationState state = manager.getInstallationState();
		// For example, if this is the error form and the manager reports UNPACKING, this fragment
		// is removed and a progress form is shown, which registers itself in its own onResume. A
		// resumed progress form just re-registers. In ERROR, a progress form is swapped for the
		// error form. Any other state takes no action.
		switch(state) {
		case DOWNLOADING:
		case UNPACKING: {
			if (getArguments().getInt(KEY_DIALOG_TYPE) == DialogTypes.INSTALLATION_ERROR) {
				removeCurrentFragment();
				showFragment(getFragmentManager(), DialogTypes.INSTALLATION_PROGRESS);				
			} else {
				manager.setInstallationProgressListener(this);				
			}
			break;
		}
		case ERROR: {
			if (getArguments().getInt(KEY_DIALOG_TYPE) != DialogTypes.INSTALLATION_ERROR) {
				removeCurrentFragment();
				showFragment(getFragmentManager(), DialogTypes.INSTALLATION_ERROR);
			}	
			break;
		}
		}		
	}	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling, for example with the back key, finishes the whole host activity, not only
		// the dialog.
		getActivity().finish();
	}	
}
