package com.velmeren.Helpers.Intents.Specific;

import com.velmeren.Helpers.Intents.IntentBuilder;

/**
 * Tells the tee sheet that an order holding tee times changed (paid or refunded in the register),
 * so it reloads its slots.
 */
public class TeeSheetOrderChangedIntentBuilder extends IntentBuilder {

    public static final String TEE_SHEET_ORDER_DID_CHANGE = "TEE_SHEET_ORDER_DID_CHANGE";

    public TeeSheetOrderChangedIntentBuilder() {
        super(TEE_SHEET_ORDER_DID_CHANGE);
    }
}
