/*
 * Defines order types synced from the server, each tied to a shipping option through
 * shippingOptionId. Static queries return all types, the register-available types, the first
 * available type, or a type for a given shipping option. findByIdFromCache keeps loaded rows in a
 * static map, and every saveWithoutRelations call on any order type empties that map. The default
 * order type is an id stored in Settings; when that id is unset or points at a missing or deleted
 * row, the code falls back to the company's isDefault type. Unsaved instances can also be built
 * from Shipping.Type values.
 */
package com.velmeren.DB.Models;

import android.util.SparseArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

@Table(id = "_id", name = "DBOrderType")
public class DBOrderType extends SyncableEntity {
    /**
     * Settings key for the chosen default id: 0 means unset, and -1 (NONE_DEFAULT_ORDER_TYPE_ID)
     * means the user explicitly chose none.
     */
    private static final String DEFAULT_ORDER_TYPE = "DEFAULT_ORDER_TYPE";

    /**
     * Cache of loaded order types keyed by id, shared by every instance and cleared by
     * saveWithoutRelations.
     */
    private static final SparseArray<DBOrderType> sOrderTypes = new SparseArray<>();
    private final static int NONE_DEFAULT_ORDER_TYPE_ID = -1;

    @Column
    public String orderTypeName;
    @Column
    public String orderTypeCode;

    public Shipping.Type getShippingOption() {
        return Shipping.Type.withId(shippingOptionId);
    }

    @Column
    public Integer shippingOptionId;

    @Column
    public boolean requireCustomer;

    @Column
    public boolean availableOnRegister;

    @Column
    public boolean availableOnline;

    @Column
    public boolean isAvailableForSelfOrdering;

    @Column
    public Integer companyId;

    @Column
    public boolean showAddressOnReceipt;

    @Column
    public boolean isDefault;

    @Deprecated
    @Column
    public boolean requireDateTime;

    @Deprecated
    @Column
    public boolean requireAddress;

    /**
     * An order type has requirements only when its shipping option is preparable.
     */
    public boolean hasRequirements() {
        return getShippingOption().isPreparable();
    }

    /**
     * Checks the cache first and falls back to findById. Only found rows are cached, so an unknown
     * id queries the database on every call. The id must be non-null because SparseArray keys are
     * int.
     */
    public static DBOrderType findByIdFromCache(Integer id) {
        DBOrderType orderType = sOrderTypes.get(id);
        if (orderType == null) {
            DBOrderType item = DBOrderType.findById(DBOrderType.class, id);
            if (item != null) {
                sOrderTypes.put(id, item);
            }
            return item;
        }
        return orderType;
    }

    /**
     * Checks run in a fixed order and the first match wins: shippable type or the word "deliver"
     * gives the shipping icon, then preparable type or "pick", then "take"/"go", then "drive",
     * else dining. The patterns use word boundaries, so "Drive Thru" becomes "drive thru" and gets
     * the car icon, while "Delivery" does not match \bdeliver\b. orderTypeName must be non-null.
     */
    public int getIcon() {
        // example : take, go, drive, carry, drive out, 123
        String orderTypeNameLowerCase = orderTypeName.toLowerCase();
        Pattern takeOrGoPattern = Pattern.compile("\\b(?:take|go)\\b");
        Pattern drivePattern = Pattern.compile("\\bdrive\\b");
        Pattern onDeliveryPattern = Pattern.compile("\\bdeliver\\b");
        Pattern onPickupPattern = Pattern.compile("\\bpick\\b");

        Shipping.Type shippingType = Shipping.Type.fromOrderType(this);

        if (shippingType.isShippable() || onDeliveryPattern.matcher(orderTypeNameLowerCase).find()) {
            return R.string.ic_local_shipping;
        } else if (shippingType.isPreparable() || onPickupPattern.matcher(orderTypeNameLowerCase).find()) {
            return R.string.ic_update;
        } else if (takeOrGoPattern.matcher(orderTypeNameLowerCase).find()) {
            return R.string.ic_shopping_basket;
        } else if (drivePattern.matcher(orderTypeNameLowerCase).find()) {
            return R.string.ic_directions_car;
        } else {
            return R.string.ic_local_dining;
        }
    }

