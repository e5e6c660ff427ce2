/*
 * Stores menu modifiers as database rows and loads the ones that can be offered right now. Two
 * query paths exist: one reads a single modifier set, and the other reads all sets of a product.
 * Both filter out deleted rows and rows outside their availability window; the product path also
 * applies per-product enable flags and price overrides from DBMenuModifierItemMap. A persisted
 * layout-mode setting is combined with device and unit checks to pick how modifiers are shown.
 * Rows are copied into ModifierItem values for ordering and pricing, and ModifierQrCodeInfo parses
 * the JSON kept in qrCodeSettings.
 */
package com.velmeren.DB.Models.Menu;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBMenuModifier", id = "_id")
public class DBMenuModifier extends SyncableEntity {

    /**
     * Settings key under which the chosen LayoutMode id is stored as an int.
     */
    private static final String MODIFIERS_LAYOUT_MODE = "MODIFIERS_LAYOUT_MODE";

    /**
     * Each mode pairs the int id that is persisted in Settings with a string resource used as its
     * visible label.
     */
    public enum LayoutMode {
        Popup(0, R.string.setting_modifiers_layout_mode_popup),
        Embedded(1, R.string.setting_modifiers_layout_mode_embedded);

        private int mLayoutModeId;
        private int mPrompt;

        LayoutMode(int modeId, int prompt) {
            this.mLayoutModeId = modeId;
            this.mPrompt = prompt;
        }

        public int getLayoutModeId() {
            return this.mLayoutModeId;
        }

        /**
         * Falls back to Popup when the id is null or matches no mode, so an id of 5 or an unset
         * value gives Popup.
         */
        public static LayoutMode fromId(Integer layoutModeId) {
            for (LayoutMode mode : LayoutMode.values()) {
                if (layoutModeId != null && layoutModeId.equals(mode.getLayoutModeId())) {
                    return mode;
                }
            }

            return LayoutMode.Popup;
        }

        @Override
        public String toString() {
            // Returns the localized label rather than the constant name.
            return LocalizationManager.getString(this.mPrompt);
        }
    }


    public static LayoutMode getLayoutMode() {
        return LayoutMode.fromId(Settings.getInt(MODIFIERS_LAYOUT_MODE));
    }

    /**
     * Embedded is forced when the device is not a tablet, when the current company has scale
     * support enabled, or when the order item's units are a measurement. Because && binds tighter
     * than ||, a null company or a null orderItem simply does not force it. For example, a tablet
     * with no scale and a count-based item falls through to the stored preference.
     */
    public static LayoutMode getSuitableLayoutMode(DBOrderItem orderItem) {
        boolean forceEmbedded = false;

        DBCompany company = DBCompany.currentCompany();

        if (!ICDevice.isTablet() || company != null && company.isScaleEnabled()
                || orderItem != null && orderItem.getUnits().isMeasurement()) {
            forceEmbedded = true;
        }

        return forceEmbedded ? LayoutMode.Embedded : DBMenuModifier.getLayoutMode();
    }

    public static void setLayoutMode(LayoutMode layoutMode) {
        Settings.putInt(MODIFIERS_LAYOUT_MODE, layoutMode.getLayoutModeId());
    }

    @Column(index = true)  public Integer modifierOptionId;
    @Column(index = true)  public Integer modifierSetId;
    @Column                public Integer displayOrder;
    @Column                public String  modifierName;
    @Column                public String  onlineOrderName;
    @Column                public String  kitchenName;
    @Column                public Double  price;
    /**
     * ModifierItem.getPrice treats the value 2 as a percentage of the product price and any other
     * value as a fixed amount.
     */
    @Column                public Integer priceType;
    @Column                public String  description;
    @Column                public boolean enableQuantitySelection = false;
    @Column                public Integer buttonColor;
    @Column                public Integer companyId;
    @Column(index = true)  public boolean isNotForSale = false;
    /**
     * Compared in the queries against the current time in epoch milliseconds, with null meaning no
     * bound.
     */
    @Column(index = true)  public Date    availableStartDate;
    @Column(index = true)  public Date    availableEndDate;
    @Column              public String  modifierCode;
    @Column              public String  tags;
    @Column              public boolean availableOnline;
    @Column              public String  imageUrl;
    @Column              public String  qrCodeSettings;
    @Column              public boolean selectedByDefault;
    @Column              public int     defaultSelectedQuantity;
    @Column              public boolean requireModifierOption = false;

    /**
     * These fields and the ones below are not columns, so they are never persisted; they carry
     * per-order choices into ModifierItem.
     */
    public String modifierOptionName;
    public String modifierOptionValue;
    public String modifierOptionValues;

