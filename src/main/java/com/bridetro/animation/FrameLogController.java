/*
 * Records each animation frame reported through the frame-change callbacks into one FramesLog,
 * pairing every frame with a sound path and deciding whether it extends the current video fragment
 * or starts a new one. Cyclic frames arrive through onCyclicAnimationFrameChanged, which remembers
 * their animation type so that onFrameChanged can keep appending later frames of that type to the
 * same fragment. While paused, neither callback logs anything. Frames are logged whether or not
 * recording is on, and the recording flag is passed through to FramesLog. After each logging step,
 * frame-count thresholds may fire one-time warnings on the listener, but only while recording.
 */
package com.bridetro.animation;

import com.bridetro.talkingsmeshariki.SceneController;
import com.bridetro.talkingsmeshariki.animation.AnimationLayer;
import com.bridetro.talkingsmeshariki.animation.AnimationList;
import com.bridetro.talkingsmeshariki.animation.OnFrameChangedListener;
import com.bridetro.talkingsmeshariki.animation.auxanimation.AuxAnimationsButtonController;
import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.util.StringUtils;
import com.bridetro.talkingsmeshariki.video.log.FramesLog;
import com.bridetro.talkingsmeshariki.video.log.VideoFragment;

import java.util.List;

public class FrameLogController implements OnFrameChangedListener {

	public static final String TAG = FrameLogController.class.getSimpleName();

	/**
	 * Hard limit: onRecordingIsFinished fires once the logged frame count goes above this value.
	 */
	private static final int MAX_FRAMES_COUNT = 750;

	/**
	 * Early-warning limit, below MAX_FRAMES_COUNT, so the warning always comes before the finish
	 * callback.
	 */
	private static final int GOING_TO_FINISH_FRAMES_COUNT = 625;

	/**
	 * The two flags are read and written only by the controller, so each callback fires at most
	 * once until clean() resets them.
	 */
	public static abstract class FrameLogListener {
		private boolean mGoingNotified;
		private boolean mFinishNotified;

		/**
		 * Вызывается, когда число записанных кадров превышает GOING_TO_FINISH_FRAMES_COUNT
		 */
		public abstract void onRecordingIsGoingToFinish();
		/**
		 * Вызывается, когда число записанных кадров превышает MAX_FRAMES_COUNT
		 */
		public abstract void onRecordingIsFinished();
	}

	private FramesLog frameLog;
	private SceneController sceneController;
	private AuxAnimationsButtonController auxController;
	/**
	 * Written by startRecording and stopRecording and read in every frame callback; volatile makes
	 * a change from another thread visible to the next callback.
	 */
	private volatile boolean isRecording = false;
	private final FrameLogListener mFrameLogListener;

	public FrameLogController(SceneController aSceneController,
			AuxAnimationsButtonController auxAnimationButtonsController,
			FrameLogListener listener) {
		if (aSceneController == null) {
			throw new IllegalArgumentException("sceneController can't be null");
		}

		frameLog = new FramesLog();
		sceneController = aSceneController;
		mFrameLogListener = listener;

		if (auxAnimationButtonsController == null) {
			throw new IllegalArgumentException(
					"auxAnimationButtonsController can't be null");
		}
		auxController = auxAnimationButtonsController;
	}
	
	
	/**
	 * Set by pause() and cleared by resume(); while it is true, both frame callbacks return
	 * without touching the log.
	 */
	private boolean mIsPaused;


	@Override
	public void onFrameChanged(final AnimationList animationList,
			final int frame, final List<AnimationLayer> animationLayers) {
		if (!mIsPaused) {
			if (isRecording) {
				Log.v(TAG,
						"onFrameChanged: type=%s, list=%s, index=%d, danceMusic=%b, isRecording=%b",
						animationList.getAnimationTypeName(),
						animationList.getName(), frame,
						auxController.isPlayingMusic(), isRecording);
			}
			// A frame of the same type as the last cyclic animation is appended to the open
			// fragment with the current speech sample path, but only if that fragment's last frame
			// set has this type too; otherwise it falls through to the normal handling below.
			if (lastCyclicAnimationType != null
					&& lastCyclicAnimationType.equals(animationList
							.getAnimationTypeName())) {
				String soundPath = sceneController.getLastSampleFilePath();
				if (StringUtils.isEmpty(soundPath)) {
					Log.w(TAG, "onFrameChanged: speech soundPath null!!!");
				}
				VideoFragment lastFragment = frameLog.getLastFragment();
				if (lastFragment != null
						&& lastFragment.getFramesSets().getLast()
								.getAnimationList().getAnimationTypeName()
								.equals(animationList.getAnimationTypeName())) {
					frameLog.logAnimation(animationList, animationLayers,
							frame, FramesLog.LogMode.APPEND, isRecording);
					frameLog.logSound(soundPath, isRecording);
					notifyIfNeeded();
					return;
				}
			}

			// A list with its own sound, or no background music, starts a new entry with the
			// list's sound and forgets any remembered music path.
			if (!auxController.isPlayingMusic()
					|| animationList.getSoundFilePath() != null) {
				lastSoundPath = null;
				frameLog.logAnimation(animationList, animationLayers, frame,
						isRecording);
				frameLog.logSound(animationList.getSoundFilePath(), isRecording);
				notifyIfNeeded();
			} else {

				// The music path is still the one remembered from an earlier frame, so this frame
				// continues the same fragment.
				if (lastSoundPath != null
						&& lastSoundPath.equals(auxController.getSoundPath())) {
					frameLog.logAnimation(animationList, animationLayers,
							frame, FramesLog.LogMode.APPEND, isRecording);
					frameLog.logSound(lastSoundPath, isRecording);
				} else {
					// If the music is not for this animation type, the frame is not logged at all,
					// though the threshold check below still runs.
					if (auxController.isCurrentlyPlayed(animationList
							.getAnimationTypeName())) {
						lastSoundPath = auxController.getSoundPath();
						frameLog.logAnimation(animationList, animationLayers,
								frame, isRecording);
						frameLog.logSound(lastSoundPath, isRecording);
					}
				}
				notifyIfNeeded();
			}
		}
	}

