/*
 * Manages the per-company SQLite database that ActiveAndroid works on. It picks and opens the
 * company's numbered file, upgrades its schema and data from the version recorded in Settings to
 * the version declared in the app's AA_DB_VERSION meta-data, and runs periodic cleanup.
 * connectToCompanyDB is the entry point: it disposes any open database, backs up the file when an
 * upgrade is due, initializes ActiveAndroid with the models listed in
 * configurationFromContextWithDBName, then runs performMigrations, then
 * performDbStructureCorrections, and finally schedules maintenance. State shared between calls
 * lives in static fields (connected company, current file name, a main-looper Handler) and in
 * per-company Settings keys holding a file counter and the schema version of that file.
 * Maintenance is started by a delayed broadcast; cleanUpOldData deletes aged rows, logs and
 * install files, then records its completion date and reschedules itself.
 */
package com.velmeren.DB;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;
import com.activeandroid.util.SQLiteUtils;
import com.google.common.io.Files;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBAdvertisementCategoryMap;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBAuditLog;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingCustomerNoteMap;
import com.velmeren.DB.Models.DBBookingGroupEmployeeMap;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingInfo;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRestriction;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBBrand;
import com.velmeren.DB.Models.DBCartRestriction;
import com.velmeren.DB.Models.DBCashMachineTransaction;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCashRegisterShare;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHoliday;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBConfiguration;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBConversationMessageMedia;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCurrencyDenomination;
import com.velmeren.DB.Models.DBCustomIcon;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.DB.Models.DBCustomerCustomIcon;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBCustomerHoldOnTicket;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBCustomerSale;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDiscountBrands;
import com.velmeren.DB.Models.DBDiscountTimeRange;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBEmployeeLocationsMap;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGLCode;
import com.velmeren.DB.Models.DBGLCodeProductMap;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBIngredient;
import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBKitProductItem;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBKitchenProductionItem;
import com.velmeren.DB.Models.DBLookBook;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBManufacturer;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBMemorableSettings;
import com.velmeren.DB.Models.DBMessage;
import com.velmeren.DB.Models.DBMessageComment;
import com.velmeren.DB.Models.DBMessageStoreMap;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.DB.Models.DBNotification;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDeliveryInfo;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentMethod;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBPaymentStatus;
import com.velmeren.DB.Models.DBPersonTitle;
import com.velmeren.DB.Models.DBPetHealthCategory;
import com.velmeren.DB.Models.DBPetReportCard;
import com.velmeren.DB.Models.DBPetReportCardItem;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.DB.Models.DBProductAddon;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductTaxCategoryMap;
import com.velmeren.DB.Models.DBProductVendorMap;
import com.velmeren.DB.Models.DBProductionItem;
import com.velmeren.DB.Models.DBProductionItemModifierMap;
import com.velmeren.DB.Models.DBProductionItemProductMap;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBQuestionnaireQuestionAnswer;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBReturnDisposition;
import com.velmeren.DB.Models.DBReturnReason;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.DB.Models.DBSignedWaiver;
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
import com.velmeren.DB.Models.DBVideo;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.DBWaiverTerms;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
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
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Devices.Scales.Scale;
import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.FileHelper;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.Helpers.Update.UpdateHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.UI.Modules.Settings.Detail.Options.DatabaseMaintanance.MaintenanceSettings;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FractionalProgressCallback;
import com.velmeren.isskit.Helpers.FranposEntityType;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * getApplicationContext, used throughout, is inherited from ActivityManagerBase. Every member is
 * static, so callers use the class without creating instances.
 */
public class DBManager extends ActivityManagerBase {

    /**
     * SQL type names for new columns. The migrations below pass the same words as string literals.
     */
    private static final String COLUMN_BIGINT = "BIGINT";
    private static final String COLUMN_INTEGER = "INTEGER";
    private static final String COLUMN_REAL = "REAL";
    private static final String COLUMN_TEXT = "TEXT";

    /**
     * Prefix of the Settings key that stores a file's schema version. getDbVersionKey appends the
     * company id and the file counter, so every new file starts untracked at version 0.
     */
    public static final String COMPANY_DB_VERSION = "COMPANY_DB_VERSION";
    /**
     * Prefix of the per-company file counter key, for example DB_FILE_COUNTER_7.
     * resetAllDatabasesOnNextDbInit finds the counters by searching for this text.
     */
    public static final String DB_FILE_COUNTER = "DB_FILE_COUNTER";

    /**
     * Company whose file ActiveAndroid currently has open. disconnectFromDB sets it back to null,
     * and a null value makes shouldSwitchCompanyDB return true.
     */
    private static Integer sConnectedCompanyId;
    /**
     * File name chosen at the last connect. disconnectFromDB leaves it set. shouldSwitchCompanyDB
     * compares it with the name the company's current counter produces, so a changed counter
     * forces a reconnect.
     */
    private static String sCurrentDbFileName;

    /**
     * Bound to the main looper, so the maintenance runnable runs on the UI thread whichever thread
     * called scheduleNextMaintenance, including the cleanup thread started by extraCleanUpOldData.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Matches ZIP entry names that end in the shape built by getDatabaseNameForCompanyId; group 1
     * captures the file counter. The caller uses find(), so a leading folder path is accepted:
     * 'dump/iConnect_7_v33.db' yields 33. An entry ending in '.db_backup' does not match, because
     * of the '$' anchor.
     */
    private static final Pattern DB_ENTRY_PATTERN = Pattern.compile("iConnect_\\d+_v(\\d+)\\.db$");

    public static final int DB_SERVICE_RANDOMIZATION_INTERVAL = 60;

    /**
     * Intent action that mClockTimerRunnable broadcasts when the scheduled maintenance time
     * arrives.
     */
    public static final String DB_SERVICE_REQUIRED = "DB_SERVICE_REQUIRED";
    public static final String DB_SERVICE_REQUIRED_ON_DEMAND_KEY = "DB_SERVICE_REQUIRED_ON_DEMAND_KEY";

    public static final int DAYS_TO_KEEP_CASH_DRAWERS = 7;
    public static final int DAYS_MAINTENANCE_INTERVAL = 1;
    private static final String EXTRA_CLEANUP = "EXTRA_CLEANUP";
    /**
     * Day-only pattern, used as the once-per-day marker in extraCleanUpOldData. Locale.US keeps
     * the digits ASCII whatever the device locale, so the stored string compares reliably from day
     * to day.
     */
    private static final SimpleDateFormat EXTRA_CLEANUP_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Broadcast by onMigrationFailed. The extra under FAILED_DB_PATH_KEY carries the path of the
     * copy that backupCompanyDB made before the failed upgrade.
     */
    public static final String MIGRATION_FAILED_ERROR = "MIGRATION_FAILED_ERROR";
    public static final String FAILED_DB_PATH_KEY = "FAILED_DB_PATH_KEY";

    /**
     * Posted by sHandler at the scheduled maintenance time. It does no database work itself; it
     * only sends the DB_SERVICE_REQUIRED intent through BroadcastManager, and whoever receives
     * that intent starts the service.
     */
    private static final Runnable mClockTimerRunnable = new Runnable() {
        @Override
        public void run() {
            LogManager.log("DB service requesting...");

            BroadcastManager.sendStickyBroadcast(new Intent(DB_SERVICE_REQUIRED));
        }
    };

    // region Migrations section

    public static String getFileCounterKey(int companyId) {
        // Builds the counter key; company 7 gives 'DB_FILE_COUNTER_7'. Locale.US keeps the number
        // in ASCII digits, so the key is the same in every device locale.
        return String.format(Locale.US, "%s_%d", DB_FILE_COUNTER, companyId);
    }

    public static int getDbFileCounterForCompanyId(int companyId) {
        // An unset counter reads as 32, so a company with no stored counter uses '..._v32.db'.
        // Raising the counter is how a reset or an import moves the company onto a new file
        // without touching the open one.
        return Settings.getInt(getFileCounterKey(companyId), 32);
    }

    public static void setDbFileCounterForCompanyId(int companyId, int counter) {
        String key = getFileCounterKey(companyId);
        Settings.putInt(key, counter);
    }

    private static String getDbVersionKey(int companyId) {
        // The counter is part of the key, so company 7 on counter 33 tracks its version under
        // 'COMPANY_DB_VERSION_7_33'. A new file therefore reads version 0 until a connect or an
        // import records one.
        int version = getDbFileCounterForCompanyId(companyId);
        return String.format(Locale.US, "%s_%d_%d", COMPANY_DB_VERSION, companyId, version);
    }

    public static String getCurrentDbFileName() {
        // Null until the first connect.
        return sCurrentDbFileName;
    }

    public static String getCurrentDbPath() {
        // Asks ActiveAndroid for the open database, so a connect must have happened first.
        return ActiveAndroid.getDatabase().getPath();
    }

    private static int getCompanyDBCurrentVersion(int companyId) {
        // 0 means no version was ever recorded for this file. performMigrations treats that as a
        // freshly created file and skips every step.
        return Settings.getInt(getDbVersionKey(companyId), 0);
    }

    private static void setCompanyDBCurrentVersion(int companyId, int version) {
        String key = getDbVersionKey(companyId);
        Settings.putInt(key, version);
    }

    private static String getBackupDBPathForCompany(int companyId) {
        // The backup sits next to the live file with '_backup' appended to its path. The name does
        // not depend on the version, so each upgrade overwrites the previous backup.
        String DBName = getDatabaseNameForCompanyId(companyId);
        File currentDBPath = getApplicationContext().getDatabasePath(DBName);

        return currentDBPath.getAbsolutePath() + "_backup";
    }

    private static int getDBDestinationVersion() {
        // The target schema version comes from the AA_DB_VERSION meta-data entry in the app
        // manifest, read through ActiveAndroid's ReflectionUtils. It is also the ceiling that
        // validateImportedDatabase applies to imported files.
        Integer result = (Integer)ReflectionUtils.getMetaData(getApplicationContext(), "AA_DB_VERSION");
        return result;
    }

    /**
     * Returns true when nothing is connected or another company's file is open.
     */
    public static boolean shouldSwitchCompanyDB(int companyId) {
        // Also forces a reconnect for the same company once the ActiveAndroid cache is no longer
        // initialized, or once its file counter names another file (a reset or an import).
        return sConnectedCompanyId == null || sConnectedCompanyId != companyId || !Cache.isInitialized()
                || !getDatabaseNameForCompanyId(companyId).equals(sCurrentDbFileName);
    }

    /**
     * Opens the company's file and brings it up to date. The order matters: the old database is
     * disposed before the backup copy so the file is closed; the backup comes before initialize so
     * it holds the pre-upgrade file; and the version is stored only after performMigrations
     * returns. On an SQL failure for a real company, onMigrationFailed throws
     * MigrationFailedException, so the later steps are skipped and the old version stays recorded
     * for the next attempt.
     */
    public static void connectToCompanyDB(int companyId) throws MigrationFailedException {
        if (!shouldSwitchCompanyDB(companyId)) {
            LogManager.log("Already connected to DB for CID: %d...", companyId);
            return;
        }

        LogManager.log("Connecting to DB for CID: %d...", companyId);

        // Releases the previous company's database before the statics are overwritten, so
        // ActiveAndroid never holds two files at once.
        disconnectFromDB();

        sConnectedCompanyId = companyId;
        sCurrentDbFileName = getDatabaseNameForCompanyId(companyId);

        // Example: recorded 440 and destination 445. An upgrade is required, the backup is taken,
        // every migration block whose threshold is above 440 runs, and then 445 is stored.
        int currentCompanyDBVersion = getCompanyDBCurrentVersion(companyId);
        int destinationVersion = getDBDestinationVersion();

        // A lower recorded version triggers both the backup and the migrations. An equal or higher
        // one skips both, though the structure corrections below still run.
        boolean dbUpgradeRequiring = currentCompanyDBVersion < destinationVersion;
        if (dbUpgradeRequiring) {
            backupCompanyDB(companyId);
        }

        Context context = getApplicationContext();
        Configuration configuration = configurationFromContextWithDBName(context, sCurrentDbFileName);

        // The false argument is ActiveAndroid's logging flag. For a file that does not exist yet,
        // ActiveAndroid creates it with tables for every registered model, which is why a file at
        // version 0 needs no migrations.
        ActiveAndroid.initialize(configuration, false);

        SQLiteDatabase db = ActiveAndroid.getDatabase();

        // Write-ahead logging is requested on every connect, and mergeWriteAheadLog folds the log
        // back into the main file during maintenance. A failure here is only logged, and the
        // connect goes on in the default journal mode.
        if (db != null && db.isOpen()) {
            // Enable WAL
            db.enableWriteAheadLogging();
            boolean walEnabled = db.isWriteAheadLoggingEnabled();
            LogManager.log("WAL enabled: %s", walEnabled);
            if (!walEnabled) {
                LogManager.log("Failed to enable WAL. Database might be locked or in use.");
            }
        } else {
            LogManager.log("Could not get open database from ActiveAndroid to enable WAL.");
        }

        if (dbUpgradeRequiring) {
            try {
                // Receives the pre-upgrade version. The next line stores the new version only if
                // no SQLException escaped, so a failed run is retried from the old version next
                // time.
                performMigrations(db, currentCompanyDBVersion, destinationVersion, companyId);
                setCompanyDBCurrentVersion(companyId, destinationVersion);
            } catch (SQLException ex) {
                onMigrationFailed(companyId, ex);
            }
        }

        try {
            // Runs on every connect, even without an upgrade, and receives the version the file
            // had before this connect. Each correction checks that number itself, and a fresh file
            // at 0 passes every gate.
            performDbStructureCorrections(db, currentCompanyDBVersion);
        } catch (SQLException ex) {
            onMigrationFailed(companyId, ex);
        }

        // Goes through ActiveAndroid's Update builder, so it must follow initialize.
        cleanUpCheckIns();

        // Rearms the maintenance timer for the company that is now connected.
        scheduleNextMaintenance();
    }

    /**
     * Update checkins if they are attached to non-existing orders.
     */
    private static void cleanUpCheckIns() {
        // NOT EXISTS compares orderMId with DBOrder.mobileId, the device-side id, not the server
        // id. Matching check-ins lose the reference and get the Done status, so no check-in keeps
        // pointing at a missing order.
        new Update(DBWalkInCustomer.class)
                .set("orderMId = NULL, status = ?", DBWalkInCustomer.CheckInStatus.Done.getStatusId())
                .where("orderMId NOT NULL AND NOT EXISTS (SELECT * FROM DBOrder O WHERE O.mobileId = orderMId)")
                .execute();
    }

    /**
     * Company 0 only gets the log line and the analytics event. It has no backup, because
     * backupCompanyDB skips it, so the method returns and connectToCompanyDB continues without
     * storing the new version. For any other company the database is disposed, the backup path is
     * broadcast, and the thrown exception ends the connect.
     */
    private static void onMigrationFailed(int companyId, SQLException ex) {
        LogManager.log("+++++++++++ DATABASE MIGRATION FAILED! +++++++++++: %s", ex.getMessage());

        DeviceManager.recordAnalyticsEvent("db_migration_failed");

        if (companyId == 0) {
            return;
        }

        if (ex.getCause() != null) {
            LogManager.log(ex.getCause().getStackTrace());
        }

        disconnectFromDB();

        String backupCompanyDBFilePath = getBackupDBPathForCompany(companyId);
        Intent intent = new Intent(MIGRATION_FAILED_ERROR);
        intent.putExtra(FAILED_DB_PATH_KEY, backupCompanyDBFilePath);
        BroadcastManager.sendBroadcast(intent);

        throw new MigrationFailedException();
    }

    /**
     * Marker type that lets callers tell a failed upgrade apart from other SQL errors. It carries
     * no message, and because it extends SQLException, methods that declare SQLException can pass
     * it on.
     */
    public static class MigrationFailedException extends SQLException {

    }

    // endregion