    /**
     * Defaults to 1 so that a freshly loaded modifier is copied into ModifierItem as a single
     * unit.
     */
    public Integer quantity = 1;

    public Integer pizzaSide;

    public DBMenuModifierSet.Type modifierSetType;

    /**
     * Returns non-deleted, for-sale modifiers of one set whose window holds now (start <= now <
     * end, with null ends open), ordered by displayOrder and then name. The timestamp is spliced
     * into the SQL as a literal.
     */
    public static List<DBMenuModifier> getMenuModifiers(Integer modifierSetId) {
        // set the date boundaries to be able to remove all inactive modifiers
        Calendar currentDate = Calendar.getInstance();

        long currentTime = currentDate.getTimeInMillis();
        String timeVal = String.valueOf(currentTime);
        return new Select().from(DBMenuModifier.class)
                .where("modifierSetId == ? and isDeleted == 0", modifierSetId)
                .and("isNotForSale = 0")
                .and("(availableStartDate IS NULL OR availableStartDate <= " + timeVal +")")
                .and("(availableEndDate IS NULL OR availableEndDate > "+ timeVal +")")
                .orderBy("displayOrder, modifierName").execute();
    }

    public static List<DBMenuModifier> getMenuModifiers(final DBProductService product, List<DBMenuModifierSet.ModifierSetItem> modifierSetItems) {
        return getMenuModifiers(product, modifierSetItems, false);
    }

    public static List<DBMenuModifier> getMenuModifiers(final DBProductService product, List<DBMenuModifierSet.ModifierSetItem> modifierSetItems,
                                                        boolean includeUnavailable) {
        // Returning early also keeps the IN clause below from being built with an empty list.
        if (modifierSetItems == null || modifierSetItems.isEmpty()) {
            return new ArrayList<>();
        }

        // set the date boundaries to be able to remove all inactive modifiers
        Calendar currentDate = Calendar.getInstance();

        long currentTime = currentDate.getTimeInMillis();
        String timeVal = String.valueOf(currentTime);

        String extraJoinCondition = "";
        String extraWhereCondition = "";

        // With a product, the left join attaches only this product's map rows. The WHERE then
        // keeps modifiers that have no map row for the product or have an enabled one, and drops
        // those disabled for it.
        if (product != null && product.id != null) {
            String productId = product.id.toString();
            extraJoinCondition = " AND DBMenuModifierItemMap.productId = " + productId;
            extraWhereCondition = " AND (DBMenuModifierItemMap.productId IS NULL OR DBMenuModifierItemMap.productId != " + productId +
                " OR (DBMenuModifierItemMap.productId = " + productId + " AND DBMenuModifierItemMap.isEnabled = 1))";
        }

        // In self-ordering, availability is judged by availableOnline instead of isNotForSale.
        boolean isSelfOrderingActive = Settings.getBool("SELF_ORDERING_ACTIVE");
        // Set ids become a comma list, for example sets 3 and 7 give "3, 7".
        String modifierSetIds = ListHelper.join(modifierSetItems, ", ", modifierSetItem -> modifierSetItem.id);

        From query = new Select()
                .from(DBMenuModifier.class)
                .innerJoin(DBMenuModifierSet.class)
                .on("DBMenuModifier.modifierSetId = DBMenuModifierSet.id")
                .leftJoin(DBMenuModifierItemMap.class)
                .on("DBMenuModifier.id = DBMenuModifierItemMap.modifierId AND DBMenuModifierItemMap.isDeleted = 0" + extraJoinCondition)
                .where("DBMenuModifier.isDeleted == 0")
                .and("DBMenuModifier.modifierSetId in (" + modifierSetIds + ")" + extraWhereCondition);

        // Setting includeUnavailable only skips the sale/online flag; the deleted check and the
        // date window still apply.
        if (!includeUnavailable) {
            query.and(isSelfOrderingActive ? "DBMenuModifier.availableOnline = 1" : "DBMenuModifier.isNotForSale = 0");
        }

        // Ordering puts not-for-sale rows last (0 sorts before 1), then sorts by set order, set
        // name, modifier order and modifier name.
        query.and("(DBMenuModifier.availableStartDate IS NULL OR DBMenuModifier.availableStartDate <= " + timeVal +")")
                .and("(DBMenuModifier.availableEndDate IS NULL OR DBMenuModifier.availableEndDate > "+ timeVal +")")
                .orderBy("DBMenuModifier.isNotForSale, DBMenuModifierSet.displayOrder, DBMenuModifierSet.modifierSetName, DBMenuModifier.displayOrder, DBMenuModifier.modifierName");

        List<DBMenuModifier> menuModifiers = query.execute();

        // Applies product-specific prices: the enabled defaults for this product are keyed by
        // modifierId. Because they are ordered by modifierId, a later row for the same modifier
        // overwrites an earlier one. For example, modifier 12 with base price 1.50 and a map price
        // of 1.00 ends up at 1.00. A null map price reads back as null, so the base price is kept.
        if (product != null && product.id != null && menuModifiers != null) {
            List<DBMenuModifierItemMap> defaults = DBMenuModifierItemMap.getMenuModifierDefaults(product.id);
            Map<Integer, Double> priceMap = new HashMap<>();

            for (DBMenuModifierItemMap modifierItemMap : defaults) {
                if (modifierItemMap.modifierId == null) continue;
                priceMap.put(modifierItemMap.modifierId, modifierItemMap.price);
            }

            for (DBMenuModifier modifier : menuModifiers) {
                Double newPrice = priceMap.get(modifier.id);
                if (newPrice != null) {
                    modifier.price = newPrice;
                }
            }
        }

        return menuModifiers;
    }

