/*
 * Base for popups that sync data, build a report and then let the user print it.
 * performAdditionalSetup adds a Print button that starts disabled, then calls onReportReady
 * directly in print mode or otherwise starts prepareReportData. prepareReportData asks SyncManager
 * to stop syncing and run a runnable, which calls the subclass's syncAndGenerateReportData.
 * Subclasses call onReportDataPrepared and then onReportReady to mark the data ready and enable
 * printing. A sync that is paused on resume, or a sync failure before the data is ready, dismisses
 * the popup and asks for the last sync error to be shown; dismissing stops SyncManager.
 */
package com.velmeren.UI.Shared.Components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationItem;

public abstract class PrintableWebReportPopup extends PrintablePopupFragment {
    /**
     * Set by onReportDataPrepared. Once true, prepareReportData skips syncing and sync failures no
     * longer close the popup.
     */
    private boolean mIsReportDataPrepared;
    protected Button mPrintButton;

    /**
     * Non-null once a preparation has been handed to SyncManager; repeated prepareReportData calls
     * are then only logged.
     */
    private Runnable mPrepareDataRunnable;

    @Override
    protected void observeBroadcasts(boolean register) {
        super.observeBroadcasts(register);
        // The failure receiver is registered and unregistered along with the broadcasts of the
        // superclass.
        BroadcastManager.observeBroadcast(register, "SYNC_TASK_DID_FAIL", mSyncTaskDidFailReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        SyncManager syncManager = SyncManager.getInstance();
        if (syncManager.getState() == SyncManager.State.PAUSED) {
            dismissAndShowLastSyncError();
        }
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // Only tablets get a specific size; on other devices this returns false without calling
        // the superclass.
        return ICDevice.isTablet() && super.setSpecificSize(window);
    }

    private BroadcastReceiver mSyncTaskDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Failures that arrive after the data is ready, or in print mode, leave the popup
            // open.
            if (!mIsReportDataPrepared && !isPrintMode()) {
                dismissAndShowLastSyncError();
            }
        }
    };

    private void dismissAndShowLastSyncError() {
        dismiss();
        // The popup closes first, and the broadcast then asks another component to show the error.
        BroadcastManager.sendBroadcast(new Intent("DISPLAY_LAST_SYNC_ERROR"));
    }

    protected void prepareReportData() {
        if (mIsReportDataPrepared) {
            onReportDataPrepared();
            return;
        }

        if (mPrepareDataRunnable != null) {
            LogManager.log("%s > Report preparation already in progress.", getClass().getSimpleName());
            return;
        }

        setLoadingMessage(R.string.root_syncing);
        mPrepareDataRunnable = new Runnable() {
            @Override
            public void run() {
                // The view may already be destroyed by the time the sync stops, so the report is
                // not generated then.
                if (getView() == null) {
                    return;
                }

                syncAndGenerateReportData();
            }
        };

        SyncManager.getInstance().stopSyncAndRunAction(mPrepareDataRunnable);
    }

    @Override
    protected boolean isLoading() {
        // Loading is read from the Print button's state; before setup the button is null, so this
        // reports not loading.
        return (mPrintButton != null) && !mPrintButton.isEnabled();
    }

    @Override
    protected void performAdditionalSetup(View layout) {
        mPrintButton = new Button(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
        mPrintButton.setText(R.string.print);
        mPrintButton.setOnClickListener(getOnPrintAction());
        // Stays disabled until onReportReady enables it.
        mPrintButton.setEnabled(false);

        NavigationItem navigationItem = getNavigationItem();
        navigationItem.setRightButton(mPrintButton);
        navigationItem.setRightPaddingDimenRes(R.dimen.zero);
        navigationItem.setTitle(getTitleResId());

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWaitTextView.getLayoutParams();
        // A 40 dp margin is converted to pixels, for example density 2.0 gives 80 px; print mode
        // uses no margin.
        int topMargin = isPrintMode() ? 0 : (int)(ICDevice.getScreenDensity() * 40);
        params.setMargins(0, topMargin, 0, 0);
        mWaitTextView.setLayoutParams(params);

        LogManager.log("%s > View created", getClass().getSimpleName());

        if (isPrintMode()) {
            onReportReady();
        } else {
            prepareReportData();
        }
    }

    protected void onReportDataPrepared() {
        mIsReportDataPrepared = true;
    }

    /**
     * Uses mPrintButton, so it must run after performAdditionalSetup.
     */
    protected void onReportReady() {
        mPrintButton.setEnabled(true);
        if (!isPrintMode()) {
            mWaitTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        SyncManager.getInstance().stop();
    }

    protected abstract void syncAndGenerateReportData();
    protected abstract NavigationItem getNavigationItem();
    protected abstract View.OnClickListener getOnPrintAction();
    protected abstract int getTitleResId();
}
