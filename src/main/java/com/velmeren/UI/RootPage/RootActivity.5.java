package com.velmeren.UI.RootPage;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.commonsware.cwac.preso.PresentationHelper;
import com.velmeren.DB.Models.DBAdvertisementCategoryMap;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBBookingRestriction;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMemorableSettings;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBSpecialOrder;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.SyncErrorManager;
import com.velmeren.Syncronization.Specific.Sumup.SumUpKioskManager;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Webservice.WebTask;

/**
 * Root activity of the app. Many of its broadcast receivers are fields, and all of them are
 * registered and unregistered together by setObservingBroadcasts.
 */
public class RootActivity extends AppCompatActivity implements
        ModuleListFragment.EventListener, InfoPopUpWindow.EventListener, PincodeDialog.EventListener,
        PresentationHelper.Listener {
    /**
     * True while the receivers below are registered. setObservingBroadcasts reads and writes it so
     * that repeated calls with the same value do nothing.
     */
    private boolean mIsObservingBroadcasts = false;

    private final BroadcastReceiver mDBMemorableSettingsDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This only clears the cache of enabled settings, so the next lookup reads the changed
            // rows again.
            DBMemorableSettings.clearEnabledMemorableSettingCache();
        }
    };

    private final BroadcastReceiver mDBSpecialOrdersDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBSpecialOrder.reloadCache();
        }
    };

    private final BroadcastReceiver mKitchenDisplayServerStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kitchen display, customer display and local sync each have their own receiver. Each
            // is registered with its own list of server and client events, but all three only
            // refresh the connected devices view.
            invalidateConnectedDevicesView();
        }
    };

    private final BroadcastReceiver mCustomerDisplayServerStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateConnectedDevicesView();
        }
    };

    private final BroadcastReceiver mLocalSyncServerStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateConnectedDevicesView();
        }
    };

    private BroadcastReceiver mPartnerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The partner cache is cleared before branding is invalidated, so the branding step
            // cannot pick up the old partner.
            DBPartner.clearCurrentPartnerCache();
            ICAppearanceManager.invalidateLastPartnerBranding(false);
        }
    };

    private BroadcastReceiver mSessionOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A session opening starts a background full sync only in display app configuration.
            // Other configurations ignore this event.
            if (Settings.isDisplayAppConfig()) {
                startSyncInBackground(ICSyncScenario.ScenarioType.FullSync);
            }
        }
    };

    private BroadcastReceiver mSyncDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The indicator is updated through mHandler rather than directly inside onReceive.
            mHandler.post(() -> mSyncIndicator.setState(SyncIndicator.State.SYNCING));
        }
    };

    private final BroadcastReceiver mPrintQueueUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidatePrintManagerView();
        }
    };

    private final BroadcastReceiver mMerchantTypeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager.initializeDevices();
        }
    };

    private final BroadcastReceiver mPrinterChangeStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new default printer is chosen before the view is refreshed, so the view shows the
            // new choice.
            DeviceManager.selectNewDefaultPrinter();
            invalidatePrintManagerView();
        }
    };

    private BroadcastReceiver mSyncTaskDidFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender must put a WebTask under "SYNC_TASK_KEY"; the cast fails on any other
            // type. Only the error recorded for that task is removed.
            WebTask task = (WebTask) intent.getSerializableExtra("SYNC_TASK_KEY");
            SyncErrorManager.removeError(task);
        }
    };

    private BroadcastReceiver mSyncTaskDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same indicator update as for a whole sync starting; a single task starting also
            // shows the syncing state.
            mHandler.post(() -> mSyncIndicator.setState(SyncIndicator.State.SYNCING));
        }
    };

    private BroadcastReceiver mCurrentUserDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateCurrentUserData();
        }
    };

    private BroadcastReceiver mModuleListDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activateInitialModule();
        }
    };

    private BroadcastReceiver mSyncIntervalDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restart autosync so the new interval takes effect
            setIsAutosyncActive(false);
            setIsAutosyncActive(true);
        }
    };

    private BroadcastReceiver mShowClockSettingsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender must put a Boolean under "showClock". The cast unboxes it, so a missing
            // extra would throw here.
            boolean newValue = (Boolean) intent.getSerializableExtra("showClock");
            setClockVisible(newValue);
        }
    };

    private BroadcastReceiver mLogOutRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLogOut();
        }
    };

    /**
     * Registers every receiver when isObserving is true and unregisters them all when it is false.
     * Both directions run the same calls, so a receiver added here with its actions is also
     * removed with exactly those actions. A receiver registered anywhere else would not be.
     */
    public void setObservingBroadcasts(boolean isObserving) {
        // A repeated call with the current state returns here. Registering twice or unregistering
        // receivers that are not registered never happens through this method.
        if (isObserving == mIsObservingBroadcasts) return;
        // The flag is set before any registration, so the guard above sees the new state even
        // while registration is still running.
        mIsObservingBroadcasts = isObserving;

        IntentActionsGroup actionsGroup = new IntentActionsGroup();

        actionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);

        // A single receiver covers every action in the user access permission change group.
        BroadcastManager.observeBroadcasts(isObserving, mAccessPermissionChangeReceiver, actionsGroup.toArray());

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBPartner.class), mPartnerDataDidChangeReceiver);

        // One receiver can take several events. Here both employee and employee goal changes go to
        // the same handler.
        BroadcastManager.observeBroadcasts(isObserving,
                mEmployeeDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBEmployeeGoal.class));

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBReceiptDesignerSettings.class), mReceiptDesignerSettingsReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDiscountAppliedToCategories.class), mDiscountAppliedToCategoriesDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDiscountAppliedToProductService.class), mDiscountAppliedToProductServiceDataDidChangeReceiver);

        BroadcastManager.observeBroadcasts(isObserving,
                mTaxDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBTax.class),
                SyncableEntity.getDataDidChangeEventName(DBTaxCategory.class));

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBRelatedProduct.class), mRelatedProductDataDidChangeReceiver);

        // Advertisement changes reach this receiver and the customer display receiver below.
        // Removing the event from one list leaves the other still reacting to it.
        BroadcastManager.observeBroadcasts(isObserving,
                mCategoryDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCategory.class),
                SyncableEntity.getDataDidChangeEventName(DBAdvertisementCategoryMap.class),
                SyncableEntity.getDataDidChangeEventName(DBAdvertisements.class));

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBFormFieldSettings.class), mFormFieldSettingsDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBLoyaltyProgram.class), mLoyaltyProgramDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBTipSettings.class), mTipSettingsDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBPaymentSettings.class), mPaymentSettingsDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBProductAttributes.class), mProductAttributesDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBMenuModifierSet.class), mMenuModifierSetDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(isObserving, "SESSION_OPEN_EVENT", mSessionOpenReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SESSION_CLOSE_EVENT", mSessionCloseReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SESSION_RESTORED_EVENT", mSessionRestoredReceiver);
        // This uses the sticky variant, unlike the plain observeBroadcast calls around it. The
        // other sticky registrations are for process termination, time zone, loyalty program,
        // payment terminal reassignment and merchant type. A change in how an event is registered
        // should keep the same variant for both directions.
        BroadcastManager.observeStickyBroadcast(isObserving, "DB_SERVICE_REQUIRED", mDbServiceRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, "USER_DID_SWITCH_ON_DEVICE_EVENT", mCurrentUserDidSwitchReceiver);
        BroadcastManager.observeBroadcast(isObserving, "COMPANY_WILL_SWITCH_EVENT", mCompanyWillSwitchReceiver);
        BroadcastManager.observeBroadcast(isObserving, "COMPANY_DID_SWITCH_EVENT", mCompanyDidSwitchReceiver);

        BroadcastManager.observeBroadcast(isObserving, "SYNC_DID_START", mSyncDidStartReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_DID_STOP", mSyncDidEndReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_TASK_DID_FAIL", mSyncDidFailReceiver);

        BroadcastManager.observeBroadcast(isObserving, "SYNC_TASK_DID_START", mSyncTaskDidStartReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_TASK_DID_FINISH", mSyncTaskDidFinishedReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_DID_PROGRESS", mSyncDidProgressReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_TASK_DATAPAGE_DID_CHANGE", mTaskDataPageDidChangeReceiver);

        BroadcastManager.observeBroadcast(isObserving, "MIGRATION_FAILED_ERROR", mDBMigrationFailedReceiver);
        BroadcastManager.observeBroadcast(isObserving, "ACTIVATE_MODULE_BROADCAST", mActivateModuleReceiver);
        BroadcastManager.observeBroadcast(isObserving, "DISPLAY_LAST_SYNC_ERROR", mDisplayLastSyncErrorReceiver);

        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDeviceOperation.class), mDeviceOperationsDataDidChangeReceiver);

        // Loyalty program changes reach three receivers: the one registered earlier, this one, and
        // a sticky one further down. Each still runs if the others are removed.
        BroadcastManager.observeBroadcasts(isObserving,
                mCustomerDisplayDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBAdvertisements.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerDisplay.class),
                SyncableEntity.getDataDidChangeEventName(DBLoyaltyProgram.class),
                SyncableEntity.getDataDidChangeEventName(DBDiscount.class));

        BroadcastManager.observeBroadcast(isObserving, "MODULE_LIST_DID_CHANGE", mModuleListDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, "NEW_APP_VER_STATUS_CHANGED", mNewAppVerStatusReceiver);
        BroadcastManager.observeBroadcast(isObserving, "INET_CONNECTION_STATUS_DID_CHANGE", mInetStatusDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, "LOG_OUT_REQUEST", mLogOutRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SIGN_OUT_REQUEST", mSignOutRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, "SYNC_INTERVAL_DID_CHANGE", mSyncIntervalDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, "showClockSettingsDidChange", mShowClockSettingsDidChangeReceiver);

        // LOCAL_SYNC_SERVER_DID_START and LOCAL_SYNC_SERVER_DID_STOP are also in
        // mLocalSyncServerStateChangeReceiver's list below. Each of these events therefore
        // triggers two receivers.
        BroadcastManager.observeBroadcast(isObserving, "LOCAL_SYNC_SERVER_DID_START", mLocalSyncStateDidStartReceiver);
        BroadcastManager.observeBroadcast(isObserving, "LOCAL_SYNC_SERVER_DID_STOP", mLocalSyncStateDidStopReceiver);

        BroadcastManager.observeBroadcast(isObserving, "PUSH_NOTIFICATION_DID_RECEIVE", mPushNotificationReceiver);

        BroadcastManager.observeBroadcast(isObserving, "LOCAL_SYNC_CLIENT_ERROR", mLocalSyncClientErrorReceiver);

        BroadcastManager.observeBroadcast(isObserving, "FORCE_LOGOUT_REQUESTED", mForceLogoutRequestReceiver);
        BroadcastManager.observeBroadcast(isObserving, "APP_UPDATE_REQUESTED", mAppUpdateRequestReceiver);

        BroadcastManager.observeBroadcast(isObserving, "PRODUCT_SYNC_SCENARIO_DID_FINISH", mProductSyncDidSyncListener);

        BroadcastManager.observeBroadcast(isObserving, "DEVICE_VALIDATED", mDeviceValidatedListener);

        BroadcastManager.observeBroadcast(isObserving, "LOCATION_ACCESS_REQUEST_ACTION", mLocationAccessReceiver);
        // The protocol version errors from the local sync server, the kitchen display and the
        // customer display share one listener.
        BroadcastManager.observeBroadcasts(isObserving,
                mProtocolVersionErrorListener,
                "LS_PROTOCOL_VERSION_ERROR_EVENT",
                "KDS_PROTOCOL_VERSION_ERROR_EVENT",
                "CD_PROTOCOL_VERSION_ERROR_EVENT");

        BroadcastManager.observeBroadcast(isObserving, "APP_RESTART_REQUEST", mAppRestartRequestListener);
        BroadcastManager.observeBroadcast(isObserving, "APP_REBOOT_REQUEST", mAppRebootRequestListener);
        BroadcastManager.observeStickyBroadcast(isObserving, "ACTION_APP_PROCESS_TERMINATED", mAppProcessTerminationReceiver);
        BroadcastManager.observeBroadcast(isObserving, "RUNTIME_PERMISSION_REQUEST", mRuntimePermissionRequestListener);

        BroadcastManager.observeBroadcast(isObserving, "FAILED_INSERT_EVENT", mFailedDbInsertEventListener);

        BroadcastManager.observeBroadcast(isObserving, "IDLE_TIMEOUT_DID_CHANGE", mIdleTimeoutDidChangeReceiver);
        BroadcastManager.observeBroadcast(isObserving, "PAYMENTS_DIALOG_TAG", mPaymentDialogStateReceiver);

        BroadcastManager.observeBroadcast(isObserving, "ONLINE_ORDER_DOWNLOAD_FINISHED", mOnlineOrderDownloadedReceiver);
        BroadcastManager.observeBroadcast(isObserving, "ACCOUNT_RECEIVABLE_ORDER_DOWNLOAD_FINISHED", mAccountReceivableOrderDownloadedReceiver);
        BroadcastManager.observeBroadcast(isObserving, "ORDER_REQUEST_DOWNLOAD_FINISHED", mOrderRequestDownloadedReceiver);

        BroadcastManager.observeStickyBroadcast(isObserving, "TIME_ZONE_UPDATE", mTimeZoneReceiver);

        // This is the same event name that mLoyaltyProgramDataDidChangeReceiver observes with the
        // plain variant. The two registrations coexist with different receivers.
        BroadcastManager.observeStickyBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBLoyaltyProgram.class), mLoyaltyProgramDidChangeReceiver);

        BroadcastManager.observeBroadcasts(isObserving,
                mOrderChangedReceiver,
                "ORDER_DID_SAVE",
                "ORDER_UPDATED",
                "ORDER_DELETED");

        BroadcastManager.observeBroadcasts(isObserving, mOrdersReloadedReceiver, "ORDERS_RELOADED");
        BroadcastManager.observeBroadcasts(isObserving, mOrderShippingInfoChangedReceiver, "SHIPPING_INFO_CHANGED");

        BroadcastManager.observeBroadcasts(isObserving, mSmsStoreNumberReceiver, "SMS_STORE_NUMBER_RECEIVED");
        BroadcastManager.observeBroadcasts(isObserving, mRemainingSmsQuantityReceiver, "REMAINING_SMS_QUANTITY_RECEIVED");

        BroadcastManager.observeBroadcasts(isObserving, mFranposNotificationReceiver, "FRANPOS_NOTIFICATION_UPDATED");

        // CUSTOMER_DISPLAY_REGISTERED also appears in mCustomerDisplayServerStateChangeReceiver's
        // list, so registration both runs this receiver and refreshes the connected devices view.
        BroadcastManager.observeBroadcasts(isObserving, mCustomerDisplayRegisteredReceiver, "CUSTOMER_DISPLAY_REGISTERED");

        BroadcastManager.observeBroadcasts(isObserving, mCustomerEditStateChangedReceiver, "MODAL_BACKGROUND_STATE_CHANGE_REQUESTED");

        BroadcastManager.observeStickyBroadcast(isObserving, "ADYEN_ACTION_DEVICE_REASSIGNMENT", mPaymentTerminalAssignmentReceiver);

        BroadcastManager.observeBroadcasts(isObserving, mPrintQueueUpdatedReceiver, "PRINT_QUEUE_UPDATED");

        // A merchant type change reinitializes all devices, not only the printers.
        BroadcastManager.observeStickyBroadcast(isObserving, "ACTION_MERCHANT_TYPE_CHANGED", mMerchantTypeChangedReceiver);
        BroadcastManager.observeBroadcasts(isObserving, mPrinterChangeStateReceiver, "PRINTER_CONNECTION_STATUS_CHANGED");

        BroadcastManager.observeBroadcast(isObserving, "ORDER_PRINT_REQUESTED", mOrderPrintRequestedReceiver);

        BroadcastManager.observeBroadcasts(isObserving, mDBMemorableSettingsDataDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBMemorableSettings.class));
        BroadcastManager.observeBroadcasts(isObserving, mDBSpecialOrdersDataDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBSpecialOrder.class));

        BroadcastManager.observeBroadcasts(isObserving, mKitchenDisplayServerStateChangeReceiver,
                "KITCHEN_DISPLAY_SERVER_DID_START", "KITCHEN_DISPLAY_SERVER_DID_STOP",
                "KITCHEN_DISPLAY_CLIENT_CONNECTED", "KITCHEN_DISPLAY_CLIENT_DISCONNECTED"
        );

        BroadcastManager.observeBroadcasts(isObserving, mCustomerDisplayServerStateChangeReceiver,
                "CUSTOMER_DISPLAY_SERVER_DID_START", "CUSTOMER_DISPLAY_SERVER_DID_STOP",
                "CUSTOMER_DISPLAY_CLIENT_CONNECTED", "CUSTOMER_DISPLAY_CLIENT_DISCONNECTED",
                "CUSTOMER_DISPLAY_REGISTERED"
        );

        BroadcastManager.observeBroadcasts(isObserving, mLocalSyncServerStateChangeReceiver,
                "LOCAL_SYNC_SERVER_DID_START", "LOCAL_SYNC_SERVER_DID_STOP",
                "LOCAL_SYNC_CLIENT_CONNECTED", "LOCAL_SYNC_CLIENT_DISCONNECTED"
        );

        BroadcastManager.observeBroadcasts(isObserving, mBookingRestrictionDataDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBBookingRestriction.class));

        // The kiosk foreground flag follows the observing state. It is true exactly while the
        // receivers are registered and false once they are removed.
        SumUpKioskManager.isForeground = isObserving;
    }

}
