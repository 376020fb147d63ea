/*
 * Category names for statistics events. The nested types in Events take their CATEGORY values from
 * here, so changing a string changes the category that every such event reports.
 */
package com.bridetro.talkingsmeshariki.statistics;

public interface EventCategories {
	
	String CATEGORY_BANNER = "Banner";
	String CATEGORY_CARTOONS = "Cartoons";
	String CATEGORY_GAME_STORE = "Game store";
	String CATEGORY_ANIMATIONS = "Animations";
	String CATEGORY_SYSTEM = "System";
	String CATEGORY_PUSH = "Push";
	String CATEGORY_FRIENDS = "Friends";
	String CATEGORY_VIDEO = "Video";
	String CATEGORY_BUY_ANIM_SUCCESS = "Buy_anim_success";
	String CATEGORY_BUY_ANIM = "Buy_anim";
	String CATEGORY_VOICE = "Voice";
	String CATEGORY_USERS_VIDEO = "UsersVideo";

}
