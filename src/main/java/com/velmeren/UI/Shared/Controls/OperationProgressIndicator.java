/*
 * Builds a horizontal row in code, made of a progress bar and a status text. setOperationType
 * picks the operation and shows its stored status, and the receiver, registered only while the
 * view is attached, reacts to Diagnostics broadcasts for that type alone. On failure the text is
 * read back from the settings, so the error must already be stored under getStatusKey when the
 * failure broadcast arrives. On completion the stored error is cleared.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;

/**
 * Shows the progress of one type of device operation (send database, send logs) run by
 * Diagnostics: a bar while it runs, then "completed" or the last error stored under
 * getStatusKey(type).
 */
public class OperationProgressIndicator extends LinearLayout {

    private final ProgressBar mProgressBar;
    private final TextView mStatusTextView;
    private DBDeviceOperation.OperationType mOperationType;
    private FragmentManager mFragmentManager;

    public OperationProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Max 100 makes the progress extra a percentage: 40 fills four tenths of the bar. The bar
        // stays hidden until the first progress broadcast.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mProgressBar.setVisibility(GONE);
        // Zero width with weight 1 lets the bar take whatever width the status text leaves.
        addView(mProgressBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mStatusTextView = new TextView(context);
        addView(mStatusTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The settings key under which the last error of an operation type is kept.
     */
    public static String getStatusKey(DBDeviceOperation.OperationType operationType) {
        // The same key is used to write and read the error, so any code storing an error must
        // build its key here too.
        return "DEVICE_OPERATION_STATUS_" + operationType;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setOperationType(DBDeviceOperation.OperationType operationType) {
        mOperationType = operationType;
        // Shows the last stored error at once, or nothing when none is stored.
        mStatusTextView.setText(Settings.getString(getStatusKey(operationType), ""));
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Enum constants compare by identity. A view with no type, or a broadcast for another
            // type or with no type, is ignored.
            if (mOperationType == null || intent.getSerializableExtra(Diagnostics.DEVICE_OPERATION_TYPE) != mOperationType) {
                return;
            }
            String action = intent.getAction();
            if (Diagnostics.DEVICE_OPERATION_PROGRESS_CHANGED.equals(action)) {
                mProgressBar.setVisibility(VISIBLE);
                mProgressBar.setProgress(intent.getIntExtra(Diagnostics.DEVICE_OPERATION_PROGRESS, 0));
                // Clears the text while the bar runs so an old error or "completed" is not shown
                // beside it.
                mStatusTextView.setText("");
            } else if (Diagnostics.DEVICE_OPERATION_COMPLETED.equals(action)) {
                mProgressBar.setVisibility(GONE);
                // Clearing the stored error keeps a later setOperationType from showing a failure
                // that has since been resolved.
                Settings.putString(getStatusKey(mOperationType), "");
                mStatusTextView.setText(R.string.completed);
            } else if (Diagnostics.DEVICE_OPERATION_FAILED.equals(action)) {
                mProgressBar.setVisibility(GONE);
                mStatusTextView.setText(Settings.getString(getStatusKey(mOperationType), ""));
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and unregistered on detach with the same three actions, so the
        // receiver never updates a view that is off screen.
        BroadcastManager.observeBroadcasts(true, mReceiver, Diagnostics.DEVICE_OPERATION_PROGRESS_CHANGED,
                Diagnostics.DEVICE_OPERATION_COMPLETED, Diagnostics.DEVICE_OPERATION_FAILED);
    }

    @Override
    protected void onDetachedFromWindow() {
        BroadcastManager.observeBroadcasts(false, mReceiver, Diagnostics.DEVICE_OPERATION_PROGRESS_CHANGED,
                Diagnostics.DEVICE_OPERATION_COMPLETED, Diagnostics.DEVICE_OPERATION_FAILED);
        super.onDetachedFromWindow();
    }
}
