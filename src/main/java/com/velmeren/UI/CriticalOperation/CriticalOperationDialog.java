/*
 * Full-screen dialog fragment that stays up while a CriticalOperation runs. It shows status text,
 * a progress bar, a spinning image, slogans that rotate every ten seconds, and the company and
 * current user. showAndExecute attaches the operation and shows the dialog, and the operation runs
 * once the activity is created. The operation pushes status and progress through the setters and
 * can close or restart the dialog through a weak reference back to it. Dismissal, a session-close
 * broadcast, closeDialog, or replacing the operation detaches and stops the current operation;
 * onResume dismisses the dialog when no session is open or no operation is attached.
 */
package com.velmeren.UI.CriticalOperation;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Master.CompanyInfoHolder;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.lang.ref.WeakReference;

@SuppressLint("SetTextI18n")
public class CriticalOperationDialog extends ICDialogFragment {
    public static final String TAG = "CRITICAL_OP_DIALOG_TAG";

    private ProgressBar mProgressBar;
    /**
     * Initial values; setters may run before the view exists, and invalidateView applies the
     * stored values once it does, at the latest in onResume.
     */
    private String mStatusText = LocalizationManager.getString(R.string.please_wait);
    private int mProgressValue = 0;
    private int mProgressMaxValue = 100;
    private TextSwitcher mTextSwitcher;
    private boolean mShowProgressNeeded = true;
    private boolean mShowStatusNeeded = true;
    private TextView mCurrentStatusTextView;
    private ImageView mSpinnerImageView;
    private CompanyInfoHolder mCompanyInfoHolder;
    private TextView mCurrentUserNameTextView;
    private TextView mCurrentUserEmailTextView;
    private int mLineIndex = 0;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the dialog, so the
     * slogan runnable runs on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Shows the next slogan and then reposts itself every 10 seconds; started in onCreateView and
     * removed in onDismiss.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            updateText();
            mHandler.postDelayed(this, 10 * DateUtils.SECOND_IN_MILLIS);
        }
    };

    private final String[] mSlogans = new String[]{
            LocalizationManager.getString(R.string.slogan1),
            LocalizationManager.getString(R.string.slogan2),
            LocalizationManager.getString(R.string.slogan3),
            LocalizationManager.getString(R.string.slogan4)
    };

    /**
     * These flags are read in onActivityCreated and invalidateView, so they must be set before the
     * dialog is shown to affect the spinner and progress bar.
     */
    public boolean isShowProgressNeeded() {
        return mShowProgressNeeded;
    }

    public void setShowProgressNeeded(boolean showProgressNeeded) {
        mShowProgressNeeded = showProgressNeeded;
    }

    public boolean isShowStatusNeeded() {
        return mShowStatusNeeded;
    }

    public void setShowStatusNeeded(boolean showStatusNeeded) {
        mShowStatusNeeded = showStatusNeeded;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, com.velmeren.isskit.R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_critical_operation_dialog, container, false);

        mCurrentStatusTextView = view.findViewById(R.id.currentStatusTextView);
        mSpinnerImageView = view.findViewById(R.id.spinnerImageView);
        mCompanyInfoHolder = view.findViewById(R.id.company_info_holder);
        mCurrentUserNameTextView = view.findViewById(R.id.currentUserNameTextView);
        mCurrentUserEmailTextView = view.findViewById(R.id.currentUserEmailTextView);
        mTextSwitcher = view.findViewById(R.id.textSwitcher);

        mCompanyInfoHolder.setCompany(DBCompany.currentCompany());
        // The progress bar belongs to the company info holder, not to this dialog's own layout.
        mProgressBar = mCompanyInfoHolder.getProgressBar();

        // The factory builds the TextViews the switcher alternates between, each centered with the
        // inverse medium text style.
        mTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(getActivity());
                textView.setGravity(Gravity.CENTER);
                textView.setTextAppearance(getActivity(), com.velmeren.isskit.R.style.TextMediumInverse);
                return textView;
            }
        });

        // Both fades last 2 seconds; the layout must give the switcher in and out animations,
        // since these calls use them directly.
        mTextSwitcher.getInAnimation().setDuration(2000);
        mTextSwitcher.getOutAnimation().setDuration(2000);

        mHandler.post(mRunnable);

        // Outside production, tapping the status text recreates the hosting activity.
        if(!Settings.isProduction()) {
            mCurrentStatusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getActivity() != null) {
                        getActivity().recreate();
                    }
                }
            });
        }

        invalidateCurrentUserData();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The operation runs only here, after the view fields are assigned, so its status and
        // progress calls can update the views; its boolean result is ignored.
        if (mCurrentOperation != null) {
            mCurrentOperation.execute(this);
        }

        setupVisibility();
    }

    private void setupVisibility() {
        // The progress bar and the spinner follow the same flag, and the spinner only spins when
        // it is visible.
        mProgressBar.setVisibility(isShowProgressNeeded() ? View.VISIBLE : View.GONE);
        mSpinnerImageView.setVisibility(isShowProgressNeeded() ? View.VISIBLE : View.GONE);
        if(isShowProgressNeeded()) {
            mSpinnerImageView.startAnimation(getRotateAnimation());
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // A session-close broadcast closes the dialog and stops its operation.
        BroadcastManager.observeBroadcast(observe, "SESSION_CLOSE_EVENT", mSessionCloseReceiver);
    }

    public String getStatusText() {
        return mStatusText;
    }

    /**
     * Each setter stores the value and redraws at once if the view exists; otherwise the value
     * waits for the next invalidateView.
     */
    public void setStatusText(String statusText) {
        mStatusText = statusText;

        invalidateView();
    }

    public int getProgressValue() {
        return mProgressValue;
    }

    public void setProgressValue(int progressValue) {
        mProgressValue = progressValue;

        invalidateView();
    }

    public int getProgressMaxValue() {
        return mProgressMaxValue;
    }

    public void setProgressMaxValue(int progressMaxValue) {
        mProgressMaxValue = progressMaxValue;

        invalidateView();
    }

    private void invalidateView() {
        // Without a view, the view fields may still be null, so nothing is drawn.
        if(getView() == null) {
            return;
        }

        // Status text depends on the flag, but the progress bar is always updated.
        if(isShowStatusNeeded()) {
            mCurrentStatusTextView.setText(getStatusText());
        }

        mProgressBar.setMax(getProgressMaxValue());
        mProgressBar.setProgress(getProgressValue());
    }

    //*****************************************************************************************************************

    CriticalOperation mCurrentOperation;

    /**
     * Base for work run under the dialog: subclasses override execute and stop. It holds the
     * dialog only through a WeakReference, so it does not keep the fragment alive.
     */
    public static class CriticalOperation {
        private boolean mDisableCloseDialog = false;

        public boolean isDisableCloseDialog() {
            return mDisableCloseDialog;
        }

        protected void setDisableCloseDialog(boolean disableCloseDialog) {
            mDisableCloseDialog = disableCloseDialog;
        }

        private WeakReference<CriticalOperationDialog> mCriticalOperationDialog;

        public CriticalOperationDialog getCriticalOperationDialog() {
            // Null when detached or once the dialog has been garbage collected; closeDialog and
            // restartOperation then do nothing.
            return mCriticalOperationDialog == null ? null : mCriticalOperationDialog.get();
        }

        void setCriticalOperationDialog(CriticalOperationDialog criticalOperationDialog) {
            mCriticalOperationDialog = criticalOperationDialog == null ? null : new WeakReference<CriticalOperationDialog>(criticalOperationDialog);
        }

        public void closeDialog() {
            CriticalOperationDialog.closeDialog(getCriticalOperationDialog());
        }

        public void restartOperation() {
            CriticalOperationDialog.restartOperation(getCriticalOperationDialog());
        }

        public interface Listener {
            void onStart(CriticalOperation operation);

            void onProgressChanged(CriticalOperation operation, int progress);

            void onComplete(CriticalOperation operation);

            void onError(WebTask task, Exception error);
        }

        public String name;

        //Returns a FALSE value if operation failed
        public boolean execute(CriticalOperationDialog dialog) {
            return true;
        }

        public void stop() {
        }

        private Listener mListener;

        public Listener getListener() {
            return mListener;
        }

        public void setListener(Listener listener) {
            mListener = listener;
        }
    }

    public void showAndExecute(FragmentManager fm, CriticalOperation operation) {
        showAndExecute(fm, TAG, operation);
    }

    /**
     * The operation is attached before show() so that onActivityCreated finds it and executes it.
     */
    public void showAndExecute(FragmentManager fm, String tag, CriticalOperation operation) {
        observeBroadcasts(true);

        setOperation(operation);

        show(fm, tag);
    }

    @Override
    public void onResume() {
        super.onResume();

        invalidateView();

        // Covers a close that happened while paused: closeDialog clears the operation but
        // dismisses only a resumed dialog, so the next resume sees a null operation and dismisses.
        if (!UserSession.getInstance().isOpened() || mCurrentOperation == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Stops the slogan loop and detaches and stops the operation, so neither outlives the
        // dialog.
        mHandler.removeCallbacks(mRunnable);
        cancelCurrentOperation();
    }

    private void setOperation(CriticalOperation operation) {
        // Any previous operation is detached and stopped before being replaced; passing null just
        // stops the current one.
        cancelCurrentOperation();

        mCurrentOperation = operation;

        if (mCurrentOperation != null) {
            mCurrentOperation.setCriticalOperationDialog(this);
        }
    }

    private void cancelCurrentOperation() {
        if (mCurrentOperation != null) {
            // Detached first, so anything the operation does while stopping sees a null dialog.
            mCurrentOperation.setCriticalOperationDialog(null);
            mCurrentOperation.stop();
        }
    }

    private static void closeDialog(CriticalOperationDialog dialog) {
        if (dialog == null)
            return;

        dialog.setOperation(null);

        if (dialog.isResumed()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private static void restartOperation(CriticalOperationDialog dialog) {
        if (dialog == null)
            return;

        dialog.restartOperation();
    }

    private void restartOperation() {
        if (mCurrentOperation != null) {
            // Marks the operation with the disable-close flag and stops it; it is executed again
            // 1000 ms later unless an operation was cleared meanwhile. The flag is not reset here.
            mCurrentOperation.setDisableCloseDialog(true);
            mCurrentOperation.stop();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentOperation != null) {
                        mCurrentOperation.execute(CriticalOperationDialog.this);
                    }
                }
            }, 1000);
        }
    }

    //*****************************************************************************************************************

    private BroadcastReceiver mSessionCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same path as an operation closing itself: detach, stop, then dismiss if resumed.
            closeDialog(CriticalOperationDialog.this);
        }
    };

    //*****************************************************************************************************************

    private void invalidateCurrentUserData() {
        DBEmployee user = DBEmployee.getCurrentUser();

        // With no current user, both user text views keep their layout defaults.
        if(user == null) {
            return;
        }

        mCurrentUserNameTextView.setText(LocalizationManager.getString(R.string.hi_username, user.fullName));
        mCurrentUserEmailTextView.setText(user.email);
    }

    private void updateText() {
        mTextSwitcher.setText(mSlogans[mLineIndex]);
        // The index wraps, so four slogans cycle 0, 1, 2, 3, 0.
        mLineIndex = (mLineIndex + 1) % mSlogans.length;
    }

    private RotateAnimation getRotateAnimation() {
        // One full turn about the image's center every 3 seconds, at constant speed, repeated
        // without end.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(3000);
        rotate.setInterpolator(new LinearInterpolator());

        return rotate;
    }

    private void stopAnimation(View imageView) {
        // Tolerates a null view or one with no animation attached.
        if(imageView != null && imageView.getAnimation() != null) {
            imageView.getAnimation().cancel();
        }
    }
}
