/*
 * Holds integer ids for the activities' managed dialogs. CoinRefillActivity's onCreateDialog
 * matches SMALL_CONFIRMATION. Interface fields are implicitly public static final, and the values
 * must stay distinct.
 */
package com.bridetro.talkingsmeshariki;

public interface DialogIds {
    int				WRITING_SPEECH_FILES = 1; 
    int				CAN_NOT_START_GOOGLE_IN_APP = 3; 
    int				AUDIO_INITIALIZATION_ERROR = 8; 
    int				GENERATE_VIDEO = 9; 
    int				VIDEO_ACTIONS = 10; 
    int				SHARE_VIDEO_CONFIRMATION = 11; 
    int				ANIMATION_COMING_SOON = 13; 
    int				SMALL_CONFIRMATION = 14;
    int				YOUTUBE_UPLOAD_ALERT = 15;
    int 			PUSH_STORY = 17;
    public static final int PAYMENT_CONFIRMATION = 18;
    public static final int PAYMENT_TARIFF_NOT_FOUND = 19;

}
