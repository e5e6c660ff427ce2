/*
 * Offers a service screen where an employee, after a PIN check, can wipe and re-download chosen
 * groups of synced data, clear stored preferences, or mark the local database for recreation. Each
 * data button passes a ResetType through createClickListener, which asks PincodeDialog for
 * permission. On approval it goes to showConfirmationAlert, then to resetSettings, which stops
 * SyncManager, runs the matching ResetDataSyncManager scenario and broadcasts a restart request.
 * The preferences and database buttons follow their own PIN-then-confirm path and end by closing
 * the UserSession. mWaitingAlert is the state that resetSettings and restartApp share.
 */
package com.velmeren.UI.RootPage.Info.Service.Pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ResetDataSyncManager;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class ForceDownloadServiceFragment extends ICFragment {
    /**
     * Selects which scenario resetSettings runs. Each constant carries the string resource used as
     * the positive button label of its confirmation dialog, and All is handled by the switch's
     * default branch.
     */
    enum ResetType {
        CompanySettings(R.string.reset_company_settings),
        Discounts(R.string.reset_discounts),
        AccessPermission(R.string.reset_access_permission),
        CustomDisplayAds(R.string.reset_custom_display_ads),
        FutureBooking(R.string.reset_future_bookings),
        Customers(R.string.reset_customers),
        PaymentDevice(R.string.reset_payment_device),
        EmployeeSchedules(R.string.reset_employee_schedules),
        All(R.string.reset_all);

        private final int titleId;

        ResetType(final int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return this.titleId;
        }
    }

    /**
     * Progress dialog opened by resetSettings and closed by restartApp; it stays null until the
     * first data reset starts, which is why restartApp checks it.
     */
    private AlertDialog mWaitingAlert;

    /**
     * Host callback that dismiss() uses to close this screen before a reset carries on.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onDismiss();
    }

    @Override
    public ForceDownloadServiceFragment.EventListener getListener() {
        return (ForceDownloadServiceFragment.EventListener) super.getListener();
    }

    /**
     * The listener is read back through getListener, which casts it to this class's EventListener,
     * so callers pass an implementation of that interface even though the parameter has the base
     * type.
     */
    public static Fragment getInstance(ICFragment.EventListener eventListener) {
        ForceDownloadServiceFragment fragment = new ForceDownloadServiceFragment();
        fragment.setListener(eventListener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service_force_download, container, false);

        Button resetCompanySettingsButton = rootView.findViewById(R.id.reset_company_settings_button);
        Button resetDiscountsButton = rootView.findViewById(R.id.reset_discounts_button);
        Button resetAccessPermissionButton = rootView.findViewById(R.id.reset_access_permission_button);
        Button resetDisplayAdsButton = rootView.findViewById(R.id.reset_display_ads_button);
        Button resetBookingButton = rootView.findViewById(R.id.reset_future_booking_button);
        Button resetCustomersButton = rootView.findViewById(R.id.reset_customers_button);
        Button resetPaymentDeviceButton = rootView.findViewById(R.id.reset_payment_device_button);
        Button resetEmployeeSchedulesButton = rootView.findViewById(R.id.reset_employee_schedules_button);
        Button resetAllButton = rootView.findViewById(R.id.reset_all_button);
        Button resetSettingsButton = rootView.findViewById(R.id.reset_user_settings_button);
        Button resetDbButton = rootView.findViewById(R.id.reset_database_button);

        // The payment device reset is offered only when AdyenManager reports itself as the payment
        // provider; GONE also removes the button from the layout.
        boolean isPaymentProvider = AdyenManager.isPaymentProvider();
        resetPaymentDeviceButton.setVisibility(isPaymentProvider ? View.VISIBLE : View.GONE);

        // Each data button gets its own listener bound to one ResetType, and all of them share the
        // PIN and confirmation flow.
        resetCompanySettingsButton.setOnClickListener(createClickListener(ResetType.CompanySettings));
        resetDiscountsButton.setOnClickListener(createClickListener(ResetType.Discounts));
        resetAccessPermissionButton.setOnClickListener(createClickListener(ResetType.AccessPermission));
        resetDisplayAdsButton.setOnClickListener(createClickListener(ResetType.CustomDisplayAds));
        resetBookingButton.setOnClickListener(createClickListener(ResetType.FutureBooking));
        resetCustomersButton.setOnClickListener(createClickListener(ResetType.Customers));
        resetPaymentDeviceButton.setOnClickListener(createClickListener(ResetType.PaymentDevice));
        resetEmployeeSchedulesButton.setOnClickListener(createClickListener(ResetType.EmployeeSchedules));
        resetAllButton.setOnClickListener(createClickListener(ResetType.All));

        resetSettingsButton.setOnClickListener(onResetSettingsClickListener);
        resetDbButton.setOnClickListener(onResetDbClickListener);

        // Under the "walkin" app config the preferences and database resets are hidden, while
        // every data reset button keeps its visibility.
        boolean isWalkIn = Settings.isAppConfig("walkin");
        resetSettingsButton.setVisibility(isWalkIn ? View.GONE : View.VISIBLE);
        resetDbButton.setVisibility(isWalkIn ? View.GONE : View.VISIBLE);

        return rootView;
    }

    /**
     * After PIN approval and confirmation, this closes the screen, closes the user session and
     * then clears stored preferences through Settings.resetAll. The approving employee is not
     * used, and no action is attached to cancel.
     */
    private final View.OnClickListener onResetSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                    32,
                    R.string.enter_pin_to_reset_data,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee approvedBy) {
                            ICAlertDialog.confirm(R.string.app_general_please_confirm,
                                    R.string.reset_preferences_confirmation,
                                    R.string.reset_preferences,
                                    R.string.app_general_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismiss();
                                            UserSession.getInstance().close();
                                            Settings.resetAll();
                                        }
                                    },
                                    null);
                        }
                    },
                    getChildFragmentManager());
        }
    };

    private final View.OnClickListener onResetDbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The reset is blocked only when both conditions hold: with offline drawer closing
            // disabled, an active cash register does not stop it.
            boolean isOfflineDrawerOpened = DBCompany.enableOfflineDrawerClosing() && DBCashRegister.getActiveCashRegister() != null;
            if (isOfflineDrawerOpened) {
                ICAlertDialog.toastError(R.string.error_db_reset_while_drawer_open);
                return;
            }

            PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                    32,
                    R.string.enter_pin_to_reset_data,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee approvedBy) {
                            ICAlertDialog.confirm(R.string.app_general_please_confirm,
                                    R.string.reset_db_confirmation,
                                    R.string.reset_database,
                                    R.string.app_general_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismiss();
                                            // The company id is read while the session is still
                                            // open, and close() runs only after the new-database
                                            // flag is set for that id.
                                            final int currentCompanyId = UserSession.getInstance().getCurrentCompanyId();
                                            // This only flags the company's database; it is
                                            // recreated at the next database initialisation, not
                                            // here.
                                            DBManager.createNewDbOnNextDbInitForCompanyId(currentCompanyId);
                                            UserSession.getInstance().close();
                                        }
                                    },
                                    null);
                        }
                    },
                    getChildFragmentManager());
        }
    };

    /**
     * Checks PIN permission for the current employee when tapped and, on success, shows the
     * confirmation for the bound type. The approving employee passed to onSuccess is ignored.
     */
    private View.OnClickListener createClickListener(final ResetType type) {
        return v -> PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                32,
                R.string.enter_pin_to_reset_data,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee data) {
                        showConfirmationAlert(type);
                    }
                },
                getChildFragmentManager()
        );
    }

    /**
     * Every type shows the same confirmation message, and only the positive button label changes
     * through getTitleId. Choosing it runs resetSettings, and no action is attached to cancel.
     */
    private void showConfirmationAlert(final ResetType type) {
        ICAlertDialog.confirm(R.string.app_general_please_confirm,
                R.string.reset_all_settings_confirmation,
                type.getTitleId(),
                R.string.app_general_cancel,
                (dialog, which) -> resetSettings(type),
                null);
    }

    private void resetSettings(final ResetType type) {
        // The loading dialog is stored before the screen is dismissed so that restartApp can close
        // it after the scenario's callback.
        mWaitingAlert = ICProgressDialog.loading();
        dismiss();
        // Running sync is stopped before the reset scenario is started.
        SyncManager.getInstance().stop();

        final ICSyncScenario scenario;
        // Maps each type to its scenario. All, and any value not listed, falls to
        // resetAllSettingsScenario.
        switch (type) {
            case CompanySettings:
                scenario = ResetDataSyncManager.resetAllCompanySettingsScenario();
                break;
            case Discounts:
                scenario = ResetDataSyncManager.resetDiscountsScenario();
                break;
            case AccessPermission:
                scenario = ResetDataSyncManager.resetAccessPermissionScenario();
                break;
            case CustomDisplayAds:
                scenario = ResetDataSyncManager.resetCustomerDisplayAdsScenario();
                break;
            case FutureBooking:
                scenario = ResetDataSyncManager.resetFeatureBookingScenario();
                break;
            case Customers:
                scenario = ResetDataSyncManager.resetCustomersScenario();
                break;
            case PaymentDevice:
                scenario = ResetDataSyncManager.resetPaymentDeviceSettingsScenario();
                break;
            case EmployeeSchedules:
                scenario = ResetDataSyncManager.resetEmployeeSchedulesScenario();
                break;
            default:
                scenario = ResetDataSyncManager.resetAllSettingsScenario();
        }

        // Success and error both lead to restartApp, so the app is asked to restart even when the
        // reset fails.
        ResetDataSyncManager.resetData(scenario, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                restartApp();
            }

            @Override
            public void onError(Exception error) {
                restartApp();
            }
        });
    }

    /**
     * Closes the loading dialog if one was opened and broadcasts APP_RESTART_REQUEST; the restart
     * itself is left to whatever receives that action.
     */
    private void restartApp() {
        if (mWaitingAlert != null) {
            mWaitingAlert.dismiss();
        }

        Intent intent = new Intent("APP_RESTART_REQUEST");
        BroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells the host through onDismiss, and does nothing when no listener is set.
     */
    private void dismiss() {
        if (getListener() != null) {
            getListener().onDismiss();
        }
    }
}
