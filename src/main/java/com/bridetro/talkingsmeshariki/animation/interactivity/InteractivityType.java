/*
 * Kinds of touch gesture that the listener recognizes and dispatches.
 */
package com.bridetro.talkingsmeshariki.animation.interactivity;

public enum  InteractivityType
{
    TAP,
    TICKLE,
    SWIPE_LEFT,
    SWIPE_DOWN,
    SWIPE_DOWN_FREEZED,
    SWIPE_RIGHT
}
