/*
 * Describes each statistics event as a nested interface of string constants: a CATEGORY taken from
 * EventCategories, and usually a NAME, an ACTION and any PARAMETER_ keys. Several groups share a
 * category, so Video covers recording and sharing, and UsersVideo covers browsing and rating. Some
 * groups leave out NAME or ACTION, and a reader of these constants has to handle those gaps.
 */
package com.bridetro.talkingsmeshariki.statistics;

/**
 * Package-private, so only the statistics package can see these definitions.
 */
interface Events {
	
	/**
	 * AppStarted and Referrer both use the System category. In each of them NAME and ACTION are
	 * the same string.
	 */
	public interface AppStarted {
		String CATEGORY = EventCategories.CATEGORY_SYSTEM;
		String NAME = "Open_App";
		String ACTION = "Open_App";
	}
	
	public interface Referrer {
		String CATEGORY = EventCategories.CATEGORY_SYSTEM;
		String NAME = "Install";
		String ACTION = "Install";
	}
	
	public interface DownloadAnimations {
		String CATEGORY = EventCategories.CATEGORY_SYSTEM;
		String NAME = "Download_Animations";
		String ACTION = "Download_Animations";
		String PARAMETER_RESULT = "result";
	}
	
	public interface Listening {
		String CATEGORY = EventCategories.CATEGORY_VOICE;
		String NAME = "Listen";
		String ACTION = "Listen";
	}
	
	public interface Talking {
		String CATEGORY = EventCategories.CATEGORY_VOICE;
		String NAME = "Talking";
		String ACTION = "Talking";
	}
	
	public interface StartRecording {
		String CATEGORY = EventCategories.CATEGORY_VIDEO;
		String NAME = "Video_rec_start";
		String ACTION = "rec_start";
	}
	
	/**
	 * The recording, replay and sharing events carry a "length" key, which is the same string as
	 * EventParameters.LENGTH.
	 */
	public interface StopRecording {
		String CATEGORY = EventCategories.CATEGORY_VIDEO;
		String NAME = "Video_rec_stop";
		String ACTION = "rec_stop";
		String PARAMETER_LENGTH = "length";
	}
	
	public interface ReplayVideo {
		String CATEGORY = EventCategories.CATEGORY_VIDEO;
		String NAME = "Video_play";
		String ACTION = "play";
		String PARAMETER_LENGTH = "length";
	}
	
	public interface SaveToGallery {
		String CATEGORY = EventCategories.CATEGORY_VIDEO;
		String NAME = "Video_save";
		String ACTION = "save";
		String PARAMETER_LENGTH = "length";
	}
	
	/**
	 * The sharing events add a "result" key next to "length".
	 */
	public interface SendByEmail {
		String CATEGORY = EventCategories.CATEGORY_VIDEO;
		String NAME = "Video_email";
		String ACTION = "email";
		String PARAMETER_LENGTH = "length";
		String PARAMETER_RESULT = "result";
	}
	
	public interface PostToFacebook {
		String CATEGORY = EventCategories.CATEGORY_VIDEO;
		String NAME = "Video_FB";
		String ACTION = "FB";
		String PARAMETER_LENGTH = "length";
		String PARAMETER_RESULT = "result";
	}
	
	public interface PostToYoutube {
		String CATEGORY = EventCategories.CATEGORY_VIDEO;
		String NAME = "Video_YouTube";
		String ACTION = "YouTube";
		String PARAMETER_LENGTH = "length";
		String PARAMETER_RESULT = "result";
	}
	
	public interface PostToVk {
		String CATEGORY = EventCategories.CATEGORY_VIDEO;
		String NAME = "Video_VK";
		String ACTION = "VK";
		String PARAMETER_LENGTH = "length";
		String PARAMETER_RESULT = "result";
	}
	
	public interface ShareYoutubeLink {
		String CATEGORY = EventCategories.CATEGORY_VIDEO;
		String NAME = "Video_share_link";
		String ACTION = "share_link";
		String PARAMETER_LENGTH = "length";
		String PARAMETER_RESULT = "result";
	}
	
	public interface ViewBestVideos {
		String CATEGORY = EventCategories.CATEGORY_USERS_VIDEO;
		String NAME = "UsersVideo_best";
		String ACTION = "best";
	}
	
	public interface ViewNewVideos {
		String CATEGORY = EventCategories.CATEGORY_USERS_VIDEO;
		String NAME = "UsersVideo_new";
		String ACTION = "new";
	}
	
	public interface ViewFavoriteVideos {
		String CATEGORY = EventCategories.CATEGORY_USERS_VIDEO;
		String NAME = "UsersVideo_favorites";
		String ACTION = "favorites";
	}
	
	/**
	 * Its ACTION "play" is the same as ReplayVideo's, so only the category tells the two apart.
	 */
	public interface WatchVideo {
		String CATEGORY = EventCategories.CATEGORY_USERS_VIDEO;
		String NAME = "UsersVideo_play";
		String ACTION = "play";
	}
	
	public interface LikeVideo {
		String CATEGORY = EventCategories.CATEGORY_USERS_VIDEO;
		String NAME = "UsersVideo_like";
		String ACTION = "like";
	}
	
	public interface DislikeVideo {
		String CATEGORY = EventCategories.CATEGORY_USERS_VIDEO;
		String NAME = "UsersVideo_dislike";
		String ACTION = "dislike";
	}
	
	/**
	 * Its NAME is the same string as its category, "Banner".
	 */
	public interface BannerClick {
		String CATEGORY = EventCategories.CATEGORY_BANNER;
		String NAME = "Banner";
		String ACTION = "click";
	}
	
	/**
	 * Has no ACTION constant, unlike most events. The animation and the result travel as
	 * parameters.
	 */
	public interface BuyAnimation {
		String CATEGORY = EventCategories.CATEGORY_BUY_ANIM;
		String NAME = "Buy_anim";
		String PARAMETER_ANIMATION = "anim";
		String PARAMETER_RESULT = "result";
	}
	
	public interface BuyAnimationSuccess {
		String CATEGORY = EventCategories.CATEGORY_BUY_ANIM_SUCCESS;
		String NAME = "Buy_anim_success";
		String ACTION = "Buy_anim_success";
		String PARAMETER_RESULT = "result";
	}
	
	/**
	 * Has no NAME. For example, String.format(ACTION_FORMAT, "X") builds the action "Buy: X", and
	 * the LABEL_ constants give the outcome.
	 */
	public interface BuyInGameStore {
		String CATEGORY = EventCategories.CATEGORY_GAME_STORE;
		String ACTION_FORMAT = "Buy: %s";
		String LABEL_OK = "Success";
		String LABEL_NO_MONEY = "No money";
	}
	
	/**
	 * The push events carry push_id, the same key as EventParameters.PARAMETER_PUSH_ID.
	 */
	public interface PushShow {
		String NAME = "Push_show";
		String CATEGORY = EventCategories.CATEGORY_PUSH;
		String ACTION = "show";
		String PARAMETER_PUSH_ID = "push_id";
	}
	
	public interface PushTap {
		String NAME = "Push_tap";
		String CATEGORY = EventCategories.CATEGORY_PUSH;
		String ACTION = "tap";
		String PARAMETER_PUSH_ID = "push_id";
	}
	
	/**
	 * Has only a category and an action.
	 */
	public interface CartoonsWatch {
		String CATEGORY = EventCategories.CATEGORY_CARTOONS;
		String ACTION = "Started watching cartoon";
	}
	
}
