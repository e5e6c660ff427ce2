package com.velmeren.Devices;

import android.view.InputDevice;
import android.view.KeyEvent;

import com.velmeren.Helpers.Settings;

/**
 * A barcode scanner that types like a keyboard, told apart from the real keyboard by its input
 * device descriptor. Its key events are collected into a code, delivered on Enter.
 */
public class KeyEventScanner {

    public interface Listener {
        void onScannedStringReceived(String barcode);
    }

    private static final String DEVICE_DESCRIPTOR_KEY = "KES_DEVICE_DESCRIPTOR_KEY";
    private static final String DEVICE_NAME_KEY = "KES_DEVICE_NAME_KEY";

    private final String mDeviceDescriptor;
    private final StringBuilder mBuffer = new StringBuilder();
    private Listener mListener;

    public KeyEventScanner(String deviceDescriptor) {
        mDeviceDescriptor = deviceDescriptor;
    }

    public static void registerInputDevice(String name, String descriptor) {
        Settings.putString(DEVICE_NAME_KEY, name);
        Settings.putString(DEVICE_DESCRIPTOR_KEY, descriptor);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    // True when the key came from the scanner, so the focused field does not get it.
    public boolean notifyWithKeyEvent(KeyEvent event) {
        InputDevice device = event.getDevice();
        if (device == null || !mDeviceDescriptor.equals(device.getDescriptor())) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            String code = mBuffer.toString();
            mBuffer.setLength(0);
            if (!code.isEmpty() && mListener != null) {
                mListener.onScannedStringReceived(code);
            }
            return true;
        }
        int character = event.getUnicodeChar();
        if (character != 0) {
            mBuffer.append((char) character);
        }
        return true;
    }
}
