/*
 * Runs several branches of web tasks at once: execute starts the current task of each branch, and
 * each finished task advances its branch's position and launches the next task there. Positions
 * persist across executions, so running the group again resumes where the branches stopped. A
 * failure records the failed task, stops and unhooks every running task, and reports the error.
 * Calling skipFailedTask before the next execute moves past a skippable failed task.
 */
package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs branches of tasks side by side; the tasks of one branch run one after another. It
 * finishes when every branch is done. The first failure stops the running tasks and fails the
 * group; executing the group again continues each unfinished branch at its current task (the
 * failed one is run again unless skipFailedTask dropped it).
 */
public class ParallelGroupTask extends WebTask {

    private final String mGroupName;
    private final List<List<WebTask>> mBranches;
    /**
     * Holds the index of the current task in each branch; a branch is done when its index equals
     * its size.
     */
    private final int[] mPositions;
    /**
     * Holds the tasks launched and not yet finished or failed, which are the ones stopRunningTasks
     * stops.
     */
    private final List<WebTask> mRunningTasks = new ArrayList<>();
    private WebTask mFailedTask;

    public ParallelGroupTask(String groupName, List<List<WebTask>> branches) {
        mGroupName = groupName;
        mBranches = branches;
        mPositions = new int[branches.size()];
    }

    @Override
    public String getResource() {
        return mGroupName;
    }

    @Override
    public void execute() {
        Exception e = validateRestrictions();
        if (e != null) {
            notifyListenerOfError(e);
            return;
        }
        mFailedTask = null;
        notifyListenerOfStart();
        // With nothing left to run, including no branches or only empty ones, the group finishes
        // at once, since otherwise no task would ever report a finish.
        if (isEveryBranchDone()) {
            notifyListenerOfFinish();
            return;
        }
        // Launching stops once a task has failed, because a task may fail inside its own execute,
        // and then the remaining branches must not start.
        for (int branch = 0; branch < mBranches.size() && mFailedTask == null; branch++) {
            launchCurrentTask(branch);
        }
    }

    private boolean isEveryBranchDone() {
        for (int branch = 0; branch < mBranches.size(); branch++) {
            if (mPositions[branch] < mBranches.get(branch).size()) {
                return false;
            }
        }
        return true;
    }

    private void launchCurrentTask(final int branch) {
        List<WebTask> tasks = mBranches.get(branch);
        // A finished branch launches nothing, and the other branches carry the group on.
        if (mPositions[branch] >= tasks.size()) {
            return;
        }
        final WebTask task = tasks.get(mPositions[branch]);
        task.setUsesBackgroundSyncQueue(true);
        task.setListener(new WebTaskListener() {
            @Override
            public void onTaskStarted(WebTask task) {
            }

            @Override
            public void onTaskFinished(WebTask finishedTask) {
                mRunningTasks.remove(finishedTask);
                mPositions[branch]++;
                // For example, with branches of sizes 2 and 1, this check runs after each of the
                // three tasks, and only the last one to finish ends the group.
                if (isEveryBranchDone()) {
                    notifyListenerOfFinish();
                } else {
                    launchCurrentTask(branch);
                }
            }

            @Override
            public void onTaskProgressChanged(WebTask task, float percentage) {
            }

            @Override
            public void onTaskFailed(WebTask failedTask, Exception e) {
                mRunningTasks.remove(failedTask);
                mFailedTask = failedTask;
                stopRunningTasks();
                notifyListenerOfError(e);
            }

            @Override
            public void onTaskDataPageChanged(WebTask task, int page, int pageSize) {
                if (getListener() != null) {
                    getListener().onTaskDataPageChanged(task, page, pageSize);
                }
            }
        });
        mRunningTasks.add(task);
        task.execute();
    }

    private void stopRunningTasks() {
        for (WebTask task : new ArrayList<>(mRunningTasks)) {
            // Removing the listener first keeps a stopped task from calling back into the group.
            task.setListener(null);
            task.stop();
        }
        mRunningTasks.clear();
    }

    /** Drops the failed task when it may be skipped (its branch goes on with the next task); false otherwise. */
    public boolean skipFailedTask() {
        if (mFailedTask == null || !mFailedTask.allowToSkip()) {
            return false;
        }
        for (int branch = 0; branch < mBranches.size(); branch++) {
            List<WebTask> tasks = mBranches.get(branch);
            // This compares identity, so only the branch whose current task is the failed one
            // advances.
            if (mPositions[branch] < tasks.size() && tasks.get(mPositions[branch]) == mFailedTask) {
                mPositions[branch]++;
            }
        }
        mFailedTask = null;
        return true;
    }

    @Override
    public void stop() {
        stopRunningTasks();
        super.stop();
    }
}
