/*
 * Detects a long press from raw touch events. A caller forwards each MotionEvent to onTouchEvent.
 * On a down it records the position, keeps a copy of the event and schedules a delayed runnable on
 * a Handler. An up or cancel cancels that runnable, and so does a move past the threshold while
 * reset-on-scroll is on. If the runnable runs first, it hands the saved copy to the listener. The
 * touching flag and the saved event are the state shared between the touch path and the delayed
 * callback.
 */
package com.velmeren.UI.Shared.Components;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

public class LongPressDetector {

    public interface LongPressListener {
        void onLongPress(MotionEvent event);
    }

    /**
     * Movement allowed in either axis, in the event's coordinate units, before a move counts as a
     * scroll. For example, a down at x=10 followed by a move to x=12.5 differs by 2.5, which is
     * over 2.0 and cancels the press.
     */
    private final float SCROLL_THRESHOLD = 2.0f;

    private int mTimeOut;
    private boolean mIsTouching;
    private float mDownX;
    private float mDownY;
    private MotionEvent mCurrentMotionEvent;
    private boolean mShouldResetOnScroll = true;

    private LongPressListener mLongPressListener;
    /**
     * Bound to the looper of the thread that constructs the detector, so the delayed callback runs
     * on that same thread as the touch events.
     */
    private final Handler mLongPressHandler = new Handler();

    /**
     * Fires after the timeout unless resetLongPress removed it first. When a listener is set, it
     * passes the copy saved at the down event and then clears the touching state, so a later up
     * finds nothing to reset.
     */
    private Runnable mLongPressedRunnable = new Runnable() {
        public void run() {
            if (LongPressDetector.this.mLongPressListener != null) {
                LongPressDetector.this.mLongPressListener.onLongPress(mCurrentMotionEvent);
                LongPressDetector.this.mIsTouching = false;
                mCurrentMotionEvent = null;
            }
        }
    };

    public boolean shouldResetOnScroll() {
        return mShouldResetOnScroll;
    }

    public void shouldResetOnScroll(boolean shouldResetOnScroll) {
        this.mShouldResetOnScroll = shouldResetOnScroll;
    }

    public LongPressDetector(int timeOut) {
        mTimeOut = timeOut;
    }

    public LongPressDetector(int timeOut, LongPressListener longPressListener) {
        this(timeOut);
        setLongPressListener(longPressListener);
    }

    /**
     * Always returns true, whatever the action, so a caller that returns this result consumes the
     * whole gesture. The action is masked so that pointer-index bits of multi-touch events don't
     * hide the base action.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                beginLongPress(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsTouching) {
                    resetLongPress();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down position, not from the previous move, so slow
                // drift adds up until it passes the threshold.
                if (shouldResetOnScroll() && mIsTouching) {
                    if (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD ||
                        Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD) {
                        resetLongPress();
                    }
                }
                break;
        }

        return handled;
    }

    private void beginLongPress(MotionEvent event) {
        mDownX = event.getX();
        mDownY = event.getY();
        mIsTouching = true;

        // A copy is kept because the passed event may be recycled after dispatch, while the
        // callback needs it only after the timeout.
        mCurrentMotionEvent = MotionEvent.obtain(event);
        Log.d("LongPressDetector", "beginLongPress");

        mLongPressHandler.postDelayed(mLongPressedRunnable, mTimeOut);
    }

    protected void resetLongPress() {
        mIsTouching = false;
        mCurrentMotionEvent = null;
        Log.d("LongPressDetector", "resetLongPress");

        // Removing the pending runnable is what cancels the press; clearing the fields alone would
        // not stop it from firing.
        mLongPressHandler.removeCallbacks(mLongPressedRunnable);
    }

    public void setLongPressListener(LongPressListener longPressListener) {
        mLongPressListener = longPressListener;
    }

}
