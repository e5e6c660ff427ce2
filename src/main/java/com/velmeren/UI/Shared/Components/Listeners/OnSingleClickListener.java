package com.velmeren.UI.Shared.Components.Listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores the clicks coming within MIN_CLICK_INTERVAL_MS of the last one it
 * passed on, so a double tap on a pay or close button runs the action once.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    public static final long MIN_CLICK_INTERVAL_MS = 1000;

    private long mLastClickTime = -MIN_CLICK_INTERVAL_MS;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        mLastClickTime = now;
        onSingleClick(v);
    }
}