    /**
     * Splits on commas, trims, and drops blanks, so " a, ,b " gives [a, b]. A null or empty string
     * gives an empty list, and both results are unmodifiable.
     */
    public List<String> getTags() {
        if (TextUtils.isEmpty(this.tags)) {
            return Collections.emptyList();
        }

        return Arrays.stream(this.tags.split(","))
                .map(String::trim)
                .filter(item -> !TextUtils.isEmpty(item))
                .toList();
    }

    /**
     * The online name is used only while self-ordering is active and that name is non-empty.
     */
    public String getDisplayName() {
        return Settings.getBool("SELF_ORDERING_ACTIVE") && !TextUtils.isEmpty(this.onlineOrderName)
                ? this.onlineOrderName : this.modifierName;
    }

    public ModifierItem toModifierItem() {
        return new ModifierItem(this);
    }

    /**
     * Detached copy of a modifier, built either from a menu row or from a modifier already saved
     * on an order item.
     */
    public static class ModifierItem {
        public Integer _id;
        public Integer id;
        public Integer modifierSetId;
        public String modifierCode;
        public String modifierName;
        public String onlineOrderName;
        public String modifierKitchenName;
        public Boolean enableQuantitySelection;
        public Integer displayOrder;
        public Integer priceType;
        public Double price;
        public Integer quantity;
        public Integer modifierOptionId;
        public String modifierOptionValue;
        public Integer pizzaSide;
        public String qrCodeSettings;
        public String tags;

        public Double calculatedPrice;

        public ModifierItem() {
        }

        public ModifierItem(DBMenuModifier menuModifier) {
            // Both _id and id take the menu modifier id; hashCode and equals rely on _id.
            this._id = this.id = menuModifier.id;
            this.modifierSetId = menuModifier.modifierSetId;
            this.modifierCode = menuModifier.modifierCode;
            this.modifierName = menuModifier.modifierName;
            this.onlineOrderName = menuModifier.onlineOrderName;
            this.modifierKitchenName = menuModifier.kitchenName;
            this.enableQuantitySelection = menuModifier.enableQuantitySelection;
            this.displayOrder = menuModifier.displayOrder;
            this.priceType = menuModifier.priceType;
            this.price = menuModifier.price;
            this.quantity = menuModifier.quantity;
            this.modifierOptionId = menuModifier.modifierOptionId;
            this.modifierOptionValue = menuModifier.modifierOptionValue;
            this.pizzaSide = menuModifier.pizzaSide;
            this.qrCodeSettings = menuModifier.qrCodeSettings;
            this.tags = menuModifier.tags;
        }

        /**
         * The price field gets the configured amount (priceAmount), while calculatedPrice keeps
         * the price stored on the order. The quantity is truncated to an int through intValue.
         */
        public ModifierItem(DBOrderItemMenuModifier itemMenuModifier) {
            this._id = this.id = itemMenuModifier.modifierId;
            this.modifierSetId = itemMenuModifier.modifierSetId;
            this.modifierName = itemMenuModifier.modifierName;
            this.onlineOrderName = itemMenuModifier.modifierOnlineOrderName;
            this.modifierCode = itemMenuModifier.modifierCode;
            this.priceType = itemMenuModifier.priceType;
            this.price = itemMenuModifier.priceAmount;
            this.calculatedPrice = itemMenuModifier.price;
            this.quantity = itemMenuModifier.quantity.intValue();
            this.modifierOptionId = itemMenuModifier.modifierOptionId;
            this.modifierOptionValue = itemMenuModifier.modifierOptionValue;
            this.pizzaSide = itemMenuModifier.pizzaSide;

            // Fields the order row does not carry are read from the current menu row; when no row
            // is found they stay null.
            DBMenuModifier modifier = DBMenuModifier.findById(DBMenuModifier.class, this.id);
            if (modifier != null) {
                this.qrCodeSettings = modifier.qrCodeSettings;
                this.modifierKitchenName = modifier.kitchenName;
                this.enableQuantitySelection = modifier.enableQuantitySelection;
                this.displayOrder = modifier.displayOrder;
                this.tags = modifier.tags;
            }
        }

