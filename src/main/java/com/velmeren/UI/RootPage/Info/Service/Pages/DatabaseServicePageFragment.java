/*
 * Service page fragment that shows a snapshot of device, app, company and user details and offers
 * maintenance actions on the local database. The actions are: turning on advanced database logging
 * after a PIN check and confirmation, re-marking orders for sync, broadcasting a maintenance
 * request, validating the device, and importing a database file. The import path runs from the
 * button through the PIN check and confirmation to openFilePicker, then onActivityResult, then
 * performDatabaseImport. performDatabaseImport replaces the database on a background thread and
 * reports back on the UI thread. The listener given to getInstance receives onDismiss whenever an
 * action calls dismiss.
 */
package com.velmeren.UI.RootPage.Info.Service.Pages;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ValidateDeviceTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.OperationProgressIndicator;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.DateFormat;
import java.util.Date;

public class DatabaseServicePageFragment extends ICFragment {
    /**
     * onActivityResult matches this code to pick out the file picker's result; results carrying
     * any other code are left to the superclass only.
     */
    private static final int REQUEST_IMPORT_DB = 9001;

    /**
     * The fragment calls onDismiss before it enables advanced logging and before it requests
     * maintenance, so the host can close the page first.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onDismiss();
    }

    private static final String FONT_SCALE_ID_KEY = "FONT_SCALE_KEY";

    private Button mEnableAdvancedDatabaseLoggingButton;
    private Button mSendDataAgainButton;
    private Button mPerformDbMaintenanceButton;
    private Button mValidateDeviceButton;
    private Button mImportDatabaseButton;

    private TextViewFormItem mDateFormItem;
    private TextViewFormItem mCompanyFormItem;
    private TextViewFormItem mAppVersionFormItem;
    private TextViewFormItem mAndroidVersionFormItem;
    private TextViewFormItem mLoggedInUserFormItem;
    private TextViewFormItem mIpAddressFormItem;
    private TextViewFormItem mDeviceIdFormItem;
    private TextViewFormItem mSerialNumberFormItem;
    private TextViewFormItem mSystemInfoFormItem;
    private TextViewFormItem mStorageInfoFormItem;
    private TextViewFormItem mApiEndpointFormItem;

    private OperationProgressIndicator mSendDbIndicator;
    private OperationProgressIndicator mSendLogsIndicator;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View view = inflater.inflate(R.layout.fragment_service_database, container, false);

        mEnableAdvancedDatabaseLoggingButton = view.findViewById(R.id.enable_advanced_database_logging_button);
        mSendDataAgainButton = view.findViewById(R.id.send_data_again);
        mPerformDbMaintenanceButton = view.findViewById(R.id.perform_database_maintenance);
        mValidateDeviceButton = view.findViewById(R.id.validate_device_button);
        mImportDatabaseButton = view.findViewById(R.id.import_database_button);

        mDateFormItem = view.findViewById(R.id.date_item);
        mCompanyFormItem = view.findViewById(R.id.company_item);
        mAppVersionFormItem = view.findViewById(R.id.app_version_item);
        mAndroidVersionFormItem = view.findViewById(R.id.android_version_item);
        mLoggedInUserFormItem = view.findViewById(R.id.logged_in_user_item);
        mIpAddressFormItem = view.findViewById(R.id.ip_address_item);
        mDeviceIdFormItem = view.findViewById(R.id.device_id_item);
        mSerialNumberFormItem = view.findViewById(R.id.serial_number_item);
        mSystemInfoFormItem = view.findViewById(R.id.system_info_item);
        mStorageInfoFormItem = view.findViewById(R.id.storage_info_item);
        mApiEndpointFormItem = view.findViewById(R.id.api_endpoint_item);
        
        mSendDbIndicator = view.findViewById(R.id.send_db_indicator);
        mSendLogsIndicator = view.findViewById(R.id.send_logs_indicator);
        
        // Each indicator is bound to a single operation type, SendDatabase or SendLogs, and gets
        // the child fragment manager for any UI it shows.
        mSendDbIndicator.setFragmentManager(getChildFragmentManager());
        mSendDbIndicator.setOperationType(DBDeviceOperation.OperationType.SendDatabase);

        mSendLogsIndicator.setFragmentManager(getChildFragmentManager());
        mSendLogsIndicator.setOperationType(DBDeviceOperation.OperationType.SendLogs);
        
        mEnableAdvancedDatabaseLoggingButton.setOnClickListener(onDatabaseLoggingClickListener);
        mSendDataAgainButton.setOnClickListener(onSendDataAgainClickListener);
        mPerformDbMaintenanceButton.setOnClickListener(onPerformDbMaintenanceClickListener);
        mValidateDeviceButton.setOnClickListener(onValidateDeviceClickListener);
        mImportDatabaseButton.setOnClickListener(onImportDatabaseClickListener);
        
        // Device validation is offered only to reseller logins, and import only outside
        // production. Advanced logging is hidden when the app config is "walkin".
        mValidateDeviceButton.setVisibility(UserSession.getInstance().isResellerLogin() ? View.VISIBLE : View.GONE);
        mImportDatabaseButton.setVisibility(!Settings.isProduction() ? View.VISIBLE : View.GONE);
        
        boolean isWalkIn = Settings.isAppConfig("walkin");
        mEnableAdvancedDatabaseLoggingButton.setVisibility(isWalkIn ? View.GONE : View.VISIBLE);

        // Either lookup can return null, and each null is shown as the localized "unknown" text
        // instead.
        DBCompany company = DBCompany.currentCompany();
        DBEmployee employee = DBEmployee.getCurrentUser();
        String unknownValue = LocalizationManager.getString(R.string.app_general_unknown);

        // Medium date plus short time, captured once when the view is created and not refreshed
        // afterwards.
        mDateFormItem.setValue(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date()));
        // The company id always comes from the session, even when no company record is found and
        // the name falls back to "unknown".
        mCompanyFormItem.setValue(LocalizationManager.getString(R.string.company_id_name_format, UserSession.getInstance().getCurrentCompanyId(), company == null ? unknownValue : company.name));
        mLoggedInUserFormItem.setValue(employee == null ? unknownValue : employee.getFullName());
        // Built as "version (build) config hash"; for example version 3.2, build 120 and config
        // walkin give "3.2 (120) walkin" followed by the build hash string.
        mAppVersionFormItem.setValue(String.format("%s (%s) %s %s", LocalizationManager.getAppVersion(), LocalizationManager.getAppBuild(), Settings.appConfigName(), LocalizationManager.getString(R.string.build_hash)));
        mAndroidVersionFormItem.setValue(LocalizationManager.getString(R.string.android_version_value, Build.VERSION.RELEASE));
        mIpAddressFormItem.setValue(NetworkHelper.getIPAddress(true));
        mDeviceIdFormItem.setValue(ICDevice.getDeviceId());
        mSerialNumberFormItem.setValue(ICDevice.getSerialNumber());
        mSystemInfoFormItem.setValue(ICDevice.getSystemBuildDescription());
        mStorageInfoFormItem.setValue(ICDevice.getStorageInfo());
        // The endpoint is resolved from the domain stored under END_POINT_DOMAIN_KEY, and its
        // display URL is shown.
        Webservice.EndPoint endPoint = Webservice.getInstance().getEndPoint(Settings.getString("END_POINT_DOMAIN_KEY"));
        mApiEndpointFormItem.setValue(endPoint.getDisplayEndPointUrl());

        boolean isCustomerDisplay = Settings.isCustomerDisplayAppConfig();
        // Only the database indicator depends on the customer display config; the logs indicator
        // keeps the visibility set in the layout.
        mSendDbIndicator.setVisibility(isCustomerDisplay ? View.GONE: View.VISIBLE);

        return view;
    }

    @Override
    public DatabaseServicePageFragment.EventListener getListener() {
        // The cast holds only if getInstance was given an implementation of this EventListener;
        // any other ICFragment.EventListener throws ClassCastException here.
        return (DatabaseServicePageFragment.EventListener)super.getListener();
    }

    View.OnClickListener onDatabaseLoggingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirmation is shown only after the PIN check succeeds. Its cancel button has a
            // null listener, so cancelling changes nothing.
            PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                    32,
                    R.string.enter_pin_to_advanced_database_logging,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee approvedBy) {
                            ICAlertDialog.confirm(R.string.app_general_please_confirm, R.string.advanced_database_logging_confirmation,
                                    R.string.enable_advanced_database_logging, R.string.app_general_cancel,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The page is dismissed before ActiveAndroid is reinitialized
                                    // with its logging flag set to true.
                                    dismiss();
                                    ActiveAndroid.initialize(getActivity().getApplicationContext(), true);
                                }
                            }, null);
                        }
                    }, getFragmentManager());
        }
    };

    View.OnClickListener onSendDataAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A running sync is stopped and the action is refused with an error. The user must tap
            // again once the state is STOPPED.
            if (SyncManager.getInstance().getState() != SyncManager.State.STOPPED) {
                SyncManager.getInstance().stop();
                ICAlertDialog.error(R.string.order_data_resend_sync_in_progress_error);
                return;
            }

            ICAlertDialog.prompt(
                    LocalizationManager.getString(R.string.order_data_resend_prompt_title),
                    null,
                    1,
                    new ICAlertDialog.PromptValueEnteredListener() {
                @Override
                public void onPromptValueEntered(String value, int buttonNo) {
                    // Empty input re-marks all partially synced orders with their children;
                    // otherwise the input must parse as a whole number naming one order.
                    if (TextUtils.isEmpty(value)) {
                        Diagnostics.markPartiallySyncedOrdersWithChildrenAsInserted();
                    } else {
                        Long orderNo;
                        try {
                            // For example "1042" parses to 1042, while "12a" or " 42" throws
                            // NumberFormatException. That shows a toast and returns before the
                            // success message.
                            orderNo = Long.valueOf(value);
                        } catch (NumberFormatException e) {
                            ICAlertDialog.toastError(R.string.could_not_recognize_order_number);
                            return;
                        }
                        Diagnostics.markOrderWithChildrenAsInserted(orderNo);
                    }
                    ICAlertDialog.success(LocalizationManager.getString(R.string.order_data_was_marked_for_sync));
                }
            });
        }
    };

    View.OnClickListener onPerformDbMaintenanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The page is dismissed in both branches before any broadcast is sent.
            dismiss();

            Runnable dbMaintenanceOnDemandRunnable = new Runnable() {
                @Override
                public void run() {
                    // The on-demand extra set to true marks this as an immediate, user-requested
                    // run. The sticky broadcast stays available to receivers that register later.
                    Intent intent = new Intent("DB_SERVICE_REQUIRED");
                    intent.putExtra("DB_SERVICE_REQUIRED_ON_DEMAND_KEY", true);
                    BroadcastManager.sendStickyBroadcast(intent);
                }
            };

            // Production skips the choice dialog and broadcasts at once.
            if (Settings.isProduction()) {
                dbMaintenanceOnDemandRunnable.run();
            } else {
                // Outside production, choose between running now and a delayed run
                ICAlertDialog.confirm(null,
                        "Proceed with maintenance on-demand or schedule it to run in 10 seconds?",
                        R.string.proceed,
                        R.string.schedule,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dbMaintenanceOnDemandRunnable.run();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The scheduled path posts to a Handler on the calling looper and
                                // sends the intent after 10 × 1000 = 10000 ms. That intent carries
                                // no on-demand extra, so it differs from the immediate request.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BroadcastManager.sendStickyBroadcast(new Intent("DB_SERVICE_REQUIRED"));
                                    }
                                }, 10 * 1000);
                            }
                        }
                );
            }
        }
    };

    View.OnClickListener onImportDatabaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirm button opens the file picker; the cancel button has a null listener and
            // does nothing further.
            PincodeDialog.runActionWithPermission(
                    DBEmployee.getCurrentUser(),
                    32,
                    R.string.enter_pin_to_reset_data,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee approvedBy) {
                            ICAlertDialog.confirm(
                                    R.string.app_general_please_confirm,
                                    R.string.import_database_confirmation,
                                    R.string.import_database,
                                    R.string.app_general_cancel,
                                    (dialog, which) -> openFilePicker(),
                                    null
                            );
                        }
                    },
                    getChildFragmentManager()
            );
        }
    };

    View.OnClickListener onValidateDeviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The progress dialog is shown before the task starts, and both the finish and error
            // overrides dismiss it after calling super.
            ICProgressDialog.processing();
            ValidateDeviceTask task = new ValidateDeviceTask() {
                @Override
                protected void notifyListenerOfFinish() {
                    super.notifyListenerOfFinish();
                    ICProgressDialog.dismiss();
                    ICAlertDialog.success(R.string.device_has_been_validated_successfully);
                }

                @Override
                protected void onError(Exception error) {
                    super.onError(error);
                    ICProgressDialog.dismiss();
                    ICAlertDialog.error(error.getMessage());
                }
            };
            task.execute();
        }
    };

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
        startActivityForResult(intent, REQUEST_IMPORT_DB);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or another request code is ignored here. A null intent returns
        // silently, but a null URI shows a failure toast.
        if (requestCode == REQUEST_IMPORT_DB && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            Uri uri = data.getData();
            if (uri == null) {
                // The "No file selected" reason is filled into the localized failure format.
                ICAlertDialog.toastError(String.format(LocalizationManager.getString(R.string.import_database_failed), "No file selected"));
                return;
            }

            performDatabaseImport(uri);
        }
    }

    private void performDatabaseImport(@NonNull Uri uri) {
        // The activity is captured on the UI thread before the background work starts. If the
        // fragment is already detached, the import is skipped without a message.
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The company id is also read before switching threads, so the background task uses the
        // values from the moment of the request.
        int companyId = UserSession.getInstance().getCurrentCompanyId();

        // Sync is stopped before the database is replaced, so no sync is running during the swap.
        SyncManager.getInstance().stop();

        ICProgressDialog.show(R.string.importing_database, R.string.please_wait);

        ThreadsHelper.runOnBackground(() -> {
            Exception error = null;
            try {
                DBManager.replaceCurrentDatabase(activity, companyId, uri);
            } catch (Exception e) {
                error = e;
            }

            // The catch block reassigns error, so it is copied into this effectively final
            // variable that the UI-thread lambda can capture.
            Exception result = error;

            ThreadsHelper.runOnUiThread(() -> {
                ICProgressDialog.dismiss();
                if (result != null) {
                    String message = LocalizationManager.getString(R.string.import_database_failed, result.getMessage());
                    ICAlertDialog.error(message);
                } else {
                    // A successful import shows no dialog; it asks for an app restart by broadcast
                    // instead.
                    BroadcastManager.sendBroadcast(new Intent("APP_RESTART_REQUEST"));
                }
            });
        });
    }

    /**
     * The listener may be absent, in which case dismiss does nothing.
     */
    private void dismiss() {
        if (getListener() != null) {
            getListener().onDismiss();
        }
    }

    /**
     * The listener is set on the new instance, so a fragment built with the no-argument
     * constructor instead has no listener for dismiss to call.
     */
    public static Fragment getInstance(ICFragment.EventListener listener) {
        Fragment fragment = new DatabaseServicePageFragment();
        ((DatabaseServicePageFragment) fragment).setListener(listener);
        return fragment;
    }
}
