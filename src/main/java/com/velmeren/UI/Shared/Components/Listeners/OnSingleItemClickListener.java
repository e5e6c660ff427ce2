package com.velmeren.UI.Shared.Components.Listeners;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * An item click listener that ignores the clicks coming within
 * OnSingleClickListener.MIN_CLICK_INTERVAL_MS of the last one it passed on.
 */
public abstract class OnSingleItemClickListener implements AdapterView.OnItemClickListener {

    private long mLastClickTime = -OnSingleClickListener.MIN_CLICK_INTERVAL_MS;

    public abstract void onSingleClick(AdapterView<?> adapterView, View view, int position, long id);

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < OnSingleClickListener.MIN_CLICK_INTERVAL_MS) {
            return;
        }
        mLastClickTime = now;
        onSingleClick(adapterView, view, position, id);
    }
}
