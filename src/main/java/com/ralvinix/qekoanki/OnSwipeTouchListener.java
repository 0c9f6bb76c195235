/*
 * Turns the touches on a view into left-swipe, right-swipe and confirmed single-tap callbacks,
 * which subclasses override; by default they do nothing. onTouch passes every event to one
 * GestureDetector and returns its answer as the consumed flag. The inner listener classifies
 * flings and reports taps.
 */
package com.ralvinix.qekoanki;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {}

    public void onSwipeRight() {}

    public void onSingleTap() {}

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both thresholds are raw pixels and pixels per second, not scaled for screen density.
         */
        private static final int SWIPE_THRESHOLD = 120;
        private static final int SWIPE_VELOCITY_THRESHOLD = 120;

        @Override
        public boolean onDown(MotionEvent e) {
            return true; // 关键：必须返回true，系统才能开始识别滑动
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Confirmed taps arrive only after the double-tap timeout passes with no second tap,
            // so onSingleTap fires with a short delay.
            onSingleTap();
            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // Horizontal movement must outweigh vertical and exceed both thresholds. For example
            // dx=-200, dy=50, vx=-800 gives onSwipeLeft, while dx=100 is too short. A fling that
            // fails returns false and is not consumed.
            if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {

                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
