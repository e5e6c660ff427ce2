/*
 * Stores menu modifier sets as an ActiveAndroid table and builds, for one product, the list of
 * sets a cashier or self-ordering screen may offer. getModifierSetItems first checks that the
 * product supports modifiers. It then builds a raw SQL string, runs it, and maps each returned row
 * into a ModifierSetItem through mapFromCursor. A ModifierSetItem can also be rebuilt from a
 * modifier saved on an order by reading the set and option rows again by id. The
 * SELF_ORDERING_ACTIVE setting changes both the query filters and which name getDisplayName
 * returns.
 */
package com.velmeren.DB.Models.Menu;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.common.collect.ImmutableList;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@Table(name = "DBMenuModifierSet", id = "_id")
public class DBMenuModifierSet extends SyncableEntity {

    @Column
    public String modifierSetCode;

    @Column
    public String modifierSetName;

    @Column
    public String onlineOrderName;

    @Column
    public String kitchenName;

    /**
     * The query reads this as a scope. 1 means the set applies to every product. 2 means it
     * applies only through a product-map row for the product. 3 means it applies only through a
     * category-map row for the product's category.
     */
    @Column
    public Integer modifierType;

    /**
     * Holds a Type id. getType turns null or unknown values into ModifierItem.
     */
    @Column
    public Integer modifierSetType;

    public Type getType() {
        return Type.fromId(modifierSetType);
    }

    @Column
    public boolean allowMultiSelect = false;

    @Column
    public boolean isRequired = false;

    @Column
    public Integer displayOrder;

    /**
     * A joined product-map row overrides this value in the query unless that row's own value is
     * -1. The same rule holds for the maximum below.
     */
    @Column
    public Integer minNumberOfModifierSelected;

    @Column
    public Integer maxNumberOfModifierSelected;

    @Column
    public Integer defaultPriceType;

    @Column
    public Double defaultPrice;

    /**
     * Holds a JSON array of order type codes, parsed by ModifierSetItem.getOptionalForOrderTypes.
     * A null or empty value means no codes.
     */
    @Column
    public String notAvailableInOrderTypes;

    @Column(index = true)
    public Integer modifierOptionId;

    @Column
    public Integer companyId;

    /**
     * The query compares this with the current time in epoch milliseconds. The start is inclusive
     * and the end is exclusive. A null value leaves that side open.
     */
    @Column(index = true)
    public Date availableStartDate;

    @Column(index = true)
    public Date availableEndDate;

    /**
     * The set-level query filters on this only when self-ordering is off and disabled items are
     * not being shown.
     */
    @Column(index = true)
    public boolean isNotForSale = false;

    /**
     * When self-ordering is active, the query keeps only sets and modifiers that have this flag
     * set to 1.
     */
    @Column
    public boolean availableOnline;

    /**
     * Same as the two-argument overload with edit mode off, so not-for-sale modifiers are hidden
     * unless the always-display setting is on.
     */
    public static List<ModifierSetItem> getModifierSetItems(DBProductService productService) {
        return getModifierSetItems(productService, false);
    }

    public static List<ModifierSetItem> getModifierSetItems(DBProductService productService, boolean isEditMode) {
        // Returns a new empty list without running any query when the product does not take
        // modifiers.
        if (!productService.supportsModifiers()) {
            return new ArrayList<>();
        }

        Cursor cursor = getModifierSetItemsCursor(productService, isEditMode);

        // Each cursor row becomes one ModifierSetItem filled by mapFromCursor. Rows arrive in the
        // query's display order.
        return ListHelper.processCursor(ModifierSetItem.class, cursor, new ListHelper.ICursorMapper<ModifierSetItem>() {
            @Override
            public void mapEntity(ModifierSetItem entity, Cursor cursor) {
                entity.mapFromCursor(cursor);
            }
        });
    }

    private static Cursor getModifierSetItemsCursor(DBProductService productService, boolean isEditMode) {
        String query = getModifierSetItemsQuery(productService, isEditMode);
        // No bind arguments are passed. The product id, category id and time are already
        // concatenated into the SQL text.
        return ActiveAndroid.rawQuery(query, null);
    }