    /**
     * Returns non-deleted types sorted by name, whether or not they are available on the register.
     */
    public static List<DBOrderType> getAllOrderTypes() {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted == 0")
                .orderBy("orderTypeName")
                .execute();
    }

    public static List<DBOrderType> getAvailableOrderTypes() {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted == 0")
                .and("availableOnRegister == 1")
                .orderBy("orderTypeName")
                .execute();
    }

    /**
     * Returns the available type with the lowest id, or null when none is available on the
     * register.
     */
    public static DBOrderType getFirstAvailable() {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted == 0")
                .and("availableOnRegister == 1")
                .orderBy("id")
                .executeSingle();
    }

    /**
     * Returns one non-deleted type with this shipping option; no ordering is applied, so with
     * duplicates the row returned is not fixed.
     */
    public static DBOrderType withShippingType(Shipping.Type shippingType) {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted = 0")
                .and("shippingOptionId = ?", shippingType.id)
                .executeSingle();
    }

    /**
     * With a stored 7, row 7 is loaded and returned unless it is missing or deleted, in which case
     * the company default is used. A stored 0 skips straight to the company default, and a stored
     * -1 returns null with no fallback.
     */
    public static DBOrderType getDefaultOrderType() {
        DBOrderType defaultOrderType = null;
        int defaultOrderTypeId = Settings.getInt(DEFAULT_ORDER_TYPE, 0);

        if (defaultOrderTypeId == NONE_DEFAULT_ORDER_TYPE_ID) {
            return defaultOrderType;
        } else if (defaultOrderTypeId > 0) {
            defaultOrderType = DBOrderType.findById(DBOrderType.class, defaultOrderTypeId);
        }

        if (defaultOrderType == null || defaultOrderType.isDeleted) {
            defaultOrderType = getDefaultOrderTypeForCompany();
        }

        return defaultOrderType;
    }

    /**
     * Takes the register-available types in name order and passes them to
     * ListHelper.firstOrDefault with a delegate that tests isDefault.
     */
    public static DBOrderType getDefaultOrderTypeForCompany() {
        List<DBOrderType> allOrderTypes = getAvailableOrderTypes();

        return ListHelper.firstOrDefault(allOrderTypes, new ListHelper.ItemDelegate<DBOrderType, Boolean>() {
            @Override
            public Boolean getItem(DBOrderType item) {
                return item.isDefault;
            }
        });
    }

    public static void setDefaultOrderType(DBOrderType orderType) {
        // Storing -1 for null makes getDefaultOrderType return null instead of falling back to the
        // company default.
        Settings.putInt(DEFAULT_ORDER_TYPE, orderType != null ? orderType.id : -1);
    }

    @Override
    public boolean saveWithoutRelations() {
        // The cache is cleared before the save, so later lookups reload rows instead of returning
        // copies that the save has made out of date.
        sOrderTypes.clear();
        return super.saveWithoutRelations();
    }

    /**
     * Builds one unsaved order type for each shipping type, keeping the input order.
     */
    public static List<DBOrderType> fromShippingTypes(List<Shipping.Type> types) {
        List<DBOrderType> orderTypes = new ArrayList<>();
        for (Shipping.Type type : types) {
            orderTypes.add(fromShippingType(type));
        }

        return orderTypes;
    }

    /**
     * The result has no id, so equals compares it to other order types by name.
     */
    public static DBOrderType fromShippingType(Shipping.Type shippingType) {
        DBOrderType orderType = new DBOrderType();
        orderType.orderTypeName = shippingType.toString();
        orderType.shippingOptionId = shippingType.id;
        return orderType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DBOrderType)) return false;

        DBOrderType otherOrderType = (DBOrderType) o;

        // Types with a valid id compare by id; otherwise the names are compared.
        if (isValidEntityId(this.id)) {
            return Objects.equals(this.id, otherOrderType.id);
        }

        return Objects.equals(this.orderTypeName, otherOrderType.orderTypeName);
    }

    @Override
    public String toString() {
        return this.orderTypeName;
    }
}
