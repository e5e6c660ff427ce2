/*
 * Periodically asks whether the customer is still present and reports when nobody answers in time.
 * restart schedules a one-shot check after checkInterval seconds. The check shows an alert with a
 * countdown that a second handler ticks once per second, and tapping the confirm button restarts
 * the cycle. When the count reaches autoCloseInterval, the alert is dismissed and the listener is
 * told the customer did not respond. reset cancels both pending callbacks, and the no-argument
 * Handlers bind to the looper of the thread that creates this object.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.R;

public class CustomerPresenceCheckControl {
    public interface CustomerDidNotRespondListener {
        void onCustomerDidNotRespond();
    }

    private int mCheckInterval; // in seconds
    private int mAutoCloseInterval; // in seconds
    /**
     * Seconds counted since the alert appeared. Only reset clears it, and every restart calls
     * reset before scheduling the next check.
     */
    private int mElapsedSeconds = 0;
    private AlertDialog mAlertDialog;
    private TextView mAlertTextView;
    private Activity mActivity;
    private CustomerDidNotRespondListener mCustomerDidNotRespondListener;

    private Handler mCheckTimer = new Handler();
    private Runnable mCheckAction = new Runnable() {
        @Override
        public void run() {
            showCustomerCheckAlert();
        }
    };

    private Handler mTimeoutTimer = new Handler();
    private Runnable mTimeoutAction = new Runnable() {
        @Override
        public void run() {
            // With autoCloseInterval 30, the alert first reads 30 and each tick lowers it by one.
            // The tick that brings the elapsed count to 30 shows 0 and closes the alert; until
            // then the runnable reposts itself.
            mElapsedSeconds++;

            updateAlertText();

            if (mElapsedSeconds >= getAutoCloseInterval()) {
                autoClose();
            } else {
                mTimeoutTimer.postDelayed(this, 1000);
            }
        }
    };

    public CustomerPresenceCheckControl(int checkInterval, int autoCloseInterval, Activity activity) {
        mActivity = activity;
        setCheckInterval(checkInterval);
        setAutoCloseInterval(autoCloseInterval);
    }

    public int getCheckInterval() {
        return mCheckInterval;
    }

    public void setCheckInterval(int checkInterval) {
        mCheckInterval = checkInterval;
    }

    public void setCustomerDidNotRespondListener(CustomerDidNotRespondListener listener) {
        mCustomerDidNotRespondListener = listener;
    }

    public int getAutoCloseInterval() {
        return mAutoCloseInterval;
    }

    public void setAutoCloseInterval(int autoCloseInterval) {
        mAutoCloseInterval = autoCloseInterval;
    }

    public void start(int timeOut) {
        restart(timeOut);
    }

    public void restart(int timeOut) {
        reset();
        setCheckInterval(timeOut);
        // A zero or negative timeout only cancels pending work, which leaves the check off.
        if (timeOut > 0) {
            // Seconds are converted to milliseconds, so 120 schedules the check after 120000 ms.
            mCheckTimer.postDelayed(mCheckAction, getCheckInterval() * 1000);
        }
    }

    public void reset() {
        mElapsedSeconds = 0;
        mTimeoutTimer.removeCallbacks(mTimeoutAction);
        mCheckTimer.removeCallbacks(mCheckAction);
    }

    private void showCustomerCheckAlert() {
        LinearLayout layoutView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.customer_presence_check_text_view, null, false);
        mAlertTextView = (TextView) layoutView.findViewById(R.id.textView);

        // The confirm button restarts with the current interval, which cancels the countdown and
        // zeroes the elapsed count.
        mAlertDialog = ICAlertDialog.alert("Are you there?", "", layoutView, "I’m here", null, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restart(getCheckInterval());
            }
        }, null, null);

        updateAlertText();

        // The first tick runs one second after the alert appears. updateAlertText relies on
        // mAlertTextView, assigned above, so it can only run after a check has shown the alert.
        mTimeoutTimer.postDelayed(mTimeoutAction, 1000);
    }

    private void updateAlertText() {
        mAlertTextView.setText(String.format("You will be timed out in %s", getAutoCloseInterval() - mElapsedSeconds));
    }

    private void autoClose() {
        mAlertDialog.dismiss();
        if (mCustomerDidNotRespondListener != null) {
            mCustomerDidNotRespondListener.onCustomerDidNotRespond();
        }
    }
}
