package com.velmeren.UI.Modules.TimeClock.Fingerpint;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

/**
 * Sign-in by fingerprint: offered when the setting is on and a fingerprint reader (a
 * DigitalPersona USB reader) is plugged in; the identify popup then waits for a matching finger.
 */
public class FingerprintManager {

    /** USB vendor id of DigitalPersona (HID Global) fingerprint readers. */
    static final int READER_VENDOR_ID = 0x05BA;

    public static boolean isFingerprintScanEnabled() {
        return Settings.getBool(Settings.FINGERPRINT_SCAN_ENABLED);
    }

    /** True while a fingerprint reader is attached over USB. */
    public static boolean isDeviceCompatibleWithReader() {
        Context context = ActivityManagerBase.getApplicationContext();
        UsbManager usbManager = context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbManager.getDeviceList() == null) return false;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == READER_VENDOR_ID) return true;
        }
        return false;
    }

    public static void showIdentifyPopup(FragmentManager fragmentManager, IdentifyFingerprintPopupFragment.EventListener listener) {
        IdentifyFingerprintPopupFragment popup = new IdentifyFingerprintPopupFragment();
        popup.setListener(listener);
        popup.show(fragmentManager, IdentifyFingerprintPopupFragment.class.getSimpleName());
    }
}
