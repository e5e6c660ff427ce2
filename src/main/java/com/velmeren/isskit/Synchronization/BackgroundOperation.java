package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work of a sync task run off the main thread (one worker thread for all sync tasks, so database
 * writes of the tasks do not interleave). Its result reaches the callback on the main thread,
 * through the task, which may hold it while the task is interrupted.
 */
public class BackgroundOperation {

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final SyncTask mTask;
    private final String mName;
    private final SyncTask.TaskRunnable mRunnable;
    private final Callback mCallback;

    private volatile boolean mIsDone;
    private Exception mError;

    public BackgroundOperation(SyncTask task, String name, SyncTask.TaskRunnable runnable, Callback callback) {
        mTask = task;
        mName = name;
        mRunnable = runnable;
        mCallback = callback;
    }

    public boolean isDone() {
        return mIsDone;
    }

    void start() {
        sExecutor.execute(() -> {
            try {
                mRunnable.run();
            } catch (Exception e) {
                LogManager.log(e, String.format("%s of %s failed", mName, mTask));
                mError = e;
            }
            mIsDone = true;
            SyncTask.runOnMainThread(() -> mTask.onBackgroundOperationDone(BackgroundOperation.this));
        });
    }

    @SuppressWarnings("unchecked")
    void deliverResult() {
        if (mCallback == null) {
            return;
        }
        if (mError != null) {
            mCallback.onError(mError);
        } else {
            mCallback.onSuccess(null);
        }
    }

    @Override
    public String toString() {
        return mName;
    }
}
