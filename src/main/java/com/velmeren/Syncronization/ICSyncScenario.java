/*
 * Builds the ordered task lists for server sync: each static factory returns a fresh
 * ICSyncScenario whose tasks upload local changes (put tasks) or download entities (get tasks),
 * and larger scenarios are composed by appending smaller ones in sequence. Which tasks are
 * included depends on the app configuration flags in Settings, the current company's business type
 * and enabled features, and the user session. Many tasks are anonymous subclasses that hook
 * finish, error or processing callbacks to broadcast intents, clear caches, or pass ids to tasks
 * queued later in the same scenario, so several builders depend on the order of their addTask
 * calls. For the register configuration the full sync is grouped into stages whose branches can be
 * wrapped in a ParallelGroupTask.
 */
package com.velmeren.Syncronization;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingCustomerNoteMap;
import com.velmeren.DB.Models.DBBookingGroupEmployeeMap;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRestriction;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.DB.Models.DBBrand;
import com.velmeren.DB.Models.DBCashMachineTransaction;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHoliday;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCurrencyDenomination;
import com.velmeren.DB.Models.DBCustomIcon;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.DB.Models.DBCustomerCustomIcon;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBCustomerSale;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDiscountBrands;
import com.velmeren.DB.Models.DBDiscountTimeRange;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBGLCode;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBIngredient;
import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBKitProductItem;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMemorableSettings;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBPetHealthCategory;
import com.velmeren.DB.Models.DBPetReportCard;
import com.velmeren.DB.Models.DBPetReportCardItem;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBProductAddon;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductTaxCategoryMap;
import com.velmeren.DB.Models.DBProductionItem;
import com.velmeren.DB.Models.DBProductionItemModifierMap;
import com.velmeren.DB.Models.DBProductionItemProductMap;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBQuestionnaireQuestionAnswer;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBReturnDisposition;
import com.velmeren.DB.Models.DBReturnReason;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.DB.Models.DBSpecialOrder;
import com.velmeren.DB.Models.DBSpecialOrderItem;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.DB.Models.DBStockUnit;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.DBVendor;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.DBWaiverTerms;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Menu.DBMealMenu;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierCategoryMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierIngredientMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierItemMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierProductMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuModifierSetMap;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Menu.DBMenuRelatedProduct;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.DB.Models.Restaurant.DBRestaurantSection;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.OrderReloadingHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Update.UpdateHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Enablers.DrawerEntrySyncTaskEnabler;
import com.velmeren.Syncronization.Managers.SyncErrorManager;
import com.velmeren.Syncronization.Specific.AccessPermissionMapsGetTask;
import com.velmeren.Syncronization.Specific.AdvertisementsGetTask;
import com.velmeren.Syncronization.Specific.Astro.GetAstroProductCodeTask;
import com.velmeren.Syncronization.Specific.AuditLogPutTask;
import com.velmeren.Syncronization.Specific.Boarding.BookingCustomerNoteMapsGetTask;
import com.velmeren.Syncronization.Specific.Boarding.BookingLogsGetTask;
import com.velmeren.Syncronization.Specific.Boarding.BookingSchedulesGetTask;
import com.velmeren.Syncronization.Specific.BookingAddonGetTask;
import com.velmeren.Syncronization.Specific.BookingGetTask;
import com.velmeren.Syncronization.Specific.BookingRefreshGetTask;
import com.velmeren.Syncronization.Specific.BookingStatusColorGetTask;
import com.velmeren.Syncronization.Specific.CashRegisterTask;
import com.velmeren.Syncronization.Specific.ConversationTask;
import com.velmeren.Syncronization.Specific.CreditCardTokenPutTask;
import com.velmeren.Syncronization.Specific.Customer.CustomersSyncTask;
import com.velmeren.Syncronization.Specific.CustomerAddressesSyncTask;
import com.velmeren.Syncronization.Specific.CustomerAnswersDownloadTask;
import com.velmeren.Syncronization.Specific.CustomerCustomIconsSyncTask;
import com.velmeren.Syncronization.Specific.CustomerNotesSyncTask;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.Syncronization.Specific.DeviceOperationGetTask;
import com.velmeren.Syncronization.Specific.DiscountsGetTask;
import com.velmeren.Syncronization.Specific.EmployeeLocationsGetTask;
import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.Syncronization.Specific.ExternalMappingsPutTask;
import com.velmeren.Syncronization.Specific.FormCustomizationSettingsGetTask;
import com.velmeren.Syncronization.Specific.GetProductsTask;
import com.velmeren.Syncronization.Specific.LocationsGetTask;
import com.velmeren.Syncronization.Specific.MembershipsSyncTask;
import com.velmeren.Syncronization.Specific.MissingCustomersTask;
import com.velmeren.Syncronization.Specific.MissingNotesGetTask;
import com.velmeren.Syncronization.Specific.MissingProductsTask;
import com.velmeren.Syncronization.Specific.NotifyDevicesTask;
import com.velmeren.Syncronization.Specific.Orders.OrderAndOrderItemChildPutTask;
import com.velmeren.Syncronization.Specific.Orders.OrderChildPutTask;
import com.velmeren.Syncronization.Specific.Orders.OrderPutTask;
import com.velmeren.Syncronization.Specific.Orders.OrderReceiptPutTask;
import com.velmeren.Syncronization.Specific.PrepaidPackages.GetPrepaidPackageItemsTask;
import com.velmeren.Syncronization.Specific.SignedWaiverPutTask;
import com.velmeren.Syncronization.Specific.SpecialCustomerAddressesSyncTask;
import com.velmeren.Syncronization.Specific.SpecialCustomerCustomIconsSyncTask;
import com.velmeren.Syncronization.Specific.SpecialCustomerNotesSyncTask;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.Syncronization.Specific.SpecialMembershipsSyncTask;
import com.velmeren.Syncronization.Specific.Thanx.BookingSchedulePutTask;
import com.velmeren.Syncronization.Specific.TipsPutTask;
import com.velmeren.Syncronization.Specific.ValidateDeviceTask;
import com.velmeren.Syncronization.Specific.VoidReportPutTask;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FranposEntityType;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;
import com.velmeren.isskit.Synchronization.ParallelGroupTask;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Synchronization.StandardPutTask;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Synchronization.SyncTask;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no instance fields of its own; getObjectsToSend is its only instance method. Each public
 * builder below creates a new scenario, fills it with newly built tasks and returns it, so callers
 * can combine several builders with appendScenario without two calls handing out the same task
 * objects.
 */
public class ICSyncScenario extends SyncScenario {

    /**
     * Main-looper handler shared by every call to createScenarioAsync; a scenario built on the
     * worker thread is passed to the callback through it, so onSuccess runs on the main thread.
     */
    private final static Handler sMainQueueHandler = new Handler(Looper.getMainLooper());

    /**
     * Selects the builder createScenarioAsync uses: FullSync maps to fullSyncScenario and
     * ShortSync to shortSyncScenario.
     */
    public enum ScenarioType {
        FullSync,
        ShortSync
    }

