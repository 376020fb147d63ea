/*
 * Immutable description of one refill option: its id, type, coin reward, display cost text, icon
 * resource and product name, plus a cost with lower and upper bounds. RefillManager builds
 * instances from resource arrays, and RefillMethodsAdapter shows them in a list.
 */
package com.bridetro.talkingsmeshariki.coins;

public class RefillMethod {

	private final String mMethodId;
	private final RefillMethodType mRefillMethodType;
	private final int mRewardAmount;
	private final String mDisplayCost;
	private final int mIconResourceId;
	private final String mMethodProductName;
	private final int mCost, mLowCost, mHighCost;
	
	/**
	 * Deprecated constructor. Use RefillMethod(String, RefillMethodType, int, int, int, int, String, int, String) instead its
	 * @param methodId
	 * @param refillMethodType
	 * @param rewardAmount
	 * @param displayCost
	 * @param iconResourceId
	 * @param methodProductName
	 */
	@Deprecated
	private RefillMethod(String methodId, RefillMethodType refillMethodType, int rewardAmount, String displayCost, int iconResourceId, String methodProductName) {
		super();
		mMethodId = methodId;
		mRefillMethodType = refillMethodType;
		mRewardAmount = rewardAmount;
		mDisplayCost = displayCost;
		mIconResourceId = iconResourceId;
		mMethodProductName = methodProductName;
		mCost = 0;
		mLowCost = 0;
		mHighCost = 0;
	}
	
	
	/**
	 * The argument order puts the three int costs before the display cost string, unlike the field
	 * order.
	 */
	public RefillMethod(String mMethodId, RefillMethodType mRefillMethodType, int mRewardAmount, int mCost, int mLowCost,
			int mHighCost, String mDisplayCost, int mIconResourceId, String mMethodProductName) {
		super();
		this.mMethodId = mMethodId;
		this.mRefillMethodType = mRefillMethodType;
		this.mRewardAmount = mRewardAmount;
		this.mDisplayCost = mDisplayCost;
		this.mIconResourceId = mIconResourceId;
		this.mMethodProductName = mMethodProductName;
		this.mCost = mCost;
		this.mLowCost = mLowCost;
		this.mHighCost = mHighCost;
	}
	
	public String getMethodId() {
		return mMethodId;
	}

	public RefillMethodType getRefillMethodType() {
		return mRefillMethodType;
	}

	public int getRewardAmount() {
		return mRewardAmount;
	}

	public String getDisplayCost() {
		return mDisplayCost;
	}

	public int getIconResourceId() {
		return mIconResourceId;
	}
	
	public int getCost() {
		return mCost;
	}
	
	/**
	 * Distance from the cost to the lower bound, e.g. cost 30 and low 25 give 5; abs keeps it
	 * non-negative if low exceeds cost.
	 */
	public int getDownDiffCost() {
		return Math.abs(mCost - mLowCost);
	}
	
	/**
	 * Distance from the cost to the upper bound, e.g. high 40 with cost 30 gives 10.
	 */
	public int getUpDiffCost() {
		return Math.abs(mHighCost - mCost);
	}
	
	public String getMethodProductName() {
		return mMethodProductName;
	}
	
}
