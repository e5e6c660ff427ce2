/*
 * Runs a SyncScenario's WebTasks one at a time as a singleton, and is the listener of each task it
 * launches. A finished task advances to the next task in the scenario, while a failed task pauses
 * the sync until resume(), skipToNextTask() or stop() is called. The state moves from STOPPED to
 * IN_PROGRESS, to PAUSED on failure, and through STOPPING back to STOPPED, where the queued stop
 * actions run. Lifecycle and progress are reported as Intents posted to the main looper. Scenarios
 * added during a run extend the current task list.
 */
package com.velmeren.isskit.Synchronization;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.List;

public class SyncManager implements WebTask.WebTaskListener {
    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    public static final int DEFAULT_SYNC_INTERVAL = 15 * 60 * 1000; // 15 minutes

    public static final String SYNC_SCENARIO_DID_APPEND = "SYNC_SCENARIO_DID_APPEND";
    public static final String SYNC_WILL_STOP           = "SYNC_WILL_STOP";

    public static final String SYNC_TASK_DID_START          = "SYNC_TASK_DID_START";
    public static final String SYNC_TASK_DATAPAGE_DID_CHANGE= "SYNC_TASK_DATAPAGE_DID_CHANGE";
    public static final String SYNC_TASK_DID_FAIL           = "SYNC_TASK_DID_FAIL";
    public static final String SYNC_TASK_DID_FINISH         = "SYNC_TASK_DID_FINISH";
    public static final String SYNC_DID_START               = "SYNC_DID_START";
    public static final String SYNC_DID_PROGRESS            = "SYNC_DID_PROGRESS";
    public static final String SYNC_DID_STOP                = "SYNC_DID_STOP";
    public static final String SYNC_INTERVAL_DID_CHANGE     = "SYNC_INTERVAL_DID_CHANGE";

    public static final String SYNC_TASK_KEY            = "SYNC_TASK_KEY";
    public static final String SYNC_PROGRESS_KEY        = "SYNC_PROGRESS_KEY";
    public static final String SYNC_DATAPAGE_COUNT_KEY  = "SYNC_DATAPAGES_COUNT_KEY";
    public static final String SYNC_ERROR_KEY           = "SYNC_ERROR_KEY";
    public static final String SYNC_INTERVAL_KEY        = "SYNC_INTERVAL_KEY";

    // Keys for new app version broadcasts
    public static final String NEW_APP_VER_INFO_KEY = "NEW_APP_VER_INFO";
    public static final String NEW_APP_VER_STATUS_CHANGED = "NEW_APP_VER_STATUS_CHANGED";
    public static final String NEW_APP_URL_INFO_KEY= "NEW_APP_URL_INFO_KEY";
    public static final String NEW_APP_NAME_INFO_KEY= "NEW_APP_NAME_INFO_KEY";

    public enum State {
        STOPPED, STOPPING, IN_PROGRESS, PAUSED
    }

    /**
     * Creates the singleton eagerly instead of on first use.
     */
    public static void setup() {
        getInstance();
    }

    private static SyncManager sInstance = null;

    /**
     * Synchronized, so concurrent first calls create a single instance.
     */
    public static synchronized SyncManager getInstance() {
        if (sInstance == null) {
            sInstance = new SyncManager();
        }
        return sInstance;
    }

    /**
     * Every broadcast is posted through this handler, and abort() clears its queue.
     */
    private Handler                 mMainQueueHandler   = new Handler(Looper.getMainLooper());
    private State                   mState              = State.STOPPED;
    private SyncScenario            mCurrentScenario;
    /**
     * The task this manager listens to. It is used for retry, skip, stop and progress indexing.
     */
    private WebTask                 mLastLaunchedTask;
    private float                   mSyncProgress;
    /**
     * Set by abort() and cleared only by start(). While it is set, broadcasts are dropped and
     * isIdle() returns false.
     */
    private boolean                 mIsAborted          = false;

    /**
     * These actions run in insertion order and are cleared each time the state becomes STOPPED.
     */
    private ArrayList<Runnable> mSyncStoppedActions = new ArrayList<>();

    /**
     * Runs the action at once when STOPPED; otherwise it is queued until STOPPED. A stop is
     * requested unless one is already under way.
     */
    public void stopSyncAndRunAction(Runnable action) {
        State state = getState();
        if (state == State.STOPPED) {
            action.run();
        }
        else {
            mSyncStoppedActions.add(action);

            if (state != State.STOPPING) {
                // stop the sync first
                if (state == State.IN_PROGRESS || state == State.PAUSED) {
                    stop();
                }
            }
        }
    }

    public WebTask getLastLaunchedTask() { return mLastLaunchedTask; }

    protected boolean isAborted() {
        return mIsAborted;
    }

