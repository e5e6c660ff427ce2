/*
 * Runs an entity sync on the main thread only after its data has been prepared in a background
 * operation. The first execute() starts the preparation and returns; when preparation succeeds,
 * execute() is called again, and the passed gate lets the base class run. When preparation fails,
 * the flag stays false and the listener gets the error. Results processed in the background are
 * posted back to the main looper, where the hook runs and a coalesced change broadcast goes out
 * for the entity class.
 */
package com.velmeren.isskit.Synchronization;

import android.os.Handler;
import android.os.Looper;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Map;

public class EntitiesSyncTask extends SyncTask {
    /**
     * Shared by all instances and bound to the main looper, so runnables posted from a background
     * transaction run on the main thread.
     */
    private static Handler sMainQueueHandler = new Handler(Looper.getMainLooper());

    /**
     * False until preparation succeeds, and reset to false on failure, so the next execute()
     * prepares again.
     */
    private boolean mIsDataPrepared = false;

    EntitiesSyncTask(int requestMethod, String apiName, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(requestMethod, apiName, params, entityClass);
    }

    EntitiesSyncTask(String apiName, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(apiName, params, entityClass);
    }

    protected boolean isDataPrepared() {
        return mIsDataPrepared;
    }

    protected void setDataPrepared(boolean dataPrepared) {
        mIsDataPrepared = dataPrepared;
    }

    protected void prepareEntitiesInBackground() {
        BackgroundOperation prepareEntitiesOperation = new BackgroundOperation(this,
                "PrepareEntitiesOperation",
                new TaskRunnable() {
                    @Override
                    public void run() throws Exception {
                        prepareEntities();
                    }
                },
                new Callback() {
                    @Override
                    public void onError(Exception error) {
                        LogManager.log("Failed to prepare %s entities, reason: %s", getEntityClass().getSimpleName(), error);
                        // The failure path only notifies; it does not call execute(), so a retry
                        // needs another execute().
                        setDataPrepared(false);
                        notifyListenerOfError(error);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        // The flag must be set before execute() below, or onPreExecute() would
                        // start preparation again in an endless loop.
                        setDataPrepared(true);
                        onEntitiesPrepared();
                        execute();
                    }
                });

        startBackgroundTask(prepareEntitiesOperation);
    }

    protected void prepareEntities() { /* override in the subclasses */ }

    protected void onEntitiesPrepared() { /* override in the subclasses */ }

    /**
     * Returns true only when super.execute() may run. The checks are ordered: an active background
     * task is resumed first, an interrupted task is reset next, and unprepared data starts
     * preparation last.
     */
    protected boolean onPreExecute() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Debug builds fail hard, while release builds only log and carry on running off the
            // main thread.
            if (sIsDebugBuild) {
                throw new AssertionError("EntitiesSyncTask.execute() is called from background!");
            } else {
                LogManager.log("WARNING! EntitiesSyncTask.execute() is called from background!");
            }
        }

        if (getActiveBackgroundTask() != null) {
            resume();
            return false;
        }

        if (isInterrupted()) {
            reset();
        }

        if (!isDataPrepared()) {
            prepareEntitiesInBackground();
            return false;
        }

        return true;
    }

    @Override
    public void execute() {
        if (!onPreExecute()) {
            return;
        }

        super.execute();
    }

    protected void onEntitiesProcessedInBackground() {
        // Posting moves the hook and the broadcast onto the main thread even when this is called
        // from the background DB transaction.
        sMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                onEntitiesProcessed();
                BroadcastManager.broadcastEntityChangesCoalesced(getEntityClass());
            }
        });
    }

    protected void onEntitiesProcessed() { /* override in the subclasses */ }
}
