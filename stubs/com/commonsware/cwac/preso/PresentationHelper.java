package com.commonsware.cwac.preso;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Stand-in for CommonsWare's cwac-presentation PresentationHelper (no registry serves it): finds
 * a presentation display through DisplayManager and tells the listener to show or clear its
 * presentation as displays come and go.
 */
public class PresentationHelper implements DisplayManager.DisplayListener {

    public interface Listener {
        void showPreso(Display display);

        void clearPreso(boolean switchToInline);
    }

    private final Listener mListener;
    private final DisplayManager mDisplayManager;
    private Display mCurrent;

    public PresentationHelper(Context context, Listener listener) {
        mListener = listener;
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void onResume() {
        handleRoute();
        mDisplayManager.registerDisplayListener(this, null);
    }

    public void onPause() {
        mDisplayManager.unregisterDisplayListener(this);
        if (mCurrent != null) {
            mCurrent = null;
            mListener.clearPreso(false);
        }
    }

    private void handleRoute() {
        Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display display = displays.length > 0 ? displays[0] : null;
        if (display == null) {
            if (mCurrent != null) {
                mCurrent = null;
                mListener.clearPreso(true);
            }
        } else if (mCurrent == null || mCurrent.getDisplayId() != display.getDisplayId()) {
            mCurrent = display;
            mListener.showPreso(display);
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
        handleRoute();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        handleRoute();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        handleRoute();
    }
}