    /**
     * Builds the scenario on a new background thread, because the builders query DBCompany,
     * DBEmployee, UserSession and Settings while choosing tasks, and then delivers the result on
     * the main thread. Each call starts its own Thread; nothing here limits several builds running
     * at once.
     */
    public static void createScenarioAsync(final ScenarioType type, final Callback<SyncScenario> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as null so that a type not matched by either case reaches the error path
                // below instead of onSuccess.
                SyncScenario scenario = null;
                switch (type) {
                    case FullSync:
                        scenario = ICSyncScenario.fullSyncScenario();
                        break;
                    case ShortSync:
                        scenario = ICSyncScenario.shortSyncScenario();
                        break;
                }
                if (scenario == null) {
                    // The error path calls onError directly on the worker thread, while the
                    // success path below is posted to the main looper.
                    callback.onError(new Exception("Scenario not found"));
                    return;
                }

                // Logged only after a scenario exists, so the error path above produces no
                // creation log line.
                LogManager.log("Creating %s scenario...", type.name());

                // Copied into a final local because the anonymous Runnable posted below can only
                // capture effectively final variables, and scenario is reassigned inside the
                // switch.
                final SyncScenario finalSyncScenario = scenario;
                sMainQueueHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(finalSyncScenario);
                    }
                });
            }
        }).start();
    }

    /**
     * Collects the entities waiting for upload across the put tasks of this scenario, in task
     * order, by asking each StandardPutTask for its own pending list and concatenating them. Tasks
     * of any other type add nothing, and the result is an empty list when the scenario holds no
     * StandardPutTask.
     */
    public List<SyncableEntity> getObjectsToSend() {
        List<SyncableEntity> result = new ArrayList<>();
        for (WebTask task : getTasks()) {
            if (!(task instanceof StandardPutTask)) continue;
            StandardPutTask putTask = (StandardPutTask) task;
            result.addAll(putTask.getObjectsToSend());
        }
        return result;
    }

    /**
     * True only for QuickServiceRestaurant and FullServiceRestaurant. The restaurant-only
     * downloads and uploads below (order types, menus, production items, modifiers, void reasons
     * and reports) and the tasks reserved for other business types (product attributes, cash
     * machine transactions) all switch on this check.
     */
    private static boolean isRestaurant(DBCompany.BusinessType businessType) {
        return businessType == DBCompany.BusinessType.QuickServiceRestaurant
                || businessType == DBCompany.BusinessType.FullServiceRestaurant;
    }

    //==============================================================================================
    // Full sync
    //==============================================================================================
    public static ICSyncScenario fullSyncScenario() {
        // Full sync order: the system tasks (maintenance cleanup, device validation,
        // conversations, device operations) come first, then the configuration-specific tasks,
        // then the global version read; the optional failing test task is appended last, after
        // every real task has been queued.
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.appendScenario(ICSyncScenario.systemSyncScenario());
        scenario.appendScenario(ICSyncScenario.flavorSpecificFullSyncScenario());
        scenario.appendScenario(ICSyncScenario.globalVersionSyncScenario());
        appendFakeScenario(scenario);
        return scenario;
    }

    /**
     * Chooses the full-sync content from the app configuration. The register configuration returns
     * at once with its staged layout, so none of the checks below apply to it. For other
     * configurations each flag is checked on its own and can add its part, for example the
     * selfCheckout config appends customers, products, menus and orders after whatever the earlier
     * checks added.
     */
    private static ICSyncScenario flavorSpecificFullSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        if (Settings.isRegisterAppConfig()) {
            return composeRegisterFullSync(scenario);
        }

        if (Settings.isCheckoutCapableAppConfig() || Settings.isAppConfig("walkin")) {
            // Checkout-capable configurations and the walkin config get the shared reference
            // tables (countries, states, currencies, denominations) first.
            scenario.appendScenario(staticSyncScenario());
        }

        // Display configurations get only the locations and partners tasks; every other
        // configuration gets the complete company settings, whose first branch already starts with
        // those same locations and partners tasks.
        if (Settings.isDisplayAppConfig()) {
            scenario.appendScenario(locationsAndPartnersSyncScenario());
        } else {
            scenario.appendScenario(companySyncScenario());
        }

        // Customer display configurations add discounts and memorable settings on top of the
        // company or location data above.
        if (Settings.isCustomerDisplayAppConfig()) {
            scenario.appendScenario(customerDisplaySyncScenario());
        }

        if (Settings.isAppConfig("selfCheckout")) {
            scenario.appendScenario(customerSyncScenario());
            scenario.appendScenario(productSyncScenario());
            scenario.appendScenario(ICSyncScenario.menuSyncScenario());
            // Passing null means nothing extra runs after the products refresh inside the order
            // scenario.
            scenario.appendScenario(ICSyncScenario.orderSyncScenario(null));
        }

        // Delivery appends the reference tables itself and then downloads delivery orders.
        if (Settings.isAppConfig("delivery")) {
            scenario.appendScenario(staticSyncScenario());
            scenario.appendScenario(deliverySyncScenario());
        }
        return scenario;
    }

    /**
     * Lays out the register full sync as three stages: settings, data, and an untitled tail. Each
     * stage is a list of branches; composeRegisterFullSync decides whether a stage's branches
     * become one parallel group or are flattened in list order. Tasks inside one branch always
     * keep their sequence, and the tail holds the tasks that are queued after the whole data
     * stage.
     */
    private static List<SyncStage> registerFullSyncStages() {
        List<ICSyncScenario> settingsBranches = new ArrayList<>();
        // The settings stage has five branches: the static reference tables plus the four company
        // branches (location settings, device settings, payments, reference data).
        settingsBranches.add(staticSyncScenario());
        settingsBranches.addAll(companySyncScenarioBranches());

        // Customers, conversations, notes, orders and bookings share one branch, so their relative
        // order is kept even when the stage runs in parallel; for example the customer upload from
        // customerSyncScenario stays ahead of the order uploads.
        ICSyncScenario customersAndSalesBranch = new ICSyncScenario();
        customersAndSalesBranch.appendScenario(customerSyncScenario());
        customersAndSalesBranch.appendScenario(conversationSyncScenario());
        customersAndSalesBranch.appendScenario(notesSyncScenario());
        // false leaves out the order scenario's own products download; products come from
        // productsBranch in this stage and from the first tail task.
        customersAndSalesBranch.appendScenario(ICSyncScenario.orderSyncScenario(null, false));
        customersAndSalesBranch.appendScenario(bookingSyncScenario());

        // Depends on productSyncScenarioBranches returning exactly products first and catalog
        // details second. The menu tasks join the catalog details branch; for non-restaurants
        // menuSyncScenario adds nothing, so that branch keeps only its catalog tasks.
        List<ICSyncScenario> catalogBranches = productSyncScenarioBranches();
        ICSyncScenario productsBranch = catalogBranches.get(0);
        ICSyncScenario catalogDetailsBranch = catalogBranches.get(1);
        catalogDetailsBranch.appendScenario(menuSyncScenario());

        ICSyncScenario miscBranch = new ICSyncScenario();
        // Message templates and waivers form their own small branch, which never has fewer than
        // the three downloads it adds here.
        miscBranch.appendScenario(messageTemplatesSyncScenario());
        miscBranch.appendScenario(waiversSyncScenario());

        List<ICSyncScenario> dataBranches = new ArrayList<>();
        dataBranches.add(customersAndSalesBranch);
        dataBranches.add(productsBranch);
        dataBranches.add(catalogDetailsBranch);
        dataBranches.add(miscBranch);

        // The tail is queued after the data stage: another products download, then missing
        // customers and missing products, and for full-service restaurants the room, section and
        // table sync.
        ICSyncScenario tailBranch = new ICSyncScenario();
        tailBranch.addTask(new GetProductsTask("v1/catalog/products", getStandardParams(), DBProductService.class));
        tailBranch.appendScenario(missingCustomersSyncScenario(null, null));
        tailBranch.appendScenario(missingProductsSyncScenario());
        // An exact match, so quick-service restaurants get no room, section and table sync here
        // even though isRestaurant includes them.
        if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
            tailBranch.appendScenario(restaurantSyncScenario());
        }

        // The tail stage has a null group name, which composeRegisterFullSync never turns into a
        // parallel group, so its tasks are always added one by one.
        return Arrays.asList(
            new SyncStage(LocalizationManager.getString(R.string.sync_group_settings), settingsBranches),
            new SyncStage(LocalizationManager.getString(R.string.sync_group_data), dataBranches),
            new SyncStage(null, Collections.singletonList(tailBranch))
        );
    }

    /**
     * Turns the stages into tasks on the given scenario and returns it. Parallelism needs both the
     * setting and that StandardGetTask has not disabled parallel runs for this session; the flag
     * is read once before the loop, so every stage follows the same choice even if the session
     * state changes while stages are added.
     */
    private static ICSyncScenario composeRegisterFullSync(ICSyncScenario scenario) {
        boolean parallel = Settings.isParallelSyncEnabled() && !StandardGetTask.isParallelDisabledForSession();

        for (SyncStage stage : registerFullSyncStages()) {
            List<List<WebTask>> branches = new ArrayList<>();
            for (ICSyncScenario branch : stage.branches) {
                // Branches with no tasks are dropped before counting, so a stage left with a
                // single non-empty branch is not wrapped in a group.
                if (branch.getTasks().isEmpty()) continue;
                branches.add(branch.getTasks());
            }

            // A stage becomes one ParallelGroupTask only if parallelism is on, the stage has a
            // name and more than one non-empty branch remains. Example: with parallelism on, the
            // settings stage keeps all five branches (each always holds tasks) and becomes a
            // single group; with it off, its tasks are added branch by branch in list order,
            // reference tables first.
            if (parallel && stage.groupName != null && branches.size() > 1) {
                scenario.addTask(new ParallelGroupTask(stage.groupName, branches));
            } else {
                for (List<WebTask> branch : branches) {
                    for (WebTask task : branch) {
                        scenario.addTask(task);
                    }
                }
            }
        }
        return scenario;
    }

    /**
     * Maintenance cleanup is queued first. Reseller logins skip device validation. Conversations
     * follow, which can be an empty scenario for users without the conversation permission, then
     * device operations.
     */
    private static ICSyncScenario systemSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.appendScenario(ICSyncScenario.maintenanceScenario());
        if (!UserSession.getInstance().isResellerLogin()) {
            scenario.appendScenario(ICSyncScenario.deviceInfoSyncScenario());
        }
        scenario.appendScenario(conversationSyncScenario());
        scenario.appendScenario(ICSyncScenario.deviceOperationsSyncScenario());
        return scenario;
    }

    /**
     * With syncSales the full order upload is used, which itself begins with the cash register put
     * and get; otherwise only the cash register put and get are queued. The optional completion is
     * attached to a trailing Prepare task and runs after that task reports finish; it does not run
     * when that task fails.
     */
    public static ICSyncScenario cashRegisterDataSyncScenario(boolean syncSales, final Runnable completion) {
        ICSyncScenario scenario = new ICSyncScenario();
        if (syncSales) {
            scenario.appendScenario(ICSyncScenario.orderSyncScenario(null));
        } else {
            scenario.appendScenario(ICSyncScenario.cashRegistersSyncScenario());
        }

        if (completion != null) {
            // super.notifyListenerOfFinish runs before completion, so the sync listener hears of
            // the finish first.
            CashRegisterTask task = new CashRegisterTask(CashRegisterTask.Operation.Prepare, ICSyncScenario.getStandardParams()) {
                @Override
                protected void notifyListenerOfFinish() {
                    super.notifyListenerOfFinish();
                    completion.run();
                }
            };
            scenario.addTask(task);
        }
        return scenario;
    }

    /**
     * Returns a new mutable map on every call holding page 0. Callers add their own keys to it
     * (dates, type, includeEcommerceImages), so each builder takes its own map rather than sharing
     * one across builders.
     */
    public static Map<String, Object> getStandardParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", 0);

        return params;
    }

    /**
     * Device validation with no callback.
     */
    public static ICSyncScenario deviceInfoSyncScenario() {
        return deviceInfoSyncScenario(null);
    }

    /**
     * Wraps ValidateDeviceTask so an optional callback learns the outcome: onSuccess(null) after a
     * finish, onError with the same exception after a failure. In both hooks the super call runs
     * first, keeping the sync listener's notification ahead of the callback; a null callback just
     * skips that step.
     */
    public static ICSyncScenario deviceInfoSyncScenario(final Callback<Object> callback) {
        ICSyncScenario scenario = new ICSyncScenario();

        SyncTask syncTask = new ValidateDeviceTask() {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            protected void notifyListenerOfError(Exception e) {
                super.notifyListenerOfError(e);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        };
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * One device operations download with standard params.
     */
    public static ICSyncScenario deviceOperationsSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new DeviceOperationGetTask(getStandardParams()));
        return scenario;
    }

    /**
     * Downloads the shared reference tables: countries, states or provinces, currencies and
     * currency denominations. The four tasks share one params map.
     */
    public static ICSyncScenario staticSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask;
        DBCompany.getCurrentBusinessType();
        String countriesUrl = "common/countries";
        syncTask = new StandardGetTask(countriesUrl, params, DBCountry.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("common/stateProvinces", params, DBStateProvince.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("common/currencies", params, DBCurrency.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("common/currency/denominations", params, DBCurrencyDenomination.class);
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * Uploads local location changes first, then downloads locations and employee locations, then
     * partners, so local location edits are sent before fresh location data comes down.
     */
    private static ICSyncScenario locationsAndPartnersSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        Map<String, Object> params = ICSyncScenario.getStandardParams();
        SyncTask syncTask = new StandardPutTask("v2/locations", DBCompany.class);
        scenario.addTask(syncTask);
        scenario.appendScenario(locationsGetScenario());

        syncTask = new StandardGetTask("location/partners", params, DBPartner.class) {
            @Override
            protected void onReceivedJsonDidProcess(JSONObject result) {
                super.onReceivedJsonDidProcess(result);
                // Acts when the response carried partners, or when no partner info is stored yet
                // even if the response was empty. Example: zero objects received while partner
                // info already exists skips the block, leaving the cached partner and the
                // completion flag as they were.
                if (getObjectsReceivedCount() > 0 || !DBPartner.isInfoAvailable()) {
                    // Marks the partner request as completed and drops the cached current partner,
                    // so the next read loads the newly stored rows, before the update check
                    // starts.
                    Settings.putBool("PARTNER_INFO_REQUEST_COMPLETED_KEY", true);
                    DBPartner.clearCurrentPartnerCache();
                    UpdateHelper.checkForUpdates();
                }
            }
        };
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * Appends the four company branches in their list order into one sequential scenario; used by
     * every configuration except the staged register layout.
     */
    private static ICSyncScenario companySyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        for (ICSyncScenario branch : companySyncScenarioBranches()) {
            scenario.appendScenario(branch);
        }

        return scenario;
    }

    /**
     * Returns four branches in a fixed order: location settings, device settings, payments and
     * reference data. The register layout runs them as parallel siblings, so a task that needs
     * another task's result must sit in the same branch; the sequential path appends them in this
     * same order. All tasks built here share one params map.
     */
    private static List<ICSyncScenario> companySyncScenarioBranches() {
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
        Map<String, Object> params = ICSyncScenario.getStandardParams();

        // The location branch starts from the locations-and-partners scenario, so the location
        // put, location downloads and partner check belong to the settings stage.
        ICSyncScenario locationSettingsBranch = locationsAndPartnersSyncScenario();
        SyncTask syncTask;
        syncTask = new StandardGetTask("location/hours", params, DBCompanyHour.class);
        locationSettingsBranch.addTask(syncTask);
        locationSettingsBranch.addTask(new StandardGetTask("location/holidays", params, DBCompanyHoliday.class));
        locationSettingsBranch.addTask(new StandardGetTask("memorable/settings", params, DBMemorableSettings.class));
        locationSettingsBranch.addTask(new StandardGetTask("v5/locations/receiptdesigner/settings", params, DBReceiptDesignerSettings.class));

        // Clears the custom icon cache once the downloaded icons are processed, so icons are
        // looked up again from the stored rows.
        locationSettingsBranch.addTask(new StandardGetTask("v1/location/customIcon", params, DBCustomIcon.class) {
            @Override
            protected void onEntitiesProcessed() {
                DBCustomIcon.clearCache();
            }
        });

        syncTask = new StandardGetTask("v1/common/loyaltyprograms", params, DBLoyaltyProgram.class);
        locationSettingsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("common/creditloanprograms", params, DBCreditLoanProgram.class);
        locationSettingsBranch.addTask(syncTask);

        // Order types are downloaded for restaurants only.
        if (isRestaurant(businessType)) {
            syncTask = new StandardGetTask("common/orderTypes", params, DBOrderType.class);
            locationSettingsBranch.addTask(syncTask);
        }

        ICSyncScenario deviceSettingsBranch = new ICSyncScenario();

        syncTask = new StandardGetTask("location/tipSettings", params, DBTipSettings.class);
        deviceSettingsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("location/selfcheckouts", params, DBSelfCheckout.class);
        deviceSettingsBranch.addTask(syncTask);
        // Kiosk devices are downloaded only on the selfCheckout app config, and walk-in settings
        // below only for Service businesses.
        if (Settings.isAppConfig("selfCheckout")) {
            syncTask = new StandardGetTask("location/selfcheckout/devices", params, DBKioskDevice.class);
            deviceSettingsBranch.addTask(syncTask);
        }

        if (businessType == DBCompany.BusinessType.Service) {
            syncTask = new StandardGetTask("location/walkin", params, DBWalkIn.class);
            deviceSettingsBranch.addTask(syncTask);
        }

        syncTask = new StandardGetTask("v1/location/poledisplays", params, DBCustomerDisplay.class);
        deviceSettingsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("location/kitchendisplays", params, DBKitchenDisplay.class);
        deviceSettingsBranch.addTask(syncTask);

        syncTask = new FormCustomizationSettingsGetTask(params);
        deviceSettingsBranch.addTask(syncTask);

        ICSyncScenario paymentsBranch = new ICSyncScenario();

        // After custom payment methods are processed, the cached current list is invalidated so
        // the next read rebuilds it from the new rows.
        syncTask = new StandardGetTask("location/payments/custom", params, DBCustomPaymentMethod.class) {
            @Override
            protected void onEntitiesProcessed() {
                super.onEntitiesProcessed();
                DBCustomPaymentMethod.invalidateCurrentList();
            }
        };
        paymentsBranch.addTask(syncTask);

        // Uses the constructor taking an int first, with 1, and overrides shouldAppendParamsInUrl
        // to return true for this task only.
        syncTask = new StandardGetTask(1, "locations/payments/settings", params, DBPaymentSettings.class) {
            @Override
            protected boolean shouldAppendParamsInUrl() {
                return true;
            }
        };
        paymentsBranch.addTask(syncTask);

        // Pin pad devices are pushed before they are pulled, so local additions reach the server
        // before the device list is downloaded.
        syncTask = new StandardPutTask("pos/pushpinpaddevices", DBPinPadDevice.class);
        paymentsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("pos/pinpaddevices", params, DBPinPadDevice.class);
        paymentsBranch.addTask(syncTask);

        ICSyncScenario referenceDataBranch = new ICSyncScenario();
        syncTask = new StandardGetTask("customer/customertypes", params, DBCustomerType.class);
        referenceDataBranch.addTask(syncTask);

        syncTask = new StandardGetTask("v1/customers/questions", params, DBQuestionnaireQuestion.class);
        referenceDataBranch.addTask(syncTask);

        syncTask = new StandardGetTask("customers/questionAnswers", params, DBQuestionnaireQuestionAnswer.class);
        referenceDataBranch.addTask(syncTask);

        syncTask = new StandardGetTask("location/returnDispositions", params, DBReturnDisposition.class);
        referenceDataBranch.addTask(syncTask);

        syncTask = new StandardGetTask("location/returnReasons", params, DBReturnReason.class);
        referenceDataBranch.addTask(syncTask);

        // Stock units are uploaded and then downloaded; the download also moves booking logs from
        // the old subtype ids onto the matching named units (see stockUnitGetSyncScenario).
        referenceDataBranch.appendScenario(stockUnitPutSyncScenario());
        referenceDataBranch.appendScenario(stockUnitGetSyncScenario(params));

        referenceDataBranch.addTask(new GetAstroProductCodeTask());

        return Arrays.asList(locationSettingsBranch, deviceSettingsBranch, paymentsBranch, referenceDataBranch);
    }

    /**
     * Returns an empty scenario when the user has mapped permissions but lacks permission 374; a
     * user with no mapped permissions is not filtered here. Otherwise downloads conversations from
     * the last 30 days, then runs the missing-customers step.
     */
    public static ICSyncScenario conversationSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        if (DBEmployee.hasMappedPermissionsForCurrentUser() && !DBEmployee.hasPermissionForCurrentUser(374)) {
            return scenario;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("limitDays", 30);

        // Uses the int-first constructor with 1 and its own params map, so no page key is set for
        // this request.
        SyncTask syncTask = new ConversationTask(1, "v1/common/conversations", params, DBConversation.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                // Runs on finish only, so a failed conversation download leaves the stored
                // MESSAGES_ALLOWED value and the listeners of CONVERSATION_DID_SYNC untouched.
                Settings.putBool("MESSAGES_ALLOWED", allowSendSms);

                Intent intent = new Intent("CONVERSATION_DID_SYNC");
                BroadcastManager.sendBroadcast(intent);
            }
        };
        scenario.addTask(syncTask);
        scenario.appendScenario(missingCustomersSyncScenario(null, null));

        return scenario;
    }

    /**
     * One message templates download with standard params.
     */
    public static ICSyncScenario messageTemplatesSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        Map<String, Object> params = ICSyncScenario.getStandardParams();
        scenario.addTask(new StandardGetTask("v1/messageTemplates", params, DBMessageTemplates.class));
        return scenario;
    }

    public static ICSyncScenario membershipsSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new MembershipsSyncTask(getStandardParams()));
        return scenario;
    }

    public static ICSyncScenario customerNotesSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new CustomerNotesSyncTask(getStandardParams()));
        return scenario;
    }

    /** Customers
     */
    public static ICSyncScenario customerSyncScenario() {
        // Order matters: customer groups come down, then local customers, external mappings, notes
        // and addresses go up before the full customers download and the card token upload.
        // Employees follow the same put-then-get pattern, then schedules, goals, customer icons
        // and addresses, access permission maps, time clock data and customer notes.
        ICSyncScenario scenario = new ICSyncScenario();
        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask;
        syncTask = new StandardGetTask("v1/customer/groups", params, DBGroup.class);
        scenario.addTask(syncTask);

        scenario.addTask(new CustomersPutTask());

        syncTask = new ExternalMappingsPutTask(5);
        scenario.addTask(syncTask);

        scenario.addTask(new StandardPutTask("v1/customer/notes", DBCustomerNote.class));

        scenario.addTask(new StandardPutTask("customer/addresses", DBCustomerAddress.class));

        // The customers download comes after every customer-related upload above, so it returns
        // the server state including those uploads.
        scenario.addTask(new CustomersSyncTask(params));
        scenario.appendScenario(creditCardTokensSyncScenario());

        syncTask = new StandardPutTask("employees", DBEmployee.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("employees", params, DBEmployee.class) {
            @Override
            protected List<? extends SyncableEntity> processEntitiesFromArray(JSONArray objectsArray) throws JSONException, IllegalAccessException, ParseException, InstantiationException {
                // Converts the processed list to DBEmployee so the changed-property check below
                // can run; an empty batch is returned at once without the check.
                List<DBEmployee> processedEmployees = ListHelper.convert(DBEmployee.class, super.processEntitiesFromArray(objectsArray));
                if (processedEmployees.isEmpty()) {
                    return processedEmployees;
                }

                for (DBEmployee employee : processedEmployees) {
                    // One employee whose access permission changed is enough: the stored version
                    // for the access permission maps is reset once and the loop stops. The maps
                    // download queued later in this scenario therefore starts from the reset
                    // version.
                    if (employee.hasPropertyValueChanged("accessPermissionId")) {
                        DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);
                        break;
                    }
                }
                return processedEmployees;
            }

            @Override
            protected void onEntitiesProcessed() {
                super.onEntitiesProcessed();

                DBEmployee currentUser = DBEmployee.getCurrentUser();
                // A current user that this download marked deleted triggers the forced logout
                // broadcast. The salesperson cache is cleared whether or not that happens, so it
                // is rebuilt from the new employee rows.
                if (currentUser != null && currentUser.isDeleted) {
                    BroadcastManager.sendBroadcast(new Intent("FORCE_LOGOUT_REQUESTED"));
                }

                DBEmployee.clearSalesPersonsCache();
            }
        };
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("v1/employee/schedules", params, DBEmployeeSchedule.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("employee/goals", params, DBEmployeeGoal.class);
        scenario.addTask(syncTask);

        scenario.addTask(new CustomerCustomIconsSyncTask(getStandardParams()));
        scenario.addTask(new CustomerAddressesSyncTask(getStandardParams()));

        // Adds the permission maps download only when the scenario does not already hold one, so
        // it is queued once and after the employee download that may have reset its version.
        if (!ListHelper.contains(scenario.getTasks(), (item) -> item instanceof AccessPermissionMapsGetTask)) {
            scenario.addTask(new AccessPermissionMapsGetTask());
        }

        scenario.appendScenario(timeClockSyncScenario());
        scenario.appendScenario(customerNotesSyncScenario());

        return scenario;
    }

    /**
     * Uploads stored credit card tokens; appended right after the customers download and inside
     * the order upload.
     */
    public static ICSyncScenario creditCardTokensSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new CreditCardTokenPutTask());

        return scenario;
    }

    public static ICSyncScenario uploadMembershipActivationSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new StandardPutTask("pos/memberships", DBMembershipActivation.class));

        return scenario;
    }

    /**
     * Uploads customer icon assignments and then clears the custom icon cache so icons are looked
     * up again.
     */
    public static ICSyncScenario customerCustomIconsSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        StandardPutTask task = new StandardPutTask("customer/icons", DBCustomerCustomIcon.class) {
            @Override
            protected void onEntitiesProcessed() {
                DBCustomIcon.clearCache();
            }
        };
        scenario.addTask(task);

        return scenario;
    }

    public static ICSyncScenario timeClockSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask;

        syncTask = new StandardGetTask("/employee/timeclockSettings", params, DBTimeClockSettings.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("/employee/timeclocktypes", params, DBTimeClockDepartment.class);
        scenario.addTask(syncTask);

        syncTask = new StandardPutTask("employee/timeclocks", DBTimeClock.class);
        scenario.addTask(syncTask);

        // Time clocks go up first, then the last two weeks come down: addDateRangeParams with -2
        // sets startDate to the beginning of the day two weeks back and endDate to the end of
        // today.
        syncTask = new StandardGetTask("v2/employee/timeclocks", addDateRangeParams(params, -2), DBTimeClock.class);
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * Writes startDate and endDate into params and returns that same map, creating one when params
     * is null. weeks is added to now, so a negative count reaches into the past; the start is
     * moved to the beginning of that day and the end to the end of today. Example: weeks = -2 on a
     * Wednesday gives the beginning of the Wednesday two weeks earlier through the end of this
     * Wednesday. Both dates use the entity send formatter.
     */
    public static Map<String, Object> addDateRangeParams(Map<String, Object> params, int weeks) {
        if (params == null) {
            params = new HashMap<>();
        }
        Date now = DateUtil.now();
        Date startDate = DateUtil.beginningOfDay(DateUtil.addWeeksToDate(now, weeks));
        Date endDate = DateUtil.endOfDay(now);
        String startDateString = SyncableEntity.getSendDateFormatter().format(startDate);
        String endDateString = SyncableEntity.getSendDateFormatter().format(endDate);
        params.put("startDate", startDateString);
        params.put("endDate", endDateString);
        return params;
    }

    /**
     * Downloads note types, then uploads local customer notes.
     */
    public static ICSyncScenario notesSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask;
        syncTask = new StandardGetTask("customer/notetypes", params, DBCustomerNoteType.class);
        scenario.addTask(syncTask);

        syncTask = new StandardPutTask("v1/customer/notes", DBCustomerNote.class);
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * Always starts with the regular notes sync. For a valid customer it also downloads the notes
     * of the whole family. The family is keyed by the parent customer when there is one, and by
     * the customer's own id otherwise.
     */
    public static ICSyncScenario notesSpecialSyncScenario(final DBCustomer customer) {
        ICSyncScenario scenario = ICSyncScenario.notesSyncScenario();

        // An invalid customer gets only the regular notes sync, with no family download.
        if (!DBCustomer.isValidCustomer(customer)) {
            return scenario;
        }

        Map<String, Object> getParams = new HashMap<>();
        // Example: a customer with id 40 and parentCustomerId 12 sends parentId 12; a customer
        // with id 40 and no parent sends 40, so every member of a family asks for the same set of
        // notes.
        getParams.put("parentId", customer.hasParent() ? customer.parentCustomerId : customer.id);

        SyncTask syncTask;
        syncTask = new SpecialGetTask("customer/notes/family", getParams, DBCustomerNote.class) {
            @Override
            public void notifyListenerOfFinish() {
                // After finish, listeners for DBCustomerNote changes are told that notes were
                // reloaded.
                super.notifyListenerOfFinish();
                IntentBuilder.dataDidChange(DBCustomerNote.class).broadcast();
            }

            @Override
            protected void onEntitiesProcessed() {
                super.onEntitiesProcessed();

                // Collects the customer id of each processed note, skipping non-note entities and
                // null ids, and evicts those customers' contact display details from the cache so
                // they are built again with the new notes. An id appears once per note, so repeats
                // are possible.
                List<Integer> ids = new ArrayList<>();
                for (SyncableEntity entity : getProcessedEntities()) {
                    if (!(entity instanceof DBCustomerNote)) continue;
                    DBCustomerNote note = (DBCustomerNote) entity;
                    Integer id = note.customerId;
                    if (id == null) continue;
                    ids.add(id);
                }

                DBCustomer.ContactDisplayDetails.removeFromCache(ids);
            }
        };
        scenario.addTask(syncTask);

        return scenario;
    }

    //==============================================================================================
    // Product
    //==============================================================================================
    public static ICSyncScenario productSyncScenario() {
        // Appends the products branch and then the catalog details branch, the same tasks the
        // register layout runs as two separate branches of its data stage.
        ICSyncScenario scenario = new ICSyncScenario();
        for (ICSyncScenario branch : productSyncScenarioBranches()) {
            scenario.appendScenario(branch);
        }
        return scenario;
    }

    /**
     * Returns exactly two branches, products first and catalog details second;
     * registerFullSyncStages reads them by index 0 and 1, so this order must be kept. Both
     * branches share one params map.
     */
    private static List<ICSyncScenario> productSyncScenarioBranches() {
        ICSyncScenario productsBranch = new ICSyncScenario();

        Map<String, Object> params = ICSyncScenario.getStandardParams();
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        DBCompany currentCompany = DBCompany.currentCompany();
        // When self ordering is enabled, includeEcommerceImages goes into the shared params map,
        // so every task below built with params receives the flag, not only the products download.
        if (currentCompany != null && currentCompany.isSelfOrderingEnabled()) {
            params.put("includeEcommerceImages", true);
        }

        SyncTask syncTask;

        // Tax categories, taxes and categories are downloaded ahead of the product upload and
        // download in this branch.
        syncTask = new StandardGetTask("taxcategories", params, DBTaxCategory.class);
        productsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("taxes", params, DBTax.class);
        productsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/categories", params, DBCategory.class);
        productsBranch.addTask(syncTask);

        syncTask = new AdvertisementsGetTask("v1/location/advertisements", params, DBAdvertisements.class);
        productsBranch.addTask(syncTask);

        // Products added or edited on this device (ProductAddPopupFragment) go up before the download.
        syncTask = new StandardPutTask("v1/catalog/products", DBProductService.class);
        productsBranch.addTask(syncTask);

        syncTask = new GetProductsTask("v1/catalog/products", params, DBProductService.class);
        productsBranch.addTask(syncTask);

        ICSyncScenario catalogDetailsBranch = new ICSyncScenario();

        syncTask = new StandardGetTask("catalog/product/related", params, DBRelatedProduct.class);
        catalogDetailsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/kitproductitems", params, DBKitProductItem.class);
        catalogDetailsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/brands", params, DBBrand.class);
        catalogDetailsBranch.addTask(syncTask);

        // Vendors get a copy of params with companyId added, so that key stays out of the shared
        // map used by the other tasks.
        Map<String, Object> vendorParams = new HashMap<>(params);
        vendorParams.put("companyId", UserSession.getInstance().getCurrentCompanyId());

        syncTask = new StandardGetTask("catalog/vendors", vendorParams, DBVendor.class);
        catalogDetailsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/glcodes", params, DBGLCode.class);
        catalogDetailsBranch.addTask(syncTask);

        // Exactly one of the next two blocks applies: non-restaurant businesses get product
        // attributes and their maps, restaurants get production items with their product and
        // modifier maps.
        if (!isRestaurant(businessType)) {
            syncTask = new StandardGetTask("catalog/productattributes", params, DBProductAttributes.class);
            catalogDetailsBranch.addTask(syncTask);

            syncTask = new StandardGetTask("catalog/productattributemaps", params, DBProductAttributesMap.class);
            catalogDetailsBranch.addTask(syncTask);
        }

        if (isRestaurant(businessType)) {
            syncTask = new StandardGetTask("catalog/productionItems", params, DBProductionItem.class);
            catalogDetailsBranch.addTask(syncTask);

            syncTask = new StandardGetTask("catalog/productionItems/productionItemProductMaps", params, DBProductionItemProductMap.class);
            catalogDetailsBranch.addTask(syncTask);

            syncTask = new StandardGetTask("catalog/productionItems/productionItemModifierMaps", params, DBProductionItemModifierMap.class);
            catalogDetailsBranch.addTask(syncTask);
        }

        // Product tax maps, addons and the discount downloads follow the attribute or production
        // item tasks in this branch.
        syncTask = new StandardGetTask("catalog/product/taxes", params, DBProductTaxCategoryMap.class);
        catalogDetailsBranch.addTask(syncTask);

        catalogDetailsBranch.addTask(new StandardGetTask("catalog/product/addons", params, DBProductAddon.class));

        syncTask = new DiscountsGetTask(params);
        catalogDetailsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("pos/discount/timeRanges", params, DBDiscountTimeRange.class);
        catalogDetailsBranch.addTask(syncTask);

        syncTask = new StandardGetTask("pos/discount/products", params, DBDiscountAppliedToProductService.class);
        catalogDetailsBranch.addTask(syncTask);

        // Broadcasts PRODUCT_SYNC_SCENARIO_DID_FINISH when the discount categories download
        // finishes; this is not the branch's last task, since the discount brands download is
        // queued after it.
        syncTask = new StandardGetTask("pos/discount/categories", params, DBDiscountAppliedToCategories.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                BroadcastManager.sendBroadcast(new Intent("PRODUCT_SYNC_SCENARIO_DID_FINISH"));
            }
        };
        catalogDetailsBranch.addTask(syncTask);

        catalogDetailsBranch.addTask(new StandardGetTask("pos/discount/brands", params, DBDiscountBrands.class));

        return Arrays.asList(productsBranch, catalogDetailsBranch);
    }

    /**
     * Restaurants only; other business types get an empty scenario. Otherwise thirteen menu
     * downloads are queued, modifier options first and ingredient maps last, all sharing one
     * params map.
     */
    public static ICSyncScenario menuSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        if (!isRestaurant(businessType)) {
            return scenario;
        }

        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask;

        syncTask = new StandardGetTask("catalog/menu/modifier/options", params, DBMenuModifierOption.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menus", params, DBMenu.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/products", params, DBMenuProduct.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/product/related", params, DBMenuRelatedProduct.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/meal/menus", params, DBMealMenu.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/modifiers", params, DBMenuModifier.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/modifier/sets", params, DBMenuModifierSet.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/modifier/setMaps", params, DBMenuModifierSetMap.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/modifier/productMaps", params, DBMenuModifierProductMap.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/modifier/categoryMaps", params, DBMenuModifierCategoryMap.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/item/modifier/maps", params, DBMenuModifierItemMap.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/ingredients", params, DBIngredient.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/menu/modifier/ingredientMaps", params, DBMenuModifierIngredientMap.class);
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * Downloads discounts and memorable settings with one shared params map.
     */
    public static ICSyncScenario customerDisplaySyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask;
        syncTask = new DiscountsGetTask(params);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("memorable/settings", params, DBMemorableSettings.class);
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * The public variant always includes the products refresh, so a non-null completion runs when
     * that refresh finishes.
     */
    public static ICSyncScenario orderSyncScenario(Runnable completion) {
        return orderSyncScenario(completion, true);
    }

    /**
     * Uploads what sales produce, starting with cash registers and customers so those precede the
     * orders, then the order headers, then their children: payments, drawer entries, taxes, items,
     * modifiers, memberships, receipts, discounts, customer sales, tips and signed waivers.
     * Business type picks the extra tasks; example: FullServiceRestaurant skips cash machine
     * transactions and attribute maps and adds item modifiers, void reasons and void reports,
     * while Service adds walk-in customers.
     */
    private static ICSyncScenario orderSyncScenario(final Runnable completion, boolean includeProductsRefresh) {
        ICSyncScenario scenario = new ICSyncScenario();
        Map<String, Object> params = ICSyncScenario.getStandardParams();

        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
        SyncTask syncTask;

        // Preparing cash registers and related objects
        scenario.appendScenario(ICSyncScenario.cashRegistersSyncScenario());

        // Customers and credit card tokens go up before the order headers, which are uploaded next
        // and ahead of every child put task below.
        scenario.addTask(new CustomersPutTask());
        scenario.appendScenario(creditCardTokensSyncScenario());

        syncTask = new OrderPutTask("orders");
        scenario.addTask(syncTask);

        syncTask = new OrderChildPutTask("payments", DBPayment.class);
        scenario.addTask(syncTask);

        scenario.appendScenario(ICSyncScenario.drawerEntriesSyncScenario());

        if (!isRestaurant(businessType)) {
            scenario.addTask(new StandardPutTask("pos/cashmachine/transactions", DBCashMachineTransaction.class));
        }

        syncTask = new OrderChildPutTask("orderTaxes", DBOrderTax.class);
        scenario.addTask(syncTask);

        syncTask = new OrderChildPutTask("v1/orderItems", DBOrderItem.class);
        scenario.addTask(syncTask);

        if (isRestaurant(businessType)) {
            syncTask = new OrderAndOrderItemChildPutTask("orderItem/modifiers", DBOrderItemMenuModifier.class);
            scenario.addTask(syncTask);
        }

        syncTask = new OrderAndOrderItemChildPutTask("pos/memberships", DBMembershipActivation.class);
        scenario.addTask(syncTask);

        // Email and SMS receipt requests each have their own upload, queued between memberships
        // and order discounts.
        syncTask = new OrderReceiptPutTask("order/emails", DBOrderEmailReceipt.class);
        scenario.addTask(syncTask);

        syncTask = new OrderReceiptPutTask("order/sms", DBOrderSmsReceipt.class);
        scenario.addTask(syncTask);

        syncTask = new OrderAndOrderItemChildPutTask("orderDiscounts", DBOrderDiscount.class);
        scenario.addTask(syncTask);

        syncTask = new OrderAndOrderItemChildPutTask("customer/sales", DBCustomerSale.class);
        scenario.addTask(syncTask);

        syncTask = new TipsPutTask("tips", DBTip.class);
        scenario.addTask(syncTask);

        // Waivers signed for order items are uploaded with the sale; the booking scenarios upload
        // those signed for bookings.
        scenario.addTask(new SignedWaiverPutTask(FranposEntityType.OrderItems));

        if (!isRestaurant(businessType)) {
            syncTask = new StandardGetTask("catalog/productattributemaps", params, DBProductAttributesMap.class) {
            };
            scenario.addTask(syncTask);
        }

        if (businessType == DBCompany.BusinessType.Service) {
            syncTask = new StandardPutTask("location/walkin/customers", DBWalkInCustomer.class);
            scenario.addTask(syncTask);
        }

        // Restaurants download void reasons before uploading void reports.
        if (isRestaurant(businessType)) {
            syncTask = new StandardGetTask("common/voidReasons", params, DBVoidReason.class);
            scenario.addTask(syncTask);

            syncTask = new VoidReportPutTask("voids", DBVoidReport.class);
            scenario.addTask(syncTask);
        }

        // completion runs only from this products refresh, after super notifies the listener. With
        // includeProductsRefresh false, or when this task fails, completion never runs; the refund
        // details, memberships and special order tasks are queued after it either way.
        if (includeProductsRefresh) {
            syncTask = new GetProductsTask("v1/catalog/products", params, DBProductService.class) {
                @Override
                protected void notifyListenerOfFinish() {
                    super.notifyListenerOfFinish();

                    if (completion != null) {
                        completion.run();
                    }
                }
            };
            scenario.addTask(syncTask);
        }

        // Refund details go up after the products refresh, later than the other order child
        // uploads.
        syncTask = new OrderAndOrderItemChildPutTask("location/refundDetails", DBRefundDetails.class);
        scenario.addTask(syncTask);

        scenario.appendScenario(ICSyncScenario.membershipsSyncScenario());

        scenario.appendScenario(ICSyncScenario.specialOrderSyncScenario());

        return scenario;
    }

    /**
     * Uploads local special orders and items, downloads headers filtered by the SPECIAL_ORDER type
     * id and then all items, and finally fetches missing customers; SPECIAL_ORDER_DID_REFRESH is
     * broadcast when that missing-customers task finishes.
     */
    public static ICSyncScenario specialOrderSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        //Upload
        scenario.appendScenario(ICSyncScenario.uploadSpecialOrderSyncScenario());

        Map<String, Object> specialParams = ICSyncScenario.getStandardParams();
        specialParams.put("type", DBSpecialOrder.SpecialOrderType.SPECIAL_ORDER.getId());
        //Download
        scenario.addTask(new StandardGetTask("catalog/specialOrder", specialParams, DBSpecialOrder.class));
        // Items use their own standard params, without the type key set on the header download.
        scenario.addTask(new StandardGetTask("catalog/specialOrder/items", ICSyncScenario.getStandardParams(), DBSpecialOrderItem.class));

        final Runnable successRunnable = () -> BroadcastManager.sendBroadcast(new Intent("SPECIAL_ORDER_DID_REFRESH"));
        scenario.appendScenario(ICSyncScenario.missingCustomersSyncScenario(successRunnable, null));
        return scenario;
    }

    /**
     * Headers are uploaded before their items.
     */
    public static ICSyncScenario uploadSpecialOrderSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        StandardPutTask task = new StandardPutTask("catalog/specialOrder", DBSpecialOrder.class);
        scenario.addTask(task);

        StandardPutTask itemsTask = new StandardPutTask("catalog/specialOrder/items", DBSpecialOrderItem.class);
        scenario.addTask(itemsTask);

        return scenario;
    }

    /**
     * Uses an empty params map, so unlike most downloads no page key is set; the register upload
     * precedes the download.
     */
    public static ICSyncScenario cashRegistersSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = new HashMap<>();

        SyncTask syncTask;
        syncTask = new StandardPutTask("pos/cashregisters", DBCashRegister.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("pos/cashregister/get", params, DBCashRegister.class);
        scenario.addTask(syncTask);

        return scenario;
    }

    public static ICSyncScenario drawerEntriesSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        SyncTask syncTask = new StandardPutTask("pos/drawerentries", DBDrawerEntry.class);
        syncTask.addEnabler(new DrawerEntrySyncTaskEnabler());
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * Countries and states only: the first two downloads of staticSyncScenario without the
     * currency tables.
     */
    public static ICSyncScenario countriesSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask;
        String countriesUrl = "common/countries";
        syncTask = new StandardGetTask(countriesUrl, params, DBCountry.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("common/stateProvinces", params, DBStateProvince.class);
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * Searches orders on the server with the caller's params and imports only the rows that should
     * replace local data; the caller's event name is set on the task for its completion. When rows
     * were imported and the task is run by a SyncManager, the details scenario for those orders is
     * added to that manager.
     */
    public static ICSyncScenario ordersSearchSyncScenario(Map<String, Object> params, String onCompletionEventName) {
        ICSyncScenario ordersScenario = new ICSyncScenario();
        EntitiesSearchTask ordersTask = new EntitiesSearchTask("v1/orders/search", params, DBOrder.class) {
            @Override
            protected List<? extends SyncableEntity> processEntitiesFromArray(JSONArray objectsArray) throws JSONException, IllegalAccessException, ParseException, InstantiationException {
                // Builds a filtered copy of the response; only objects kept here reach the base
                // import.
                JSONArray unprocessedFilteredObjects = new JSONArray();

                for (int i = 0; i < objectsArray.length(); i++) {
                    JSONObject jsonObject = objectsArray.getJSONObject(i);
                    //check if json isn't empty
                    if (jsonObject.length() != 0) {
                        // optInt returns 0 when id is missing, so such an object is looked up
                        // locally as id 0.
                        int objectId = jsonObject.optInt("id");
                        SyncableEntity entity = SyncableEntity.findById(getEntityClass(), objectId);
                        // Orders not stored locally are always imported.
                        boolean isReplaceNeeded = entity == null;
                        if (entity instanceof DBOrder) {
                            DBOrder order = (DBOrder) entity;
                            boolean isOrderWithBalance = order.balance > 0;
                            boolean isOrderWithSplitPayments = order.isPaymentsSplitted;
                            boolean isForeignUnfulfilledOrder = !order.isFromCurrentCompany() && order.isUnfulfilled();

                            // A stored order is replaced only if it still has a positive balance,
                            // has split payments, or belongs to another company and is
                            // unfulfilled. Example: a local order from this company with balance 0
                            // and no split payments is dropped from the import, keeping the local
                            // copy; the same order with balance 5 is replaced.
                            isReplaceNeeded = isOrderWithBalance || isOrderWithSplitPayments || isForeignUnfulfilledOrder;
                        }

                        if (isReplaceNeeded) {
                            unprocessedFilteredObjects.put(jsonObject);
                        }
                    }
                }

                return super.processEntitiesFromArray(unprocessedFilteredObjects);
            }

            @Override
            protected void onImportedObtainedEntities(List<? extends SyncableEntity> processedEntities) {
                super.onImportedObtainedEntities(processedEntities);

                // Nothing imported means no follow-up details sync.
                if (processedEntities.size() == 0) {
                    return;
                }

                WebTask.WebTaskListener taskListener = getListener();
                // The follow-up is queued only when the listener is a SyncManager, with the ids
                // obtained by this task and no callback; under any other listener the order
                // details are not fetched.
                if (taskListener instanceof SyncManager) {
                    SyncManager currentSyncManager = (SyncManager) taskListener;
                    currentSyncManager.addSyncScenario(orderDetailsSyncScenario(getObtainedEntitiesIds(), null));
                }
            }
        };
        ordersTask.setOnCompletionEventName(onCompletionEventName);
        ordersScenario.addTask(ordersTask);
        return ordersScenario;
    }

    /**
     * Downloads the parts of the given orders: missing customers first, then items, restaurant
     * modifiers, payments, tips, discounts, external mappings and taxes, all keyed by the same
     * order id list. The taxes task is queued last and is the one that signals completion.
     */
    public static ICSyncScenario orderDetailsSyncScenario(final List<Integer> ordersIds, final Callback callback) {
        ICSyncScenario scenario = new ICSyncScenario();
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        scenario.appendScenario(missingCustomersSyncScenario(null, null));

        SyncTask task;
        Map<String, Object> params = new HashMap<>();
        params.put("orders", ordersIds);

        // Each download here uses the int-first constructor with 1 and the shared map holding the
        // order ids under orders.
        task = new SpecialGetTask(1, "orderitem/get", params, DBOrderItem.class);
        scenario.addTask(task);

        if (isRestaurant(businessType)) {
            task = new StandardGetTask(1, "orderItem/modifiers/get", params, DBOrderItemMenuModifier.class);
            scenario.addTask(task);
        }

        task = new SpecialGetTask(1, "payment/get", params, DBPayment.class) {
            @Override
            protected void onImportedObtainedEntities(List<? extends SyncableEntity> processedEntities) {
                super.onImportedObtainedEntities(processedEntities);
                // Payments broadcast a data change only when at least one payment was imported.
                if (processedEntities.isEmpty()) {
                    return;
                }
                IntentBuilder.dataDidChange(DBPayment.class).broadcast();
            }
        };
        scenario.addTask(task);

        task = new SpecialGetTask(1, "tip/get", params, DBTip.class);
        scenario.addTask(task);

        task = new SpecialGetTask(1, "orderdiscount/get", params, DBOrderDiscount.class);
        scenario.addTask(task);

        // Copies params so the external mappings request adds type 14 and ids to its own map while
        // still carrying the orders key.
        final Map<String, Object> externalMappingParams = new HashMap<>(params);
        externalMappingParams.put("type", 14);
        externalMappingParams.put("ids", ordersIds);

        task = new SpecialGetTask(1, "common/externalMappings/specific", externalMappingParams, DBExternalMapping.class);
        scenario.addTask(task);

        task = new SpecialGetTask(1, "ordertax/get", params, DBOrderTax.class) {
            @Override
            protected void notifyListenerOfFinish() {
                // On finish of the last task, reload state for these orders is reset,
                // SEARCHED_ORDER_DETAILS_DID_SYNC is broadcast and the optional callback gets
                // onSuccess(null); none of this happens when the taxes download fails.
                super.notifyListenerOfFinish();

                OrderReloadingHelper.reset(ordersIds);

                Intent intent = new Intent("SEARCHED_ORDER_DETAILS_DID_SYNC");
                BroadcastManager.sendBroadcast(intent);

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        };
        scenario.addTask(task);

        return scenario;
    }

    /**
     * Lighter variant: downloads missing products first, then only the order items of the given
     * orders, and reports success to the optional callback when the items task finishes.
     */
    public static ICSyncScenario orderItemsSyncScenario(final List<Integer> ordersIds, final Callback<Object> callback) {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new MissingProductsTask(null));

        Map<String, Object> params = new HashMap<>();
        params.put("orders", ordersIds);

        SyncTask task = new SpecialGetTask(1, "orderitem/get", params, DBOrderItem.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        };
        scenario.addTask(task);

        return scenario;
    }

    /**
     * Builds the configuration's full-sync scenario and keeps only its EntitiesPutTask entries, in
     * their original order, giving an upload-only pass. The system, global version and test tasks
     * are absent because flavorSpecificFullSyncScenario is used rather than fullSyncScenario.
     */
    public static ICSyncScenario fullUploadSyncScenario() {
        ICSyncScenario fullSyncScenario = flavorSpecificFullSyncScenario();
        ICSyncScenario scenario = new ICSyncScenario();
        for (WebTask task : fullSyncScenario.getTasks()) {
            if (!(task instanceof EntitiesPutTask)) {
                continue;
            }
            scenario.addTask(task);
        }

        return scenario;
    }

    /**
     * Empty unless a company exists and has booking or boarding enabled. Otherwise reference data
     * comes down first, booking headers go up then down, bookings, signed waivers and audit logs
     * go up, and then bookings come down, followed by customer answers, addons, boarding
     * components, pet health data, status colors and missing notes.
     */
    public static ICSyncScenario bookingSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        DBCompany company = DBCompany.currentCompany();
        if (company == null || (!company.bookingEnabled && !DBCompany.isBoardingEnabled())) {
            return scenario;
        }

        Map<String, Object> params = ICSyncScenario.getStandardParams();

        scenario.addTask(new StandardGetTask("employee/schedules", params, DBEmployeeSchedule.class));
        scenario.addTask(new StandardGetTask("employee/groups", params, DBBookingGroupEmployeeMap.class));
        scenario.addTask(new StandardGetTask("employee/services", params, DBEmployeeService.class));
        scenario.addTask(new StandardGetTask("booking/retentionTypes", params, DBBookingRetentionType.class));
        scenario.addTask(new StandardGetTask("booking/groups", params, DBBookingGroups.class));
        scenario.addTask(new StandardGetTask("booking/resources", params, DBBookingResources.class));
        scenario.addTask(new StandardPutTask("booking/headers", DBBookingHeader.class));
        scenario.addTask(new StandardGetTask("booking/headers", params, DBBookingHeader.class));
        scenario.addTask(new StandardGetTask("bookings/restrictions", params, DBBookingRestriction.class));

        // Created here but added after the bookings download, because that download's processing
        // hook sets its group ids; queuing it earlier would run it before the ids are set.
        CustomerAnswersDownloadTask customerAnswersTask = new CustomerAnswersDownloadTask(DBQuestionnaireQuestion.Group.Booking, /*groupIds*/null);

        scenario.addTask(new StandardPutTask("v1/bookings", DBBooking.class));
        scenario.addTask(new SignedWaiverPutTask(FranposEntityType.Bookings));
        scenario.addTask(new AuditLogPutTask(FranposEntityType.Bookings));

        scenario.addTask(new BookingGetTask("bookings", params, DBBooking.class) {
            @Override
            protected void onEntitiesProcessed() {
                super.onEntitiesProcessed();

                // Collects the oneServiceUId of every processed booking, in order and without
                // removing repeats or nulls, and hands the list to the answers task queued next.
                List<String> groupIds = new ArrayList<>();
                for (SyncableEntity entity : getProcessedEntities()) {
                    if (!(entity instanceof DBBooking)) continue;
                    DBBooking booking = (DBBooking) entity;
                    groupIds.add(booking.oneServiceUId);
                }
                customerAnswersTask.setGroupIds(groupIds);
            }
        });

        scenario.addTask(customerAnswersTask);

        scenario.appendScenario(bookingAddonsSyncScenario());
        scenario.appendScenario(boardingComponentsSyncScenario());

        scenario.addTask(new StandardGetTask("pethealth/categories", params, DBPetHealthCategory.class));

        // Report cards and their items only when the pet health prompt is enabled; health
        // categories are downloaded in every case.
        if (DBCompany.isPetHealthPromptEnabled()) {
            scenario.addTask(new StandardGetTask("pethealth/reportcards", params, DBPetReportCard.class));
            scenario.addTask(new StandardGetTask("pethealth/reportcarditems", params, DBPetReportCardItem.class));
        }
        scenario.addTask(new BookingStatusColorGetTask(params));

        // Missing notes is queued last, so its finish broadcasts BOOKING_SYNC_SCENARIO_DID_FINISH
        // after the rest of the booking tasks.
        scenario.addTask(new MissingNotesGetTask() {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                BroadcastManager.sendBroadcast(new Intent("BOOKING_SYNC_SCENARIO_DID_FINISH"));
            }
        });

        return scenario;
    }

    /**
     * Same booking-or-boarding gate as bookingSyncScenario; uploads addons and their audit logs,
     * then runs the default addon download.
     */
    public static ICSyncScenario bookingAddonsSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        DBCompany company = DBCompany.currentCompany();
        if (company == null || (!company.bookingEnabled && !DBCompany.isBoardingEnabled())) {
            return scenario;
        }

        scenario.appendScenario(bookingAddonsUploadSyncScenario());
        scenario.appendScenario(bookingAddonsDownloadSyncScenario(null));

        return scenario;
    }

    public static ICSyncScenario bookingAddonsUploadSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new StandardPutTask("bookings/addons", DBBookingAddon.class));
        scenario.addTask(new AuditLogPutTask(FranposEntityType.BookingAddon));
        return scenario;
    }

    /**
     * Non-null params select the refresh task with exactly those params, such as a date range with
     * or without customerId; null selects the standard addon download with its own standard
     * params.
     */
    public static ICSyncScenario bookingAddonsDownloadSyncScenario(Map<String, Object> params) {
        ICSyncScenario scenario = new ICSyncScenario();
        if (params != null) {
            scenario.addTask(new BookingRefreshGetTask("bookings/addons", params, DBBookingAddon.class));
        } else {
            scenario.addTask(new BookingAddonGetTask("bookings/addons", getStandardParams(), DBBookingAddon.class));
        }
        return scenario;
    }

    /**
     * Uploads pending booking changes first, then downloads the appointments in a date window.
     * Both dates are formatted with the entity send formatter and put into one params map shared
     * by every download below, so the refresh tasks and the standard booking reference downloads
     * all receive the range.
     */
    public static ICSyncScenario appointmentsRefreshSyncScenario(Date startDate, Date endDate) {

        ICSyncScenario scenario = appointmentsUploadSyncScenario();

        String startDateString = SyncableEntity.getSendDateFormatter().format(startDate);
        String endDateString = SyncableEntity.getSendDateFormatter().format(endDate);

        Map<String, Object> params = ICSyncScenario.getStandardParams();
        params.put("startDate", startDateString);
        params.put("endDate", endDateString);

        scenario.addTask(new StandardGetTask("employee/services", params, DBEmployeeService.class));
        scenario.addTask(new StandardGetTask("employee/groups", params, DBBookingGroupEmployeeMap.class));
        // Headers, bookings and employee schedules use the refresh task type with the date params,
        // unlike the reference downloads after them.
        scenario.addTask(new BookingRefreshGetTask("booking/headers", params, DBBookingHeader.class));
        scenario.addTask(new BookingRefreshGetTask("bookings", params, DBBooking.class));
        scenario.addTask(new BookingRefreshGetTask("employee/schedules", params, DBEmployeeSchedule.class));

        scenario.addTask(new StandardGetTask("booking/retentionTypes", params, DBBookingRetentionType.class));
        scenario.addTask(new StandardGetTask("booking/groups", params, DBBookingGroups.class));
        scenario.addTask(new StandardGetTask("booking/resources", params, DBBookingResources.class));

        scenario.addTask(new BookingStatusColorGetTask(params));

        // Passing params picks the refresh variants for addons and boarding components; this
        // boarding download is not gated by isBoardingEnabled, unlike
        // boardingComponentsSyncScenario.
        scenario.appendScenario(bookingAddonsDownloadSyncScenario(params));

        scenario.appendScenario(boardingComponentsDownloadSyncScenario(params));

        scenario.addTask(new MissingNotesGetTask());

        // BOOKING_DATA_DID_REFRESH fires when the missing-customers task itself finishes, ahead of
        // the four per-customer tasks queued behind it.
        final Runnable successRunnable = () -> BroadcastManager.sendBroadcast(new Intent("BOOKING_DATA_DID_REFRESH"));
        scenario.appendScenario(ICSyncScenario.missingCustomersSyncScenario(successRunnable, null));

        return scenario;
    }

    /**
     * Uploads customers, notes, booking headers and bookings, signed waivers, audit logs, addons
     * and boarding components, and then notifies other devices.
     */
    public static ICSyncScenario appointmentsUploadSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        // Created first but added last: the bookings upload passes its processed ids to it in
        // finalizeTask, so it has to run after the uploads that precede it.
        NotifyDevicesTask notifyTask = new NotifyDevicesTask();

        scenario.addTask(new CustomersPutTask());
        scenario.addTask(new StandardPutTask("v1/customer/notes", DBCustomerNote.class));
        scenario.addTask(new StandardPutTask("booking/headers", DBBookingHeader.class));
        scenario.addTask(new StandardPutTask("v2/bookings", DBBooking.class) {
            @Override
            protected void finalizeTask() {
                notifyTask.setEntityIds(getProcessedEntityIds());
                super.finalizeTask();
            }
        });
        scenario.addTask(new SignedWaiverPutTask(FranposEntityType.Bookings));
        scenario.addTask(new AuditLogPutTask(FranposEntityType.Bookings));

        scenario.appendScenario(bookingAddonsUploadSyncScenario());

        scenario.appendScenario(boardingComponentsUploadSyncScenario());

        scenario.addTask(notifyTask);
        return scenario;
    }

    /**
     * Downloads stock units with the given params, which are null when reached through the default
     * boarding download, then moves matching booking logs onto the downloaded units.
     */
    private static ICSyncScenario stockUnitGetSyncScenario(Map<String, Object> params) {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new StandardGetTask("location/stockunits", params, DBStockUnit.class) {
            @Override
            protected void onEntitiesProcessed() {
                super.onEntitiesProcessed();

                migrateBookingLogSubtypesIfNeeded();
            }

            // For each processed stock unit that has a name and is not deleted, maps the name to
            // an old booking log subtype id; units with other names are skipped. Every booking log
            // of the unit's company with that subtype has its subtype cleared, is pointed at the
            // unit, marked updated, saved without relations and evicted from the cache. One
            // BOOKING_LOGS_UPDATED broadcast follows if any unit had logs to move. Example: a unit
            // named Walk takes over all logs with subtype 3.
            private void migrateBookingLogSubtypesIfNeeded() {
                boolean shouldReloadList = false;
                for (Object entity : getProcessedEntities()) {
                    if (entity instanceof DBStockUnit) {
                        DBStockUnit unit = (DBStockUnit) entity;
                        // The emptiness check also keeps a null name away from the string switch,
                        // which would throw on null.
                        if (TextUtils.isEmpty(unit.stockUnitName) || unit.isDeleted) {
                            continue;
                        }

                        // Legacy booking log subtype ids matching the named stock units
                        Integer oldUnitTypeId;
                        switch (unit.stockUnitName) {
                            case "Outside":
                                oldUnitTypeId = 2;
                                break;
                            case "Walk":
                                oldUnitTypeId = 3;
                                break;
                            case "Playroom":
                                oldUnitTypeId = 4;
                                break;
                            case "Indoor":
                                oldUnitTypeId = 5;
                                break;
                            default:
                                oldUnitTypeId = null;
                        }

                        if (oldUnitTypeId == null) continue;

                        List<DBBookingLog> logs = DBBookingLog.getAllBySubtype(oldUnitTypeId, unit.companyId);
                        // A unit with no logs for its subtype leaves shouldReloadList as it was.
                        if (logs == null || logs.isEmpty()) continue;

                        for (DBBookingLog bookingLog : logs) {
                            bookingLog.setSubtype(null);
                            bookingLog.setUnit(unit);
                            bookingLog.markAsUpdated();
                            bookingLog.saveWithoutRelations();
                            bookingLog.removeFromCache();
                        }
                        shouldReloadList = true;
                    }
                }

                if (shouldReloadList) {
                    BroadcastManager.sendBroadcast(new Intent("BOOKING_LOGS_UPDATED"));
                }
            }
        });
        return scenario;
    }

    /**
     * Uploads locally changed stock units.
     */
    private static ICSyncScenario stockUnitPutSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new StandardPutTask("location/stockunits", DBStockUnit.class));
        return scenario;
    }

    /**
     * Boarding only: uploads, then downloads boarding components with the default tasks.
     */
    public static ICSyncScenario boardingComponentsSyncScenario() {

        ICSyncScenario scenario = new ICSyncScenario();

        if (!DBCompany.isBoardingEnabled()) {
            return scenario;
        }

        scenario.appendScenario(boardingComponentsUploadSyncScenario());

        scenario.appendScenario(boardingComponentsDownloadSyncScenario(null));

        return scenario;
    }

    /**
     * Stock units go up before booking schedules, boarding logs and customer note maps.
     */
    public static ICSyncScenario boardingComponentsUploadSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.appendScenario(stockUnitPutSyncScenario());
        scenario.addTask(new BookingSchedulePutTask());
        scenario.addTask(new StandardPutTask("bookings/boarding/logs", DBBookingLog.class));
        scenario.addTask(new StandardPutTask("bookings/customerNoteMaps", DBBookingCustomerNoteMap.class));

        return scenario;
    }

    /**
     * Stock units are always downloaded first; params then chooses between the refresh tasks with
     * those params and the default boarding downloads.
     */
    public static ICSyncScenario boardingComponentsDownloadSyncScenario(Map<String, Object> params) {

        ICSyncScenario scenario = new ICSyncScenario();

        scenario.appendScenario(stockUnitGetSyncScenario(params));

        if (params != null) {
            scenario.addTask(new BookingRefreshGetTask("bookings/boarding/schedules", params, DBBookingSchedule.class));
            scenario.addTask(new BookingRefreshGetTask("bookings/boarding/logs", params, DBBookingLog.class));
            scenario.addTask(new BookingRefreshGetTask("bookings/customerNoteMaps", params, DBBookingCustomerNoteMap.class));
        } else {
            scenario.addTask(new BookingSchedulesGetTask());
            scenario.addTask(new BookingLogsGetTask());
            scenario.addTask(new BookingCustomerNoteMapsGetTask());
        }

        return scenario;
    }

    /**
     * Like appointmentsRefreshSyncScenario but per customer: after the shared uploads, each id
     * gets its own copy of the date params plus customerId and its own headers, bookings, addons
     * and boarding downloads. Example: two customers give 2 × 7 = 14 download tasks (headers,
     * bookings, one addon refresh, stock units and three boarding refreshes each) before the final
     * missing-notes task. customersIds must not be null since the loop iterates it; an empty list
     * leaves only the uploads and missing notes.
     */
    public static ICSyncScenario customerAppointmentsRefreshSyncScenario(Date startDate, Date endDate, List<Integer> customersIds) {
        ICSyncScenario scenario = appointmentsUploadSyncScenario();

        String startDateString = SyncableEntity.getSendDateFormatter().format(startDate);
        String endDateString = SyncableEntity.getSendDateFormatter().format(endDate);

        Map<String, Object> params = ICSyncScenario.getStandardParams();
        params.put("startDate", startDateString);
        params.put("endDate", endDateString);

        for (Integer customerId : customersIds) {
            // A copy per customer keeps one customer's id out of the next customer's requests
            // while the shared date range stays the same.
            Map<String, Object> customerParams = new HashMap<>(params);
            customerParams.put("customerId", customerId);

            scenario.addTask(new BookingRefreshGetTask("booking/headers", customerParams, DBBookingHeader.class));
            scenario.addTask(new BookingRefreshGetTask("bookings", customerParams, DBBooking.class));

            scenario.appendScenario(bookingAddonsDownloadSyncScenario(customerParams));

            scenario.appendScenario(boardingComponentsDownloadSyncScenario(customerParams));
        }

        // Missing notes is the last task queued, and its finish broadcasts
        // BOOKING_DATA_DID_REFRESH.
        scenario.addTask(new MissingNotesGetTask() {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                BroadcastManager.sendBroadcast(new Intent("BOOKING_DATA_DID_REFRESH"));
            }
        });

        return scenario;
    }

    /**
     * Queues one prepaid package items download for the customer and the parent customer, with
     * null as the third argument.
     */
    public static ICSyncScenario prepaidPackagesRefreshSyncScenario(Integer customerId, Integer parentCustomerId) {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new GetPrepaidPackageItemsTask(customerId, parentCustomerId, null));

        return scenario;
    }

    /**
     * Rooms, sections and tables go up in that order and then come down in the same order, all
     * downloads sharing one params map.
     */
    public static ICSyncScenario restaurantSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask;

        syncTask = new StandardPutTask("catalog/restaurant/room", DBRestaurantRoom.class);
        scenario.addTask(syncTask);

        syncTask = new StandardPutTask("catalog/restaurant/section", DBRestaurantSection.class);
        scenario.addTask(syncTask);

        syncTask = new StandardPutTask("catalog/restaurant/table", DBRestaurantObject.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/restaurant/table/getRoom", params, DBRestaurantRoom.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/restaurant/table/getSection", params, DBRestaurantSection.class);
        scenario.addTask(syncTask);

        syncTask = new StandardGetTask("catalog/restaurant/table/getTable", params, DBRestaurantObject.class);
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * Runs MissingCustomersTask for the given ids, which may be null, then four follow-up tasks
     * for memberships, custom icons, addresses and notes; these are created with null customer ids
     * and receive their ids from the first task.
     */
    public static ICSyncScenario missingCustomersSyncScenario(final Runnable completion, List<Integer> customerIds) {
        ICSyncScenario scenario = new ICSyncScenario();

        // The four follow-up tasks are built before the main task so its override can capture them
        // and set their ids.
        SpecialMembershipsSyncTask specialMembershipsSyncTask = new SpecialMembershipsSyncTask(null);

        SpecialCustomerCustomIconsSyncTask specialCustomerCustomIconsSyncTask = new SpecialCustomerCustomIconsSyncTask(null);

        SpecialCustomerAddressesSyncTask specialCustomerAddressesSyncTask = new SpecialCustomerAddressesSyncTask(null);

        SpecialCustomerNotesSyncTask specialCustomerNotesSyncTask = new SpecialCustomerNotesSyncTask(null);

        SyncTask syncTask = new MissingCustomersTask(customerIds) {
            @Override
            protected void onImportedObtainedEntities(List<? extends SyncableEntity> processedEntities) {
                super.onImportedObtainedEntities(processedEntities);

                // Example: an import of customers 7 and 9 plus a non-customer entity sets [7, 9]
                // on all four follow-up tasks. If this hook is not reached, they keep the null ids
                // they were built with.
                List<Integer> receivedCustomersIds = new ArrayList<>();

                for (SyncableEntity entity : processedEntities) {
                    if (!(entity instanceof DBCustomer)) continue;
                    // Only DBCustomer rows contribute, each by its id.
                    receivedCustomersIds.add(entity.id);
                }

                specialMembershipsSyncTask.setCustomerIds(receivedCustomersIds);
                specialCustomerCustomIconsSyncTask.setCustomerIds(receivedCustomersIds);
                specialCustomerAddressesSyncTask.setCustomerIds(receivedCustomersIds);
                specialCustomerNotesSyncTask.setCustomerIds(receivedCustomersIds);
            }

            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                // completion runs when this first task finishes, before the four follow-up tasks,
                // and is skipped when it fails.
                if (completion != null) {
                    completion.run();
                }
            }

            @Override
            protected void notifyListenerOfError(Exception e) {
                super.notifyListenerOfError(e);
            }
        };
        scenario.addTask(syncTask);

        // The follow-up tasks are queued after the main task so its import has set their ids
        // before they start.
        scenario.addTask(specialMembershipsSyncTask);

        scenario.addTask(specialCustomerCustomIconsSyncTask);

        scenario.addTask(specialCustomerAddressesSyncTask);

        scenario.addTask(specialCustomerNotesSyncTask);

        return scenario;
    }

    /**
     * Downloads missing products; MissingProductsTask gets null as its only argument.
     */
    public static ICSyncScenario missingProductsSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new MissingProductsTask(null));

        return scenario;
    }

    /**
     * Local-only task: it makes no request and instead runs DBManager.extraCleanUpOldData,
     * reporting start before the cleanup and finish or error from its callback. getResource
     * returns Maintenance and getMethodName an empty string. systemSyncScenario appends it first,
     * so cleanup comes before any other system task.
     */
    private static ICSyncScenario maintenanceScenario() {
        WebTask task = new WebTask() {
            @Override
            public String getMethodName() {
                return "";
            }

            @Override
            public String getResource() {
                return "Maintenance";
            }

            @Override
            public void execute() {
                notifyListenerOfStart();
                DBManager.extraCleanUpOldData(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        notifyListenerOfFinish();
                    }

                    @Override
                    public void onError(Exception exception) {
                        notifyListenerOfError(exception);
                    }
                });
            }
        };
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(task);
        return scenario;
    }

    //==============================================================================================
    // Testing scenario
    //==============================================================================================

    private static void appendFakeScenario(ICSyncScenario scenario) {
        // Only outside production and only while SyncErrorManager forces sync errors; then a task
        // is appended that reports an error at once without any request, so the sync error path
        // can be observed.
        if (Settings.isProduction() || !SyncErrorManager.isForceSyncError()) {
            return;
        }

        scenario.addTask(new StandardGetTask("test/fakeSync", getStandardParams(), DBCustomer.class) {
            @Override
            public void execute() {
                //don't make server requests
                notifyListenerOfError(new Exception("Test sync exception !!!"));
            }
        });
    }

    private static ICSyncScenario shortSyncScenario() {
        // System tasks are always included; display configurations stop there. Others add order
        // uploads, notes, bookings, message templates, time clocks and locations with partners,
        // and the forced-error test task is appended only inside this branch.
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.appendScenario(ICSyncScenario.systemSyncScenario());
        if (!Settings.isDisplayAppConfig()) {
            scenario.appendScenario(orderSyncScenario(null));
            scenario.appendScenario(notesSyncScenario());
            scenario.appendScenario(bookingSyncScenario());
            scenario.appendScenario(messageTemplatesSyncScenario());
            scenario.appendScenario(timeClockSyncScenario());
            scenario.appendScenario(locationsAndPartnersSyncScenario());
            appendFakeScenario(scenario);
        }

        return scenario;
    }

    /**
     * One delivery orders download with standard params.
     */
    private static ICSyncScenario deliverySyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask;
        syncTask = new StandardGetTask("orders/delivery", params, DBOrder.class);
        scenario.addTask(syncTask);

        return scenario;
    }

    /**
     * Downloads waivers, then waiver terms; WAIVER_DATA_DID_REFRESH is broadcast once the terms
     * download finishes.
     */
    private static ICSyncScenario waiversSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();
        Map<String, Object> params = ICSyncScenario.getStandardParams();

        scenario.addTask(new StandardGetTask("location/waivers", params, DBWaiver.class));

        scenario.addTask(new StandardGetTask("location/waiver/terms", params, DBWaiverTerms.class) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                BroadcastManager.sendBroadcast(new Intent("WAIVER_DATA_DID_REFRESH"));
            }
        });

        return scenario;
    }

    /**
     * Reads the server's global version: when the response's isSuccess is true, the long in data
     * is stored as the GlobalVersion table version. A missing or mistyped key raises
     * JSONException, which is logged and not rethrown, so no version is stored in that case.
     * Queued after the configuration tasks in full sync.
     */
    private static ICSyncScenario globalVersionSyncScenario() {
        ICSyncScenario scenario = new ICSyncScenario();

        scenario.addTask(new AuthenticatedJsonTask(0, "common/version", getStandardParams()) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                super.onReceivedValidJson(json);

                logServerResponse();
                try {
                    boolean isSuccess = json.getBoolean("isSuccess");
                    if (isSuccess) {
                        DBTableVersion.setVersionForEntity("GlobalVersion", json.getLong("data"));
                    }
                } catch (JSONException e) {
                    LogManager.log(e);
                }
            }
        });
        return scenario;
    }


    /**
     * Locations and employee locations with no callback.
     */
    public static ICSyncScenario locationsGetScenario() {
        return locationsGetScenario(null);
    }

    /**
     * Downloads locations, then employee locations. The same callback is passed to
     * LocationsGetTask and is also called here, with this task on finish or with the error on
     * failure, each time after the listener is notified.
     */
    public static ICSyncScenario locationsGetScenario(final Callback<WebTask> callback) {
        ICSyncScenario scenario = new ICSyncScenario();
        Map<String, Object> params = ICSyncScenario.getStandardParams();

        SyncTask syncTask = new LocationsGetTask(params, callback);

        scenario.addTask(syncTask);

        syncTask = new EmployeeLocationsGetTask(params) {
            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();

                if (callback != null) {
                    callback.onSuccess(this);
                }
            }

            @Override
            protected void notifyListenerOfError(Exception e) {
                super.notifyListenerOfError(e);

                if (callback != null) {
                    callback.onError(e);
                }
            }
        };

        scenario.addTask(syncTask);
        return scenario;
    }

    /**
     * One stage of the register full sync: a display name and its branches. A null groupName keeps
     * the stage sequential whatever the parallel setting.
     */
    private static final class SyncStage {
        /**
         * Localized label handed to ParallelGroupTask; null for the tail stage.
         */
        private final String groupName;
        /**
         * Branch scenarios of this stage; each branch's tasks keep their order, and branches with
         * no tasks are skipped by composeRegisterFullSync.
         */
        private final List<ICSyncScenario> branches;

        private SyncStage(String groupName, List<ICSyncScenario> branches) {
            this.groupName = groupName;
            this.branches = branches;
        }
    }
}
