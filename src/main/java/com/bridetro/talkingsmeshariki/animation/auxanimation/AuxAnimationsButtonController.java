/*
 * Builds and runs the bottom toolbar of auxiliary animations. show reads parallel resource arrays,
 * gives each sequence a lock state from the product manager, builds an AuxAnimationUnit and an
 * AnimationInfo per sequence, then draws the buttons and arrow hints. displayToolbar re-sorts and
 * redraws the units, and onClick either opens the purchase dialog or starts one animation
 * controller, chosen by the delay and sound lists. At most one controller is kept in
 * currentAnimationController, and each start finishes the previous one. show must run before any
 * click or info lookup, because it fills the maps and lists those methods read.
 */
package com.bridetro.talkingsmeshariki.animation.auxanimation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.AnimationInfo;
import com.bridetro.talkingsmeshariki.magazine.AnimationSelectionFragment;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.purchases.Product;
import com.bridetro.talkingsmeshariki.purchases.ProductCategory;
import com.bridetro.talkingsmeshariki.purchases.ProductManager;
import com.bridetro.talkingsmeshariki.skins.SkinsManager;
import com.bridetro.talkingsmeshariki.statistics.StatisticsManager;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.util.ApplicationConstants;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Handles clicks on every toolbar button it inflates. The clicked sequence is identified by the
 * tag on the button's parent.
 */
public class AuxAnimationsButtonController implements View.OnClickListener {

    public static final String EXTRA_AUX_ANIMATION_INSTALLED = "extra_aux_animation_installed";

    /**
     * A separate preference file that holds per-sequence flags under SEQUENCE_STATUS_NEW plus the
     * sequence id. When sorting, a missing flag counts as still new.
     */
    private static final String AUX_ANIMATIONS_STATUSES_PREFERENCES = "aux_statuses_new";
    public static final String SEQUENCE_STATUS_NEW = "sequence_status_new_";
    private final static String TAG = AuxAnimationsButtonController.class.getSimpleName();

    private FragmentActivity activity;
    private ViewGroup rootView;
    private HorizontalScrollView horizontalScrollView;

    /**
     * Keyed by sequence id and filled only in show. Sequences skipped in the demo version have no
     * entry, so lookups for them return null.
     */
    private HashMap<String, AnimationInfo> bottomButtonsAnimationInfos;
    private List<String> animationsWithDelays;
    private List<String> animationsWithSounds;
    private AnimationEngine animationEngine;
    private PreferencesHelper mPreferences;

    /**
     * Parallel to animationsWithSounds: the sound for a sequence sits at the same index as that
     * sequence in the other list.
     */
    private List<String> animationSoundNames;
    /**
     * The single active controller, or null. It is replaced on every start and cleared by
     * finishCurrentAnimation.
     */
    private AuxAnimationController currentAnimationController;
    /**
     * Toolbar units keyed by sequence id. show inserts them, and the sort and click code change
     * their state in place.
     */
    private HashMap<String, AuxAnimationUnit> mUnits;
    private ProductManager mProductManager;

    /**
     * Read once from the FIRST_RUN flag, which is false when absent. It selects the state-ordered
     * sort and stops new sequences from being marked new on this install.
     */
    private boolean mIsFirstInstalledVersion;
    private final AuxAnimationManager mAuxAnimationManager;
    private final boolean mIsDemoVersion;
    private final SharedPreferences preferences;

    private SkinsManager mSkinsManager;
    private UtensilManager mUtensilManager;

