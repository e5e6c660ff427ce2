/*
 * Runs customer searches as sync scenarios. Each static factory creates a manager that holds the
 * caller's callback, builds a scenario and registers it. Registration sets a 15000 timeout on the
 * scenario's tasks. Both scenarios first push local customers with CustomersPutTask and then
 * search. The broad search also passes the ids it obtained to four follow-up tasks queued after
 * it. Progress and errors reach the callback through this manager's task hooks. Success is
 * reported through the callback given to the search task, and intent posting is turned off.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.List;
import java.util.Map;

public class CustomerSearchSyncManager extends ICSyncManager {

    /**
     * Used only by the progress and error hooks. It may be null, so it is checked before each use.
     */
    private Callback mCallback;

    public CustomerSearchSyncManager(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void addSyncScenario(SyncScenario scenario) {
        // Only tasks already in the scenario get the timeout, so tasks added to the scenario after
        // registration keep their own value.
        for(WebTask task: scenario.getTasks()) {
            task.setTimeOut(15000);
        }

        super.addSyncScenario(scenario);
    }

    @Override
    protected void postIntent(Intent intent) {
        // Do not post intents for this sync manager
    }

    /**
     * The callback goes to the exact-search task, which reports the result itself.
     */
    private static ICSyncScenario customerSearchExactScenario(Map<String, Object> params, Callback callback) {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new CustomersPutTask());
        scenario.addTask(new CustomerSearchExactTask(params, callback));
        return scenario;
    }

    private static ICSyncScenario customerSearchScenario(Map<String, Object> params, Callback callback) {
        // These tasks start with no customer ids. The ids are only known once the search finishes,
        // so the anonymous search task below keeps references to these instances and fills them in
        // from its finish hook, and the tasks are queued behind it.
        final SpecialMembershipsSyncTask specialMembershipsSyncTask = new SpecialMembershipsSyncTask(null);
        final SpecialCustomerCustomIconsSyncTask specialCustomerCustomIconsSyncTask = new SpecialCustomerCustomIconsSyncTask(null);
        final SpecialCustomerAddressesSyncTask specialCustomerAddressesSyncTask = new SpecialCustomerAddressesSyncTask(null);
        final SpecialCustomerNotesSyncTask specialCustomerNotesSyncTask = new SpecialCustomerNotesSyncTask(null);

        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new CustomersPutTask());
        scenario.addTask(new CustomerSearchTask(params) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                // The base finish hook runs first, so the ids from the imported entities are
                // already collected. The list is empty, never null, when nothing was imported.
                List<Integer> customersIds = getObtainedEntitiesIds();

                specialMembershipsSyncTask.setCustomerIds(customersIds);
                specialCustomerCustomIconsSyncTask.setCustomerIds(customersIds);
                specialCustomerAddressesSyncTask.setCustomerIds(customersIds);
                specialCustomerNotesSyncTask.setCustomerIds(customersIds);

                // The callback receives the count of objects received, for example 0 when the
                // server found no customer.
                if(callback != null) {
                    callback.onSuccess(getObjectsReceivedCount());
                }
            }
        });
        scenario.addTask(specialMembershipsSyncTask);
        scenario.addTask(specialCustomerCustomIconsSyncTask);
        scenario.addTask(specialCustomerAddressesSyncTask);
        scenario.addTask(specialCustomerNotesSyncTask);
        return scenario;
    }

    public static CustomerSearchSyncManager performExactCustomerSearch(Map<String, Object> params, Callback callback) {
        // With an empty map no request is made: the callback gets onSuccess(null) and the method
        // returns null, so callers must handle a null manager. A null map throws here.
        if(params.isEmpty()) {
            if(callback != null) {
                callback.onSuccess(null);
            }
            return null;
        }

        CustomerSearchSyncManager syncManager = new CustomerSearchSyncManager(callback);

        syncManager.addSyncScenario(customerSearchExactScenario(params, callback));

        return syncManager;
    }

    /**
     * Unlike the exact search, there is no empty-params check here, so an empty map still sends a
     * request.
     */
    public static CustomerSearchSyncManager performCustomerSearch(Map<String, Object> params, Callback callback) {
        CustomerSearchSyncManager syncManager = new CustomerSearchSyncManager(callback);

        syncManager.addSyncScenario(customerSearchScenario(params, callback));

        return syncManager;
    }

    @Override
    public void onTaskStarted(WebTask task) {
        super.onTaskStarted(task);
        if (mCallback != null) {
            // Fires once for each task that starts, so a broad search that runs all six tasks
            // reports progress six times.
            mCallback.onProgress(null);
        }
    }

    @Override
    public void onTaskFailed(WebTask task, Exception error) {
        super.onTaskFailed(task, error);
        if (mCallback != null) {
            // Each failing task calls onError, so one run can report more than one error.
            mCallback.onError(error);
        }
    }
}
