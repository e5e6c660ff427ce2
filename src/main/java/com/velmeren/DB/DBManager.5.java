package com.velmeren.DB;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.Helpers.Update.UpdateHelper;
import com.velmeren.UI.Modules.Settings.Detail.Options.DatabaseMaintanance.MaintenanceSettings;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FractionalProgressCallback;
import com.velmeren.isskit.Helpers.FranposEntityType;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DBManager extends ActivityManagerBase {

    /**
     * Bound to the main looper, so the scheduled runnable always runs on the main thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    private static void execSQL(SQLiteDatabase database, String sql) {
        LogManager.log(sql);
        database.execSQL(sql);
    }

    private static final SimpleDateFormat EXTRA_CLEANUP_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Execute old data cleanup on a background thread only if it hasn't been attempted today yet.
     */
    public static void extraCleanUpOldData(Callback<Void> callback) {
        String lastCleanUpDate = Settings.getString("CLEAN_UP_ATTEMPT_DATE");
        String currentDate = EXTRA_CLEANUP_DATE_FORMATTER.format(DateUtil.now());

        // Compared as yyyy-MM-dd strings, so at most one attempt runs per calendar day.
        if (currentDate.equals(lastCleanUpDate)) {
            LogManager.logWithPrefix("EXTRA_CLEANUP", "Old data cleanup already performed today.");
            callback.onSuccess(null);
            return;
        }

        // Recorded before the work starts, so a failed run is not retried until the next day.
        Settings.putString("CLEAN_UP_ATTEMPT_DATE", currentDate);

        // The cleanup runs off the calling thread, and both outcomes are delivered back on the UI
        // thread.
        new Thread(() -> cleanUpOldData(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                LogManager.logWithPrefix("EXTRA_CLEANUP", "Old data cleanup completed successfully.");
                ThreadsHelper.runOnUiThread(() -> callback.onSuccess(data));
            }

            @Override
            public void onError(Exception e) {
                LogManager.log("EXTRA_CLEANUP", "Old data cleanup failed: %s", e.getMessage());
                ThreadsHelper.runOnUiThread(() -> callback.onError(e));
            }
        })).start();
    }

    public static void cleanUpOldData(Callback<Void> callback) {
        // Logs older than 30 days are deleted.
        Date logExpireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);

        performDbMaintenance();

        if (callback != null) {
            callback.onProgress(10);
        }

        // Log deletion reports progress within 10–50 and install-file deletion within 50–90, so
        // the overall progress rises steadily to 100.
        Diagnostics.deleteLogs(logExpireDate, new FractionalProgressCallback(10, 50, callback));
        Diagnostics.deleteOldDatabaseFiles();
        UpdateHelper.deleteOldInstallFiles(new FractionalProgressCallback(50, 90, callback));

        if (callback != null) {
            callback.onProgress(100);
            callback.onSuccess(null);
        }

        // Set completion date after all maintenance is done
        setMaintenanceCompletionDate();
        // Posts to a main-looper handler, so it can be called from the background cleanup thread.
        scheduleNextMaintenance();
    }

    // region Database maintenance

    private static void performDbMaintenance() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();

        mergeWriteAheadLog();

        // Display configurations keep no order data, so only walk-in customer tables are cleared
        // here.
        if (Settings.isDisplayAppConfig()) { // Display only
            if (Settings.isAppConfig("walkin")) {
                // A count of 0 removes every row of the table.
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
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        setMaintenanceCompletionDate(companyId);
    }

    private static void setMaintenanceCompletionDate(int companyId) {
        String key = String.format(Locale.US, "%s_%d", "DB_MAINTENANCE_COMPLETION_DATE", companyId);
        Settings.putLong(key, DateUtil.now().getTime());
    }

    public static Date getMaintenanceCompletionDate(int companyId) {
        String key = String.format(Locale.US, "%s_%d", "DB_MAINTENANCE_COMPLETION_DATE", companyId);
        long timestamp = Settings.getLong(key);
        // A stored 0 means no completion was recorded. Now is saved and returned, so the first
        // schedule treats maintenance as just done and moves it a day ahead.
        if (timestamp == 0) {
            timestamp = DateUtil.now().getTime();
            setMaintenanceCompletionDate(companyId);
        }
        return new Date(timestamp);
    }

    public static boolean isServiceAtNight() {
        Date currentDate = DateUtil.now();
        Date serviceTime = getDbServiceTimeOfDate(currentDate);
        Date dateStart = DateUtil.beginningOfDay(serviceTime);
        Date dateEnd = DateUtil.addHoursToDate(dateStart, 6);
        // serviceTime is built from its own day start, so the lower bound always holds. This is
        // true for offsets of 0 to 360 minutes, i.e. 00:00 to 06:00 inclusive.
        return serviceTime.getTime() >= dateStart.getTime() && serviceTime.getTime() <= dateEnd.getTime();
    }

    //region DB service

    private static final Runnable mClockTimerRunnable = new Runnable() {
        @Override
        public void run() {
            LogManager.log("DB service requesting...");

            Intent dbServiceIntent = new Intent("DB_SERVICE_REQUIRED");
            // Sent sticky, so a receiver that registers after the timer fires still gets the
            // request.
            BroadcastManager.sendStickyBroadcast(dbServiceIntent);
        }
    };

    private static void scheduleNextMaintenance() {
        // Drops any earlier pending request so at most one is queued on the handler.
        sHandler.removeCallbacks(mClockTimerRunnable);

        int companyId = UserSession.getInstance().getCurrentCompanyId();
        // A company id of 0 means the session is closed, and nothing is queued.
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

        // True only when the stored offset is 0, the default. A midnight service time then becomes
        // a random minute in the first hour.
        boolean shouldRandomizeServiceTime = serviceTime.getTime() == DateUtil.beginningOfDay(serviceTime).getTime();
        if (shouldRandomizeServiceTime) {
            Random generator = new Random();
            // nextInt() % 60 is in -59..59, so abs gives 0..59 minutes. For example, -125 % 60 is
            // -5, which becomes 5.
            int minutes = Math.abs(generator.nextInt() % 60);

            serviceTime = DateUtil.addMinutesToDate(serviceTime, minutes);
            LogManager.log("DB service scheduled for midnight, so random minutes have been added: %s",
                    DateUtil.dateDifference(serviceTime, getDbServiceTimeOfDate(now), TimeUnit.MINUTES));
        }

        Date lastMaintenanceCompletionDate = getMaintenanceCompletionDate(companyId);
        // Pushed one day ahead if the last completion is within a day of the service time or the
        // time has passed. For example, a 02:00 service seen at 03:00 becomes 02:00 tomorrow.
        if (DateUtil.dateDifference(serviceTime, lastMaintenanceCompletionDate, TimeUnit.DAYS) < 1 ||
                serviceTime.before(now)) {
            LogManager.log("Either DB service happened recently (%s) or scheduled date is in the past (%s) so it's rescheduled for a later date",
                    lastMaintenanceCompletionDate, serviceTime);

            serviceTime = DateUtil.addDaysToDate(serviceTime, 1);
        }

        LogManager.log("DB service scheduled at: %s", LocalizationManager.formatDate(serviceTime, 17));

        // setDbServiceTime stores offsets under a day, so after the adjustment above the delay is
        // positive.
        long delay = serviceTime.getTime() - now.getTime();

        LogManager.log("DB service will start in: %s", DateUtils.getRelativeTimeSpanString(serviceTime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME));

        sHandler.postDelayed(mClockTimerRunnable, delay);
    }

    public static Date getDbServiceTime() {
        // Only the time-of-day part is meaningful. The date part is the local day containing the
        // epoch.
        return getDbServiceTimeOfDate(new Date(0));
    }

    private static Date getDbServiceTimeOfDate(Date date) {
        // Service time in minutes starting from the beginning of the day
        long minutes = Settings.getLong("DB_SERVICE_TIME", 0);

        Date baseDate = DateUtil.beginningOfDay(date);
        // Apply the stored offset
        return DateUtil.addMinutesToDate(baseDate, (int) minutes);
    }

    public static void setDbServiceTime(Date date) {
        Date baseDate = DateUtil.beginningOfDay(date);
        // For example, 02:30:45 gives 9045000 ms, which is 150 minutes; seconds are dropped.
        long millis = date.getTime() - baseDate.getTime();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        Settings.putLong("DB_SERVICE_TIME", minutes);

        scheduleNextMaintenance();
    }

    //endregion

    // region Database clean up

    private static void cleanUpOrders(SQLiteDatabase database) {
        // An order is kept if any one clause matches: created after the orders expiry date, not
        // yet uploaded, in the future, or with a balance. When offline drawer close applies,
        // orders on the active register are kept too. This query is embedded as a subquery in
        // every delete below.
        String selectRetainedOrders = "select mobileId, id from DBOrder where (" + getRecentOrdersClause() + ") or (" + getNonUploadedOrdersClause() + ") or (" + getFutureOrdersClause() + ") or (" + getOrdersWithBalanceClause() + ")";
        String openDrawerClause = getOrdersWithOpenDrawerClause();
        if (openDrawerClause != null) {
            selectRetainedOrders += " or (" + openDrawerClause + ")";
        }

        // Items are matched to retained orders by local mobileId or by server id, because an item
        // may carry only one of them.
        String selectRetainedOrderItems = String.format("select mobileId from DBOrderItem where orderMobileId in (select mobileId from (%s)) or orderId in (select id from (%s))", selectRetainedOrders, selectRetainedOrders);

        String sql;

        sql = String.format("delete from DBSentToKitchen where itemMobileId not in (%s)", selectRetainedOrderItems);
        execSQL(database, sql);

        sql = String.format("delete from DBSignWaiver where signedForEntityMId not in (%s) and signedForEntityType = %s", selectRetainedOrderItems, FranposEntityType.OrderItems.id);
        execSQL(database, sql);

        // Order child objects (OrderItem and etc)
        List<Class<? extends OrderChildObject>> childClasses = DBOrder.getChildClasses();

        for (Class<? extends OrderChildObject> childClass : childClasses) {
            // Rows with pending local inserts or updates are never deleted here, even when their
            // order is not retained.
            String isInsertedOrUpdated = "isInserted = 0 and isUpdated = 0";
            String orderMobileIdOrIdIsNull = String.format("orderMobileId not in (select mobileId from (%s)) or orderId not in (select id from (%s))", selectRetainedOrders, selectRetainedOrders);

            sql = String.format("delete from %s where (%s) and (%s)", childClass.getSimpleName(), isInsertedOrUpdated, orderMobileIdOrIdIsNull);
            execSQL(database, sql);
        }

        // Gift Cards
        sql = "delete from DBGiftCard where mobileId in (" +
                "select DBGiftCard.mobileId from DBGiftCard " +
                "left join DBOrderItem on (DBOrderItem.giftCardMobileId = DBGiftCard.mobileId or DBOrderItem.giftCardId = coalesce(DBGiftCard.serverId, DBGiftCard.id)) " +
                "where DBOrderItem.giftCardMobileId is null and DBOrderItem.giftCardId is null" +
                ")";
        // A gift card goes when no DBOrderItem references it by mobileId or by serverId (falling
        // back to id). This runs after the child-object deletes, so it sees DBOrderItem as those
        // deletes left it.
        execSQL(database, sql);

        // Order objects
        sql = "delete from DBOrder where mobileId not in (select mobileId from (%s)) or id not in (select id from (%s))";
        sql = String.format(sql, selectRetainedOrders, selectRetainedOrders);

        execSQL(database, sql);
    }

    public static String buildInClause(String column, int size) {
        return buildSetClause("IN", column, size);
    }

    public static String buildNotInClause(String column, int size) {
        return buildSetClause("NOT IN", column, size);
    }

    private static String buildSetClause(String type, String column, int size) {
        // For example, size 3 gives "column IN (?, ?, ?)", and size 0 gives "column IN ()".
        return column + " " + type + " (" + TextUtils.join(", ", Collections.nCopies(size, "?")) + ")";
    }

    private static String getOrdersWithOpenDrawerClause() {
        if (DBCashRegister.shouldCloseOffline()) {
            DBCashRegister activeRegister = DBCashRegister.getActiveCashRegister();
            if (activeRegister != null) {
                // Keeps only the active register's orders, and only while offline drawer close
                // applies.
                return String.format(Locale.US, "cashRegisterMobileId = %d", activeRegister.mobileId);
            }
        }

        return null;
    }

    private static String getRecentOrdersClause() {
        Date expireDate = MaintenanceSettings.getExpireDate(MaintenanceSettings.Type.Orders);
        return String.format(Locale.US, "createdOn > %d", expireDate.getTime());
    }

    /**
     * Keeps 'local' non-uploaded orders, except on-hold orders that are outdated or locked before the locked-orders expire date.
     */
    private static String getNonUploadedOrdersClause() {
        Date expireDate = MaintenanceSettings.getExpireDate(MaintenanceSettings.Type.OnHoldOrders);
        Date expireDateLocked = MaintenanceSettings.getExpireDate(MaintenanceSettings.Type.OnHoldOrders, true);

        // An order counts as local when it has no server id and isInserted is 1. On-hold orders
        // are kept only if created after the on-hold expiry date and not held by a live
        // DBEntityLock created before the locked-orders expiry date.
        return String.format(Locale.US, "id is null and isInserted = 1 and (isOnHold = 0 or (createdOn > %d and mobileId not in (select entityMid from DBEntityLock where isDeleted = 0 and creationDate < %d)))", expireDate.getTime(), expireDateLocked.getTime());
    }

    // endregion
}
