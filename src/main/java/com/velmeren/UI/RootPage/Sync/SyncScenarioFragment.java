/*
 * Lists the tasks of SyncManager's current scenario, one row per WebTask showing its method,
 * resource and state. TaskAdapter reads the task list from SyncManager on each call rather than
 * caching it, so rows follow whatever scenario is current. Broadcasts for task start, finish,
 * failure and sync stop refresh the adapter and scroll to the task carried in the intent, and
 * onResume refreshes as well. Drawing the list requires SyncManager to have a current scenario.
 */
package com.velmeren.UI.RootPage.Sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.List;

public class SyncScenarioFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
    }

    /**
     * Kept in this class's own field, so getListener returns whatever setListener last stored
     * here.
     */
    private SyncScenarioFragment.EventListener mListener;

    @Override
    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    private ListView mListView;

    /**
     * Callers assume a current scenario exists: getTasks and getCount dereference the result with
     * no null check.
     */
    private SyncScenario getSyncScenario() {
        SyncManager syncManager = getSyncManager();
        return syncManager.getCurrentScenario();
    }

    private SyncManager getSyncManager() {
        return SyncManager.getInstance();
    }

    private List<WebTask> getTasks() {
        return getSyncScenario().getTasks();
    }

    /**
     * Bounds-checked lookup: with 5 tasks, indexes 0 to 4 return a task and index 5 or -1 returns
     * null.
     */
    private WebTask getTaskByIndex(int index) {
        List<WebTask> tasks = getTasks();
        return index >= 0 && index < tasks.size() ? tasks.get(index) : null;
    }

    /**
     * Returns -1 for a null task, for a task not in the list, or when reading the list throws, for
     * example when there is no current scenario. indexOf matches with equals.
     */
    private int getIndexOfTask(WebTask task) {
        if (task == null) {
            return -1;
        }
        try {
            return getTasks().indexOf(task);
        } catch (Exception e) {
            return -1;
        }
    }

    private class TaskAdapter extends BaseAdapter {
        /**
         * Caches a row's subviews. inflateViews stores it as the row's tag, so getView can reuse
         * it on recycled rows without further lookups.
         */
        private class ViewHolder {
            public final TextView nameTextView;
            public final TextView stateTextView;
            public final ProgressBar roundProgressBar;
            public final ProgressBar progressBar;

            private ViewHolder(View view) {
                nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                stateTextView = (TextView) view.findViewById(R.id.stateTextView);
                roundProgressBar = (ProgressBar) view.findViewById(R.id.roundProgressBar);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }
        }

        public TaskAdapter() {
        }

        @Override
        public int getCount() {
            SyncScenario scenario = getSyncScenario();
            return scenario.getTasks().size();
        }

        @Override
        public WebTask getItem(int position) {
            return getTaskByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            WebTask task = getItem(position);
            // A null task (position out of range) leaves the row's existing contents untouched.
            if (task != null) {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();

                // A task with method "GET" and resource "/customers" is titled "GET /customers".
                String taskTitle = String.format("%s %s", task.getMethodName(), task.getResource());
                viewHolder.nameTextView.setText(taskTitle);
                viewHolder.stateTextView.setText(getStateDescriptionForTask(task));

                final SyncManager manager = getSyncManager();
                // The spinner shows only for the task SyncManager launched last, compared by
                // reference, and only while that task is IN_PROGRESS.
                boolean isInProgress = manager.getLastLaunchedTask() == task && task.getState() == WebTask.TaskState.IN_PROGRESS;
                viewHolder.roundProgressBar.setVisibility(isInProgress ? View.VISIBLE : View.INVISIBLE);
            }

            return convertView;
        }

        private int getStateDescriptionForTask(WebTask task) {
            // default shares the DEFAULT branch, so any state not listed shows the empty string
            // resource.
            switch (task.getState()) {
                default:
                case DEFAULT:
                    return R.string.empty;
                case IN_PROGRESS:
                    return R.string.sync_task_executing;
                case FINISHED:
                    return R.string.sync_task_finished;
                case FAILED:
                    return R.string.sync_task_failed;
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private View inflateViews(ViewGroup viewGroup) {
            final Context context = viewGroup.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.item_web_task, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);

            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setAdapter(new TaskAdapter());

        return view;
    }

    /**
     * All four actions go to one receiver; observe true registers it and false unregisters it.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        BroadcastManager.observeBroadcasts(observe,
                mSyncTaskDidChangeReceiver,
                "SYNC_TASK_DID_START",
                "SYNC_TASK_DID_FINISH",
                "SYNC_TASK_DID_FAIL",
                "SYNC_DID_STOP");
    }

    /**
     * Refreshes the list first, then scrolls to the task in SYNC_TASK_KEY. An intent without that
     * extra yields null, which maps to -1 and causes no scroll.
     */
    private BroadcastReceiver mSyncTaskDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();

            WebTask task = (WebTask) intent.getSerializableExtra("SYNC_TASK_KEY");
            int taskIndex = getIndexOfTask(task);
            if (taskIndex >= 0) {
                mListView.setSelection(taskIndex);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        invalidateView();
    }

    /**
     * notifyDataSetChanged makes the list re-read the count and rows, and invalidateViews redraws
     * the visible rows even when the count is unchanged, so state text updates appear. mListView
     * is set in onCreateView, so this needs the view to exist.
     */
    private void invalidateView() {
        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        mListView.invalidateViews();
    }
}
