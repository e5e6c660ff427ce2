package com.velmeren.Helpers;

import android.content.Context;

import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

/**
 * The hooks through which a build flavor adds its own SDKs (the Adyen terminal and tap to pay).
 * This build's flavor carries none of them: the hooks do nothing, tap to pay is not supported
 * and there is no Adyen pin pad settings page.
 */
public class FlavorSpecificDependencyManager {

    public static void setup(Context context) {
    }

    public static void onActivityCreate() {
    }

    public static void onSessionClose() {
    }

    public static boolean isTapToPaySupported() {
        return false;
    }

    public static Class<? extends SettingsSubPageFragment> getAdyenPinPadSettingsFragmentClass() {
        return null;
    }
}
