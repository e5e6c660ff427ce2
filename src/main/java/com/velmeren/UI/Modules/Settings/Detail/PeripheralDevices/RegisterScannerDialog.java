/*
 * Hosts a new RegisterScannerFragment in its container, with itself as the fragment's listener.
 * Each event is passed on to the dialog's own listener, if any, and then the dialog dismisses
 * itself.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * The register's popup for RegisterScannerFragment; it closes once the scanner is registered or
 * the reminder is turned off.
 */
public class RegisterScannerDialog extends PopupFragment implements RegisterScannerFragment.EventListener {

    /**
     * Optional: without one, events only close the dialog.
     */
    private RegisterScannerFragment.EventListener mListener;

    public void setListener(RegisterScannerFragment.EventListener listener) {
        mListener = listener;
    }

    /** Half the screen wide, as high as its message and button, rather than most of the screen. */
    @Override
    protected boolean setSpecificSize(Window window) {
        // For example, a 1920-pixel-wide screen gives a 960-pixel-wide dialog.
        window.setLayout(getResources().getDisplayMetrics().widthPixels / 2, WindowManager.LayoutParams.WRAP_CONTENT);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);
        // Each view creation makes a fresh fragment wired to this dialog.
        RegisterScannerFragment fragment = new RegisterScannerFragment();
        fragment.setListener(this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
        return view;
    }

    @Override
    public void onInputDeviceRegistered(InputDevice scannerInputDevice) {
        if (mListener != null) {
            mListener.onInputDeviceRegistered(scannerInputDevice);
        }
        // Dismissed whether or not a listener was set.
        dismiss();
    }

    @Override
    public void doNotRemindButtonPressed() {
        if (mListener != null) {
            mListener.doNotRemindButtonPressed();
        }
        dismiss();
    }
}
