package com.velmeren.isskit.Synchronization;

import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tasks that SyncManager runs one after another.
 */
public class SyncScenario {

    private final List<WebTask> mTasks = new ArrayList<>();

    public List<WebTask> getTasks() {
        return mTasks;
    }

    public void addTask(WebTask task) {
        mTasks.add(task);
    }

    public void appendScenario(SyncScenario scenario) {
        if (scenario != null) {
            mTasks.addAll(scenario.getTasks());
        }
    }

    /** The task after the given one, or null when it is the last one or not in the scenario. */
    public WebTask getNextRequestAfter(WebTask task) {
        int index = mTasks.indexOf(task);
        if (index < 0 || index + 1 >= mTasks.size()) {
            return null;
        }
        return mTasks.get(index + 1);
    }
}
