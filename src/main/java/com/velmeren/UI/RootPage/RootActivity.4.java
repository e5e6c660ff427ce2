package com.velmeren.UI.RootPage;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.SyncIndicator;

public class RootActivity extends AppCompatActivity implements ModuleListFragment.EventListener,
        InfoPopUpWindow.EventListener, PincodeDialog.EventListener, PresentationHelper.Listener {

    /**
     * This flag lives only in a field, unlike the lock and location-switch flags kept in Settings.
     */
    private boolean mIsDbServiceAlertShown;

    private SyncIndicator mSyncIndicator;

    private final View.OnClickListener mOnSyncIndicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only DEFAULT starts a full sync. An ERROR click shows the last error instead of
            // retrying, and a click while SYNCING never starts a second sync.
            if (mSyncIndicator.getState() == SyncIndicator.State.ERROR) {
                mSyncIndicator.showLastSyncError();
            }
            if (mSyncIndicator.getState() == SyncIndicator.State.DEFAULT) {
                startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
            }
            if (mSyncIndicator.getState() == SyncIndicator.State.SYNCING) {
                onSyncIndicatorClickDuringSync();
            }
        }
    };

    public boolean isScreenLocked() {
        return Settings.getBool("IS_SCREEN_LOCKED");
    }

    public void setScreenLocked(boolean isScreenLocked) {
        // Returning early when the value is unchanged skips both the Settings write and the
        // EZLinks update, so repeated lock or unlock calls don't trigger it again.
        if (isScreenLocked() == isScreenLocked) {
            return;
        }

        Settings.putBool("IS_SCREEN_LOCKED", isScreenLocked);

        /*
            Update EZLinks state if any after screen lock/unlock.
         */
        updateEZLinksInegrationManagerState();
    }

    boolean isLocationSwitchInProgress() {
        return Settings.getBool("IS_LOCATION_SWITCH_IN_PROGRESS");
    }

    void setIsLocationSwitchInProgress(boolean isLocationSwitchInProgress) {
        if (isLocationSwitchInProgress() == isLocationSwitchInProgress) {
            return;
        }

        Settings.putBool("IS_LOCATION_SWITCH_IN_PROGRESS", isLocationSwitchInProgress);
    }

    public boolean isDbServiceAlertShown() {
        return mIsDbServiceAlertShown;
    }

    public void setDbServiceAlertShown(boolean dbServiceAlertShown) {
        this.mIsDbServiceAlertShown = dbServiceAlertShown;
    }

    Handler mClockHandler = new Handler();
    Runnable mClockTimerRunnable = new Runnable() {
        public void run() {
            invalidateClockTimeView();
            // Reposting itself makes this repeat every 60000 ms, so the clock view refreshes once
            // a minute until its callbacks are removed from mClockHandler.
            mClockHandler.postDelayed(this, 60000);
        }
    };
}
