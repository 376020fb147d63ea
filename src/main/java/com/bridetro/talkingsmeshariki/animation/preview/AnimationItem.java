/*
 * Immutable pair of a drawable resource id and how long, in milliseconds, that frame stays on
 * screen.
 */
package com.bridetro.talkingsmeshariki.animation.preview;

class AnimationItem {
	private final int mResourceId;
	private final long mDuration;

	public AnimationItem(final int resourceId, final long duration) {
		mResourceId = resourceId;
		mDuration = duration;
	}

	public int getResourceId() {
		return mResourceId;
	}

	public long getDuration() {
		return mDuration;
	}

}
