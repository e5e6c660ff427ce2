package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Registers the keyboard barcode scanner: the device of the first code scanned here (ended by
 * Enter) is the scanner. "Do not remind" stops the register from asking again.
 */
public class RegisterScannerFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onInputDeviceRegistered(InputDevice scannerInputDevice);

        void doNotRemindButtonPressed();
    }

    private static final String DO_NOT_REMIND_KEY = "KES_DO_NOT_REMIND_TO_REGISTER_KEY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_scanner, container, false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> onKey(keyCode, event));

        view.findViewById(R.id.do_not_remind_button).setOnClickListener(v -> {
            Settings.putBool(DO_NOT_REMIND_KEY, true);
            EventListener listener = (EventListener) getListener();
            if (listener != null) {
                listener.doNotRemindButtonPressed();
            }
        });
        return view;
    }

    // Keys of a device that is not a keyboard of its own (the virtual keyboard) are not taken.
    private boolean onKey(int keyCode, KeyEvent event) {
        InputDevice device = event.getDevice();
        if (device == null || device.isVirtual()) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            EventListener listener = (EventListener) getListener();
            if (listener != null) {
                listener.onInputDeviceRegistered(device);
            }
        }
        return true;
    }
}