    private static String getModifierSetItemsQuery(DBProductService productService, boolean isEditMode) {
        // The time is read once, so all four date checks in the query use the same instant.
        Calendar now = Calendar.getInstance();
        long nowMillis = now.getTimeInMillis();
        String nowMillisAsString = String.valueOf(nowMillis);
        String productId = productService.id.toString();
        boolean isSelfOrdering = Settings.getBool("SELF_ORDERING_ACTIVE");
        // Edit mode or the always-display setting keeps not-for-sale sets and modifiers in the
        // result.
        boolean showDisabled = isEditMode || Settings.isAlwaysDisplayDisabledItems();

        // The inner query picks non-deleted sets in their date window that apply to this product
        // by scope, and groups them by set id to collapse join duplicates. For example, a set
        // minimum of 1 with a map minimum of -1 gives 1, while a map minimum of 2 gives 2. The
        // outer query joins usable modifiers. It drops those whose item-map row for this product
        // has isEnabled other than 1. HAVING removes sets left with no modifiers. modifiersCount
        // counts only modifiers with isNotForSale = 0, so it can be 0 when disabled items are
        // shown.
        String query =
            "SELECT MS.*, COUNT(CASE WHEN MM.[id] IS NOT NULL AND MM.[isNotForSale] = 0 THEN 1 END) modifiersCount FROM " +
                "(SELECT MS.[id] _id, MS.[id] id, MS.[modifierType] modifierType, MS.[modifierSetType] modifierSetType, MS.[modifierSetName] modifierSetName, MS.[onlineOrderName] onlineOrderName, " +
                "MS.[modifierSetCode] modifierSetCode, MS.[allowMultiSelect] allowMultiSelect, MS.[isRequired] isRequired, MS.[displayOrder] displayOrder, " +
                "CASE WHEN MPM.[modifierSetId] IS NULL OR MPM.[minNumberOfModifierSelected] = -1 THEN MS.[minNumberOfModifierSelected] ELSE MPM.[minNumberOfModifierSelected] END minNumberOfModifierSelected, " +
                "CASE WHEN MPM.[modifierSetId] IS NULL OR MPM.[maxNumberOfModifierSelected] = -1 THEN MS.[maxNumberOfModifierSelected] ELSE MPM.[maxNumberOfModifierSelected] END maxNumberOfModifierSelected, " +
                "MS.[defaultPriceType] defaultPriceType, MS.[defaultPrice] defaultPrice, MS.[notAvailableInOrderTypes] notAvailableInOrderTypes, MS.[availableOnline] availableOnline, " +
                "MMO.[id] modifierOptionId, MMO.[name] modifierOptionName, MMO.[options] modifierOptionValues " +
                "FROM [DBMenuModifierSet] MS " +
                "LEFT JOIN [DBMenuModifierCategoryMap] MCM ON MCM.[modifierSetId] = MS.[id] " +
                "LEFT JOIN [DBMenuModifierProductMap] MPM ON MPM.[modifierSetId] = MS.[id] " +
                "LEFT JOIN [DBMenuModifierOption] MMO ON MMO.[id] = MS.[modifierOptionId] AND MMO.[isDeleted] = 0 " +
                "WHERE MS.[isDeleted] = 0 AND " +
                (isSelfOrdering ? "MS.[availableOnline] = 1 AND " : "") +
                "(MS.[modifierType] = 1 OR (MS.[modifierType] = 2 AND MPM.[productId] = " + productId + " AND MPM.[isDeleted] = 0) OR (MS.[modifierType] = 3 AND MCM.[categoryId] = " + productService.categoryId + " AND MCM.[isDeleted] = 0)) AND " +
                (!isSelfOrdering && !showDisabled? "MS.[isNotForSale] = 0 AND " : "") +
                "(MS.[availableStartDate] IS NULL OR MS.[availableStartDate] <= " + nowMillisAsString + ") AND " +
                "(MS.[availableEndDate] IS NULL OR MS.[availableEndDate] > " + nowMillisAsString + ") " +
                "GROUP BY MS.[id]) MS " +
                "LEFT JOIN [DBMenuModifier] MM ON MM.[modifierSetId] = MS.[id] " +
                "AND MM.[isDeleted] = 0 AND " +
                (isSelfOrdering ? "MM.[availableOnline] = 1 AND " : "") +
                (!showDisabled ? "MM.[isNotForSale] = 0 AND " : "") +
                "(MM.[availableStartDate] IS NULL OR MM.[availableStartDate] <= " + nowMillisAsString + ") AND " +
                "(MM.[availableEndDate] IS NULL OR MM.[availableEndDate] > " + nowMillisAsString + ") " +
            "LEFT JOIN [DBMenuModifierItemMap] MMI ON MMI.[modifierId] = MM.id AND MMI.[isDeleted] = 0 AND MMI.[productId] = " + productId + " " +
                "WHERE ((MMI.[productId] IS NULL OR MMI.[productId] != " + productId + " OR (MMI.[productId] = " + productId + " AND MMI.[isEnabled] = 1))) " +
                "GROUP BY MS.[id] HAVING COUNT(CASE WHEN MM.[id] IS NOT NULL THEN 1 END) > 0 " +
            "ORDER BY MS.[displayOrder], MS.[modifierSetName]";

        return query;
    }