    public AuxAnimationsButtonController(FragmentActivity activity,
                                         AnimationEngine animationEngine, PreferencesHelper preferences,
                                         StatisticsManager statisticsManager, AuxAnimationManager auxAnimationManager) {
        this.activity = activity;
        // A resource flag. In the demo version, unpurchased animations are left out of the toolbar
        // altogether.
        mIsDemoVersion = activity.getResources().getBoolean(R.bool.is_demo_version);

        rootView = (ViewGroup) activity.findViewById(R.id.bottom_aux_buttons_container);
        horizontalScrollView = (HorizontalScrollView) activity
                .findViewById(R.id.tb_scroller);
        this.animationEngine = animationEngine;
        this.mPreferences = preferences;
        this.preferences = activity.getSharedPreferences(
                AUX_ANIMATIONS_STATUSES_PREFERENCES, Context.MODE_PRIVATE);

        // The helper is required because the FIRST_RUN flag is read from it below.
        if (mPreferences == null) {
            throw new IllegalArgumentException("preferences CAN'T BE NULL");
        }

        mProductManager = ProductManager.getInstance(activity.getApplicationContext());

        mAuxAnimationManager = auxAnimationManager;

        mUnits = new HashMap<>();
        mIsFirstInstalledVersion = mPreferences.getBoolean("FIRST_RUN", false);
        Log.d(TAG, " is First run = " + mIsFirstInstalledVersion);
    }


