package com.velmeren;

import android.app.Application;

import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;

/**
 * The app's Application: sets up the context and the activity tracking that the static managers
 * and Settings read, and the log, before RootActivity starts.
 */
public class PosApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActivityManagerBase.setup(this);
        LogManager.setup(this, null, new ArrayList<>());
    }
}