    /**
     * Returns every set that is not deleted, with no date, scope or availability filter.
     */
    public static List<DBMenuModifierSet> getAllActiveModifierSets() {
        return new Select().from(DBMenuModifierSet.class)
                .where("isDeleted = 0")
                .execute();
    }

    @Override
    public String toString() {
        // Falls back to the base entity text when the set has no name.
        return modifierSetName != null ? modifierSetName : super.toString();
    }

    /**
     * The ids are the values stored in modifierSetType.
     */
    public enum Type {
        ModifierItem(1),
        MealItem(2),
        PizzaItem(3);

        private int mId;
        public int getId() {
            return mId;
        }

        Type(int id) {
            mId = id;
        }

        /**
         * Returns ModifierItem for a null or unmatched id. For example, 3 gives PizzaItem and 7
         * gives ModifierItem.
         */
        public static Type fromId(Integer id) {
            if (id == null) {
                return ModifierItem;
            }
            for (Type cardType : Type.values()) {
                if (id.equals(cardType.getId())) {
                    return cardType;
                }
            }
            return ModifierItem;
        }
    }

    /**
     * A flattened, per-product view of one set, filled either from the query row or from a saved
     * order modifier.
     */
    public static class ModifierSetItem {

        /**
         * The code that isOptionalForOrderType looks up when it is given no order type.
         */
        private static final String EMPTY_ORDER_TYPE = "";

        /**
         * Both fields hold the set id. hashCode and equals rely on _id.
         */
        public Integer _id;
        public Integer id;
        public Integer modifierType;
        public Type modifierSetType;

        public String modifierSetName;
        public String onlineOrderName;

        /**
         * Print render modes always use modifierSetName. Otherwise the online name wins only when
         * self-ordering is active and that name is non-empty.
         */
        public String getDisplayName(ReceiptSettings.RenderMode renderMode) {
            if (renderMode != null && ReceiptSettings.RenderMode.isPrintMode(renderMode)) {
                return modifierSetName;
            } else {
                return Settings.getBool("SELF_ORDERING_ACTIVE") && !TextUtils.isEmpty(onlineOrderName)
                    ? onlineOrderName
                    : modifierSetName;
            }
        }

        public String modifierSetCode;
        /**
         * Only the order-modifier constructor fills this, because the query does not select a
         * kitchen name.
         */
        public String modifierSetKitchenName;

        public Boolean allowMultiSelect;
        public Boolean isRequired;
        public Integer displayOrder;
        public Integer minNumberOfModifierSelected;
        public Integer maxNumberOfModifierSelected;
        public Integer defaultPriceType;
        public Double defaultPrice;
        public ImmutableList<String> optionalForOrderTypeCodes;
        public Integer modifierOptionId;
        public String modifierOptionName;
        public String modifierOptionValues;

        /**
         * A minimum above zero makes the set required even when the isRequired flag is false.
         */
        public boolean isRequired() {
            return Boolean.TRUE.equals(isRequired) || getMinRequiredModifiers() > 0;
        }

