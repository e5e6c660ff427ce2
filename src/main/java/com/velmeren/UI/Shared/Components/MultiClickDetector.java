/*
 * Counts repeated clicks and calls the listener once the set number arrives with no gap longer
 * than the timeout between any two of them. Each onClickEvent cancels the pending reset and bumps
 * the count. It then either fires the listener and zeroes the count, or schedules a reset that
 * zeroes the count after the timeout, so only a quick enough series reaches the target.
 */
package com.velmeren.UI.Shared.Components;

import android.os.Handler;

public class MultiClickDetector {

    /**
     * Milliseconds allowed between clicks, used by the constructors that take no timeout.
     */
    private static final int DEFAULT_CLICK_TIMEOUT = 500;

    public interface ClicksListener {
        void onClicks();
    }

    private int mClicksDone = 0;
    private int mClicksCount;
    private int mClickTimeOut;
    private final Handler mClickResetHandler = new Handler();
    private ClicksListener mClicksListener;

    private Runnable mClickResetRunnable = new Runnable() {
        public void run() {
            mClicksDone = 0;
        }
    };

    public MultiClickDetector(int clicksCount, int clickTimeOut, ClicksListener clicksListener) {
        mClicksCount = clicksCount;
        mClickTimeOut = clickTimeOut;
        setClicksListener(clicksListener);
    }

    public MultiClickDetector(int clicksCount) {
        this(clicksCount, DEFAULT_CLICK_TIMEOUT, null);
    }

    public MultiClickDetector(int clicksCount, ClicksListener clicksListener) {
        this(clicksCount, DEFAULT_CLICK_TIMEOUT, clicksListener);
    }

    public MultiClickDetector(int clicksCount, int clickTimeOut) {
        this(clicksCount, clickTimeOut, null);
    }

    /**
     * With clicksCount 3 and the 500 ms default, clicks at 0, 300 and 600 ms fire the listener on
     * the third. If the second click comes at 700 ms, the reset has already zeroed the count, so
     * it counts as 1. A clicksCount of 1 or less fires on every click.
     */
    public void onClickEvent() {
        resetClickReset();

        mClicksDone++;
        if (mClicksDone >= mClicksCount) {
            mClicksDone = 0;
            if (mClicksListener != null) {
                mClicksListener.onClicks();
            }
        } else {
            beginClickReset();
        }
    }

    private void beginClickReset() {
        mClickResetHandler.postDelayed(mClickResetRunnable, mClickTimeOut);
    }

    private void resetClickReset() {
        mClickResetHandler.removeCallbacks(mClickResetRunnable);
    }

    public void setClicksListener(ClicksListener clicksListener) {
        mClicksListener = clicksListener;
    }

}
