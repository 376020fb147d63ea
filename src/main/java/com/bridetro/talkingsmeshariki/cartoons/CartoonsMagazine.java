/*
 * Hosts the cartoon gallery screen. Two tab buttons switch one container between an all-cartoons
 * and a user-cartoons sub-fragment, both created in onCreateView and swapped by setSubFragment. A
 * loading spinner shown at view creation stays up until the receiver gets a list status broadcast
 * from CartoonsService; the receiver is registered only between onResume and onPause. On a
 * successful status it may offer to restore purchases. Accepting starts the service's restore
 * action, and its result broadcast closes the progress dialog, stores the done flag and reports
 * the count. The shared image loader is configured in onCreate and destroyed in onDestroyView.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.dialog.AlertDialogFragment;
import com.bridetro.talkingsmeshariki.dialog.ConfirmationDialogFragment;
import com.bridetro.talkingsmeshariki.dialog.IndeterminateDialogFragment;
import com.bridetro.talkingsmeshariki.dialog.MessageDialogFragment;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class CartoonsMagazine extends Fragment implements View.OnClickListener {

    /**
     * Preference flag set once a restore has completed; while it is false, a successful list
     * status can prompt for a restore.
     */
    public static final String KEY_RESTORE_PERFORMED = "key_cartoons_restore_performed";

    /**
     * One filter covers both service broadcasts, the list status and the restore result, so a
     * single receiver handles both.
     */
    private static final IntentFilter sGetCartoonsIntentFilter;

    static {
        sGetCartoonsIntentFilter = new IntentFilter(CartoonsService.ACTION_GET_CARTOONS_STATUS_CHANGED);
        sGetCartoonsIntentFilter.addAction(CartoonsService.ACTION_GET_CARTOONS_RESTORE_STATUS);
    }

    private AllCartoonsFragment mAllCartoonsFragment;

    private UserCartoonsFragment mUserCartoonsFragment;

    private ConfirmationDialogFragment mRestoreConfirmation;

    private MessageDialogFragment mRestoringFragment;

    private IndeterminateDialogFragment mSpinnerProgress;

    /**
     * Limits the restore prompt to one per fragment instance, even if several OK statuses arrive.
     */
    private boolean mRestoreShown = false;

    private final BroadcastReceiver mGetCartoonsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(CartoonsService.ACTION_GET_CARTOONS_STATUS_CHANGED)) {
                int status = intent.getIntExtra(CartoonsService.EXTRA_STATUS, -1);
                // -1 is the default when the extra is absent; such broadcasts are ignored and
                // leave the spinner showing.
                if (status == -1) {
                    return;
                }

                // Any real status, OK or error, ends the loading spinner; nulling the field makes
                // later broadcasts skip the removal.
                if (mSpinnerProgress != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();
                    fragmentTransaction.remove(mSpinnerProgress).commit();

                    mSpinnerProgress = null;
                }

                if (status == CartoonsService.STATUS_OK) {
                    PreferencesHelper helper = new PreferencesHelper(getActivity());
                    boolean restorePerformed = helper.getBoolean(KEY_RESTORE_PERFORMED, false);
                    boolean demo = getActivity().getResources().getBoolean(R.bool.is_demo_version);
                    // Prompt only if no restore was ever recorded, this instance has not prompted
                    // yet, and the build is not the demo version.
                    if (!restorePerformed && !mRestoreShown && !demo) {
                        mRestoreShown = true;
                        showPurchaseRestoreConfirmation();
                    }
                } else if (status == CartoonsService.STATUS_ERROR) {
                    showGetCartoonsError();
                }

            } else if (intent.getAction().equalsIgnoreCase(CartoonsService.ACTION_GET_CARTOONS_RESTORE_STATUS)) {
                // Defaults to 0 when the extra is absent, which is then reported as no purchased
                // items found.
                int restored = intent.getIntExtra(CartoonsService.EXTRA_RESTORED, 0);
                onItemsRestored(restored);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        StatisticsManager statisticsManager = StatisticsManager.getInstance(getActivity().getApplicationContext());
        statisticsManager.logView("Cartoons");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
        // The image loader is set up only when the scene is running, with two worker threads and
        // an unbounded disc cache in the external cache directory.
        if (activity.isSceneStarted()) {
            ImageLoader imageLoader = ImageLoader.getInstance();

            File externalCacheDir = getActivity().getExternalCacheDir();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity.getApplicationContext())
                    .threadPoolSize(2)
                    .discCache(new UnlimitedDiscCache(externalCacheDir))
                    .build();

            imageLoader.init(config);
        } else {
            // Scene not started yet: unwind the whole back stack
            FragmentManager fragmentManager = getFragmentManager();
            // popBackStackImmediate returns false once nothing is left to pop, which ends the
            // empty loop.
            while (fragmentManager.popBackStackImmediate()) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cartoons_magazine, null);

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        Button allButton = (Button) view.findViewById(R.id.btn_magazine_all);
        allButton.setOnClickListener(this);
        setButtonSelected(allButton, true);

        Button mineButton = (Button) view.findViewById(R.id.btn_magazine_mine);
        mineButton.setOnClickListener(this);
        setButtonSelected(mineButton, false);

        mAllCartoonsFragment = new AllCartoonsFragment();
        mUserCartoonsFragment = new UserCartoonsFragment();
        getFragmentManager().beginTransaction().add(mAllCartoonsFragment, "AllCartoonsFragment").hide(mAllCartoonsFragment);
        getFragmentManager().beginTransaction().add(mUserCartoonsFragment, "AllCartoonsFragment").hide(mUserCartoonsFragment);
        // Starts on the all tab, matching the button states set just above.
        setSubFragment(mAllCartoonsFragment, mUserCartoonsFragment);

        // Removed by the receiver when the first status broadcast with a valid status arrives.
        mSpinnerProgress = new IndeterminateDialogFragment(R.string.loading_please_wait);
        mSpinnerProgress.show(getFragmentManager(), "IndeterminateDialogFragment");

        return view;
    }

    /**
     * Selecting a tab disables its own button through setButtonSelected, so the shown tab cannot
     * be reselected.
     */
    private final void onSelectAll() {
        setButtonSelected((Button) getView().findViewById(R.id.btn_magazine_all), true);
        setButtonSelected((Button) getView().findViewById(R.id.btn_magazine_mine), false);

        setSubFragment(mAllCartoonsFragment, mUserCartoonsFragment);
    }

    private final void onSelectMine() {
        setButtonSelected((Button) getView().findViewById(R.id.btn_magazine_mine), true);
        setButtonSelected((Button) getView().findViewById(R.id.btn_magazine_all), false);

        setSubFragment(mUserCartoonsFragment, mAllCartoonsFragment);
    }

    /**
     * Marks the active tab with a wider left padding and a text shadow, and disables it. Padding
     * is converted from dp to px with rounding: at density 1.5 the selected padding is (int) 30.5
     * = 30 px and the unselected one is (int) 8.0 = 8 px. Top, right and bottom padding are kept
     * as they are.
     */
    private void setButtonSelected(Button button, boolean selected) {
        float scale = getResources().getDisplayMetrics().density;

        int bigPadding = (int) (20.0f * scale + 0.5f);
        int smallPadding = (int) (5.0f * scale + 0.5f);

        int shadowColor = getResources().getColor(R.color.video_gallery_top_selected_button_text_shadow_color);

        if (selected) {
            button.setPadding(bigPadding,
                    button.getPaddingTop(),
                    button.getPaddingRight(),
                    button.getPaddingBottom());

            button.setTextColor(Color.WHITE);
            button.setShadowLayer(2f, 3f, 3f, shadowColor);
        } else {
            button.setPadding(smallPadding,
                    button.getPaddingTop(),
                    button.getPaddingRight(),
                    button.getPaddingBottom());

            button.setTextColor(Color.WHITE);
            button.setShadowLayer(0f, 0f, 0f, shadowColor);
        }

        button.setEnabled(!selected);
    }

    /**
     * Puts fragToShow in the magazine container in place of whatever was there, hiding fragToHide
     * in the same committed transaction.
     */
    private void setSubFragment(Fragment fragToShow, Fragment fragToHide) {
        getFragmentManager().beginTransaction()
                .hide(fragToHide)
                .replace(R.id.magazine_fragment_container, fragToShow)
                .show(fragToShow)
                .commit();
    }

    /**
     * Serves the close and tab buttons of this view and the OK and cancel buttons of the restore
     * confirmation, which gets this fragment as both of its listeners.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_close) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_magazine_all) {
            onSelectAll();
        } else if (id == R.id.btn_magazine_mine) {
            onSelectMine();
        } else if (id == R.id.ok) {
            // The confirmation is dismissed before restoring starts, so it is not shown together
            // with the restoring progress dialog.
            if (mRestoreConfirmation != null) {
                mRestoreConfirmation.dismiss();
                mRestoreConfirmation = null;
            }

            startRestoring();
        } else if (id == R.id.cancel) {
            if (mRestoreConfirmation != null) {
                mRestoreConfirmation.dismiss();
                mRestoreConfirmation = null;
            }
        }
    }

    /**
     * The service runs the restore on its worker thread; the result comes back as a restore-status
     * broadcast to onItemsRestored, which closes this progress dialog.
     */
    private void startRestoring() {
        Intent intent = CartoonsService.buildGetRestoreIntent(getActivity());
        getActivity().startService(intent);
        showRestoringProgress();
    }

    private void showRestoringProgress() {
        mRestoringFragment = new MessageDialogFragment();
        mRestoringFragment.setTextResId(R.string.restoring_purchased_items_please_wait);
        mRestoringFragment.show(getFragmentManager(), "MessageDialogFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver lives only while the fragment is resumed, so broadcasts sent while it is
        // paused are not received.
        getActivity().unregisterReceiver(mGetCartoonsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mGetCartoonsReceiver, sGetCartoonsIntentFilter);
    }

    private void showPurchaseRestoreConfirmation() {
        mRestoreConfirmation = new ConfirmationDialogFragment();
        mRestoreConfirmation.setCancelListener(this);
        mRestoreConfirmation.setOkListener(this);
        mRestoreConfirmation.setTextResId(R.string.restore_purchased_items);
        mRestoreConfirmation.show(getFragmentManager(), "ConfirmationDialogFragment");
    }

    /**
     * The done flag is stored whatever the count is, so no later instance offers the prompt again,
     * even after a restore that found nothing.
     */
    private void onItemsRestored(int restored) {
        if (mRestoringFragment != null) {
            mRestoringFragment.dismiss();
            mRestoringFragment = null;
        }

        PreferencesHelper helper = new PreferencesHelper(getActivity());
        helper.setBoolean(KEY_RESTORE_PERFORMED, true);

        showRestoredAlert(restored);
    }

    private void showRestoredAlert(int restored) {
        AlertDialogFragment alert = new AlertDialogFragment();
        // A count of 0 gets its own message; any other count is passed to the alert text as its
        // extra value.
        if (restored == 0) {
            alert.setTextResId(R.string.no_purchased_items_found);
        } else {
            alert.setTextResId(R.string.some_of_the_cartoon_restored);
            alert.setExtraValue(restored);
        }

        alert.show(getFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Shown for STATUS_ERROR, which the service sends when the list file is still missing after a
     * download attempt.
     */
    private void showGetCartoonsError() {
        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setTextResId(R.string.unknown_error_try_again_later);
        alert.show(getFragmentManager(), "AlertDialogFragment");
    }

    @Override
    public void onDestroyView() {

        // Only when the magazine itself is removed: when the activity goes away (its state may
        // already be saved) the sub-fragments go with it.
        if (isRemoving()) {
            getFragmentManager().beginTransaction().remove(mAllCartoonsFragment).remove(mUserCartoonsFragment).commit();
        }
        // The next onCreateView makes fresh instances.
        mAllCartoonsFragment = null;
        mUserCartoonsFragment = null;

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Pairs with the init call in onCreate.
        imageLoader.destroy();

        super.onDestroyView();
    }
}