        public boolean isMultiSelectAllowed() {
            // A maximum of 0, which is also what a missing maximum becomes, counts as
            // multi-select. For example, min 0 and max null give 0 != 1, so the result is true.
            return Boolean.TRUE.equals(allowMultiSelect) || getMinRequiredModifiers() > 1 || geMaxAllowedModifiers() != 1;
        }

        public int getMinRequiredModifiers() {
            // A missing value becomes 0, which means no minimum.
            return minNumberOfModifierSelected != null ? minNumberOfModifierSelected : 0;
        }

        public int geMaxAllowedModifiers() {
            // A missing value becomes 0. getDetails treats 0 as having no maximum.
            return maxNumberOfModifierSelected != null ? maxNumberOfModifierSelected : 0;
        }

        /**
         * The number of sellable modifiers the query found for the set.
         */
        public Integer modifiersCount;

        public ModifierSetItem() { }

        /**
         * Rebuilds a set item from a modifier saved on an order. Set-level fields are filled only
         * if the set row can still be found by id; otherwise they stay null, except
         * optionalForOrderTypeCodes, which is then empty. modifiersCount is always 0 here.
         */
        public ModifierSetItem(DBOrderItemMenuModifier modifier) {
            this._id = this.id = modifier.modifierSetId;

            this.modifierSetName = modifier.modifierSetName;
            this.onlineOrderName = modifier.modifierSetOnlineOrderName;
            this.modifierSetCode = modifier.modifierSetCode;
            this.modifierOptionId = modifier.modifierOptionId;
            this.modifierOptionName = modifier.modifierOptionName;

            // Set-level fields come from the current table row, not from the saved order, so later
            // menu edits show up here.
            DBMenuModifierSet dbModifierSet = DBMenuModifierSet.findById(DBMenuModifierSet.class, this.id);
            if (dbModifierSet != null) {
                this.modifierSetKitchenName = dbModifierSet.kitchenName;
                this.modifierType = dbModifierSet.modifierType;
                this.modifierSetType = Type.fromId(dbModifierSet.modifierSetType);
                this.allowMultiSelect = dbModifierSet.allowMultiSelect;
                this.isRequired = dbModifierSet.isRequired;
                this.displayOrder = dbModifierSet.displayOrder;
                this.minNumberOfModifierSelected = dbModifierSet.minNumberOfModifierSelected;
                this.maxNumberOfModifierSelected = dbModifierSet.maxNumberOfModifierSelected;
                this.defaultPriceType = dbModifierSet.defaultPriceType;
                this.defaultPrice = dbModifierSet.defaultPrice;
            }
            this.optionalForOrderTypeCodes = getOptionalForOrderTypes(dbModifierSet != null ? dbModifierSet.notAvailableInOrderTypes : null);

            // The option values stay null if the option row is gone, even though the id and name
            // come from the order.
            if (this.modifierOptionId != null) {
                DBMenuModifierOption displayOption = DBMenuModifierOption.findById(DBMenuModifierOption.class, this.modifierOptionId);
                if (displayOption != null) {
                    this.modifierOptionValues = displayOption.options;
                }

            }

            this.modifiersCount = 0;
        }

