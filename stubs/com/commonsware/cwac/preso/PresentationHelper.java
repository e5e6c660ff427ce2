// Stand-in for CommonsWare's cwac-presentation PresentationHelper (no registry serves it): watches the
// presentation displays and tells its listener when one is there to show on, or when it is gone.
package com.commonsware.cwac.preso;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

public class PresentationHelper implements DisplayManager.DisplayListener {
    public interface Listener {
        void showPreso(Display display);

        void clearPreso(boolean switchToInline);
    }

    private final Listener listener;
    private final DisplayManager displayManager;
    private Display current;

    public PresentationHelper(Context context, Listener listener) {
        this.listener = listener;
        this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void onResume() {
        handleRoute();
        displayManager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
    }

    public void onPause() {
        displayManager.unregisterDisplayListener(this);
        if (current != null) {
            current = null;
            listener.clearPreso(false);
        }
    }

    private void handleRoute() {
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display next = displays.length > 0 ? displays[0] : null;
        if (next == null) {
            if (current != null) {
                current = null;
                listener.clearPreso(true);
            }
        } else if (current == null || current.getDisplayId() != next.getDisplayId()) {
            if (current != null) {
                listener.clearPreso(false);
            }
            current = next;
            listener.showPreso(next);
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
