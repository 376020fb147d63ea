/*
 * Routes each touch either to the current interactivity controller or, when there is none, to a
 * gesture detector that classifies it. The detector times each gesture from its down event. Fast
 * flings become horizontal or downward swipes or tickles, slow downward scrolls become a frozen
 * swipe-down, and single taps become taps. Right swipes go straight to the event listener, and
 * every other type goes to createInteractivityController. That method builds controllers only for
 * TAP and TICKLE, and it keeps a controller only while it is active. onStop clears the controller
 * so later touches return to gesture detection.
 */
package com.bridetro.talkingsmeshariki.animation.interactivity;

import android.content.Context;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bridetro.talkingsmeshariki.animation.AnimationEngine;
import com.bridetro.talkingsmeshariki.animation.interactivity.controllers.InteractivityController;
import com.bridetro.talkingsmeshariki.animation.interactivity.controllers.TapController;
import com.bridetro.talkingsmeshariki.animation.interactivity.controllers.TickleController;
import com.bridetro.talkingsmeshariki.util.Log;

/*
 * Class which establishes communication between interactivity controllers and animation engine.
 * Selects and creates controller, maps xy coordinates to grid cell coordinates.
 *
 * Performs gesture recognition.
 */
public class InteractivityListener implements View.OnTouchListener,
        InteractivityController.InteractivityControllerEventsListener
{
    private static final String TAG = InteractivityListener.class.getSimpleName();

    /**
     * width and height set both the grid cell size and the swipe distance thresholds.
     */
    private final int width;
    private final int height;

    private final int cellWidth;
    private final int cellHeight;

    /**
     * Half the difference between the content width and the device width, added to touch x before
     * mapping to a column.
     */
    private final int offsetX;

    /**
     * volatile because onTouch reads this field before taking any lock.
     */
    private volatile InteractivityController controller;

    private AnimationEngine engine;

    private TouchEventDetector touchEventDetector;

    private InteractivityEventListener mEventListener;

    public InteractivityListener(Context context,
                                 View view,
                                 AnimationEngine engine,
                                 int width,
                                 int height,
                                 int deviceWidth,
                                 InteractivityEventListener eventListener)
    {
        this.engine = engine;
        this.width = width;
        this.height = height;

        // For width 800 and deviceWidth 600 the offset is 100.
        offsetX = (width - deviceWidth) / 2;

        // The area is split into 10 columns and 15 rows, so height 1200 gives 80-pixel rows and
        // width 800 gives 80-pixel columns.
        cellHeight = height / 15;
        cellWidth = width / 10;

        touchEventDetector = new TouchEventDetector(context);

        mEventListener = eventListener;
    }

    @Override
    public void onStop()
    {
        controller = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if(controller != null)
        {
            synchronized (InteractivityListener.class)
            {
                // Checked again inside the lock, since another thread may clear the field between
                // the first check and this call.
                if(controller != null)
                    controller.processEvent(event);
            }
        }
        else
        {
            touchEventDetector.onTouchEvent(event);
        }

        // Returning true consumes every event so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    private synchronized void createInteractivityController(InteractivityType type, MotionEvent event1, MotionEvent event2)
    {
        Log.d(TAG, "createInteractivityController: Starting interactivity: %s", type);

        // These stay 0 for gestures that pass no start event, such as the swipe types.
        int xPos = 0;
        int yPos = 0;

        // No interactives when splashing
        if(!engine.isSplashing()) {

            if (event1 != null) {

                // With x 150, offsetX 100 and cellWidth 80, the column is floor(250 / 80) = 3.
                xPos = (int) FloatMath.floor((event1.getX() + offsetX) / cellWidth);
                yPos = (int) FloatMath.floor(event1.getY() / cellHeight);
            }

            // We already may have controller from previous call to this method!
            if (controller == null) {

                switch (type) {
                    case TAP:
                        controller = new TapController(engine, xPos, yPos);

                        // Controller instance does already exist, but it can be not active.
                        // A tap on the lamp over an intersecting layer is not handled here.
                        if (controller.isActive()) {
                            // The intersection test uses raw screen coordinates rather than the
                            // grid cell; event1 comes from onSingleTapUp for taps.
                            boolean hasIntersection = engine.getLayerManager().hasIntersection(event1.getX(), event1.getY());
                            Log.d(TAG, "createInteractivityController: check for intersection with layer hasIntersection=%b", hasIntersection);
                            if (hasIntersection && ((TapController) controller).getAnimationType().equalsIgnoreCase("lamp"))
                                controller = null;
                        }

                        break;
                    case TICKLE:
                        controller = new TickleController(engine, xPos, yPos);
                        break;
                }
            }

            if (controller != null) {

                controller.setInteractivityControllerEventsListener(this);

                // An inactive controller is dropped so the next touch goes back to the gesture
                // detector.
                if (controller.isActive()) {

                    controller.start();

                    // Every call in this class passes null here.
                    if (event2 != null) {
                        controller.processEvent(event2);
                    }
                } else
                    controller = null;
            }
        }
    }

    public void onActivityDestroy()
    {
        // Clearing the listener stops further right-swipe events; the fling handler checks for
        // null before dispatching.
        mEventListener = null;
    }

    public void setAnimationEngine(AnimationEngine engine)
    {
        this.engine = engine;
    }

    private class TouchEventDetector
    {
        /**
         * A 250 ms limit that separates fast flings, handled in onFling, from slow drags, handled
         * in onScroll.
         */
        private static final long FLING_THRESHOLD_TIME = 250;

        private GestureDetector gestureDetector;

        public TouchEventDetector(Context context)
        {
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
            {

                private long gestureStartTime;

                @Override
                public boolean onDown(MotionEvent e)
                {
                    // The down time is stored for getDelay; returning true lets the detector go on
                    // to report scrolls and flings.
                    gestureStartTime = System.currentTimeMillis();

                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY)
                {
                    if(e1 == null || e2 == null)
                        return true;

                    // Drags shorter than the limit are left to onFling, so one swipe is not
                    // handled twice.
                    if(getDelay() <= FLING_THRESHOLD_TIME)
                        return true;

                    // Special situation: if the swipe was slow enough it will not create onFling event, so we have to
                    // process swipe down in scroll listener.
                    if(e2.getY() - e1.getY() > height / 5)
                    {
                        // For height 1200 the drag must move more than 240 pixels down, since 1200
                        // / 5 is 240.
                        createInteractivityController(InteractivityType.SWIPE_DOWN_FREEZED, null, null);
                    }

                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    createInteractivityController(InteractivityType.TAP , e , null);

                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    // Flings that take the limit or longer were already handled as slow drags in
                    // onScroll.
                    if(getDelay() >= FLING_THRESHOLD_TIME)
                        return true;

                    // Horizontal distance comes first: for width 800 a move of more than 266
                    // pixels, from 800 / 3 in integer division, counts as a side swipe.
                    if(Math.abs(e2.getX() - e1.getX()) > width / 3)
                    {
                        if (e1.getX() < e2.getX())
                        {
                            if (mEventListener != null) {
                                mEventListener.onInteractivityEvent(InteractivityType.SWIPE_RIGHT);
                            }
                        }
                        else
                        {
                            createInteractivityController(InteractivityType.SWIPE_LEFT, null, null);
                        }
                    }
                    else if(e2.getY() - e1.getY() > height / 5)
                    {

                        if (e1.getY() < e2.getY())
                        {
                            createInteractivityController(InteractivityType.SWIPE_DOWN, null, null);
                        }
                    }
                    else if(Math.abs(e2.getY() - e1.getY()) < height / 2 || Math.abs(e2.getX() - e1.getX()) < width / 3)
                    {
                        // Tickle gets the down event, so its grid cell comes from where the
                        // gesture began.
                        createInteractivityController(InteractivityType.TICKLE, e1, null);
                    }


                    return true;
                }

                private long getDelay()
                {
                    // Time since the most recent down event, so it measures only the current
                    // gesture.
                    return System.currentTimeMillis() - gestureStartTime;
                }

            });
        }

        public void onTouchEvent(MotionEvent event)
        {
            gestureDetector.onTouchEvent(event);
        }
    }
}
