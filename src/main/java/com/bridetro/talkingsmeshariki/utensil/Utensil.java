/*
 * Immutable value holding everything about one utensil: its id, title and preview resource ids,
 * download URL, screen zone id, aux animation flag and category, all set once in the constructor
 * and only read through getters.
 */
package com.bridetro.talkingsmeshariki.utensil;

import com.bridetro.talkingsmeshariki.util.StringUtils;

public class Utensil {
	private final String mId;
	private final int mTitleResourceId;
	private final int mPreviewResourceId;
	private final String mDownloadUrl;
	private final String mScreenZoneId;
	private final boolean mHasAuxAnimations;
	private final UtensilCategory mCategory;
	
	/**
	 * Only id and downloadUrl are checked: when StringUtils.anyNullOrEmpty reports either one,
	 * construction fails with IllegalArgumentException; screenZoneId and category are stored as
	 * given.
	 */
	public Utensil(String id, int titleResId, int previewResourceId, String downloadUrl, String screenZoneId, boolean hasAuxAnimations, UtensilCategory category) {
		if (StringUtils.anyNullOrEmpty(id, downloadUrl)) {
			throw new IllegalArgumentException("one of the string parameters null or empty");
		}
		mId = id;
		mTitleResourceId = titleResId;
		mPreviewResourceId = previewResourceId;
		mDownloadUrl = downloadUrl;
		mScreenZoneId = screenZoneId;
		mHasAuxAnimations = hasAuxAnimations;
		mCategory = category;
	}

	public String getId() {
		return mId;
	}

	public int getTitleResourceId() {
		return mTitleResourceId;
	}
	
	public int getPreviewResourceId() {
		return mPreviewResourceId;
	}
	
	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public String getScreenZoneId() {
		return mScreenZoneId;
	}

	public boolean hasAuxAnimations() {
		return mHasAuxAnimations;
	}

	public UtensilCategory getCategory() {
		return mCategory;
	}

}
