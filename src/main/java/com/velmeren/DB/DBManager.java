package com.velmeren.DB;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.activeandroid.query.Update;
import com.activeandroid.util.ReflectionUtils;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class DBManager extends ActivityManagerBase {

    private static final String COLUMN_BIGINT = "BIGINT";
    private static final String COLUMN_INTEGER = "INTEGER";
    private static final String COLUMN_REAL = "REAL";
    private static final String COLUMN_TEXT = "TEXT";

    public static final String COMPANY_DB_VERSION = "COMPANY_DB_VERSION";
    public static final String DB_FILE_COUNTER = "DB_FILE_COUNTER";

    private static Integer sConnectedCompanyId;
    private static String sCurrentDbFileName;

    private static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Group 1 captures the digits after "_v" in names such as "iConnect_5_v2.db".
     */
    private static final Pattern DB_ENTRY_PATTERN = Pattern.compile("iConnect_\\d+_v(\\d+)\\.db$");

    public static final int DB_SERVICE_RANDOMIZATION_INTERVAL = 60;

    public static final String DB_SERVICE_REQUIRED = "DB_SERVICE_REQUIRED";
    public static final String DB_SERVICE_REQUIRED_ON_DEMAND_KEY = "DB_SERVICE_REQUIRED_ON_DEMAND_KEY";

    public static final int DAYS_TO_KEEP_CASH_DRAWERS = 7;
    public static final int DAYS_MAINTENANCE_INTERVAL = 1;
    private static final String EXTRA_CLEANUP = "EXTRA_CLEANUP";
    private static final SimpleDateFormat EXTRA_CLEANUP_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static final String MIGRATION_FAILED_ERROR = "MIGRATION_FAILED_ERROR";
    public static final String FAILED_DB_PATH_KEY = "FAILED_DB_PATH_KEY";

    private static final Runnable mClockTimerRunnable = new Runnable() {
        @Override
        public void run() {
            LogManager.log("DB service requesting...");

            // Sticky, so receivers registered after the send still get the request.
            BroadcastManager.sendStickyBroadcast(new Intent(DB_SERVICE_REQUIRED));
        }
    };

    // region Migrations section

    public static String getFileCounterKey(int companyId) {
        // Example: company 5 gives "DB_FILE_COUNTER_5".
        return String.format(Locale.US, "%s_%d", DB_FILE_COUNTER, companyId);
    }

    public static int getDbFileCounterForCompanyId(int companyId) {
        return Settings.getInt(getFileCounterKey(companyId), 32);
    }

    public static void setDbFileCounterForCompanyId(int companyId, int counter) {
        String key = getFileCounterKey(companyId);
        Settings.putInt(key, counter);
    }

    /**
     * The key embeds the file counter, so a new counter value reads an unset key and the stored
     * version falls back to 0. Example: company 5, counter 32 gives "COMPANY_DB_VERSION_5_32".
     */
    private static String getDbVersionKey(int companyId) {
        int version = getDbFileCounterForCompanyId(companyId);
        return String.format(Locale.US, "%s_%d_%d", COMPANY_DB_VERSION, companyId, version);
    }

    public static String getCurrentDbFileName() {
        return sCurrentDbFileName;
    }

    public static String getCurrentDbPath() {
        return ActiveAndroid.getDatabase().getPath();
    }

    private static int getCompanyDBCurrentVersion(int companyId) {
        return Settings.getInt(getDbVersionKey(companyId), 0);
    }

    private static void setCompanyDBCurrentVersion(int companyId, int version) {
        String key = getDbVersionKey(companyId);
        Settings.putInt(key, version);
    }

    private static String getBackupDBPathForCompany(int companyId) {
        String DBName = getDatabaseNameForCompanyId(companyId);
        File currentDBPath = getApplicationContext().getDatabasePath(DBName);

        // Example: ".../databases/iConnect_5_v2.db" becomes
        // ".../databases/iConnect_5_v2.db_backup".
        return currentDBPath.getAbsolutePath() + "_backup";
    }

    private static int getDBDestinationVersion() {
        // The target schema version comes from the "AA_DB_VERSION" manifest meta-data.
        Integer result = (Integer)ReflectionUtils.getMetaData(getApplicationContext(), "AA_DB_VERSION");
        return result;
    }

    public static boolean shouldSwitchCompanyDB(int companyId) {
        // Also forces a reconnect for the same company once the ActiveAndroid cache is no longer
        // initialized.
        return sConnectedCompanyId == null || sConnectedCompanyId != companyId || !Cache.isInitialized();
    }

    public static void connectToCompanyDB(int companyId) throws MigrationFailedException {
        if (!shouldSwitchCompanyDB(companyId)) {
            LogManager.log("Already connected to DB for CID: %d...", companyId);
            return;
        }

        LogManager.log("Connecting to DB for CID: %d...", companyId);

        // The old connection is closed before the static fields point at the new company.
        disconnectFromDB();

        sConnectedCompanyId = companyId;
        sCurrentDbFileName = getDatabaseNameForCompanyId(companyId);

        int currentCompanyDBVersion = getCompanyDBCurrentVersion(companyId);
        int destinationVersion = getDBDestinationVersion();

        // The backup is taken before ActiveAndroid opens the file, so it holds the pre-migration
        // state whose path onMigrationFailed broadcasts.
        boolean dbUpgradeRequiring = currentCompanyDBVersion < destinationVersion;
        if (dbUpgradeRequiring) {
            backupCompanyDB(companyId);
        }

        Context context = getApplicationContext();
        Configuration configuration = configurationFromContextWithDBName(context, sCurrentDbFileName);

        ActiveAndroid.initialize(configuration, false);

        SQLiteDatabase db = ActiveAndroid.getDatabase();

        if (db != null && db.isOpen()) {
            // Enable WAL
            db.enableWriteAheadLogging();
            // The result is read back rather than assumed, since WAL can fail to switch on while
            // the database is in use.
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
                performMigrations(db, currentCompanyDBVersion, destinationVersion, companyId);
                // The version is stored only after every migration succeeds, so a failed run
                // leaves the old version and the next connect migrates again from it.
                setCompanyDBCurrentVersion(companyId, destinationVersion);
            } catch (SQLException ex) {
                onMigrationFailed(companyId, ex);
            }
        }

        try {
            // Runs on every connect, not only after an upgrade, and gets the version from before
            // migration.
            performDbStructureCorrections(db, currentCompanyDBVersion);
        } catch (SQLException ex) {
            onMigrationFailed(companyId, ex);
        }

        cleanUpCheckIns();

        scheduleNextMaintenance();
    }

    /**
     * Update checkins if they are attached to non-existing orders.
     */
    private static void cleanUpCheckIns() {
        // Check-ins whose order row no longer exists are detached from it and marked Done.
        new Update(DBWalkInCustomer.class)
                .set("orderMId = NULL, status = ?", DBWalkInCustomer.CheckInStatus.Done.getStatusId())
                .where("orderMId NOT NULL AND NOT EXISTS (SELECT * FROM DBOrder O WHERE O.mobileId = orderMId)")
                .execute();
    }

    /**
     * Always throws MigrationFailedException, except for company 0, which only logs and lets the
     * connect carry on.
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
     * Being a SQLException, it is also caught by any caller that catches SQLException.
     */
    public static class MigrationFailedException extends SQLException {

    }

    // endregion
}
