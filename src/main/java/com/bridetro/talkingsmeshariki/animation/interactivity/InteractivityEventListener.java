package com.bridetro.talkingsmeshariki.animation.interactivity;

// Listener for interactive events aside tapping on the screen
public interface InteractivityEventListener {

    /**
     * Currently called only for SWIPE_RIGHT, which the listener forwards instead of building a
     * controller.
     */
    public void onInteractivityEvent(InteractivityType type);
}
