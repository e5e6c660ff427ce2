package com.velmeren.UI.RootPage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.Devices.LandiPrinter.LandiManager;
import com.velmeren.Devices.LocationHelper;
import com.velmeren.Devices.XPrinter.FranposPrinter;
import com.velmeren.Helpers.AppProcessManager;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Extensions.ViewsKt;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncServer;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.Helpers.Update.UpdateManager;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.SyncErrorManager;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;

import j$.util.DesugarTimeZone;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class RootActivity extends AppCompatActivity implements
        ModuleListFragment.EventListener,
        InfoPopUpWindow.EventListener,
        PincodeDialog.EventListener,
        PresentationHelper.Listener {

    /**
     * Set in onResume and cleared in onPause. It is static, so it reflects the most recent
     * instance.
     */
    public static boolean isInForeground = false;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ModuleListFragment mModuleListFragment;
    private SyncIndicator mSyncIndicator;

    private boolean mColdStartFullSyncRequested = false;

    private Configuration mLastConfig;

    /**
     * Keyed by alert name so each alert is shown at most once at a time. Entries are removed in
     * the dismiss listeners.
     */
    private WeakHashMap<String, AlertDialog> mVisibleAlertsMap = new WeakHashMap<>();

    private void showInfoPopUp(View anchor) {
        InfoPopUpWindow infoPopUpWindow = new InfoPopUpWindow(this);
        infoPopUpWindow.setListener(this);
        infoPopUpWindow.showAsDropDown(anchor);
    }

    private void activateInitialModule() {
        mModuleListFragment.invalidateModuleList();

        DBCompany company = DBCompany.currentCompany();
        com.velmeren.Configuration.Module.Type moduleType = com.velmeren.Configuration.Module.Type.REGISTER;

        if (company != null) {
            moduleType = company.getDefaultModuleType();
        }

        if (Settings.isAppConfig("walkin")) {
            moduleType = com.velmeren.Configuration.Module.Type.WALK_IN;
        }

        if (Settings.isAppConfig("selfCheckout")) {
            moduleType = com.velmeren.Configuration.Module.Type.SELF_CHECKOUT;
        }

        if (Settings.isCustomerDisplayAppConfig()) {
            moduleType = com.velmeren.Configuration.Module.Type.CUSTOMER_DISPLAY;
        }

        if (Settings.isAppConfig("kitchenDisplay")) {
            moduleType = com.velmeren.Configuration.Module.Type.KITCHEN_DISPLAY;
        }

        // Later checks override earlier ones, so SELF_ORDERING_ACTIVE wins over every app config,
        // and the company default applies only when none of them is set.
        if (Settings.getBool("SELF_ORDERING_ACTIVE")) {
            moduleType = com.velmeren.Configuration.Module.Type.SELF_ORDERING;
        }

        // The chosen type is still passed through the company mapping, so the module that is
        // activated may differ from the one picked above.
        moduleType = com.velmeren.Configuration.Module.getTypeForCompany(moduleType);

        com.velmeren.Configuration.Module activatedModule = activateModuleType(moduleType, null);
        com.velmeren.Configuration.Module currentModule = getCurrentModule();

        // Fall back to a module from the list when the preferred one could not be activated
        if (activatedModule == null || !activatedModule.isAvailable()
                || currentModule == null || !currentModule.isAvailable()) {
            List<com.velmeren.Configuration.Module> modulesInList = mModuleListFragment.getModulesInList();
            if (!modulesInList.isEmpty()) {
                // Uses the first listed module on tablets and the second one on other devices.
                activateModule(modulesInList.get(ICDevice.isTablet() ? 0 : 1), null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogManager.log("%s is resumed: %s", this, Settings.appConfigName());
        LogManager.lineSeparator();

        LogManager.log("Most recent configuration: %s", getLastConfig().toString());

        invalidateCurrentUserData();

        mSyncIndicator.setState(SyncIndicator.State.DEFAULT);

        setObservingBroadcasts(true);
        isInForeground = true;


        // Display configs keep broadcast observing but skip session, autosync, login, the
        // inactivity timer and location.
        if (Settings.isDisplayAppConfig()) {
            return;
        }

        // A session counts only if it is open and both the company id and the user id are valid.
        // Otherwise autosync stays off and the login dialog is shown.
        boolean hasSession = UserSession.getInstance().isOpened() &&
                SyncableEntity.isValidEntityId(UserSession.getInstance().getCurrentCompanyId()) &&
                SyncableEntity.isValidEntityId(UserSession.getInstance().getCurrentUserId());

        setIsAutosyncActive(hasSession);

        if (!hasSession) {
            showLoginDialog();
        }

        resetInactivityTimer();

        restoreLocalSyncNetworkIfNeeded();

        LocationHelper.start(this);
        LocationHelper.showLocationAccessAlertIfNeeded();

        AppProcessManager.onResume();

        // Cleared once a full, non-display resume is reached.
        Settings.removeKey("APP_RELAUNCH_ATTEMPTS");

        invalidateConnectedDevicesView();
    }

    @Override
    protected void onPause() {
        com.velmeren.Configuration.Module module = getCurrentModule();
        if (module != null && module.getModulePageFragment() != null) {
            // The keyboard is hidden before pausing so it does not stay over another app.
            module.getModulePageFragment().hideKeyboard();
        }

        setIsAutosyncActive(false);

        LogManager.log("%s is paused: %s", this, Settings.appConfigName());
        LogManager.lineSeparator();

        setObservingBroadcasts(false);
        isInForeground = false;

        LocationHelper.stop();

        // Stops the inactivity timeout from firing while the activity is not visible.
        mHandler.removeCallbacks(mTimeOutRunnable);

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        LogManager.log("%s is started: %s", this, Settings.appConfigName());
        LogManager.lineSeparator();

        startDisplayServers();

        String lastStopTimeStr = Settings.getString("LAST_ACTIVITY_STOP_TIME_FORMATTED", "");
        // The cold-start flag is used only once. It is cleared here so that only this onStart
        // skips the time check.
        boolean veryFirstLaunch = mColdStartFullSyncRequested;
        mColdStartFullSyncRequested = false;

        // A full sync is restarted only when a stop time was stored and the device clock now
        // differs from it, which suggests the time was changed while stopped.
        if (!veryFirstLaunch && !TextUtils.isEmpty(lastStopTimeStr)) {
            if (LocalizationManager.isTimeDiffersFromDevice(lastStopTimeStr)) {
                SyncManager.getInstance().stopSyncAndRunAction(new Runnable() {
                    @Override
                    public void run() {
                        startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
                    }
                });
            }
        }

        DeviceManager.onStart(this);
        DeviceManager.setCustomerDisplayIdle(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        LogManager.log("%s is re-started: %s", this, Settings.appConfigName());
    }

    @Override
    protected void onStop() {
        LogManager.log("%s is stopped: %s", this, Settings.appConfigName());
        LogManager.lineSeparator();

        AppProcessManager.onStop();

        DeviceManager.onStop(this);

        // Checked in onStart() to detect device time changes while the activity was stopped
        Settings.putString(
                "LAST_ACTIVITY_STOP_TIME_FORMATTED",
                SyncableEntity.getSendDateFormatter().format(DateUtil.now())
        );

        super.onStop();
    }

    @Override
    public void finishAffinity() {
        // Also removes the task from recents instead of only finishing the activities.
        finishAndRemoveTask();
    }

    @Override
    public void onBackPressed() {
        final Runnable backPressRunnable = new Runnable() {
            @Override
            public void run() {
                moveTaskToBack(true);
                BroadcastManager.sendBroadcast(new Intent("BACK_BUTTON_DID_PRESS"));
            }
        };

        // Production builds never show the debug menu. Back is ignored while another window, such
        // as a dialog, has focus.
        if (Settings.isProduction()) {
            if (hasWindowFocus()) {
                backPressRunnable.run();
            }
            return;
        }

        String[] debugOptionsArray;

        if (Settings.isDisplayAppConfig()) {
            debugOptionsArray = new String[]{"Go back", "Re-create activity", "Re-create activity with 5s delay"};
        } else {
            debugOptionsArray = new String[]{
                    "Go back",
                    "Re-create activity",
                    "Re-create activity with 5s delay",
                    (CustomerDisplayServer.getInstance().isRunning() ? "Stop" : "Start") + " CD server",
                    (KitchenDisplayServer.getInstance().isRunning() ? "Stop" : "Start") + " KDS server",
                    ((LocalSyncServer.getInstance().isRunning() ? "Stop" : "Start")) + " LS server"
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Debug options:");
        builder.setItems(debugOptionsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indices follow debugOptionsArray. Display configs list only three items, so
                // indices 3 to 5 come only from the full list.
                if (which == 0) {
                    backPressRunnable.run();
                } else if (which == 1) {
                    recreateActivityIfNeeded(true);
                } else if (which == 2) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recreateActivityIfNeeded(true);
                        }
                    }, 5000);
                } else if (which == 3) {
                    if (CustomerDisplayServer.getInstance().isRunning()) {
                        CustomerDisplayServer.getInstance().stop();
                    } else {
                        CustomerDisplayServer.getInstance().start();
                    }

                } else if (which == 4) {
                    if (KitchenDisplayServer.getInstance().isRunning()) {
                        KitchenDisplayServer.getInstance().stop();
                    } else {
                        KitchenDisplayServer.getInstance().start();
                    }
                } else if (which == 5) {
                    if (LocalSyncServer.getInstance().isRunning()) {
                        LocalSyncServer.getInstance().stop();
                    } else {
                        LocalSyncServer.getInstance().start();
                    }
                }
            }
        });

        AlertDialog menuDialog = builder.create();
        menuDialog.show();
    }

    @Override
    public void onLowMemory() {
        DBDeviceInfo.logDeviceInfo();
        DeviceManager.recordException("Low Memory");
        DeviceManager.recordAnalyticsEvent("root_activity_low_memory");
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super is intentionally not called, so no instance state is saved

    }

    /**
     * Lazily copies the current resources configuration so it becomes the first baseline for
     * diffs.
     */
    private Configuration getLastConfig() {
        if (mLastConfig == null) {
            mLastConfig = new Configuration(getResources().getConfiguration());
        }

        return mLastConfig;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Read before super, because the configuration change can change the keyboard state that
        // is checked afterwards.
        final boolean wasKeyboardVisible = isKeyboardVisible();

        super.onConfigurationChanged(newConfig);

        LogManager.log("%s configuration changed: %s", this, newConfig.toString());
        // Compared with the last configuration this activity saw, not with the previous system
        // value, so changes build up correctly between calls.
        int diff = newConfig.diff(getLastConfig());

        // Clear cached theme data when density, UI mode or locale changed, since those values can
        // depend on all three.
        if ((diff & (ActivityInfo.CONFIG_DENSITY | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_LOCALE)) != 0) {
            ICAppearanceManager.clearThemeCache();
        }

        boolean wasKeyboardChanged = false;
        List<String> changesList = new ArrayList<>();
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_ORIENTATION, "ORIENTATION");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_NAVIGATION, "NAVIGATION");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_SCREEN_SIZE, "SCREEN_SIZE");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE, "SCREEN_SIZE");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_SCREEN_LAYOUT, "SCREEN_LAYOUT");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_LAYOUT_DIRECTION, "SCREEN_LAYOUT");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_MCC, "MCC/MNC");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_MNC, "MCC/MNC");
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_TOUCHSCREEN, "TOUCHSCREEN");
        if ((diff & ActivityInfo.CONFIG_KEYBOARD) != 0) {
            appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_KEYBOARD, "KEYBOARD");
            wasKeyboardChanged = true;
        }
        appendConfigChangeDescription(changesList, diff, ActivityInfo.CONFIG_LOCALE, "LOCALE");


        // Both SCREEN_SIZE flags and both MCC/MNC flags add the same label, so duplicates are
        // removed. For example, a diff of 128|1024 = 1152 logs "ORIENTATION|SCREEN_SIZE (1152)".
        // If none of the listed bits is set, it logs "UNKNOWN (diff)".
        String deltaDescription = ListHelper.join(ListHelper.distinct(changesList), "|");
        final String delta = String.format("%s (%s)",
                TextUtils.isEmpty(deltaDescription) ? "UNKNOWN" : deltaDescription,
                diff);

        LogManager.log("Config change delta: %s", delta);

        // Store a copy so later changes to newConfig do not move the baseline used by the next
        // diff.
        mLastConfig = new Configuration(newConfig);

        final boolean finalWasKeyboardChanged = wasKeyboardChanged;
        // Both calls to recordException and recordAnalyticsEvent run for every change. The "No
        // Keyboard Involved" event is recorded as well when the keyboard flag is not set.
        ThreadsHelper.runOnBackground(() -> {
            if (finalWasKeyboardChanged) {
                ICDevice.logConnectedKeyboards();
            } else {
                DeviceManager.recordException("Root Activity Configuration Changed (No Keyboard Involved)");
                DeviceManager.recordAnalyticsEvent("root_activity_config_changed_no_keyboard", delta);
            }

            DeviceManager.recordException("Root Activity Configuration Changed");
            DeviceManager.recordAnalyticsEvent("root_activity_config_changed", delta);
        });

        restoreKeyboardStateIfNeeded(diff, wasKeyboardVisible);
    }

    /**
     * Reopens the soft keyboard only when it was visible before the change and the keyboard or
     * keyboard-hidden flags changed.
     */
    private void restoreKeyboardStateIfNeeded(int diff, boolean wasImeVisible) {
        if (!wasImeVisible) {
            return;
        }

        int keyboardMask = ActivityInfo.CONFIG_KEYBOARD_HIDDEN | ActivityInfo.CONFIG_KEYBOARD;
        if ((diff & keyboardMask) == 0) {
            return;
        }

        View currentFocus = getCurrentFocus();
        if (!(currentFocus instanceof EditText)) {
            return;
        }

        EditText editText = (EditText) currentFocus;
        // Posted so it runs after the new layout. By then focus may have moved or the view may be
        // detached, so both are checked again.
        editText.post(() -> {
            if (getCurrentFocus() != editText || !editText.isAttachedToWindow()) {
                return;
            }

            ViewsKt.showKeyboard(editText);
        });
    }

    private boolean isKeyboardVisible() {
        // The content view is null before a layout is set, and that counts as no keyboard.
        View contentView = findViewById(android.R.id.content);
        return contentView != null && ViewsKt.isKeyboardVisible(contentView);
    }

    private void appendConfigChangeDescription(List<String> changesList, int changeMask, int maskValue,
                                               String changeDescription) {
        if ((changeMask & maskValue) != 0) {
            changesList.add(changeDescription);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.log("%s result is received", this);

        DeviceManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        LogManager.log("%s is being destroyed", this);

        UpdateManager.onDestroy();
        setObservingBroadcasts(false);
        ICProgressDialog.onDestroy(this);
        DeviceManager.onDestroy(this);
        FranposPrinter.onDestroy();
        LandiManager.onDestroy();

        SyncErrorManager.save();

        // Module state is reset after device and printer teardown, so a new activity starts with
        // fresh modules.
        com.velmeren.Configuration.Module.resetAll();

        // Reset on destroy so a recreate request does not carry over to the next instance.
        Settings.putBool("SHOULD_RECREATE_ACTIVITY", false);

        super.onDestroy();
    }

    @Override
    public String toString() {
        return LogManager.getSimpleDescription(this);
    }

    private void changeDefaultCountryISOCodeIfNeeded() {
        String currentCountryISOCode = DBCountry.getCurrentCountryTwoLetterISOCode();
        if (currentCountryISOCode == null) {
            return;
        }

        LocalizationManager.currentCountryTwoLetterIsoCode = currentCountryISOCode;
    }

    /**
     * A dialog fragment needs a live foreground activity, so when the activity is finishing,
     * destroyed or in the background, the operation runs without UI.
     */
    private void performDatabaseMaintenance(boolean isOnDemand) {
        if (isFinishing() || isDestroyed()) {
            LogManager.log("Db service is performing silently as activity is finishing or destroyed...");

            new DatabaseServiceOperation(isOnDemand).execute(null);
            return;
        }

        if (!DeviceManager.isInForeground(this)) {
            LogManager.log("Db service is performing silently in background...");

            new DatabaseServiceOperation(isOnDemand).execute(null);
            return;
        }

        // Dismiss a previously shown DB service dialog before showing a new one
        CriticalOperationDialog dialog = (CriticalOperationDialog)
                getSupportFragmentManager().findFragmentByTag("DB_SERVICE_DIALOG_TAG");

        if (dialog != null) {
            // Allowing state loss avoids a failure when this runs after the activity state may
            // already have been saved.
            dialog.dismissAllowingStateLoss();
        }

        LogManager.log("Performing a Db service...");

        CriticalOperationDialog dbServiceDialog = new CriticalOperationDialog();

        dbServiceDialog.showAndExecute(
                getSupportFragmentManager(),
                "DB_SERVICE_DIALOG_TAG",
                new DatabaseServiceOperation(isOnDemand));
    }

    private void onSyncDidFinish() {
        LogManager.logWithPrefix("Device Restart", "Sync has been finished.");

        // Delayed one second on the main thread before the indicator is reset and the restart
        // check runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSyncIndicator.setState(SyncIndicator.State.DEFAULT);
                mSyncIndicator.setProgress(0f);
                mSyncIndicator.setLastSuccessfulSyncTime(DateUtil.now());

                setHorizontalSyncProgress(0);

                restartAppIfNeeded();
            }
        }, 1000);
    }

    /**
     * Restarts only a register app config of a company with a non-zero id_2, and only when
     * FIRST_SYNC_DID_FINISH exists but is still false. A missing key means the first sync has not
     * started, and true means it already finished.
     */
    private void restartAppIfNeeded() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || company.id_2 == 0) {
            LogManager.logWithPrefix("Device Restart", "Current company: %s, no restart is needed", company);
            return;
        }

        if (!Settings.hasKey("FIRST_SYNC_DID_FINISH")) {
            LogManager.log("The first full sync has not even started, no need to restart");
            return;
        }

        if (Settings.getBool("FIRST_SYNC_DID_FINISH")) {
            return;
        }

        if (!Settings.isRegisterAppConfig()) {
            return;
        }

        LogManager.logWithPrefix("Device Restart", "Restarting app...");
        restartApp();
    }

    private void setupEndPoint() {
        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return;
        }

        String defaultEndPoint = "franpos.com";

        if (company.getChain().isPetPlanet()) {
            defaultEndPoint = "Pet Planet";
        }

        // A stored domain always overrides the default. The back-office value is null when it was
        // never set.
        String endPoint = Settings.getString("END_POINT_DOMAIN_KEY", defaultEndPoint);

        String back = Settings.getString("END_POINT_BACKOFFICE_KEY", null);
        Webservice.getInstance().setEndPointName(endPoint, back);
    }

    private void checkDeviceStorage() {
        // The map entry blocks a second low-storage alert until the first one is dismissed. An
        // entry is added only when a dialog was actually returned.
        if (!mVisibleAlertsMap.containsKey("LOW_STORAGE_WARNING_ALERT")
                && ICDevice.isLowStorage()) {

            AlertDialog dialog = ICAlertDialog.showLowStorageWarning(dialog1 -> mVisibleAlertsMap.remove("LOW_STORAGE_WARNING_ALERT"));
            if (dialog != null) {
                mVisibleAlertsMap.put("LOW_STORAGE_WARNING_ALERT", dialog);
            }
        }
    }

    private void checkCompanyTimeZone(String companyTimeZoneID, String companyTimeString) {
        // Null or empty ids are logged and ignored, and the current time zone is kept.
        if (TextUtils.isEmpty(companyTimeZoneID)) {
            LogManager.log("Company time zone parsing error: %s", companyTimeZoneID);
            return;
        }

        TimeZone timeZone = DesugarTimeZone.getTimeZone(companyTimeZoneID);

        LogManager.log("Company time zone received: %s", timeZone);

        // The entity time zone is updated before the warning check, whether or not a warning
        // follows.
        SyncableEntity.updateTimeZone(timeZone);

        // POS terminals never show the wrong-time warning.
        if (!ICDevice.isPosTerminal()
                && LocalizationManager.isTimeDiffersFromDevice(companyTimeString)) {
            showWrongTimeWarning(companyTimeString);
        }
    }

    /**
     * Displays a time difference warning dialog
     * if it's not currently being displayed to user.
     */
    private void showWrongTimeWarning(String companyTimeString) {
        if (mVisibleAlertsMap.containsKey("TIME_ZONE_WARNING_ALERT")) {
            return;
        }

        // The device time goes through the same format and parse as the company time, so both
        // values share precision and zone. If either parse fails, no warning is shown.
        String deviceTimeString = SyncableEntity.getReceiveDateFormatter().format(DateUtil.now());

        Date companyTime = SyncableEntity.parseDate(companyTimeString);
        Date deviceTime = SyncableEntity.parseDate(deviceTimeString);
        if (companyTime == null || deviceTime == null) {
            return;
        }

        AlertDialog dialog = ICAlertDialog.showWrongTimeWarning(deviceTime, companyTime, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mVisibleAlertsMap.remove("TIME_ZONE_WARNING_ALERT");
            }
        });

        if (dialog != null) {
            mVisibleAlertsMap.put("TIME_ZONE_WARNING_ALERT", dialog);
        }
    }

}
