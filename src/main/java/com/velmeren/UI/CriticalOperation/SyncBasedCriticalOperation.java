package com.velmeren.UI.CriticalOperation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.WebTask;

/**
 * Runs a sync scenario under the critical operation dialog. When the sync stops, the dialog closes
 * and the completion runnable runs; a failed task goes to handleSyncError, which stops observing
 * first, so the completion runnable does not run.
 */
public class SyncBasedCriticalOperation extends CriticalOperationDialog.CriticalOperation {
    private final Runnable mCompletionRunnable;
    private final ICSyncScenario mSyncScenario;

    private final BroadcastReceiver mSyncDidStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setIsObservingEvents(false);
            closeDialog();
            if (mCompletionRunnable != null) {
                mCompletionRunnable.run();
            }
        }
    };

    private final BroadcastReceiver mSyncTaskDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Exception error = (Exception) intent.getSerializableExtra(SyncManager.SYNC_ERROR_KEY);
            WebTask task = (WebTask) intent.getSerializableExtra(SyncManager.SYNC_TASK_KEY);
            handleSyncError(error, task);
        }
    };

    public SyncBasedCriticalOperation(Runnable completionRunnable, ICSyncScenario syncScenario) {
        mCompletionRunnable = completionRunnable;
        mSyncScenario = syncScenario;
    }

    public void setIsObservingEvents(boolean isObserving) {
        BroadcastManager.observeBroadcast(isObserving, SyncManager.SYNC_DID_STOP, mSyncDidStopReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncManager.SYNC_TASK_DID_FAIL, mSyncTaskDidFailReceiver);
    }

    /**
     * By default the failed sync is stopped, the dialog closed and the error shown.
     */
    protected void handleSyncError(Exception error, WebTask task) {
        setIsObservingEvents(false);
        SyncManager.getInstance().stop();
        closeDialog();
        ICAlertDialog.error(error != null ? error.getMessage() : null);
    }

    @Override
    public boolean execute(CriticalOperationDialog dialog) {
        if (mSyncScenario == null) {
            return true;
        }
        setIsObservingEvents(true);
        SyncManager.getInstance().addSyncScenario(mSyncScenario);
        return true;
    }

    @Override
    public void stop() {
        setIsObservingEvents(false);
    }
}