        /**
         * The column names must match the aliases in getModifierSetItemsQuery. Integer fields are
         * filled through getInt, so they are non-null after mapping.
         */
        public ModifierSetItem mapFromCursor(Cursor cursor) {
            this._id = cursor.getInt(cursor.getColumnIndex("_id"));
            this.id = cursor.getInt(cursor.getColumnIndex("id"));
            this.modifierType = cursor.getInt(cursor.getColumnIndex("modifierType"));
            this.modifierSetType = Type.fromId(cursor.getInt(cursor.getColumnIndex("modifierSetType")));

            this.modifierSetName = cursor.getString(cursor.getColumnIndex("modifierSetName"));
            this.modifierSetCode = cursor.getString(cursor.getColumnIndex("modifierSetCode"));

            // SQLite stores booleans as 0 or 1, so any other stored value reads as false.
            this.allowMultiSelect = cursor.getInt(cursor.getColumnIndex("allowMultiSelect")) == 1;
            this.isRequired = cursor.getInt(cursor.getColumnIndex("isRequired")) == 1;
            this.displayOrder = cursor.getInt(cursor.getColumnIndex("displayOrder"));
            this.minNumberOfModifierSelected = cursor.getInt(cursor.getColumnIndex("minNumberOfModifierSelected"));
            this.maxNumberOfModifierSelected = cursor.getInt(cursor.getColumnIndex("maxNumberOfModifierSelected"));

            this.defaultPriceType = cursor.getInt(cursor.getColumnIndex("defaultPriceType"));
            this.defaultPrice = cursor.getDouble(cursor.getColumnIndex("defaultPrice"));

            this.modifiersCount = cursor.getInt(cursor.getColumnIndex("modifiersCount"));

            String notAvailableInOrderTypes = cursor.getString(cursor.getColumnIndex("notAvailableInOrderTypes"));
            this.optionalForOrderTypeCodes = getOptionalForOrderTypes(notAvailableInOrderTypes);

            // The option fields are read only when the row has an option id. Otherwise they stay
            // null, and getDetails leaves out the options text.
            if (!cursor.isNull(cursor.getColumnIndex("modifierOptionId"))) {
                this.modifierOptionId = cursor.getInt(cursor.getColumnIndex("modifierOptionId"));
                this.modifierOptionName = cursor.getString(cursor.getColumnIndex("modifierOptionName"));
                this.modifierOptionValues = cursor.getString(cursor.getColumnIndex("modifierOptionValues"));
            }

            this.onlineOrderName = cursor.getString(cursor.getColumnIndex("onlineOrderName"));

            return this;
        }

        private ImmutableList<String> getOptionalForOrderTypes(String notAvailableInOrderTypesValue) {
            // A null or empty value gives an empty list, so contains checks never see a null list.
            if (TextUtils.isEmpty(notAvailableInOrderTypesValue)) {
                return ImmutableList.of();
            }

            // For example, a value of ["A","B"] yields the two codes A and B.
            String[] orderTypeCodesArray = JsonParser.fromJson(notAvailableInOrderTypesValue, String[].class);
            return ImmutableList.copyOf(orderTypeCodesArray);
        }

        public boolean isOptionalForOrderType(DBOrderType orderType) {
            // A null order type is matched against the empty code, so a set can list "" to mean no
            // order type.
            if (orderType == null) {
                return optionalForOrderTypeCodes.contains(ModifierSetItem.EMPTY_ORDER_TYPE);
            }
            return optionalForOrderTypeCodes.contains(orderType.orderTypeCode);
        }

        public String getNameWithDetails() {
            // A null render mode means the non-print name rules apply. A space is always appended,
            // even when the details are empty.
            String itemName = getDisplayName(null);

            itemName += " ";
            itemName += getDetails(true);

            return itemName;
        }

        /**
         * For example, with required on, min 1, max 3 and no option, the result is "(Required, Min
         * - 1, Max - 3)". If nothing applies, the result is an empty string.
         */
        public String getDetails(boolean showMinRequired) {
            StringBuilder builder = new StringBuilder();

            boolean showMaxAllowed = geMaxAllowedModifiers() > 0;
            // The caller's flag can only hide the required part. It cannot show that part for a
            // set that is not required.
            showMinRequired = isRequired() && showMinRequired;

            boolean showOptions = showMinRequired || showMaxAllowed || modifierOptionId != null;

            if (showOptions) {
                builder.append("(");

                if (showMinRequired) {
                    builder.append("Required, Min - ").append(getMinRequiredModifiers());
                    // Separators go in only when a later part will follow, so no trailing comma
                    // appears before the closing bracket.
                    if (showMaxAllowed || modifierOptionId != null) {
                        builder.append(", ");
                    }
                }

                if (showMaxAllowed) {
                    builder.append("Max - ").append(geMaxAllowedModifiers());
                    if (modifierOptionId != null) {
                        builder.append(", ");
                    }
                }

                if (modifierOptionId != null) {
                    builder.append(LocalizationManager.getString(R.string.modifer_has_options_title));
                }

                builder.append(")");
            }

            return builder.toString();
        }

        @Override
        public int hashCode() {
            // The set id serves as the hash, so items for the same set collide on purpose.
            return this._id;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else {
                return this.hashCode() == obj.hashCode();
            }
        }
    }
}
