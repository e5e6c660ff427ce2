package com.velmeren.isskit.UI.Components;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment that observes its broadcasts while it is resumed.
 */
public class ICDialogFragment extends DialogFragment {

    private boolean mIsObservingBroadcasts;

    @Override
    public void onResume() {
        super.onResume();
        setObservingBroadcasts(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setObservingBroadcasts(false);
    }

    private void setObservingBroadcasts(boolean observe) {
        if (mIsObservingBroadcasts == observe) {
            return;
        }
        mIsObservingBroadcasts = observe;
        observeBroadcasts(observe);
    }

    /** Starts (true) or stops observing the dialog's broadcasts; subclasses add theirs. */
    protected void observeBroadcasts(boolean observe) {
    }
}