        public ModifierQrCodeInfo getQrCodeInfo() {
            // A null setting yields an empty info object, and fromJson below does the same for
            // empty or invalid JSON, so callers never get null.
            if (this.qrCodeSettings == null) {
                return new ModifierQrCodeInfo();
            }

            return ModifierQrCodeInfo.fromJson(this.qrCodeSettings);
        }

        public String getDisplayName(ReceiptSettings.RenderMode renderMode) {
            // Print render modes always use modifierName; other modes follow the same rule as
            // DBMenuModifier.getDisplayName.
            if (renderMode != null && ReceiptSettings.RenderMode.isPrintMode(renderMode)) {
                return this.modifierName;
            } else {
                return Settings.getBool("SELF_ORDERING_ACTIVE") && !TextUtils.isEmpty(this.onlineOrderName)
                        ? this.onlineOrderName : this.modifierName;
            }
        }

        @Override
        public int hashCode() {
            // Unboxes _id, so _id must be non-null before hashing or comparing.
            return this._id;
        }

        @Override
        public boolean equals(Object val) {
            // Equality compares hash codes, that is the _id, so two items for the same modifier
            // are equal whatever their quantity or pizza side.
            if (val == null) return false;
            return this.hashCode() == val.hashCode();
        }

        public Double getPrice(double productPrice) {
            // In percentage mode a price of 10 on a product price of 25.00 gives 10 * 25.00 / 100
            // = 2.50 after rounding to cents. This case unboxes price, so price must be non-null
            // here.
            if (this.priceType != null && this.priceType == 2) {
                return Money.roundToCents(((double) this.price * productPrice) / 100);
            }

            return this.price;
        }
    }

    /**
     * Gson-mapped QR settings stored under the short JSON keys c, p and qv.
     */
    public static class ModifierQrCodeInfo {
        /**
         * Sentinel for a missing or unparsable value; as the largest int it also sorts unassigned
         * positions last.
         */
        private static final int VALUE_UNASSIGNED = Integer.MAX_VALUE;

        @SerializedName("c")
        private String code;

        @SerializedName("p")
        private String position;

        @SerializedName("qv")
        private String quantityValue;

        public String getCode() {
            return code;
        }

        public int getPosition() {
            try {
                // A null or non-numeric position throws NumberFormatException and maps to the
                // sentinel, and so do zero and negative values: "0" gives VALUE_UNASSIGNED, while
                // "3" gives 3.
                int value = Integer.parseInt(this.position);
                return value > 0 ? value : VALUE_UNASSIGNED;
            }
            catch (NumberFormatException e) {
                return VALUE_UNASSIGNED;
            }
        }

        public int getQuantityValue() {
            try {
                // Unlike the position, zero and negative quantities are returned as they are; only
                // a null or unparsable value becomes the sentinel.
                return Integer.parseInt(this.quantityValue);
            }
            catch (NumberFormatException e) {
                return VALUE_UNASSIGNED;
            }
        }

        public boolean hasCode() {
            return !TextUtils.isEmpty(this.getCode());
        }

        public boolean hasQuantityValue() {
            return this.getQuantityValue() != VALUE_UNASSIGNED;
        }

        public static void sortItems(List<ModifierQrCodeInfo> items) {
            // Sorts the caller's list in place by ascending position, so items with an unassigned
            // position go last and keep their relative order.
            Collections.sort(items, (o1, o2) -> Integer.compare(o1.getPosition(), o2.getPosition()));
        }

        @Override
        public String toString() {
            return "ModifierQrCodeInfo{" +
                    "qrCodeCode='" + this.getCode() + '\'' +
                    ", qrCodePosition='" + this.getPosition() + '\'' +
                    ", qrCodeQuantityValue='" + this.getQuantityValue() + '\'' +
                    '}';
        }

        public static ModifierQrCodeInfo fromJson(String json) {
            ModifierQrCodeInfo qrCodeInfo = null;

            // Null or empty input skips parsing, and a parse failure is logged instead of thrown,
            // so the method always returns an instance.
            if (!TextUtils.isEmpty(json)) {
                try {
                    qrCodeInfo = JsonParser.fromJson(json, ModifierQrCodeInfo.class);
                }
                catch (Exception e) {
                    LogManager.log(e, " DBOrderItemMenuModifier.QrCodeInfo deserialization failed");
                }
            }

            return qrCodeInfo != null ? qrCodeInfo : new ModifierQrCodeInfo();
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }
    }
}