    public boolean isIdle() {
        // After abort(), the state is STOPPED but this stays false until the next start().
        return !isAborted() && getState() == State.STOPPED;
    }

    public boolean isInProgress() { return getState() == State.IN_PROGRESS; }

    public boolean isPaused() { return getState() == State.PAUSED; }

    private boolean canRetryLastTask() {
        // resume() is allowed only from PAUSED, with a task present and a retry count from 0 to 4.
        return mState == State.PAUSED && mLastLaunchedTask != null && mLastLaunchedTask.getRetriesCount() < 5;
    }

    public State getState() { return mState; }

    /**
     * Stop actions run synchronously inside this call, before any code that follows
     * setState(STOPPED).
     */
    public void setState(State state) {
        mState = state;
        LogManager.log("SyncManager setState: %s %s", this, state);
        if (mState == State.STOPPED) {
            for (Runnable action : mSyncStoppedActions) {
                if (action != null) {
                    action.run();
                }
            }
            mSyncStoppedActions.clear();
        }
    }

    public SyncScenario getCurrentScenario() {
        // Created lazily, so callers always get a scenario, even after finalizeSync() cleared it.
        if (mCurrentScenario == null) {
            mCurrentScenario = new SyncScenario();
        }
        return mCurrentScenario;
    }
    private void setCurrentScenario(SyncScenario syncScenario) { mCurrentScenario = syncScenario; }

    public void addSyncScenario(SyncScenario syncScenario) {
        // While STOPPING, the current scenario is about to be discarded, so the scenario is added
        // on the main queue once the sync has stopped, outside the loop over the stop actions.
        if (mState == State.STOPPING) {
            stopSyncAndRunAction(() -> mMainQueueHandler.post(() -> addSyncScenario(syncScenario)));
            return;
        }
        getCurrentScenario().appendScenario(syncScenario);
        postIntent(new Intent(SYNC_SCENARIO_DID_APPEND));

        // When already running, only progress is recomputed. For example, running task index 1 in
        // a list grown to 8 gives 1/8 = 0.125.
        if (mState == State.STOPPED) {
            start();
        }
        else {
            updateSyncProgressWithCurrentTaskIndex(getCurrentScenario().getTasks().indexOf(mLastLaunchedTask));
        }
    }

    public void start() {
        // Only starts from STOPPED. An empty scenario leaves the state STOPPED with no broadcast,
        // although the abort flag is already cleared.
        if (mState != State.STOPPED) return;

        mIsAborted = false;

        List<WebTask> tasks = getCurrentScenario().getTasks();
        if (tasks.isEmpty()) return;

        LogManager.log("SyncManager start: %s", this);

        WebTask firstTask = tasks.get(0);
        setState(State.IN_PROGRESS);
        postIntent(new Intent(SYNC_DID_START));
        launchTask(firstTask);
    }

    public void stop() {
        if (mState == State.STOPPED || mState == State.STOPPING) return;

        LogManager.log("SyncManager stop: %s", this);

        // A paused task has no listener and is already stopped, so the sync can finish at once.
        if (mState == State.PAUSED) {
            finalizeSync();
        }
        else {
            // The sync finishes later, when the stopped task reports back: onTaskFailed(), or
            // onTaskFinished() reaching continueAfterTask(), sees STOPPING and calls
            // finalizeSync().
            setState(State.STOPPING);
            mLastLaunchedTask.stop();
            postIntent(new Intent(SYNC_WILL_STOP));
        }
    }

    public void abort() {
        // Set before stop() so its broadcasts are suppressed. Pending main-queue posts are then
        // removed, the scenario is dropped and STOPPED is forced.
        mIsAborted = true;
        stop();
        mMainQueueHandler.removeCallbacksAndMessages(null);
        if (mLastLaunchedTask != null) {
            // Clears the task's listener, as pause() does, before the state is forced to STOPPED,
            // which runs the queued stop actions.
            mLastLaunchedTask.setListener(null);
        }
        setCurrentScenario(null);
        mLastLaunchedTask = null;
        mSyncProgress = 0;
        setState(State.STOPPED);
    }

    public void pause() {
        if (mState == State.STOPPED || mState == State.PAUSED) return;

        // PAUSED is set before the task is stopped.
        setState(State.PAUSED);
        mLastLaunchedTask.setListener(null);  // make sure we won't proceed to the next task
        mLastLaunchedTask.stop();
    }

    public void skipToNextTask() {
        if (mState != State.PAUSED) return;
        setState(State.IN_PROGRESS);
        // A parallel group that can skip its failed member is relaunched; otherwise the sync moves
        // past the whole task.
        if (mLastLaunchedTask instanceof ParallelGroupTask) {
            ParallelGroupTask parallelTask = (ParallelGroupTask) mLastLaunchedTask;
            if (parallelTask.skipFailedTask()) {
                launchTask(mLastLaunchedTask);
                return;
            }
        }
        continueAfterTask(mLastLaunchedTask);
    }

