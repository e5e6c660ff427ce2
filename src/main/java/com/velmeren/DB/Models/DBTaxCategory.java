/*
 * Persists tax categories and resolves which one a device uses by default for products and for
 * services. The device choice is kept as an integer id in Settings. There -1 means nothing was
 * chosen, and 0 points at a built-in no-tax row that is created and saved on first need. Any other
 * id is looked up and ignored if deleted. Listing queries skip system rows. Order-level categories
 * are cached in a static list that clearCache empties and that JSON mapping resets before each
 * update.
 */
package com.velmeren.DB.Models;

import android.provider.BaseColumns;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

@Table(name = "DBTaxCategory", id = BaseColumns._ID)
public class DBTaxCategory extends SyncableEntity {
    /**
     * Matched by getCdpTaxCategory together with isSystem = 1, so only a system row carrying
     * exactly this name is returned.
     */
    public static final String CDP_TAX_CATEGORY_NAME = "Cash Discount Program";

    /**
     * A stored device id of 0 is resolved through getNonTaxableCategory instead of a plain id
     * lookup.
     */
    public static final int NO_TAX_DEVICE_TAX_CATEGORY_ID = 0;
    public static final String DEVICE_PRODUCT_TAX_CATEGORY_ID = "DEVICE_PRODUCT_TAX_CATEGORY_ID";
    public static final String DEVICE_SERVICE_TAX_CATEGORY_ID = "DEVICE_SERVICE_TAX_CATEGORY_ID";

    /**
     * Settings default meaning no device category was chosen; getDeviceTaxCategory returns null
     * for it, and both setters store it when passed null.
     */
    private static final int NONE_DEVICE_TAX_CATEGORY_ID = -1;

    /**
     * The appliesTo column holds these ids; getOrderLevelTaxCategories filters on ORDER_LEVEL's id
     * 1.
     */
    public enum DBTaxCategoryAppliesTo {
        PRODUCT_LEVEL(0),
        ORDER_LEVEL(1);

        private final int id;

        DBTaxCategoryAppliesTo(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    @Column
    @Nullable
    public String name;

    @Column
    @Nullable
    public String code;

    @Column
    public boolean isSystem;

    @Column
    @Nullable
    public Integer companyId;

    @Column
    @Nullable
    public Integer appliesTo;

    @Column
    public boolean enableTaxZones;

    public static DBTaxCategory getCdpTaxCategory() {
        return new Select()
                .from(DBTaxCategory.class)
                .where("isDeleted = 0 and isSystem = 1")
                .and("name = ?", CDP_TAX_CATEGORY_NAME)
                .executeSingle();
    }

    /**
     * Loads the row with id 0, or builds it with a localized name, id 0 and isSystem true and
     * saves it, so later calls find the stored row. Because isSystem is true, getAllAvailable's
     * query never returns it and it must be added explicitly.
     */
    private static DBTaxCategory getNonTaxableCategory() {
        DBTaxCategory noTaxCategory = DBTaxCategory.findById(DBTaxCategory.class, NO_TAX_DEVICE_TAX_CATEGORY_ID);
        if (noTaxCategory == null) {
            noTaxCategory = new DBTaxCategory();
            noTaxCategory.name = LocalizationManager.getString(R.string.product_no_tax);
            noTaxCategory.id = NO_TAX_DEVICE_TAX_CATEGORY_ID;
            noTaxCategory.isSystem = true;
            noTaxCategory.saveWithoutRelations();
        }

        return noTaxCategory;
    }

    public static void setDeviceServiceTaxCategory(@Nullable DBTaxCategory taxCategory) {
        Settings.putInt(DEVICE_SERVICE_TAX_CATEGORY_ID, taxCategory == null ? NONE_DEVICE_TAX_CATEGORY_ID : taxCategory.id);
    }

    public static void setDeviceProductTaxCategory(@Nullable DBTaxCategory taxCategory) {
        Settings.putInt(DEVICE_PRODUCT_TAX_CATEGORY_ID, taxCategory == null ? NONE_DEVICE_TAX_CATEGORY_ID : taxCategory.id);
    }

    @Nullable
    public static DBTaxCategory getDeviceProductTaxCategory() {
        return getDeviceTaxCategory(DEVICE_PRODUCT_TAX_CATEGORY_ID);
    }

    @Nullable
    public static DBTaxCategory getDeviceServiceTaxCategory() {
        return getDeviceTaxCategory(DEVICE_SERVICE_TAX_CATEGORY_ID);
    }

    @Nullable
    private static DBTaxCategory getDeviceTaxCategory(String taxCategorySettingKey) {
        // Example: a stored 12 loads row 12 and returns null if it is missing or isDeleted; a
        // stored 0 yields the no-tax row; an unset key or -1 returns null.
        int deviceTaxCategoryId = Settings.getInt(taxCategorySettingKey, NONE_DEVICE_TAX_CATEGORY_ID);

        if (deviceTaxCategoryId == NONE_DEVICE_TAX_CATEGORY_ID) {
            return null;
        }

        DBTaxCategory taxCategory;

        if (deviceTaxCategoryId == NO_TAX_DEVICE_TAX_CATEGORY_ID) {
            taxCategory = getNonTaxableCategory();
        } else {
            taxCategory = DBTaxCategory.findById(DBTaxCategory.class, deviceTaxCategoryId);
        }

        return taxCategory == null || taxCategory.isDeleted ? null : taxCategory;
    }

    /**
     * Builds a new list on each call: non-system, non-deleted categories, with the no-tax row
     * placed first when withNoTax is true.
     */
    public static ArrayList<DBTaxCategory> getAllAvailable(boolean withNoTax) {
        List<DBTaxCategory> taxCategories = new Select()
                .from(DBTaxCategory.class)
                .where("isDeleted = 0 and isSystem = 0")
                .execute();

        ArrayList<DBTaxCategory> finalTaxCategories = new ArrayList<>();

        if (withNoTax) {
            finalTaxCategories.add(getNonTaxableCategory());
        }

        finalTaxCategories.addAll(taxCategories);

        return finalTaxCategories;
    }

    /**
     * Shared by all callers; once filled it is returned without re-querying until clearCache sets
     * it back to null.
     */
    private static List<DBTaxCategory> sOrderLevelTaxCategories = null;

    @Nullable
    public static List<DBTaxCategory> getOrderLevelTaxCategories() {
        if (sOrderLevelTaxCategories != null) {
            return sOrderLevelTaxCategories;
        }

        sOrderLevelTaxCategories = new Select()
                .from(DBTaxCategory.class)
                .where("isDeleted = 0 and isSystem = 0")
                .and("appliesTo = ?", DBTaxCategoryAppliesTo.ORDER_LEVEL.getId())
                .execute();

        return sOrderLevelTaxCategories;
    }

    public static void clearCache() {
        sOrderLevelTaxCategories = null;
    }

    // Overrides

    @Override
    public void mapPropertyValuesFromJSON(JSONObject obj) throws ParseException, IllegalAccessException {
        // Cleared before mapping so the next getOrderLevelTaxCategories call re-queries after the
        // incoming values are applied.
        clearCache();

        super.mapPropertyValuesFromJSON(obj);
    }

    @Override
    public String toString() {
        // May return null, since name is nullable.
        return name;
    }
}
