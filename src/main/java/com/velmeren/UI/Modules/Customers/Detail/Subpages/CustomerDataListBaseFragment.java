/*
 * Base for customer detail list pages that show cursor-backed rows and load their data from the
 * server through a sync manager owned by each fragment. Subclasses can check skipDataRefresh and
 * then call startRemoteDataSync with a scenario. The inner manager then drives the swipe-refresh
 * spinner and the error text, and reloads the cursor when the sync stops. A static cache, keyed by
 * the concrete class name, records which customer each page type last synced, so showing the same
 * customer again skips the network. Changing the customer clears the whole cache, and a pull to
 * refresh drops only this page's entry.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.HashMap;

public abstract class CustomerDataListBaseFragment extends CursorFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private DBCustomer mCustomer;
    /**
     * Replaced by a fresh instance whenever a busy manager is aborted, so the inner manager
     * compares itself with this field to ignore late events.
     */
    private SyncManager mSyncManager;

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected TextView mErrorMessageView, mListHeaderTextView;
    protected ListView mListView;

    /**
     * Shared by every instance of every subclass: it maps the subclass simple name to the mobileId
     * of the customer last synced for it, and the value may be null when no customer was set at
     * sync time. Two instances of the same subclass therefore share one entry.
     */
    private static HashMap<String, Long> mLastSyncedCustomerCache = new HashMap<>();

    /**
     * Each fragment starts with its own manager, which as an inner class can reach this fragment's
     * progress and error views.
     */
    public CustomerDataListBaseFragment() {
        mSyncManager = new CustomerDataSyncManager();
    }

    public synchronized SyncManager getSyncManager() {
        return mSyncManager;
    }

    public void setSyncManager(SyncManager syncManager) {
        mSyncManager = syncManager;
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    /**
     * The comparison is by reference, so passing a different object for the same customer still
     * clears the cache for all page types, and the next skipDataRefresh then allows a sync again.
     */
    public void setCustomer(DBCustomer customer) {
        if (mCustomer != customer) {
            mLastSyncedCustomerCache.clear();
        }
        mCustomer = customer;

        if (getView() != null) {
            reloadData();
        }
    }

    /**
     * Returns null when this page type has no entry, and null never equals a customer's id in
     * skipDataRefresh.
     */
    protected Long getLastSyncedCustomerMobileId() {
        return mLastSyncedCustomerCache.get(getClass().getSimpleName());
    }

    protected int getLayoutId() {
        return R.layout.fragment_customer_data_list;
    }

    protected int getEmptyViewTextId() {
        return R.string.customer_profile_empty_data;
    }

    /**
     * Subclasses change the first line through getEmptyViewTextId, and the pull-to-refresh hint is
     * always appended on a second line.
     */
    protected String getEmptyViewText() {
        String text = LocalizationManager.getString(getEmptyViewTextId());
        text += "\n" + LocalizationManager.getString(R.string.pull_down_to_load_more);
        return text;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        mListView = (ListView)view.findViewById(R.id.listView);
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        mErrorMessageView = (TextView)view.findViewById(R.id.error_message_view);
        mListHeaderTextView = (TextView)view.findViewById(R.id.header_view);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        TextView emptyTextView = view.findViewById(R.id.empty_view);
        emptyTextView.setText(getEmptyViewText());

        // The list shows the empty view only while the adapter has no rows.
        mListView.setEmptyView(emptyTextView);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The sync manager outlives the view, so a view rebuilt during a sync shows the spinner
        // again, and a paused sync shows the error area with no message text.
        SyncManager.State syncState = getSyncManager().getState();

        if (syncState == SyncManager.State.IN_PROGRESS) {
            setRefreshing(true);
        }
        if (syncState == SyncManager.State.PAUSED) {
            setErrorMessageVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();
        if (mListHeaderTextView != null) {
            // The header is set to GONE when the adapter is empty, so only the empty view remains.
            mListHeaderTextView.setVisibility(getCursorAdapter().getCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    protected String getCustomerQuerySelection() {
        DBCustomer customer = getCustomer();
        // With no customer, an empty selection string is returned instead of the model's filter.
        if (customer == null) {
            return "";
        }

        return DBCustomer.getCustomerQuerySelection(customer);
    }

    @Override
    protected AdapterView<CursorAdapter> getAdapterView() {
        // ListView is typed as AdapterView<ListAdapter>, so the cast must pass through Object to
        // compile, and it succeeds at runtime because generics are erased.
        return (AdapterView<CursorAdapter>)(Object)mListView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return false;
    }

    @Override
    public void onRefresh() {
        // Dropping this page's entry means the current customer no longer counts as already synced
        // in skipDataRefresh.
        mLastSyncedCustomerCache.remove(getClass().getSimpleName());

        requestRemoteDataIfNeeded();
    }

    protected void startProgress() {
        setRefreshing(true);
        setErrorMessageVisibility(View.GONE);
    }

    protected void stopProgress() {
        setRefreshing(false);
    }

    private void setRefreshing(final boolean refreshing) {
        if (mSwipeRefreshLayout == null) {
            return;
        }

        // Posting to the main looper lets sync callbacks call this from any thread. The null check
        // runs at call time, not when the runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public synchronized void run() {
                mSwipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    private void setErrorMessageVisibility(int visibility) {
        setErrorMessageVisibility(visibility, null);
    }

    private void setErrorMessageVisibility(int visibility, String message) {
        if (mErrorMessageView != null) {
            mErrorMessageView.setVisibility(visibility);
            // A null message clears any earlier error text.
            mErrorMessageView.setText(message);
        }
    }

    /**
     * Returns true when no sync should start, including for a customer that fails
     * isValidSyncedCustomer. Example: the cache holds 42 for this class, the customer's mobileId
     * is 42 and the manager is STOPPED, so the spinner stops, the cursor reloads if it is valid,
     * and true is returned. In the PAUSED state it returns false before the cache is read, so the
     * caller may start the sync again.
     */
    protected boolean skipDataRefresh() {
        DBCustomer customer = getCustomer();

        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return true;
        }

        SyncManager.State syncState = getSyncManager().getState();

        if (syncState == SyncManager.State.PAUSED) {
            return false;
        }

        boolean skipSync = customer.mobileId.equals(getLastSyncedCustomerMobileId());

        // When it skips while a sync is still running, the spinner is left for that sync to turn
        // off.
        if (skipSync && syncState == SyncManager.State.STOPPED) {
            stopProgress();

            if (DBManager.isValidCursor(getCursor())) {
                reloadData();
            }
        }

        return skipSync;
    }

    public void requestRemoteDataIfNeeded() {
        // implement child classes with sync tasks
    }

    protected void startRemoteDataSync(SyncScenario scenario) {
        DBCustomer customer = getCustomer();
        Long customerId = customer != null ? customer.mobileId : null;
        // The id is recorded before the sync runs, so even a sync that fails counts as done for
        // this customer until a pull to refresh or a customer change clears it.
        mLastSyncedCustomerCache.put(getClass().getSimpleName(), customerId);

        SyncManager syncManager = getSyncManager();
        // A busy manager is aborted and replaced rather than reused. Its late intents are then
        // dropped by postIntent, because it is no longer the fragment's manager.
        if (!syncManager.isIdle()) {
            syncManager.abort();
            syncManager = new CustomerDataSyncManager();
            setSyncManager(syncManager);
        }

        syncManager.addSyncScenario(scenario);
    }

    private class CustomerDataSyncManager extends ICSyncManager {
        @Override
        public void start() {
            // The spinner is turned on only when starting from STOPPED; other states leave the
            // spinner and error text unchanged.
            if (getState() == State.STOPPED) {
                startProgress();
            }

            LogManager.log("%s start requested, current state: %s, tasks count: %s",
                    getClass().getSimpleName(), getState().name(), getCurrentScenario().getTasks().size());

            super.start();
        }

        @Override
        public void stop() {
            LogManager.log("%s stop requested, current state: %s", getClass().getSimpleName(), getState().name());

            super.stop();
        }

        @Override
        public void abort() {
            LogManager.log("%s aborted, current state: %s", getClass().getSimpleName(), getState().name());

            super.abort();
        }

        @Override
        protected void postIntent(Intent intent) {
            // Ignores events from an aborted or replaced manager, so a stale sync cannot touch
            // this fragment's views.
            if (isAborted() || this != CustomerDataListBaseFragment.this.getSyncManager()) {
                return;
            }

            String intentName = intent.getAction();
            if (intentName == null) {
                return;
            }

            switch (intentName) {
                case "SYNC_TASK_DID_FAIL":
                    WebTask failedTask = (WebTask)intent.getSerializableExtra("SYNC_TASK_KEY");
                    Exception failedTaskError = (Exception)intent.getSerializableExtra("SYNC_ERROR_KEY");
                    // A failure with no attached exception shows "?" as the message.
                    String errorMessage = failedTaskError != null ? failedTaskError.getMessage() : "?";
                    LogManager.log("%s failed: %s", failedTask, errorMessage);
                    stopProgress();
                    setErrorMessageVisibility(View.VISIBLE, errorMessage);
                    break;

                case "SYNC_DID_STOP":
                    LogManager.log("%s stopped", getClass().getSimpleName());
                    stopProgress();
                    // The reload is skipped until a valid cursor exists.
                    if (DBManager.isValidCursor(getCursor())) {
                        reloadData();
                    }
                    break;
            }
        }
    }
}
