package com.velmeren.DB;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBConversationMessageMedia;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Shipping;
import com.velmeren.UI.Modules.Settings.Detail.Options.DatabaseMaintanance.MaintenanceSettings;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Maintenance helpers for the local SQLite store. Every cleanup removes rows by age or sync state,
 * and dates are compared as epoch milliseconds from Date.getTime().
 */
public class DBManager extends ActivityManagerBase {
    private static String getFutureOrdersClause() {
        int noShippingRequiredOptionId = Shipping.Type.None.id;
        int notShippedStatusId = Shipping.Status.ShippingNotRequired.getId();
        int shippedStatusId = Shipping.Status.Shipped.getId();
        int deliveredStatusId = Shipping.Status.Delivered.getId();
        int canceledStatusId = Shipping.Status.Canceled.getId();
        int undeliverableStatusId = Shipping.Status.Undeliverable.getId();

        // An order counts as a future order only when it has a shipping option above None, a
        // status above ShippingNotRequired, and none of the Shipped, Delivered, Canceled or
        // Undeliverable statuses. Locale.US keeps the numbers as plain ASCII digits inside the
        // SQL.
        String baseCondition = String.format(Locale.US,
                "shippingOptionId > %d AND shippingStatusId > %d AND shippingStatusId <> %d AND shippingStatusId <> %d AND shippingStatusId <> %d AND shippingStatusId <> %d",
                noShippingRequiredOptionId, notShippedStatusId, shippedStatusId, deliveredStatusId, canceledStatusId, undeliverableStatusId);

        int activeCompanyId = UserSession.getInstance().getCurrentCompanyId();
        // The company filter is added only for a positive company id. Rows with a null companyId
        // match every company.
        if (activeCompanyId > 0) {
            baseCondition += String.format(Locale.US, " AND (companyId is null OR companyId = %d)", activeCompanyId);
        }

        return baseCondition;
    }

    private static String getOrdersWithBalanceClause() {
        return "balance > 0";
    }

