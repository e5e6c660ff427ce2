package com.velmeren.DB;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.activeandroid.util.SQLiteUtils;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBAdvertisementCategoryMap;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBAuditLog;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingCustomerNoteMap;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBCashMachineTransaction;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBCurrencyDenomination;
import com.velmeren.DB.Models.DBCustomIcon;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBKitProductItem;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.DB.Models.DBOrder;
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
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductTaxCategoryMap;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.DB.Models.DBStockUnit;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierCategoryMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierItemMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierProductMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Devices.Scales.Scale;
import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;
import java.util.Arrays;

public class DBManager extends ActivityManagerBase {

    /**
     * Brings one company's database from oldVersion up to the current schema, and also rewrites
     * some app settings on the way. newVersion is used only for the skip check and the log lines.
     * Every block below tests oldVersion alone, so every block whose threshold is above oldVersion
     * runs, whatever newVersion is. SQL errors from execSQL reach the caller as SQLException,
     * except in the few blocks that catch and log them.
     */
    private static void performMigrations(SQLiteDatabase db, int oldVersion, int newVersion, int cid) throws SQLException {

        // A brand-new database (old version 0) or one already at the target version runs none of
        // the blocks below. The first-time defaults are written only for a new database with cid
        // 0. A new database for any other company id gets no settings from here.
        if(oldVersion == 0 || oldVersion == newVersion) {
            if(oldVersion == 0 && cid == 0) {
                // Whether the Square reader SDK is used follows from the device's support check.
                // The "< 274" block writes the same setting again for upgraded databases.
                Settings.putBool("SQ_USE_SDK", SquarePaymentDevice.isReaderSdkSupported());
                Settings.putBool("OFFLINE_DRAWER_CLOSE_ENABLED", true);
            }

            LogManager.log("DB migration skipped for CID: %d, old version: %d, new version: %d.", cid, oldVersion, newVersion);
            return;
        }

        LogManager.log("Performing DB migration for CID %d from version %d to version %d...", cid, oldVersion, newVersion);
        // Retail is the business type whenever the company cannot be read, and also when cid is 0.
        DBCompany.BusinessType businessType = DBCompany.BusinessType.Retail;
        DBCompany company = null;

        // The company row is read only for a positive cid. If no row matches, executeSingle yields
        // null and the getBusinessType call throws. The catch logs that, so businessType stays
        // Retail and company stays null. Every later block that reads company checks it for null
        // first, and businessType is never null.
        if(cid > 0) {
            try {
                company = new Select()
                        .from(DBCompany.class)
                        .where("id = ?", cid)
                        .executeSingle();

                // This is the call that throws when the lookup found no row. The company variable
                // is assigned before it, so a failure here leaves company null.
                businessType = company.getBusinessType();
            } catch (Exception ex) {
                LogManager.log("Failed to get company's business type during DB migration: %s", ex.getMessage());
            }
        }

        // Blocks run top to bottom and add up: a database at version 5 runs every block from "< 6"
        // onward, in this order. Thresholds may skip numbers. Some later updates read columns that
        // earlier blocks add, for example entryTypeId copying typeId or mealType reading isMeal.
        // So a new step belongs at the end, with a threshold above the last one.
        if (oldVersion < 2) {
            addColumnToDBIfNotExist(db, DBCashRegister.class, "creditCardSales", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "cashSales", "REAL");
            addColumnToDBIfNotExist(db, DBCashRegister.class, "drawerEntriesTotal", "REAL");
        }

        if (oldVersion < 3) {
            addColumnToDBIfNotExist(db, DBCompany.class, "zip", "TEXT");
        }

        if (oldVersion < 4) {
            // Admin rows are copied from DBCustomer into DBEmployee only when no admin employee
            // exists yet. If even one admin employee is present, nothing is copied. Columns are
            // named on both sides, so the two tables do not need to share column order. [by] is
            // bracketed because BY is an SQL keyword.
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
            // Writes version 0 for this table straight into DBTableVersion by its name. Later
            // blocks do the same through resetVersionForEntity, whose purpose the notes further
            // down give as forcing a reload. A newly added column has no values on rows that
            // already exist, which is why most column additions here are followed by such a reset.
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

        // The rebuild is skipped when the table already has the column. That keeps a database that
        // has it from going through the rename, copy and drop again.
        if(oldVersion < 8 && !columnExistsInDB(db, DBOrder.class, "subtotalExclTax")) {
            // The order is required. The old table is renamed first so the new one can take the
            // name DBOrder. Rows are copied next, and the renamed table is dropped only after
            // that. Dropping earlier would lose every stored order.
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

            // _id is copied explicitly so each order keeps its row id. AUTOINCREMENT then
            // continues above the highest copied value. The source side reads subTotalExclTax and
            // subTotalInclTax. SQLite matches column names without regard to case, so these
            // resolve against the old table's columns.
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

            // The temporary table is dropped only after the copy statement returned. If the insert
            // throws, the exception leaves this block before the drop runs.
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
            // Existing products get a definite 0 in the new column instead of staying empty. Many
            // later blocks follow the same pattern for new flags.
            db.execSQL("UPDATE DBProductService SET isNotForSale = 0");
            db.execSQL("UPDATE DBTableVersion SET version = 0 WHERE name = 'DBProductService'");
        }

        if (oldVersion < 18) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "total", "REAL");
            // Existing items get total copied from cost, so the new column has a value for rows
            // made before it existed.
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
            // The table is dropped and then rebuilt from the current model definition, so every
            // stored pin pad row is discarded. DROP TABLE without IF EXISTS requires the table to
            // be present when this runs.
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
            // Creates a whole table from the current model definition instead of adding columns to
            // an existing one.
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
            // Only orders already sent to the server get finalizedDate, set to their creation
            // time. That means rows with the inserted flag set or a server id. Local-only orders
            // keep no value.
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

            // Sets the new flag for local-only orders that were put on hold at some point: never
            // inserted, and without a server id. Orders with a server id are not changed, even
            // when they carry a hold date.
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
            // Both the customer and the employee table get the parent customer columns and a
            // version reset.
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "parentCustomerId", "INTEGER");
                addColumnToDBIfNotExist(db, cls, "parentCustomerMobileId", "BIGINT");
                DBTableVersion.resetVersionForEntity(cls);
            }
        }

        if (oldVersion < 104) {
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBAdvertisements.class)));
            db.execSQL(SQLiteUtils.createTableDefinition(Cache.getTableInfo(DBAdvertisementCategoryMap.class)));

            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "showAdFullScreen", "INTEGER");
            addColumnToDBIfNotExist(db, DBCustomerDisplay.class, "enableLoyalty", "INTEGER");

            DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);
        }

        if (oldVersion < 105) {
            addColumnToDBIfNotExist(db, DBProductService.class, "allowNegativeInventory", "INTEGER");
            // Existing products are switched to allow negative inventory, not left off.
            db.execSQL("UPDATE DBProductService SET allowNegativeInventory = 1");
        }

        if (oldVersion < 106) {
            addColumnToDBIfNotExist(db, DBOrder.class, "lockedDeviceName", "TEXT");
        }

        if (oldVersion < 107) {
            addColumnToDBIfNotExist(db, DBProductService.class, "quickCheckout", "INTEGER");
            // Every existing product is marked for quick checkout.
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
            // The division above truncates to whole minutes before the comparison. So 299,999 ms
            // reads as 4 and is raised to 300,000 ms, and 3,659,999 ms reads as 60 and is kept as
            // it is. The default of 900,000 ms is 15 minutes and passes untouched. Only
            // out-of-range values are written back, so an in-range value with a fractional minute
            // keeps its exact milliseconds.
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

            // Both modifier tables start with every row available for sale.
            db.execSQL("UPDATE DBMenuModifierSet SET isNotForSale = 0");
            db.execSQL("UPDATE DBMenuModifier SET isNotForSale = 0");

            // Product and modifier data are reloaded only for restaurant businesses. Other
            // business types get the new columns without a reload.
            if (businessType.isRestaurant()) {
                DBTableVersion.resetVersionForEntity(DBProductService.class);
                DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
                DBTableVersion.resetVersionForEntity(DBMenuModifier.class);
            }
        }

        if (oldVersion < 144) {
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireCustomer", "INTEGER");
            addColumnToDBIfNotExist(db, DBOrderType.class, "requireServingTime", "INTEGER");

            // Both new order type requirements start at 0 before the reload.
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
            // Existing discounts start without the special permission requirement.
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
            // Existing partners start with golf features off.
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

            // Existing companies start with golf features off, alongside the new Square columns.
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
            // Sets both flags that the "< 171" block adds to 1 for every company. A database
            // already at 171 or 172 runs only this update, so it depends on those columns being
            // present from the earlier upgrade.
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

            // Customers with no server id are flagged isInserted = 1 and isUpdated = 0.
            db.execSQL("UPDATE DBCustomer SET isInserted = 1, isUpdated = 0 WHERE id IS NULL");
            // The same flags go on order items and orders that refer to a customer only by mobile
            // id and have no server customer id.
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
            // Existing kit items start without a fixed price.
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

            // The new flag takes the value of NEED_TO_RESTORE_NETWORK_KEY_2. That key is read but
            // not changed here.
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
            // Moves the saved page from DEFAULT_REGISTER_PAGE to REGISTER_HOME_PAGE, then writes
            // null into the old key. The read has to come before the write, or the value would be
            // lost.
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
            // Existing order discounts start with apply order 0. orderGroup keeps no value.
            db.execSQL("UPDATE DBOrderDiscount SET applyOrder = 0");
        }

        if (oldVersion < 196) {
            addColumnToDBIfNotExist(db, DBCompany.class, "teeSheetType", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 197) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "isDiscountsAutomationDisabled", "INTEGER");
            // Existing order items keep discount automation enabled.
            db.execSQL("UPDATE DBOrderItem SET isDiscountsAutomationDisabled = 0");
        }

        if (oldVersion < 198) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "isTaxesDisabled", "INTEGER");
            // Existing order items keep taxes enabled.
            db.execSQL("UPDATE DBOrderItem SET isTaxesDisabled = 0");
        }

        if (oldVersion < 199) {
            addColumnToDBIfNotExist(db, DBMenu.class, "availableOnPOS", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenu.class, "availableByDaysOfWeek", "INTEGER");
            // Every existing menu is made available on the register, with no day-of-week limit.
            db.execSQL("UPDATE DBMenu SET availableOnPOS = 1" +
                    ", availableByDaysOfWeek = 0");
        }

        if (oldVersion < 200) {
            addColumnToDBIfNotExist(db, DBCompany.class, "timeSlotDividers", "INTEGER");
            addColumnToDBIfNotExist(db, DBCompany.class, "timeSlotTime", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if (oldVersion < 201) {
            Diagnostics.markPartiallySyncedOrdersWithChildrenAsInserted();
        }

        if (oldVersion < 203) {
            addColumnToDBIfNotExist(db, DBBooking.class, "employeePreference", "INTEGER");
            addColumnToDBIfNotExist(db, DBWalkInCustomer.class, "employeePreference", "INTEGER");
        }

        if (oldVersion < 204) {
            // The subquery counts the whole table, not anything tied to the row being checked. So
            // this deletes every row when there are two or more, and keeps a lone row. With three
            // displays all three go; with one it stays. The version reset that follows lets the
            // next sync fill the table again.
            db.execSQL("DELETE FROM DBCustomerDisplay WHERE (SELECT COUNT(*) FROM DBCustomerDisplay) > 1");
            DBTableVersion.resetVersionForEntity(DBCustomerDisplay.class);
            // This uses the same whole-table count for loyalty programs. Any duplicate empties the
            // table, while a single row survives untouched.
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
            // Empties the table through the ActiveAndroid Delete builder, not through the db
            // handle, before its version is reset.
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
            // Existing discounts start with progress tracking off.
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

            // Every existing kitchen display row gets the summary view switched on and these fixed
            // font sizes. This includes rows that already held values in these columns.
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

            // Only restaurants reload company data for the HST columns.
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

            // The company reload happens only for golf-enabled companies. A null company skips it.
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
                // Runs only when the company row was read and belongs to this chain.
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

            // The company is reloaded only when pay later is on.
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
            // isPayLaterEnabled is added to both tables, but their versions are reset only when
            // the company has pay later on. A null company skips every reset here.
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "isPayLaterEnabled", "INTEGER");

                if (company != null && company.payLaterEnabled) {
                    DBTableVersion.resetVersionForEntity(cls);
                }
            }

            // Every customer row gets the flag set to 1. This update does not touch DBEmployee.
            db.execSQL("UPDATE DBCustomer SET isPayLaterEnabled = 1");
        }

        if (oldVersion < 243) {
            // Both tables get customerTypeId and a reset, with no condition on the company.
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "customerTypeId", "INTEGER");
                DBTableVersion.resetVersionForEntity(cls);
            }
        }

        if (oldVersion < 244) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "redemptionType", "INTEGER");
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);

            try {
                // A failure of this chain-specific update is logged and the migration carries on.
                // The column and the version reset above are already done by then.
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
            // Customers are reloaded only for companies that use external identification.
            if (company != null && company.isExternalIdentificationUsed()) {
                DBTableVersion.resetVersionForEntity(DBCustomer.class);
            }

            if (company != null && company.getChain() == DBCompany.Chain.ELS) {
                // The setting is changed only for the ELS chain, and other chains keep what they
                // had.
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
            // The list is typed with the versioned entity class, but the loop variable uses the
            // wider SyncableEntity type. Each of the five tables gets the entityVersion column and
            // a version reset.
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

                // Counts products that have a positive rmptProductTypeId. The product version is
                // reset only when at least one exists, so a store without such products skips the
                // product reload. Both this count and the company reset sit inside the
                // enableMembership check.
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

            // This reload is again limited to golf-enabled companies.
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
            // Existing payments start as not voided.
            db.execSQL("UPDATE DBPayment SET isVoid = 0");
        }

        // ICDevice keeps its ids cached. The cache is cleared first so that both ids read below
        // are computed again rather than taken from an earlier read.
        if (oldVersion < 267) {
            ICDevice.resetCache();
            final String oldDeviceId = ICDevice.getMacAddress();
            final String deviceId = ICDevice.getOldHardwareId();

            // Nothing is rewritten when the two ids are equal. In this block the old value is the
            // MAC-based id and the new one is the old hardware id. The "< 288" block later moves
            // from the old hardware id to the current device id. A database catching up from below
            // 267 therefore goes through both rewrites in that order.
            if (!oldDeviceId.equals(deviceId)) {
                // Name-like columns are matched on "@" followed by the id, while id columns use
                // the bare id. For example, with old id abc and new id xyz, a name ending in
                // "@abc" is matched by "@abc" and given "@xyz".
                final String oldDeviceIdSuffix = "@" + oldDeviceId;
                final String deviceIdSuffix = "@" + deviceId;
                // As a String.format pattern, "%%" is the escape for a literal %. So '%%%s'
                // becomes a quoted LIKE pattern '%<value>', which matches values that end with the
                // value.
                final String endsWithFormat = "'%%%s'";

                for (String tableName: Arrays.asList(
                            "DBCashRegister",
                            "DBOrder",
                            "DBPayment"))
                {
                    // DBCashRegister, DBOrder and DBPayment keep the bare id in deviceId.
                    // DBEntityLock appears only in the deviceName pass below.
                    migrateColumnValue(db, tableName, "deviceId", oldDeviceId, deviceId, endsWithFormat);
                }

                for (String tableName: Arrays.asList(
                            "DBEntityLock",
                            "DBOrder",
                            "DBPayment"))
                {
                    migrateColumnValue(db, tableName, "deviceName", oldDeviceIdSuffix, deviceIdSuffix, endsWithFormat);
                }

                migrateColumnValue(db, "DBOrder", "finalizedDeviceId", oldDeviceId, deviceId, endsWithFormat);
                migrateColumnValue(db, "DBOrder", "finalizedDeviceName", oldDeviceIdSuffix, deviceIdSuffix, endsWithFormat);

                // Pin pad unique ids carry the "@" form, so they are matched with the suffix
                // rather than the bare id.
                migrateColumnValue(db, "DBPinPadDevice", "deviceUId", oldDeviceIdSuffix, deviceIdSuffix, endsWithFormat);

                // This pattern becomes '%<value>"%'. It matches the value followed by a double
                // quote anywhere in the text, not only at the end. That finds an id that sits
                // inside quoted text in the stored properties.
                final String containsFormat = "'%%%s\"%%'";
                migrateColumnValue(db, "DBPinPadDevice", "deviceProperties", oldDeviceIdSuffix, deviceIdSuffix, containsFormat);

                // Device operations keep the bare id, so the plain id pair is passed here.
                migrateColumnValue(db, "DBDeviceOperation", "deviceUniqueId", oldDeviceId, deviceId, endsWithFormat);

                // The default printer id lives in settings, not in a table, so it is rewritten in
                // memory with String.replace. Every occurrence of the old suffix is replaced. An
                // empty or missing id is left alone.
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
            // All stored register tasks are deleted after the date columns are added, so pending
            // tasks from before the upgrade are dropped.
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

            // Orders that already name a delivery employee get deliveryProviderId 1.
            // deliveryEmployeeId comes from the "< 269" block, which runs before this one on older
            // databases.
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
            // Rewrites SQ_USE_SDK from the support check on upgrade, replacing whatever value was
            // stored before.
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
            // Companies whose enableLinetenDelivery is 1 get the Lineten provider id in the new
            // column, and the rest keep it unset. The update uses the ActiveAndroid Update builder
            // rather than the db handle passed in.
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
            // Both tables get the alert columns, and neither is reset.
            for (Class<? extends SyncableEntity> cls: Arrays.<Class<? extends SyncableEntity>>asList(DBCustomer.class, DBEmployee.class)) {
                addColumnToDBIfNotExist(db, cls, "hasAlerts", "INTEGER");
                addColumnToDBIfNotExist(db, cls, "latestAlertVersion", "INTEGER");
            }
        }

        if (oldVersion < 288) {
            // This is the same set of rewrites as the "< 267" block. Here it moves from the old
            // hardware id to the current device id, and the cache is again cleared first so both
            // reads are fresh.
            ICDevice.resetCache();
            final String oldDeviceId = ICDevice.getOldHardwareId();
            final String deviceId = ICDevice.getDeviceId();

            // Skipped when the old hardware id already equals the current device id, so a device
            // whose id did not change keeps its rows as they are.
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
            // The format turns '%%%s' into LIKE '%<device id>'. So only rows whose device field
            // ends with this device's id are flagged. Rows never synced (isInserted set, or no
            // server id) are excluded by the other conditions.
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
            if (company != null && company.getChain() == DBCompany.Chain.ELS) {
                // This setting, too, is switched on only for the ELS chain.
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
            // Existing discounts start as not scheduled.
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

            // Every existing order type is made available on the register.
            db.execSQL("UPDATE DBOrderType SET availableOnRegister = 1");

            DBTableVersion.resetVersionForEntity(DBOrderType.class);
        }

        if (oldVersion < 305) {
            // Every receipt designer row is deleted and the version reset, so the settings come
            // only from the next sync.
            db.execSQL("DELETE FROM DBReceiptDesignerSettings");
            DBTableVersion.resetVersionForEntity(DBReceiptDesignerSettings.class);
        }

        if (oldVersion < 306) {
            addColumnToDBIfNotExist(db, DBCompany.class, "hasDeliveryZones", "INTEGER");
            // The company is reloaded only when delivery is enabled.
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
            // Only empty values are filled, so a flag that is already present survives.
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
            int vendorTypeId = Settings.getInt("SCALE_VENDOR_TYPE");

            // Stored vendor ids equal to or above Toledo's id move up by one, and lower ids are
            // untouched. With Toledo's id written as T, a stored T becomes T + 1 and a stored T +
            // 2 becomes T + 3.
            if(vendorTypeId >= Scale.VendorType.Toledo.getVendorTypeId()) {
                Settings.putInt("SCALE_VENDOR_TYPE", ++vendorTypeId);
            }
        }

        if (oldVersion < 323) {
            addColumnToDBIfNotExist(db, DBCategory.class, "availableOnline", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenu.class, "availableOnline", "INTEGER");
            addColumnToDBIfNotExist(db, DBMenuModifierSet.class, "availableOnline", "INTEGER");

            // The catalog reload is limited to companies with self checkout enabled.
            if (company != null && company.enableSelfCheckout) {
                DBTableVersion.resetVersionForEntity(DBCategory.class);
                DBTableVersion.resetVersionForEntity(DBMenu.class);
                DBTableVersion.resetVersionForEntity(DBMenuModifierSet.class);
            }
        }

        if (oldVersion < 324) {
            addColumnToDBIfNotExist(db, DBDiscount.class, "availableOnRegister", "INTEGER");
            addColumnToDBIfNotExist(db, DBDiscount.class, "availableOnline", "INTEGER");
            // Existing discounts are made available on the register. availableOnline keeps no
            // value.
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
            // A failure inside is logged and swallowed. If the first delete throws, the map table
            // is neither cleared nor reset in this block.
            try {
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
            // Drawer closing while offline is switched on for upgraded databases. This matches the
            // default written for a new database at the top of this method.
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
            // A failing delete here skips the remaining deletes and resets in this block. It is
            // logged, and the migration continues with the next block.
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

            // The company is reloaded only when the Astro integration is enabled.
            if (company != null && company.enableAstroIntegration) {
                DBTableVersion.resetVersionForEntity(DBCompany.class);
            }
        }

        if (oldVersion < 346) {
            // The old boolean is read before removeKey runs, otherwise its value would be gone. A
            // true value maps to the Small item size and false maps to Medium.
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
            // Every existing tax is made available on the register.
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
            // Existing bookings start with an add-on duration of 0.
            db.execSQL("UPDATE DBBooking SET addOnDuration = 0");
        }

        if (oldVersion < 372) {
            addColumnToDBIfNotExist(db, DBProductService.class, "serviceTypeId", "INTEGER");
            // Only Service businesses reload products. Retail, the fallback when the company
            // lookup failed, does not.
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
            // Reads isMeal, which the "< 83" block adds. Existing meal products get mealType 1,
            // and the others keep no value.
            db.execSQL("UPDATE DBProductService" +
                    " SET mealType = 1" +
                    " WHERE isMeal = 1");
        }

        if (oldVersion < 377) {
            // The discount reload here depends only on the Astro integration flag. The block adds
            // no column.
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
            // Every discount gets source 0 and is then reloaded, regardless of the company's
            // integration settings.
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
            // Existing companies get deposits off, with the percentage form selected.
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
            // All products are marked as not matrix, and then the products are reloaded.
            db.execSQL("UPDATE DBProductService SET isMatrix = 0");
            DBTableVersion.resetVersionForEntity(DBProductService.class);
        }

        if (oldVersion < 394) {
            addColumnToDBIfNotExist(db, DBLoyaltyProgram.class, "maxRedeemableAmount", "REAL");
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
        }

        if (oldVersion < 395) {
            DBTableVersion.resetVersionForEntity(DBLoyaltyProgram.class);
            // The version is reset before the delete. So it stays reset even when the delete fails
            // and the failure is only logged.
            try {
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
            // Both tables get an imageData column, with no default and no reset.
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
                // The table name comes from the class's simple name. This relies on each table
                // being named exactly after its model class, as DBCustomer and DBEmployee are in
                // the SQL elsewhere in this method.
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

            // The four tip options get explicit starting values, and the version is reset after
            // them.
            db.execSQL("UPDATE DBTipSettings SET allowToSkipTipOnEmployeeSide = 1");
            db.execSQL("UPDATE DBTipSettings SET calculateTipOnTrueItemPrice = 0");
            // The stored values are enum ordinals. They depend on the declaration order of
            // DBTipSettings.Option, so reordering its constants would change what these rows mean.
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
            // Every company gets a fixed 10 as its idle timeout in minutes.
            db.execSQL("UPDATE DBCompany"
                        + " SET idleTimeoutDurationInMinutes = 10");
            DBTableVersion.resetVersionForEntity(DBCompany.class);
        }

        if(oldVersion < 434) {
            addColumnToDBIfNotExist(db, DBMessageTemplates.class, "typeId", "INTEGER");
            // Every existing message template is typed as Messages. The id is concatenated into
            // the SQL text.
            db.execSQL("UPDATE DBMessageTemplates SET typeId = " + DBMessageTemplates.Type.Messages.getId());
            DBTableVersion.resetVersionForEntity(DBMessageTemplates.class);
        }

        if (oldVersion < 435) {
            addColumnToDBIfNotExist(db, DBAuditLog.class, "deviceUId", "TEXT");
            addColumnToDBIfNotExist(db, DBAuditLog.class, "registerName", "TEXT");
        }

        if (oldVersion < 436) {
            addColumnToDBIfNotExist(db, DBConversation.class, "pinned", "INTEGER");
            // Existing conversations start unpinned.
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
            // Both new retention type columns start at 0.
            db.execSQL("UPDATE DBBookingRetentionType SET displayOrder = 0");
            db.execSQL("UPDATE DBBookingRetentionType SET isDefault = 0");
            DBTableVersion.resetVersionForEntity(DBBookingRetentionType.class);
        }

        if (oldVersion < 439) {
            // Stores 1 as the version under the name "GlobalVersion", which is not a model class.
            // Every other reset in this method writes 0.
            DBTableVersion.setVersionForEntity("GlobalVersion", 1L);
        }

        if (oldVersion < 440) {
            addColumnToDBIfNotExist(db, DBPaymentSettings.class, "displayOrder", "INTEGER");
            // Existing payment settings start with display order 0.
            db.execSQL("UPDATE DBPaymentSettings SET displayOrder = 0");
            DBTableVersion.resetVersionForEntity(DBPaymentSettings.class);
        }
        if (oldVersion < 441) {
            addColumnToDBIfNotExist(db, DBGroup.class, "isTaxExempt", "INTEGER");
            // Existing groups start as not tax exempt.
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
            // Existing customers start subscribed to automated marketing SMS.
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
                // The table name is again built from the class's simple name, so the same naming
                // rule applies. Every row of both tables gets 0, while only the customer version
                // is reset below.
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
                // Every customer and employee row starts with displayOrder 0, and only the
                // employee version is reset after the loop.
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
            // Existing products start with subscriptions off.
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

            // The new frequency column takes each row's existing frequencyType value. The two
            // flags below are then set to 0.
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

            // Both the company and the order rows start with prices that do not include tax.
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
            // Existing kitchen displays show the complete button.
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
            // Existing kitchen displays start without subcategory support.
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
            // Existing resources start with a capacity of 1.
            db.execSQL("UPDATE DBBookingResources " +
                       "SET capacity = 1");
            // Every existing booking is typed as an appointment. The Type id is concatenated into
            // the SQL.
            db.execSQL("UPDATE DBBooking " +
                            "SET typeId = " + DBBooking.Type.Appointment.getId()
            );

            // Each note type whose name equals one of the Type names gets that Type's role id. The
            // values are bound as parameters, so names need no quoting. Rows whose name matches no
            // Type are left untouched here and receive the Custom role in the next statement.
            for (DBCustomerNoteType.Type type : DBCustomerNoteType.Type.values()) {
                db.execSQL(
                        "UPDATE DBCustomerNoteType " +
                                "SET noteTypeRoleId = ? " +
                                "WHERE name = ?",
                        new Object[]{type.getId(), type.getName()});
            }

            // Only rows still without a role get Custom, so the matches made by the loop above are
            // kept.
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
            // Existing tax categories start with tax zones off.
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
            // Existing related products start with display order 0.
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
            // Existing bookings are marked as not family bookings.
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
            // Existing bookings are marked as not a customer's first appointment.
            db.execSQL("UPDATE DBBooking SET isCustomerFirstAppointment = 0");
            DBTableVersion.resetVersionForEntity(DBBooking.class);
        }

        if (oldVersion < 584) {
            addColumnToDBIfNotExist(db, DBProductService.class, "binNumber", "TEXT");

            // This reads the business type through DBCompany.getCurrentBusinessType(), not the
            // businessType loaded at the top of this method.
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

            // The versions are reset, and then every booking, schedule and log row is removed.
            // These tables hold nothing until they are filled again.
            removeAllFromTable(db, DBBooking.class);
            removeAllFromTable(db, DBBookingSchedule.class);
            removeAllFromTable(db, DBBookingLog.class);
        }

        if (oldVersion < 600) {
            addColumnToDBIfNotExist(db, DBOrderItem.class, "originalTotal", "REAL");
            // originalTotal starts equal to total for every existing order item.
            db.execSQL("UPDATE DBOrderItem " +
                    "SET originalTotal = total");
        }

        if (oldVersion < 601) {
            // Receives the company id, so it runs once for each company database being upgraded
            // past 600.
            migrateSharedPreferencesSettings(cid);
        }

        if (oldVersion < 602) {
            addColumnToDBIfNotExist(db, DBBookingResources.class, "type", "INTEGER");
            // Resource rows are removed right after the type column is added. The reset then
            // refills them with types filled in.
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

            // All three online ordering flags start at 0 before the company reload.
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

            // Existing status attributes start with display order 0.
            db.execSQL("UPDATE DBBookingStatusAttributes SET displayOrder = 0");
            DBTableVersion.resetVersionForEntity(DBBookingStatusAttributes.class);
        }

        if (oldVersion < 615) {
            addColumnToDBIfNotExist(db, DBMenuModifierItemMap.class, "price", "REAL");
            DBTableVersion.resetVersionForEntity(DBMenuModifierItemMap.class);
        }

        if(oldVersion < 616) {
            // company is null here when the lookup above failed or cid was 0.
            migrateAdyenDeviceType(company);
        }

        if (oldVersion < 621) {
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
            // Existing discounts start with receipt visibility 0.
            db.execSQL("UPDATE DBDiscount SET visibilityOnReceipt = 0");
            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }

        if (oldVersion < 625) {
            DBTableVersion.resetVersionForEntity(DBAccessPermissionRules.class);
            DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);
        }

        // Child schedules with no booking link copy both booking ids from their parent, found here
        // through the server parent id. When no parent row matches, the subquery returns NULL.
        // Such a row stays NULL in both columns and remains eligible for the next pass.
        if (oldVersion < 627) {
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

            // This second pass handles rows still without either booking id, now finding the
            // parent through parentMId and the parent's mobileId. Rows filled by the first pass
            // are excluded by the NULL checks, so they are not overwritten.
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
            // Special orders without a customer are deleted outright, and no version reset follows
            // for this table.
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
            // The DISCOUNT tax behavior id is bound as a parameter and written to every discount.
            db.execSQL("UPDATE DBDiscount SET taxBehaviorId = ?",
                    new Object[]{DBDiscount.TaxBehavior.DISCOUNT.getId()});

            DBTableVersion.resetVersionForEntity(DBDiscount.class);
        }
        if (oldVersion < 639){
            // This deletion is the same as in the "< 634" block. It also runs for databases that
            // were already past 634 but below 639.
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
            // Removes notes that carry a server id and have no pending local edit. Notes without a
            // server id, or with isUpdated set, stay. The reset lets the removed notes come back
            // from the next sync.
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

            // The new company, schedule and department columns get starting values, and then all
            // three tables are reloaded.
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

            // Existing custom icons start with type 0.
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

            // The new column copies typeId, which the "< 642" block adds. Existing entries keep
            // the same type under the new name.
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
}
