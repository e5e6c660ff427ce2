/*
 * Shows a full-screen pincode screen that gates an action or an identity check, with fallbacks to
 * a password prompt and an email-and-password unlock that are both checked by an employee/validate
 * web request. The static entry points build a PincodeDialog, give it a
 * PincodeDialogResponseCallback and a password-button Runnable, and show it. Pincodes entered in
 * the embedded PincodeFragment, and fingerprint matches, are passed on to both the EventListener
 * and the response callback. Failed pincodes are counted per current user through
 * PincodeAttemptManager, and while a lockout time remains the keypad is replaced by a countdown.
 * setup must be called first, because the password and unlock dialogs are built on that weakly
 * held activity, and those paths return without showing anything when it is gone.
 */
package com.velmeren.UI.Shared.Components.PincodeAuth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.SendEmailTask;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.FingerprintManager;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.IdentifyFingerprintPopupFragment;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PincodeDialog extends ICDialogFragment implements PincodeFragment.EventListener {

    /**
     * Key handed to CryptographyManager.aes256EncryptToBase64 for every password sent to
     * employee/validate and for encryptPincode; changing it changes every encrypted value produced
     * here.
     */
    private static final String PASSWORD_HASH_KEY = "YOUR_PASSWORD_ENCRYPTION_KEY";

    /**
     * Implement this interface and pass it to setListener() method if you need to receive
     * pincode events and do some custom logic
     */
    public interface EventListener {

        /**
         * Receives the dialog itself, so an implementer can reset or dismiss it; pincode is null
         * when the employee came from the fingerprint popup instead of the keypad.
         */
        void onPincodeEntered(PincodeDialog pincodeDialog, String pincode, DBEmployee employeeFound);
    }

    /**
     * Methods default to no-ops, so anonymous subclasses override only what they need. onDismiss
     * calls onDialogClosed whenever a callback is still set, which is why the static flows clear
     * it before dismissing on success.
     */
    public static class PincodeDialogResponseCallback {
        /**
         * Called if a valid or invalid pincode has been entered
         * @param pincode - entered pincode
         * @param employeeFound - null if pincode is invalid, any employee if entered pincode matches an existing employee
         */
        public void onPincodeEntered(String pincode, DBEmployee employeeFound) {}

        /**
         * Called when the dialog has been dismissed
         */
        public void onDialogClosed() {}
    }

    /**
     * Fragment tag used by every show overload.
     */
    public static final String TAG = "PIN_CODE_DIALOG_TAG";

    private TextView mLastLoginTextView;
    private String mTitle;
    private PincodeFragment mPincodeFragment;
    private LinearLayout mCloseButtonContainer;
    private Button mCloseButton;
    private LinearLayout mLogoutButtonContainer;
    private Button mLogOutButton;
    private ViewGroup mFingerprintButtonContainer;
    private Button mFingerPrintButton;
    private View mSyncStatusContainer;
    private PincodeDialog.EventListener mListener;
    private PincodeDialog.PincodeDialogResponseCallback mPincodeDialogResponseCallback;
    /**
     * Read on each failed pincode and each lockout refresh, so a change while the dialog is shown
     * takes effect at the next of those.
     */
    private boolean mBruteForceProtectionEnabled = true;
    private ProgressBar mSyncStatusProgressBar;
    private View mPincodeContainer;
    private View mLockoutContainer;
    private TextView mLockoutMessageTextView;
    /**
     * Run by the password button; while null the button does nothing.
     */
    private Runnable mPasswordAction;
    /**
     * At most one countdown is kept: it is cancelled before being replaced, when the lockout ends
     * and in onDestroyView.
     */
    private CountDownTimer mLockoutTimer;
    /**
     * Dismissed and cleared by invalidateLockoutState once no lockout remains, since unlocking is
     * then no longer needed.
     */
    private AlertDialog mUnlockDialog;
    /**
     * Only a request; invalidateView also requires a current-user permission before showing the
     * logout button.
     */
    private boolean mIsLogoutButtonVisible = false;

    /**
     * Lets outside code register an alert that should close automatically when the lockout ends.
     */
    public void setUnlockDialog(AlertDialog unlockDialog) {
        mUnlockDialog = unlockDialog;
    }

    /**
     * Disabling the brute force protection mechanism allows the user to try to enter a pincode
     * without restrictions. Counting of incorrect attempts, lockout
     * and password verification will be disabled.
     * @param bruteForceProtectionEnabled Pass false to disable brute force protection
     */
    public void setBruteForceProtectionEnabled(boolean bruteForceProtectionEnabled) {
        mBruteForceProtectionEnabled = bruteForceProtectionEnabled;
    }

    /**
     * Held weakly so this static field does not keep a finished activity alive; once it is
     * collected, getRootActivity returns null.
     */
    private static WeakReference<Activity> sActivityRef;

    public static void setup(Activity activity) {
        sActivityRef = new WeakReference<>(activity);
    }

    private static Activity getRootActivity() {
        return sActivityRef != null ? sActivityRef.get() : null;
    }

    /**
     * Passes a null error resource, so a denial produces no toast.
     */
    public static void runActionWithPermission(DBEmployee employee,
                                               int accessPermissionCode,
                                               int titleRes,
                                               final Callback<DBEmployee> callback,
                                               FragmentManager fragmentManager) {
        runActionWithPermission(employee, accessPermissionCode, titleRes, null, callback, fragmentManager);
    }

    /**
     * Checks run in order: no fragment manager gives an error; an employee who already holds the
     * permission succeeds at once with no UI; otherwise the pincode dialog is shown only if the
     * current company enables pincodes. Example: employee null and enablePinCode true lead to
     * requestPermission.
     */
    public static void runActionWithPermission(DBEmployee employee,
                                               final int accessPermissionCode,
                                               int titleRes,
                                               final Integer permissionDeniedErrorResId,
                                               final Callback<DBEmployee> callback,
                                               FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            // callback is used without a null check here and on every other path, so it is
            // required.
            callback.onError(new Exception(LocalizationManager.getString(R.string.no_fragment_manager_specified)));
            return;
        }

        if (employee != null && employee.hasPermission(accessPermissionCode)) {
            callback.onSuccess(employee);
            return;
        }

        // No current company is treated as the feature being off.
        boolean isPinCodeFeatureEnabledForCurrentCompany = false;
        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            isPinCodeFeatureEnabledForCurrentCompany = company.enablePinCode;
        }

        if (isPinCodeFeatureEnabledForCurrentCompany) {
            // Show pin-code dialog
            requestPermission(accessPermissionCode, titleRes, permissionDeniedErrorResId, callback, fragmentManager);
        } else {
            String errorMessage = LocalizationManager.getString(R.string.pincode_verification_failed_feature_not_enabled);
            callback.onError(new Exception(errorMessage));
            ICAlertDialog.error(errorMessage);
        }
    }

    public static void requestPermission(final int accessPermissionCode,
                                         int titleRes,
                                         final Integer permissionDeniedErrorResId,
                                         final Callback<DBEmployee> callback,
                                         FragmentManager fragmentManager) {
        final PincodeDialog pinCodeDialog = new PincodeDialog();
        PincodeDialog.PincodeDialogResponseCallback responseCallback = new PincodeDialog.PincodeDialogResponseCallback() {
            @Override
            public void onPincodeEntered(String pincode, @Nullable DBEmployee employeeFound) {
                // A pincode matching nobody, or an employee without the permission, only clears
                // the input; the dialog stays open until a qualifying employee enters a pincode or
                // the user closes it.
                if (employeeFound == null || !employeeFound.hasPermission(accessPermissionCode)) {
                    pinCodeDialog.resetPincode();
                    return;
                }

                // Clearing the callback first stops onDismiss from calling onDialogClosed, which
                // would otherwise report an error right after the success.
                pinCodeDialog.setPincodeDialogResponseCallback(null);
                pinCodeDialog.dismiss();

                callback.onSuccess(employeeFound);
            }

            // Reached on any dismissal while the callback is set: close button, session-close
            // broadcast, or onResume with a closed session.
            @Override
            public void onDialogClosed() {
                String errorMessage = LocalizationManager.getString(R.string.user_has_no_permissions);
                callback.onError(new Exception(errorMessage));

                if (permissionDeniedErrorResId != null) {
                    ICAlertDialog.toastError(permissionDeniedErrorResId.intValue());
                }
            }
        };

        String title = LocalizationManager.getString(titleRes);
        // Password-button action; it captures the current user when pressed and does nothing if
        // there is none.
        Runnable passwordAction = () -> {
            DBEmployee employee = DBEmployee.getCurrentUser();
            if (employee == null) {
                return;
            }
            // Runs after employee/validate succeeds and checks the permission of the user captured
            // above; both outcomes clear the callback before dismissing so only one result is
            // reported.
            Runnable onAuthorizationSuccess = () -> {
                if (employee.hasPermission(accessPermissionCode)) {
                    pinCodeDialog.setPincodeDialogResponseCallback(null);
                    pinCodeDialog.dismiss();
                    callback.onSuccess(employee);
                    return;
                }
                String errorMessage = LocalizationManager.getString(R.string.user_has_no_permissions);
                pinCodeDialog.setPincodeDialogResponseCallback(null);
                pinCodeDialog.dismiss();
                callback.onError(new Exception(errorMessage));
                if (permissionDeniedErrorResId != null) {
                    ICAlertDialog.toastError(permissionDeniedErrorResId.intValue());
                }
            };
            pinCodeDialog.showUnlockDialog(onAuthorizationSuccess);
        };
        pinCodeDialog.show(fragmentManager, title, passwordAction, responseCallback);
    }

    /**
     * Convenience overload with no failure or cancel handlers.
     */
    public static void authorizeAsEmployee(final DBEmployee employee,
                                           int titleRes,
                                           final Runnable onAuthorizationSuccess) {
        authorizeAsEmployee(employee,
                LocalizationManager.getString(titleRes),
                onAuthorizationSuccess,
                null,
                null);
    }

    public static void authorizeAsEmployee(final DBEmployee employee,
                                           int titleRes,
                                           final Runnable onAuthorizationSuccess,
                                           final Runnable onAuthorizationFailed,
                                           final Runnable onAuthorizationCancelled) {
        authorizeAsEmployee(employee,
                LocalizationManager.getString(titleRes),
                onAuthorizationSuccess,
                onAuthorizationFailed,
                onAuthorizationCancelled);
    }

    /**
     * A null employee shows a toast and counts as a failure. Otherwise the pincode route is used
     * only when the company enables pincodes and the employee has a non-empty pinCode. Example:
     * enablePinCode true but an empty pinCode falls back to the password prompt.
     */
    private static void authorizeAsEmployee(final DBEmployee employee,
                                            String title,
                                            final Runnable onAuthorizationSuccess,
                                            final Runnable onAuthorizationFailed,
                                            final Runnable onAuthorizationCancelled) {
        if (employee == null) {
            ICAlertDialog.toastError(R.string.authorization_failed_invalid_employee);
            if (onAuthorizationFailed != null) {
                onAuthorizationFailed.run();
            }
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        boolean shouldAuthorizeByPincode = company != null && company.enablePinCode && !TextUtils.isEmpty(employee.pinCode);
        if (shouldAuthorizeByPincode) {
            authorizeAsEmployeeByPincode(employee, title, onAuthorizationSuccess, onAuthorizationFailed, onAuthorizationCancelled);
        } else {
            authorizeAsEmployeeByPassword(employee, title, onAuthorizationSuccess, onAuthorizationFailed, onAuthorizationCancelled);
        }
    }

    private static void authorizeAsEmployeeByPincode(final DBEmployee employee,
                                                     String title,
                                                     final Runnable onAuthorizationSuccess,
                                                     final Runnable onAuthorizationFailed,
                                                     final Runnable onAuthorizationCancelled) {
        // Without a root activity nothing is shown and no handler runs.
        Activity activity = getRootActivity();
        if (activity == null) return;

        final PincodeDialog pinCodeDialog = new PincodeDialog();
        PincodeDialog.PincodeDialogResponseCallback responseCallback = new PincodeDialog.PincodeDialogResponseCallback() {
            @Override
            public void onPincodeEntered(String pincode, @Nullable DBEmployee employeeFound) {
                // Only the same employee, by equals, counts; another employee's valid pincode is
                // handled as a failure.
                if (employeeFound != null && employeeFound.equals(employee)) {
                    pinCodeDialog.setPincodeDialogResponseCallback(null);
                    pinCodeDialog.dismiss();
                    if (onAuthorizationSuccess != null) {
                        onAuthorizationSuccess.run();
                    }
                } else {
                    if (onAuthorizationFailed != null) {
                        onAuthorizationFailed.run();
                    }
                    // Either shows the countdown if a lockout is now running or, through
                    // resetPincode, clears the entry for another try.
                    pinCodeDialog.invalidateLockoutState();
                }
            }

            @Override
            public void onDialogClosed() {
                if (onAuthorizationCancelled != null) {
                    onAuthorizationCancelled.run();
                }
            }
        };

        // The password button opens the email-and-password unlock dialog, whose successful
        // validation runs onAuthorizationSuccess.
        pinCodeDialog.show(ActivityManagerBase.getFragmentManager(), title,
                () -> pinCodeDialog.showUnlockDialog(onAuthorizationSuccess), responseCallback);
    }

    private static void authorizeAsEmployeeByPassword(final DBEmployee employee,
                                                      String title,
                                                      final Runnable onAuthorizationSuccess,
                                                      final Runnable onAuthorizationFailed,
                                                      final Runnable onAuthorizationCancelled) {
        Activity activity = getRootActivity();
        if (activity == null) return;

        final EditText editText = new EditText(activity);
        editText.setRawInputType(Configuration.KEYBOARD_12KEY);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHint(LocalizationManager.getString(R.string.enter_your_password));

        // Cancel only runs the cancelled handler; the dialog closes itself.
        final DialogInterface.OnClickListener negativeButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onAuthorizationCancelled != null) {
                    onAuthorizationCancelled.run();
                }
            }
        };

        AlertDialog enterPasswordDialog = new CustomDialogBuilder(activity)
            .setTitle(title)
            .setView(editText)
            .setPositiveButton(R.string.app_general_done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Read at click time, so it holds whatever was typed when Done was pressed.
                    String password = editText.getText().toString();
                    onPasswordEntered(employee, password, onAuthorizationSuccess, onAuthorizationFailed);
                }
            })
            .setNegativeButton(R.string.app_general_cancel, negativeButtonClickListener)
            .show();

        // Makes the device bars visible over the shown password dialog.
        Window window = enterPasswordDialog.getWindow();
        if (window != null) {
            ICDevice.showDeviceBars(enterPasswordDialog.getWindow().getDecorView());
        }
    }

    /**
     * Checks run in order: null employee, password shorter than 6 characters (alert), failed
     * encryption (alert), then the web request. Example: a 5-character password shows the
     * too-short alert, runs onAuthorizationFailed and sends nothing. The failed handler also runs
     * if the request itself errors.
     */
    private static void onPasswordEntered(DBEmployee employee, String password, Runnable onAuthorizationSuccess, Runnable onAuthorizationFailed) {
        if (employee == null) {
            if (onAuthorizationFailed != null) {
                onAuthorizationFailed.run();
            }
            return;
        }

        if (password.length() < 6) {
            ICAlertDialog.error(R.string.password_input_is_too_short);
            if (onAuthorizationFailed != null) {
                onAuthorizationFailed.run();
            }
            return;
        }

        // A null result means encryption failed and is reported as a verification failure.
        String encryptedPassword = CryptographyManager.aes256EncryptToBase64(password, PASSWORD_HASH_KEY);
        if (encryptedPassword == null) {
            ICAlertDialog.error(R.string.pincode_verification_failed);
            if (onAuthorizationFailed != null) {
                onAuthorizationFailed.run();
            }
            return;
        }

        Map<String, Object> params = new HashMap<>();
        // The email comes from the employee record, so the typed password is checked against that
        // specific employee.
        params.put("email", employee.email);
        params.put("password", encryptedPassword);

        ICJsonTask task = getEmployeeValidateTask(params, onAuthorizationSuccess, onAuthorizationFailed);
        // Shown before execute; the task's finish and error handlers both dismiss it.
        ICProgressDialog.show(R.string.loading, R.string.verifying_password);
        task.execute();
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Before the view exists the title is only stored, and invalidateView pushes it to the
     * fragment on resume; afterwards it goes straight to the fragment.
     */
    public void setTitle(String title) {
        mTitle = title;

        if (getView() == null) {
            return;
        }

        mPincodeFragment.setTitle(title);
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    public PincodeDialogResponseCallback getPincodeDialogResponseCallback() {
        return mPincodeDialogResponseCallback;
    }

    public void setPincodeDialogResponseCallback(PincodeDialogResponseCallback pincodeDialogResponseCallback) {
        mPincodeDialogResponseCallback = pincodeDialogResponseCallback;
    }

    /**
     * true registers and false unregisters both receivers; the action strings must match what the
     * senders broadcast.
     */
    @Override
    protected void observeBroadcasts(boolean shouldObserve)  {
        super.observeBroadcasts(shouldObserve);
        BroadcastManager.observeBroadcast(shouldObserve, "SESSION_CLOSE_EVENT", mSessionCloseReceiver);
        BroadcastManager.observeBroadcasts(shouldObserve, mSyncDidProgressReceiver, "SYNC_DID_START", "SYNC_DID_STOP", "SYNC_DID_PROGRESS");
    }

    public void setLogoutButtonVisible(boolean logoutButtonVisible) {
        mIsLogoutButtonVisible = logoutButtonVisible;
    }

    /**
     * Falls back to the app-wide fragment manager and returns silently if there is none. Title,
     * callback and password action are set before super.show, so onCreateView and onResume already
     * see them.
     */
    public void show(androidx.fragment.app.FragmentManager fragmentManager,
                     String title,
                     Runnable passwordAction,
                     @Nullable PincodeDialogResponseCallback responseCallback) {
        if (fragmentManager == null) {
            fragmentManager = ActivityManagerBase.getFragmentManager();
        }
        if (fragmentManager == null) return;

        setTitle(title);
        setPincodeDialogResponseCallback(responseCallback);
        setupLockoutTracking(passwordAction);
        super.show(fragmentManager, TAG);
    }

    public void show(String title, Runnable passwordAction, @Nullable PincodeDialogResponseCallback responseCallback) {
        show(null, title, passwordAction, responseCallback);
    }

    /**
     * This overload leaves the title and response callback as they were.
     */
    public void show(FragmentManager fragmentManager, Runnable passwordAction) {
        setupLockoutTracking(passwordAction);
        super.show(fragmentManager, TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog to full screen. This is done in onStart, after the dialog and its
        // window exist.
        Window window = getDialog().getWindow();
        if (window == null) return;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes labels, sync bar and lockout on every resume; a closed session dismisses the
        // dialog, which also triggers onDialogClosed.
        invalidateView();
        invalidateSyncStatus(0);
        invalidateLockoutState();

        if (!UserSession.getInstance().isOpened()) {
            dismiss();
        }
    }

    /**
     * Progress 0 shows an indeterminate bar and any other value a determinate one. Example: 42
     * from a 0.42 broadcast fills 42. The container is hidden whenever no sync is running.
     */
    private void invalidateSyncStatus(int progress) {
        if (getView() == null || mSyncStatusContainer == null) return;

        boolean syncInProgress = SyncManager.getInstance().isInProgress() && mSyncStatusProgressBar != null;

        mSyncStatusContainer.setVisibility(syncInProgress ? View.VISIBLE : View.GONE);
        if (syncInProgress) {
            mSyncStatusProgressBar.setIndeterminate(progress == 0);
            mSyncStatusProgressBar.setProgress(progress);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getPincodeDialogResponseCallback() != null) {
            getPincodeDialogResponseCallback().onDialogClosed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen app theme instead of the default dialog style.
        setStyle(STYLE_NORMAL, com.velmeren.isskit.R.style.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Window features must be requested before content is set, so this cannot wait until
            // onStart.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    /**
     * Looks up views, wires the buttons and embeds a new PincodeFragment, with this dialog as its
     * listener, on each view creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pincode_dialog, container, false);

        mLastLoginTextView = view.findViewById(R.id.lastLoginTextView);
        mCloseButtonContainer = view.findViewById(R.id.closeButtonContainer);
        mCloseButton = view.findViewById(R.id.closeButton);
        mLogoutButtonContainer = view.findViewById(R.id.logoutButtonContainer);
        mLogOutButton = view.findViewById(R.id.logOutButton);
        mFingerprintButtonContainer = view.findViewById(R.id.fingerprintButtonContainer);
        mFingerPrintButton = view.findViewById(R.id.fingerprintButton);
        mSyncStatusContainer = view.findViewById(R.id.syncStatusContainer);
        mSyncStatusProgressBar = view.findViewById(R.id.syncStatusProgressBar);
        mPincodeContainer = view.findViewById(R.id.container);
        mLockoutContainer = view.findViewById(R.id.lockoutContainer);
        mLockoutMessageTextView = view.findViewById(R.id.lockoutMessageTextView);
        Button passwordButton = view.findViewById(R.id.passwordButton);
        // The action is read at click time, so a later setupLockoutTracking call takes effect
        // without rewiring.
        passwordButton.setOnClickListener(v -> {
            if (mPasswordAction != null) {
                mPasswordAction.run();
            }
        });

        invalidateSyncStatus(0);

        mLogOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is only requested by broadcast; this dialog closes only if a
                // session-close event follows.
                BroadcastManager.sendBroadcast(new Intent("LOG_OUT_REQUEST"));
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mFingerPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFMDIdentifyPopup();
            }
        });

        // The fingerprint button appears only when a compatible reader is present and scanning is
        // enabled.
        boolean isFingerprintButtonVisible = FingerprintManager.isDeviceCompatibleWithReader() && FingerprintManager.isFingerprintScanEnabled();
        mFingerprintButtonContainer.setVisibility(isFingerprintButtonVisible ? View.VISIBLE : View.GONE);

        mPincodeFragment = new PincodeFragment();
        mPincodeFragment.setListener(this);

        // On phones the keypad is placed below the top container; tablets keep the layout's own
        // positioning.
        if (!ICDevice.isTablet()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPincodeContainer.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.topContainer);
            mPincodeContainer.setLayoutParams(layoutParams);
        }

        // The fragment commit is scheduled, not run immediately, so the keypad appears after this
        // method returns.
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.container, mPincodeFragment)
            .commit();

        return view;
    }

    /**
     * With no current user the last-login line is empty. The close button follows isCancelable, so
     * a non-cancelable dialog can only be left by a successful entry.
     */
    public void invalidateView() {
        String employeeName = "";

        DBEmployee currentUser = DBEmployee.getCurrentUser();
        if (currentUser != null) {
            employeeName = LocalizationManager.getString(R.string.last_login, currentUser.fullName);
        }
        boolean isLogoutButtonVisible = mIsLogoutButtonVisible && DBEmployee.hasPermissionForCurrentUser(407);

        mLastLoginTextView.setText(employeeName);
        mPincodeFragment.setTitle(getTitle());

        mCloseButtonContainer.setVisibility(isCancelable() ? View.VISIBLE : View.GONE);
        mLogoutButtonContainer.setVisibility(isLogoutButtonVisible ? View.VISIBLE : View.GONE);
    }

    public void resetPincode() {
        // A no-op before the view and fragment exist.
        if (getView() == null) {
            return;
        }

        mPincodeFragment.resetPincode();
    }

    /**
     * A fingerprint match is reported like a keypad entry with a null pincode, to the callback
     * first and then to the listener, and it is not counted by the attempt tracking.
     */
    private void showFMDIdentifyPopup()
    {
        IdentifyFingerprintPopupFragment.EventListener listener = new IdentifyFingerprintPopupFragment.EventListener() {
            @Override
            public void onEmployeeMatched(DBEmployee employee) {
                PincodeDialogResponseCallback pincodeResponse = getPincodeDialogResponseCallback();
                if (pincodeResponse != null) {
                    pincodeResponse.onPincodeEntered(null, employee);
                }

                PincodeDialog.EventListener listener = getListener();
                if (listener != null) {
                    listener.onPincodeEntered(PincodeDialog.this, null, employee);
                }
            }
        };

        FingerprintManager.showIdentifyPopup(getChildFragmentManager(), listener);
    }

    /**
     * Before the view exists only the action is stored; onResume refreshes the lockout state
     * later.
     */
    private void setupLockoutTracking(Runnable passwordAction) {
        mPasswordAction = passwordAction;
        if (getView() != null) {
            invalidateLockoutState();
        }
    }

    /**
     * With protection disabled the user is never locked out. Example: 125000 ms remaining shows
     * 02:05 (125 / 60 = 2 minutes, 125 % 60 = 5 seconds), ticking each second. onFinish calls back
     * here, so a lockout extended meanwhile starts a fresh countdown.
     */
    public void invalidateLockoutState() {
        if (getView() == null) {
            return;
        }

        boolean isLockedOut = false;
        long remainingLockMs = 0;

        if (mBruteForceProtectionEnabled) {
            UserSession userSession = UserSession.getInstance();
            // The current user's id is passed as is, even if no user is set.
            Integer employeeId = userSession.getCurrentUserId();

            remainingLockMs = PincodeAttemptManager.getRemainingLockoutTimeMs(employeeId);
            isLockedOut = remainingLockMs > 0;
        }

        mPincodeContainer.setVisibility(isLockedOut ? View.GONE : View.VISIBLE);
        mLockoutContainer.setVisibility(isLockedOut ? View.VISIBLE : View.GONE);

        if (isLockedOut) {
            if (mLockoutTimer != null) {
                mLockoutTimer.cancel();
            }

            // Any previous timer has been cancelled above, so only one countdown writes to the
            // message view.
            mLockoutTimer = new CountDownTimer(remainingLockMs, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long minutes = (millisUntilFinished / 1000 / 60);
                    long seconds = (millisUntilFinished / 1000) % 60;

                    mLockoutMessageTextView.setText(
                        LocalizationManager.getString(R.string.lockout_message, String.format(Locale.US, "%02d:%02d", minutes, seconds))
                    );
                }

                @Override
                public void onFinish() {
                    invalidateLockoutState();
                }
            }.start();
        } else {
            // Lockout over: stop the countdown, close any unlock dialog and clear the keypad.
            if (mLockoutTimer != null) {
                mLockoutTimer.cancel();
                mLockoutTimer = null;
            }
            if (mUnlockDialog != null && mUnlockDialog.isShowing()) {
                mUnlockDialog.dismiss();
                mUnlockDialog = null;
            }
            resetPincode();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the countdown so its ticks do not write to views that no longer exist.
        if (mLockoutTimer != null) {
            mLockoutTimer.cancel();
            mLockoutTimer = null;
        }
    }

    /**
     * The listener is told first, then the response callback; both are called when both are set.
     */
    @Override
    public void onPincodeEntered(PincodeFragment pincodeFragment, String pincode, DBEmployee employeeFound) {
        EventListener listener = getListener();
        if (listener != null) {
            listener.onPincodeEntered(this, pincode, employeeFound);
        }

        if (getPincodeDialogResponseCallback() != null) {
            getPincodeDialogResponseCallback().onPincodeEntered(pincode, employeeFound);
        }
    }

    /**
     * With protection on, the failure is recorded and then either the lockout view is shown or the
     * entry is cleared. With protection off, it is forwarded as an entry with a null employee, so
     * callers such as requestPermission reset the keypad themselves.
     */
    @Override
    public void onPincodeFailed(PincodeFragment pincodeFragment, String enteredPincode) {
        if (mBruteForceProtectionEnabled) {
            UserSession userSession = UserSession.getInstance();
            //noinspection ConstantConditions
            Integer employeeId = userSession.getCurrentUserId();

            int attemptsCount = PincodeAttemptManager.recordFailedAttempt(employeeId);
            // Only a returned count of exactly 5 sends the email; counts of 6 or more send nothing
            // more.
            if (attemptsCount == 5) {
                // 5 attempts used, send email
                new SendEmailTask().execute();
            }

            long lockoutTime = PincodeAttemptManager.getRemainingLockoutTimeMs(employeeId);
            if (lockoutTime > 0) {
                invalidateLockoutState();
            } else {
                pincodeFragment.resetPincode();
            }
        } else {
            PincodeDialogResponseCallback pincodeDialogResponseCallback = getPincodeDialogResponseCallback();
            if (pincodeDialogResponseCallback != null) {
                pincodeDialogResponseCallback.onPincodeEntered(enteredPincode, null);
            }
        }
    }

    /**
     * Dismissing here also runs onDialogClosed, so callers see a closed session as a cancellation.
     */
    private final BroadcastReceiver mSessionCloseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    private final BroadcastReceiver mSyncDidProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is multiplied by 100 before use. Example: 0.42f becomes 42; a missing
            // extra gives 0 and an indeterminate bar.
            float progress = intent.getFloatExtra("SYNC_PROGRESS_KEY", 0.0f);
            invalidateSyncStatus((int)(progress*100));
        }
    };

    /**
     * Builds the email-and-password form in code on the root activity. Example: density 2.0 gives
     * 32 px padding and a 16 px gap under the email field. The dialog is kept in mUnlockDialog so
     * the end of a lockout can close it.
     */
    public void showUnlockDialog(Runnable onAuthorizationSuccess) {
        Activity activity = getRootActivity();
        if (activity == null) return;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        EditText emailEditText = new EditText(activity);
        emailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        emailEditText.setHint(LocalizationManager.getString(R.string.email));

        EditText passwordEditText = new EditText(activity);
        passwordEditText.setRawInputType(Configuration.KEYBOARD_12KEY);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setHint(LocalizationManager.getString(R.string.enter_your_password));

        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailParams.setMargins(0, 0, 0, padding / 2);
        emailEditText.setLayoutParams(emailParams);

        layout.addView(emailEditText);
        layout.addView(passwordEditText);

        mUnlockDialog = new CustomDialogBuilder(activity)
                .setTitle(LocalizationManager.getString(R.string.unlock_screen))
                .setView(layout)
                .setPositiveButton(R.string.app_general_done, (dialog, which) -> {
                    // Both fields are trimmed, so spaces around the password are dropped before
                    // the length check.
                    String email = emailEditText.getText().toString().trim();
                    String password = passwordEditText.getText().toString().trim();

                    EmailValidator emailValidator = new EmailValidator();

                    if (!emailValidator.validate(email)) {
                        emailEditText.setError(LocalizationManager.getString(R.string.email_format_incorrect));
                        return;
                    }

                    onUnlockCredentialsEntered(email, password, onAuthorizationSuccess);
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .show();

        Window window = mUnlockDialog.getWindow();
        if (window != null) {
            ICDevice.showDeviceBars(mUnlockDialog.getWindow().getDecorView());
        }
    }

    /**
     * An empty email or a password under 6 characters shows a generic verification alert and sends
     * nothing. This path has no failure handler, so errors only appear as alerts.
     */
    private static void onUnlockCredentialsEntered(String email, String password, Runnable onAuthorizationSuccess) {
        if (TextUtils.isEmpty(email) || password.length() < 6) {
            ICAlertDialog.error(R.string.pincode_verification_failed);
            return;
        }

        String encryptedPassword = CryptographyManager.aes256EncryptToBase64(password, PASSWORD_HASH_KEY);
        if (encryptedPassword == null) {
            ICAlertDialog.error(R.string.pincode_verification_failed);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", encryptedPassword);
        // This request also carries an accessPermissionId, which the password path does not send.
        params.put("accessPermissionId", 1117);

        ICJsonTask task = getEmployeeValidateTask(params, onAuthorizationSuccess, null);
        ICProgressDialog.show(R.string.loading, R.string.verifying_password);
        task.execute();
    }

    /**
     * The base notification runs first, then the progress dialog is closed. Finishing runs the
     * success handler, and an error shows its message and then runs the failure handler if there
     * is one.
     */
    @NonNull
    private static ICJsonTask getEmployeeValidateTask(Map<String, Object> params, Runnable onAuthorizationSuccess, Runnable onAuthorizationFailed) {
        // 1 is the POST request method
        return new ICJsonTask(1, "employee/validate", params) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                ICProgressDialog.dismiss();
                if (onAuthorizationSuccess != null) {
                    onAuthorizationSuccess.run();
                }
            }

            @Override
            protected void notifyListenerOfError(Exception error) {
                super.notifyListenerOfError(error);
                ICProgressDialog.dismiss();
                ICAlertDialog.error(error.getMessage());

                if (onAuthorizationFailed != null) {
                    onAuthorizationFailed.run();
                }
            }
        };
    }

    /**
     * Returns null if encryption fails. Newlines in the Base64 output are removed so the result is
     * a single line.
     */
    public String encryptPincode(String clearPincode) {
        String encodedText = CryptographyManager.aes256EncryptToBase64(clearPincode, PASSWORD_HASH_KEY);
        if (encodedText != null) {
            return encodedText.replace("\n", "");
        }

        return null;
    }
}
