package com.velmeren.Devices.Square;

import android.os.Build;

/**
 * Square card readers. Square's Reader SDK runs only on Android 7 (API 24) and later; older
 * devices take Square payments through the Square app instead.
 */
public class SquarePaymentDevice {

    public static boolean isReaderSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