    /**
     * Must be called before clicks are handled, since it rebuilds the info map and the delay and
     * sound lists that onClick reads. mUnits is not cleared first, so a repeated call overwrites
     * units by sequence id.
     */
    public void show() {
        Log.v(TAG, "show");
        rootView.setVisibility(View.VISIBLE);

        bottomButtonsAnimationInfos = new HashMap<String, AnimationInfo>();
        TypedArray typedAnimationPreviewIds = activity.getResources()
                .obtainTypedArray(R.array.aux_animation_previews);
        // Resolves the preview ids up front so the TypedArray can be recycled. A missing id reads
        // as 0.
        int[] animationPreviewIds = new int[typedAnimationPreviewIds.length()];
        for (int i = 0; i < animationPreviewIds.length; i++) {
            animationPreviewIds[i] = typedAnimationPreviewIds.getResourceId(i, 0);
        }
        typedAnimationPreviewIds.recycle();

        String[] animationSequences = activity.getResources().getStringArray(
                R.array.aux_animation_type_sequences);

        // Sequences listed here are candidates for the LOCK_NEW state and its separate lock icon.
        List<String> newSequences = Arrays.asList(activity.getResources().getStringArray(R.array.aux_animation_new_sequences));

        //Для каждой последовательности узнаём, скачиваемая ли она.
        //Для скачиваемой анимации получаем шаблон url.
        //Каждая последовательность анимаций имеет
        // соответствующий ей экземпляр AnimationInfo
        String[] animationIsDownloadables = activity.getResources().getStringArray(R.array.aux_animation_downloadable);
        // These arrays, like the preview and icon arrays, are read by the same index i as
        // aux_animation_type_sequences, so each one must have at least as many entries.
        String[] animationDownloadUrlPatterns = activity.getResources().getStringArray(R.array.aux_animation_urls);
        TypedArray animationIcons = activity.getResources().obtainTypedArray(R.array.aux_animation_icons);
        int state;

        for (int i = 0; i < animationSequences.length; i++) {

            String animationSequence = animationSequences[i];
            // A null product means the sequence is not sold yet, and it becomes COMING_SOON. A
            // purchased product is UNLOCK whatever the other flags say.
            Product animationProduct = mProductManager.getProduct(ProductCategory.ANIMATIONS, animationSequence);

            if (animationProduct != null) {
                if (mProductManager.isProductAvailable(animationProduct)) {

                    // куплено
                    state = AuxAnimationUnit.UNLOCK;
                } else {
                    // Skipping here leaves the sequence out of both mUnits and the info map, so it
                    // gets no button and no entry in the purchase list.
                    if (mIsDemoVersion) {
                        continue;
                    }

                    // On the first installed version, a locked sequence is plain LOCK. A new
                    // sequence also has its flag stored as false, so later sorts treat it as
                    // already seen too.
                    if (mIsFirstInstalledVersion) {
                        state = AuxAnimationUnit.LOCK;
                        if (newSequences.contains(animationSequence)) {
                            preferences.edit().putBoolean(SEQUENCE_STATUS_NEW + animationSequence, false).commit();
                        }

                    } else if (newSequences.contains(animationSequence)) {
                        // не куплено, новое
                        state = AuxAnimationUnit.LOCK_NEW;
                    } else {
                        state = AuxAnimationUnit.LOCK;
                    }
                }
            } else {
                state = AuxAnimationUnit.COMING_SOON;
            }

            int animationPreviewId = animationPreviewIds[i];
            boolean animationIsDownloadable = Boolean
                    .parseBoolean(animationIsDownloadables[i]);

            String url = null;

            // Only downloadable sequences get a URL, with every occurrence of testdomain in the
            // pattern replaced by the generated domain. Non-downloadable ones keep a null url.
            if (animationIsDownloadable) {
                String urlFormat = animationDownloadUrlPatterns[i];
                url = urlFormat.replace("testdomain", ApplicationConstants.generateDomain());
            }

            // An icon missing from the array yields -1 as the resource id.
            AuxAnimationUnit unit = new AuxAnimationUnit(animationSequence,
                    animationIcons.getResourceId(i, -1),
                    state);
            mUnits.put(animationSequence, unit);

            AnimationInfo info = new AnimationInfo(animationSequence,
                    animationPreviewId, animationIsDownloadable, url);
            bottomButtonsAnimationInfos.put(animationSequence, info);
        }
        animationIcons.recycle();

        // Membership in these lists picks the controller type in onClick, and the delay list is
        // checked first.
        animationsWithDelays = Arrays.asList(activity.getResources()
                .getStringArray(R.array.aux_animation_sequences_with_delay));

        animationsWithSounds = Arrays.asList(activity.getResources()
                .getStringArray(R.array.aux_animation_sequences_with_sounds));

        animationSoundNames = Arrays.asList(activity.getResources()
                .getStringArray(
                        R.array.aux_animation_sequences_with_sounds_sound_names));


        // Drawing happens before the width check below, so the sub-container already holds one
        // child per unit when it is counted.
        displayToolbar();
        // The list starts scrolled fully left, so the left arrow begins hidden.
        activity.findViewById(R.id.left_arrow_button).setVisibility(View.INVISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;


        ViewGroup buttonContainer = (ViewGroup) rootView.findViewById(R.id.bottom_aux_buttons_sub_container);

        // Each item is taken as 74dp wide. At density 2 that is 148px, so 6 items need 888px, and
        // a 720px-wide screen turns on the scroll handling below.
        final float itemWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, activity.getResources().getDisplayMetrics());

        if (screenWidth < buttonContainer.getChildCount() * itemWidth) {
            // Arrow visibility is refreshed only on touch events, not on every scroll change.
            horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    View leftArrow = activity
                            .findViewById(R.id.left_arrow_button);
                    View rightArrow = activity
                            .findViewById(R.id.right_arrow_button);
                    // How far the content can scroll: the content width minus the viewport width.
                    int maxScrollX = horizontalScrollView.getChildAt(0)
                            .getMeasuredWidth()
                            - horizontalScrollView.getMeasuredWidth();
                    // A quarter-item margin hides an arrow slightly before the exact edge. With
                    // 148px items the margin is 37px, so a scrollX of 30 already hides the left
                    // arrow.
                    if (horizontalScrollView.getScrollX() <= itemWidth * 0.25) {
                        leftArrow.setVisibility(View.INVISIBLE);
                    } else {
                        leftArrow.setVisibility(View.VISIBLE);
                    }
                    if (horizontalScrollView.getScrollX() >= maxScrollX - itemWidth * 0.25) {
                        rightArrow.setVisibility(View.INVISIBLE);
                    } else {
                        rightArrow.setVisibility(View.VISIBLE);
                    }
                    // Returning false leaves the event to the scroll view, so scrolling itself
                    // still works.
                    return false;
                }
            });
        } else {
            // All items fit on screen, so neither arrow is needed.
            activity.findViewById(R.id.left_arrow_button).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.right_arrow_button).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Refreshes each unit's state from the product manager, then orders the units with one of two
     * comparators chosen by mIsFirstInstalledVersion. The result is a new list, and mUnits is left
     * as it is.
     */
    private List<AuxAnimationUnit> sortToolbarItems() {

        ArrayList<AuxAnimationUnit> list = new ArrayList<>(
                mUnits.values());

        final List<String> animationSequences = Arrays.asList(activity.getResources()
                .getStringArray(R.array.aux_animation_type_sequences));
        final List<String> newSequences = Arrays.asList(activity.getResources()
                .getStringArray(R.array.aux_animation_new_sequences));

        for (AuxAnimationUnit unit : list) {
            Product animationProduct = mProductManager.getProduct(ProductCategory.ANIMATIONS, unit.sequenceId());
            if (animationProduct != null) {
                if (mProductManager.isProductAvailable(animationProduct)) {

                    // куплено
                    unit.setStatus(AuxAnimationUnit.UNLOCK);
                    Log.d(TAG, "added to avail " + unit.sequenceId());
                } else {
                    // isNew holds only while the unit is still LOCK_NEW, and the stored flag
                    // defaults to true. Requesting LOCK_NEW never changes the state, so the unit
                    // stays new. Once the flag is false, setStatus(LOCK) downgrades it to plain
                    // LOCK.
                    if (unit.isNew() && preferences.getBoolean(SEQUENCE_STATUS_NEW + unit.sequenceId(), true)) {
                        unit.setStatus(AuxAnimationUnit.LOCK_NEW);
                    } else {
                        unit.setStatus(AuxAnimationUnit.LOCK);
                    }
                }
            } else {
                // A COMING_SOON request never changes a state, so the unit keeps the state it was
                // given in show.
                unit.setStatus(AuxAnimationUnit.COMING_SOON);
            }
        }
        // First-install order follows the numeric state values: UNLOCK (1), LOCK_NEW (2), LOCK
        // (4), COMING_SOON (8). Two unlocked units are ordered by purchase time, earliest first,
        // and any remaining tie by position in the sequence array.
        if (mIsFirstInstalledVersion) {
            Log.d(TAG, " First run sort");
            Collections.sort(list, new Comparator<AuxAnimationUnit>() {

                @Override
                public int compare(AuxAnimationUnit first, AuxAnimationUnit second) {

                    Integer auState = first.getState();

                    Integer auState2 = second.getState();

                    int result = auState.compareTo(auState2);

                    Log.d(TAG, "sorting: comparing " + first.sequenceId() + " and " + second.sequenceId() + " with result " + result);

                    if (result == 0 && first.getState() == AuxAnimationUnit.UNLOCK) {
                        Long purDate = mProductManager.getPurchaseTime(ProductCategory.ANIMATIONS, first.sequenceId());
                        Long purDate1 = mProductManager.getPurchaseTime(ProductCategory.ANIMATIONS, second.sequenceId());
                        Log.d(TAG, " Both items is Unlocked, sort by date of purchase " + purDate + " and " + purDate1);
                        result = purDate.compareTo(purDate1);
                    }
                    if (result == 0) {
                        // Every unit was built from this array, so both indices are found.
                        Integer auPosition = animationSequences.indexOf(first.sequenceId());
                        Integer auPosition2 = animationSequences.indexOf(second.sequenceId());

                        result = auPosition.compareTo(auPosition2);

                        Log.d(TAG, "sorting: result is 0, sort by array position: " + auPosition + " and " + auPosition2);
                    }

                    Log.d(TAG, "final result is " + result);
                    return result;
                }
            });
        } else {
            Log.d(TAG, " Old user sort");
            // Later checks overwrite earlier ones. Unlocked comes before locked, coming-soon after
            // everything else, two unlocked units go by purchase time, a locked sequence from the
            // new list goes before one that is not in it, and any remaining tie goes by array
            // position. For example, LOCK against COMING_SOON first gets 1 because the second unit
            // is not locked, then -1 from the coming-soon check, which wins.
            Collections.sort(list, new Comparator<AuxAnimationUnit>() {
                @Override
                public int compare(AuxAnimationUnit first, AuxAnimationUnit second) {
                    int result = 0;

                    if (!first.isLock() && second.isLock()) {
                        result = -1;
                    }

                    if (first.isLock() && !second.isLock()) {
                        result = 1;
                    }

                    if (first.isComingSoon() && (second.isAvailable() || second.isLock())) {
                        result = 1;
                    }

                    if (second.isComingSoon() && (first.isAvailable() || first.isLock())) {
                        result = -1;
                    }

                    if (first.getState() == second.getState() && first.getState() == AuxAnimationUnit.UNLOCK) {

                        Long purDate = mProductManager.getPurchaseTime(ProductCategory.ANIMATIONS, first.sequenceId());
                        Long purDate2 = mProductManager.getPurchaseTime(ProductCategory.ANIMATIONS, second.sequenceId());

                        result = purDate.compareTo(purDate2);
                    }

                    if (first.isLock() && second.isLock()) {
                        // This uses membership in the new list, not the LOCK_NEW state, so a
                        // sequence already downgraded to LOCK still sorts ahead of non-new locked
                        // ones.
                        if (newSequences.contains(first.sequenceId()) && !newSequences.contains(second.sequenceId())) {
                            result = -1;
                        }
                        if (newSequences.contains(second.sequenceId()) && !newSequences.contains(first.sequenceId())) {
                            result = 1;
                        }
                    }
                    if (result == 0) {
                        Integer auPosition = animationSequences.indexOf(first.sequenceId());
                        Integer auPosition2 = animationSequences.indexOf(second.sequenceId());

                        result = auPosition.compareTo(auPosition2);
                    }
                    return result;
                }
            });
        }
        for (AuxAnimationUnit item : list) {
            Log.d(TAG, " Item = " + item.sequenceId());
        }

        return list;


    }

    /**
     * Discards every button and inflates one item per unit in sorted order, so it can be called
     * again after any state change. Each item's root view is tagged with its sequence id, which
     * onClick reads back.
     */
    public void displayToolbar() {
        ViewGroup buttonContainer = (ViewGroup) rootView.findViewById(R.id.bottom_aux_buttons_sub_container);


        buttonContainer.removeAllViewsInLayout();

        List<AuxAnimationUnit> listButtons = sortToolbarItems();

        for (AuxAnimationUnit unit : listButtons) {

            final String animationSequence = unit.sequenceId();

            View v = LayoutInflater.from(activity).inflate(R.layout.aux_animation_item, null);
            v.setTag(animationSequence);

            ImageView img = (ImageView) v.findViewById(R.id.tb_item_image);

            // The overlay is chosen by state: locked units show a lock, with a separate icon while
            // still new, coming-soon units show a clock, and unlocked units hide the overlay.
            if (unit.isLock()) {
                if (unit.isNew()) {
                    img.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.icon_aux_animations_lock_new));
                } else
                    img.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.icon_aux_animations_lock));
            } else {
                if (unit.isComingSoon()) {
                    img.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.icon_aux_animations_clock));
                } else
                    img.setVisibility(View.GONE);
            }

            ImageButton imb = (ImageButton) v.findViewById(R.id.tb_button);
            imb.setImageResource(unit.getIconId());
            imb.setOnClickListener(this);

            buttonContainer.addView(v);

        }

    }

    @Override
    public void onClick(View v) {

        // The tag sits on the inflated item, so it is read from the button's parent. A click with
        // no tag or no matching info entry is ignored.
        String viewTag = (String) ((View) v.getParent()).getTag();
        if (viewTag == null) {
            Log.w(TAG, "onClick: tag is null for view %d", v.getId());
            return;
        }

        List<String> newSequences = Arrays.asList(activity.getResources().getStringArray(R.array.aux_animation_new_sequences));

        AnimationInfo info = bottomButtonsAnimationInfos.get(viewTag);

        if (info == null) {
            Log.w(TAG, "onClick: info is null for view %d tag %s", v.getId(), viewTag);
            return;
        }

        // Any click on a new sequence clears its new flag, even when the purchase dialog opens
        // instead of the animation.
        if (newSequences.contains(viewTag)) {
            preferences.edit().putBoolean(SEQUENCE_STATUS_NEW+viewTag, false).commit();
        }

        // setStatus(LOCK) only turns LOCK_NEW into LOCK, so the new state is dropped without
        // relocking an unlocked unit. The unit is then stored again under the same key.
        AuxAnimationUnit unit = mUnits.get(viewTag);
        unit.setStatus(AuxAnimationUnit.LOCK);
        mUnits.remove(viewTag);
        mUnits.put(viewTag, unit);

        Log.v(TAG, "onClick: starting animation %s", info.toString());

        String sequenceId;

        Product animationProduct = mProductManager.getProduct(ProductCategory.ANIMATIONS, info.getId());
        // With no product, nothing further happens, so coming-soon buttons start nothing.
        if (animationProduct != null) {

            boolean isProductAvailable = mProductManager.isProductAvailable(animationProduct);

            // Purchased: the unit becomes UNLOCK and the toolbar is redrawn before the animation
            // starts, which rebuilds every button, the clicked one included.
            if (isProductAvailable) {

                unit.setStatus(AuxAnimationUnit.UNLOCK);
                mUnits.remove(viewTag);
                mUnits.put(viewTag, unit);

                displayToolbar();


                sequenceId = info.getAnimationsSequence();

                // A purchased sequence that is downloadable must also be installed. If it is not,
                // the selection dialog opens on it instead of playing it.
                if (info.isAnimationIsDownloadable() && !mAuxAnimationManager.isInstalled(info.getAnimationsSequence())) {
                    Log.v(TAG, "onClick: %s NOT installed", sequenceId);
                    startPurchaseDialog(viewTag);
                } else {
                    // The delay list is checked before the sound list, so a sequence in both runs
                    // as a delayed sequence.
                    if (animationsWithDelays.contains(sequenceId)) {
                        performAnimationWithDelaysSequence(sequenceId);
                    } else if (animationsWithSounds.contains(sequenceId)) {
                        performAnimationControllerByMediaPlayer(sequenceId);
                    } else {
                        performSimpleAnimationController(sequenceId);
                    }
                }

            } else {
                // Not purchased: open the selection dialog focused on this sequence.
                startPurchaseDialog(viewTag);
            }
        }
    }

    /**
     * Collects every downloadable sequence that has an info entry, in resource order, and opens
     * the selection fragment focused on animationId. The skins and utensil managers passed along
     * are whatever the setters last stored.
     */
    private void startPurchaseDialog(String animationId) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();

        ArrayList<AnimationInfo> purchasableAnimationInfo = new ArrayList<>();

        List<String> animationSequences = Arrays.asList(activity.getResources()
                .getStringArray(R.array.aux_animation_type_sequences));

        for (String animationSequence : animationSequences) {
            AnimationInfo animationInfo = bottomButtonsAnimationInfos.get(animationSequence);
            // в демо-версии некупленные анимации не попадают в список
            if (animationInfo != null && animationInfo.isAnimationIsDownloadable()) {
                purchasableAnimationInfo.add(animationInfo);
            }
        }

        AnimationSelectionFragment.show(purchasableAnimationInfo, animationId, fragmentManager, mAuxAnimationManager, mSkinsManager, mUtensilManager, animationEngine);
    }



    /**
     * Stops the active controller unless it has already finished, and always clears the reference
     * so the next start begins clean.
     */
    public void finishCurrentAnimation() {

        if (currentAnimationController != null) {
            if (!currentAnimationController.isFinished()) {
                currentAnimationController.finish();
            }

            currentAnimationController = null;
        }
    }

    private void performSimpleAnimationController(String animationsSequence) {

        finishCurrentAnimation();

        currentAnimationController = new SimpleAnimationController(
                animationEngine, animationsSequence);

        currentAnimationController.start();
    }

    /**
     * Acts as a toggle for sound animations. A finished controller is dropped first, so a sound
     * controller still in place is running. The click then stops it and returns without starting
     * anything, even when a different sound sequence was tapped. Otherwise any other controller is
     * finished and a new sound controller starts.
     */
    private void performAnimationControllerByMediaPlayer(
            String animationsSequence) {

        if (currentAnimationController != null &&
                currentAnimationController.isFinished()) {
            currentAnimationController = null;
        }

        if (currentAnimationController instanceof MediaPlayerAnimationController) {
            if (!currentAnimationController.isFinished()) {
                currentAnimationController.finish();
            }
            currentAnimationController = null;
            return;
        }

        finishCurrentAnimation();

        // Only reached for sequences in animationsWithSounds, so the index is valid, and the sound
        // name comes from the same index of the parallel list.
        int soundAnimationIndex = animationsWithSounds
                .indexOf(animationsSequence);
        String soundFileName = animationSoundNames
                .get(soundAnimationIndex);

        List<String> animationCodes = animationEngine
                .getAnimationCodesBySequenceName(animationsSequence);

        currentAnimationController = new MediaPlayerAnimationController(
                activity.getApplicationContext(), animationEngine,
                animationCodes, soundFileName);
        currentAnimationController.start();
    }

    /**
     * Finishes the previous controller, then runs the sequence's animation codes through a delayed
     * controller.
     */
    private void performAnimationWithDelaysSequence(String animationsSequence) {

        finishCurrentAnimation();

        List<String> animationCodes = animationEngine
                .getAnimationCodesBySequenceName(animationsSequence);

        currentAnimationController = new DelayedAnimationController(animationEngine, animationCodes);
        currentAnimationController.start();
    }

    /**
     * Finishes the controller without checking whether it already finished, and keeps the
     * reference. The engine is dropped, and setAnimationEngine can attach a new one.
     */
    public void onActivityDestroy() {

        if (currentAnimationController != null) {
            currentAnimationController.finish();
        }

        animationEngine = null;

    }

    /**
     * True only while a sound controller is in place and not finished.
     */
    public boolean isPlayingMusic() {
        return currentAnimationController instanceof MediaPlayerAnimationController
                && !currentAnimationController.isFinished();
    }

    /**
     * Returns the last sound controller's path even after it has finished. Returns null for any
     * other kind of controller or when there is none.
     */
    public String getSoundPath() {
        return currentAnimationController instanceof MediaPlayerAnimationController ?
                ((MediaPlayerAnimationController) currentAnimationController).getSoundPath() : null;
    }

    /**
     * Does not check whether the controller has finished, so a stopped one still answers until it
     * is replaced or cleared.
     */
    public boolean isCurrentlyPlayed(String animationTypeName) {
        return currentAnimationController == null ? false :
                currentAnimationController.hasAnimationType(animationTypeName);
    }

    public AnimationInfo getAnimationInfo(String animationId) {
        return bottomButtonsAnimationInfos.get(animationId);
    }


    /**
     * Finishes the controller but keeps the reference. Later queries go through its own isFinished
     * and hasAnimationType.
     */
    public void onActivityPause() {
        Log.v(TAG, "onActivityPause");

        if (currentAnimationController != null) {
            currentAnimationController.finish();
        }
    }

    public AuxAnimationManager getAuxAnimationManager() {
        return mAuxAnimationManager;
    }

    /**
     * Iterates a HashMap, so the order of the returned array is unspecified, unlike the resource
     * order used by startPurchaseDialog.
     */
    public AnimationInfo[] getDownloadableAnimations() {
        ArrayList<AnimationInfo> animations = new ArrayList<>();
        for (AnimationInfo animation : bottomButtonsAnimationInfos.values()) {
            if (animation.isAnimationIsDownloadable()) {
                animations.add(animation);
            }
        }

        return animations.toArray(new AnimationInfo[animations.size()]);
    }

    /**
     * The utensil and skins managers are only forwarded to the selection fragment, so they should
     * be set before a click can open the purchase dialog.
     */
    public void setUtensilManager(UtensilManager utensilManager) {
        mUtensilManager = utensilManager;
    }

    public void setSkinsManager(SkinsManager skinsManager) {
        mSkinsManager = skinsManager;
    }

    public void setAnimationEngine(AnimationEngine animationEngine) {
        this.animationEngine = animationEngine;
    }
}