    /**
     * Headers and addons are deleted before DBBooking because their subqueries read the expired
     * DBBooking rows. Deleting bookings first would leave those headers and addons unmatched.
     */
    private static void cleanUpBookings(SQLiteDatabase db) {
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

        // Bookings are also removed when they started more than 30 days ago, even if endDate is
        // later.
        Date startExpireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);
        query = String.format(Locale.US,
                "delete from %s where id is not null and (endDate < %d or startDate < %d)",
                DBBooking.class.getSimpleName(),
                expireDate.getTime(),
                startExpireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpTimeClocks(SQLiteDatabase db) {
        // Seven days back is 604,800,000 ms before now. Only clocked-out rows with a server id
        // qualify.
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -7);
        String query = String.format(Locale.US,
                "delete from %s where id is not null and timeOut < %d",
                DBTimeClock.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpSchedules(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -30);
        String query = String.format(Locale.US,
                "delete from %s where start < %d",
                DBEmployeeSchedule.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpCheckIns(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -2);
        String query = String.format(Locale.US,
                "delete from %s where id is not null and checkedOutDateTime < %d",
                DBWalkInCustomer.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    private static void cleanUpCashDrawers(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -7);
        String query = String.format(Locale.US,
                "delete from %s where id is not null and closeDateTime < %d",
                DBCashRegister.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    /**
     * Besides deleted locks older than one day, this drops every lock whose entityMid matches no
     * DBOrder mobileId.
     */
    private static void cleanUpEntityLocks(SQLiteDatabase db) {
        Date expireDate = DateUtil.addDaysToDate(DateUtil.now(), -1);
        String query = String.format(Locale.US,
                "delete from %s where (isDeleted = 1 and creationDate < %d) or entityMid not in (select mobileId from DBOrder)",
                DBEntityLock.class.getSimpleName(),
                expireDate.getTime());
        execSQL(db, query);
    }

    /**
     * Only operations with no pending insert or update are removed, so unsynced changes stay.
     */
    private static void cleanUpDevOps(SQLiteDatabase db) {
        String query = String.format(Locale.US,
                "delete from %s where isInserted = 0 and isUpdated = 0 and (isDeleted = 1 or isCompleted = 1)",
                DBDeviceOperation.class.getSimpleName());
        execSQL(db, query);
    }

    /**
     * Every activation that is not waiting to be inserted or updated is removed.
     */
    private static void cleanUpMembershipActivations(SQLiteDatabase db) {
        String query = String.format(Locale.US,
                "delete from %s where isInserted = 0 and isUpdated = 0",
                DBMembershipActivation.class.getSimpleName());
        execSQL(db, query);
    }

    private static void cleanUpSaleDiscounts(SQLiteDatabase db) {
        // The discount mobile ids must be read before the map rows are deleted, because the second
        // delete removes the rows that supply them.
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
        // Goals dated before the start of today are removed, so only today's and later goals
        // remain.
        String query = String.format(Locale.US,
                "delete from %s where date < %s",
                DBEmployeeGoal.class.getSimpleName(),
                DateUtil.beginningOfDay().getTime());
        execSQL(db, query);
    }

    private static void cleanUpMessages(SQLiteDatabase db) {
        Date expireDate = MaintenanceSettings.getExpireDate(MaintenanceSettings.Type.Messages);
        // Media goes first because its subquery reads the message rows that the next statement
        // deletes.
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
     * Keeps the topRecordsToRemain rows with the highest _id and deletes the rest. For example,
     * with _id 1..100 and 10 to remain, rows 1..90 are deleted. A value of 0 deletes every row. In
     * SQLite a negative limit means no limit, so a negative value keeps all rows.
     */
    private static void deleteRecordsExceptLast(int topRecordsToRemain, Class entityClass, SQLiteDatabase db) {
        String className = entityClass.getSimpleName();

        String query = String.format(Locale.US,
                "delete from %s where _id not in (select _id from %s order by _id desc limit 0, %d)",
                className, className, topRecordsToRemain);
        execSQL(db, query);
    }

    private static void performDbStructureCorrections(SQLiteDatabase db, int currentVersion) throws SQLException {
        // Each correction checks currentVersion itself. The view step always runs, because it also
        // recreates the view when it is missing.
        replaceBookingInfoTableWithView(db, currentVersion);
        migrateWalkInCustomers(db, currentVersion);
        recreateProductCategoryPaths(db, currentVersion);
        recreateCaseInsensitiveIndices(db, currentVersion);
        restoreBrokenPrices(db, currentVersion);

        createIndexes(db);
    }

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

        // Databases older than version 384 get the view rebuilt so it picks up the current column
        // list below.
        if (viewExist && currentVersion < 384) {
            String query = "DROP VIEW DBBookingInfo";
            db.execSQL(query);
            viewExist = false;
        }

        if (!viewExist) {
            // Non-deleted DBBooking rows that agree on every grouped column collapse into one row.
            // That row spans the earliest startDate to the latest endDate and takes the smallest
            // _id, id and mobileId. A column added to DBBooking must be listed both in the select
            // and in the GROUP BY.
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

    private static void recreateCaseInsensitiveIndices(SQLiteDatabase db, int currentVersion) {
        // Runs only for databases at version 194 or below.
        if (currentVersion > 194) {
            return;
        }

        // Drop failures are only logged, and creation still runs afterwards.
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

        // All creates share one try block, so the first failure skips every index after it. Plain
        // CREATE INDEX fails if an index of that name is still present.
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

    private static void recreateProductCategoryPaths(final SQLiteDatabase db, int currentVersion) {
        // Runs only for databases below version 192.
        if (currentVersion >= 192) {
            return;
        }

        // The work runs on an AsyncTask, so this method returns before the categories are
        // re-saved. The captured db must stay open until the task finishes.
        AsyncTask<Object, Integer, Exception> productsUpdateTask = new AsyncTask<Object, Integer, Exception>() {
            @Override
            protected Exception doInBackground(Object... params) {
                try {
                    Cursor catCursor = db.rawQuery("SELECT id FROM DBCategory WHERE isActive = 1 AND isDeleted = 0", null);
                    int idColumnIndex = catCursor.getColumnIndex("id");

                    // If any save throws, setTransactionSuccessful is skipped and endTransaction
                    // rolls back every save made in this pass.
                    ActiveAndroid.beginTransaction();
                    try {
                        while (catCursor.moveToNext()) {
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
                // Errors are only logged, and the task always returns null.
                return null;
            }
        };
        productsUpdateTask.execute();
    }

}