    private static void performMigrations(SQLiteDatabase db, int oldVersion, int newVersion, int cid) throws SQLException {

        // Version 0 is what an untracked file reads; after a reset or on a first install,
        // ActiveAndroid has just created that file from the current models, so nothing needs
        // altering. Equal versions need nothing either.
        if(oldVersion == 0 || oldVersion == newVersion) {
            // Company 0 on a first run gets two Settings defaults, SQ_USE_SDK from the reader SDK
            // check and OFFLINE_DRAWER_CLOSE_ENABLED. The blocks for 274 and 335 set the same keys
            // during an upgrade.
            if(oldVersion == 0 && cid == 0) {
                Settings.putBool("SQ_USE_SDK", SquarePaymentDevice.isReaderSdkSupported());
                Settings.putBool("OFFLINE_DRAWER_CLOSE_ENABLED", true);
            }

            LogManager.log("DB migration skipped for CID: %d, old version: %d, new version: %d.", cid, oldVersion, newVersion);
            return;
        }

        LogManager.log("Performing DB migration for CID %d from version %d to version %d...", cid, oldVersion, newVersion);
        // Defaults for when the company row is missing or unreadable. In that case company stays
        // null, which is why the company-dependent blocks below check for null before using it.
        DBCompany.BusinessType businessType = DBCompany.BusinessType.Retail;
        DBCompany company = null;

        if(cid > 0) {
            try {
                company = new Select()
                        .from(DBCompany.class)
                        .where("id = ?", cid)
                        .executeSingle();

                // When no row matches, executeSingle yields null and this call throws. The catch
                // logs the error and keeps the Retail default.
                businessType = company.getBusinessType();
            } catch (Exception ex) {
                LogManager.log("Failed to get company's business type during DB migration: %s", ex.getMessage());
            }
        }

        // Blocks run in ascending threshold order, and each one applies when the file predates
        // that version. An upgrade from 100 therefore runs every block from 'oldVersion < 102'
        // onward, which lets one pass cross many releases.
        if (oldVersion < 2) {
            // New columns hold NULL on existing rows, as SQLite's ALTER TABLE ADD COLUMN does
            // without a default. That is why many later blocks follow an addition with an UPDATE
            // that sets a starting value.
            addColumnToDBIfNotExist(db, DBCashRegister.class, "creditCardSales", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "cashSales", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerEntriesTotal", "REAL");
        }

        if (oldVersion < 3) {
            addColumnToDBIfNotExist(db, DBCompany.class, "zip", "TEXT");
        }

        if (oldVersion < 4) {
            // If no admin employee exists, admin rows are copied from DBCustomer into DBEmployee
            // with an identical column list on both sides. The copy keeps each row's id and
            // mobileId.
            SQLiteStatement statement = db.compileStatement("SELECT COUNT(id) FROM DBEmployee WHERE isAdmin == 1");
            long employeesCount = statement.simpleQueryForLong();
            if (employeesCount == 0) {

                String insertQuery =
                        "INSERT INTO DBEmployee " +
                        "(id, isDeleted, isInserted, isUpdated, mobileId, address, address2, balance, [by], canClockIn, cellPhone, city, companyId, contactPreferenceId, countryId, createdDate, customerCode, dateOfBirth, defaultLanguage, defaultTheme, email, firstName, fullName, gender, groupId, imageUrl, isAdmin, isCompanyAdmin, isGuest, isImageChanged, isMember, isServiceProvider, lastName, membershipExpirationDate, modifiedDate, phone, registrationDate, rewardPoints, serviceProviderId, stateProvinceId, zipPostal" +
                        ") SELECT " +
                        "id, isDeleted, isInserted, isUpdated, mobileId, address, address2, balance, [by], canClockIn, cellPhone, city, companyId, contactPreferenceId, countryId, createdDate, customerCode, dateOfBirth, defaultLanguage, defaultTheme, email, firstName, fullName, gender, groupId, imageUrl, isAdmin, isCompanyAdmin, isGuest, isImageChanged, isMember, isServiceProvider, lastName, membershipExpirationDate, modifiedDate, phone, registrationDate, rewardPoints, serviceProviderId, stateProvinceId, zipPostal" +
                        " FROM DBCustomer" +
                        " WHERE isAdmin == 1";
                db.execSQL(insertQuery);
            }
        }

        if(oldVersion < 5) {
            // Raw-SQL form of the reset that later blocks do through
            // DBTableVersion.resetVersionForEntity: the stored version of the named entity goes
            // back to 0.
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBVideo'");
        }

        if(oldVersion < 6) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableSimpleDiscount", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "isShowDiscountInDdl", "INTEGER");
        }

        if(oldVersion < 7) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "pinCode", "TEXT");
            addColumnToDBIfNotExist(db, DBProductAttributes.class, "displayOrder", "INTEGER");
        }

        // columnExistsInDB compares names with String.equals, which is case-sensitive. A table
        // that only holds 'subTotalExclTax' therefore does not count as having 'subtotalExclTax',
        // and the table is rebuilt.
        if(oldVersion < 8 && !columnExistsInDB(db, DBOrder.class, "subtotalExclTax")) {
            // The table is rebuilt. The old table is renamed aside, the new layout is created,
            // rows are copied with the select list reading subTotalExclTax and subTotalInclTax
            // into subtotalExclTax and subtotalInclTax, and the old table is dropped.
            db.execSQL("ALTER TABLE `DBOrder` RENAME TO `DBOrder_tmp`");
            db.execSQL("CREATE TABLE `DBOrder` (\n" +
                    " `_id`   INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                    " `id`    INTEGER,\n" +
                    " `isDeleted` INTEGER NOT NULL,\n" +
                    " `isInserted`    INTEGER NOT NULL,\n" +
                    " `isUpdated` INTEGER NOT NULL,\n" +
                    " `mobileId`  INTEGER,\n" +
                    " `cashRegisterId`    INTEGER,\n" +
                    " `cashRegisterMobileId`  INTEGER,\n" +
                    " `companyId` INTEGER,\n" +
                    " `createdOn` INTEGER,\n" +
                    " `currencyCode`  TEXT,\n" +
                    " `customAttributes`  TEXT,\n" +
                    " `customerId`    INTEGER,\n" +
                    " `customerMobileId`  INTEGER,\n" +
                    " `discount`  REAL,\n" +
                    " `earnedRewardPoints`    REAL,\n" +
                    " `frwdBalance`   REAL,\n" +
                    " `isPaymentSplitFinished`    INTEGER,\n" +
                    " `isPaymentSplitted` INTEGER,\n" +
                    " `isReturn`  INTEGER,\n" +
                    " `latitude`  REAL,\n" +
                    " `longitude` REAL,\n" +
                    " `nextPaymentDate`   INTEGER,\n" +
                    " `paymentSplitNumber`    INTEGER,\n" +
                    " `previousOrderId`   INTEGER,\n" +
                    " `previousOrderMobileId` INTEGER,\n" +
                    " `remainingBalance`  REAL,\n" +
                    " `rewardPoints`  REAL,\n" +
                    " `salesPersonId` INTEGER,\n" +
                    " `shippingDetailsData`   TEXT,\n" +
                    " `shippingOptionId`  INTEGER,\n" +
                    " `subtotalExclTax`   REAL,\n" +
                    " `subtotalInclTax`   REAL,\n" +
                    " `tableNumber`   TEXT,\n" +
                    " `tax`   REAL,\n" +
                    " `taxRate`   REAL,\n" +
                    " `taxes` REAL,\n" +
                    " `tips`  REAL,\n" +
                    " `total` REAL,\n" +
                    " `transactionErrors` TEXT" +
                    ")");

            // _id is copied along with the data, so the row ids ActiveAndroid uses stay the same
            // across the rebuild.
            db.execSQL("INSERT INTO `DBOrder` (\n" +
                    " `_id`,\n" +
                    " `id`,\n" +
                    " `isDeleted`,\n" +
                    " `isInserted`,\n" +
                    " `isUpdated`,\n" +
                    " `mobileId`,\n" +
                    " `cashRegisterId`,\n" +
                    " `cashRegisterMobileId`,\n" +
                    " `companyId`,\n" +
                    " `createdOn`,\n" +
                    " `currencyCode`,\n" +
                    " `customAttributes`,\n" +
                    " `customerId`,\n" +
                    " `customerMobileId`,\n" +
                    " `discount`,\n" +
                    " `earnedRewardPoints`,\n" +
                    " `frwdBalance`,\n" +
                    " `isPaymentSplitFinished`,\n" +
                    " `isPaymentSplitted`,\n" +
                    " `isReturn`,\n" +
                    " `latitude`,\n" +
                    " `longitude`,\n" +
                    " `nextPaymentDate`,\n" +
                    " `paymentSplitNumber`,\n" +
                    " `previousOrderId`,\n" +
                    " `previousOrderMobileId`,\n" +
                    " `remainingBalance`,\n" +
                    " `rewardPoints`,\n" +
                    " `salesPersonId`,\n" +
                    " `shippingDetailsData`,\n" +
                    " `shippingOptionId`,\n" +
                    " `subtotalExclTax`,\n" +
                    " `subtotalInclTax`,\n" +
                    " `tableNumber`,\n" +
                    " `tax`,\n" +
                    " `taxRate`,\n" +
                    " `taxes`,\n" +
                    " `tips`,\n" +
                    " `total`,\n" +
                    " `transactionErrors`\n" +
                    ") SELECT\n" +
                    " `_id`,\n" +
                    " `id`,\n" +
                    " `isDeleted`,\n" +
                    " `isInserted`,\n" +
                    " `isUpdated`,\n" +
                    " `mobileId`,\n" +
                    " `cashRegisterId`,\n" +
                    " `cashRegisterMobileId`,\n" +
                    " `companyId`,\n" +
                    " `createdOn`,\n" +
                    " `currencyCode`,\n" +
                    " `customAttributes`,\n" +
                    " `customerId`,\n" +
                    " `customerMobileId`,\n" +
                    " `discount`,\n" +
                    " `earnedRewardPoints`,\n" +
                    " `frwdBalance`,\n" +
                    " `isPaymentSplitFinished`,\n" +
                    " `isPaymentSplitted`,\n" +
                    " `isReturn`,\n" +
                    " `latitude`,\n" +
                    " `longitude`,\n" +
                    " `nextPaymentDate`,\n" +
                    " `paymentSplitNumber`,\n" +
                    " `previousOrderId`,\n" +
                    " `previousOrderMobileId`,\n" +
                    " `remainingBalance`,\n" +
                    " `rewardPoints`,\n" +
                    " `salesPersonId`,\n" +
                    " `shippingDetailsData`,\n" +
                    " `shippingOptionId`,\n" +
                    " `subTotalExclTax`,\n" +
                    " `subTotalInclTax`,\n" +
                    " `tableNumber`,\n" +
                    " `tax`,\n" +
                    " `taxRate`,\n" +
                    " `taxes`,\n" +
                    " `tips`,\n" +
                    " `total`,\n" +
                    " `transactionErrors`\n" +
                    " FROM `DBOrder_tmp`");

            // Dropping comes last. If an earlier statement fails, DBOrder_tmp is left in place
            // with its data.
            db.execSQL("DROP TABLE `DBOrder_tmp`");
        }

        if(oldVersion < 9) {
            addColumnToDBIfNotExist(db, DBCompany.class, "addToStockOnRefund", "INTEGER");
        }

        if(oldVersion < 10) {
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "displayOrder", "INTEGER");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBProductAttributesMap'");
        }

        if(oldVersion < 11) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableSelfCheckout", "INTEGER");
        }

        if(oldVersion < 12) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "hasAccessToStore", "INTEGER");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBEmployee'");
        }

        if(oldVersion < 13) {
            addColumnToDBIfNotExist(db, DBEmployeeSchedule.class, "employeeId", "INTEGER");
            addColumnToDBIfNotExist(db, DBEmployeeSchedule.class, "createdDt", "INTEGER");
            addColumnToDBIfNotExist(db, DBEmployeeService.class, "employeeId", "INTEGER");
            addColumnToDBIfNotExist(db, DBEmployeeService.class, "isCommissionPercentage", "INTEGER");
            addColumnToDBIfNotExist(db, DBEmployeeService.class, "commissionValue", "REAL");

            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBEmployeeSchedule'");
        }

        if (oldVersion < 14) {
            addColumnToDBIfNotExist(db, DBEmployeeService.class, "isEnabled", "INTEGER");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBEmployeeService'");
        }

        if(oldVersion < 16) {
            addColumnToDBIfNotExist(db, DBProductService.class, "priceUnit", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "costUnit", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "measuredQuantity", "REAL");
        }

        if (oldVersion < 17) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isNotForSale", "INTEGER");
            // Backfill: without this UPDATE, existing products would read NULL for the new flag
            // instead of 0.
            db.execSQL("UPDATE DBProductService SET isNotForSale = 0");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBProductService'");
        }

        if (oldVersion < 18) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "total", "REAL");
            // Existing items take their current cost as their total.
            db.execSQL("UPDATE DBOrderItem SET total = cost");
        }

        if (oldVersion < 19) {
            addColumnToDBIfNotExist(db, DBCustomer.class, "pinCode", "TEXT");
            addColumnToDBIfNotExist(db, DBGiftCard.class, "type", "INTEGER");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBGiftCard'");
        }

        if (oldVersion < 21) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "isAutomationEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscount.class, "automationSettings", "TEXT");

            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBDiscount'");
        }

        if (oldVersion < 23) {
            addColumnToDBIfNotExist(db, DBCompanyHour.class, "tuesdayOpen", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompanyHour.class, "wednesdayOpen", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompanyHour.class, "wednesdayClose", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompanyHour.class, "fridayOpen", "INTEGER");
        }

        if (oldVersion < 24) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "amountType", "INTEGER");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBDiscount'");
        }

        if (oldVersion < 25) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "amountType", "INTEGER");
        }

        if (oldVersion < 28) {
            // Drops DBPinPadDevice and recreates it from the model's current definition through
            // Cache.getTableInfo, so existing rows are discarded. Cache only knows classes
            // registered in configurationFromContextWithDBName.
            db.execSQL("DROP TABLE 'DBPinPadDevice'");
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBPinPadDevice.class)));
        }

        if (oldVersion < 29) {
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "marketAccountPrefixes", "TEXT");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBSelfCheckout'");
        }

        if (oldVersion < 30) {
            addColumnToDBIfNotExist(db, DBOrder.class, "lastPutOnHoldDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "itemPutOnHoldDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "orderLastPutOnHoldDate", "INTEGER");

            addColumnToDBIfNotExist(db, DBCompany.class, "enableCheckPrint", "INTEGER");
        }

        if (oldVersion < 32) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "automationApplyOrder", "INTEGER");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBDiscount'");
        }

        if (oldVersion < 33) {
            addColumnToDBIfNotExist(db, DBProductService.class, "kitMemberPricingMode", "INTEGER");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBProductService'");

            addColumnToDBIfNotExist(db, DBKitProductItem.class, "memberPriceAsKit", "REAL");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBKitProductItem'");
        }

        if (oldVersion < 34) {
            addColumnToDBIfNotExist(db, DBCompany.class, "businessInfo", "TEXT");
            addColumnToDBIfNotExist(db, DBCompany.class, "providerId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 36) {
            addColumnToDBIfNotExist(db, DBProductAttributes.class, "matrixValueList", "TEXT");
            addColumnToDBIfNotExist(db, DBProductAttributes.class, "attributeType", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductAttributes.class, "productId", "INTEGER");

            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "sku", "TEXT");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "combinationName", "TEXT");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "cost", "REAL");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "stockQuantity", "REAL");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "minQuantity", "REAL");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "maxQuantity", "REAL");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "salePrice", "REAL");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "saleStartDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "saleEndDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "selectedMatrix", "TEXT");
            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "attributeType", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBProductAttributes.class);
            DBTableVersion.resetVersionForEntity(DBProductAttributesMap.class);
        }

        if (oldVersion < 38) {
            DBTableVersion.resetVersionForEntity(DBProductAttributes.class);
        }

        if (oldVersion < 39) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "deductPointsOnRefund", "INTEGER");
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "dollarsForPurchase", "REAL");
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "includeServiceSaleForPoints", "INTEGER");
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "pointsForPurchase", "INTEGER");
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "pointsForSignup", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 40) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isPreparationRequired", "INTEGER");
        }

        if (oldVersion < 41) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "accessPermissionId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBEmployee.class);

            addColumnToDBIfNotExist(db, DBAccessPermissionRulesMaps.class, "allowAccess", "INTEGER");
        }

        if (oldVersion < 42) {
            addColumnToDBIfNotExist(db, DBAccessPermissionRulesMaps.class, "allowAccess", "INTEGER");
        }

        if (oldVersion < 43) {
            addColumnToDBIfNotExist(db, DBOrder.class, "kioskDeviceId", "INTEGER");
        }

        if (oldVersion < 44) {
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "enableItemGrouping", "INTEGER");
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "checkoutScreenTimeout", "INTEGER");
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "receiptScreenTimeout", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "houseAccountEnabled", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBSelfCheckout.class);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 45) {
            // Creates a table that did not exist at the file's version.
            // SQLiteUtils.createTableDefinition derives the CREATE statement from the registered
            // model.
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBCashMachineTransaction.class)));
        }

        if (oldVersion < 46) {
            addColumnToDBIfNotExist(db, DBPayment.class, "authorizationTransactionCode", "TEXT");
            addColumnToDBIfNotExist(db, DBPayment.class, "maskedCardNumber", "TEXT");
        }

        if (oldVersion < 47) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableScale", "INTEGER");
        }

        if (oldVersion < 48) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBRegisterTask.class)));
        }

        if (oldVersion < 51) {
            addColumnToDBIfNotExist(db, DBCompany.class, "valutecGiftCardEnabled", "INTEGER");
        }

        if (oldVersion < 52) {
            addColumnToDBIfNotExist(db, DBCompany.class, "externalGiftCardEnabled", "INTEGER");
        }

        if (oldVersion < 53) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "deviceId", "TEXT");
        }

        if (oldVersion < 54) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "ordersCount", "INTEGER");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "salesSubTotal", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "returnsSubTotal", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "ordersTax", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "ordersDiscount", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "ordersTips", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "cashTotal", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "cashReturns", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "giftCardTotal", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "creditCardTotal", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerEntries", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerEntryDrops", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerEntryPayouts", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "creditCardPaymentsBreakdown", "TEXT");
        }

        if (oldVersion < 56) {
            addColumnToDBIfNotExist(db, DBCompany.class, "useAvalaraTax", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "enableShipping", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "defaultShippingMethod", "INTEGER");

            addColumnToDBIfNotExist(db, DBCompany.class, "isInstallmentsAllowed", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "numberOfInstallments", "TEXT");

            addColumnToDBIfNotExist(db, DBProductService.class, "isShipOnly", "INTEGER");

            addColumnToDBIfNotExist(db, DBOrderItem.class, "shippingOptionId", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "temporaryOrderId", "TEXT");

            DBTableVersion.resetVersionForEntity(DBCompany.class);
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 57) {
            addColumnToDBIfNotExist(db, DBDrawerEntry.class, "cashRegisterMobileId", "BIGINT");
        }

        if (oldVersion < 58) {
            addColumnToDBIfNotExist(db, DBOrder.class, "checkSplitCount", "INTEGER");
        }

        if (oldVersion < 59) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isPaymentsSplitFinished", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "isPaymentsSplitted", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "paymentsSplitNumber", "INTEGER");
        }

        if (oldVersion < 60) {
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 61) {
            addColumnToDBIfNotExist(db, DBCompany.class, "partnerName", "TEXT");
            addColumnToDBIfNotExist(db, DBCompany.class, "partnerLogoUrl", "TEXT");
            addColumnToDBIfNotExist(db, DBCompany.class, "partnerIconUrl", "TEXT");

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 62) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "externalTransactionData", "TEXT");
        }

        if (oldVersion < 64) {
            addColumnToDBIfNotExist(db, DBOrder.class, "finalizedDate", "INTEGER");
            // Orders queued for upload (isInserted = 1) or already holding a server id get
            // createdOn as their finalizedDate; all other orders keep NULL.
            db.execSQL("UPDATE DBOrder " +
                    "SET finalizedDate = createdOn " +
                    "WHERE isInserted = 1 OR id IS NOT NULL");
        }

        if (oldVersion < 65) {
            addColumnToDBIfNotExist(db, DBOrder.class, "deviceName", "TEXT");
            addColumnToDBIfNotExist(db, DBOrder.class, "version", "TEXT");
        }

        if (oldVersion < 66) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isOnHold", "INTEGER");

            // Local orders that have a put-on-hold date, are not queued for upload and have no
            // server id get isOnHold = 1, so the new flag agrees with the existing date column.
            db.execSQL("UPDATE DBOrder " +
                    "SET isOnHold = 1 " +
                    "WHERE lastPutOnHoldDate IS NOT NULL " +
                        "AND isInserted = 0 " +
                        "AND id IS NULL");
        }

        if (oldVersion < 67) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isReseller", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 70) {
            addColumnToDBIfNotExist(db, DBBooking.class, "capacity", "INTEGER");
            addColumnToDBIfNotExist(db, DBBooking.class, "description", "TEXT");
            addColumnToDBIfNotExist(db, DBOrder.class, "isLocked", "INTEGER");
        }

        if (oldVersion < 71) {
            addColumnToDBIfNotExist(db, DBQuestionnaireAnswer.class, "createdOn", "INTEGER");
        }

        if (oldVersion < 72) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "maxReturnQuantity", "REAL");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "returnItemMobileId", "BIGINT");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "kitProductItemId", "INTEGER");

            addColumnToDBIfNotExist(db, DBOrder.class, "isTaxExempt", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "isDiscountsAutomationDisabled", "INTEGER");

            addColumnToDBIfNotExist(db, DBOrder.class, "assignedSalesPersonId", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "shouldApplySalespersonToAllItems", "INTEGER");
        }

        if (oldVersion < 73) {
            addColumnToDBIfNotExist(db, DBCurrencyDenomination.class, "displayOrder", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCurrencyDenomination.class);
        }

        if (oldVersion < 74) {
            addColumnToDBIfNotExist(db, DBPayment.class, "customPaymentMethodId", "INTEGER");

            addColumnToDBIfNotExist(db, DBCompany.class, "customPaymentMethodEnabled", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 75) {
            addColumnToDBIfNotExist(db, DBPartner.class, "wallpaperUrl", "TEXT");
            DBTableVersion.resetVersionForEntity(DBPartner.class);
        }

        if (oldVersion < 76) {
            addColumnToDBIfNotExist(db, DBOrder.class, "partySize", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "partyName", "TEXT");
            addColumnToDBIfNotExist(db, DBRestaurantObject.class, "waiterId", "INTEGER");

            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBMenuModifierCategoryMap.class)));
        }

        if (oldVersion < 77) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "isDefault", "INTEGER");
        }

        if (oldVersion < 78) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBProductTaxCategoryMap.class)));
        }

        if (oldVersion < 79) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBOrderItemMenuModifier.class)));
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBMenuModifierOption.class)));

            addColumnToDBIfNotExist(db, DBOrderItem.class, "menuId", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "menuName", "TEXT");

            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "modifierOptionId", "INTEGER");
        }

        if (oldVersion < 80) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "customerGroupNumber", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "orderTypeId", "INTEGER");
        }

        if (oldVersion < 81) {
            addColumnToDBIfNotExist(db, DBOrder.class, "tableMobileId", "BIGINT");
        }

        if (oldVersion < 82) {
            addColumnToDBIfNotExist(db, DBOrder.class, "firstSalesPersonName", "TEXT");
        }

        if (oldVersion < 83) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "isMeal", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "mealGroupNumber", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "kitGroupNumber", "INTEGER");

            addColumnToDBIfNotExist(db, DBProductService.class, "isMeal", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "maximumSelection", "INTEGER");
        }

        if (oldVersion < 84) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "actionsRequired", "INTEGER");
        }

        if (oldVersion < 85) {
            addColumnToDBIfNotExist(db, DBPartner.class, "teamViewerSupportConfig", "TEXT");
            DBTableVersion.resetVersionForEntity(DBPartner.class);
        }

        if (oldVersion < 86) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "predefinedSubtotal", "REAL");
        }

        if (oldVersion < 88) {
            addColumnToDBIfNotExist(db, DBTax.class, "taxType", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderTax.class, "taxType", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBTax.class);
        }

        if (oldVersion < 89) {
            addColumnToDBIfNotExist(db, DBSelfCheckout.class, "customCreditCardAmounts", "TEXT");
            DBTableVersion.resetVersionForEntity(DBSelfCheckout.class);
        }

        if (oldVersion < 90) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "loyaltyProvider", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 91) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "startUpCashDenominations", "TEXT");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerCountDenominations", "TEXT");
        }

        if (oldVersion < 92) {
            addColumnToDBIfNotExist(db, DBCompany.class, "giftCardProvider", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 94) {
            addColumnToDBIfNotExist(db, DBCategory.class, "isActive", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCategory.class);
        }

        if (oldVersion < 95) {
            addColumnToDBIfNotExist(db, DBWalkIn.class, "enableSubContact", "INTEGER");
            addColumnToDBIfNotExist(db, DBWalkIn.class, "enableServiceProvider", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBWalkIn.class);
        }

        if (oldVersion < 96) {
            addColumnToDBIfNotExist(db, DBTaxCategory.class, "isSystem", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBTaxCategory.class);
        }

        if (oldVersion < 97) {
            addColumnToDBIfNotExist(db, DBCompany.class, "cdpEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "cdpSettingsJson", "TEXT");

            DBTableVersion.resetVersionForEntity(DBCompany.class);
            DBTableVersion.resetVersionForEntity(DBTaxCategory.class);
            DBTableVersion.resetVersionForEntity(DBTax.class);
        }

        if (oldVersion < 102) {
            // The same two columns go into both tables, and each table's version is reset, so the
            // customer and employee entities stay in step.
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "parentCustomerId", "INTEGER");
                addColumnToDBIfNotExist(db, cls, "parentCustomerMobileId", "BIGINT");
                DBTableVersion.resetVersionForEntity(cls);
            }
        }

        if (oldVersion < 104) {
            // Two advertisement tables that did not exist at older versions are created from their
            // registered models.
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBAdvertisements.class)));
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBAdvertisementCategoryMap.class)));

            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "showAdFullScreen", "INTEGER");
            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "enableLoyalty", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);
        }

        if (oldVersion < 105) {
            addColumnToDBIfNotExist(db, DBProductService.class, "allowNegativeInventory", "INTEGER");
            // Every existing product gets allowNegativeInventory = 1 rather than the NULL the new
            // column would otherwise hold.
            db.execSQL("UPDATE DBProductService SET allowNegativeInventory = 1");
        }

        if (oldVersion < 106) {
            addColumnToDBIfNotExist(db, DBOrder.class, "lockedDeviceName", "TEXT");
        }

        if (oldVersion < 107) {
            addColumnToDBIfNotExist(db, DBProductService.class, "quickCheckout", "INTEGER");
            // Every existing product gets quickCheckout = 1.
            db.execSQL("UPDATE DBProductService SET quickCheckout = 1");
        }

        if (oldVersion < 108) {
            addColumnToDBIfNotExist(db, DBPayment.class, "overPaymentAmount", "REAL");
        }

        if (oldVersion < 109) {
            addColumnToDBIfNotExist(db, DBProductService.class, "sendToKitchen", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "liveUpdatesEnabled", "INTEGER");
        }

        if (oldVersion < 110) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "itemsGrouping", "INTEGER");
        }

        if (oldVersion < 111) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableCreditCardSignature", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 112) {
            // sync interval is stored in milliseconds, clamp it to 5..60 minutes
            int syncInterval = Settings.getInt("SYNC_INTERVAL_KEY", 900000) / (60 * 1000);
            // Integer division drops the remainder. For example, 120000 ms reads as 2 minutes and
            // is raised to 300000; 299999 ms reads as 4 and is raised too; the default 900000
            // reads as 15 and stays; 4500000 reads as 75 and is lowered to 3600000.
            if (syncInterval < 5) {
                Settings.putInt("SYNC_INTERVAL_KEY", 5 * 60 * 1000);
            } else if (syncInterval > 60) {
                Settings.putInt("SYNC_INTERVAL_KEY", 60 * 60 * 1000);
            }
        }

        if (oldVersion < 113) {
            addColumnToDBIfNotExist(db, DBMenu.class, "imageUrl", "TEXT");
            DBTableVersion.resetVersionForEntity(DBMenu.class);
        }

        if (oldVersion < 121) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "modifiedDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "numberOfColumns", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "numberOfRows", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "bumpBarEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "layoutModeId", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "completionThreshold", "INTEGER");
        }

        if (oldVersion < 123) {
            addColumnToDBIfNotExist(db, DBOrder.class, "balance", "REAL");
            DBTableVersion.resetVersionForEntity(DBOrder.class);
        }

        if (oldVersion < 124) {
            addColumnToDBIfNotExist(db, DBProductService.class, "ebtQualified", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "ebtEnabled", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBProductService.class);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 126) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "companyId", "INTEGER");
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "checkedOutDateTime", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBWalkInCustomer.class);
        }

        if (oldVersion < 127) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBVoidReason.class)));
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBVoidReport.class)));
        }

        if (oldVersion < 128) {
            addColumnToDBIfNotExist(db, DBCompany.class, "nbcEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "shippingStatusId", "INTEGER");

            addColumnToDBIfNotExist(db, DBOrderItem.class, "shippingDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "shippingStatusId", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 129) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBSentToKitchen.class)));
        }

        if (oldVersion < 130) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireAddress", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireDateTime", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderType.class, "showAddressOnReceipt", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderType.class, "availableOnline", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBOrderType.class);
        }

        if (oldVersion < 132) {
            addColumnToDBIfNotExist(db, DBMenu.class, "availabilityStartDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenu.class, "availabilityEndDate", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBMenu.class);
        }

        if (oldVersion < 133) {
            addColumnToDBIfNotExist(db, DBOrderTax.class, "isTaxPercentage", "INTEGER");
        }

        if (oldVersion < 134) {
            addColumnToDBIfNotExist(db, DBOrder.class, "shippingDate", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBOrder.class);
        }

        if (oldVersion < 136) {
            addColumnToDBIfNotExist(db, DBOrder.class, "deviceId", "TEXT");
            addColumnToDBIfNotExist(db, DBOrder.class, "registerName", "TEXT");
            DBTableVersion.resetVersionForEntity(DBOrder.class);
        }

        if (oldVersion < 137) {
            addColumnToDBIfNotExist(db, DBProductService.class, "maximumItemAllowed", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 138) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "autoBumpVoidedOrders", "INTEGER");
        }

        if (oldVersion < 139) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "sendToKitchen", "INTEGER");
        }

        if (oldVersion < 140) {
            addColumnToDBIfNotExist(db, DBTimeClock.class, "timeClockTypeId", "INTEGER");
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBTimeClockDepartment.class)));
        }

        if (oldVersion < 141) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "modifierCode", "TEXT");
            DBTableVersion.resetVersionForEntity(DBMenuModifier.class);

            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "modifierCode", "TEXT");
        }

        if (oldVersion < 142) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "bumpOrdersOnSelection", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "breakLongOrder", "INTEGER");

            addColumnToDBIfNotExist(db, DBOrderItem.class, "createdOn", "INTEGER");
        }

        if (oldVersion < 143) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isRaincheckEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "raincheckCustomPaymentMethodId", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBCompany.class);

            addColumnToDBIfNotExist(db, DBCustomPaymentMethod.class, "isGiftCardBased", "INTEGER");
            addColumnToDBIfNotExist(db, DBCustomPaymentMethod.class, "giftCardAllowMultipleUsage", "INTEGER");
            addColumnToDBIfNotExist(db, DBCustomPaymentMethod.class, "giftCardExpirationTerm", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBCustomPaymentMethod.class);

            addColumnToDBIfNotExist(db, DBGiftCard.class, "customPaymentMethodId", "INTEGER");
            addColumnToDBIfNotExist(db, DBGiftCard.class, "allowMultipleUsage", "INTEGER");
            addColumnToDBIfNotExist(db, DBGiftCard.class, "expirationDate", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBGiftCard.class);

            addColumnToDBIfNotExist(db, DBProductService.class, "availableStartDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "availableEndDate", "INTEGER");

            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "isNotForSale", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "availableStartDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "availableEndDate", "INTEGER");

            addColumnToDBIfNotExist(db, DBMenuModifier.class, "modifierOptionId", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "isNotForSale", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "availableStartDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "availableEndDate", "INTEGER");

            db.execSQL("UPDATE DBMenuModifierSet SET isNotForSale = 0");
            db.execSQL("UPDATE DBMenuModifier SET isNotForSale = 0");

            // The version resets for products, modifier sets and modifiers apply only to
            // restaurants. Every business type still gets the new columns and the isNotForSale
            // backfill above.
            if (businessType.isRestaurant()) {
                DBTableVersion.resetVersionForEntity(DBProductService.class);
                DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
                DBTableVersion.resetVersionForEntity(DBMenuModifier.class);
            }
        }

        if (oldVersion < 144) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireCustomer", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireServingTime", "INTEGER");

            // Both new requirement flags start at 0 for existing order types.
            db.execSQL("UPDATE DBOrderType SET requireCustomer = 0");
            db.execSQL("UPDATE DBOrderType SET requireServingTime = 0");

            DBTableVersion.resetVersionForEntity(DBOrderType.class);
        }

        if (oldVersion < 146) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "createdOn", "INTEGER");
        }

        if (oldVersion < 147) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "orderItemMobileId", "BIGINT");
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "orderItemId", "INTEGER");
        }

        if (oldVersion < 148) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "assignmentType", "INTEGER");
        }

        if (oldVersion < 149) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "deviceName", "TEXT");
        }

        if (oldVersion < 150) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "timeClockTypeIds", "TEXT");
        }

        if (oldVersion < 151) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "requireSpecialPermission", "INTEGER");
            // Existing discounts start without the special-permission requirement.
            db.execSQL("UPDATE DBDiscount SET requireSpecialPermission = 0");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 152) {
            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "modifierSetCode", "TEXT");

            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "modifierSetCode", "TEXT");
            DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
        }

        if (oldVersion < 153) {
            addColumnToDBIfNotExist(db, DBPartner.class, "isGolfFeaturesEnabled", "INTEGER");
            db.execSQL("UPDATE DBPartner SET isGolfFeaturesEnabled = 0");
            DBTableVersion.resetVersionForEntity(DBPartner.class);
        }

        if (oldVersion < 155) {
            addColumnToDBIfNotExist(db, DBWalkIn.class, "averageServiceTime", "INTEGER");
            addColumnToDBIfNotExist(db, DBWalkIn.class, "enableService", "INTEGER");

            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "serviceId", "INTEGER");
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "inService", "INTEGER");
        }

        if (oldVersion < 156) {
            addColumnToDBIfNotExist(db, DBOrder.class, "orderSourceId", "INTEGER");
        }

        if (oldVersion < 158) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "customerMId", "BIGINT");
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "deletedByEmployeeId", "INTEGER");
        }

        if (oldVersion < 160) {
            addColumnToDBIfNotExist(db, DBProductService.class, "buttonColor", "INTEGER");
            addColumnToDBIfNotExist(db, DBCategory.class, "buttonColor", "INTEGER");

            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "colorCodingEnabled", "INTEGER");
        }

        if (oldVersion < 164) {
            addColumnToDBIfNotExist(db, DBProductService.class, "tareWeight", "REAL");
        }

        if (oldVersion < 165) {
            addColumnToDBIfNotExist(db, DBCompany.class, "sqAccessToken", "TEXT");
            addColumnToDBIfNotExist(db, DBCompany.class, "sqAccessTokenExpireOn", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "sqLocationId", "TEXT");
            addColumnToDBIfNotExist(db, DBCompany.class, "isGolfFeaturesEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "receiptImageUrl", "TEXT");

            // isGolfFeaturesEnabled is set to 0 for every company row before the company version
            // is reset.
            db.execSQL("UPDATE DBCompany SET isGolfFeaturesEnabled = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 166) {
            addColumnToDBIfNotExist(db, DBWalkIn.class, "showQueue", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "sellOnline", "INTEGER");
        }

        if (oldVersion < 167) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "serviceStartDate", "INTEGER");
        }

        if (oldVersion < 170) {
            addColumnToDBIfNotExist(db, DBOrderSmsReceipt.class, "joinLoyaltyProgram", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderEmailReceipt.class, "joinLoyaltyProgram", "INTEGER");
        }

        if (oldVersion < 171) {
            addColumnToDBIfNotExist(db, DBCompany.class, "showCategoryAllOnRegister", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "showCategoryAndProductImagesOnRegister", "INTEGER");
        }

        if (oldVersion < 173) {
            // Turns on both register display options for existing companies. The columns were
            // added at 171, so without this they would read NULL.
            db.execSQL("UPDATE DBCompany SET showCategoryAndProductImagesOnRegister = 1");
            db.execSQL("UPDATE DBCompany SET showCategoryAllOnRegister = 1");
        }

        if (oldVersion < 175) {
            addColumnToDBIfNotExist(db, DBWalkIn.class, "printServiceReceipt", "INTEGER");
        }

        if (oldVersion < 176) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "groupId", "TEXT");
        }

        if (oldVersion < 177) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableKitPrepaidPackage", "INTEGER");
            db.execSQL("UPDATE DBCompany SET enableKitPrepaidPackage = 0");

            addColumnToDBIfNotExist(db, DBProductService.class, "isPrepaidPackage", "INTEGER");
            db.execSQL("UPDATE DBProductService SET isPrepaidPackage = 0");

            addColumnToDBIfNotExist(db, DBOrderItem.class, "redemptionQuantity", "REAL");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "orderPackageItemId", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBCompany.class);

            // Re-queues rows for upload as inserts: local customers without a server id, and order
            // items and orders linked to a customer only by mobile id, get isInserted = 1 and
            // isUpdated = 0.
            db.execSQL("UPDATE DBCustomer SET isInserted = 1, isUpdated = 0 WHERE id IS NULL");
            db.execSQL("UPDATE DBOrderItem SET isInserted = 1, isUpdated = 0 WHERE customerId IS NULL AND customerMobileId IS NOT NULL");
            db.execSQL("UPDATE DBOrder SET isInserted = 1, isUpdated = 0 WHERE customerId IS NULL AND customerMobileId IS NOT NULL");
        }

        if (oldVersion < 179) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "status", "INTEGER");
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "servicesIds", "TEXT");

            DBTableVersion.resetVersionForEntity(DBWalkInCustomer.class);
        }

        if (oldVersion < 180) {
            addColumnToDBIfNotExist(db, DBKitProductItem.class, "isFixedPrice", "INTEGER");
            db.execSQL("UPDATE DBKitProductItem SET isFixedPrice = 0");
            DBTableVersion.resetVersionForEntity(DBKitProductItem.class);
        }

        if (oldVersion < 181) {
            addColumnToDBIfNotExist(db, DBCompany.class, "raincheckStartingNumber", "BIGINT");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 182) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "onlyForMarketing", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 183) {
            addColumnToDBIfNotExist(db, DBPayment.class, "customAttributes", "TEXT");
        }

        if (oldVersion < 184) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "customerId", "INTEGER");
        }

        if (oldVersion < 185) {
            DBTableVersion.resetVersionForEntity(DBDiscount.class);

            // The current value of NEED_TO_RESTORE_NETWORK_KEY_2 is copied into ENABLE_LOCAL_SYNC.
            boolean needMigrateSettings = Settings.getBool("NEED_TO_RESTORE_NETWORK_KEY_2");
            Settings.putBool("ENABLE_LOCAL_SYNC", needMigrateSettings);
        }

        if (oldVersion < 186) {
            addColumnToDBIfNotExist(db, DBTimeClockDepartment.class, "type", "INTEGER");
            addColumnToDBIfNotExist(db, DBTimeClockDepartment.class, "duration", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBTimeClockDepartment.class);
        }

        if (oldVersion < 187) {
            addColumnToDBIfNotExist(db, DBTimeClockSettings.class, "requireClockInForSale", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBTimeClockSettings.class);
        }

        if (oldVersion < 188) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "parentCustomerName", "TEXT");
        }

        if (oldVersion < 189) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "companyId", "INTEGER");
        }

        if (oldVersion < 190) {
            // Moves the register start page from DEFAULT_REGISTER_PAGE to REGISTER_HOME_PAGE, then
            // clears the old key by writing null.
            String defaultPageId = Settings.getString("DEFAULT_REGISTER_PAGE");
            Settings.putString("REGISTER_HOME_PAGE", defaultPageId);
            Settings.putString("DEFAULT_REGISTER_PAGE", null);
        }

        if (oldVersion < 191) {
            addColumnToDBIfNotExist(db, DBCustomer.class, "customFields", "TEXT");
            addColumnToDBIfNotExist(db, DBEmployee.class, "customFields", "TEXT");
        }

        if (oldVersion < 192) {
            addColumnToDBIfNotExist(db, DBProductService.class, "categoryPath", "TEXT");
        }

        if (oldVersion < 195) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "applyOrder", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "orderGroup", "INTEGER");
            // applyOrder is set to 0 for every existing order discount; orderGroup stays NULL.
            db.execSQL("UPDATE DBOrderDiscount SET applyOrder = 0");
        }

        if (oldVersion < 196) {
            addColumnToDBIfNotExist(db, DBCompany.class, "teeSheetType", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 197) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "isDiscountsAutomationDisabled", "INTEGER");
            db.execSQL("UPDATE DBOrderItem SET isDiscountsAutomationDisabled = 0");
        }

        if (oldVersion < 198) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "isTaxesDisabled", "INTEGER");
            db.execSQL("UPDATE DBOrderItem SET isTaxesDisabled = 0");
        }

        if (oldVersion < 199) {
            addColumnToDBIfNotExist(db, DBMenu.class, "availableOnPOS", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenu.class, "availableByDaysOfWeek", "INTEGER");
            // Existing menus start visible on the register, with availableByDaysOfWeek = 0.
            db.execSQL("UPDATE DBMenu SET availableOnPOS = 1" +
                    ", availableByDaysOfWeek = 0");
        }

        if (oldVersion < 200) {
            addColumnToDBIfNotExist(db, DBCompany.class, "timeSlotDividers", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "timeSlotTime", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 201) {
            // Delegates to Diagnostics, so this step writes through ActiveAndroid rather than
            // through db.
            Diagnostics.markPartiallySyncedOrdersWithChildrenAsInserted();
        }

        if (oldVersion < 203) {
            addColumnToDBIfNotExist(db, DBBooking.class, "employeePreference", "INTEGER");
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "employeePreference", "INTEGER");
        }

        if (oldVersion < 204) {
            // The subquery counts the whole table, so when more than one row exists every row is
            // deleted, and a single row is kept. The version reset follows each delete.
            db.execSQL("DELETE FROM DBCustomerDisplay WHERE (SELECT COUNT(*) FROM DBCustomerDisplay) > 1");
            DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);
            db.execSQL("DELETE FROM DBLoyaltyProgram WHERE (SELECT COUNT(*) FROM DBLoyaltyProgram) > 1");
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 205) {
            DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        }

        if (oldVersion < 206) {
            addColumnToDBIfNotExist(db, DBCompany.class, "countriesToShip", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 207) {
            // Clears the table through ActiveAndroid's Delete builder before resetting its
            // version.
            new Delete().from(DBFormFieldSettings.class)
                    .execute();
            DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        }

        if (oldVersion < 209) {
            addColumnToDBIfNotExist(db, DBAdvertisementCategoryMap.class, "categoryCode", "TEXT");
            DBTableVersion.resetVersionForEntity(DBAdvertisementCategoryMap.class);
            addColumnToDBIfNotExist(db, DBCategory.class, "categoryCode", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCategory.class);
            addColumnToDBIfNotExist(db, DBWalkIn.class, "timeOut", "TEXT");
            DBTableVersion.resetVersionForEntity(DBWalkIn.class);
        }

        if (oldVersion < 210) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "additionalTaxesValue", "REAL");
        }

        if (oldVersion < 211) {
            addColumnToDBIfNotExist(db, DBCompany.class, "requireOtherContact", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 212) {
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "appointmentMId", "BIGINT");
        }

        if (oldVersion < 213) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "buttonColor", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "requireModifierOption", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBMenuModifier.class);
        }

        if (oldVersion < 214) {
            addColumnToDBIfNotExist(db, DBTimeClockSettings.class, "enableAutomaticSignOutUponClockOut", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBTimeClockSettings.class);
        }

        if (oldVersion < 215) {
            addColumnToDBIfNotExist(db, DBOrder.class, "changesAllowed", "INTEGER");
        }

        if (oldVersion < 216) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "productSku", "TEXT");

            addColumnToDBIfNotExist(db, DBOrderPackageItem.class, "discountId", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderPackageItem.class, "discountCode", "TEXT");

            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "reservedAmount", "REAL");
        }

        if (oldVersion < 217) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "productName", "TEXT");

            addColumnToDBIfNotExist(db, DBDiscount.class, "automationType", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscount.class, "enableProgressTracking", "INTEGER");
            db.execSQL("UPDATE DBDiscount SET enableProgressTracking = 0");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 218) {
            addColumnToDBIfNotExist(db, DBTip.class, "timeClockId", "INTEGER");
            addColumnToDBIfNotExist(db, DBTip.class, "timeClockMobileId", "BIGINT");
            addColumnToDBIfNotExist(db, DBTip.class, "paymentMobileId", "BIGINT");
            addColumnToDBIfNotExist(db, DBTip.class, "createdOn", "INTEGER");
        }

        if (oldVersion < 221) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "showSummaryView", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "itemsFontSize", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "modifiersFontSize", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "summaryCountFontSize", "INTEGER");

            // Sets defaults on every kitchen display device row: summary view on, and the three
            // font-size columns set to 19, 16 and 64.
            String updateQuery = String.format("UPDATE DBKitchenDisplayDevice" +
                    " SET showSummaryView = 1" +
                    ", itemsFontSize = %s" +
                    ", modifiersFontSize = %s" +
                    ", summaryCountFontSize = %s",
                    19,
                    16,
                    64);
            db.execSQL(updateQuery);
        }

        if (oldVersion < 222) {
            addColumnToDBIfNotExist(db, DBTaxCategory.class, "companyId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBTaxCategory.class);
        }

        if (oldVersion < 223) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableHstRebate", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "hstRebateLimit", "REAL");
            addColumnToDBIfNotExist(db, DBCompany.class, "hstRebateTaxCategory", "INTEGER");

            addColumnToDBIfNotExist(db, DBProductService.class, "hstRebateQualified", "INTEGER");

            if (businessType.isRestaurant()) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 225) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "fingerprintData", "TEXT");
            addColumnToDBIfNotExist(db, DBEmployee.class, "isFingerprintDataChanged", "INTEGER");
        }

        if(oldVersion < 226) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "specialDiscountsCount", "INTEGER");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "specialDiscountsAmount", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "giftCardsCount", "INTEGER");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "giftCardsAmount", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "voidsCount", "INTEGER");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "voidsAmount", "REAL");
        }

        if(oldVersion < 228) {
            addColumnToDBIfNotExist(db, DBCustomPaymentMethod.class, "requireAuthCode", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCustomPaymentMethod.class);
        }

        if(oldVersion < 229) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enablePrintStarterReceipt", "INTEGER");

            // company is null when the lookup above failed, and the reset is then skipped.
            if (company != null && company.isGolfEnabled()) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 230) {
            addColumnToDBIfNotExist(db, DBBooking.class, "originalStartDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBBooking.class, "originalEndDate", "INTEGER");
        }

        if (oldVersion < 231) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "themeId", "INTEGER");
        }

        if (oldVersion < 232) {
            addColumnToDBIfNotExist(db, DBOrder.class, "marketingLogId", "INTEGER");
        }

        if (oldVersion < 233) {
            // Clears all cached data for this chain
            if (company != null && company.getChain() == DBCompany.Chain.RUNZA) {
                // Runs the whole maintenance pass during the upgrade, but only for the one chain
                // checked here. The null callback skips the progress and success calls.
                // cleanUpOldData also records a completion date and reschedules the next run.
                cleanUpOldData(null);
            }
        }

        if (oldVersion < 235) {
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "notAvailableInOrderTypes", "TEXT");
        }

        if (oldVersion < 236) {
            addColumnToDBIfNotExist(db, DBCompany.class, "payLaterBehavior", "INTEGER");
            db.execSQL("UPDATE DBCompany SET payLaterBehavior = 0");

            addColumnToDBIfNotExist(db, DBPayment.class, "originalOrderId", "INTEGER");
            addColumnToDBIfNotExist(db, DBPayment.class, "originalOrderMobileId", "BIGINT");
        }

        if (oldVersion < 237) {
            addColumnToDBIfNotExist(db, DBProductService.class, "ageRestriction", "INTEGER");
        }

        if (oldVersion < 238) {
            DBTableVersion.resetVersionForEntity(DBGroup.class);
        }

        if (oldVersion < 240) {
            addColumnToDBIfNotExist(db, DBCompany.class, "autoBalancePayLaterTransactions", "INTEGER");

            // Only companies with pay-later enabled get the company version reset; the column is
            // added for everyone.
            if (company != null && company.payLaterEnabled) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 241) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isSplit", "INTEGER");

            addColumnToDBIfNotExist(db, DBPayment.class, "splitBillNumber", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "splitBillNumber", "INTEGER");
            addColumnToDBIfNotExist(db, DBTip.class, "splitBillNumber", "INTEGER");
        }

        if (oldVersion < 242) {
            // isPayLaterEnabled is added to both tables. Their versions are reset only for
            // pay-later companies.
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "isPayLaterEnabled", "INTEGER");

                if (company != null && company.payLaterEnabled) {
                    DBTableVersion.resetVersionForEntity(cls);
                }
            }

            // Every existing customer gets the pay-later flag set to 1, while employees keep NULL.
            db.execSQL("UPDATE DBCustomer SET isPayLaterEnabled = 1");
        }

        if (oldVersion < 243) {
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "customerTypeId", "INTEGER");
                DBTableVersion.resetVersionForEntity(cls);
            }
        }

        if (oldVersion < 244) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "redemptionType", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);

            try {
                // Sets redemptionType = 1 on every loyalty program, for one specific chain only.
                // An exception here is logged and the upgrade continues.
                if (company != null && (company.getChain() == DBCompany.Chain.MENCHIES)) {
                    db.execSQL("UPDATE DBLoyaltyProgram SET redemptionType = 1");
                }
            }
            catch (Exception ex) {
                LogManager.log(ex);
            }
        }

        if (oldVersion < 245) {
            addColumnToDBIfNotExist(db, DBProductService.class, "specialReceiptText", "TEXT");
        }

        if(oldVersion < 246) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "bookingId", "INTEGER");
        }

        if(oldVersion < 247) {
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "slideImageUrl1", "TEXT");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "slideImageUrl2", "TEXT");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "slideImageUrl3", "TEXT");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "startDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "endDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "startTime", "INTEGER");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "endTime", "INTEGER");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "weekDays", "INTEGER");
        }

        if (oldVersion < 248) {
            // The customer version is reset only when the company uses external identification.
            // The AUTO_ASSIGN_SALES_PERSON setting is turned on for one specific chain only.
            if (company != null && company.isExternalIdentificationUsed()) {
                DBTableVersion.resetVersionForEntity(DBCustomer.class);
            }

            if (company != null && company.getChain() == DBCompany.Chain.ELS) {
                Settings.putBool("AUTO_ASSIGN_SALES_PERSON", true);
            }
        }

        if (oldVersion < 249) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isAffectedByManualDiscounts", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "isAffectedByAutomatedDiscounts", "INTEGER");

            addColumnToDBIfNotExist(db, DBDiscount.class, "isApplicableToBundleItems", "INTEGER");
        }

        if (oldVersion < 251) {
            addColumnToDBIfNotExist(db, DBCompany.class, "levelUpEnabled", "INTEGER");
        }

        if (oldVersion < 252) {
            addColumnToDBIfNotExist(db, DBPayment.class, "isOffline", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "hasOfflinePayments", "INTEGER");
        }

        if (oldVersion < 253) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "adId", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "itemSource", "INTEGER");
        }

        if (oldVersion < 254) {
            // Adds entityVersion to five entity tables, typed here as VersionedSyncableEntity, and
            // resets each table's version.
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends VersionedSyncableEntity>>asList(DBBooking.class, DBCustomer.class, DBEmployee.class, DBTimeClock.class, DBOrder.class)) {
                addColumnToDBIfNotExist(db, cls, "entityVersion", "INTEGER");
                DBTableVersion.resetVersionForEntity(cls);
            }
        }

        if (oldVersion < 255) {
            addColumnToDBIfNotExist(db, DBCompany.class, "allowSellMembershipsUsingPayLater", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "allowRenewMembershipsUsingPayLater", "INTEGER");

            addColumnToDBIfNotExist(db, DBProductService.class, "rmptCustomPayFrequencyValue", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "rmptIsRecurring", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "fixedFee", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "splitPercentage", "INTEGER");

            if (company != null && company.enableMembership) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);

                // Counts products with a positive rmptProductTypeId through ActiveAndroid. Product
                // data is reset only when at least one such product exists.
                int membershipProductsCount = new Select()
                        .from(DBProductService.class)
                        .where("rmptProductTypeId IS NOT NULL AND rmptProductTypeId > 0")
                        .count();

                if (membershipProductsCount > 0) {
                    DBTableVersion.resetVersionForEntity(DBProductService.class);
                }
            }
        }

        if (oldVersion < 256) {
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "startTimeMilliseconds", "INTEGER");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "startDateMilliseconds", "INTEGER");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "endTimeMilliseconds", "INTEGER");
            addColumnToDBIfNotExist(db, DBAdvertisements.class, "endDateMilliseconds", "INTEGER");
        }

        if (oldVersion < 257) {
            addColumnToDBIfNotExist(db, DBGiftCard.class, "isProcessed", "INTEGER");
        }

        if (oldVersion < 258) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isEZTeeProCustomerSyncEnabled", "INTEGER");

            if (company != null && company.isGolfEnabled()) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 260) {
            addColumnToDBIfNotExist(db, DBGiftCard.class, "isValidated", "INTEGER");
        }

        if (oldVersion < 261) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "useSkuCountForSummary", "INTEGER");

            addColumnToDBIfNotExist(db, DBOrder.class, "finalizedDeviceId", "TEXT");
            addColumnToDBIfNotExist(db, DBOrder.class, "finalizedDeviceName", "TEXT");
            addColumnToDBIfNotExist(db, DBOrder.class, "finalizedRegisterName", "TEXT");

            addColumnToDBIfNotExist(db, DBPayment.class, "deviceId", "TEXT");
            addColumnToDBIfNotExist(db, DBPayment.class, "deviceName", "TEXT");
            addColumnToDBIfNotExist(db, DBPayment.class, "registerName", "TEXT");
        }

        if (oldVersion < 262) {
            addColumnToDBIfNotExist(db, DBPartner.class, "customUpdatesEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBPartner.class, "customUpdatesUrl", "TEXT");
            addColumnToDBIfNotExist(db, DBPartner.class, "signatureFingerprint", "TEXT");

            DBTableVersion.resetVersionForEntity(DBPartner.class);
        }

        if (oldVersion < 263) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "closeEmployeeId", "INTEGER");
        }

        if (oldVersion < 264) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "buttonColor", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 265) {
            addColumnToDBIfNotExist(db, DBPayment.class, "approvedAmount", "INTEGER");
        }

        if (oldVersion < 266) {
            addColumnToDBIfNotExist(db, DBPayment.class, "isVoid", "INTEGER");
            db.execSQL("UPDATE DBPayment SET isVoid = 0");
        }

        if (oldVersion < 267) {
            // Clears ICDevice's cached identifiers first, so the two getters below return freshly
            // computed values.
            ICDevice.resetCache();
            final String oldDeviceId = ICDevice.getMacAddress();
            final String deviceId = ICDevice.getOldHardwareId();

            // Nothing is rewritten when the two identifiers already match.
            if (!oldDeviceId.equals(deviceId)) {
                final String oldDeviceIdSuffix = "@" + oldDeviceId;
                final String deviceIdSuffix = "@" + deviceId;
                // After migrateColumnValue's String.format, this becomes LIKE '%old', that is,
                // values ending in the old identifier. With placeholder identifiers A and B, a
                // deviceId ending in A has A replaced by B.
                final String endsWithFormat = "'%%%s'";

                for (String tableName: Arrays.asList(
                            "DBCashRegister",
                            "DBOrder",
                            "DBPayment"))
                {
                    migrateColumnValue(db, tableName, "deviceId", oldDeviceId, deviceId, endsWithFormat);
                }

                for (String tableName: Arrays.asList(
                            "DBEntityLock",
                            "DBOrder",
                            "DBPayment"))
                {
                    // deviceName columns are matched on '@' plus the identifier, so only names
                    // ending in '@A' are changed, to end in '@B'.
                    migrateColumnValue(db, tableName, "deviceName", oldDeviceIdSuffix, deviceIdSuffix, endsWithFormat);
                }

                migrateColumnValue(db, "DBOrder", "finalizedDeviceId", oldDeviceId, deviceId, endsWithFormat);
                migrateColumnValue(db, "DBOrder", "finalizedDeviceName", oldDeviceIdSuffix, deviceIdSuffix, endsWithFormat);

                migrateColumnValue(db, "DBPinPadDevice", "deviceUId", oldDeviceIdSuffix, deviceIdSuffix, endsWithFormat);

                // Becomes LIKE '%@A"%': it matches text that contains the old suffix followed
                // directly by a double quote anywhere in the value, not only at its end.
                final String containsFormat = "'%%%s\"%%'";
                migrateColumnValue(db, "DBPinPadDevice", "deviceProperties", oldDeviceIdSuffix, deviceIdSuffix, containsFormat);

                migrateColumnValue(db, "DBDeviceOperation", "deviceUniqueId", oldDeviceId, deviceId, endsWithFormat);

                // The default printer id stored in Settings carries the same suffix and is
                // rewritten in Java with String.replace. An empty or unset id is left alone.
                String devicePrinterId = Settings.getString("SETTINGS_DEFAULT_PRINTER_ID_KEY");
                if (!TextUtils.isEmpty(devicePrinterId)) {
                    devicePrinterId = devicePrinterId.replace(oldDeviceIdSuffix, deviceIdSuffix);
                    Settings.putString("SETTINGS_DEFAULT_PRINTER_ID_KEY", devicePrinterId);
                }
            }
        }

        if (oldVersion < 268) {
            addColumnToDBIfNotExist(db, DBCompany.class, "doingBusinessAs", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 269) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableOnlineOrdering", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "enableDelivery", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "deliveryPerEmployee", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "deliveryEmployeeAssignMethodId", "INTEGER");
            addColumnToDBIfNotExist(db, DBEmployee.class, "receiveDeliveryOrders", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "deliveryEmployeeId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
            DBTableVersion.resetVersionForEntity(DBEmployee.class);

            addColumnToDBIfNotExist(db, DBRegisterTask.class, "createdDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "scheduledDate", "INTEGER");
            // Register tasks are cleared right after gaining the two date columns, so no existing
            // task is left with those dates NULL.
            db.execSQL("DELETE FROM DBRegisterTask");
        }

        if (oldVersion < 270) {
            addColumnToDBIfNotExist(db, DBOrder.class, "creditCardTokenId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 271) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableSelfDelivery", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "enableLinetenDelivery", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "deliveryProviderId", "INTEGER");

            db.execSQL("UPDATE DBCompany"
                    + " SET enableSelfDelivery = 0"
                    + ", enableLinetenDelivery = 0");

            // Orders with a delivery employee are given provider id 1; the rest keep NULL.
            db.execSQL("UPDATE DBOrder "
                    + "SET deliveryProviderId = 1 "
                    + "WHERE deliveryEmployeeId IS NOT NULL");

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 272) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isTipAdjusted", "INTEGER");

            addColumnToDBIfNotExist(db, DBPayment.class, "isTipAdjusted", "INTEGER");
            addColumnToDBIfNotExist(db, DBPayment.class, "tipAmount", "REAL");
        }

        if (oldVersion < 273) {
            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "displayInterval", "INTEGER");
        }

        if (oldVersion < 274) {
            Settings.putBool("SQ_USE_SDK", SquarePaymentDevice.isReaderSdkSupported());
        }

        if(oldVersion < 275) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "bookingMobileId", "INTEGER");
        }

        if(oldVersion < 276) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "orderTypeCode", "TEXT");
            DBTableVersion.resetVersionForEntity(DBOrderType.class);
        }

        if (oldVersion < 278) {
            // Companies with the older enableLinetenDelivery flag set get the matching third-party
            // provider id through ActiveAndroid's Update builder; the rest keep NULL.
            addColumnToDBIfNotExist(db, DBCompany.class, "thirdPartyDeliveryProvider", "INTEGER");

            // migration of 'enableLinetenDelivery' flag
            new Update(DBCompany.class)
                    .set("thirdPartyDeliveryProvider = ?", Shipping.DeliveryProvider.Lineten.getId())
                    .where("enableLinetenDelivery = 1")
                    .execute();

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 279) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "discountsBreakdown", "TEXT");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "salesBreakdown", "TEXT");
        }

        if(oldVersion < 279) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "bookingMobileId", "INTEGER");
        }

        if (oldVersion < 280) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "paymentMobileId", "BIGINT");

            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "paymentMobileId", "BIGINT");
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "paymentId", "INTEGER");
        }

        if (oldVersion < 281) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "programName", "TEXT");
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 282) {
            addColumnToDBIfNotExist(db, DBDeviceOperation.class, "isFailed", "INTEGER");
            addColumnToDBIfNotExist(db, DBDeviceOperation.class, "description", "TEXT");
        }

        if (oldVersion < 283) {
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "isAlert", "INTEGER");
        }

        if (oldVersion < 284) {
            addColumnToDBIfNotExist(db, DBTip.class, "paymentId", "INTEGER");
        }

        if (oldVersion < 285) {
            addColumnToDBIfNotExist(db, DBPinPadDevice.class, "modifiedDate", "INTEGER");
        }

        if (oldVersion < 286) {
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "rvNumber", "BIGINT");
        }

        if (oldVersion < 287) {
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "hasAlerts", "INTEGER");
                addColumnToDBIfNotExist(db, cls, "latestAlertVersion", "INTEGER");
            }
        }

        if (oldVersion < 288) {
            ICDevice.resetCache();
            // A second identifier move, from the old hardware id to the current device id, over
            // the same tables and columns as the block for 267.
            final String oldDeviceId = ICDevice.getOldHardwareId();
            final String deviceId = ICDevice.getDeviceId();

            if (!oldDeviceId.equals(deviceId)) {
                final String oldDeviceIdSuffix = "@" + oldDeviceId;
                final String deviceIdSuffix = "@" + deviceId;
                final String endsWithFormat = "'%%%s'";

                for (String tableName: Arrays.asList(
                            "DBCashRegister",
                            "DBOrder",
                            "DBPayment"))
                {
                    migrateColumnValue(db, tableName, "deviceId", oldDeviceId, deviceId, endsWithFormat);
                }

                for (String tableName : Arrays.asList(
                            "DBEntityLock",
                            "DBOrder",
                            "DBPayment"))
                {
                    migrateColumnValue(db, tableName, "deviceName", oldDeviceIdSuffix, deviceIdSuffix, endsWithFormat);
                }

                migrateColumnValue(db, "DBOrder", "finalizedDeviceId", oldDeviceId, deviceId, endsWithFormat);
                migrateColumnValue(db, "DBOrder", "finalizedDeviceName", oldDeviceIdSuffix, deviceIdSuffix, endsWithFormat);

                migrateColumnValue(db, "DBPinPadDevice", "deviceUId", oldDeviceIdSuffix, deviceIdSuffix, endsWithFormat);

                final String containsFormat = "'%%%s\"%%'";
                migrateColumnValue(db, "DBPinPadDevice", "deviceProperties", oldDeviceIdSuffix, deviceIdSuffix, containsFormat);

                migrateColumnValue(db, "DBDeviceOperation", "deviceUniqueId", oldDeviceId, deviceId, endsWithFormat);

                String devicePrinterId = Settings.getString("SETTINGS_DEFAULT_PRINTER_ID_KEY");
                if (!TextUtils.isEmpty(devicePrinterId)) {
                    devicePrinterId = devicePrinterId.replace(oldDeviceIdSuffix, deviceIdSuffix);
                    Settings.putString("SETTINGS_DEFAULT_PRINTER_ID_KEY", devicePrinterId);
                }
            }
        }

        if (oldVersion < 289) {
            addColumnToDBIfNotExist(db, DBProductService.class, "availableShippingMethods", "TEXT");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "availableShippingMethods", "INTEGER");
        }

        if (oldVersion < 291) {
            // Both updates match rows whose identifier column ends with this device's id, and only
            // rows already on the server (isInserted = 0 with an id). Those rows are marked
            // updated, not inserted.
            final String deviceUId = ICDevice.getDeviceId();

            // Marks this device's synced pin pad records as updated
            db.execSQL(String.format("UPDATE DBPinPadDevice" +
                            " SET isUpdated = 1" +
                            " WHERE isInserted = 0 AND id IS NOT NULL" +
                            " AND deviceUId LIKE '%%%s'",
                    deviceUId));

            // Marks this device's open synced cash registers as updated
            db.execSQL(String.format("UPDATE DBCashRegister" +
                            " SET isUpdated = 1" +
                            " WHERE isInserted = 0 AND id IS NOT NULL" +
                            " AND closeDateTime IS NULL" +
                            " AND deviceId LIKE '%%%s'",
                    deviceUId));
        }

        if (oldVersion < 292) {
            addColumnToDBIfNotExist(db, DBProductService.class, "useIngredientCost", "INTEGER");
        }

        if (oldVersion < 293) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "selectedByDefault", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "defaultSelectedQuantity", "INTEGER");
        }

        if (oldVersion < 294) {
            // Turns IDLE_TIMEOUT on for one specific chain only.
            if (company != null && company.getChain() == DBCompany.Chain.ELS) {
                Settings.putBool("IDLE_TIMEOUT", true);
            }
        }

        if (oldVersion < 295) {
            addColumnToDBIfNotExist(db, DBGiftCard.class, "serverId", "INTEGER");
            addColumnToDBIfNotExist(db, DBGiftCard.class, "orderItemMobileId", "BIGINT");
        }

        if (oldVersion < 296) {
            addColumnToDBIfNotExist(db, DBTimeClock.class, "clockInDeviceId", "TEXT");
            addColumnToDBIfNotExist(db, DBTimeClock.class, "clockInRegisterName", "TEXT");
            addColumnToDBIfNotExist(db, DBTimeClock.class, "clockOutDeviceId", "TEXT");
            addColumnToDBIfNotExist(db, DBTimeClock.class, "clockOutRegisterName", "TEXT");
        }

        if (oldVersion < 297) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "showPointsOnCustomerReceipts", "INTEGER");
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "rewardPointsConversionRate", "REAL");
        }

        if (oldVersion < 298) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "quantity", "REAL");
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "quantity", "REAL");

            DBTableVersion.resetVersionForEntity(DBDiscountAppliedToCategories.class);
        }

        if (oldVersion < 300) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "isScheduled", "INTEGER");
            db.execSQL("UPDATE DBDiscount SET isScheduled = 0");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 301) {
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "modifierSetType", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "pizzaSide", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
        }

        if (oldVersion < 302) {
            addColumnToDBIfNotExist(db, DBCompany.class, "allowDiscountStacking", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 303) {
            addColumnToDBIfNotExist(db, DBProductService.class, "onlineOrderName", "TEXT");
            addColumnToDBIfNotExist(db, DBProductService.class, "ecommerceImageUrl", "TEXT");

            addColumnToDBIfNotExist(db, DBMenu.class, "ecommerceImageUrl", "TEXT");

            addColumnToDBIfNotExist(db, DBMenuModifier.class, "onlineOrderName", "TEXT");

            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "onlineOrderName", "TEXT");
        }

        if (oldVersion < 304) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "availableOnRegister", "INTEGER");

            db.execSQL("UPDATE DBOrderType SET availableOnRegister = 1");

            DBTableVersion.resetVersionForEntity(DBOrderType.class);
        }

        if (oldVersion < 305) {
            db.execSQL("DELETE FROM DBReceiptDesignerSettings");
            DBTableVersion.resetVersionForEntity(DBReceiptDesignerSettings.class);
        }

        if (oldVersion < 306) {
            addColumnToDBIfNotExist(db, DBCompany.class, "hasDeliveryZones", "INTEGER");
            if (company != null && company.enableDelivery) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 307) {
            addColumnToDBIfNotExist(db, DBOrder.class, "externalDeliveryProvider", "TEXT");
        }

        if (oldVersion < 308) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableStorePickup", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 309) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "timeframeSettings", "TEXT");
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 310) {
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "createdDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "scheduledDate", "INTEGER");
        }

        if (oldVersion < 311) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "managerEmployeeId", "INTEGER");
        }

        if (oldVersion < 313) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "shippingOptionId", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBOrderType.class);

            addColumnToDBIfNotExist(db, DBOrder.class, "processingStartDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "processingEndDate", "INTEGER");

            addColumnToDBIfNotExist(db, DBRegisterTask.class, "orderMobileId", "BIGINT");
        }

        if (oldVersion < 314) {
            // Force DBLoyaltyProgram resource reload
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 315) {
            addColumnToDBIfNotExist(db, DBTipSettings.class, "customizeTipsPerProduct", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBTipSettings.class);
        }

        if (oldVersion < 317) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isEligibleForTips", "INTEGER");
            // Only NULL values are set to 1, so a column that already existed keeps its values. A
            // column just added is NULL everywhere and gets 1 on every row.
            db.execSQL("UPDATE DBProductService" +
                    " SET isEligibleForTips = 1" +
                    " WHERE isEligibleForTips IS NULL");
        }

        if (oldVersion < 318) {
            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "showNumberPad", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);
        }

        if (oldVersion < 319) {
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "attemptNumber", "INTEGER");
            addColumnToDBIfNotExist(db, DBRegisterTask.class, "status", "INTEGER");
        }

        if (oldVersion < 320) {
            addColumnToDBIfNotExist(db, DBGroup.class, "isDefault", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBGroup.class);
        }

        if (oldVersion < 321) {
            // Stored vendor type ids at or above the threshold vendor's id move up by one, and
            // lower ids stay as they are. An unset value reads through Settings.getInt's default.
            int vendorTypeId = Settings.getInt("SCALE_VENDOR_TYPE");

            if(vendorTypeId >= Scale.VendorType.Toledo.getVendorTypeId()) {
                Settings.putInt("SCALE_VENDOR_TYPE", ++vendorTypeId);
            }
        }

        if (oldVersion < 323) {
            addColumnToDBIfNotExist(db, DBCategory.class, "availableOnline", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenu.class, "availableOnline", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "availableOnline", "INTEGER");

            if (company != null && company.enableSelfCheckout) {
                DBTableVersion.resetVersionForEntity(DBCategory.class);
                DBTableVersion.resetVersionForEntity(DBMenu.class);
                DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
            }
        }

        if (oldVersion < 324) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "availableOnRegister", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscount.class, "availableOnline", "INTEGER");
            // Every existing discount is set available on the register; availableOnline stays
            // NULL.
            db.execSQL("UPDATE DBDiscount SET availableOnRegister = 1");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 325) {
            addColumnToDBIfNotExist(db, DBProductService.class, "enableOnlineOrder", "INTEGER");

            if (company != null && company.enableSelfCheckout) {
                DBTableVersion.resetVersionForEntity(DBProductService.class);
            }
        }

        if (oldVersion < 327) {
            addColumnToDBIfNotExist(db, DBMenuModifierProductMap.class, "minNumberOfModifierSelected", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifierProductMap.class, "maxNumberOfModifierSelected", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBMenuModifierProductMap.class);
        }

        if(oldVersion < 328) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "isAvailableForSelfOrdering", "INTEGER");

            if (company != null && company.enableSelfCheckout) {
                DBTableVersion.resetVersionForEntity(DBOrderType.class);
            }
        }

        if (oldVersion < 329) {
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "serviceDiscountCode", "TEXT");
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "productDiscountCode", "TEXT");
        }

        if (oldVersion < 330) {

            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "discountMobileId", "BIGINT");

            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "code", "TEXT");

        }

        if (oldVersion < 331) {
            try {
                // Errors in this block are only logged, so a failing delete does not abort the
                // upgrade.
                db.execSQL("DELETE FROM DBAdvertisements");
                DBTableVersion.resetVersionForEntity(DBAdvertisements.class);

                db.execSQL("DELETE FROM DBAdvertisementCategoryMap");
                DBTableVersion.resetVersionForEntity(DBAdvertisementCategoryMap.class);
            }
            catch (Exception ex) {
                LogManager.log(ex);
            }
        }

        if (oldVersion < 335) {
            // Forces OFFLINE_DRAWER_CLOSE_ENABLED on, the same default that a first run for
            // company 0 receives at version 0.
            Settings.putBool("OFFLINE_DRAWER_CLOSE_ENABLED", true);

            addColumnToDBIfNotExist(db, DBCompany.class, "enableAstroIntegration", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);

            addColumnToDBIfNotExist(db, DBCompany.class, "calculateTaxForFreeItems", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "originalPrice", "REAL");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 337) {
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "productTypeId", "INTEGER");
        }

        if (oldVersion < 338) {
            addColumnToDBIfNotExist(db, DBCompany.class, "displayOrder", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 339) {
            addColumnToDBIfNotExist(db, DBProductService.class, "companionProductSku", "TEXT");
            addColumnToDBIfNotExist(db, DBProductService.class, "trackInventory", "INTEGER");

            addColumnToDBIfNotExist(db, DBProductAttributesMap.class, "imageUrl", "TEXT");

            DBTableVersion.resetVersionForEntity(DBProductService.class);
            DBTableVersion.resetVersionForEntity(DBProductAttributesMap.class);
        }

        if (oldVersion < 340) {
            addColumnToDBIfNotExist(db, DBOrder.class, "isMemberPriceEligible", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "memberPrice", "REAL");
        }

        if (oldVersion < 341) {
            try {
                db.execSQL("DELETE FROM DBFormFieldSettings");
                DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);

                db.execSQL("DELETE FROM DBCustomerDisplay");
                DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);

                db.execSQL("DELETE FROM DBAdvertisements");
                DBTableVersion.resetVersionForEntity(DBAdvertisements.class);

                db.execSQL("DELETE FROM DBAdvertisementCategoryMap");
                DBTableVersion.resetVersionForEntity(DBAdvertisementCategoryMap.class);
            }
            catch (Exception ex) {
                LogManager.log(ex);
            }
        }

        if (oldVersion < 342) {
            addColumnToDBIfNotExist(db, DBMenu.class, "onlineOrderName", "TEXT");
            DBTableVersion.resetVersionForEntity(DBMenu.class);
        }

        if (oldVersion < 343) {
            addColumnToDBIfNotExist(db, DBCompany.class, "astroConfiguration", "TEXT");

            if (company != null && company.enableAstroIntegration) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 346) {
            // Turns a boolean preference into a size id: true maps to Small, and false or unset
            // maps to Medium. The old key is then removed.
            boolean smallItemSize = Settings.getBool("APP_QSR_SMALL_MENU_ITEM_SIZE");
            Settings.removeKey("APP_QSR_SMALL_MENU_ITEM_SIZE");
            Settings.putInt("APP_INVENTORY_ITEM_SIZE", (smallItemSize ? SmartShelves.GridItemSize.Small : SmartShelves.GridItemSize.Medium).getId());
        }

        if (oldVersion < 349) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "amountType", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "amount", "REAL");

            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "amountType", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "amount", "REAL");

            DBTableVersion.resetVersionForEntity(DBDiscountAppliedToCategories.class);
            DBTableVersion.resetVersionForEntity(DBDiscountAppliedToProductService.class);
        }

        if (oldVersion < 350) {
            addColumnToDBIfNotExist(db, DBGroup.class, "discountCode", "TEXT");
            DBTableVersion.resetVersionForEntity(DBGroup.class);
        }

        if (oldVersion < 351) {
            addColumnToDBIfNotExist(db, DBOrder.class, "cdpEnabled", "INTEGER");
        }

        if (oldVersion < 354) {
            addColumnToDBIfNotExist(db, DBQuestionnaireQuestion.class, "questionGroup", "INTEGER");
            addColumnToDBIfNotExist(db, DBQuestionnaireQuestion.class, "showOnReceipt", "INTEGER");
            addColumnToDBIfNotExist(db, DBQuestionnaireQuestion.class, "textOnReceipt", "TEXT");

            addColumnToDBIfNotExist(db, DBQuestionnaireAnswer.class, "questionGroup", "INTEGER");
            addColumnToDBIfNotExist(db, DBQuestionnaireAnswer.class, "groupId", "TEXT");

            DBTableVersion.resetVersionForEntity(DBQuestionnaireQuestion.class);
            DBTableVersion.resetVersionForEntity(DBQuestionnaireAnswer.class);

            addColumnToDBIfNotExist(db, DBBooking.class, "orderItemId", "INTEGER");
            addColumnToDBIfNotExist(db, DBBooking.class, "orderItemMId", "BIGINT");

            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "orderId", "INTEGER");
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "orderItemId", "INTEGER");
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "orderItemMId", "BIGINT");
        }

        if(oldVersion < 355) {
            addColumnToDBIfNotExist(db, DBBooking.class, "depositOrderId", "INTEGER");
            addColumnToDBIfNotExist(db, DBBooking.class, "depositOrderMId", "BIGINT");
            addColumnToDBIfNotExist(db, DBBooking.class, "depositAmount", "REAL");
        }

        if (oldVersion < 357) {
            addColumnToDBIfNotExist(db, DBFormFieldSettings.class, "section", "TEXT");
            DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        }

        if (oldVersion < 358) {
            addColumnToDBIfNotExist(db, DBKitchenOrderItem.class, "categoryId", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenOrderItem.class, "categoryDisplayOrder", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "sortOptionId", "INTEGER");
        }

        if (oldVersion < 359) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "availableOnline", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBMenuModifier.class);
        }

        if (oldVersion < 360) {
            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "modifierOnlineOrderName", "TEXT");
            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "modifierSetOnlineOrderName", "TEXT");
        }

        if (oldVersion < 361) {
            addColumnToDBIfNotExist(db, DBTax.class, "availableOnPos", "INTEGER");
            db.execSQL("UPDATE DBTax SET availableOnPos = 1");
            DBTableVersion.resetVersionForEntity(DBTax.class);
        }

        if (oldVersion < 364) {
            addColumnToDBIfNotExist(db, DBCategory.class, "breadCrumb", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCategory.class);

            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "includeChildCategories", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "breadCrumb", "TEXT");

            DBTableVersion.resetVersionForEntity(DBDiscountAppliedToCategories.class);
        }

        if (oldVersion < 366) {
            addColumnToDBIfNotExist(db, DBBooking.class, "isInfoCompleted", "INTEGER");
        }

        if (oldVersion < 368) {
            addColumnToDBIfNotExist(db, DBCompany.class, "bookingBodyColorId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 369) {
            addColumnToDBIfNotExist(db, DBBooking.class, "cancellationReason", "TEXT");
        }

        if (oldVersion < 371) {
            addColumnToDBIfNotExist(db, DBBooking.class, "addOnDuration", "BIGINT");
            db.execSQL("UPDATE DBBooking SET addOnDuration = 0");
        }

        if (oldVersion < 372) {
            addColumnToDBIfNotExist(db, DBProductService.class, "serviceTypeId", "INTEGER");
            // Product data is reset only for the Service business type.
            if (businessType == DBCompany.BusinessType.Service) {
                DBTableVersion.resetVersionForEntity(DBProductService.class);
            }
        }

        if (oldVersion < 373) {
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageData1", "TEXT");
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageData2", "TEXT");
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageData3", "TEXT");

            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageUrl1", "TEXT");
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageUrl2", "TEXT");
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "imageUrl3", "TEXT");
        }

        if (oldVersion < 374) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableMarketing", "INTEGER");
            db.execSQL("UPDATE DBCompany SET enableMarketing = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 376) {
            addColumnToDBIfNotExist(db, DBProductService.class, "mealType", "INTEGER");
            // Products flagged isMeal get mealType 1; the others stay NULL.
            db.execSQL("UPDATE DBProductService" +
                    " SET mealType = 1" +
                    " WHERE isMeal = 1");
        }

        if (oldVersion < 377) {
            if (company != null && company.enableAstroIntegration) {
                DBTableVersion.resetVersionForEntity(DBDiscount.class);
            }
        }

        if (oldVersion < 378) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "extraSettings", "TEXT");

            if (company != null && company.enableAstroIntegration) {
                DBTableVersion.resetVersionForEntity(DBDiscount.class);
            }
        }

        if (oldVersion < 379) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "discountSourceId", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscount.class, "externalId", "TEXT");

            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "externalId", "TEXT");
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "externalId", "TEXT");

            if (company != null && company.enableAstroIntegration) {
                DBTableVersion.resetVersionForEntity(DBDiscount.class);
                DBTableVersion.resetVersionForEntity(DBDiscountAppliedToProductService.class);
            }
        }

        if (oldVersion < 380) {
            // Sets discountSourceId to 0 for every discount; the column was added at 379.
            db.execSQL("UPDATE DBDiscount SET discountSourceId = 0");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 382) {
            addColumnToDBIfNotExist(db, DBFormFieldSettings.class, "displayOrder", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        }

        if (oldVersion < 383) {
            addColumnToDBIfNotExist(db, DBBooking.class, "bookingSourceId", "INTEGER");
        }

        if (oldVersion < 385) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isCompleteStepForAppointmentEnabled", "INTEGER");
            db.execSQL("UPDATE DBCompany SET isCompleteStepForAppointmentEnabled = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 386) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "pointCost", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 387) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableDeposit", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "isDepositPercentage", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "depositPercentage", "REAL");
            db.execSQL("UPDATE DBCompany" +
                    " SET enableDeposit = 0" +
                    ", isDepositPercentage = 1");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 389) {
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "price", "REAL");
            DBTableVersion.resetVersionForEntity(DBBookingAddon.class);
        }

        if (oldVersion < 390) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "quantity", "INTEGER");
        }

        if (oldVersion < 391) {
            addColumnToDBIfNotExist(db, DBProductService.class, "isMatrix", "INTEGER");
        }

        if (oldVersion < 392) {
            addColumnToDBIfNotExist(db, DBDiscountAppliedToCategories.class, "itemRoleId", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscountAppliedToProductService.class, "itemRoleId", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscount.class, "imageUrl", "TEXT");
        }

        if (oldVersion < 393) {
            // isMatrix, added at 391, is set to 0 for every product before the product version is
            // reset.
            db.execSQL("UPDATE DBProductService SET isMatrix = 0");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 394) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "maxRedeemableAmount", "REAL");
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 395) {
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
            try {
                // The version is reset before the delete, and a failing delete is only logged.
                db.execSQL("DELETE FROM DBLoyaltyProgram");
            }
            catch (Exception ex) {
                LogManager.log(ex);
            }
        }

        if (oldVersion < 396) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "employeeRoleId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBEmployee.class);

            addColumnToDBIfNotExist(db, DBBookingAddon.class, "orderId", "INTEGER");
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "orderMId", "BIGINT");
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "orderItemId", "INTEGER");
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "orderItemMId", "BIGINT");
        }

        if (oldVersion < 397) {
            addColumnToDBIfNotExist(db, DBCustomer.class, "defaultCreditCardTokenId", "INTEGER");
            addColumnToDBIfNotExist(db, DBCustomer.class, "defaultCreditCardInfo", "TEXT");
        }

        if (oldVersion < 398) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "defaultCreditCardTokenId", "INTEGER");
            addColumnToDBIfNotExist(db, DBEmployee.class, "defaultCreditCardInfo", "TEXT");
        }

        if (oldVersion < 399) {
            addColumnToDBIfNotExist(db, DBCompany.class, "bookingBorderColorId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 401) {
            addColumnToDBIfNotExist(db, DBCompany.class, "registerSettings", "TEXT");
            addColumnToDBIfNotExist(db, DBCompany.class, "alowIdleTimeout", "INTEGER");
        }

        if (oldVersion < 402) {
            addColumnToDBIfNotExist(db, DBProductService.class, "displayOrder", "INTEGER");
        }

        if (oldVersion < 420) {
            addColumnToDBIfNotExist(db, DBCompany.class, "allowIdleTimeout", "INTEGER");
            db.execSQL("UPDATE DBCompany SET allowIdleTimeout = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 421) {
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "imageData", "TEXT");
            }
        }

        if (oldVersion < 422) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "taxCategoryId", "INTEGER");

            addColumnToDBIfNotExist(db, DBOrder.class, "shouldApplyTaxCategoryToAllItems", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "assignedTaxCategoryId", "INTEGER");
        }

        if (oldVersion < 423) {
            addColumnToDBIfNotExist(db, DBProductService.class, "waiverId", "INTEGER");
        }

        if (oldVersion < 424) {
            addColumnToDBIfNotExist(db, DBCompany.class, "refundOptionsType", "INTEGER");
        }

        if (oldVersion < 425) {
            addColumnToDBIfNotExist(db, DBCompany.class, "allowCrossStoreRefund", "INTEGER");
            db.execSQL("UPDATE DBCompany SET allowCrossStoreRefund = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 426) {
            addColumnToDBIfNotExist(db, DBCustomerNote.class, "isPosAlert", "INTEGER");
        }

        if (oldVersion < 427) {
            addColumnToDBIfNotExist(db, DBPayment.class, "transactionLogId", "TEXT");
        }


        if (oldVersion < 428) {
            addColumnToDBIfNotExist(db, DBTimeClockSettings.class, "enableClockInOutNotes", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBTimeClockSettings.class);

            addColumnToDBIfNotExist(db, DBTimeClock.class, "notesIn", "TEXT");
            addColumnToDBIfNotExist(db, DBTimeClock.class, "notesOut", "TEXT");
        }

        if (oldVersion < 429) {
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "isArchived", "INTEGER");
                // The table name comes from the model's simple class name, the same naming
                // addColumnToDBIfNotExist relies on.
                db.execSQL("UPDATE " + cls.getSimpleName() + " SET isArchived = 0");
            }
        }

        if (oldVersion < 430) {
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "providerId", "INTEGER");
        }

        if (oldVersion < 431) {
            addColumnToDBIfNotExist(db, DBTipSettings.class, "allowToSkipTipOnEmployeeSide", "INTEGER");
            addColumnToDBIfNotExist(db, DBTipSettings.class, "calculateTipOnTrueItemPrice", "INTEGER");
            addColumnToDBIfNotExist(db, DBTipSettings.class, "productTipCustomizationOptionId", "INTEGER");
            addColumnToDBIfNotExist(db, DBTipSettings.class, "serviceTipCustomizationOptionId", "INTEGER");

            db.execSQL("UPDATE DBTipSettings SET allowToSkipTipOnEmployeeSide = 1");
            db.execSQL("UPDATE DBTipSettings SET calculateTipOnTrueItemPrice = 0");
            // ordinal() values are stored, so these two columns depend on the declaration order of
            // DBTipSettings.Option.
            db.execSQL("UPDATE DBTipSettings SET productTipCustomizationOptionId = "
                    + DBTipSettings.Option.None.ordinal());
            db.execSQL("UPDATE DBTipSettings SET serviceTipCustomizationOptionId = "
                    + DBTipSettings.Option.All.ordinal());

            DBTableVersion.resetVersionForEntity(DBTipSettings.class);
        }

        if (oldVersion < 432) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isDemo", "INTEGER");
            db.execSQL("UPDATE DBCompany SET isDemo = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 433) {
            addColumnToDBIfNotExist(db, DBCompany.class, "idleTimeoutDurationInMinutes", "INTEGER");
            db.execSQL("UPDATE DBCompany"
                        + " SET idleTimeoutDurationInMinutes = 10");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if(oldVersion < 434) {
            addColumnToDBIfNotExist(db, DBMessageTemplates.class, "typeId", "INTEGER");
            // Every existing template gets the Messages type id.
            db.execSQL("UPDATE DBMessageTemplates SET typeId = " + DBMessageTemplates.Type.Messages.getId());
            DBTableVersion.resetVersionForEntity(DBMessageTemplates.class);
        }

        if (oldVersion < 435) {
            addColumnToDBIfNotExist(db, DBAuditLog.class, "deviceUId", "TEXT");
            addColumnToDBIfNotExist(db, DBAuditLog.class, "registerName", "TEXT");
        }

        if (oldVersion < 436) {
            addColumnToDBIfNotExist(db, DBConversation.class, "pinned", "INTEGER");
            db.execSQL("UPDATE DBConversation SET pinned = 0");
            DBTableVersion.resetVersionForEntity(DBConversation.class);
        }

        if (oldVersion < 437) {
            addColumnToDBIfNotExist(db, DBKitchenOrderItem.class, "kitGroupNumber", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenOrderItem.class, "kitGroupName", "TEXT");
        }

        if (oldVersion < 438) {
            addColumnToDBIfNotExist(db, DBBookingRetentionType.class, "displayOrder", "INTEGER");
            addColumnToDBIfNotExist(db, DBBookingRetentionType.class, "isDefault", "INTEGER");
            db.execSQL("UPDATE DBBookingRetentionType SET displayOrder = 0");
            db.execSQL("UPDATE DBBookingRetentionType SET isDefault = 0");
            DBTableVersion.resetVersionForEntity(DBBookingRetentionType.class);
        }

        if (oldVersion < 439) {
            // Seeds a DBTableVersion entry named GlobalVersion with 1; this entry is not tied to
            // an entity class.
            DBTableVersion.setVersionForEntity("GlobalVersion", 1L);
        }

        if (oldVersion < 440) {
            addColumnToDBIfNotExist(db, DBPaymentSettings.class, "displayOrder", "INTEGER");
            db.execSQL("UPDATE DBPaymentSettings SET displayOrder = 0");
            DBTableVersion.resetVersionForEntity(DBPaymentSettings.class);
        }
        if (oldVersion < 441) {
            addColumnToDBIfNotExist(db, DBGroup.class, "isTaxExempt", "INTEGER");
            db.execSQL("UPDATE DBGroup SET isTaxExempt = 0");
            DBTableVersion.resetVersionForEntity(DBGroup.class);
        }
        if(oldVersion < 443)
        {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBPrintTask.class)));
        }

        if (oldVersion < 444) {
            addColumnToDBIfNotExist(db, DBCompany.class, "customerLateThreshold", "INTEGER");
        }

        if (oldVersion < 445) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isPetIndustry", "INTEGER");
            db.execSQL("UPDATE DBCompany"
                    + " SET isPetIndustry = 0"
            );
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }
        if(oldVersion < 446) {
            DBTableVersion.resetVersionForEntity(DBGroup.class);
            DBTableVersion.resetVersionForEntity(DBCustomer.class);
            DBTableVersion.resetVersionForEntity(DBCustomerType.class);
            DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        }

        if(oldVersion < 447) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBPrintTask.class)));
        }

        if (oldVersion < 454) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "appliesTo", "INTEGER");
        }

        if(oldVersion < 455){
            addColumnToDBIfNotExist(db, DBCustomer.class, "automatedMarketingSmsUnsubscribed", "INTEGER");
            db.execSQL("UPDATE DBCustomer SET automatedMarketingSmsUnsubscribed = 0");
            DBTableVersion.resetVersionForEntity(DBCustomer.class);
        }

        if (oldVersion < 457) {
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "isCancelled", "INTEGER");
        }

        if (oldVersion < 458) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "appliesTo", "INTEGER");
        }

        if(oldVersion < 459){

            for (Class<? extends SyncableEntity> cls : Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "automatedMarketingSmsUnsubscribed", "INTEGER");
                db.execSQL(String.format("UPDATE %s SET automatedMarketingSmsUnsubscribed = 0", cls.getSimpleName()));

            }
            DBTableVersion.resetVersionForEntity(DBCustomer.class);
        }

        if(oldVersion < 480) {
            addColumnToDBIfNotExist(db, DBEmployeeService.class, "memberPrice", "REAL");
        }

        if(oldVersion < 481) {
            for (Class<? extends SyncableEntity> cls : Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "displayOrder", "INTEGER");
                db.execSQL(String.format("UPDATE %s SET displayOrder = 0", cls.getSimpleName()));

            }
            DBTableVersion.resetVersionForEntity(DBEmployee.class);
        }

        if(oldVersion < 482) {
            addColumnToDBIfNotExist(db, DBPinPadDevice.class, "brandType", "INTEGER");
            addColumnToDBIfNotExist(db, DBPinPadDevice.class, "isActive", "INTEGER");
        }

        if(oldVersion < 484) {
            addColumnToDBIfNotExist(db, DBCompany.class, "requestedServiceProviderDefaultValue", "INTEGER");
            db.execSQL("UPDATE DBCompany SET requestedServiceProviderDefaultValue = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 485) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "role", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "orderBumpDelay", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "isItemLevelMode", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "showCheckboxPerItem", "INTEGER");
        }

        if(oldVersion < 486) {
            addColumnToDBIfNotExist(db, DBCompany.class, "enableDigitalTags", "INTEGER");
            db.execSQL("UPDATE DBCompany SET enableDigitalTags = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 487) {
            addColumnToDBIfNotExist(db, DBCompany.class, "requestedServiceProviderDefaultValue", "INTEGER");
            db.execSQL("UPDATE DBCompany SET requestedServiceProviderDefaultValue = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 491) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "soundType", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "soundVolumeLevel", "INTEGER");

            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "role", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "orderBumpDelay", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "isItemLevelMode", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "showCheckboxPerItem", "INTEGER");
        }

        if (oldVersion < 492) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "soundType", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "soundVolumeLevel", "INTEGER");
        }

        if (oldVersion < 493) {
            addColumnToDBIfNotExist(db, DBReceiptDesignerSettings.class, "receiptTypeId", "INTEGER");
        }

        if (oldVersion < 494) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "processingStartDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderItem.class, "processingEndDate", "INTEGER");
        }

        if (oldVersion < 496) {
            addColumnToDBIfNotExist(db, DBCompany.class, "defaultSubscriptionSettings", "TEXT");

            addColumnToDBIfNotExist(db, DBProductService.class, "enableSubscription", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "subscriptionSettings", "TEXT");
            addColumnToDBIfNotExist(db, DBMembershipActivation.class, "shippingOptionId", "INTEGER");
            db.execSQL("UPDATE DBProductService SET enableSubscription = 0");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 497) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isItemQrCodeEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "itemQrCodeSettings", "TEXT");

            addColumnToDBIfNotExist(db, DBMenuModifier.class, "qrCodeSettings", "TEXT");
            addColumnToDBIfNotExist(db, DBOrderItemMenuModifier.class, "qrCodeSettings", "TEXT");
            addColumnToDBIfNotExist(db, DBProductService.class, "qrCodeSettings", "TEXT");
        }

        if (oldVersion < 498) {
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "allowBalanceAccumulation", "INTEGER");
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "lateFee", "REAL");
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "lateFeeWindow", "INTEGER");
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "fixedFee", "REAL");
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "createVoucher", "INTEGER");
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "voucherExpirationTerm", "INTEGER");
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "splitWithOtherStores", "REAL");
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "customFrequencyValue", "INTEGER");
            addColumnToDBIfNotExist(db, DBMembershipInfo.class, "frequency", "TEXT");

            // Existing rows copy frequencyType into the new frequency column. The two flags below
            // start at 0.
            db.execSQL("UPDATE DBMembershipInfo"
                            + " SET frequency = frequencyType");

            db.execSQL("UPDATE DBMembershipInfo"
                    + " SET allowBalanceAccumulation = 0");
            db.execSQL("UPDATE DBMembershipInfo"
                    + " SET createVoucher = 0");

            DBTableVersion.resetVersionForEntity(DBMembershipInfo.class);
        }

        if (oldVersion < 499) {
            addColumnToDBIfNotExist(db, DBTip.class, "refundedAmount", "REAL");
        }

        if (oldVersion < 505) {
            addColumnToDBIfNotExist(db, DBProductService.class, "purchasingQty", "REAL");
            addColumnToDBIfNotExist(db, DBProductService.class, "purchasingSku", "TEXT");
            addColumnToDBIfNotExist(db, DBProductService.class, "useVendorInfoForFrequentFeeder", "INTEGER");
            db.execSQL("UPDATE DBProductService"
                    + " SET useVendorInfoForFrequentFeeder = 0");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 506) {
            // Force DBEmployee resource reload
            DBTableVersion.resetVersionForEntity(DBEmployee.class);
        }

        if (oldVersion < 507) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "tags", "TEXT");
        }

        if (oldVersion < 508) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isPriceIncludeTax", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrder.class, "isPriceIncludeTax", "INTEGER");

            db.execSQL("UPDATE DBCompany SET isPriceIncludeTax = 0");
            db.execSQL("UPDATE DBOrder SET isPriceIncludeTax = 0");

            DBTableVersion.resetVersionForEntity(DBCompany.class);
            DBTableVersion.resetVersionForEntity(DBOrder.class);
        }

        if (oldVersion < 509) {
            addColumnToDBIfNotExist(db, DBCompany.class, "appointmentBodyColorStyleId", "INTEGER");
            db.execSQL("UPDATE DBCompany SET appointmentBodyColorStyleId = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 510) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "showCompleteButton", "INTEGER");
            // Existing kitchen display devices start with showCompleteButton = 1.
            db.execSQL("UPDATE DBKitchenDisplayDevice SET showCompleteButton = 1");
        }

        if(oldVersion < 512) {
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 514) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "convenienceFee", "REAL");
        }


        if (oldVersion < 515) {
            addColumnToDBIfNotExist(db, DBCategory.class, "checksum", "INTEGER");
            addColumnToDBIfNotExist(db, DBGroup.class, "checksum", "INTEGER");

            addColumnToDBIfNotExist(db, DBProductService.class, "brandId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCategory.class);
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 516) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "isSubcategorySupported", "INTEGER");
            db.execSQL("UPDATE DBKitchenDisplayDevice SET isSubcategorySupported = 0");
        }
        if (oldVersion < 517) {
            addColumnToDBIfNotExist(db, DBProductService.class, "rewardPoint", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 527) {
            addColumnToDBIfNotExist(db, DBCustomer.class, "phoneCountryId", "TEXT");
        }

        if (oldVersion < 528) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "phoneCountryId", "TEXT");
        }

        if(oldVersion < 529) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "bookingMId", "BIGINT");
        }

        if(oldVersion < 530) {
            DBTableVersion.resetVersionForEntity(DBReceiptDesignerSettings.class);
        }
        if (oldVersion < 531) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBBookingCustomerNoteMap.class)));

            addColumnToDBIfNotExist(db, DBCompany.class, "enableBoarding", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "boardingSettings", "TEXT");

            addColumnToDBIfNotExist(db, DBBooking.class, "typeId", "INTEGER");
            addColumnToDBIfNotExist(db, DBBooking.class, "customAttributes", "TEXT");

            addColumnToDBIfNotExist(db, DBCustomerNoteType.class, "noteTypeRoleId", "INTEGER");
            addColumnToDBIfNotExist(db, DBBookingResources.class, "capacity", "INTEGER");

            db.execSQL("UPDATE DBCompany " +
                       "SET enableBoarding = 0");
            db.execSQL("UPDATE DBBookingResources " +
                       "SET capacity = 1");
            // Every existing booking becomes an Appointment. Just before this, every resource got
            // a capacity of 1 and boarding was turned off for all companies.
            db.execSQL("UPDATE DBBooking " +
                            "SET typeId = " + DBBooking.Type.Appointment.getId()
            );

            // Each note type whose name matches an enum constant's name gets that constant's role
            // id. Bound parameters keep names that contain quotes from breaking the statement.
            for (DBCustomerNoteType.Type type : DBCustomerNoteType.Type.values()) {
                db.execSQL(
                        "UPDATE DBCustomerNoteType " +
                                "SET noteTypeRoleId = ? " +
                                "WHERE name = ?",
                        new Object[]{type.getId(), type.getName()});
            }

            // Runs after the per-name pass, so only types whose name matched no constant fall back
            // to Custom.
            db.execSQL(
                    "UPDATE DBCustomerNoteType " +
                            "SET noteTypeRoleId = ? " +
                            "WHERE noteTypeRoleId IS NULL",
                    new Object[]{DBCustomerNoteType.Type.Custom.getId()});

            DBTableVersion.resetVersionForEntity(DBCompany.class);
            DBTableVersion.resetVersionForEntity(DBBooking.class);
            DBTableVersion.resetVersionForEntity(DBCustomerNoteType.class);
            DBTableVersion.resetVersionForEntity(DBBookingResources.class);
        }

        if(oldVersion < 532) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "compareItemsByDescription", "INTEGER");
        }

        if (oldVersion < 533) {
            addColumnToDBIfNotExist(db, DBAuditLog.class, "parentEntityId", "TEXT");
            addColumnToDBIfNotExist(db, DBAuditLog.class, "parentEntityTypeId", "INTEGER");

            addColumnToDBIfNotExist(db, DBAuditLog.class, "entityMId", "BIGINT");
            addColumnToDBIfNotExist(db, DBAuditLog.class, "parentEntityMId", "BIGINT");
        }

        if (oldVersion < 534) {
            addColumnToDBIfNotExist(db, DBGroup.class, "exemptFromTaxCategoryCodes", "TEXT");

            addColumnToDBIfNotExist(db, DBTaxCategory.class, "code", "TEXT");
            addColumnToDBIfNotExist(db, DBTaxCategory.class, "enableTaxZones", "INTEGER");
            addColumnToDBIfNotExist(db, DBTaxCategory.class, "appliesTo", "INTEGER");
            db.execSQL("UPDATE DBTaxCategory"
                    + " SET enableTaxZones = 0");

            DBTableVersion.resetVersionForEntity(DBGroup.class);
            DBTableVersion.resetVersionForEntity(DBTaxCategory.class);
        }
        if(oldVersion < 550) {
            addColumnToDBIfNotExist(db, DBCompany.class, "accessPermissionId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if(oldVersion < 551) {
            addColumnToDBIfNotExist(db, DBCompany.class, "salesPersonRequiredForId", "INTEGER");
            db.execSQL("UPDATE DBCompany SET salesPersonRequiredForId = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 552) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "subtotalAmount", "REAL");
        }

        if (oldVersion < 553) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "productTags", "TEXT");
        }

        if(oldVersion < 555) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "assignedDisplayOrderSourcesJSON", "TEXT");
        }

        if(oldVersion < 556) {
            addColumnToDBIfNotExist(db, DBProductService.class, "productKitTypeId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 558) {
            addColumnToDBIfNotExist(db, DBMenuModifierItemMap.class, "isEnabled", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBMenuModifierItemMap.class);
        }

        if (oldVersion < 559) {
            addColumnToDBIfNotExist(db, DBCompany.class, "receiptFooterImageUrl", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 560) {
            addColumnToDBIfNotExist(db, DBProductService.class, "serviceAvailability", "TEXT");
            addColumnToDBIfNotExist(db, DBProductService.class, "serviceAvailabilityFields", "TEXT");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 561) {
            addColumnToDBIfNotExist(db, DBOrderDiscount.class, "externalId", "TEXT");
        }

        if (oldVersion < 562) {
            addColumnToDBIfNotExist(db, DBRelatedProduct.class, "displayOrder", "INTEGER");
            db.execSQL("UPDATE DBRelatedProduct SET displayOrder = 0");
            DBTableVersion.resetVersionForEntity(DBRelatedProduct.class);
        }

        if(oldVersion < 563) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "assignedOrderTypesJSON", "TEXT");
        }

        if (oldVersion < 565) {
            addColumnToDBIfNotExist(db, DBCompany.class, "splitSettings", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 578) {
            addColumnToDBIfNotExist(db, DBCompany.class, "customerLateForPickupThreshold", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "serviceLateToCompleteThreshold", "INTEGER");
        }

        if(oldVersion < 579) {
            addColumnToDBIfNotExist(db, DBTip.class, "originalAmount", "REAL");
        }

        if (oldVersion < 580) {
            addColumnToDBIfNotExist(db, DBBooking.class, "isFamilyBooking", "INTEGER");
            db.execSQL("UPDATE DBBooking SET isFamilyBooking = 0");
        }

        if (oldVersion < 581) {
            addColumnToDBIfNotExist(db, DBCompany.class, "franposPaySettings", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 582) {
            addColumnToDBIfNotExist(db, DBCompany.class, "upgradeToFranposPay", "INTEGER");
            db.execSQL("UPDATE DBCompany SET upgradeToFranposPay = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 583) {
            addColumnToDBIfNotExist(db, DBBooking.class, "isCustomerFirstAppointment", "INTEGER");
            db.execSQL("UPDATE DBBooking SET isCustomerFirstAppointment = 0");
            DBTableVersion.resetVersionForEntity(DBBooking.class);
        }

        if (oldVersion < 584) {
            addColumnToDBIfNotExist(db, DBProductService.class, "binNumber", "TEXT");

            // Uses DBCompany.getCurrentBusinessType rather than the businessType read above. Food
            // businesses keep their product version.
            if (!DBCompany.getCurrentBusinessType().isFoodBusiness()) {
                DBTableVersion.resetVersionForEntity(DBProductService.class);
            }
        }

        if (oldVersion < 585) {
            addColumnToDBIfNotExist(db, DBGroup.class, "isServicesTaxExempt", "INTEGER");
            addColumnToDBIfNotExist(db, DBGroup.class, "servicesExemptFromTaxCategoryCodes", "TEXT");

            addColumnToDBIfNotExist(db, DBTax.class, "taxNameChecksum", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBGroup.class);
            DBTableVersion.resetVersionForEntity(DBTax.class);
        }

        if (oldVersion < 586) {
            addColumnToDBIfNotExist(db, DBCompany.class, "globalSettings", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 587) {
            addColumnToDBIfNotExist(db, DBPayment.class, "creditCardType", "TEXT");
        }

        if (oldVersion < 588) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "appliesToShippingOptions", "TEXT");
        }

        if (oldVersion < 592) {
            addColumnToDBIfNotExist(db, DBCompany.class, "bookingLeftTabColorId", "INTEGER");
        }

        if (oldVersion < 593) {
            addColumnToDBIfNotExist(db, DBCompany.class, "charitySettings", "TEXT");

            addColumnToDBIfNotExist(db, DBPayment.class, "charityOrderItemMId", "BIGINT");
            addColumnToDBIfNotExist(db, DBPayment.class, "charityAmount", "REAL");

            addColumnToDBIfNotExist(db, DBOrder.class, "charityAmount", "REAL");
        }

        if (oldVersion < 594) {
            addColumnToDBIfNotExist(db, DBCompany.class, "boardingDepositSettings", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 595) {
            addColumnToDBIfNotExist(db, DBCompany.class, "systemDiscountCodes", "TEXT");
        }

        if (oldVersion < 596) {
            addColumnToDBIfNotExist(db, DBCompany.class, "charityLogoUrl", "TEXT");
        }

        if(oldVersion < 597) {

            DBTableVersion.resetVersionForEntity(DBBooking.class);
            DBTableVersion.resetVersionForEntity(DBBookingSchedule.class);
            DBTableVersion.resetVersionForEntity(DBBookingLog.class);

            // The three table versions are reset first and then the tables are emptied.
            // removeAllFromTable only logs failures.
            removeAllFromTable(db, DBBooking.class);
            removeAllFromTable(db, DBBookingSchedule.class);
            removeAllFromTable(db, DBBookingLog.class);
        }

        if (oldVersion < 600) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "originalTotal", "REAL");
            // originalTotal starts equal to the current total on every item.
            db.execSQL("UPDATE DBOrderItem " +
                    "SET originalTotal = total");
        }

        if (oldVersion < 601) {
            // Copies the current preferences into company-prefixed keys for this company.
            migrateSharedPreferencesSettings(cid);
        }

        if (oldVersion < 602) {
            addColumnToDBIfNotExist(db, DBBookingResources.class, "type", "INTEGER");
            // Resources are emptied right after gaining the type column, and their version is
            // reset.
            removeAllFromTable(db, DBBookingResources.class);
            DBTableVersion.resetVersionForEntity(DBBookingResources.class);
        }

        if (oldVersion < 603) {
            addColumnToDBIfNotExist(db, DBBookingLog.class, "createdDate", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBBookingResources.class);
        }

        if (oldVersion < 604) {
            addColumnToDBIfNotExist(db, DBCompany.class, "onlineOrderingAvailable", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "onlineOrderingEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "isThirdPartyOrdersEnabled", "INTEGER");

            db.execSQL("UPDATE DBCompany SET onlineOrderingAvailable = 0");
            db.execSQL("UPDATE DBCompany SET onlineOrderingEnabled = 0");
            db.execSQL("UPDATE DBCompany SET isThirdPartyOrdersEnabled = 0");

            DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if(oldVersion < 605) {
            addColumnToDBIfNotExist(db, DBCompany.class, "customerRequiredForId", "INTEGER");
            db.execSQL("UPDATE DBCompany SET customerRequiredForId = 0");

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 606) {
            addColumnToDBIfNotExist(db, DBBookingAddon.class, "statusId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBBookingAddon.class);
        }

        if (oldVersion < 607) {
            addColumnToDBIfNotExist(db, DBBookingLog.class, "unitTypeMId", "INTEGER");
            addColumnToDBIfNotExist(db, DBBookingSchedule.class, "unitTypeMId", "INTEGER");

            addColumnToDBIfNotExist(db, DBStockUnit.class, "createdDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBStockUnit.class, "createdBy", "TEXT");
            addColumnToDBIfNotExist(db, DBStockUnit.class, "modifiedDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBStockUnit.class, "modifiedBy", "TEXT");
            addColumnToDBIfNotExist(db, DBStockUnit.class, "deletedDate", "INTEGER");
            addColumnToDBIfNotExist(db, DBStockUnit.class, "deletedBy", "TEXT");

            DBTableVersion.resetVersionForEntity(DBBookingLog.class);
            DBTableVersion.resetVersionForEntity(DBBookingSchedule.class);
            DBTableVersion.resetVersionForEntity(DBStockUnit.class);
        }

        if (oldVersion < 608) {
            addColumnToDBIfNotExist(db, DBOrder.class, "zipPostal", "TEXT");
        }

        if (oldVersion < 609) {
            addColumnToDBIfNotExist(db, DBCompany.class, "saveOrderZipPostal", "INTEGER");
            db.execSQL("UPDATE DBCompany SET saveOrderZipPostal = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 610) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "subtotalType", "INTEGER");
        }

        if (oldVersion < 611) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "isPointProduct", "INTEGER");
        }

        if (oldVersion < 613) {
            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "isSuppressed", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "isSuppressed", "INTEGER");
        }

        if (oldVersion < 614) {

            addColumnToDBIfNotExist(db, DBCompany.class, "enableBookingRestrictions", "INTEGER");
            addColumnToDBIfNotExist(db, DBBookingStatusAttributes.class, "displayOrder", "INTEGER");

            db.execSQL("UPDATE DBBookingStatusAttributes SET displayOrder = 0");
            DBTableVersion.resetVersionForEntity(DBBookingStatusAttributes.class);
        }

        if (oldVersion < 615) {
            addColumnToDBIfNotExist(db, DBMenuModifierItemMap.class, "price", "REAL");
            DBTableVersion.resetVersionForEntity(DBMenuModifierItemMap.class);
        }

        if(oldVersion < 616) {
            // Rewrites the stored terminal device-type setting; the helper that follows this
            // method decides which value applies.
            migrateAdyenDeviceType(company);
        }

        if (oldVersion < 621) {
            // Addresses gain customerMobileId, so they can be linked to a customer by mobile id.
            addColumnToDBIfNotExist(db, DBCustomerAddress.class, "customerMobileId", "BIGINT");
            // stop syncing addresses that have no customer
            db.execSQL("UPDATE DBCustomerAddress"
                    + " SET isInserted = 0"
                    + ", isUpdated = 0"
                    + " WHERE customerId IS NULL"
            );
        }

        if (oldVersion < 622) {
            addColumnToDBIfNotExist(db, DBCompany.class, "pinCodeLength", "INTEGER");
        }

        if (oldVersion < 623) {
            addColumnToDBIfNotExist(db, DBTax.class, "orderTypes", "TEXT");
            DBTableVersion.resetVersionForEntity(DBTax.class);
        }

        if (oldVersion < 624) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "visibilityOnReceipt", "INTEGER");
            db.execSQL("UPDATE DBDiscount SET visibilityOnReceipt = 0");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 625) {
            DBTableVersion.resetVersionForEntity(DBAccessPermissionRules.class);
            DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);
        }

        if (oldVersion < 627) {
            // Fills the missing booking references on child schedule rows from their parent row.
            // The first statement matches parentId to the parent's server id; the second matches
            // parentMId to the parent's mobileId. The second statement touches only rows the first
            // left NULL, so a server-id match wins.
            db.execSQL("UPDATE DBBookingSchedule " +
                       "SET bookingId = (SELECT parent.bookingId " +
                                        "FROM DBBookingSchedule parent " +
                                        "WHERE parent.id = DBBookingSchedule.parentId), " +
                           "bookingMId = (SELECT parent.bookingMId " +
                                        "FROM DBBookingSchedule parent " +
                                        "WHERE parent.id = DBBookingSchedule.parentId) " +
                       "WHERE bookingId IS NULL AND " +
                             "bookingMId IS NULL AND " +
                             "parentId IS NOT NULL");

            db.execSQL("UPDATE DBBookingSchedule " +
                       "SET bookingId = (SELECT parent.bookingId " +
                                        "FROM DBBookingSchedule parent " +
                                        "WHERE parent.mobileId = DBBookingSchedule.parentMId), " +
                           "bookingMId = (SELECT parent.bookingMId " +
                                        "FROM DBBookingSchedule parent " +
                                        "WHERE parent.mobileId = DBBookingSchedule.parentMId) " +
                       "WHERE bookingId IS NULL AND " +
                             "bookingMId IS NULL AND " +
                             "parentMId IS NOT NULL");
        }

        if (oldVersion < 628) {
            DBTableVersion.resetVersionForEntity(DBStockUnit.class);
        }

        if (oldVersion < 629) {
            addColumnToDBIfNotExist(db, DBProductService.class, "reorderPoint", "REAL");
            addColumnToDBIfNotExist(db, DBProductService.class, "maxReorderPoint", "REAL");
            addColumnToDBIfNotExist(db, DBProductService.class, "downloadurl", "TEXT");

            addColumnToDBIfNotExist(db, DBProductService.class, "isDiscontinued", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 630) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "summarySectionEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "summarySectionTagsJSON", "TEXT");

            addColumnToDBIfNotExist(db, DBKitchenOrderItem.class, "itemTags", "TEXT");
            addColumnToDBIfNotExist(db, DBKitchenOrderItem.class, "modifierTags", "TEXT");

            DBTableVersion.resetVersionForEntity(DBKitchenDisplayDevice.class);
            DBTableVersion.resetVersionForEntity(DBKitchenOrderItem.class);
        }

        if (oldVersion < 631) {
            DBTableVersion.resetVersionForEntity(DBTimeClock.class);
        }

        if (oldVersion < 632) {
            addColumnToDBIfNotExist(db, DBProductService.class, "productDiscountId", "INTEGER");
            addColumnToDBIfNotExist(db, DBProductService.class, "serviceDiscountId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 634){
            // Deletes special orders that have no customer; the same statement runs again at 639.
            db.execSQL("DELETE FROM DBSpecialOrder WHERE customerId is NULL");
        }

        if(oldVersion < 635) {
           DBOrderItem.StockQuantityAlertMode.migrateMode();
        }

        if(oldVersion < 636) {
            addColumnToDBIfNotExist(db, DBCustomer.class, "latitude", "REAL");
            addColumnToDBIfNotExist(db, DBCustomer.class, "longitude", "REAL");

            DBTableVersion.resetVersionForEntity(DBCustomer.class);
        }

        if(oldVersion < 637) {
            addColumnToDBIfNotExist(db, DBEmployee.class, "latitude", "REAL");
            addColumnToDBIfNotExist(db, DBEmployee.class, "longitude", "REAL");


            DBTableVersion.resetVersionForEntity(DBEmployee.class);
        }

        if(oldVersion < 638) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "taxBehaviorId", "INTEGER");
            // A bound parameter sets every discount to the DISCOUNT tax behaviour id.
            db.execSQL("UPDATE DBDiscount SET taxBehaviorId = ?",
                    new Object[]{DBDiscount.TaxBehavior.DISCOUNT.getId()});

            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }
        if (oldVersion < 639){
            db.execSQL("DELETE FROM DBSpecialOrder WHERE customerId is NULL");
        }

        if(oldVersion < 640) {
            addColumnToDBIfNotExist(db, DBCompany.class, "areGlCodesEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "isGlTrackInventoryEnabled", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "defaultGlCodes", "TEXT");
            addColumnToDBIfNotExist(db, DBCompany.class, "productsDefaultTaxCategoryId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }
        if (oldVersion < 641) {
            addColumnToDBIfNotExist(db, DBMembershipActivation.class, "productId", "INTEGER");
        }

        if (oldVersion < 642) {
            addColumnToDBIfNotExist(db, DBDrawerEntry.class, "typeId", "INTEGER");
            addColumnToDBIfNotExist(db, DBDrawerEntry.class, "orderId", "INTEGER");
            addColumnToDBIfNotExist(db, DBDrawerEntry.class, "orderMobileId", "INTEGER");
            addColumnToDBIfNotExist(db, DBDrawerEntry.class, "paymentId", "INTEGER");
            addColumnToDBIfNotExist(db, DBDrawerEntry.class, "paymentMobileId", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBDrawerEntry.class);
        }

        if (oldVersion < 643) {
            addColumnToDBIfNotExist(db, DBCompany.class, "isMasterCatalogEnabled", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 644) {
            addColumnToDBIfNotExist(db, DBCompany.class, "membershipManualRenewalNextChargeDate", "INTEGER");
            db.execSQL("UPDATE DBCompany SET membershipManualRenewalNextChargeDate = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 645) {
            addColumnToDBIfNotExist(db, DBOrderRequest.class, "notes", "TEXT");
            DBTableVersion.resetVersionForEntity(DBOrderRequest.class);
        }

        if (oldVersion < 646) {
           DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);
        }

        if (oldVersion < 647) {
            // Removes notes that have a server id and no local edits (isUpdated = 0). Notes still
            // waiting to upload remain.
            db.execSQL("DELETE FROM DBCustomerNote " +
            "WHERE id IS NOT NULL AND isUpdated = 0");
            DBTableVersion.resetVersionForEntity(DBCustomerNote.class);
        }

        if(oldVersion < 648) {
            addColumnToDBIfNotExist(db, DBCompany.class, "firstDayOfWeekId", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "isAdvancedEmployeeScheduleEnabled", "INTEGER");

            addColumnToDBIfNotExist(db, DBEmployeeSchedule.class, "overrideColor", "TEXT");
            addColumnToDBIfNotExist(db, DBEmployeeSchedule.class, "note", "TEXT");
            addColumnToDBIfNotExist(db, DBEmployeeSchedule.class, "departmentId", "INTEGER");
            addColumnToDBIfNotExist(db, DBEmployeeSchedule.class, "scheduleTypeId", "INTEGER");

            addColumnToDBIfNotExist(db, DBTimeClockDepartment.class, "displayColor", "TEXT");
            addColumnToDBIfNotExist(db, DBTimeClockDepartment.class, "availableRoles", "INTEGER");
            addColumnToDBIfNotExist(db, DBTimeClockDepartment.class, "isAvailableForBooking", "INTEGER");

            db.execSQL("UPDATE DBCompany SET firstDayOfWeekId = 0");
            db.execSQL("UPDATE DBCompany SET isAdvancedEmployeeScheduleEnabled = 0");
            db.execSQL("UPDATE DBTimeClockDepartment SET isAvailableForBooking = 0");

            DBTableVersion.resetVersionForEntity(DBCompany.class);
            DBTableVersion.resetVersionForEntity(DBEmployeeSchedule.class);
            DBTableVersion.resetVersionForEntity(DBTimeClockDepartment.class);
        }

        if (oldVersion < 649) {
            addColumnToDBIfNotExist(db, DBMembershipActivation.class, "autoRenew", "INTEGER");
        }

        if (oldVersion < 651) {
            addColumnToDBIfNotExist(db, DBCompany.class, "inventoryOptionId", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if(oldVersion < 653){
            addColumnToDBIfNotExist(db, DBCompany.class, "shippingProviderId", "INTEGER");

            // Every company row gets the BuiltIn id from DBLoyaltyProgram.Provider as its shipping
            // provider id.
            db.execSQL("UPDATE DBCompany SET shippingProviderId = ?",
                    new Object[]{DBLoyaltyProgram.Provider.BuiltIn.getId()});

            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if(oldVersion < 654){
            addColumnToDBIfNotExist(db, DBBookingResources.class, "serviceAvailability", "TEXT");
            DBTableVersion.resetVersionForEntity(DBBookingResources.class);
        }

        if(oldVersion < 655) {
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "orientationId", "INTEGER");
            addColumnToDBIfNotExist(db, DBKitchenDisplayDevice.class, "processOrderByTouch", "INTEGER");
        }

        if(oldVersion < 657){
            addColumnToDBIfNotExist(db, DBCompany.class, "avalaraOrderTypes", "TEXT");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if(oldVersion < 658){
            addColumnToDBIfNotExist(db, DBCustomIcon.class, "iconTypeId", "INTEGER");
            addColumnToDBIfNotExist(db, DBCustomIcon.class, "imageUrl", "TEXT");

            // Existing custom icons get icon type 0.
            db.execSQL("UPDATE DBCustomIcon SET iconTypeId = 0");

            DBTableVersion.resetVersionForEntity(DBCustomIcon.class);
        }

        if(oldVersion < 660){
            addColumnToDBIfNotExist(db, DBCompany.class, "enablePetHealthPrompt", "INTEGER");
            db.execSQL("UPDATE DBCompany SET enablePetHealthPrompt = 0");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }
        if (oldVersion < 661) {
            addColumnToDBIfNotExist(db, DBConversationMessage.class, "messageType", "TEXT");
            DBTableVersion.resetVersionForEntity(DBConversationMessage.class);
        }
        if(oldVersion < 662) {
            addColumnToDBIfNotExist(db, DBDrawerEntry.class, "entryTypeId", "INTEGER");

            // Copies each drawer entry's existing typeId into the new entryTypeId.
            db.execSQL("UPDATE DBDrawerEntry " +
                    "SET entryTypeId = typeId");

            DBTableVersion.resetVersionForEntity(DBDrawerEntry.class);
        }
        if (oldVersion < 663) {
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "imageUrl", "TEXT");
            addColumnToDBIfNotExist(db, DBMenuModifier.class, "description", "TEXT");
            DBTableVersion.resetVersionForEntity(DBMenuModifier.class);
        }
        if (oldVersion < 664) {
            addColumnToDBIfNotExist(db, DBTipSettings.class, "tipSettings", "TEXT");
        }
        if (oldVersion < 665) {
            addColumnToDBIfNotExist(db, DBCompany.class, "tokenizationCreditCardProvider", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }
    }

	/**
	 * Applies only when the company's credit card provider is the terminal merchant type checked
	 * here; a null company skips it. A stored 'MOBILE_DEVICE' maps to one DeviceType constant and
	 * anything else, including an unset value read as empty, maps to the other. The chosen enum's
	 * name() is what gets stored.
	 */
	private static void migrateAdyenDeviceType(DBCompany company) {
		if (company == null || company.getCreditCardProvider() != DBCompany.MerchantType.AdyenTerminal) {
			return;
		}
		String currentDeviceType = Settings.getString("ADYEN_DEVICE_TYPE_KEY", "");
		AdyenManager.DeviceType newDeviceType = AdyenManager.DeviceType.VERIFONE_P630;
		if (currentDeviceType.equals("MOBILE_DEVICE")) {
			newDeviceType = AdyenManager.DeviceType.ADYEN_NYC1;
		}
		Settings.putString("ADYEN_DEVICE_TYPE_KEY", newDeviceType.name());
	}

	/**
	 * Builds and runs 'UPDATE table SET col = REPLACE(col, 'old', 'new') WHERE col LIKE pattern'.
	 * matchFormat supplies the quoted LIKE pattern, with %s for the old value and %% for a literal
	 * percent sign. REPLACE rewrites every occurrence in a matched value. Any failure is logged
	 * together with the query and swallowed, so one missing table or column does not stop the
	 * upgrade.
	 */
	private static void migrateColumnValue(SQLiteDatabase db, String entityClassName, String columnName, String oldSuffix, String newSuffix, String matchFormat) {
		String updateQuery = null;
		try {
			String replaceSql = String.format("REPLACE(%s, '%s', '%s') WHERE %s LIKE " + matchFormat, columnName, oldSuffix, newSuffix, columnName, oldSuffix);
			updateQuery = String.format("UPDATE %s SET %s = %s", entityClassName, columnName, replaceSql);
			db.execSQL(updateQuery);
		} catch (Exception e) {
			LogManager.log(e, String.format("Failed to migrate %s values of %s to DB version 288! Update query: [%s]", columnName, entityClassName, updateQuery));
		}
	}

	private static boolean columnExistsInDB(SQLiteDatabase db, Class<? extends Model> tableClass, String columnName) {
		Cursor cursor = db.rawQuery(String.format("PRAGMA table_info('%s')", tableClass.getSimpleName()), null);
		boolean result = false;

		int nameColumnIndex = cursor.getColumnIndex("name");

		while (cursor.moveToNext()) {
			if (cursor.getString(nameColumnIndex).equals(columnName)) {
				result = true;
				break;
			}
		}

		cursor.close();

		return result;
	}

	/**
	 * Makes column additions repeatable, which lets overlapping blocks run in one upgrade: two
	 * thresholds both add DBOrderItem.createdOn, and the second becomes a no-op. Example:
	 * DBCompany, 'zip', 'TEXT' executes ALTER TABLE 'DBCompany' ADD COLUMN 'zip' TEXT.
	 */
	private static void addColumnToDBIfNotExist(SQLiteDatabase db, Class<? extends Model> tableClass, String columnName, String type) {
		if (columnExistsInDB(db, tableClass, columnName)) return;
		String query = String.format("ALTER TABLE '%s' ADD COLUMN '%s' %s", tableClass.getSimpleName(), columnName, type);
		db.execSQL(query);
	}

	/**
	 * Empties the table named after the model class. Errors are logged, not thrown, so the
	 * migrations that call it continue.
	 */
	private static void removeAllFromTable(SQLiteDatabase db, Class<? extends Model> tableClass) {
		try {
			db.execSQL(String.format("DELETE FROM %s", tableClass.getSimpleName()));
		} catch (Exception exception) {
			LogManager.log(exception);
		}
	}

	/**
	 * Company 0 gets no backup. connectToCompanyDB calls this after disposing the database and
	 * before initialize, so the copy is of a closed file that has not yet been upgraded.
	 */
	private static void backupCompanyDB(int companyId) {
		if (companyId == 0) {
			return;
		}

		LogManager.log("Backing up DB for CID: %d...", companyId);

		String DBName = getDatabaseNameForCompanyId(companyId);

		File currentDBPath = getApplicationContext().getDatabasePath(DBName);

		String backupDBPath = getBackupDBPathForCompany(companyId);

		copyFile(currentDBPath, new File(backupDBPath));
	}

	/**
	 * Guava's Files.copy replaces any existing target, which is how each new backup overwrites the
	 * last. On IOException the error is logged and false is returned.
	 */
	private static boolean copyFile(File from, File to) {
		try {
			Files.copy(from, to);
			return true;
		} catch (IOException e) {
			LogManager.log("Failed to copy DB file at %s to %s, error: %s", from, to, e.getMessage());
		}
		return false;
	}

	private static String getDatabaseNameForCompanyId(int companyId) {
		// Company 7 with counter 33 gives 'iConnect_7_v33.db', a name that DB_ENTRY_PATTERN also
		// matches.
		return String.format(Locale.US, "iConnect_%d_v%d.db", companyId, getDbFileCounterForCompanyId(companyId));
	}

	/**
	 * Disposes only when ActiveAndroid's cache is initialized, so a second call does nothing more
	 * than clear the company id. sCurrentDbFileName is left as it was.
	 */
	private static void disconnectFromDB() {
		if (Cache.isInitialized()) {
			ActiveAndroid.dispose();
		}

		sConnectedCompanyId = null;
	}

	/**
	 * Moves the company to the next file number. This method does not delete the old file. On the
	 * next connectToCompanyDB the file name differs, so a new file is opened, and because its
	 * version key is new it reads 0 and skips migrations.
	 */
	public static void createNewDbOnNextDbInitForCompanyId(int companyId) {
		LogManager.log("+++++++++++ DATABASE RESET for CID %d requested! +++++++++++", companyId);
		DeviceManager.recordAnalyticsEvent("db_reset");
		setDbFileCounterForCompanyId(companyId, getDbFileCounterForCompanyId(companyId) + 1);
	}

	/**
	 * Replaces the current database file with an imported one from SAF URI.
	 *
	 * @param context Application context for SQLite/File operations
	 * @param companyId Expected company ID for validation (import must match this)
	 * @param downloadedFileUri SAF Uri selected by the user (.zip)
	 * @throws IOException if import fails at any step (copy URI, extract ZIP, validate DB, replace file)
	 */
	public static void replaceCurrentDatabase(Context context, int companyId, Uri downloadedFileUri) throws IOException {
		// Throws before touching any file when the environment is production.
		if (Settings.isProduction()) {
			throw new IOException("Database import should not be called in the production environment!");
		}

		LogManager.log("+++++++++++ DATABASE IMPORT for CID %d started +++++++++++", companyId);

		// Fixed temporary names in the cache directory. The finally block deletes both whichever
		// step fails.
		File tempZipFile = new File(context.getCacheDir(), "import_db_temp.zip");
		File tempDbFile = new File(context.getCacheDir(), "import_db_temp.db");
		try {
			// 1. Copy SAF URI to cache
			FileHelper.copyUriToFile(context, downloadedFileUri, tempZipFile);

			// 2. Find best DB entry in ZIP (highest _vN suffix)
			String bestEntry = findBestDbEntryInZip(tempZipFile);
			// findBestDbEntryInZip returns null when no entry matches. The isEmpty check also
			// rejects an empty entry name.
			if (bestEntry == null || TextUtils.isEmpty(bestEntry)) {
				throw new IOException(LocalizationManager.getString(R.string.import_database_no_db_found));
			}
			LogManager.log("DB Import: Selected entry from ZIP: %s", bestEntry);

			// 3. Extract selected entry as temp .db
			FileHelper.extractZipEntry(tempZipFile, bestEntry, tempDbFile);

			// 4. Validate imported DB and get version
			int importedDbVersion = validateImportedDatabase(tempDbFile, companyId);

			// 5. Increment counter for company
			int newCounter = getDbFileCounterForCompanyId(companyId) + 1;
			// The counter is raised before the copy, so the imported file gets a fresh name and
			// the open file is left untouched. The next connect switches files because the name
			// has changed.
			setDbFileCounterForCompanyId(companyId, newCounter);

			// 6. Copy validated temp .db to new counter file
			String newDbName = getDatabaseNameForCompanyId(companyId);
			// Resolved after the counter change, so this is the path of the new file.
			File newDbPath = context.getDatabasePath(newDbName);
			FileHelper.copyFileTo(tempDbFile, newDbPath);

			// 7. Update company DB version tracking
			setCompanyDBCurrentVersion(companyId, importedDbVersion);

			// The recorded version is the imported file's own SQLite user_version, so the next
			// connect migrates from there up to the destination. An imported user_version of 0
			// reads as untracked, and the migrations are then skipped.
			LogManager.log("DB Import: Updated company DB version tracking to %d (file counter: %d)", importedDbVersion, newCounter);
		} finally {
			// 8. Cleanup temp files
			FileHelper.deleteSilent(tempDbFile, tempZipFile);
		}
	}

	/**
	 * Returns the name of the ZIP entry matching the DB file pattern with the highest _vN suffix,
	 * or null if none matches.
	 */
	private static String findBestDbEntryInZip(File zipFile) throws IOException {
		// Reads every entry once. Starting at -1 means the first matching entry always beats the
		// initial value, and on equal counters the earlier entry is kept. Example:
		// 'iConnect_7_v32.db' and 'old/iConnect_7_v33.db' give the second. The company id inside
		// the name is not compared here; validateImportedDatabase checks the DBCompany row
		// instead.
		String bestEntryName = null;
		int highestVersion = -1;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();
				Matcher matcher = DB_ENTRY_PATTERN.matcher(entryName);
				if (matcher.find()) {
					String group = matcher.group(1);
					if (group != null) {
						// The pattern's group is \d+, so the text is digits only.
						int version = Integer.parseInt(group);
						if (version > highestVersion) {
							highestVersion = version;
							bestEntryName = entryName;
						}
					}
				}
				// Closing each entry moves the stream to the next one without reading the entry's
				// data.
				zis.closeEntry();
			}
		}
		return bestEntryName;
	}

	/**
	 * Validates imported database file by opening it with SQLite and verifying structure.
	 *
	 * @param dbFile Imported database file to validate
	 * @param expectedCompanyId Expected company ID in the database
	 * @throws IOException if validation fails (invalid DB, wrong company ID, version too new)
	 */
	private static int validateImportedDatabase(File dbFile, int expectedCompanyId) throws IOException {
		// Opened read-only, so validation never writes to the file. Try-with-resources closes it
		// on every path, including the exception paths.
		try (SQLiteDatabase importDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
			try (Cursor tableCursor = importDb.rawQuery(
					"SELECT name FROM sqlite_master WHERE type='table' AND name='DBCompany'", null)) {
				// sqlite_master lists the file's tables. An empty result means the file has no
				// DBCompany table.
				if (tableCursor == null || tableCursor.getCount() <= 0) {
					throw new IOException("Invalid database file: missing DBCompany table");
				}
			}

			// Verify company ID matches the expected one
			try (Cursor companyCursor = importDb.rawQuery("SELECT id FROM DBCompany", null)) {
				// Only the first DBCompany row is compared. An empty table is reported as a
				// mismatch, with 'none' as the found id.
				if (companyCursor == null || !companyCursor.moveToFirst()) {
					throw new IOException(LocalizationManager.getString(
							R.string.import_database_company_mismatch,
							expectedCompanyId, "none"));
				}

				int importedCompanyId = companyCursor.getInt(0);
				if (importedCompanyId != expectedCompanyId) {
					throw new IOException(LocalizationManager.getString(
							R.string.import_database_company_mismatch,
							expectedCompanyId, String.valueOf(importedCompanyId)));
				}
			}

			// Reject databases newer than the version this app migrates to
			int importedVersion = importDb.getVersion();
			// getVersion reads SQLite's user_version header field. performMigrations only moves
			// versions upward, so a file above the destination cannot be brought into line.
			int destinationVersion = getDBDestinationVersion();
			if (importedVersion > destinationVersion) {
				throw new IOException(LocalizationManager.getString(
						R.string.import_database_version_too_new,
						importedVersion, destinationVersion));
			}
			return importedVersion;
		} catch (SQLiteException e) {
			// SQLite errors, such as a file that is not a database or is corrupt, are rethrown as
			// IOException, so callers handle a single exception type.
			throw new IOException("Invalid or corrupted database file: " + e.getMessage(), e);
		}
	}

	/**
	 * Executes the given code block in a transaction
	 *
	 * @param code the code block to execute
	 */
	public static void runInTransaction(Runnable code) {
		// If code throws, setTransactionSuccessful is skipped and endTransaction rolls the work
		// back; the exception still reaches the caller.
		ActiveAndroid.beginTransaction();
		try {
			code.run();
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

    /**
     * Builds the ActiveAndroid configuration for a named database, registering the model classes,
     * the type serializers and an external logger that routes ActiveAndroid output to LogManager.
     */
    private static Configuration configurationFromContextWithDBName(Context context, String dbName) {
        // Every model ActiveAndroid should map must be listed here. Some migrations call
        // Cache.getTableInfo on these classes, so any class passed there has to be registered here
        // as well.
        Configuration.Builder configurationBuilder = new Configuration.Builder(context).setDatabaseName(dbName);
        configurationBuilder.addModelClasses(
                DBTableVersion.class,
                DBPersonTitle.class,
                DBPetHealthCategory.class,
                DBPetReportCard.class,
                DBPetReportCardItem.class,
                DBGiftCard.class,
                DBLoyaltyProgram.class,
                DBOrderTax.class,
                DBManufacturer.class,
                DBKitProductItem.class,
                DBProductAttributes.class,
                DBDiscount.class,
                DBProductService.class,
                DBRelatedProduct.class,
                DBCashRegisterShare.class,
                DBTaxCategory.class,
                DBCurrencyDenomination.class,
                DBTimeClockSettings.class,
                DBTimeClock.class,
                DBTimeClockDepartment.class,
                DBCustomer.class,
                DBStateProvince.class,
                DBCashRegister.class,
                DBEmployeeService.class,
                DBOrderItem.class,
                DBTip.class,
                DBMessage.class,
                DBCompany.class,
                DBStockUnit.class,
                DBVideo.class,
                DBCustomerNoteType.class,
                DBBookingCustomerNoteMap.class,
                DBCountry.class,
                DBTax.class,
                DBCustomerHoldOnTicket.class,
                DBMessageStoreMap.class,
                DBCategory.class,
                DBProductAttributesMap.class,
                DBEmployeeSchedule.class,
                DBDiscountAppliedToProductService.class,
                DBPaymentMethod.class,
                DBOrder.class,
                DBOrderRequest.class,
                DBCustomerNote.class,
                DBAccessPermissionRulesMaps.class,
                DBDrawerEntry.class,
                DBMessageComment.class,
                DBAccessPermissionRules.class,
                DBOrderEmailReceipt.class,
                DBConfiguration.class,
                DBPayment.class,
                DBPaymentStatus.class,
                DBPinPadDevice.class,
                DBDiscountAppliedToCategories.class,
                DBOrderDiscount.class,
                DBMembershipInfo.class,
                DBCurrency.class,
                DBLookBook.class,
                DBGroup.class,
                DBCompanyHour.class,
                DBCompanyHoliday.class,
                DBOrderSmsReceipt.class,
                DBEmployee.class,
                DBBooking.class,
                DBBookingGroups.class,
                DBBookingHeader.class,
                DBBookingResources.class,
                DBBookingRetentionType.class,
                DBBookingSchedule.class,
                DBBookingLog.class,
                DBSelfCheckout.class,
                DBWalkIn.class,
                DBWalkInCustomer.class,
                DBBookingGroupEmployeeMap.class,
                DBCustomerDisplay.class,
                DBKitchenDisplay.class,
                DBKitchenDisplayDevice.class,
                DBKioskDevice.class,
                DBCashMachineTransaction.class,
                DBRegisterTask.class,
                DBPrintTask.class,
                DBAccountPayment.class,
                DBLevelUpPayment.class,
                DBPartner.class,
                DBQuestionnaireQuestion.class,
                DBQuestionnaireQuestionAnswer.class,
                DBQuestionnaireAnswer.class,
                DBRestaurantRoom.class,
                DBRestaurantSection.class,
                DBRestaurantObject.class,
                DBCustomPaymentMethod.class,
                DBOrderType.class,
                DBMenu.class,
                DBMenuProduct.class,
                DBMenuRelatedProduct.class,
                DBMenuModifier.class,
                DBMenuModifierSet.class,
                DBMenuModifierSetMap.class,
                DBMenuModifierProductMap.class,
                DBMenuModifierCategoryMap.class,
                DBProductTaxCategoryMap.class,
                DBOrderItemMenuModifier.class,
                DBMenuModifierOption.class,
                DBDeviceOperation.class,
                DBAdvertisements.class,
                DBAdvertisementCategoryMap.class,
                DBBookingInfo.class,
                DBVoidReason.class,
                DBVoidReport.class,
                DBSentToKitchen.class,
                DBMenuModifierItemMap.class,
                DBEntityLock.class,
                DBCreditLoanProgram.class,
                DBCreditCardToken.class,
                DBOrderPackageItem.class,
                DBFormFieldSettings.class,
                DBTipSettings.class,
                DBProductionItem.class,
                DBProductionItemProductMap.class,
                DBProductionItemModifierMap.class,
                DBKitchenProductionItem.class,
                DBKitchenOrderItem.class,
                DBCartRestriction.class,
                DBExternalMapping.class,
                DBReceiptDesignerSettings.class,
                DBCustomerType.class,
                DBCustomerSale.class,
                DBMembershipActivation.class,
                DBOrderDeliveryInfo.class,
                DBIngredient.class,
                DBMenuModifierIngredientMap.class,
                DBDiscountTimeRange.class,
                DBPaymentSettings.class,
                DBEmployeeGoal.class,
                DBEmployeeLocationsMap.class,
                DBBookingAddon.class,
                DBBookingStatusAttributes.class,
                DBMealMenu.class,
                DBConversation.class,
                DBConversationMessage.class,
                DBConversationMessageMedia.class,
                DBAuditLog.class,
                DBMessageTemplates.class,
                DBSignedWaiver.class,
                DBWaiver.class,
                DBWaiverTerms.class,
                DBReturnDisposition.class,
                DBReturnReason.class,
                DBRefundDetails.class,
                DBNotification.class,
                DBCustomIcon.class,
                DBCustomerCustomIcon.class,
                DBBrand.class,
                DBMemorableSettings.class,
                DBDiscountBrands.class,
                DBProductAddon.class,
                DBCustomerAddress.class,
                DBBookingRestriction.class,
                DBVendor.class,
                DBProductVendorMap.class,
                DBGLCode.class,
                DBGLCodeProductMap.class,
                DBSpecialOrder.class,
                DBSpecialOrderItem.class
        );

        // Serializers for Date and JSONObject model fields. The cleanup queries compare date
        // columns with getTime() millisecond values.
        configurationBuilder.addTypeSerializer(DateTypeSerializer.class)
                            .addTypeSerializer(JSONObjectTypeSerializer.class);

        // Routes ActiveAndroid's log calls into LogManager under the 'ActiveAndroid' prefix. The
        // error variant passes only the throwable, not the info text.
        configurationBuilder.setExternalLogger(new Log.ExternalLogger() {
            final String sTag = "ActiveAndroid";

            @Override
            public void v(String info) {
                LogManager.logWithPrefix(sTag, info);
            }

            @Override
            public void v(String info, Object... args) {
                LogManager.logWithPrefix(sTag, info, args);
            }

            @Override
            public void e(String info, Throwable e) {
                LogManager.logWithPrefix(sTag, e);
            }
        });

        return configurationBuilder.create();
    }

    /**
     * Used by the cleanup routines: it logs each statement before running it, so every maintenance
     * DELETE appears in the app log.
     */
    private static void execSQL(SQLiteDatabase database, String sql) {
        LogManager.log(sql);
        database.execSQL(sql);
    }

    /**
     * Execute old data cleanup on a background thread only if it hasn't been attempted today yet.
     */
    public static void extraCleanUpOldData(Callback<Void> callback) {
        // The date is saved before the work starts, so a failed or interrupted run is not retried
        // the same day. On the skip path the callback runs at once on the caller's thread;
        // otherwise results arrive on the UI thread through ThreadsHelper. callback must be
        // non-null.
        String lastCleanUpDate = Settings.getString("CLEAN_UP_ATTEMPT_DATE");
        String currentDate = EXTRA_CLEANUP_DATE_FORMATTER.format(DateUtil.now());

        if (currentDate.equals(lastCleanUpDate)) {
            LogManager.logWithPrefix("EXTRA_CLEANUP", "Old data cleanup already performed today.");
            callback.onSuccess(null);
            return;
        }

        Settings.putString("CLEAN_UP_ATTEMPT_DATE", currentDate);

        Callback<Void> cleanUpCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                LogManager.logWithPrefix("EXTRA_CLEANUP", "Old data cleanup completed successfully.");
                // The work runs on a background thread, so the result is posted back to the UI
                // thread.
                ThreadsHelper.runOnUiThread(() -> callback.onSuccess(data));
            }

            @Override
            public void onError(Exception e) {
                LogManager.log("EXTRA_CLEANUP", "Old data cleanup failed: %s", e.getMessage());
                ThreadsHelper.runOnUiThread(() -> callback.onError(e));
            }
        };
        // A plain thread keeps the deletes off the caller's thread. Exceptions thrown by
        // cleanUpOldData go to the same error callback.
        new Thread(() -> {
            try {
                cleanUpOldData(cleanUpCallback);
            } catch (Exception e) {
                cleanUpCallback.onError(e);
            }
        }).start();
    }

    /**
     * Progress runs from 10 after the database maintenance, through the 10–50 span passed for log
     * deletion and the 50–90 span passed for install files, to 100. Logs older than 30 days are
     * deleted. Passing null skips the direct progress and success calls, but the completion date
     * and rescheduling still happen.
     */
    public static void cleanUpOldData(Callback<Void> callback) {
        Date logExpireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);

        performDbMaintenance();

        if (callback != null) {
            callback.onProgress(10);
        }

        Diagnostics.deleteLogs(logExpireDate, new FractionalProgressCallback(10, 50, callback));
        Diagnostics.deleteOldDatabaseFiles();
        UpdateHelper.deleteOldInstallFiles(new FractionalProgressCallback(50, 90, callback));

        if (callback != null) {
            callback.onProgress(100);
            callback.onSuccess(null);
        }

        // Set completion date after all maintenance is done
        setMaintenanceCompletionDate();
        // The completion date is recorded first, so scheduleNextMaintenance sees a run within the
        // last day and moves the next one forward by a day.
        scheduleNextMaintenance();
    }

    // region Database maintenance

    private static void performDbMaintenance() {
        // The write-ahead log is merged first, and then the app configuration picks the branch.
        // The walk-in display configuration empties walk-ins and customers; other display
        // configurations delete nothing; every non-display configuration runs the retention
        // cleanups. Orders are cleaned before entity locks, so locks on orders removed in this
        // pass are caught by cleanUpEntityLocks.
        SQLiteDatabase db = ActiveAndroid.getDatabase();

        mergeWriteAheadLog();

        // Display configurations other than walk-in leave the tables untouched.
        if (Settings.isDisplayAppConfig()) { // Display only
            if (Settings.isAppConfig("walkin")) {
                // With 0 rows to keep, the LIMIT subquery selects nothing, so every row is
                // deleted.
                deleteRecordsExceptLast(0, DBWalkInCustomer.class, db);

                // Drop all local customer for walk-in.
                deleteRecordsExceptLast(0, DBCustomer.class, db);
            }
        } else {
            cleanUpOrders(db);
            cleanUpBookings(db);
            cleanUpTimeClocks(db);
            cleanUpSchedules(db);
            cleanUpCheckIns(db);
            cleanUpCashDrawers(db);
            cleanUpEntityLocks(db);
            cleanUpDevOps(db);
            cleanUpMembershipActivations(db);
            cleanUpSaleDiscounts(db);
            cleanUpEmployeeGoals(db);
            cleanUpMessages(db);
        }
    }

    /**
     * Makes its own getDatabase call. Errors are caught at two levels and only logged, so
     * maintenance continues either way.
     */
    private static void mergeWriteAheadLog() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String logTag = "WAL checkpoint";
        if (db == null) {
            LogManager.logWithPrefix(logTag, "DB is null");
            return;
        }

        // Checkpoint (merge WAL data into main DB) if WAL mode is enabled
        if (db.isWriteAheadLoggingEnabled()) {
            // Perform a checkpoint to merge WAL data into the main database file
            try {
                LogManager.logWithPrefix(logTag,"Attempting WAL checkpoint...");
                // PRAGMA wal_checkpoint(MODE) forces a checkpoint.
                // TRUNCATE is an aggressive mode that resets the WAL file.
                try (Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE);", null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // PRAGMA wal_checkpoint returns:
                        // busy: 0=success, 1=busy (some operations couldn't be completed)
                        // log: number of frames in the WAL file
                        // checkpointed: number of frames copied to the main database file
                        LogManager.logWithPrefix(logTag,"[Checkpoint Result: busy=%s, log=%s, checkpointed=%s",
                                cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
                    } else {
                        LogManager.logWithPrefix(logTag,"Checkpoint PRAGMA returned no result cursor.");
                    }
                } catch (Exception e) {
                    LogManager.logWithPrefix(logTag,"Error executing checkpoint PRAGMA");
                    LogManager.logWithPrefix(logTag, e);
                }
                LogManager.logWithPrefix(logTag,"WAL checkpoint attempt finished.");
            } catch (Exception e) {
                // Catch any other unexpected errors during the checkpoint process
                LogManager.logWithPrefix(logTag,"Error during checkpoint attempt");
                LogManager.logWithPrefix(logTag, e);
            }
        } else{
            LogManager.logWithPrefix(logTag,"WAL is not enabled, skipping checkpoint.");
        }
    }

    private static void setMaintenanceCompletionDate() {
        // Uses the signed-in company; with no company signed in, the date is stored under id 0.
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        setMaintenanceCompletionDate(companyId);
    }

    private static void setMaintenanceCompletionDate(int companyId) {
        // One key per company, for example 'DB_MAINTENANCE_COMPLETION_DATE_7', holding epoch
        // milliseconds.
        String key = String.format(Locale.US, "%s_%d", "DB_MAINTENANCE_COMPLETION_DATE", companyId);
        Settings.putLong(key, DateUtil.now().getTime());
    }

    public static Date getMaintenanceCompletionDate(int companyId) {
        String key = String.format(Locale.US, "%s_%d", "DB_MAINTENANCE_COMPLETION_DATE", companyId);
        // An unset key reads as 0 and is replaced with the current time, which is stored on the
        // spot. The first schedule for a company therefore sees a run 'just now' and waits a day.
        long timestamp = Settings.getLong(key);
        if (timestamp == 0) {
            timestamp = DateUtil.now().getTime();
            setMaintenanceCompletionDate(companyId);
        }
        return new Date(timestamp);
    }

    /**
     * True when the configured service time falls in the first six hours of the day, both ends
     * included. 120 minutes (02:00) and 360 (06:00) qualify; 420 (07:00) does not.
     */
    public static boolean isServiceAtNight() {
        Date currentDate = DateUtil.now();
        Date serviceTime = getDbServiceTimeOfDate(currentDate);
        Date dateStart = DateUtil.beginningOfDay(serviceTime);
        Date dateEnd = DateUtil.addHoursToDate(dateStart, 6);
        return serviceTime.getTime() >= dateStart.getTime() && serviceTime.getTime() <= dateEnd.getTime();
    }

    //region DB service

    private static void scheduleNextMaintenance() {
        // Any pending run is cancelled first, so repeated calls leave at most one posted runnable.
        sHandler.removeCallbacks(mClockTimerRunnable);

        int companyId = UserSession.getInstance().getCurrentCompanyId();
        // When the session is closed (company 0) or location switching is enabled, the method
        // returns, and the removal above leaves no maintenance pending.
        if (companyId == 0) {
            LogManager.log("DB service doesn't need to be scheduled, session is closed.");
            return;
        }  else if (DBCompany.isLocationSwitchAllowed()) {
            LogManager.log("DB service doesn't need to be scheduled, location switching is enabled.");
            return;
        }

        LogManager.log("Scheduling next DB service...");

        Date now = DateUtil.now();
        Date serviceTime = getDbServiceTimeOfDate(now);

        // A service time of exactly midnight, which is the default offset 0, gets 0 to 59 random
        // minutes added, spreading devices across the hour. Math.abs of nextInt() % 60 never
        // exceeds 59.
        boolean shouldRandomizeServiceTime = serviceTime.getTime() == DateUtil.beginningOfDay(serviceTime).getTime();
        if (shouldRandomizeServiceTime) {
            Random generator = new Random();
            int minutes = Math.abs(generator.nextInt() % 60);

            serviceTime = DateUtil.addMinutesToDate(serviceTime, minutes);
            LogManager.log("DB service scheduled for midnight, so random minutes have been added: %s",
                    DateUtil.dateDifference(serviceTime, getDbServiceTimeOfDate(now), TimeUnit.MINUTES));
        }

        Date lastMaintenanceCompletionDate = getMaintenanceCompletionDate(companyId);
        // At most one day is added. Example: service time 03:00 and now 10:00. Today's 03:00 has
        // passed, so the runnable is posted for 03:00 tomorrow, 17 hours away.
        if (DateUtil.dateDifference(serviceTime, lastMaintenanceCompletionDate, TimeUnit.DAYS) < 1 ||
                serviceTime.before(now)) {
            LogManager.log("Either DB service happened recently (%s) or scheduled date is in the past (%s) so it's rescheduled for a later date",
                    lastMaintenanceCompletionDate, serviceTime);

            serviceTime = DateUtil.addDaysToDate(serviceTime, 1);
        }

        LogManager.log("DB service scheduled at: %s", LocalizationManager.formatDate(serviceTime, 17));

        // Delay in milliseconds from now to the chosen service time, as postDelayed expects.
        long delay = serviceTime.getTime() - now.getTime();

        LogManager.log("DB service will start in: %s", DateUtils.getRelativeTimeSpanString(serviceTime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME));

        sHandler.postDelayed(mClockTimerRunnable, delay);
    }

    public static Date getDbServiceTime() {
        // Anchored on Date(0), so only the time-of-day part of the result carries the setting.
        return getDbServiceTimeOfDate(new Date(0));
    }

    private static Date getDbServiceTimeOfDate(Date date) {
        // Service time in minutes starting from the beginning of the day
        long minutes = Settings.getLong("DB_SERVICE_TIME", 0);

        // Example: a stored 150 on any day gives 02:30 of that day; 0, the default, gives
        // midnight.
        Date baseDate = DateUtil.beginningOfDay(date);
        // Apply the stored offset
        return DateUtil.addMinutesToDate(baseDate, (int) minutes);
    }

    public static void setDbServiceTime(Date date) {
        // Stores whole minutes since the start of that day: 14:45:30 becomes 885, because
        // toMinutes drops the seconds. The following rescheduling picks up the new time.
        Date baseDate = DateUtil.beginningOfDay(date);
        long millis = date.getTime() - baseDate.getTime();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        Settings.putLong("DB_SERVICE_TIME", minutes);

        scheduleNextMaintenance();
    }

    //endregion

    // region Database clean up

    private static void cleanUpOrders(SQLiteDatabase database) {
        // An order is kept if any clause holds: it was created after the Orders expiry; it is
        // local and not uploaded, within the on-hold limits; it awaits shipment; it has a positive
        // balance; or, when drawers close offline, it belongs to the active drawer. Every other
        // order becomes eligible for deletion.
        String selectRetainedOrders = "select mobileId, id from DBOrder where (" + getRecentOrdersClause() + ") or (" + getNonUploadedOrdersClause() + ") or (" + getFutureOrdersClause() + ") or (" + getOrdersWithBalanceClause() + ")";
        String openDrawerClause = getOrdersWithOpenDrawerClause();
        if (openDrawerClause != null) {
            selectRetainedOrders += " or (" + openDrawerClause + ")";
        }

        // Items of kept orders, matched by mobile id or by server id. The two deletes that follow
        // reuse this list, so kitchen and waiver rows survive for kept items.
        String selectRetainedOrderItems = String.format("select mobileId from DBOrderItem where orderMobileId in (select mobileId from (%s)) or orderId in (select id from (%s))", selectRetainedOrders, selectRetainedOrders);

        String sql;

        // Runs before the order items are deleted, because the kept-item list is computed from
        // DBOrderItem when the statement executes.
        sql = String.format("delete from DBSentToKitchen where itemMobileId not in (%s)", selectRetainedOrderItems);
        execSQL(database, sql);

        // Only waivers signed for order items, the OrderItems entity type, are considered, and
        // those whose item is not kept are deleted.
        sql = String.format("delete from DBSignWaiver where signedForEntityMId not in (%s) and signedForEntityType = %s", selectRetainedOrderItems, FranposEntityType.OrderItems.id);
        execSQL(database, sql);

        // Order child objects (OrderItem and etc)
        List<Class<? extends OrderChildObject>> childClasses = DBOrder.getChildClasses();

        // Child rows still waiting to upload (isInserted or isUpdated set) are never deleted here.
        // Other child rows go when either their mobile id or their server id is outside the kept
        // set.
        for (Class<? extends OrderChildObject> childClass : childClasses) {
            String notInsertedOrUpdated = "isInserted = 0 and isUpdated = 0";
            String orderNotRetained = String.format("orderMobileId not in (select mobileId from (%s)) or orderId not in (select id from (%s))", selectRetainedOrders, selectRetainedOrders);

            sql = String.format("delete from %s where (%s) and (%s)", childClass.getSimpleName(), notInsertedOrUpdated, orderNotRetained);
            execSQL(database, sql);
        }

        // Gift Cards
        sql = "delete from DBGiftCard where mobileId in (" +
                "select DBGiftCard.mobileId from DBGiftCard " +
                "left join DBOrderItem on (DBOrderItem.giftCardMobileId = DBGiftCard.mobileId or DBOrderItem.giftCardId = coalesce(DBGiftCard.serverId, DBGiftCard.id)) " +
                "where DBOrderItem.giftCardMobileId is null and DBOrderItem.giftCardId is null" +
                ")";
        // Deletes gift cards that no order item references, by mobile id or by server id
        // (serverId, falling back to id). The left join leaves both item columns null exactly when
        // no item matched.
        execSQL(database, sql);

        // Order objects
        sql = "delete from DBOrder where mobileId not in (select mobileId from (%s)) or id not in (select id from (%s))";
        sql = String.format(sql, selectRetainedOrders, selectRetainedOrders);

        // An order row is deleted when its mobileId or its id is outside the kept set. This runs
        // after the statements that remove its child rows.
        execSQL(database, sql);
    }

    /**
     * Builds a placeholder clause for bound arguments: buildInClause("id", 3) gives 'id IN (?, ?,
     * ?)', and size 0 gives 'id IN ()'. The caller must bind exactly size arguments.
     */
    public static String buildInClause(String column, int size) {
        return buildSetClause("IN", column, size);
    }

    public static String buildNotInClause(String column, int size) {
        return buildSetClause("NOT IN", column, size);
    }

    private static String buildSetClause(String type, String column, int size) {
        return column + " " + type + " (" + TextUtils.join(", ", Collections.nCopies(size, "?")) + ")";
    }

    private static String getOrdersWithOpenDrawerClause() {
        // The active drawer protects its orders only when drawers close offline. Otherwise the
        // method returns null and cleanUpOrders adds no term.
        if (DBCashRegister.shouldCloseOffline()) {
            DBCashRegister activeRegister = DBCashRegister.getActiveCashRegister();
            if (activeRegister != null) {
                return String.format(Locale.US, "cashRegisterMobileId = %d", activeRegister.mobileId);
            }
        }

        return null;
    }

    private static String getRecentOrdersClause() {
        // createdOn holds epoch milliseconds and is compared with the expiry date's getTime().
        Date expireDate = MaintenanceSettings.getExpireDate(MaintenanceSettings.Type.Orders);
        return String.format(Locale.US, "createdOn > %d", expireDate.getTime());
    }

    /**
     * Keeps 'local' non-uploaded orders, except on-hold orders that are outdated or locked before the locked-orders expire date.
     */
    private static String getNonUploadedOrdersClause() {
        // Two expiry dates for on-hold orders: the plain one, and the one for locked orders
        // requested with the second argument true.
        Date expireDate = MaintenanceSettings.getExpireDate(MaintenanceSettings.Type.OnHoldOrders);
        Date expireDateLocked = MaintenanceSettings.getExpireDate(MaintenanceSettings.Type.OnHoldOrders, true);

        // Example: a local on-hold order created before the on-hold expiry fails this clause, and
        // survives only if another retention clause holds. A local order that is not on hold
        // always passes.
        return String.format(Locale.US, "id is null and isInserted = 1 and (isOnHold = 0 or (createdOn > %d and mobileId not in (select entityMid from DBEntityLock where isDeleted = 0 and creationDate < %d)))", expireDate.getTime(), expireDateLocked.getTime());
    }

    // endregion

    private static String getFutureOrdersClause() {
        // Keeps orders that need shipping (option above None) whose status is beyond
        // ShippingNotRequired and is none of Shipped, Delivered, Canceled or Undeliverable. The
        // '>' comparisons depend on the numeric order of these ids.
        int noShippingRequiredOptionId = Shipping.Type.None.id;
        int notShippedStatusId = Shipping.Status.ShippingNotRequired.getId();
        int shippedStatusId = Shipping.Status.Shipped.getId();
        int deliveredStatusId = Shipping.Status.Delivered.getId();
        int canceledStatusId = Shipping.Status.Canceled.getId();
        int undeliverableStatusId = Shipping.Status.Undeliverable.getId();

        String baseCondition = String.format(Locale.US,
                "shippingOptionId > %d AND shippingStatusId > %d AND shippingStatusId <> %d AND shippingStatusId <> %d AND shippingStatusId <> %d AND shippingStatusId <> %d",
                noShippingRequiredOptionId, notShippedStatusId, shippedStatusId, deliveredStatusId, canceledStatusId, undeliverableStatusId);

        int activeCompanyId = UserSession.getInstance().getCurrentCompanyId();
        // With a signed-in company, the clause also requires companyId to be null or equal to that
        // company, so other companies' shipments are not kept by this clause.
        if (activeCompanyId > 0) {
            baseCondition += String.format(Locale.US, " AND (companyId is null OR companyId = %d)", activeCompanyId);
        }

        return baseCondition;
    }

    private static String getOrdersWithBalanceClause() {
        // Orders with a positive outstanding balance are always kept.
        return "balance > 0";
    }

    private static void cleanUpBookings(SQLiteDatabase db) {
        // Headers and add-ons of bookings that ended before the PastAppointments expiry are
        // deleted first, because their subqueries read the DBBooking rows that the third statement
        // deletes.
        Date expireDate = MaintenanceSettings.getExpireDate(MaintenanceSettings.Type.PastAppointments);
        String query = String.format(Locale.US,
                "delete from %s where (id in (select headerId from DBBooking where endDate < %d)) or (mobileId in (select headerMId from DBBooking where endDate < %d))",
                DBBookingHeader.class.getSimpleName(),
                expireDate.getTime(),
                expireDate.getTime());
        execSQL(db, query);

        query = String.format(Locale.US,
                "delete from %s where (bookingId in (select id from DBBooking where endDate < %d)) or (bookingMobileId in (select mobileId from DBBooking where endDate < %d))",
                DBBookingAddon.class.getSimpleName(),
                expireDate.getTime(),
                expireDate.getTime());
        execSQL(db, query);

        // Server-known bookings are deleted when they ended before the expiry or started more than
        // 30 days ago. Local-only bookings (id null) are kept.
        Date startExpireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);
        query = String.format(Locale.US,
                "delete from %s where id is not null and (endDate < %d or startDate < %d)",
                DBBooking.class.getSimpleName(),
                expireDate.getTime(),
                startExpireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpTimeClocks(SQLiteDatabase db) {
        // Removes synced clock records whose timeOut is more than 7 days old. Open entries have a
        // NULL timeOut, never satisfy '<', and stay.
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -7);
        String query = String.format(Locale.US,
                "delete from %s where id is not null and timeOut < %d",
                DBTimeClock.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpSchedules(SQLiteDatabase db) {
        // Removes schedules that started more than 30 days ago, whether synced or not.
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);
        String query = String.format(Locale.US,
                "delete from %s where start < %d",
                DBEmployeeSchedule.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpCheckIns(SQLiteDatabase db) {
        // Removes synced check-ins checked out more than 2 days ago. Check-ins still open have a
        // NULL checkedOutDateTime and stay.
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -2);
        String query = String.format(Locale.US,
                "delete from %s where id is not null and checkedOutDateTime < %d",
                DBWalkInCustomer.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpCashDrawers(SQLiteDatabase db) {
        // Removes synced drawers closed more than 7 days ago. Open drawers have a NULL
        // closeDateTime and stay.
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -7);
        String query = String.format(Locale.US,
                "delete from %s where id is not null and closeDateTime < %d",
                DBCashRegister.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpEntityLocks(SQLiteDatabase db) {
        // Removes deleted locks older than a day, plus any lock whose entity mobile id is no
        // longer in DBOrder. Because this runs after cleanUpOrders, locks on orders removed in the
        // same pass are included.
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -1);
        String query = String.format(Locale.US,
                "delete from %s where (isDeleted = 1 and creationDate < %d) or entityMid not in (select mobileId from DBOrder)",
                DBEntityLock.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpDevOps(SQLiteDatabase db) {
        // Removes completed or deleted device operations that have nothing waiting to upload.
        String query = String.format(Locale.US,
                "delete from %s where isInserted = 0 and isUpdated = 0 and (isDeleted = 1 or isCompleted = 1)",
                DBDeviceOperation.class.getSimpleName());
        execSQL(db, query);
    }

    private static void cleanUpMembershipActivations(SQLiteDatabase db) {
        // Removes every activation with nothing waiting to upload, whatever its age.
        String query = String.format(Locale.US,
                "delete from %s where isInserted = 0 and isUpdated = 0",
                DBMembershipActivation.class.getSimpleName());
        execSQL(db, query);
    }

    private static void cleanUpSaleDiscounts(SQLiteDatabase db) {
        // Local-only discount maps (no server id) are read first. Their discountMobileId values
        // are joined by ListHelper.join into the IN list for the DBDiscount delete, and only then
        // are the maps themselves removed.
        List<DBDiscountAppliedToProductService> saleDiscountMaps = new Select()
                .from(DBDiscountAppliedToProductService.class)
                .where("id is null").execute();

        String discountMobileIdsToDelete = ListHelper.join(saleDiscountMaps,
                new ListHelper.ItemDelegate<DBDiscountAppliedToProductService, Object>() {
                    @Override
                    public Object getItem(DBDiscountAppliedToProductService saleDiscountMap) {
                        return saleDiscountMap.discountMobileId;
                    }
                });

        // Only discounts that are also local (id null) are deleted.
        String query = String.format(Locale.US,
                "delete from %s where id is null and mobileId in (%s)",
                DBDiscount.class.getSimpleName(),
                discountMobileIdsToDelete);
        execSQL(db, query);

        query = String.format(Locale.US,
                "delete from %s where id is null",
                DBDiscountAppliedToProductService.class.getSimpleName());
        execSQL(db, query);
    }

    private static void cleanUpEmployeeGoals(SQLiteDatabase db) {
        // Removes goals dated before the start of today; %s prints the millisecond value as a
        // plain number.
        String query = String.format(Locale.US,
                "delete from %s where date < %s",
                DBEmployeeGoal.class.getSimpleName(),
                DateUtil.beginningOfDay().getTime());
        execSQL(db, query);
    }

    private static void cleanUpMessages(SQLiteDatabase db) {
        // Media goes first, because its subquery finds messages through
        // DBConversationMessage.createdTime, and those message rows are deleted next.
        Date expireDate = MaintenanceSettings.getExpireDate(MaintenanceSettings.Type.Messages);
        String query = String.format(Locale.US,
                "delete from %s where messageId in (select messageId from DBConversationMessage where createdTime < %d)",
                DBConversationMessageMedia.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);

        query = String.format(Locale.US,
                "delete from %s where messageId is not null and createdTime < %d",
                DBConversationMessage.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    /**
     * Keeps the topRecordsToRemain rows with the highest _id and deletes the rest. A value of 5
     * keeps the five most recently inserted rows, and 0 empties the table.
     */
    private static void deleteRecordsExceptLast(int topRecordsToRemain, Class entityClass, SQLiteDatabase db) {
        String className = entityClass.getSimpleName();

        String query = String.format(Locale.US,
                "delete from %s where _id not in (select _id from %s order by _id desc limit 0, %d)",
                className, className, topRecordsToRemain);
        execSQL(db, query);
    }

    /**
     * Called on every connect. Each helper checks the pre-upgrade version passed in, so its
     * one-time correction runs only for files older than its threshold. createIndexes has no check
     * and relies on IF NOT EXISTS instead.
     */
    private static void performDbStructureCorrections(SQLiteDatabase db, int currentVersion) throws SQLException {
        replaceBookingInfoTableWithView(db, currentVersion);
        migrateWalkInCustomers(db, currentVersion);
        recreateProductCategoryPaths(db, currentVersion);
        recreateCaseInsensitiveIndices(db, currentVersion);
        restoreBrokenPrices(db, currentVersion);

        createIndexes(db);
    }

    /**
     * DBBookingInfo is a registered model class, so ActiveAndroid can create a real table under
     * that name. This method drops such a table and puts a view of the same name in its place, so
     * the model reads from the view.
     */
    private static void replaceBookingInfoTableWithView(SQLiteDatabase db, int currentVersion) {
        //Remove the table if it already exist
        Cursor qta = db.rawQuery("SELECT * FROM sqlite_master WHERE name ='DBBookingInfo' and type='table'", null);
        boolean tableExist = qta.getCount() == 1;
        qta.close();
        if (tableExist) {
            String query = "DROP TABLE DBBookingInfo";
            db.execSQL(query);
        }

        Cursor qva = db.rawQuery("SELECT * FROM sqlite_master WHERE name ='DBBookingInfo' and type='view'", null);
        boolean viewExist = (qva.getCount() == 1);
        qva.close();

        // Files from before version 384 have their existing view dropped and rebuilt with this
        // column list.
        if (viewExist && currentVersion < 384) {
            String query = "DROP VIEW DBBookingInfo";
            db.execSQL(query);
            viewExist = false;
        }

        if (!viewExist) {
            // Merges non-deleted DBBooking rows that agree on every grouped column into one row,
            // with the smallest _id, id and mobileId, the earliest startDate and the latest
            // endDate. Two rows identical except for the times 09:00–10:00 and 10:00–11:00 become
            // one 09:00–11:00 row. A DBBooking column absent from these lists does not appear in
            // the view.
            String createViewQuery = "CREATE VIEW DBBookingInfo AS " +
                    "SELECT R.* " +
                    "FROM(SELECT MIN(_id) _id ,MIN(id) id ,MIN(mobileId) mobileId " +
                    ",companyId ,headerId ,MIN(startDate) startDate ," +
                    "MAX(endDate) endDate ,employeeId ,productServiceId ,customerId ,customerMId ,price ,statusId ," +
                    "bookingColorId ,oneServiceUId ,cancelDates ,salesPersonId ,orderId ,bookingResourceId ,customerNoteId ," +
                    "reccuringId ,customerNoteMId ,originalStartDate ,originalEndDate ,creationDate ,modifiedDate ," +
                    "isLastPart ,isEmailReminderSent ,issmsReminderSent ,orderMId ,orderItemId ,orderItemMId ," +
                    "depositOrderId ,depositOrderMId ,depositAmount ,employeePreference ," +
                    "isInfoCompleted ,cancellationReason ,addOnDuration ,bookingSourceId FROM DBBooking WHERE  isDeleted = 0 " +
                    "GROUP BY companyId ,headerId ,employeeId ,productServiceId ,customerId ,customerMId ,price ,statusId ," +
                    "bookingColorId ,oneServiceUId ,cancelDates ,salesPersonId ,orderId ,bookingResourceId ,customerNoteId ," +
                    "reccuringId ,customerNoteMId ,originalStartDate ,originalEndDate ,creationDate ,modifiedDate ," +
                    "isLastPart ,isEmailReminderSent ,issmsReminderSent ,orderMId ,orderItemId ,orderItemMId ," +
                    "depositOrderId ,depositOrderMId ,depositAmount ,employeePreference ,isInfoCompleted ,cancellationReason ,addOnDuration ,bookingSourceId " +
                    ") R ORDER BY R.startDate DESC";
            db.execSQL(createViewQuery);
        }
    }

    /**
     * Files at version 194 or below get the listed product, customer and discount indexes rebuilt
     * with COLLATE NOCASE, so lookups using that collation can use an index. Drops and creates sit
     * in separate try blocks, so a failed drop still lets the creates run.
     */
    private static void recreateCaseInsensitiveIndices(SQLiteDatabase db, int currentVersion) {
        if (currentVersion > 194) {
            return;
        }

        try {
            db.execSQL("DROP INDEX IF EXISTS index_DBProductService_sku");
            db.execSQL("DROP INDEX IF EXISTS index_DBProductService_productCode");
            db.execSQL("DROP INDEX IF EXISTS index_DBProductService_name");
            db.execSQL("DROP INDEX IF EXISTS index_DBProductService_keywords");
            db.execSQL("DROP INDEX IF EXISTS index_DBProductService_tags");
            db.execSQL("DROP INDEX IF EXISTS index_DBProductService_categoryPath");
            db.execSQL("DROP INDEX IF EXISTS index_DBCustomer_firstName");
            db.execSQL("DROP INDEX IF EXISTS index_DBCustomer_lastName");
            db.execSQL("DROP INDEX IF EXISTS index_DBCustomer_fullName");
            db.execSQL("DROP INDEX IF EXISTS index_DBCustomer_cellPhone");
            db.execSQL("DROP INDEX IF EXISTS index_DBCustomer_phone");
            db.execSQL("DROP INDEX IF EXISTS index_DBCustomer_email");
            db.execSQL("DROP INDEX IF EXISTS index_DBCustomer_customerCode");
            db.execSQL("DROP INDEX IF EXISTS index_DBDiscount_discountName");
            db.execSQL("DROP INDEX IF EXISTS index_DBDiscount_couponCode");
        } catch (Exception ex) {
            //notice that we do not rethrow the exception,
            //since dropping indices is not that critical
            LogManager.log(ex, "Failed to drop indices (not critical).");
        }

        try {
            db.execSQL("CREATE INDEX index_DBProductService_sku ON DBProductService (sku COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBProductService_productCode ON DBProductService (productCode COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBProductService_name ON DBProductService (name COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBProductService_keywords ON DBProductService (keywords COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBProductService_tags ON DBProductService (tags COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBProductService_categoryPath ON DBProductService (categoryPath COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBCustomer_firstName ON DBCustomer (firstName COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBCustomer_lastName ON DBCustomer (lastName COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBCustomer_fullName ON DBCustomer (fullName COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBCustomer_cellPhone ON DBCustomer (cellPhone COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBCustomer_phone ON DBCustomer (phone COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBCustomer_email ON DBCustomer (email COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBCustomer_customerCode ON DBCustomer (customerCode COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBDiscount_discountName ON DBDiscount (discountName COLLATE NOCASE)");
            db.execSQL("CREATE INDEX index_DBDiscount_couponCode ON DBDiscount (couponCode COLLATE NOCASE)");
        } catch (Exception ex) {
            //notice that we do not rethrow the exception,
            //since creating indices is not that critical
            LogManager.log(ex, "Failed to create indices (not critical).");
        }
    }

    /**
     * For files older than 192, each active, non-deleted category is saved again through
     * saveWithoutRelations inside one ActiveAndroid transaction. This runs on an AsyncTask, so
     * connectToCompanyDB returns before it finishes. Failures are logged, and the task result is
     * always null.
     */
    private static void recreateProductCategoryPaths(final SQLiteDatabase db, int currentVersion) {
        if (currentVersion >= 192) {
            return;
        }

        AsyncTask<Object, Integer, Exception> productsUpdateTask = new AsyncTask<Object, Integer, Exception>() {
            @Override
            protected Exception doInBackground(Object... params) {
                try {
                    Cursor catCursor = db.rawQuery("SELECT id FROM DBCategory WHERE isActive = 1 AND isDeleted = 0", null);
                    int idColumnIndex = catCursor.getColumnIndex("id");

                    ActiveAndroid.beginTransaction();
                    try {
                        while (catCursor.moveToNext()) {
                            // Looks each category up by server id; an id with no matching row is
                            // skipped.
                            DBCategory category = SyncableEntity.findById(DBCategory.class, catCursor.getInt(idColumnIndex));
                            if (category != null) {
                                category.saveWithoutRelations();
                            }
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception ex) {
                        LogManager.log(ex, "ActiveAndroid transaction error while migrating to DB version 192!");
                    } finally {
                        ActiveAndroid.endTransaction();
                    }

                    catCursor.close();
                } catch (Exception ex) {
                    LogManager.log(ex, "Failed to migrate records to DB version 192!");
                }
                return null;
            }
        };
        productsUpdateTask.execute();
    }

    /**
     * Migrates all non-company specific settings to company-specific keys for the given company ID
     */
    public static void migrateSharedPreferencesSettings(int companyId) {
        // Copies each preference that is neither already company-formatted nor global to
        // '<companyId>_<key>', unless that key already exists, and leaves the original in place.
        // For company 42, 'SOME_KEY' becomes '42_SOME_KEY'. Values keep their type, and apply()
        // writes them asynchronously. Company ids of 0 or below are skipped.
        LogManager.logWithPrefix("Settings Migration", "Starting settings migration to company-specific format for CID: %s", companyId);

        // Skip migration for invalid company IDs
        if (companyId <= 0) {
            LogManager.log("Skipping settings migration DB for (CID <= 0)");
            return;
        }

        try {
            SharedPreferences sharedPreferences = Settings.getSharedPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Get all current settings
            Map<String, ?> allSettings = sharedPreferences.getAll();
            String companyPrefix = companyId + "_";

            // Migrate each setting that needs to be migrated
            for (Map.Entry<String, ?> entry : allSettings.entrySet()) {
                String key = entry.getKey();

                // Skip already company-specific keys and global keys
                if (Settings.isCompanyKeyFormat(key) ||
                    Settings.shouldUseGlobalKey(key)) {
                    continue;
                }

                String companySpecificKey = companyPrefix + key;

                // Skip if a company-specific key for this key already exists
                if (sharedPreferences.contains(companySpecificKey)) {
                    continue;
                }

                Object value = entry.getValue();

                // Handle different value types appropriately
                if (value instanceof String) {
                    editor.putString(companySpecificKey, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(companySpecificKey, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(companySpecificKey, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(companySpecificKey, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(companySpecificKey, (Float) value);
                } else if (value instanceof Set) {
                    // SharedPreferences returns string sets as Set, and string sets are the only
                    // set type it stores.
                    editor.putStringSet(companySpecificKey, (Set<String>) value);
                }
            }

            editor.apply();

        } catch (Exception e) {
            LogManager.log("Settings Migration exception", "Failed to migrate settings to company-specific format for CID: %s, exception: %s, message: %s", companyId, e, e.getMessage());
        }
    }

    /**
     * For files older than 179, rebuilds today's walk-in records as one main record per group.
     * Today's non-deleted rows are loaded, grouped by groupId and converted; the table is then
     * emptied and the converted records saved. Records checked in before today are never loaded,
     * so the final DELETE removes them. The delete and the saves sit in finally, so they run even
     * if conversion stops partway.
     */
    private static void migrateWalkInCustomers(SQLiteDatabase db, int fromVersion) {
        if (fromVersion >= 179) {
            //never perform the migration more than once
            return;
        }

        List<DBWalkInCustomer> migratedWalkInCustomers = new ArrayList<>();

        try {
            Date todayDate = DateUtil.beginningOfDay(DateUtil.now());
            long todayDateInMilliseconds = todayDate.getTime();

            List<DBWalkInCustomer> todayWalkInCustomers = new Select()
                    .from(DBWalkInCustomer.class)
                    .where("checkInDate >= ?", todayDateInMilliseconds)
                    .and("isDeleted = 0")
                    .execute();

            Map<String, List<DBWalkInCustomer>> groupsMap = new HashMap<>();
            for (DBWalkInCustomer walkInCustomer : todayWalkInCustomers) {
                // records without a group get a group of their own
                if (TextUtils.isEmpty(walkInCustomer.groupId)) {
                    walkInCustomer.groupId = UUID.randomUUID().toString();
                }

                List<DBWalkInCustomer> group;
                if (!groupsMap.containsKey(walkInCustomer.groupId)) {
                    group = new ArrayList<>();
                    groupsMap.put(walkInCustomer.groupId, group);
                } else {
                    group = groupsMap.get(walkInCustomer.groupId);
                }
                group.add(walkInCustomer);
            }

            // In each group, the first member becomes the main record and the serviceId of every
            // member is collected. Later members that have a server id become separate records
            // marked deleted; later members without one are dropped.
            for (List<DBWalkInCustomer> group : groupsMap.values()) {
                DBWalkInCustomer mainMigratedRecord = new DBWalkInCustomer();
                List<Integer> servicesIds = new ArrayList<>();
                boolean propertiesRead = false;
                for (DBWalkInCustomer groupMember : group) {
                    // collect services IDs into a list
                    if (groupMember.serviceId != null) {
                        servicesIds.add(groupMember.serviceId);
                    }
                    DBWalkInCustomer migratedWalkInCustomer;

                    // read the group attributes (order Id etc.) from the latest customer in the group
                    if (!propertiesRead) {
                        if (group.size() > 1) {
                            // In SQLite, the bare columns of an aggregate query using max() come
                            // from the row holding the maximum. '*' here therefore returns the
                            // group's latest check-in, which then supplies the main record's
                            // fields.
                            DBWalkInCustomer groupParent = new Select("max(checkInDate/1000) as maxCheckInDateInSeconds, *")
                                    .from(DBWalkInCustomer.class)
                                    .where("groupId = ?", groupMember.groupId)
                                    .groupBy("groupId")
                                    .executeSingle();

                            if (groupParent != null) {
                                groupMember = groupParent;
                            }
                        }

                        migratedWalkInCustomer = mainMigratedRecord;
                        propertiesRead = true;
                    } else {
                        if (groupMember.id != null) {
                            // create new record for all other group members
                            migratedWalkInCustomer = new DBWalkInCustomer();

                            // this is a migrated record, so we mark it as deleted to prevent it from being synchronized to the server
                            migratedWalkInCustomer.markAsDeleted();
                        } else {
                            // skip other group members that have no server Id
                            migratedWalkInCustomer = null;
                        }
                    }

                    if (migratedWalkInCustomer != null) {
                        // migrate group member properties to the new record
                        migratedWalkInCustomer.id = groupMember.id;
                        migratedWalkInCustomer.mobileId = groupMember.mobileId;
                        migratedWalkInCustomer.checkInDate = groupMember.checkInDate;
                        migratedWalkInCustomer.customerData = groupMember.customerData;
                        migratedWalkInCustomer.employeeId = groupMember.employeeId;
                        migratedWalkInCustomer.isCheckIn = groupMember.isCheckIn;
                        migratedWalkInCustomer.orderMId = groupMember.orderMId;
                        migratedWalkInCustomer.walkInCustomerCellPhone = groupMember.walkInCustomerCellPhone;
                        migratedWalkInCustomer.walkInCustomerName = groupMember.walkInCustomerName;
                        migratedWalkInCustomer.companyId = groupMember.companyId;
                        migratedWalkInCustomer.checkedOutDateTime = groupMember.checkedOutDateTime;
                        migratedWalkInCustomer.serviceStartDate = groupMember.serviceStartDate;
                        migratedWalkInCustomer.inService = groupMember.inService;
                        migratedWalkInCustomer.customerMId = groupMember.customerMId;

                        // mark any record that has date before today as 'deleted' to prevent this data to be synchronized
                        if (migratedWalkInCustomer.checkInDate != null &&
                                migratedWalkInCustomer.checkInDate.getTime() < todayDateInMilliseconds) {
                            migratedWalkInCustomer.markAsDeleted();
                        }

                        // nullify the conflicting dates
                        if (migratedWalkInCustomer.checkedOutDateTime != null &&
                                migratedWalkInCustomer.checkedOutDateTime.getTime() < todayDateInMilliseconds) {
                            migratedWalkInCustomer.checkedOutDateTime = null;
                        }

                        if (migratedWalkInCustomer.serviceStartDate != null &&
                                migratedWalkInCustomer.serviceStartDate.getTime() < todayDateInMilliseconds) {
                            migratedWalkInCustomer.serviceStartDate = null;
                        }

                        // clean up empty references
                        if (migratedWalkInCustomer.orderMId != null && migratedWalkInCustomer.orderMId == 0) {
                            migratedWalkInCustomer.orderMId = null;
                        }

                        if (migratedWalkInCustomer.employeeId != null && migratedWalkInCustomer.employeeId == 0) {
                            migratedWalkInCustomer.employeeId = null;
                        }

                        // calculate the status for the migrated record
                        if (migratedWalkInCustomer.orderMId != null) {
                            // Status precedence: a linked order means Done, unless that order is
                            // on hold and not finalized, which gives OnHold and clears the
                            // check-out time. A missing order only drops the reference and keeps
                            // Done. Without an order, a check-out time means Done, inService means
                            // InService, and otherwise the status is CheckedIn.
                            migratedWalkInCustomer.status = DBWalkInCustomer.CheckInStatus.Done.getStatusId();

                            DBOrder orderAssociatedWithRecord = DBOrder.findByMobileId(DBOrder.class, migratedWalkInCustomer.orderMId);
                            // discard the reference to non-existent orders
                            if (orderAssociatedWithRecord == null) {
                                migratedWalkInCustomer.orderMId = null;
                            } else {
                                // but what if the referenced order is on hold?
                                if (orderAssociatedWithRecord.isOnHold() && !orderAssociatedWithRecord.isFinalized()) {
                                    migratedWalkInCustomer.checkedOutDateTime = null;
                                    migratedWalkInCustomer.status = DBWalkInCustomer.CheckInStatus.OnHold.getStatusId();
                                }
                            }

                        } else if (migratedWalkInCustomer.checkedOutDateTime != null) {
                            migratedWalkInCustomer.status = DBWalkInCustomer.CheckInStatus.Done.getStatusId();

                        } else if (migratedWalkInCustomer.inService) {
                            migratedWalkInCustomer.status = DBWalkInCustomer.CheckInStatus.InService.getStatusId();
                        } else {
                            migratedWalkInCustomer.status = DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId();
                        }

                        migratedWalkInCustomer.clearModifiedState();

                        // set the record state:
                        if (migratedWalkInCustomer.id != null) {
                            // previously synchronized customers should always be in 'updated' state
                            migratedWalkInCustomer.markAsUpdated();
                        } else {
                            // transmit new records to the server
                            migratedWalkInCustomer.markAsInserted();
                        }

                        migratedWalkInCustomers.add(migratedWalkInCustomer);
                    }
                }

                // Set after the inner loop, so the main record lists the services of every member,
                // including members whose own record was dropped.
                mainMigratedRecord.setServicesIds(servicesIds);
            }

        } catch (Exception exception) {
            LogManager.log(exception, "Failed to migrate walk-in customer records to DB version 179!");
        } finally {
            // Empties the whole table, including rows from earlier days that were never loaded,
            // before saving what was collected.
            db.execSQL("DELETE FROM DBWalkInCustomer");
            LogManager.log("Migrated %s walk-in customers", migratedWalkInCustomers.size());

            for (DBWalkInCustomer migratedCustomer : migratedWalkInCustomers) {
                migratedCustomer.saveWithoutRelations();
            }
        }
    }

    /**
     * For files older than 599, finds order items whose price differs from round((total +
     * discount) / quantity, 2) and whose order has both ids. It logs those items and their orders,
     * marks each order with its children through Diagnostics, and then writes the recomputed
     * price. Example: total 18, discount 2 and quantity 2 give 10.00, so a stored price of 9.5
     * becomes 10. A quantity of 0 makes the division NULL in SQLite, so such items never match.
     */
    private static void restoreBrokenPrices(SQLiteDatabase db, int fromVersion) {
        if (fromVersion >= 599) {
            return;
        }

        String logPrefix = String.format("restore_broken_prices_%s", fromVersion);
        String affectedItemsSQL = "select" +
                " orderMobileId, orderId, mobileId, price, round((total + discount) / quantity, 2) true_price" +
                " from DBOrderItem" +
                " where true_price <> price" +
                " and orderMobileId is not null" +
                " and orderId is not null" +
                " and isDeleted = 0";

        try (Cursor cursor = ActiveAndroid.rawQuery(affectedItemsSQL, null)) {
            int recordsCount = cursor.getCount();

            // This return leaves the whole method, so with no affected items no order is marked
            // and no update runs.
            if (recordsCount == 0) {
                String message = "No affected order items found.";
                LogManager.logWithPrefix(logPrefix, message);
                DeviceManager.recordAnalyticsEvent(logPrefix, message);
                return;
            }

            while (cursor.moveToNext()) {
                String orderMobileId = cursor.getString(cursor.getColumnIndex("orderMobileId"));
                String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
                String itemMobileId = cursor.getString(cursor.getColumnIndex("mobileId"));
                String brokenPrice = cursor.getString(cursor.getColumnIndex("price"));
                String truePrice = cursor.getString(cursor.getColumnIndex("true_price"));

                String message = String.format("Order item affected: orderMobileId: %s, orderId: %s, mobileId: %s, price: %s, truePrice: %s",
                        orderMobileId, orderId, itemMobileId, brokenPrice, truePrice);
                LogManager.logWithPrefix(logPrefix, message);
                DeviceManager.recordAnalyticsEvent(logPrefix + "_item", message);
            }
        } catch (Exception exception) {
            LogManager.logWithPrefix(logPrefix, exception);
        }

        String affectedOrdersSQL = String.format("select mobileId, id, total, isInserted from DBOrder" +
                " where mobileId in (select orderMobileId from (%s))" +
                " and isDeleted = 0", affectedItemsSQL);

        try (Cursor cursor = ActiveAndroid.rawQuery(affectedOrdersSQL, null)) {
            while (cursor.moveToNext()) {
                Long orderMobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));
                String orderId = cursor.getString(cursor.getColumnIndex("id"));
                String orderTotalString = cursor.getString(cursor.getColumnIndex("total"));
                String isInserted = cursor.getString(cursor.getColumnIndex("isInserted"));

                String message = String.format("Order affected: mobileId: %s, id: %s, total: %s isInserted: %s",
                        orderMobileId, orderId, orderTotalString, isInserted);
                LogManager.logWithPrefix(logPrefix, message);
                DeviceManager.recordAnalyticsEvent(logPrefix + "_order", message);

                // Marking happens before the price update below. After that update, price equals
                // true_price, and the affected-item query would no longer find these orders.
                Diagnostics.markOrderWithChildrenAsInserted(orderMobileId);
            }
        } catch (Exception e) {
            LogManager.logWithPrefix(logPrefix, e);
        }

        // The CTE evaluates the same selection once more. The WHERE clause limits the update to
        // affected rows, and the subquery supplies each row's recomputed price.
        String itemPriceUpdateSQL = String.format("with AffectedItems as (%s) " +
                "update DBOrderItem " +
                "set price = (select true_price from AffectedItems ai where DBOrderItem.mobileId = ai.mobileId) " +
                "where mobileId in (select mobileId from AffectedItems ai where DBOrderItem.mobileId = ai.mobileId)", affectedItemsSQL);

        LogManager.logWithPrefix(logPrefix, "Updating order item prices: %s", itemPriceUpdateSQL);
        ActiveAndroid.execSQL(itemPriceUpdateSQL);
    }

    /**
     * Runs on every connect, and IF NOT EXISTS makes repeated runs no-ops. Each group has its own
     * try, so a missing table or column in one group does not stop the others.
     */
    private static void createIndexes(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBCustomer_parentCustomerId ON DBCustomer (parentCustomerId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBCustomer_parentCustomerMobileId ON DBCustomer (parentCustomerMobileId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBOrderPackageItem_customerId ON DBOrderPackageItem (customerId)");
        } catch (Exception e) {
            LogManager.log(e, "Failed to create customer indexes (not critical).");
        }

        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBTip_paymentId ON DBTip (paymentId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBTip_paymentMobileId ON DBTip (paymentMobileId)");
        } catch (Exception e) {
            LogManager.log(e, "Failed to create tip indexes (not critical).");
        }

        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBBooking_orderId ON DBBooking (orderId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBBooking_orderMId ON DBBooking (orderMId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBBooking_orderItemId ON DBBooking (orderItemId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBBooking_orderItemMId ON DBBooking (orderItemMId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBBooking_depositOrderId ON DBBooking (depositOrderId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBBooking_depositOrderMId ON DBBooking (depositOrderMId)");
        } catch (Exception e) {
            LogManager.log(e, "Failed to create booking indexes (not critical).");
        }

        try {
            // A partial index that covers only rows with isInserted = 1, so it stays small while
            // still serving lookups of rows waiting to upload.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBOrder_isInserted ON DBOrder (isInserted) WHERE isInserted = 1");

            String[] orderChildTables = new String[]{
                    "DBPayment",
                    "DBOrderTax",
                    "DBOrderItem",
                    "DBOrderEmailReceipt",
                    "DBOrderSmsReceipt",
                    "DBOrderDiscount",
                    "DBTip",
                    "DBOrderItemMenuModifier",
                    "DBRefundDetails"
            };

            for (String tableName : orderChildTables) {
                // %1$s reuses the single argument: 'DBTip' gives 'CREATE INDEX IF NOT EXISTS
                // index_DBTip_isInserted ON DBTip (isInserted) WHERE isInserted = 1'.
                db.execSQL(String.format(
                        "CREATE INDEX IF NOT EXISTS index_%1$s_isInserted ON %1$s (isInserted) WHERE isInserted = 1",
                        tableName));

                db.execSQL(String.format(
                        "CREATE INDEX IF NOT EXISTS index_%1$s_orderMobileId ON %1$s (orderMobileId)",
                        tableName));
            }
        } catch (Exception e) {
            LogManager.log(e, "Failed to create order sync indexes (not critical).");
        }

        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_DBOrder_isDeleted_companyId ON DBOrder (isDeleted, companyId)");
        } catch (Exception e) {
            LogManager.log(e, "Failed to create index_DBOrder_isDeleted_companyId (not critical).");
        }
    }

    /**
     * Scans every preference key and raises the file counter of each company that has one;
     * 'DB_FILE_COUNTER_7' yields company 7. Each such company opens a new file on its next
     * connect.
     */
    public static void resetAllDatabasesOnNextDbInit() {
        Map<String, ?> sharedPreferences = Settings.getSharedPreferences().getAll();

        for (Map.Entry<String, ?> entry : sharedPreferences.entrySet()) {
            String key = entry.getKey();

            if (!TextUtils.isEmpty(key) && key.contains("DB_FILE_COUNTER")) {
                int companyId = Integer.parseInt(key.replaceAll("DB_FILE_COUNTER_", ""));
                createNewDbOnNextDbInitForCompanyId(companyId);
            }
        }
    }

    public static boolean isValidCursor(Cursor cursor) {
        // Also requires ActiveAndroid's database to be open. The && chain stops before getDatabase
        // when the cursor is null or closed.
        return cursor != null && !cursor.isClosed() && ActiveAndroid.getDatabase().isOpen();
    }

    public static boolean isCursorInvalidOrEmpty(Cursor cursor) {
        // Short-circuit || means getCount is called only on a valid cursor.
        return !isValidCursor(cursor) || cursor.getCount() == 0;
    }

    /**
     * Source-retention marker with no members; it does not survive compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface ColumnType {}
}