    public boolean resume() {
        if (!canRetryLastTask()) {
            return false;
        }

        setState(State.IN_PROGRESS);
        // Relaunches the same task instance.
        continueFromTask(mLastLaunchedTask);
        return true;
    }

    protected void finalizeSync() {
        // Clearing happens before setState(STOPPED), so stop actions see an empty manager. Those
        // actions run before onSyncFinished() and the SYNC_DID_STOP broadcast.
        setCurrentScenario(null);
        mLastLaunchedTask = null;
        mSyncProgress = 0;
        setState(State.STOPPED);
        onSyncFinished();
        postIntent(new Intent(SYNC_DID_STOP));
    }

    private void launchTask(WebTask newTask) {
        // The listener is set before execute(), so the task's start callback reaches this manager.
        newTask.setListener(this);
        newTask.setUsesBackgroundSyncQueue(true);
        mLastLaunchedTask = newTask;
        mLastLaunchedTask.execute();
    }

    protected void continueAfterTask(WebTask task) {
        WebTask nextTask = getCurrentScenario().getNextRequestAfter(task);
        if (nextTask == null) {
            finalizeSync();
        }
        else {
            continueFromTask(nextTask);
        }
    }

    protected void continueFromTask(WebTask task) {
        // A finished task during a stop ends the sync, PAUSED launches nothing, and IN_PROGRESS
        // launches the task.
        if (mState == State.STOPPED || mState == State.STOPPING) {
            finalizeSync();
        }
        else if (mState != State.PAUSED) {
            launchTask(task);
        }
    }

    private void updateSyncProgressWithCurrentTaskIndex(int taskIndex) {
        // For example, index 3 of 4 tasks gives 0.75.
        mSyncProgress = ((float)(taskIndex)) / ((float)(getCurrentScenario().getTasks().size()));
    }

    protected void postIntent(final Intent intent) {
        // Checked when posting; broadcasts already queued are removed by abort() instead.
        if (isAborted()) return;

        mMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onTaskStarted(WebTask task) {
        Intent intent = new Intent(SYNC_TASK_DID_START);
        intent.putExtra(SYNC_TASK_KEY, task);
        postIntent(intent);
    }

    @Override
    public void onTaskProgressChanged(WebTask task, float taskProgress) {
        // Task progress is not reported
    }

    @Override
    public void onTaskDataPageChanged(WebTask task, final int currentDataPage, final int pagesCount) {
        Intent intent = new Intent(SYNC_TASK_DATAPAGE_DID_CHANGE);
        intent.putExtra(SYNC_TASK_KEY, task);
        intent.putExtra(SYNC_PROGRESS_KEY, currentDataPage);
        intent.putExtra(SYNC_DATAPAGE_COUNT_KEY, pagesCount);
        postIntent(intent);
    }

    @Override
    public void onTaskFinished(WebTask task) {
        List<WebTask> tasks = getCurrentScenario().getTasks();
        // Clamped to the list size. For example, finishing index 2 of 4 gives 3, and progress
        // 0.75.
        int nextTaskIndex = Math.min(tasks.indexOf(mLastLaunchedTask) + 1, tasks.size());

        updateSyncProgressWithCurrentTaskIndex(nextTaskIndex);

        Intent progressIntent = new Intent(SYNC_DID_PROGRESS);
        progressIntent.putExtra(SYNC_PROGRESS_KEY, mSyncProgress);
        postIntent(progressIntent);

        Intent taskFinishedIntent = new Intent(SYNC_TASK_DID_FINISH);
        taskFinishedIntent.putExtra(SYNC_TASK_KEY, task);
        postIntent(taskFinishedIntent);

        // Progress and finish broadcasts are posted before moving on, so they are queued ahead of
        // the next task's start broadcast.
        continueAfterTask(task);
    }

    @Override
    public void onTaskFailed(WebTask task, Exception error) {
        // A failure during a stop finishes it. Otherwise a failure pauses rather than stops, so
        // the user can resume(), skipToNextTask() or stop().
        if (mState == State.STOPPING) {
            finalizeSync();
            return;
        }
        // Pausing keeps the scenario and the failed task, so the sync can be resumed or skipped.
        setState(State.PAUSED);
        onSyncFailed(error);

        Intent intent = new Intent(SYNC_TASK_DID_FAIL);
        intent.putExtra(SYNC_ERROR_KEY, error);
        intent.putExtra(SYNC_TASK_KEY, task);
        postIntent(intent);
    }

    protected void onSyncFailed(Exception error) { /* override in descendants */ }
    protected void onSyncFinished() { /* override in descendants */ }
}
