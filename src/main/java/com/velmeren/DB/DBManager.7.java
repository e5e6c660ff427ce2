package com.velmeren.DB;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DBManager extends ActivityManagerBase {

    /**
     * Migrates all non-company specific settings to company-specific keys for the given company ID
     */
    public static void migrateSharedPreferencesSettings(int companyId) {
        // This is logged before the id check, so it also appears for ids that are skipped.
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
            // For example, company 12 turns key "foo" into "12_foo".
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
                    editor.putStringSet(companySpecificKey, (Set<String>) value);
                }
            }

            // All copies are applied in one batch at the end, so an exception thrown inside the
            // loop writes nothing.
            editor.apply();

        } catch (Exception e) {
            LogManager.log("Settings Migration exception", "Failed to migrate settings to company-specific format for CID: %s, exception: %s, message: %s", companyId, e, e.getMessage());
        }
    }

    private static void migrateWalkInCustomers(SQLiteDatabase db, int fromVersion) {
        // Runs only for databases upgraded from a version below 179.
        if (fromVersion >= 179) {
            //never perform the migration more than once
            return;
        }

        List<DBWalkInCustomer> migratedWalkInCustomers = new ArrayList<>();

        try {
            Date todayDate = DateUtil.beginningOfDay(DateUtil.now());
            long todayDateInMilliseconds = todayDate.getTime();

            // Only today's non-deleted check-ins take part. Today starts at the beginning of the
            // current day.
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
                            // SQLite fills the bare columns of a max() aggregate from the row
                            // holding the maximum, so this returns the group's latest check-in. It
                            // reads every row with this groupId, including deleted rows and rows
                            // from earlier days, which is why the before-today check further down
                            // can still apply.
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
                        // A later member without a server id contributes only its serviceId.
                        if (groupMember.id_2 != null) {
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
                        migratedWalkInCustomer.id_2 = groupMember.id_2;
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

                        // The insert or update state is set after this call, so it is the last
                        // state change applied before saving.
                        migratedWalkInCustomer.clearModifiedState();

                        // set the record state:
                        if (migratedWalkInCustomer.id_2 != null) {
                            // previously synchronized customers should always be in 'updated' state
                            migratedWalkInCustomer.markAsUpdated();
                        } else {
                            // transmit new records to the server
                            migratedWalkInCustomer.markAsInserted();
                        }

                        migratedWalkInCustomers.add(migratedWalkInCustomer);
                    }
                }

                // Services are collected from every member, including members skipped above, and
                // all of them end up on the single main record.
                mainMigratedRecord.setServicesIds(servicesIds);
            }

        } catch (Exception exception) {
            LogManager.log(exception, "Failed to migrate walk-in customer records to DB version 179!");
        } finally {
            // This runs even when the migration above throws, so the table is always emptied and
            // only the records collected before a failure are written back. Rows outside today's
            // selection are not re-saved, so they are dropped here.
            db.execSQL("DELETE FROM DBWalkInCustomer");
            LogManager.log("Migrated %s walk-in customers", migratedWalkInCustomers.size());

            for (DBWalkInCustomer migratedCustomer : migratedWalkInCustomers) {
                migratedCustomer.saveWithoutRelations();
            }
        }
    }

    private static void restoreBrokenPrices(SQLiteDatabase db, int fromVersion) {
        if (fromVersion >= 599) {
            return;
        }

        String logPrefix = String.format("restore_broken_prices_%s", fromVersion);
        // For example, total 18, discount 2 and quantity 3 give a true_price of 6.67. With a
        // quantity of 0, SQLite division yields NULL, and the row is excluded because NULL <>
        // price is never true. SQLite lets the WHERE clause use the true_price alias.
        String affectedItemsSQL = "select" +
                " orderMobileId, orderId, mobileId, price, round((total + discount) / quantity, 2) true_price" +
                " from DBOrderItem" +
                " where true_price <> price" +
                " and orderMobileId is not null" +
                " and orderId is not null" +
                " and isDeleted = 0";

        try (Cursor cursor = ActiveAndroid.rawQuery(affectedItemsSQL, null)) {
            int recordsCount = cursor.getCount();

            // An empty result skips the order re-marking and the price update as well, because
            // both depend on the same rows.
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

                // This must run before the price update below. After prices are corrected, the
                // affected-items query matches nothing, so these orders could no longer be found.
                Diagnostics.markOrderWithChildrenAsInserted(orderMobileId);
            }
        } catch (Exception e) {
            LogManager.logWithPrefix(logPrefix, e);
        }

        String itemPriceUpdateSQL = String.format("with AffectedItems as (%s) " +
                "update DBOrderItem " +
                "set price = (select true_price from AffectedItems ai where DBOrderItem.mobileId = ai.mobileId) " +
                "where mobileId in (select mobileId from AffectedItems ai where DBOrderItem.mobileId = ai.mobileId)", affectedItemsSQL);

        LogManager.logWithPrefix(logPrefix, "Updating order item prices: %s", itemPriceUpdateSQL);
        // Unlike the logging steps above, this update is not wrapped, so a failure propagates to
        // the caller.
        ActiveAndroid.execSQL(itemPriceUpdateSQL);
    }

    private static void createIndexes(SQLiteDatabase db) {
        // Each index group has its own try, so one failing statement skips only the rest of its
        // group. IF NOT EXISTS makes every call repeatable.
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
            // Partial indexes cover only rows with isInserted = 1, so their size tracks pending
            // rows rather than the whole table.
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

            // Both indexes are created per table. If one statement fails, the tables after it in
            // the list are skipped.
            for (String tableName : orderChildTables) {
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


    public static class MigrationFailedException extends SQLException {}

    public static void resetAllDatabasesOnNextDbInit() {
        Map<String, ?> sharedPreferences = Settings.getSharedPreferences().getAll();

        for (Map.Entry<String, ?> entry : sharedPreferences.entrySet()) {
            String key = entry.getKey();

            if (!TextUtils.isEmpty(key) && key.contains("DB_FILE_COUNTER")) {
                // For example, "DB_FILE_COUNTER_42" yields 42. If anything non-numeric is left
                // after the prefix is removed, parseInt throws, and the remaining keys are not
                // processed.
                int companyId = Integer.parseInt(key.replaceAll("DB_FILE_COUNTER_", ""));
                createNewDbOnNextDbInitForCompanyId(companyId);
            }
        }
    }

    public static boolean isValidCursor(Cursor cursor) {
        // The cursor also counts as invalid once the shared ActiveAndroid database is closed, even
        // if the cursor itself is still open.
        return cursor != null && !cursor.isClosed() && ActiveAndroid.getDatabase().isOpen();
    }

    public static boolean isCursorInvalidOrEmpty(Cursor cursor) {
        // The short-circuit means getCount is never called on a null or closed cursor.
        return !isValidCursor(cursor) || cursor.getCount() == 0;
    }

    /**
     * Source retention means this annotation is discarded at compile time and cannot be seen at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface ColumnType {}
}
