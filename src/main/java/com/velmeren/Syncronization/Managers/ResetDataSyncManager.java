/*
 * Builds sync scenarios that force selected local data to be fetched again, and runs a chosen
 * scenario on a fresh manager that reports the outcome to a callback. Each factory first calls
 * DBTableVersion.resetVersionForEntity on the entity classes it covers, then queues get tasks for
 * the matching endpoints. These resets, and any payment device clearing, happen when the factory
 * is called, not when the sync later runs. Composite factories such as resetAllSettingsScenario
 * call the smaller factories and append their scenarios, so all of those resets also run at build
 * time.
 */
package com.velmeren.Syncronization.Managers;

import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingCustomerNoteMap;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHoliday;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDiscountTimeRange;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.AccessPermissionMapsGetTask;
import com.velmeren.Syncronization.Specific.AdvertisementsGetTask;
import com.velmeren.Syncronization.Specific.Boarding.BookingCustomerNoteMapsGetTask;
import com.velmeren.Syncronization.Specific.Boarding.BookingLogsGetTask;
import com.velmeren.Syncronization.Specific.Boarding.BookingSchedulesGetTask;
import com.velmeren.Syncronization.Specific.BookingAddonGetTask;
import com.velmeren.Syncronization.Specific.BookingGetTask;
import com.velmeren.Syncronization.Specific.Customer.CustomersSyncTask;
import com.velmeren.Syncronization.Specific.DiscountsGetTask;
import com.velmeren.Syncronization.Specific.FormCustomizationSettingsGetTask;
import com.velmeren.Syncronization.Specific.LocationsGetTask;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Instances are created per request by getSyncManager, so the callback field belongs to a single
 * reset run.
 */
public class ResetDataSyncManager extends ICSyncManager {

    private Callback<Void> mCallback;

    public void setCallback(Callback<Void> mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    protected void onSyncFinished() {
        // The base class finishes its own handling before the caller is told; the callback
        // receives null because Callback<Void> carries no data.
        super.onSyncFinished();
        if(mCallback != null) {
            mCallback.onSuccess(null);
        }
    }

    @Override
    protected void onSyncFailed(Exception error) {
        super.onSyncFailed(error);
        // A failure goes to onError instead of onSuccess; with no callback set, only the base
        // class handling runs.
        if(mCallback != null) {
            mCallback.onError(error);
        }
    }

    /**
     * A new manager is made on every call instead of a shared one, so callbacks from separate
     * resets cannot replace each other.
     */
    private static ResetDataSyncManager getSyncManager(Callback<Void> callback) {
        ResetDataSyncManager resetDataSyncManager = new ResetDataSyncManager();
        resetDataSyncManager.setCallback(callback);
        return resetDataSyncManager;
    }

    public static void resetData(ICSyncScenario syncScenario, Callback<Void> callback) {
        // The factory that built the scenario has already performed its resets; this call only
        // queues the tasks, and the callback fires from onSyncFinished or onSyncFailed.
        getSyncManager(callback).addSyncScenario(syncScenario);
    }

    public static ICSyncScenario resetAllCompanySettingsScenario() {
        // These five resets run synchronously before the scenario object exists, so they take
        // effect even if the returned scenario is never queued.
        DBTableVersion.resetVersionForEntity(DBCompany.class);
        DBTableVersion.resetVersionForEntity(DBCompanyHour.class);
        DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        DBTableVersion.resetVersionForEntity(DBReceiptDesignerSettings.class);
        DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);

        ICSyncScenario syncScenario = new ICSyncScenario();
        // One parameter map is shared by every task in this scenario that takes parameters.
        Map<String, Object> standardParams = ICSyncScenario.getStandardParams();
        syncScenario.addTask(new LocationsGetTask(standardParams));
        // StandardGetTask is given an endpoint path, the request parameters and the entity class
        // to store the response as.
        syncScenario.addTask(new StandardGetTask("location/hours", standardParams, DBCompanyHour.class));
        syncScenario.addTask(new StandardGetTask("location/holidays", standardParams, DBCompanyHoliday.class));
        syncScenario.addTask(new FormCustomizationSettingsGetTask(standardParams));
        // This task alone in the scenario is built without the shared parameter map.
        syncScenario.addTask(new AccessPermissionMapsGetTask());
        syncScenario.addTask(new StandardGetTask("v4/locations/receiptdesigner/settings", standardParams, DBReceiptDesignerSettings.class));
        return syncScenario;
    }

    public static ICSyncScenario resetCompanySettingsScenario() {
        // Only the DBCompany version is reset, a narrower form of resetAllCompanySettingsScenario
        // that leaves hours, form settings, receipt designer settings and permissions alone.
        DBTableVersion.resetVersionForEntity(DBCompany.class);

        ICSyncScenario syncScenario = new ICSyncScenario();
        Map<String, Object> standardParams = ICSyncScenario.getStandardParams();
        syncScenario.addTask(new LocationsGetTask(standardParams));
        return syncScenario;
    }

