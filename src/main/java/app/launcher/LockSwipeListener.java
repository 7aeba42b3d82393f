/*
 * Dismisses the keyguard through LockActivity on an upward fling that is longer than the
 * threshold, more vertical than 1.5 times its horizontal travel, and faster than minVelocity.
 */
package app.launcher;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torvitix.minimal.LockActivity;

public final class LockSwipeListener extends GestureDetector.SimpleOnGestureListener {
        public final LockActivity activity;
        public final float threshold;
        public final int minVelocity;

        public LockSwipeListener(LockActivity activity, float threshold, int minVelocity) {
            this.activity = activity;
            this.threshold = threshold;
            this.minVelocity = minVelocity;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
            if (e1 == null) return false;
            float dy = e1.getY() - e2.getY(); // positive = upward
            float dx = Math.abs(e2.getX() - e1.getX());
            // Upward velocity is negative, hence -velY; with threshold 100 and minVelocity 500, dy
            // 200, dx 100 and velY -900 dismisses, since 200 > 150 and 900 > 500.
            if (dy > threshold && dy > dx * 1.5f && -velY > minVelocity) {
                activity.requestUnlock();
                return true;
            }
            return false;
        }
    }
