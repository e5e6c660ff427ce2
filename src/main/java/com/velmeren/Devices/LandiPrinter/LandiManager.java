package com.velmeren.Devices.LandiPrinter;

/**
 * The built-in printer service of Landi terminals. No Landi device is bound in this build, so
 * when the activity goes away there is no service connection to release.
 */
public class LandiManager {

    public static void onDestroy() {
    }
}