    public static ICSyncScenario resetDiscountsScenario() {
        // Four discount-related versions are reset, one for each task added below, and each entity
        // is paired with its own pos/discount endpoint.
        DBTableVersion.resetVersionForEntity(DBDiscount.class);
        DBTableVersion.resetVersionForEntity(DBDiscountTimeRange.class);
        DBTableVersion.resetVersionForEntity(DBDiscountAppliedToCategories.class);
        DBTableVersion.resetVersionForEntity(DBDiscountAppliedToProductService.class);

        ICSyncScenario syncScenario = new ICSyncScenario();
        Map<String, Object> standardParams = ICSyncScenario.getStandardParams();
        syncScenario.addTask(new DiscountsGetTask(standardParams));
        syncScenario.addTask(new StandardGetTask("pos/discount/timeRanges", standardParams, DBDiscountTimeRange.class));
        syncScenario.addTask(new StandardGetTask("pos/discount/categories", standardParams, DBDiscountAppliedToCategories.class));
        syncScenario.addTask(new StandardGetTask("pos/discount/products", standardParams, DBDiscountAppliedToProductService.class));
        return syncScenario;
    }

    public static ICSyncScenario resetAccessPermissionScenario() {
        // The single task takes no parameters, so no standard parameter map is fetched here.
        DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);

        ICSyncScenario syncScenario = new ICSyncScenario();
        syncScenario.addTask(new AccessPermissionMapsGetTask());
        return syncScenario;
    }

    public static ICSyncScenario resetCustomerDisplayAdsScenario() {
        DBTableVersion.resetVersionForEntity(DBAdvertisements.class);

        ICSyncScenario syncScenario = new ICSyncScenario();
        Map<String, Object> standardParams = ICSyncScenario.getStandardParams();
        syncScenario.addTask(new AdvertisementsGetTask("v1/location/advertisements", standardParams, DBAdvertisements.class));
        return syncScenario;
    }

    public static ICSyncScenario resetFeatureBookingScenario() {
        // Six booking-related versions are reset; three of the tasks take an endpoint and an
        // entity class, while the schedule, log and note-map tasks are built without arguments.
        DBTableVersion.resetVersionForEntity(DBBooking.class);
        DBTableVersion.resetVersionForEntity(DBBookingHeader.class);
        DBTableVersion.resetVersionForEntity(DBBookingAddon.class);
        DBTableVersion.resetVersionForEntity(DBBookingSchedule.class);
        DBTableVersion.resetVersionForEntity(DBBookingLog.class);
        DBTableVersion.resetVersionForEntity(DBBookingCustomerNoteMap.class);


        ICSyncScenario syncScenario = new ICSyncScenario();
        Map<String, Object> standardParams = ICSyncScenario.getStandardParams();
        syncScenario.addTask(new BookingGetTask("bookings", standardParams, DBBooking.class));
        syncScenario.addTask(new StandardGetTask("booking/headers", standardParams, DBBookingHeader.class));
        syncScenario.addTask(new BookingAddonGetTask("bookings/addons", standardParams, DBBookingAddon.class));
        syncScenario.addTask(new BookingSchedulesGetTask());
        syncScenario.addTask(new BookingLogsGetTask());
        syncScenario.addTask(new BookingCustomerNoteMapsGetTask());
        return syncScenario;
    }

    public static ICSyncScenario resetCustomersScenario() {
        DBTableVersion.resetVersionForEntity(DBGroup.class);
        DBTableVersion.resetVersionForEntity(DBCustomer.class);
        DBTableVersion.resetVersionForEntity(DBCustomerType.class);

        ICSyncScenario syncScenario = new ICSyncScenario();
        Map<String, Object> standardParams = ICSyncScenario.getStandardParams();
        syncScenario.addTask(new StandardGetTask("v1/customer/groups", standardParams, DBGroup.class));
        syncScenario.addTask(new StandardGetTask("customer/customertypes", standardParams, DBCustomerType.class));
        // The customers task gets its own call to getStandardParams rather than the standardParams
        // map shared by the group and customer-type tasks.
        syncScenario.addTask(new CustomersSyncTask(ICSyncScenario.getStandardParams()));
        return syncScenario;
    }

    public static ICSyncScenario resetEmployeeSchedulesScenario() {
        DBTableVersion.resetVersionForEntity(DBEmployeeSchedule.class);

        ICSyncScenario syncScenario = new ICSyncScenario();
        syncScenario.addTask(new StandardGetTask("v1/employee/schedules", ICSyncScenario.getStandardParams(), DBEmployeeSchedule.class));
        return syncScenario;
    }

    public static ICSyncScenario resetPaymentDeviceSettingsScenario() {
        // Device settings are cleared at build time, before the company settings download is
        // queued; when there is no default payment device, the clear is skipped and only the
        // download remains.
        resetPaymentDeviceSettings();

        ICSyncScenario syncScenario = new ICSyncScenario();
        // Appending a scenario built by another factory brings in that factory's tasks, and its
        // version resets have already run by the time it returns.
        syncScenario.appendScenario(resetAllCompanySettingsScenario());
        return syncScenario;
    }

    private static void resetPaymentDeviceSettings() {
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        // Returns quietly when DeviceManager has no default payment device, so callers need not
        // check for one.
        if(paymentDevice == null) return;

        paymentDevice.clearSettings();
    }

    public static ICSyncScenario resetAllSettingsScenario() {
        // This clears the payment device and builds five scenarios whose resets all run now;
        // customer and employee schedule data are not part of this full reset.
        resetPaymentDeviceSettings();

        ICSyncScenario syncScenario = new ICSyncScenario();
        syncScenario.appendScenario(resetAllCompanySettingsScenario());
        syncScenario.appendScenario(resetDiscountsScenario());
        syncScenario.appendScenario(resetAccessPermissionScenario());
        syncScenario.appendScenario(resetCustomerDisplayAdsScenario());
        syncScenario.appendScenario(resetFeatureBookingScenario());
        return syncScenario;
    }
}
