package com.velmeren.Helpers.Intents;

import com.velmeren.Configuration.Module;

import java.util.HashMap;

/**
 * Asks the root activity to open a module (Module.ACTIVATE_MODULE_BROADCAST), with optional
 * values for the module's page (Module.ACTIVATE_MODULE_USER_INFO, handed to processInfoForPage).
 */
public class ActivateModuleIntentBuilder extends IntentBuilder {

    private final HashMap<String, Object> mUserInfo = new HashMap<>();

    public ActivateModuleIntentBuilder(Module.Type moduleType) {
        super(Module.ACTIVATE_MODULE_BROADCAST);
        putExtra(Module.ACTIVATE_MODULE_KEY_FOR_TYPE, moduleType);
    }

    /**
     * Adds a value for the module's page; the values travel in the same process, so they need not
     * be serializable.
     */
    public ActivateModuleIntentBuilder putUserInfo(String key, Object value) {
        mUserInfo.put(key, value);
        return this;
    }

    @Override
    protected void beforeBroadcast() {
        if (!mUserInfo.isEmpty()) {
            putExtra(Module.ACTIVATE_MODULE_USER_INFO, mUserInfo);
        }
    }
}
