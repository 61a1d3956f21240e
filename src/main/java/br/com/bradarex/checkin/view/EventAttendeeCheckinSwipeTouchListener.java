/*
 * Feeds every touch event of the view to a GestureDetector and reacts only to flings. The decision
 * and the action for each direction are left to subclasses through the four abstract methods. The
 * canSwipe check runs first, and the matching onSwipe runs only when it returns true.
 */
package br.com.bradarex.checkin.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a horizontal fling on the view into a swipe: to the right calls onSwipeRight and to the
 * left onSwipeLeft, each only when its canSwipe method allows it.
 */
public abstract class EventAttendeeCheckinSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector mGestureDetector;

    public EventAttendeeCheckinSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture flowing into the detector;
                // returning false here would mean no fling is ever reported.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Mostly vertical flings are not consumed, ties included: velocityX 300 with
                // velocityY -300 returns false, while velocityX 1200 with velocityY -300 goes on
                // as a right swipe.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                if (velocityX > 0 && canSwipeRight(e1, e2, velocityX, velocityY)) {
                    onSwipeRight(e1, e2, velocityX, velocityY);
                } else if (velocityX < 0 && canSwipeLeft(e1, e2, velocityX, velocityY)) {
                    onSwipeLeft(e1, e2, velocityX, velocityY);
                }
                // A horizontal fling is consumed even when its canSwipe method refused it, so
                // nothing else receives it.
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public abstract boolean canSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    public abstract void onSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    public abstract boolean canSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    public abstract void onSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