	/**
	 * Music path from the aux controller for the fragment being extended; null when the last
	 * logged frame carried its own sound or no music was playing.
	 */
	private String lastSoundPath;
	/**
	 * Type of the most recent cyclic animation, read by onFrameChanged to decide whether to append
	 * to the speech fragment; stays set until another cyclic frame replaces it.
	 */
	private String lastCyclicAnimationType;

	@Override
	public void onCyclicAnimationFrameChanged(AnimationList animationList,
			int frame, List<AnimationLayer> animationLayers) {
		if (!mIsPaused) {
			if (isRecording) {
				Log.v(TAG,
						"onCyclicAnimationFrameChanged: type=%s, list=%s, index=%d, danceMusic=%b, isRecording=%b",
						animationList.getAnimationTypeName(),
						animationList.getName(), frame,
						auxController.isPlayingMusic(), isRecording);
			}

			String soundPath = sceneController.getLastSampleFilePath();
			if (StringUtils.isEmpty(soundPath)) {
				Log.w(TAG, "onFrameChanged: speech soundPath null!!!");
			}
			VideoFragment lastFragment = frameLog.getLastFragment();

			// Stored before the fragment check so that later non-cyclic frames of this type are
			// appended to this fragment.
			lastCyclicAnimationType = animationList.getAnimationTypeName();

			if (lastFragment != null
					&& lastFragment.getFramesSets().getLast()
							.getAnimationList().getAnimationTypeName()
							.equals(animationList.getAnimationTypeName())) {

				frameLog.logAnimation(animationList, animationLayers, frame,
						FramesLog.LogMode.SPEEKING, isRecording);
				frameLog.logSound(soundPath, isRecording);

				notifyIfNeeded();
			} else {
				// A new fragment begins here, and it is marked as speaking so the frames after it
				// are handled as speech.
				frameLog.logAnimation(animationList, animationLayers, frame,
						FramesLog.LogMode.NORMAL, isRecording);
				frameLog.logSound(soundPath, isRecording);
				frameLog.setSpeaking(true);

				notifyIfNeeded();
			}
		}
	}

	public FramesLog getFrameLog() {
		return frameLog;
	}

	public void startRecording() {
		Log.v(TAG, "startRecording");
		isRecording = true;
	}

	public void stopRecording() {
		Log.v(TAG, "stopRecording");
		isRecording = false;
	}

	/**
	 * Clears the log and re-arms both one-time listener callbacks for the next recording.
	 */
	public void clean() {
		frameLog.clear();
		mFrameLogListener.mGoingNotified = false;
		mFrameLogListener.mFinishNotified = false;
	}
	
	public void pause() {
		mIsPaused = true;
	}
	
	public void resume() {
		mIsPaused = false;
	}

	/**
	 * Because of the else-if, at most one callback fires per call. With a count of 626, the
	 * warning fires; with a later count of 751, the first branch is skipped because its flag is
	 * set, and the finish callback fires. If the count first goes past 750 before the warning was
	 * sent, only the warning fires on that call, and the finish callback fires on the next one.
	 */
	private void notifyIfNeeded() {
		int count = frameLog.getFramesCount();
		if (isRecording) {
			Log.v(TAG, "framesCount = %d", frameLog.getFramesCount());
			if (count > GOING_TO_FINISH_FRAMES_COUNT
					&& !mFrameLogListener.mGoingNotified) {
				mFrameLogListener.mGoingNotified = true;
				mFrameLogListener.onRecordingIsGoingToFinish();
			} else if (count > MAX_FRAMES_COUNT
					&& !mFrameLogListener.mFinishNotified) {
				mFrameLogListener.mFinishNotified = true;
				mFrameLogListener.onRecordingIsFinished();
			}
		}
	}

}
