/*
 * Runs customer download or upload as a sync scenario on a new manager per call, reporting the
 * outcome to an optional callback. The manager's finish and failure hooks call the base class
 * first and then map to onSuccess with null or onError with the exception.
 */
package com.velmeren.Syncronization.Managers;

import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.isskit.Helpers.Callback;

import java.util.List;

public class CustomerSyncManager extends ICSyncManager {
    /**
     * Optional; when null, the outcome is not reported to anyone.
     */
    private Callback<Void> mCallback;

    public void setCallback(Callback<Void> callback) {
        mCallback = callback;
    }

    @Override
    protected void onSyncFinished() {
        super.onSyncFinished();
        if (mCallback != null) {
            mCallback.onSuccess(null);
        }
    }

    @Override
    protected void onSyncFailed(Exception e) {
        super.onSyncFailed(e);
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }

    /**
     * A new instance per call ties each callback to its own request, so concurrent requests do not
     * overwrite each other's callback.
     */
    private static CustomerSyncManager getSyncManager(Callback<Void> callback) {
        CustomerSyncManager syncManager = new CustomerSyncManager();
        syncManager.setCallback(callback);
        return syncManager;
    }

    // region Download customers

    private static ICSyncScenario downloadCustomersSyncScenario(List<Integer> customerIds) {
        ICSyncScenario syncScenario = new ICSyncScenario();

        // Downloading reuses the shared missing-customers scenario, with the given ids and null as
        // its first argument.
        syncScenario.appendScenario(ICSyncScenario.missingCustomersSyncScenario(null, customerIds));

        return syncScenario;
    }

    public static void downloadCustomers(List<Integer> customerIds, Callback<Void> callback) {
        getSyncManager(callback).addSyncScenario(downloadCustomersSyncScenario(customerIds));
    }

    // endregion

    // region Upload customers

    private static ICSyncScenario uploadCustomersSyncScenario() {
        ICSyncScenario syncScenario = new ICSyncScenario();

        syncScenario.addTask(new CustomersPutTask());

        return syncScenario;
    }

    public static void uploadCustomers(Callback<Void> callback) {
        getSyncManager(callback).addSyncScenario(uploadCustomersSyncScenario());
    }

    // endregion
}
