package com.velmeren.Helpers.Intents;

import android.content.Intent;

/**
 * Reads intent extras that may be missing.
 */
public class IntentExtras {

    /**
     * The int extra, or null when the intent lacks it.
     */
    public static Integer getInt(String name, Intent intent) {
        if (intent == null || !intent.hasExtra(name)) {
            return null;
        }
        return intent.getIntExtra(name, 0);
    }
}
