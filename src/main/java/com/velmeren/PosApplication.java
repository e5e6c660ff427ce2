package com.velmeren;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.velmeren.DB.DBManager;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;

/**
 * The app's Application: sets up the context and the activity tracking that the static managers
 * and Settings read, the log, the icon fonts of the icon drawables, and company DB 0 (RootActivity's
 * module list reads the database while its layout inflates, before it restores a session), before
 * RootActivity starts.
 */
public class PosApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActivityManagerBase.setup(this);
        LogManager.setup(this, null, new ArrayList<>());
        Iconify.with(new FontAwesomeModule()).with(new MaterialModule());
        DBManager.connectToCompanyDB(0);
    }
}
