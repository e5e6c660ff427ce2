/*
 * Shows synchronization status as a sync button, a stop button, a circular progress view with a
 * percentage label, and a title. The state, the online flag and the data page fields are set
 * through setters, and each change is redrawn by invalidateView or invalidateTitle.
 * setLastErrorForTask stores the failing task and exception and switches to the error state.
 * showLastSyncError then turns that stored failure into a forced logout broadcast, an offline
 * error, or a dialog that skips the task, resumes, or stops the sync.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Date;
import java.util.Locale;

public class SyncIndicator extends LinearLayout {
    public enum State {
        DEFAULT,
        SYNCING,
        ERROR
    }

    private final CircleProgressView mProgressView;
    private final Button mSyncButton;
    private final Button mStopButton;
    private final TextView mSyncTitleTextView;
    private final TextView mSyncProgressTextView;

    private WebTask mLastFailedTask;
    private Exception mLastSyncError;

    /**
     * Starts at construction time, so the error title has a relative time to show before any sync
     * has succeeded. Setting it to null removes that title.
     */
    private Date mLastSuccessfulSyncTime = DateUtil.now();
    private boolean mOnline = true;
    /**
     * Zero-based index of the data page. invalidateTitle shows page info only from the second page
     * on.
     */
    private int mCurrentDataPage = 0;
    private int mDataPageCount = 0;
    private State mState = State.DEFAULT;

    public SyncIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sync_indicator, this, true);

        mProgressView = findViewById(R.id.circleView);
        mSyncButton = findViewById(R.id.syncButton);
        mStopButton = findViewById(R.id.stopButton);
        mSyncTitleTextView = findViewById(R.id.syncTitle);
        mSyncProgressTextView = findViewById(R.id.syncProgressTextView);
    }

    public State getState() {
        return mState;
    }

    public boolean isOnline() {
        return mOnline;
    }

    /**
     * Setting the same value again does nothing, so no redraw happens.
     */
    public void setOnline(boolean online) {
        if (mOnline == online) {
            return;
        }

        mOnline = online;
        invalidateView();
    }

    public void setState(State state) {
        if (mState == state) {
            return;
        }

        mState = state;
        invalidateView();
    }

    public void invalidateView() {
        State state = this.getState();
        boolean syncing = state == State.SYNCING;
        boolean error = state == State.ERROR;
        boolean online = this.isOnline();

        // Progress, its label and the stop button appear only while syncing and online. Being
        // offline during a sync shows the sync button instead.
        boolean showProgressView = syncing && online;

        // INVISIBLE keeps the space of the hidden control so the layout does not shift, while the
        // stop button uses GONE.
        int syncActionVisibility = showProgressView ? View.INVISIBLE : View.VISIBLE;
        int progressVisibility = showProgressView ? View.VISIBLE : View.INVISIBLE;
        int stopActionVisibility = (syncing && online) ? View.VISIBLE : View.GONE;

        mSyncButton.setVisibility(syncActionVisibility);
        mStopButton.setVisibility(stopActionVisibility);
        mProgressView.setVisibility(progressVisibility);
        mSyncProgressTextView.setVisibility(progressVisibility);

        // The title is set here first so that the offline and error branches below can overwrite
        // it.
        invalidateTitle();

        int color = online
                ? ICAppearanceManager.colorFromCurrentTheme(mSyncButton.getContext(), com.velmeren.isskit.R.attr.ic_theme_background_color)
                : ICAppearanceManager.colorFromCurrentTheme(mSyncButton.getContext(), com.velmeren.isskit.R.attr.ic_theme_disabled_color);
        mSyncButton.setTextColor(color);
        mSyncTitleTextView.setTextColor(color);
        mSyncProgressTextView.setTextColor(color);

        if (!online) {
            mSyncButton.setText(com.velmeren.isskit.R.string.ic_sync_disabled);
            mSyncTitleTextView.setText(R.string.no_sync);
        } else {
            mSyncButton.setText(error ? com.velmeren.isskit.R.string.ic_sync_problem : com.velmeren.isskit.R.string.ic_sync);

            // In the error state the title shows how long ago the last successful sync happened,
            // replacing the page title.
            if (error && mLastSuccessfulSyncTime != null) {
                CharSequence relativeTimePlaceholder = DateUtil.getRelativeTimeSpanDescription(mLastSuccessfulSyncTime);
                mSyncTitleTextView.setText(relativeTimePlaceholder);
            }

            mProgressView.setMaxValue(100);
        }
    }

    private void invalidateTitle() {
        // With currentPage 2 and pageCount 5, page is 3 and the title reads the localized page
        // word followed by "3/5". Page 0 gives 1, which shows the plain sync title.
        int page = mCurrentDataPage + 1;

        if (page < 2) {
            mSyncTitleTextView.setText(getState() == State.SYNCING ? R.string.root_syncing : R.string.root_sync);
            return;
        }

        String pageTitle = String.format(Locale.getDefault(),
                "%s %d/%d",
                LocalizationManager.getString(R.string.page),
                page,
                mDataPageCount);

        mSyncTitleTextView.setText(pageTitle);
    }

    public void setLastSuccessfulSyncTime(Date date) {
        mLastSuccessfulSyncTime = date;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (mSyncButton != null) {
            mSyncButton.setOnClickListener(listener);
        }

        if (mStopButton != null) {
            mStopButton.setOnClickListener(listener);
        }
    }

    public void setProgress(float progress) {
        if (mProgressView == null) {
            return;
        }

        // The progress is a fraction. For example, 0.427 becomes 42 and is shown as "42%". The
        // fractional part is truncated.
        int progressInt = (int)(progress * 100);

        // Unchanged whole percentages return early, which avoids redrawing on small updates.
        if (progressInt == (int)mProgressView.getCurrentValue()) {
            return;
        }

        mProgressView.setValue(progressInt);

        if (mSyncProgressTextView != null) {
            mSyncProgressTextView.setText(String.format(Locale.getDefault(), "%s%%", progressInt));
        }

        // Any progress update clears the page info, so the title returns to the plain sync title.
        mDataPageCount = 0;
        mCurrentDataPage = 0;
        invalidateView();
    }

    public void setLastErrorForTask(Exception e, WebTask task) {
        mLastSyncError = e;
        mLastFailedTask = task;
        setState(State.ERROR);
    }

    public void showLastSyncError() {
        // Nothing happens until setLastErrorForTask has stored both a task and an exception.
        if (mLastFailedTask != null && mLastSyncError != null) {
            if (mLastFailedTask instanceof ICJsonTask) {
                ICJsonTask jsonTask = (ICJsonTask) mLastFailedTask;
                // An unauthorized response requests a logout through a broadcast without notifying
                // the user, and no dialog is shown.
                if (jsonTask.getResponseStatus() == ICJsonTask.ResponseStatus.Unauthorized) {
                    Intent intent = new Intent("FORCE_LOGOUT_REQUESTED");
                    intent.putExtra("EXTRA_FORCE_LOGOUT_NOTIFY_USER", false);
                    BroadcastManager.sendBroadcast(intent);
                    return;
                }
            }

            // In offline mode the error cannot be retried, so the sync is stopped after the
            // message is shown.
            if (NetworkCommunicationSetup.isInOfflineMode()) {
                ICAlertDialog.error(
                        LocalizationManager.getString(com.velmeren.isskit.R.string.sync_service_inaccessible),
                        LocalizationManager.getString(com.velmeren.isskit.R.string.sync_server_is_unavailable)
                );
                SyncManager.getInstance().stop();
                return;
            }

            DialogInterface.OnClickListener neutralButtonListener = (dialog, which) -> SyncManager.getInstance().skipToNextTask();

            // Retry resumes the current sync. If resume returns false, the sync is stopped and a
            // full sync scenario is queued.
            DialogInterface.OnClickListener positiveButtonListener = (dialog, which) -> {
                SyncManager manager = SyncManager.getInstance();
                if (!manager.resume()) {
                    manager.stopSyncAndRunAction(() -> {
                        manager.addSyncScenario(ICSyncScenario.fullSyncScenario());
                    });
                }
            };

            DialogInterface.OnClickListener negativeButtonListener = (dialog, which) -> SyncManager.getInstance().stop();

            ICAlertDialog.showSyncErrorDialog(mLastSyncError, mLastFailedTask, neutralButtonListener, positiveButtonListener, negativeButtonListener);
        }
    }

    /**
     * Only the title is redrawn here. Button and progress visibility stay as they are until the
     * next state or progress change.
     */
    public void setDataPageInfo(WebTask task, int currentPage, int pageCount) {
        mCurrentDataPage = currentPage;
        mDataPageCount = pageCount;

        invalidateTitle();
    }
}
