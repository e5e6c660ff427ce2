/*
 * Persists discount definitions through ActiveAndroid, turns their stored integer codes into the
 * nested enums, and serves three kinds of lookup. The first kind is queries for manual, automated
 * or cart-restriction discounts that are live by date, sales channel and weekly time range. The
 * second is per-discount product and category targets held in static caches, and the third is
 * money helpers that turn a discount's rate into an amount capped at the line's value.
 * getAutomationSettings parses the automationSettings JSON into one of the nested settings
 * classes, whose tryToApplyDiscount picks order items through getItems and getAffectedItems,
 * builds automatic DBOrderDiscount entries and stores them on each item before recording the
 * applied count on the order. getAffectedItems fills the product and category maps that later
 * steps such as role filtering read, so it must run first in an apply pass.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows live in the DBDiscount table with _id as ActiveAndroid's local key; the separate inherited
 * id field is what the rest of the class tests, and a null id makes isSystemDiscount true, which
 * bypasses the static caches and switches naming to the system rules in getFormattedName.
 */
@Table(name = "DBDiscount", id = "_id")
public class DBDiscount extends SyncableEntity implements Cloneable {

    // region Types
    public enum SystemDiscountType {
        /**
         * Each constant pairs the key under which DBCompany keeps an overriding coupon code with
         * the code used when the company has none; getSystemDiscountCode reads both, and the
         * SYSTEM_CODE constants below repeat the same default strings.
         */
        OnSaleItem(1, "_Sale_"),
        LoyaltyDiscount(2, "_Payment_"),
        OriginalDiscountRefund(3, "_Original_"),
        SimpleDiscount(4, "_"),
        AstroDiscount(5, "Astro");

        private final int mId;
        private final String mDefaultCode;

        SystemDiscountType(int id, String defaultCode) {
            mId = id;
            mDefaultCode = defaultCode;
        }

        public int getId() {
            return mId;
        }

        public String getDefaultCode() {
            return mDefaultCode;
        }

        /**
         * A null or unmatched id falls back to SimpleDiscount rather than failing, so any unknown
         * id is read as the simple manual discount.
         */
        public static SystemDiscountType fromValue(Integer value) {
            if (value == null) {
                return SystemDiscountType.SimpleDiscount;
            }
            for (SystemDiscountType systemDiscountType : SystemDiscountType.values()) {
                if (value.equals(systemDiscountType.getId())) {
                    return systemDiscountType;
                }
            }
            return SystemDiscountType.SimpleDiscount;
        }
    }

    public enum Type {
        /**
         * Stored in the discountType column: Subtotal targets every order item, SKU only products
         * listed in DBDiscountAppliedToProductService, Category only products whose category
         * matches a DBDiscountAppliedToCategories row; getAffectedItems and
         * calculateCustomDiscountAmount branch on it.
         */
        Subtotal(1),
        SKU(2),
        Category(3);

        private int mValue;

        Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Picks the filter in getDiscountsQuery: ManualDiscount selects rows with automation disabled,
     * while AutomatedDiscount and CartRestriction select automation-enabled rows and split them by
     * automationType on either side of the CartRestriction value.
     */
    public enum Role {
        ManualDiscount,
        AutomatedDiscount,
        CartRestriction
    }

    public enum AmountType {
        /**
         * Tells how amount is read: Amount is a flat sum, Percentage a percent of the base,
         * PriceOverride a new unit price, CostPlus a percent added to unit cost, AmountPerItem a
         * flat sum per unit, and Custom defers to the per-product or per-category row in
         * calculateCustomDiscountAmount.
         */
        Amount(1),
        Percentage(2),
        PriceOverride(3),
        CostPlus(4),
        AmountPerItem(5),
        Custom(99);

        private int mValue;

        AmountType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static AmountType getDefault() {
            return Amount;
        }

        /**
         * Null or unknown values become Amount here, unlike DBDiscount.getAmountType, which
         * returns null for the same inputs; calculateCustomDiscountAmount calls this one only on
         * rows whose amountType is already known to be non-null.
         */
        public static AmountType fromValue(Integer value) {
            if (value == null) {
                return getDefault();
            }
            for (AmountType amountType : values()) {
                if (amountType.getValue() == value) {
                    return amountType;
                }
            }
            return getDefault();
        }

        /**
         * True only for the two types whose amount is a resulting price (3 and 4) rather than a
         * reduction; a null value gives false.
         */
        public static boolean isPriceOverrideType(Integer value) {
            return value != null && (value == PriceOverride.getValue() || value == CostPlus.getValue());
        }
    }

    public enum DiscountSource {
        /**
         * Stored in discountSourceId and used by getAutomatedDiscounts to narrow the query; fromId
         * treats null and unmatched ids as BuiltIn.
         */
        BuiltIn(0),
        Astro(1);

        private int mId;

        public int getId() {
            return mId;
        }

        DiscountSource(int id) {
            mId = id;
        }

        public static DiscountSource fromId(Integer id) {
            if (id == null) {
                return BuiltIn;
            }
            for (DiscountSource discountSource : DiscountSource.values()) {
                if (id.equals(discountSource.getId())) {
                    return discountSource;
                }
            }
            return BuiltIn;
        }
    }

    /**
     * Read from the primitive taxBehaviorId column, so getTaxBehavior passes a boxed int that
     * cannot be null and a column left at 0 reads as DISCOUNT; an unmatched id also falls back to
     * DISCOUNT.
     */
    public enum TaxBehavior {
        DISCOUNT(0),
        REBATE(1);

        private final int id;

        TaxBehavior(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public boolean isDiscount() {
            return this == DISCOUNT;
        }

        public boolean isRebate() {
            return this == REBATE;
        }

        public static TaxBehavior fromId(Integer id) {
            if (id == null) {
                return DISCOUNT;
            }
            for (TaxBehavior behavior : TaxBehavior.values()) {
                if (behavior.getId() == id) {
                    return behavior;
                }
            }
            return DISCOUNT;
        }
    }

    /**
     * Chooses whether an automated discount reaches every affected unit (AllItems) or only
     * numberOfItemsToDiscount units, which some paths take from the cheapest lines after sorting
     * by price. Settings parsed with optInt give 0 for a missing key, which fromValue maps to
     * AllItems.
     */
    public enum Target {
        AllItems(0),
        ItemsWithLowestPrice(1);

        private final int mValue;

        Target(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static Target fromValue(Integer value) {
            if (value == null) {
                return AllItems;
            }
            for (Target target : Target.values()) {
                if (value.equals(target.getValue())) {
                    return target;
                }
            }
            return AllItems;
        }
    }

    /**
     * Used by ProductBundleAutomationSettings: IndividualProducts counts bundles per product
     * against that SKU's sales history, AllAffectedProducts pools every affected line and the
     * whole history. An unmatched value, including the 0 that optInt returns for a missing key,
     * becomes AllAffectedProducts.
     */
    public enum ProcessingType {
        IndividualProducts(1),
        AllAffectedProducts(2);

        private int mValue;

        ProcessingType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static ProcessingType fromValue(int value) {
            for (ProcessingType processingType : ProcessingType.values()) {
                if (processingType.getValue() == value) {
                    return processingType;
                }
            }
            return ProcessingType.AllAffectedProducts;
        }
    }

    /**
     * Constants are declared in a different order from their stored values, so matching must go
     * through getValue rather than ordinal. PerLineItem checks each order line alone, PerProduct
     * sums lines of the same productId, and Aggregated sums all affected lines; unknown values
     * fall back to PerLineItem.
     */
    public enum AutomationConditionCheckMode {
        PerLineItem(3),
        PerProduct(1),
        Aggregated(2);

        private int mValue;

        AutomationConditionCheckMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static AutomationConditionCheckMode fromValue(int value) {
            for (AutomationConditionCheckMode conditionCheckMode : AutomationConditionCheckMode.values()) {
                if (conditionCheckMode.getValue() == value) {
                    return conditionCheckMode;
                }
            }
            return AutomationConditionCheckMode.PerLineItem;
        }
    }

    /**
     * Read by XPerCategoryAutomationSettings: with an Amount discount, a value other than
     * IndividualItems spreads one flat amount over the whole matched group instead of discounting
     * each item. Unknown values, including a missing key read as 0, become IndividualItems.
     */
    public enum AppliesTo {
        ItemGroup(1),
        IndividualItems(2);

        private int mValue;

        AppliesTo(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static AppliesTo fromValue(int value) {
            for (AppliesTo appliesTo : AppliesTo.values()) {
                if (appliesTo.getValue() == value) {
                    return appliesTo;
                }
            }
            return AppliesTo.IndividualItems;
        }
    }

    public enum AppliesFor {
        All(0),
        Product(1),
        Service(2);

        private final int mId;

        public int getId() {
            return mId;
        }

        AppliesFor(int id) {
            mId = id;
        }

        public static AppliesFor fromId(Integer id) {
            if (id == null) {
                return All;
            }
            for (AppliesFor appliesFor : AppliesFor.values()) {
                if (id.equals(appliesFor.getId())) {
                    return appliesFor;
                }
            }
            return All;
        }
    }

    /**
     * Role of a targeted product or category in a bundle, read through getItemRole on the applied
     * rows; SmartBundleAutomationSettings.filterItemsByRole separates Source lines that qualify a
     * bundle from Target lines that get the discount. Null and unmatched ids read as
     * SourceAndTarget.
     */
    public enum ItemRole {
        SourceAndTarget(0),
        Source(1),
        Target(2);

        private final int mId;

        public int getId() {
            return mId;
        }

        ItemRole(int id) {
            mId = id;
        }

        public static ItemRole fromId(Integer id) {
            if (id == null) {
                return SourceAndTarget;
            }
            for (ItemRole itemRole : ItemRole.values()) {
                if (id.equals(itemRole.getId())) {
                    return itemRole;
                }
            }
            return SourceAndTarget;
        }
    }

    /**
     * Cart leaves the subtotal threshold unused; AffectedItems makes getAffectedItems drop all
     * matched items when their combined subtotal is below subtotalAmount. Null and unmatched ids
     * read as Cart.
     */
    public enum SubtotalType {
        Cart(0),
        AffectedItems(1);

        private final int mId;

        public int getId() {
            return mId;
        }

        SubtotalType(int id) {
            mId = id;
        }

        public static SubtotalType fromId(Integer id) {
            if (id == null) {
                return Cart;
            }
            for (SubtotalType subtotalType : SubtotalType.values()) {
                if (id.equals(subtotalType.getId())) {
                    return subtotalType;
                }
            }
            return Cart;
        }
    }

    /**
     * Result of an amount calculation: rate keeps the configured value (percent, flat sum or new
     * price) and amount the money actually taken off; it is handed to
     * DBOrderDiscount.setAmountDetails.
     */
    public static class DiscountAmountDetails {
        public AmountType amountType;
        public double rate;
        public double amount;

        public DiscountAmountDetails() {
            amountType = AmountType.getDefault();
        }

        /**
         * Copies the type, defaulting to Amount when getAmountType finds none, and puts
         * discount.amount in rate; amount stays 0 until a calculator fills it, so an unfilled
         * instance serves as a zero-amount entry.
         */
        public DiscountAmountDetails(DBDiscount discount) {
            AmountType discountAmountType = discount.getAmountType();
            if (discountAmountType == null) {
                discountAmountType = AmountType.getDefault();
            }
            amountType = discountAmountType;
            rate = discount.amount;
        }
    }

    /**
     * Values from 100 up mark restriction rules rather than price reductions: the
     * AutomatedDiscount role only loads rows below 100, and getAutomationSettings gives the inert
     * base settings to rows above it. RewardPoints has no settings class here and also gets the
     * base settings.
     */
    public enum AutomationType {
        None(0),
        QuantityBased(1),
        SmartBundle(2),
        XPerCategory(3),
        RewardPoints(4),
        ProductBundle(5),
        ProductSubscription(6),
        CartRestriction(100),
        QuantityRestriction(101);

        private int mValue;

        AutomationType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static AutomationType fromValue(Integer value) {
            if (value == null) {
                return None;
            }
            for (AutomationType automationType : AutomationType.values()) {
                if (automationType.getValue() == value) {
                    return automationType;
                }
            }
            return None;
        }
    }

    /**
     * Null and unknown values read as Unlimited; OneTimeForNewCustomer makes getDiscountLimitation
     * report 1 whatever discountLimitation holds.
     */
    public enum LimitationType {
        Unlimited(0),
        NTimesOnly(1),
        NTimesPerCustomer(2),
        NTimesPerOrder(3),
        OneTimeForNewCustomer(5);

        private int mValue;

        LimitationType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static LimitationType fromValue(Integer value) {
            if (value == null) {
                return Unlimited;
            }
            for (LimitationType limitationType : LimitationType.values()) {
                if (value.equals(limitationType.getValue())) {
                    return limitationType;
                }
            }
            return Unlimited;
        }
    }

    /**
     * Customer requirements kept as JSON in the extraSettings column under the short keys given in
     * the annotations; getExtraSettings parses it lazily.
     */
    public static class ExtraSettings {
        @Expose
        @SerializedName("cr")
        public boolean requiresCustomer;

        @Expose
        @SerializedName("ar")
        public boolean requiresCustomerWithAddress;

        @Expose
        @SerializedName("er")
        public boolean requiresCustomerWithEmail;

        /**
         * A null or empty string yields an instance with every flag false; otherwise JsonParser
         * does the work and its handling of bad JSON decides the result.
         */
        public static ExtraSettings fromJson(String extraSettings) {
            if (TextUtils.isEmpty(extraSettings)) {
                return new ExtraSettings();
            } else {
                return JsonParser.fromJson(extraSettings, ExtraSettings.class);
            }
        }
    }

    // endregion

    // region Constants
    public static final int AUTOMATED_DISCOUNT_APPLY_ORDER_SYSTEM = -1;
    /**
     * The system order -1 is given to generated sale discounts so the ascending
     * automationApplyOrder sort of the automated queries puts them before rows at the default 0;
     * automatic DBOrderDiscount entries are created with the default.
     */
    public static final int AUTOMATED_DISCOUNT_APPLY_ORDER_DEFAULT = 0;

    /**
     * The first five codes repeat the default codes of SystemDiscountType so callers can compare
     * coupon codes without the enum; SYSTEM_CODE_CDP has no enum counterpart.
     */
    public static final String SYSTEM_CODE_ORIGINAL = "_Original_";
    public static final String SYSTEM_CODE_SALE = "_Sale_";
    public static final String SYSTEM_CODE_PAYMENT = "_Payment_";
    public static final String SYSTEM_CODE_SIMPLE = "_";
    public static final String SYSTEM_CODE_ASTRO = "Astro";
    public static final String SYSTEM_CODE_CDP = "_ServiceFee_";
    // endregion

    // region Static fields
    private static SparseArray<List<DBDiscountAppliedToCategories>> mCachedCategories = new SparseArray<>();
    /**
     * Process-wide caches: applied categories and applied products keyed by discount id, filled
     * lazily by getAppliedCategories and getAppliedProducts, and purchase history keyed by
     * customer id, then coupon code, then SKU, to quantity, read by
     * ProductBundleAutomationSettings. Nothing here expires entries; only the clear methods drop
     * them.
     */
    private static SparseArray<Map<Integer, DBDiscountAppliedToProductService>> mCachedProducts = new SparseArray<>();
    private static SparseArray<Map<String, Map<String, Double>>> mCachedSales = new SparseArray<>();
    // endregion

    // region Fields
    @Column(index = true)
    public String discountName;

    @Column
    public boolean requireSpecialPermission = false;

    /**
     * Meaning depends on amountType: a percent for Percentage and CostPlus, a new unit price for
     * PriceOverride, a sum of money for Amount and AmountPerItem; Custom discounts take their
     * values from the applied product or category rows instead.
     */
    @Column
    public double amount;

    /**
     * Matched exactly by findByCouponCode and used as the key in baseDiscounts, the invalidate
     * lists and the sales cache, so changing it detaches a discount from all those references.
     */
    @Column(index = true)
    public String couponCode;

    @Column
    public Long paymentMobileId;

    @Column
    public Integer companyId;

    @Column
    public Integer appliesTo;

    @Column
    public Integer discountSourceId;

    /**
     * Start and end dates bound the live window in getDiscountsQuery, where a null or zero value
     * leaves that side open; isExpired looks only at the end date.
     */
    @Column
    public Date expStartDate;

    @Column
    public Date expEndDate;

    @Column
    public Integer discountLimitationType;

    @Column
    public Integer discountLimitation;

    @Column
    public boolean availableOnRegister;

    @Column
    public boolean availableOnline;

    @Column
    public boolean onlyForMarketing;

    /**
     * JSON array of shipping option ids parsed by getApplicableShippingIds; null or empty means
     * the discount applies to every shipping option.
     */
    @Column
    public String appliesToShippingOptions;

    @Column
    public boolean isApplicableToBundleItems = true;

    @Column
    public Integer amountType = DBDiscount.AmountType.getDefault().getValue();

    @Column
    public Integer discountType = Type.Subtotal.getValue();

    @Column
    public String by;

    @Column
    public String externalId;

    @Column
    public String extraSettings;

    /**
     * A non-null value marks a loyalty discount in isLoyaltyDiscount, and getPointBasedDiscounts
     * lists rows where it is zero or more.
     */
    @Column
    public Integer pointCost;

    /**
     * When set, the discount is live only during one of its DBDiscountTimeRange rows, checked by
     * filterBySchedule; a scheduled discount with no ranges is dropped by those filters.
     */
    @Column
    public boolean isScheduled = false;

    @Column
    public Integer buttonColor;

    @Column
    public String imageUrl;

    @Column
    public String productTags;

    //region Automation fields
    @Column
    public boolean isAutomationEnabled;

    /**
     * Sort key for the automated and restriction queries, ascending; the system value -1 sorts
     * generated sale discounts first.
     */
    @Column
    public Integer automationApplyOrder;

    @Column
    public Integer automationType;

    /**
     * JSON parsed by the AutomationSettingsBase family; each subclass reads its own keys from the
     * same string after the base constructor reads the shared ones.
     */
    @Column
    public String automationSettings;

    /**
     * Selected by getDiscountsWithProgressTrackingEnabledQuery together with the ProductBundle
     * automation type.
     */
    @Column
    public boolean enableProgressTracking;

    //region Subtotal discount
    @Column
    public Integer subtotalType;

    /**
     * Threshold for SubtotalType.AffectedItems: getAffectedItems keeps matched items only when
     * their subtotal sum reaches this value.
     */
    @Column
    public double subtotalAmount;
    //endregion

    //endregion

    @Column
    public int visibilityOnReceipt;

    @Column
    public int taxBehaviorId;

    // region Cached fields
    private Set<Integer> mCachedShippingIds;
    /**
     * Parsed forms of appliesToShippingOptions and extraSettings, built on first read and reset in
     * saveWithoutRelations; assigning the raw fields without saving leaves these holding the old
     * parse.
     */
    private ExtraSettings mParsedExtraSettings;
    // endregion

    public SubtotalType getSubtotalType() { return SubtotalType.fromId(subtotalType); }

    // region Manager employee
    private String mApplyingReason;
    /**
     * In-memory values with no column: the reason is appended to system discount names in
     * getFormattedName, and the manager id is only held here for callers to read back.
     */
    private Integer mManagerEmployeeId;

    public void setApplyingReason(String applyingReason) {
        mApplyingReason = applyingReason;
    }

    public void setManagerEmployeeId(DBEmployee employee) {
        // A null employee clears the stored id.
        mManagerEmployeeId = employee == null ? null : employee.id;
    }

    public Integer getManagerEmployeeId() {
        return mManagerEmployeeId;
    }
    // endregion

    public DiscountSource getDiscountSource() { return DiscountSource.fromId(discountSourceId); }

    public TaxBehavior getTaxBehavior() { return TaxBehavior.fromId(taxBehaviorId); }

    // region Indexing helpers
    public static void clearCachedCategories() {
        // Replacing the array drops every cached list; after applied categories or products
        // change, these clears are needed, or getAppliedCategories and getAppliedProducts keep
        // returning the old rows.
        mCachedCategories = new SparseArray<>();
    }

    public static void clearCachedProducts() {
        mCachedProducts = new SparseArray<>();
    }

    /**
     * Keeps the first map stored per customer; later calls for the same customer are ignored until
     * clearCachedSales, so fresh history needs a clear first.
     */
    public static void addCachedSales(int customerId, Map<String, Map<String, Double>> sales) {
        if (!containsCachedSales(customerId)) {
            mCachedSales.append(customerId, sales);
        }
    }

    public static boolean containsCachedSales(int customerId) {
        return mCachedSales.get(customerId) != null;
    }

    public static void clearCachedSales() {
        mCachedSales = new SparseArray<>();
    }
    // endregion

    public static void createSaleDiscount(DBOrderItem item) {
        // Makes or refreshes the PriceOverride discount that carries an item's active sale price;
        // items without an active sale or without a sale price are left alone.
        if (item == null || !item.isActiveSale())
            return;

        Double salePrice = item.getSalePrice();
        if (salePrice == null)
            return;

        DBDiscount                       activeSaleDiscount    = null;
        // Reuses a discount only through a product mapping whose id is still null, the kind of row
        // this method itself writes; the first such mapping for the product is taken and its
        // discount loaded by mobileId.
        DBDiscountAppliedToProductService activeSaleDiscountMap = new Select().from(DBDiscountAppliedToProductService.class)
                .where("id is null AND productId = ?", item.productId)
                .executeSingle();
        if (activeSaleDiscountMap != null) {
            activeSaleDiscount = SyncableEntity.findByMobileId(DBDiscount.class,
                    activeSaleDiscountMap.discountMobileId);
        }
        // The company may override the sale code, so it is looked up for both new and existing
        // discounts.
        String couponCode = getSystemDiscountCode(SystemDiscountType.OnSaleItem);
        if (activeSaleDiscount == null) {
            // A new sale discount is an automated SKU discount whose amount is the sale price,
            // read as the new unit price.
            activeSaleDiscount = new DBDiscount(salePrice, AmountType.PriceOverride,
                    LocalizationManager.getString(R.string.sale),
                    couponCode);
            activeSaleDiscount.availableOnRegister = true;
            activeSaleDiscount.isAutomationEnabled = true;
            // Apply order -1 puts it ahead of ordinary automated discounts in the ascending sort
            // of getDiscountsQuery.
            activeSaleDiscount.automationApplyOrder = AUTOMATED_DISCOUNT_APPLY_ORDER_SYSTEM;
            activeSaleDiscount.discountType = Type.SKU.getValue();
            activeSaleDiscount.automationType = AutomationType.QuantityBased.getValue();
            // The settings read as type 1 (QuantityBased) with conditionCheckMode 1 (PerProduct)
            // and minQuantity 1; optInt turns the null maxQuantity into 0, which the QuantityBased
            // constructor turns into no upper limit.
            activeSaleDiscount.automationSettings = "{\"type\":1,\"conditionCheckMode\":1,\"minQuantity\":1,\"maxQuantity\":null}";
            // The discount is saved before its mobileId is copied into the mapping row, and the
            // mapping's productId ties it to this item's product so the next call finds it.
            activeSaleDiscount.saveWithoutRelations();

            DBDiscountAppliedToProductService discountMap = new DBDiscountAppliedToProductService();
            discountMap.discountMobileId = activeSaleDiscount.mobileId;
            discountMap.productId = item.productId;
            discountMap.saveWithoutRelations();
        } else {
            // An existing sale discount takes the current sale price and the current company code,
            // then is saved.
            if (activeSaleDiscount.amount != salePrice) {
                activeSaleDiscount.amount = salePrice;
            }
            activeSaleDiscount.couponCode = couponCode;
            activeSaleDiscount.saveWithoutRelations();
        }
    }

    //region Helper methods
    public boolean isApplicableFor(Shipping.Type itemShippingOption) {
        // An empty set, from a blank column, bad JSON or a JSON null, means no shipping
        // restriction.
        Set<Integer> applicableIds = getApplicableShippingIds();
        if (applicableIds.isEmpty()) {
            return true;
        } else {
            return applicableIds.contains(itemShippingOption.id);
        }
    }

    private Set<Integer> getApplicableShippingIds() {
        if (mCachedShippingIds != null) {
            return mCachedShippingIds;
        }

        // Caching the empty set first means a blank or unparsable column is not parsed again until
        // saveWithoutRelations resets the cache.
        mCachedShippingIds = Collections.emptySet();

        if (TextUtils.isEmpty(appliesToShippingOptions)) {
            return mCachedShippingIds;
        }

        try {
            final java.lang.reflect.Type setType = new TypeToken<HashSet<Integer>>() {
            }.getType();

            // Gson yields null for the literal JSON null, in which case the empty set stays
            // cached.
            final Set<Integer> parsedSet = new Gson().fromJson(appliesToShippingOptions, setType);

            if (parsedSet != null) {
                mCachedShippingIds = parsedSet;
            }
        } catch (JsonSyntaxException e) {
            LogManager.logWithPrefix("DBDiscount", "Failed to parse shipping options", e);
        }

        return mCachedShippingIds;
    }

    public boolean isVisibilityOnReceipt() {
        // Zero means shown; any other stored value hides the discount on the receipt.
        return visibilityOnReceipt == 0;
    }

    public static DBDiscount findByExternalId(String externalId) {
        if (TextUtils.isEmpty(externalId)) {
            return null;
        }

        // The leading wildcard makes this a suffix match on externalId among non-deleted rows,
        // with the first hit returned; for example a stored value ab42 matches the argument 42.
        return new Select()
                .from(DBDiscount.class)
                .where("externalId LIKE ?", "%" + externalId)
                .and("isDeleted = 0")
                .executeSingle();
    }

    public DBDiscount() {
        super();
    }

    public DBDiscount(double amount, AmountType amountType) {
        this(amount, amountType, null, null);
    }

    public DBDiscount(double amount, AmountType amountType, String discountName, String couponCode) {
        this();

        this.amount = amount;
        this.amountType = amountType.getValue();
        this.discountName = discountName;
        this.couponCode = couponCode;
    }

    public boolean isFirstTimePerNewCustomer() {
        return getLimitationType() == LimitationType.OneTimeForNewCustomer;
    }

    public int getDiscountLimitation() {
        // A null limit reads as 0; for OneTimeForNewCustomer the limit is 1 regardless of the
        // stored value.
        int limitation = discountLimitation == null ? 0 : discountLimitation;
        return isFirstTimePerNewCustomer() ? 1 : limitation;
    }

    public boolean isExpired() {
        // A null end date never expires; otherwise the discount is expired once its end time is
        // strictly before the current time from DateUtil.
        return expEndDate != null && expEndDate.getTime() < DateUtil.timeInMillis();
    }

    public static String getSystemDiscountCode(SystemDiscountType discountType) {
        // Falls back to the enum's default code when there is no current company, the company has
        // no saved codes, or its code for this type is empty.
        final DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return discountType.getDefaultCode();
        }

        final Map<Integer, String> savedCodes = company.getSystemDiscountCodes();

        if (savedCodes.isEmpty()) {
            return discountType.getDefaultCode();
        }

        // Saved codes are keyed by SystemDiscountType.getId, not by ordinal.
        final String code = savedCodes.get(discountType.getId());

        return TextUtils.isEmpty(code) ? discountType.getDefaultCode() : code;
    }

    public AutomationSettingsBase getAutomationSettings() {
        XPerCategoryAutomationSettings categorySettings;
        // Disabled automation and types above CartRestriction, QuantityRestriction among the
        // listed values, get the base settings, whose no-argument constructor leaves type None so
        // tryToApplyDiscount declines.
        if (!isAutomationEnabled || automationType > AutomationType.CartRestriction.getValue()) {
            return new AutomationSettingsBase();
        }

        // Each settings class parses automationSettings itself; None, RewardPoints and
        // CartRestriction fall to the base settings.
        switch (AutomationType.fromValue(automationType)) {
            case QuantityBased:
                return new QuantityBasedAutomationSettings(this, automationSettings);
            case SmartBundle:
                return new SmartBundleAutomationSettings(this, automationSettings);
            case XPerCategory:
                categorySettings = new XPerCategoryAutomationSettings(this, automationSettings);
                return categorySettings;
            case ProductBundle:
                return new ProductBundleAutomationSettings(this, automationSettings);
            case ProductSubscription:
                return new ProductSubscriptionAutomationSettings(this, automationSettings);
            default:
                return new AutomationSettingsBase();
        }
    }

    public static DBDiscount findByCouponCode(String discountCouponCode) {
        // Defaults to the manual role, so automated rows are not found by coupon code through this
        // overload.
        return findByCouponCode(discountCouponCode, Role.ManualDiscount);
    }

    public static DBDiscount findByCouponCode(String discountCouponCode, Role role) {
        // A null code returns null; otherwise the first live row with an exactly equal code is
        // taken and turned into null if its schedule does not cover the current time.
        if (discountCouponCode == null) {
            return null;
        }
        DBDiscount discount = getDiscountsQuery(role)
                .and("d.couponCode = ?", discountCouponCode)
                .executeSingle();

        return filterBySchedule(discount);
    }

    public static List<DBDiscount> getPointBasedDiscounts() {
        // ifnull maps a missing pointCost to -1, so only rows with a cost of zero or more pass.
        List<DBDiscount> discounts = getDiscountsQuery(Role.ManualDiscount)
                .where("ifnull(pointCost, -1) >= 0")
                .execute();

        return filterBySchedule(discounts);
    }

    public static List<DBDiscount> getValidDiscounts() {
        List<DBDiscount> discounts = getDiscountsQuery(Role.ManualDiscount).execute();

        return filterBySchedule(discounts);
    }

    public static List<DBDiscount> getAutomatedDiscounts() {
        // Unfiltered automated discounts, ordered by automationApplyOrder and passed through the
        // schedule filter.
        return getAutomatedDiscounts(null, null);
    }

    /**
     * Optional filters narrow by automation type and discount source; the role query already
     * limits the result to automation-enabled rows below the CartRestriction type.
     */
    public static List<DBDiscount> getAutomatedDiscounts(AutomationType automationType, DiscountSource source) {
        From query = getDiscountsQuery(Role.AutomatedDiscount);
        if (automationType != null) {
            query = query.where("d.automationType = ?", automationType.getValue());
        }
        if (source != null) {
            query = query.where("d.discountSourceId = ?", source.getId());
        }
        List<DBDiscount> automatedDiscounts = query.execute();

        return filterBySchedule(automatedDiscounts);
    }

    public static List<DBDiscount> getDiscountsWithProgressTrackingEnabled() {
        return getDiscountsWithProgressTrackingEnabledQuery().execute();
    }

    protected static From getDiscountsQuery(Role role) {
        return getDiscountsQuery(role, DBDiscount.class);
    }

    protected static From getDiscountsQuery(Role role, Class<? extends Model> type) {
        // Builds the shared base query over alias d: not deleted, automation flag matching the
        // role, inside the date window at the current time, and available on the active sales
        // channel. Schedules are not checked here; the public lookups that need them pass results
        // through filterBySchedule.
        final long time = DateUtil.timeInMillis();

        // The SELF_ORDERING_ACTIVE setting switches the availability flag checked from
        // availableOnRegister to availableOnline.
        final String availableDiscountsSelection = String.format(" AND %s = 1 ",
                Settings.getBool("SELF_ORDERING_ACTIVE") ? "d.availableOnline" : "d.availableOnRegister");

        // Bound as the value for isAutomationEnabled, so ManualDiscount matches only rows with
        // automation off and both other roles only rows with it on.
        final boolean includeAutomated = (role != Role.ManualDiscount);
        final int cartRestrictionType = AutomationType.CartRestriction.getValue();

        // A null or zero date counts as open, so a row with only an end date is live from any
        // start, and the same current time bounds both sides.
        From query = new Select()
                .from(type)
                .as("d")
                .where("d.isDeleted == 0 AND d.isAutomationEnabled == ? AND (ifnull(d.expStartDate, 0) == 0 OR d.expStartDate <= ?) AND (ifnull(d.expEndDate, 0) == 0 OR d.expEndDate >= ?)" + availableDiscountsSelection,
                        includeAutomated, time, time);

        // Automated discounts take types below CartRestriction and restrictions take types above
        // it, both sorted by automationApplyOrder ascending; manual discounts get no ordering
        // clause.
        switch (role) {
            case AutomatedDiscount:
                query.and("d.automationType < ?", cartRestrictionType).orderBy("d.automationApplyOrder ASC");
                break;
            case CartRestriction:
                query.and("d.automationType > ?", cartRestrictionType).orderBy("d.automationApplyOrder ASC");
                break;
            default:
                break;
        }
        return query;
    }

    private static List<DBDiscount> filterBySchedule(List<DBDiscount> discounts) {
        // Splits out scheduled discounts, fetches their time ranges in one query and removes from
        // the given list each one not live now; the same list instance is returned, so the
        // caller's list is changed in place and must be mutable.
        List<DBDiscount> scheduledDiscounts = new ArrayList<>();
        for (DBDiscount discount : discounts) {
            if (discount.isScheduled) {
                scheduledDiscounts.add(discount);
            }
        }
        // With no scheduled entries the list comes back untouched and no range query runs.
        if (scheduledDiscounts.isEmpty()) {
            return discounts;
        }
        List<DBDiscountTimeRange> timeRanges = DBDiscountTimeRange.getForDiscounts(scheduledDiscounts);
        for (DBDiscount discount : scheduledDiscounts) {
            DBDiscount validDiscount = filterBySchedule(discount, timeRanges);
            if (validDiscount == null) {
                // List.remove uses the overridden equals, matching by id or else by mobileId.
                discounts.remove(discount);
            }
        }
        return discounts;
    }

    public static DBDiscount filterBySchedule(DBDiscount discount) {
        // Null and unscheduled discounts pass through unchanged; scheduled ones load only their
        // own ranges.
        if (discount == null || !discount.isScheduled) {
            return discount;
        }
        return filterBySchedule(discount, DBDiscountTimeRange.getForDiscount(discount));
    }

    private static DBDiscount filterBySchedule(final DBDiscount discount, List<DBDiscountTimeRange> timeRanges) {
        if (timeRanges.isEmpty()) {
            // We don't include discounts having no time ranges
            return null;
        }

        // The range's day is compared with DateUtil.dayOfWeek minus one, so stored days are
        // numbered one lower than what DateUtil reports; a null day matches every day.
        final int dayOfWeek = DateUtil.dayOfWeek() - 1;
        final long dayTime = DateUtil.millisSinceBeginningOfDay();

        // Keeps ranges that belong to this discount by id and fall on today or on any day; the
        // batch list from the list overload holds ranges of many discounts, so the id test is
        // needed there.
        final List<DBDiscountTimeRange> discountTimeRanges =
                ListHelper.filter(timeRanges, new ListHelper.ItemDelegate<DBDiscountTimeRange, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscountTimeRange timeRange) {
                        return timeRange.discountId != null && timeRange.discountId.equals(discount.id) &&
                                (timeRange.day == null || timeRange.day.equals(dayOfWeek));
                    }
                });

        if (discountTimeRanges.isEmpty()) {
            return null;
        }

        // The discount is live if any remaining range holds the current offset from midnight, with
        // inclusive bounds and null bounds open. Example: a range from 32,400,000 to 61,200,000 ms
        // (09:00 to 17:00) matches at 12:00, which is 43,200,000 ms.
        for (DBDiscountTimeRange timeRange : discountTimeRanges) {
            boolean startTimeValid = timeRange.startTimeMilliseconds == null || dayTime >= timeRange.startTimeMilliseconds;
            boolean endTimeValid = timeRange.endTimeMilliseconds == null || dayTime <= timeRange.endTimeMilliseconds;
            if (startTimeValid && endTimeValid) {
                return discount;
            }
        }

        return null;
    }

    public static From getDiscountsWithProgressTrackingEnabledQuery() {
        Integer productBundleAutomationType = AutomationType.ProductBundle.getValue();
        // Progress-tracked discounts are automated ProductBundle rows with enableProgressTracking
        // set; this query applies no schedule filter.
        return getDiscountsQuery(Role.AutomatedDiscount).and("d.automationType == ? AND d.enableProgressTracking == 1", productBundleAutomationType);
    }

    public static List<DBDiscount> getFrequentFeederDiscountsForProduct(Integer productId) {
        // Adds an inner join to non-deleted product mappings for the given product, so only
        // discounts targeting that product remain.
        return getDiscountsWithProgressTrackingEnabledQuery()
                .join(DBDiscountAppliedToProductService.class)
                .as("p")
                .on("d.id = p.discountId AND p.isDeleted = 0 AND p.productId = " + productId)
                .execute();
    }

    public List<DBDiscountAppliedToCategories> getAppliedCategories() {
        // System discounts have a null id, which cannot key the SparseArray, so they are queried
        // on every call by mobileId.
        if (isSystemDiscount()) {
            return queryAppliedCategoriesWithBreadcrumbs();
        }

        // Non-system discounts are queried once per id; later calls return the same list until
        // clearCachedCategories.
        if (mCachedCategories.indexOfKey(id) < 0) {
            mCachedCategories.append(id, queryAppliedCategoriesWithBreadcrumbs());
        }

        return mCachedCategories.get(id);
    }

    private List<DBDiscountAppliedToCategories> queryAppliedCategoriesWithBreadcrumbs() {
        // Selects every model column from the mapping table except breadCrumb, which comes from
        // the joined DBCategory row, so the loaded objects carry their category's breadcrumb for
        // isCategoryApplicable.
        List<String> modelColumns = getModelColumnNames(DBDiscountAppliedToCategories.class);

        String[] columns = new String[modelColumns.size()];
        for (int i = 0; i < modelColumns.size(); i++) {
            String columnName = modelColumns.get(i);
            if (columnName.equals("breadCrumb")) {
                columnName = "DBCategory.breadCrumb AS breadCrumb";
            } else {
                columnName = "DBDiscountAppliedToCategories." + columnName;
            }

            columns[i] = columnName;
        }

        // The inner join skips mappings whose category row is missing, and the deleted flag is
        // tested in the join condition.
        From query = new Select(columns)
                .from(DBDiscountAppliedToCategories.class)
                .join(DBCategory.class)
                .on("DBDiscountAppliedToCategories.categoryId = DBCategory.id AND DBDiscountAppliedToCategories.isDeleted = 0");

        // Unsynced discounts have no id yet, so their mappings are found by the discount's
        // mobileId.
        if (id == null) {
            query.where("DBDiscountAppliedToCategories.discountMobileId = ?", mobileId);
        } else {
            query.where("DBDiscountAppliedToCategories.discountId = ?", id);
        }

        return query.execute();
    }

    public Map<Integer, DBDiscountAppliedToProductService> getAppliedProducts() {
        // Same caching as getAppliedCategories: system discounts query on each call, others once
        // per id until clearCachedProducts.
        if (isSystemDiscount()) {
            return queryAppliedProductsWithSku();
        }

        if (mCachedProducts.indexOfKey(id) < 0) {
            mCachedProducts.append(id, queryAppliedProductsWithSku());
        }

        return mCachedProducts.get(id);
    }

    private Map<Integer, DBDiscountAppliedToProductService> queryAppliedProductsWithSku() {
        // productName and productSku are filled from the joined DBProductService row; every other
        // column comes from the mapping table.
        List<String> modelColumns = getModelColumnNames(DBDiscountAppliedToProductService.class);
        String[] columns = new String[modelColumns.size()];
        for (int i = 0; i < modelColumns.size(); i++) {
            String columnName = modelColumns.get(i);
            if (columnName.equals("productName")) {
                columnName = "DBProductService.name AS productName";
            } else if (columnName.equals("productSku")) {
                columnName = "DBProductService.sku AS productSku";
            } else {
                columnName = "DBDiscountAppliedToProductService." + columnName;
            }

            columns[i] = columnName;
        }

        From query = new Select(columns)
                .from(DBDiscountAppliedToProductService.class)
                .join(DBProductService.class)
                .on("DBDiscountAppliedToProductService.productId = DBProductService.id AND DBDiscountAppliedToProductService.isDeleted = 0");

        if (this.id == null) {
            query.where("DBDiscountAppliedToProductService.discountMobileId = ?", mobileId);
        } else {
            query.where("DBDiscountAppliedToProductService.discountId = ?", id);
        }

        // Keys the result by productId: mappings without a product are dropped and a later mapping
        // for the same product replaces an earlier one.
        List<DBDiscountAppliedToProductService> products = query.execute();
        Map<Integer, DBDiscountAppliedToProductService> result = new HashMap<>();
        for (DBDiscountAppliedToProductService product : products) {
            if (product.productId != null) {
                result.put(product.productId, product);
            }
        }

        return result;
    }

    /**
     * Computes the reduction for one order item against the given subtotal, choosing the formula
     * by amountType; with no recognised amountType the details keep amount 0. Every branch ends in
     * calculateDiscountAmount, so the result is capped at the subtotal's size.
     */
    public DiscountAmountDetails calculateAmount(DBOrderItem orderItem, double subtotal) {
        DiscountAmountDetails discountAmountDetails = new DiscountAmountDetails(this);

        AmountType amountType = getAmountType();
        if (amountType != null) {
            switch (amountType) {
                case Percentage:
                    discountAmountDetails.amount = calculatePercentDiscountAmount(this.amount, subtotal);
                    break;
                case Amount:
                    discountAmountDetails.amount = calculateDiscountAmount(this.amount, subtotal);
                    break;
                case PriceOverride: {
                    // Measured goods count as one unit, so the new price is compared with the
                    // whole line's subtotal rather than multiplied by the measured quantity.
                    final double quantity = orderItem.getUnits().isMeasurement() ? 1D : orderItem.quantity;
                    discountAmountDetails.amount = calculatePriceOverrideDiscountAmount(this.amount, quantity, subtotal);
                    break;
                }
                case CostPlus: {
                    // A missing cost counts as 0, so the target price is 0 and the discount takes
                    // the whole subtotal.
                    final double cost = orderItem.cost == null ? 0D : orderItem.cost;
                    discountAmountDetails.amount = calculateCostPlusDiscountAmount(this.amount, cost, orderItem.quantity, subtotal);
                    break;
                }
                case AmountPerItem:
                    // Example: 0.50 per item on 4 units asks for 2.00, capped at the subtotal.
                    discountAmountDetails.amount = calculateDiscountAmount(this.amount * orderItem.quantity, subtotal);
                    break;
                case Custom:
                    // Custom replaces the details entirely, taking type and rate from the matching
                    // product or category row.
                    discountAmountDetails = calculateCustomDiscountAmount(this, orderItem, orderItem.quantity, subtotal);
                    break;
            }
        }

        return discountAmountDetails;
    }

    /**
     * The percent is a markup on cost: the unit price becomes cost plus that percent of cost and
     * is then handled as a price override. Example: 20 percent on cost 5 gives 6; for 2 units on a
     * base of 20 the discount is 20 - 12 = 8.
     */
    public static double calculateCostPlusDiscountAmount(double discountPercent, double cost, double quantity, double base) {
        return calculatePriceOverrideDiscountAmount(Money.add(discountPercent * cost / 100D, cost), quantity, base);
    }

    /**
     * Example: 15 percent of 80 gives 12, rounded to cents and capped at the base.
     */
    public static double calculatePercentDiscountAmount(double discountPercent, double base) {
        return calculateDiscountAmount(discountPercent * base / 100D, base);
    }

    /**
     * Discounts the gap between the base and the new price times quantity; a new total above the
     * base gives 0 rather than a negative discount. Example: new price 3, quantity 4, base 20
     * gives 20 - 12 = 8.
     */
    public static double calculatePriceOverrideDiscountAmount(double newPrice, double quantity, double base) {
        double newBase = newPrice * quantity;
        return newBase > base ? 0D : calculateDiscountAmount(base - newBase, base);
    }

    /**
     * Rounds the wanted amount to cents, caps its size at the base's size and gives it the base's
     * sign, so a negative base yields a negative discount. Example: 15 against 10 gives 10; 15
     * against -10 gives -10.
     */
    public static double calculateDiscountAmount(double discountAmount, double base) {
        return Money.roundToCents(base / Math.abs(base) * Math.min(
                Math.abs(Money.roundToCents(discountAmount)),
                Math.abs(base)));
    }

    /**
     * Custom rates live on the targeting row rather than the discount: SKU discounts use the
     * product mapping, Category discounts the first matching category row. Subtotal discounts,
     * items without a product, unmatched rows and rows lacking a type or amount all give the
     * default details, type Amount with rate and amount 0.
     */
    public static DiscountAmountDetails calculateCustomDiscountAmount(DBDiscount discount, DBOrderItem item, double quantity, double baseAmount) {
        DiscountAmountDetails result = new DiscountAmountDetails();
        DBDiscount.Type type = discount.getType();
        if (type == Type.Subtotal) {
            return result;
        }
        DBProductService productService = item.getProductService();
        if (productService == null) {
            return result;
        }

        AmountType amountType = null;
        Double amount = null;
        switch (type) {
            case SKU: {
                DBDiscountAppliedToProductService targetProduct = discount.getApplicableDiscountProduct(productService);
                if (targetProduct == null) {
                    return result;
                }
                // A row without its own amountType leaves amountType null, which returns the
                // default details below.
                if (targetProduct.amountType != null) {
                    amountType = AmountType.fromValue(targetProduct.amountType);
                }
                amount = targetProduct.amount;
                break;
            }
            case Category: {
                DBDiscountAppliedToCategories targetCategory = discount.getApplicableDiscountCategory(productService.getCategory());
                if (targetCategory == null) {
                    return result;
                }
                if (targetCategory.amountType != null) {
                    amountType = AmountType.fromValue(targetCategory.amountType);
                }
                amount = targetCategory.amount;
                break;
            }
        }

        if (amountType == null || amount == null) {
            return result;
        }

        result.amountType = amountType;
        result.rate = amount;
        // Only Percentage and AmountPerItem compute an amount here; a row of any other type keeps
        // its type and rate with amount 0.
        switch (amountType) {
            case Percentage:
                result.amount = calculatePercentDiscountAmount(amount, baseAmount);
                break;
            case AmountPerItem:
                result.amount = calculateDiscountAmount(Money.multiply(amount, quantity), baseAmount);
                break;
        }

        return result;
    }
    // endregion

    public Type getType() {
        // Null, 0 and unknown values all read as Subtotal, so a missing column value means a
        // whole-order discount.
        if (discountType == null || discountType == 0) {
            return Type.Subtotal;
        }

        for (int i = 0; i < Type.values().length; i++) {
            Type type = Type.values()[i];
            if (type.getValue() == discountType) {
                return type;
            }
        }

        return Type.Subtotal;
    }

    public AmountType getAmountType() {
        // Unlike AmountType.fromValue, null, 0 and unknown values give null, which the calculators
        // treat as no reduction.
        if (amountType == null || amountType == 0) {
            return null;
        }

        for (int i = 0; i < AmountType.values().length; i++) {
            AmountType type = AmountType.values()[i];
            if (type.getValue() == amountType) {
                return type;
            }
        }

        return null;
    }

    public LimitationType getLimitationType() {
        return LimitationType.fromValue(discountLimitationType);
    }

    /**
     * Percentages print the raw double, so 10.0 becomes 10.0%, cost-plus gets a leading plus sign,
     * money types use Money.formatCurrency, and Custom or a missing type gives an empty string.
     */
    public String getFormattedAmount() {
        String amountValue = "";
        AmountType amountType = getAmountType();
        if (amountType != null) {
            switch (amountType) {
                case Percentage:
                    amountValue = String.format("%s%%", amount);
                    break;
                case Amount:
                case PriceOverride:
                case AmountPerItem:
                    amountValue = Money.formatCurrency(amount);
                    break;
                case CostPlus:
                    amountValue = String.format("+%s%%", amount);
                    break;
            }
        }

        return amountValue;
    }

    @Override
    public String toString() {
        // Builds name, value and expiry for display in the form name (value, expires-label date);
        // percent and cost-plus print the number with a percent sign, and price overrides are
        // prefixed with the localized new-price label.
        String value = Money.formatCurrency(amount);
        final AmountType amountType = getAmountType();

        if (amountType == AmountType.Percentage || amountType == AmountType.CostPlus) {
            value = String.format("%s %%", amount);
        }

        if (amountType == AmountType.PriceOverride) {
            value = String.format("%s - %s", LocalizationManager.getString(R.string.discount_new_price), value);
        }

        return String.format("%s (%s, %s %s)",
                isSystemDiscount() ? getFormattedName() : getName(),
                value,
                LocalizationManager.getString(R.string.discount_expires).toLowerCase(),
                expEndDate == null ? LocalizationManager.getString(R.string.discount_expires_never) :
                        LocalizationManager.formatDate(expEndDate, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR));
    }

    public String getGroupedName(double discountTotal) {
        // Shows how many times a flat discount was applied when the company groups discounts;
        // system discounts, no current company or grouping turned off give the plain formatted
        // name.
        DBCompany company = DBCompany.currentCompany();

        if (isSystemDiscount() || company == null || !company.shouldGroupDiscounts()) {
            return getFormattedName();
        }

        if (getAmountType() == AmountType.Amount) {
            int numberOfTimesApplied = 0;
            // Counts applications by rounding the quotient up. Example: amount 5 and total 12 give
            // ceil(2.4) = 3, shown as 3 x name; a total not above the amount leaves the count at 0
            // and the plain name.
            if (this.amount < discountTotal) {
                numberOfTimesApplied = (int) Math.ceil(Money.divide(discountTotal, this.amount));
            }
            if (numberOfTimesApplied > 1) {
                return String.format("%s x %s", String.valueOf(numberOfTimesApplied), getFormattedName());
            }
        }

        return getFormattedName();
    }

    public String getName() {
        // Trims surrounding whitespace; a null name stays null.
        return discountName != null ? discountName.trim() : null;
    }

    public String getFormattedName() {
        String discountName = getName();

        // System discounts get a localized fallback name, then the applying reason, then the
        // percentage when the name does not already show one. Example: name Staff, reason Damaged
        // and 10 percent give Staff / Damaged - 10.0%.
        if (isSystemDiscount()) {
            if (TextUtils.isEmpty(discountName)) {
                discountName = LocalizationManager.getString(R.string.simple_discount);
            }

            if (!TextUtils.isEmpty(mApplyingReason)) {
                discountName = String.format("%s / %s", discountName, mApplyingReason);
            }

            if (getAmountType() == AmountType.Percentage && !discountName.contains("%")) {
                discountName = String.format("%s - %s", discountName, getFormattedAmount());
            }

            return discountName;
        }

        // Marketing-only discounts are wrapped in a localized template; other stored discounts
        // keep their trimmed name.
        if (onlyForMarketing) {
            return String.format(LocalizationManager.getString(R.string.campain_discount_name), discountName);
        }

        return discountName;
    }

    public boolean isSystemDiscount() {
        // Discounts without an id count as system discounts, which changes caching, naming,
        // grouping and the loyalty test.
        return id == null;
    }

    public boolean isLoyaltyDiscount() {
        // Stored discounts count as loyalty ones when they have a point cost or a negative id; the
        // system check comes first, so the id comparison is not reached with a null id.
        return !isSystemDiscount() && (pointCost != null || id < 0);
    }

    public boolean isCategoryApplicable(final DBCategory category) {
        return getApplicableDiscountCategory(category) != null;
    }

    public static boolean isCategoryApplicable(DBCategory category, DBDiscountAppliedToCategories discountCategory) {
        // Matches the category itself or, when the mapping includes child categories, any category
        // whose breadcrumb starts with the mapping's breadcrumb followed by the >> separator.
        // Example: mapping breadcrumb Drinks matches Drinks >> Tea but not Drinks Extra.
        if (category == null) {
            return false;
        }

        if (category.id.equals(discountCategory.categoryId)) {
            return true;
        }

        if (discountCategory.includeChildCategories && !TextUtils.isEmpty(discountCategory.breadCrumb)) {
            String parentMatcher = discountCategory.breadCrumb + " >> ";
            return !TextUtils.isEmpty(category.breadCrumb) && category.breadCrumb.startsWith(parentMatcher);
        }

        return false;
    }

    public DBDiscountAppliedToCategories getApplicableDiscountCategory(final DBCategory category) {
        // Returns the first mapping in query order that matches, so when a product falls under
        // several mapped categories the earlier row decides the amount and role.
        List<DBDiscountAppliedToCategories> appliedCategories = getAppliedCategories();
        if (appliedCategories.isEmpty()) {
            return null;
        }

        for (DBDiscountAppliedToCategories discountCategory : appliedCategories) {
            if (isCategoryApplicable(category, discountCategory)) {
                return discountCategory;
            }
        }

        return null;
    }

    public boolean isProductApplicable(DBProductService productService) {
        // Automated and manual discounts each honour their own opt-out flag on the product; a null
        // product is never applicable.
        return productService != null && (this.isAutomationEnabled ? productService.isAffectedByAutomatedDiscounts : productService.isAffectedByManualDiscounts);
    }

    public boolean isProductWithSkuApplicable(DBProductService productService) {
        return getApplicableDiscountProduct(productService) != null;
    }

    public static boolean hasSingleSavedDiscount(List<DBDiscount> discounts) {
        // True only for a one-element list whose discount has an id that SyncableEntity accepts as
        // valid; null and empty lists give false.
        if (discounts != null && discounts.size() == 1) {
            DBDiscount discount = discounts.get(0);

            return discount != null && SyncableEntity.isValidEntityId(discount.id);
        }

        return false;
    }

    public DBDiscountAppliedToProductService getApplicableDiscountProduct(DBProductService productService) {
        if (productService == null) {
            return null;
        }

        // Looked up by product id in the map from getAppliedProducts, cached for non-system
        // discounts.
        return getAppliedProducts().get(productService.id);
    }

    @Override
    public boolean saveWithoutRelations() {
        // Parsed caches are dropped so the next read reparses the saved field values.
        mParsedExtraSettings = null;
        mCachedShippingIds = null;
        return super.saveWithoutRelations();
    }

    @Override
    public DBDiscount clone() {
        // Object.clone gives a shallow copy, so the clone shares the cached shipping set and
        // parsed settings objects with the original; null comes back if cloning is refused.
        try {
            return (DBDiscount) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // When the other discount has an id, equality is by id; otherwise by mobileId, so two
        // discounts with null mobileIds and no id on the other side compare equal. Non-discounts
        // fall to the inherited equals.
        if (o instanceof DBDiscount) {
            final DBDiscount discount = (DBDiscount) o;
            if (discount.id != null) {
                return Objects.equals(discount.id, this.id);
            }
            return Objects.equals(discount.mobileId, this.mobileId);
        }

        return super.equals(o);
    }

    public ExtraSettings getExtraSettings() {
        // Parses once and reuses the result until saveWithoutRelations clears it.
        if (mParsedExtraSettings == null) {
            mParsedExtraSettings = ExtraSettings.fromJson(extraSettings);
        }

        return mParsedExtraSettings;
    }

    /**
     * Common state for automation settings: parsed JSON options, the discount they belong to, and
     * maps of matched product and category rows that getAffectedItems fills for later steps of the
     * same apply pass.
     */
    public static class AutomationSettingsBase {
        public AutomationType type = AutomationType.None;
        public AutomationConditionCheckMode conditionCheckMode = AutomationConditionCheckMode.PerLineItem;
        public boolean requiresDiscountDistribution;
        /**
         * Coupon codes of base discounts: when non-empty, tryToApplyDiscount requires one of them
         * on the order, and with restrictByBaseDiscount the smart bundle usage limit becomes the
         * number of them applied.
         */
        public ArrayList<String> baseDiscounts = new ArrayList<>();
        public boolean restrictByBaseDiscount;
        /**
         * With invalidateByManualDiscount set, getItems skips items carrying manual discounts: any
         * manual discount when both lists are empty, codes named in invalidateByList, and with
         * invalidateByAllExcept any code outside that list.
         */
        public boolean invalidateByManualDiscount;
        public ArrayList<String> invalidateByList = new ArrayList<>();
        public ArrayList<String> invalidateByAllExcept = new ArrayList<>();
        public DBDiscount discount;
        /**
         * Filled by getAffectedItems for SKU and Category discounts, keyed by product id and
         * category id; entries are added and never removed on the same instance.
         */
        protected Map<Integer, DBDiscountAppliedToProductService> appliedProductsMap = new HashMap<>();
        protected Map<Integer, DBDiscountAppliedToCategories> appliedCategoriesMap = new HashMap<>();

        /**
         * Leaves type None, so instances built here decline in tryToApplyDiscount.
         */
        protected AutomationSettingsBase() {
        }

        public AutomationSettingsBase(DBDiscount discount, String json) {
            this();

            this.discount = discount;
            try {
                // A JSON error sets type None so the settings decline; subclasses parse the same
                // string again for their own keys.
                JSONObject jsonData = new JSONObject(json);

                // A missing type reads as 0 and so as None, which also stops the discount.
                type = AutomationType.fromValue(jsonData.optInt("type"));
                conditionCheckMode = AutomationConditionCheckMode.fromValue(
                        jsonData.optInt("conditionCheckMode", AutomationConditionCheckMode.PerLineItem.getValue()));
                invalidateByManualDiscount = jsonData.optBoolean("invalidateByManualDiscount", false);

                baseDiscounts.addAll(parseDiscountsList(jsonData, "discounts"));
                restrictByBaseDiscount = jsonData.optBoolean("restrictByBaseDiscount");

                // The invalidate lists are read only when the flag is on, so they stay empty
                // otherwise.
                if (invalidateByManualDiscount) {
                    invalidateByList.addAll(parseDiscountsList(jsonData, "invalidateByList"));
                    invalidateByAllExcept.addAll(parseDiscountsList(jsonData, "invalidateByAllExcept"));
                }

            } catch (JSONException e) {
                type = AutomationType.None;
            }

            // Flat Amount discounts evaluated per product or aggregated split one amount over
            // several lines through distributeProportionally instead of repeating it on each line.
            this.requiresDiscountDistribution = discount.amountType != null
                    && discount.amountType == AmountType.Amount.getValue()
                    && conditionCheckMode != AutomationConditionCheckMode.PerLineItem;
        }

        private List<String> parseDiscountsList(JSONObject jsonData, String listName) {
            // Splits a comma list without trimming; the single empty piece from a missing or blank
            // key becomes an empty list. Example: A,B gives A and B.
            String[] discountsList = jsonData.optString(listName, "").split(",");
            if (discountsList.length == 1 && TextUtils.isEmpty(discountsList[0])) {
                discountsList = new String[0];
            }

            return Arrays.asList(discountsList);
        }

        /**
         * Picks eligible items for this discount: first the manual-discount invalidation rules,
         * then skipping items that already carry a live applied automated discount, items with
         * automated discounts disabled, or items that reject this discount as an automatic
         * assignment.
         */
        protected List<DBOrderItem> getItems(DBOrder order) {
            List<DBOrderItem> result = new ArrayList<>();
            for (DBOrderItem item : order.getItems()) {
                if (invalidateByManualDiscount) {
                    boolean discountCanBeApplied = true;
                    List<DBOrderDiscount> activeOrderDiscounts = item.getActiveOrderDiscounts(null);
                    for (DBOrderDiscount orderDiscount : activeOrderDiscounts) {
                        // Automatic assignments do not block here; only manual ones are checked
                        // against the lists.
                        if (orderDiscount.assignmentType == DBOrderDiscount.AssignmentType.AssignedAutomatically.getId()) {
                            continue;
                        }
                        if (invalidateByList.isEmpty() && invalidateByAllExcept.isEmpty()) {
                            discountCanBeApplied = false;
                            break;
                        }

                        // Manual discounts whose definition cannot be loaded are ignored by the
                        // list rules.
                        DBDiscount appliedDiscount = orderDiscount.getDiscount();
                        if (appliedDiscount == null) {
                            continue;
                        }
                        if (invalidateByList.contains(appliedDiscount.couponCode)) {
                            discountCanBeApplied = false;
                            break;
                        }
                        if (!invalidateByAllExcept.isEmpty() && !invalidateByAllExcept.contains(appliedDiscount.couponCode)) {
                            discountCanBeApplied = false;
                            break;
                        }
                    }

                    if (!discountCanBeApplied) {
                        continue;
                    }
                }
                DBOrderDiscount automatedOrderDiscount = item.getAutomatedOrderDiscount();
                // && binds tighter than ||, so the first test needs all three parts: an automated
                // discount that exists, is not deleted and is marked applied on the item.
                if (automatedOrderDiscount != null && !automatedOrderDiscount.isDeleted && item.isAutomatedDiscountApplied()
                        || item.isDisableAutomatedDiscounts()
                        || !item.isDiscountApplicable(discount, DBOrderDiscount.AssignmentType.AssignedAutomatically)) {
                    continue;
                }
                result.add(item);
            }

            return result;
        }

        /**
         * Counts base discounts present on the order plus those on the affected items; zero when
         * no base codes are configured. Each matching entry counts once, so two lines carrying the
         * same base coupon count two.
         */
        protected int getBaseDiscountsAppliedCount(DBOrder order, List<DBOrderItem> affectedItems) {
            if (this.baseDiscounts.isEmpty()) {
                return 0;
            }

            int discountsCount = getBaseDiscountsAppliedCountForOrder(order);

            for (DBOrderItem orderItem : affectedItems) {
                // Items whose item-level discounts were cleared contribute nothing.
                if (orderItem.isItemLevelDiscountsCleared())
                    continue;

                // Pending item-level discounts take precedence; only when none are pending are the
                // active assigned-to-item discounts counted.
                List<DBOrderDiscount> itemLevelDiscounts = orderItem.getItemLevelDiscountsToApply();
                if (itemLevelDiscounts.isEmpty()) {
                    itemLevelDiscounts = orderItem.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
                }

                List<DBOrderDiscount> filteredDiscounts = ListHelper.filter(itemLevelDiscounts,
                        new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBOrderDiscount orderDiscount) {
                                DBDiscount discount = orderDiscount.getDiscount();
                                if (discount == null) return false;
                                return AutomationSettingsBase.this.baseDiscounts.contains(discount.couponCode);
                            }
                        });

                discountsCount += filteredDiscounts.size();
            }

            return discountsCount;
        }

        private int getBaseDiscountsAppliedCountForOrder(DBOrder order) {
            // A cleared order contributes 0; otherwise pending order discounts are counted, or
            // applied ones when none are pending.
            if (order.isDiscountsCleared()) {
                return 0;
            }

            List<DBDiscount> orderDiscounts = order.getDiscountsToApply();
            if (orderDiscounts.isEmpty()) {
                orderDiscounts = order.getAppliedDiscounts(false);
            }

            List<DBDiscount> filteredDiscounts = ListHelper.filter(orderDiscounts,
                    new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBDiscount discount) {
                            return AutomationSettingsBase.this.baseDiscounts.contains(discount.couponCode);
                        }
                    });

            return filteredDiscounts.size();
        }

        /**
         * Gate that each subclass calls first: false for type None or no eligible items; with base
         * discounts configured, true only if some item carries one, active or pending, or the
         * order has one pending. The subclass then places the discounts.
         */
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision applyDecision) {
            if (this.type == AutomationType.None) {
                return false;
            }
            List<DBOrderItem> items = getItems(order);
            if (items.size() == 0) {
                return false;
            }
            // The base-discount search looks at every order item, not only the eligible ones.
            if (this.baseDiscounts.size() > 0) {
                for (DBOrderItem item : order.getItems()) {
                    List<DBOrderDiscount> activeOrderDiscounts = item.getActiveOrderDiscounts(null);
                    // Pending item-level discounts are added so pending base discounts count as
                    // well as active ones.
                    activeOrderDiscounts.addAll(item.getItemLevelDiscountsToApply());
                    DBOrderDiscount baseOrderDiscount = ListHelper.firstOrDefault(activeOrderDiscounts,
                            new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderDiscount dbOrderDiscount) {
                                    if (dbOrderDiscount.getDiscount() == null) {
                                        return false;
                                    }
                                    return AutomationSettingsBase.this.baseDiscounts.contains(dbOrderDiscount.getDiscount().couponCode);
                                }
                            });
                    if (baseOrderDiscount != null) {
                        return true;
                    }
                }
                List<DBDiscount> discountsToApply = order.getDiscountsToApply();
                if (!discountsToApply.isEmpty()) {
                    DBDiscount baseDiscount = ListHelper.firstOrDefault(discountsToApply,
                            new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                                @Override
                                public Boolean getItem(DBDiscount dbDiscount) {
                                    return AutomationSettingsBase.this.baseDiscounts.contains(dbDiscount.couponCode);
                                }
                            });
                    if (baseDiscount != null) {
                        return true;
                    }
                }

                return false;
            }

            return true;
        }

        /**
         * Selects eligible items with positive quantity that the discount targets and records the
         * matched product or category rows in the maps; each match is inserted at the front, so
         * the result runs in reverse of getItems order.
         */
        protected List<DBOrderItem> getAffectedItems(DBOrder order) {
            List<DBOrderItem> affectedItems = new ArrayList<>();
            List<DBOrderItem> items = getItems(order);

            DBProductService productService;
            DBCategory category;

            switch (discount.getType()) {
                case Subtotal: {
                    for (DBOrderItem item : items) {
                        if (item.quantity > 0) {
                            affectedItems.add(0, item);
                        }
                    }
                    break;
                }
                case SKU: {
                    for (DBOrderItem item : items) {
                        if (item.quantity > 0) {
                            productService = item.getProductService();
                            if (productService == null) {
                                continue;
                            }

                            DBDiscountAppliedToProductService
                                    applicableDiscountProduct = discount.getApplicableDiscountProduct(productService);

                            if (applicableDiscountProduct == null) {
                                continue;
                            }

                            affectedItems.add(0, item);
                            // Keyed by product id for the SKU role lookups in filterItemsByRole.
                            appliedProductsMap.put(productService.id, applicableDiscountProduct);
                        }
                    }
                    break;
                }
                case Category: {
                    for (DBOrderItem item : items) {
                        if (item.quantity > 0) {
                            productService = item.getProductService();
                            if (productService == null) {
                                continue;
                            }
                            category = productService.getCategory();
                            if (category == null) {
                                continue;
                            }

                            DBDiscountAppliedToCategories applicableDiscountCategory =
                                    discount.getApplicableDiscountCategory(category);

                            if (applicableDiscountCategory == null) {
                                continue;
                            }

                            affectedItems.add(0, item);
                            // Keyed by the item's own category id, which may be a child of the
                            // mapped category when child categories are included.
                            appliedCategoriesMap.put(category.id, applicableDiscountCategory);
                        }
                    }
                    break;
                }
            }

            // With an AffectedItems subtotal, the threshold is compared with the sum of
            // getSubTotal over the matched items. Example: threshold 50 and matched items
            // totalling 42 leave no affected items, so the discount places nothing.
            if (discount.getSubtotalType() == DBDiscount.SubtotalType.AffectedItems) {
                double itemsTotal = ListHelper.sumDouble(affectedItems, DBOrderItem::getSubTotal);
                if (discount.subtotalAmount > itemsTotal) {
                    affectedItems.clear();
                }
            }

            return affectedItems;
        }

        /**
         * Computes the amount over quantity units at price and wraps it in an automatic order
         * discount. For flat Amount discounts with appliesPerItem the amount is repeated per unit
         * and capped at the line value. Example: 2 off and 3 units at 5: the base call gives 2,
         * then min(15, 6) = 6.
         */
        protected DBOrderDiscount getOrderDiscount(DBOrder order, DBOrderItem item, double quantity, double price, boolean appliesPerItem) {
            double cost = item.cost == null ? 0 : item.cost;
            DiscountAmountDetails discountAmountDetails = getDiscountAmount(item, quantity, cost, price);

            if (discount.getAmountType() == AmountType.Amount && appliesPerItem) {
                double maxDiscountAmount = Money.multiply(price, quantity);
                discountAmountDetails.amount = Math.min(maxDiscountAmount, Money.multiply(discountAmountDetails.amount, quantity));
            }

            DBOrderDiscount orderDiscount = getOrderDiscount(order, item, discountAmountDetails);
            orderDiscount.amount = discountAmountDetails.amount;
            return orderDiscount;
        }

        /**
         * Each automatic entry gets the default apply order and the AssignedAutomatically type,
         * which getItems uses to tell automatic entries from manual ones.
         */
        protected DBOrderDiscount getOrderDiscount(DBOrder order, DBOrderItem item, DiscountAmountDetails discountAmountDetails) {
            final DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, item, order);
            orderDiscount.applyOrder = DBDiscount.AUTOMATED_DISCOUNT_APPLY_ORDER_DEFAULT;
            orderDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedAutomatically);
            orderDiscount.setAmountDetails(discountAmountDetails);
            return orderDiscount;
        }

        /**
         * Same formulas as calculateAmount but over an explicit quantity and price and without the
         * single-unit rule for measured goods; cost feeds only CostPlus.
         */
        protected DiscountAmountDetails getDiscountAmount(DBOrderItem item, double quantity, double cost, double price) {
            DiscountAmountDetails discountAmountDetails = new DiscountAmountDetails(discount);

            if (discount.getAmountType() == null) {
                return discountAmountDetails;
            }

            final double base = quantity * price;

            switch (discount.getAmountType()) {
                case Percentage:
                    discountAmountDetails.amount = calculatePercentDiscountAmount(discount.amount, base);
                    break;
                case Amount:
                    discountAmountDetails.amount = calculateDiscountAmount(discount.amount, base);
                    break;
                case PriceOverride:
                    discountAmountDetails.amount = calculatePriceOverrideDiscountAmount(discount.amount, quantity, base);
                    break;
                case CostPlus:
                    discountAmountDetails.amount = calculateCostPlusDiscountAmount(discount.amount, cost, quantity, base);
                    break;
                case AmountPerItem:
                    discountAmountDetails.amount = calculateDiscountAmount(discount.amount * quantity, base);
                    break;
                case Custom: {
                    discountAmountDetails = calculateCustomDiscountAmount(discount, item, quantity, base);
                    break;
                }
            }

            return discountAmountDetails;
        }

        /**
         * Splits discount.amount across the given lines by value, quantity times full price, in
         * the map's iteration order. Each line but the last gets its rounded share and the last
         * gets what is left, so the shares add up to the discount. Example: 10 over three equal
         * lines gives 3.33, 3.33 and 3.34.
         */
        protected void distributeProportionally(DBOrder order, Map<DBOrderItem, Double> qualifiedItems) {
            if (qualifiedItems.isEmpty())
                return;

            // Calculate total qualified amount
            double totalQualifiedAmount = 0.0;
            for (Map.Entry<DBOrderItem, Double> entry : qualifiedItems.entrySet()) {
                totalQualifiedAmount = Money.add(totalQualifiedAmount,
                        entry.getValue() * entry.getKey().getFullPrice());
            }

            // Track remaining discount to avoid rounding errors
            double remainingDiscount = discount.amount;
            int processedCount = 0;

            for (Map.Entry<DBOrderItem, Double> entry : qualifiedItems.entrySet()) {
                DBOrderItem item = entry.getKey();
                double quantityToApply = entry.getValue();
                processedCount++;
                double itemShareAmount;
                if (processedCount == qualifiedItems.size()) {
                    // Last item gets remaining discount
                    itemShareAmount = remainingDiscount;
                } else {
                    // Calculate proportional share based on item's value
                    double weight = (item.getFullPrice() * quantityToApply) / totalQualifiedAmount;
                    itemShareAmount = Money.roundToCents(discount.amount * weight);
                    remainingDiscount = Money.subtract(remainingDiscount, itemShareAmount);
                }

                DiscountAmountDetails details = new DiscountAmountDetails(discount);
                // Each share is capped at its own line's value by calculateDiscountAmount.
                details.amount = calculateDiscountAmount(itemShareAmount, item.getFullPrice() * quantityToApply);
                DBOrderDiscount newDiscount = getOrderDiscount(order, item, details);
                newDiscount.setAmountDetails(details);
                newDiscount.amount = details.amount;
                // Each line gets a single entry carrying its share.
                newDiscount.quantity = 1;
                item.setAutomatedOrderDiscount(newDiscount);
            }
        }
    }

    /**
     * Quantity thresholds from automationSettings: minQuantity and maxQuantity bound the counted
     * quantity, null meaning no bound, and with the lowest-price target numberOfItemsToDiscount
     * sets how many units get the discount.
     */
    public static class QuantityBasedAutomationSettings extends AutomationSettingsBase {
        public Integer minQuantity;
        public Integer maxQuantity;
        public Target target;
        public Integer numberOfItemsToDiscount;

        /**
         * optInt reads missing keys as 0, which becomes null for the bounds, and
         * numberOfItemsToDiscount below 1 becomes 1. If the JSON cannot be parsed the bounds are
         * both 1 and the target is AllItems, while the base constructor has already set type None.
         */
        public QuantityBasedAutomationSettings(DBDiscount discount, String json) {
            super(discount, json);

            try {
                JSONObject jsonData = new JSONObject(json);
                this.minQuantity = jsonData.optInt("minQuantity");
                this.maxQuantity = jsonData.optInt("maxQuantity");
                this.target = Target.fromValue(jsonData.optInt("target"));
                this.numberOfItemsToDiscount = jsonData.optInt("numberOfItemsToDiscount", 1);
            } catch (JSONException e) {
                this.minQuantity = 1;
                this.maxQuantity = 1;
                this.numberOfItemsToDiscount = 1;
                this.target = Target.AllItems;
            }

            if (this.minQuantity == 0) {
                this.minQuantity = null;
            }
            if (this.maxQuantity == 0) {
                this.maxQuantity = null;
            }
            if (this.numberOfItemsToDiscount <= 0) {
                this.numberOfItemsToDiscount = 1;
            }
        }

        /**
         * After the base gate, applies the discount by conditionCheckMode and records how many
         * times it was applied on the order; returns true when at least one line was handled.
         */
        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision applyDecision) {
            boolean result = super.tryToApplyDiscount(order, applyDecision);
            if (result) {
                result = false;

                int appliedQuantity = 0;
                List<DBOrderItem> affectedItems = getAffectedItems(order);

                DBOrderDiscount newDiscount;
                switch (this.conditionCheckMode) {
                    // Each line is checked alone: lines below minQuantity are skipped and larger
                    // ones are capped at maxQuantity. Example: min 2, max 5 and a line of 7
                    // discount 5 units.
                    case PerLineItem:
                        for (DBOrderItem item : affectedItems) {
                            double productQuantity = item.quantity;
                            if (this.minQuantity != null && !(productQuantity >= this.minQuantity)) {
                                continue;
                            }

                            double quantityToApply;
                            if (this.maxQuantity == null || !(productQuantity > this.maxQuantity)) {
                                quantityToApply = productQuantity;
                            } else {
                                quantityToApply = this.maxQuantity;
                            }

                            // The lowest-price target here uses numberOfItemsToDiscount per line
                            // without sorting lines by price.
                            if (target == Target.ItemsWithLowestPrice) {
                                quantityToApply = this.numberOfItemsToDiscount;
                            }

                            newDiscount = getOrderDiscount(order, item, quantityToApply, item.getFullPrice(), true);
                            // Counts discounted lines, not units.
                            appliedQuantity++;
                            newDiscount.quantity = 1;
                            item.setAutomatedOrderDiscount(newDiscount);

                            result = true;
                        }
                        break;
                    // Sums lines of the same productId and applies the thresholds to the sum; the
                    // set makes each product handled once even when it spans several lines.
                    case PerProduct:
                        HashSet<Integer> set = new HashSet<>();
                        for (Iterator<DBOrderItem> itemsIterator = affectedItems.iterator(); itemsIterator.hasNext(); ) {
                            final DBOrderItem item = itemsIterator.next();

                            if (!set.contains(item.productId)) {
                                set.add(item.productId);
                                List<DBOrderItem> sameProductItems = ListHelper.filter(affectedItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                    @Override
                                    public Boolean getItem(DBOrderItem dbOrderItem) {
                                        return item.productId.equals(dbOrderItem.productId);
                                    }
                                });
                                double productQuantity = ListHelper.sumDouble(sameProductItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                    @Override
                                    public Double getItem(DBOrderItem dbOrderItem) {
                                        return dbOrderItem.quantity;
                                    }
                                });

                                if (this.minQuantity != null && !(productQuantity >= this.minQuantity)) {
                                    continue;
                                }

                                double maxProductQuantity;
                                if (this.maxQuantity == null || !(productQuantity > this.maxQuantity)) {
                                    maxProductQuantity = productQuantity;
                                } else {
                                    maxProductQuantity = this.maxQuantity;
                                }

                                double usedQuantity = 0;
                                double usedDiscountedQuantity = 0;
                                appliedQuantity++;
                                // Two budgets run over the product's lines: counted units up to
                                // maxProductQuantity, and discounted units up to
                                // maxQuantityToApply, which the lowest-price target lowers to
                                // numberOfItemsToDiscount.
                                double maxQuantityToApply = maxProductQuantity;
                                if (target == Target.ItemsWithLowestPrice) {
                                    maxQuantityToApply = this.numberOfItemsToDiscount;
                                }

                                Map<DBOrderItem, Double> itemsForDiscountDistribution = new LinkedHashMap<>();
                                for (DBOrderItem sameItem : sameProductItems) {
                                    double affectedQuantity = sameItem.quantity;
                                    // Example: max 4 over lines of 3 and 3 gives 3 units from the
                                    // first line and 1 from the second; the loop stops once the
                                    // budget is spent.
                                    if (usedQuantity + affectedQuantity > maxProductQuantity) {
                                        affectedQuantity = maxProductQuantity - usedQuantity;
                                    }

                                    if (affectedQuantity == 0) {
                                        break;
                                    }

                                    double quantityToApply = sameItem.quantity;
                                    if (usedDiscountedQuantity + quantityToApply > maxQuantityToApply) {
                                        quantityToApply = maxQuantityToApply - usedDiscountedQuantity;
                                    }

                                    newDiscount = null;
                                    // Lines inside the counted budget but past the discounted one
                                    // get a zero-amount entry, marking them as used by this
                                    // discount.
                                    if (quantityToApply == 0) {
                                        // Discount entry without an amount
                                        DiscountAmountDetails discountAmountDetails =
                                                new DiscountAmountDetails(discount);
                                        newDiscount = getOrderDiscount(order, sameItem, discountAmountDetails);
                                    } else {
                                        if (!requiresDiscountDistribution) {
                                            newDiscount = getOrderDiscount(order, sameItem, quantityToApply, sameItem.getFullPrice(), true);
                                            newDiscount.quantity = 1;
                                        }
                                        usedDiscountedQuantity += quantityToApply;
                                    }

                                    // With distribution, lines are gathered and the product's
                                    // amount split after the loop; otherwise each line's own entry
                                    // is stored.
                                    if (requiresDiscountDistribution && quantityToApply > 0) {
                                        itemsForDiscountDistribution.put(sameItem, quantityToApply);
                                    } else if (newDiscount != null) {
                                        sameItem.setAutomatedOrderDiscount(newDiscount);
                                    }
                                    usedQuantity += affectedQuantity;

                                    result = true;
                                }

                                if (requiresDiscountDistribution) {
                                    distributeProportionally(order, itemsForDiscountDistribution);
                                }
                            }
                        }
                        break;
                    // One condition over all affected lines together: a total below minQuantity
                    // ends the case with nothing applied, and otherwise the discount counts as
                    // applied once.
                    case Aggregated:
                        double itemsCount = ListHelper.sumDouble(affectedItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                            @Override
                            public Double getItem(DBOrderItem dbOrderItem) {
                                return dbOrderItem.quantity;
                            }
                        });

                        if (this.minQuantity != null && !(itemsCount >= this.minQuantity)) {
                            break;
                        }

                        double usedQuantity = 0;
                        double usedDiscountedQuantity = 0;
                        appliedQuantity++;
                        // The lowest-price target caps discounted units at numberOfItemsToDiscount
                        // and sorts lines by price ascending first. Example: one item targeted,
                        // three single lines priced 5, 3 and 8 with min 3: the 3 line is
                        // discounted and the others get zero-amount entries.
                        Integer maxQuantityToApply = this.maxQuantity;
                        if (target == Target.ItemsWithLowestPrice) {
                            maxQuantityToApply = this.numberOfItemsToDiscount;

                            ListHelper.orderBy(affectedItems, new ListHelper.ItemCompareDelegate<DBOrderItem>() {
                                @Override
                                public Integer compare(DBOrderItem left, DBOrderItem right) {
                                    return (int) Math.signum(left.getPrice() - right.getPrice());
                                }
                            });
                        }

                        Map<DBOrderItem, Double> itemsForDiscountDistribution = new LinkedHashMap<>();
                        for (DBOrderItem item : affectedItems) {
                            double affectedQuantity = item.quantity;
                            // A null maxQuantity leaves every line fully counted.
                            if (this.maxQuantity != null && usedQuantity + affectedQuantity > this.maxQuantity) {
                                affectedQuantity = this.maxQuantity - usedQuantity;
                            }

                            if (affectedQuantity == 0) {
                                break;
                            }

                            double quantityToApply = item.quantity;
                            if (maxQuantityToApply != null && usedDiscountedQuantity + quantityToApply > maxQuantityToApply) {
                                quantityToApply = maxQuantityToApply - usedDiscountedQuantity;
                            }

                            newDiscount = null;
                            if (quantityToApply == 0) {
                                // Discount entry without an amount
                                DiscountAmountDetails discountAmountDetails =
                                        new DiscountAmountDetails(discount);
                                newDiscount = getOrderDiscount(order, item, discountAmountDetails);
                            } else {
                                if (!requiresDiscountDistribution) {
                                    newDiscount = getOrderDiscount(order, item, quantityToApply, item.getFullPrice(), true);
                                    newDiscount.quantity = 1;
                                }
                                usedDiscountedQuantity += quantityToApply;
                            }

                            if (requiresDiscountDistribution && quantityToApply > 0) {
                                itemsForDiscountDistribution.put(item, quantityToApply);
                            } else if (newDiscount != null) {
                                item.setAutomatedOrderDiscount(newDiscount);
                            }
                            usedQuantity += affectedQuantity;

                            result = true;
                        }

                        if (requiresDiscountDistribution) {
                            distributeProportionally(order, itemsForDiscountDistribution);
                        }
                        break;
                }

                // Records the count on the order for this discount.
                if (appliedQuantity > 0) {
                    order.setAutoDiscountQuantity(discount, appliedQuantity);
                }
            }

            return result;
        }
    }

    /**
     * Bundle rules from automationSettings: quantity is the bundle size, usageQuantity the most
     * bundles allowed with null for no limit, and numberOfItemsToDiscount the units discounted per
     * bundle for the lowest-price target and the target units in source-and-target mode.
     */
    public static class SmartBundleAutomationSettings extends AutomationSettingsBase {
        public Integer quantity;
        public Integer usageQuantity;
        public Target target;
        public boolean splitBySourceAndTarget;
        public Integer numberOfItemsToDiscount;

        /**
         * Bundle size 0 becomes 1, a non-positive usage becomes no limit and a non-positive item
         * count becomes 1. After a JSON error usageQuantity is null and the base type None stops
         * the discount anyway.
         */
        public SmartBundleAutomationSettings(DBDiscount discount, String json) {
            super(discount, json);

            try {
                JSONObject jsonData = new JSONObject(json);
                this.quantity = jsonData.optInt("quantity");
                this.numberOfItemsToDiscount = jsonData.optInt("numberOfItemsToDiscount", 1);
                this.usageQuantity = jsonData.optInt("usageQuantity");
                this.target = Target.fromValue(jsonData.optInt("target"));
                this.splitBySourceAndTarget = jsonData.optBoolean("splitBySourceAndTarget");
            } catch (JSONException e) {
                this.quantity = 1;
                this.numberOfItemsToDiscount = 1;
                this.usageQuantity = null;
                this.target = Target.AllItems;
            }
            
            if (this.quantity == 0) {
                this.quantity = 1;
            }
            if (this.usageQuantity != null && this.usageQuantity <= 0) {
                this.usageQuantity = null;
            }
            if (this.numberOfItemsToDiscount <= 0) {
                this.numberOfItemsToDiscount = 1;
            }
        }

        /**
         * Splits affected lines by the bundle role on the rows that getAffectedItems stored, so it
         * must run after that call on the same instance; Subtotal discounts keep every line with a
         * product, and lines without a product are dropped.
         */
        protected List<DBOrderItem> filterItemsByRole(List<DBOrderItem> orderItems, ItemRole itemRole) {
            List<DBOrderItem> result = new ArrayList<>();
            DBProductService productService;

            for (DBOrderItem orderItem : orderItems) {
                productService = orderItem.getProductService();

                if (productService == null) {
                    continue;
                }

                switch (discount.getType()) {
                    case Subtotal: {
                        result.add(orderItem);
                        break;
                    }
                    case SKU: {
                        DBDiscountAppliedToProductService appliedProduct = appliedProductsMap.get(productService.id);
                        if (appliedProduct != null && appliedProduct.getItemRole() == itemRole) {
                            result.add(orderItem);
                        }
                        break;
                    }
                    case Category: {
                        // Looked up by the product's category id, matching how getAffectedItems
                        // keyed the map.
                        DBDiscountAppliedToCategories appliedCategory = appliedCategoriesMap.get(productService.categoryId);
                        if (appliedCategory != null && appliedCategory.getItemRole() == itemRole) {
                            result.add(orderItem);
                        }

                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Finds complete bundles by conditionCheckMode, capped by the usage limit, discounts the
         * bundle units and marks the rest of each bundle with zero-amount entries where the mode
         * needs it, then records the bundle count on the order.
         */
        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision applyDecision) {
            boolean result = super.tryToApplyDiscount(order, applyDecision);
            if (result) {
                result = false;

                List<DBOrderItem> affectedItems = getAffectedItems(order);
                Integer currentUsageQuantity = this.usageQuantity;
                // With restrictByBaseDiscount, the number of applied base discounts becomes the
                // usage limit, one bundle per base discount; none applied gives a limit of 0.
                if (this.restrictByBaseDiscount && !this.baseDiscounts.isEmpty()) {
                    int currentAppliedCount = getBaseDiscountsAppliedCount(order, affectedItems);
                    currentUsageQuantity = currentAppliedCount;
                }
                // Usage limit in units. Example: bundles of 3 with usage 2 allow 6 units; null
                // means unlimited.
                Double maxQuantity = currentUsageQuantity == null ? null : Double.valueOf(this.quantity * currentUsageQuantity);

                double usedQuantity = 0;
                int appliedQuantity = 0;
                DBOrderDiscount newDiscount;

                switch (this.conditionCheckMode) {
                    case PerLineItem:
                        for (Iterator<DBOrderItem> itemsIterator = affectedItems.iterator(); itemsIterator.hasNext(); ) {
                            DBOrderItem item = itemsIterator.next();

                            if (item.quantity >= this.quantity) {
                                // Rounds the line down to whole bundles. Example: bundles of 3 and
                                // a line of 7 give 6 units, 2 bundles.
                                double affectedQuantity = item.quantity - item.quantity % this.quantity;

                                if (maxQuantity != null && usedQuantity + affectedQuantity > maxQuantity) {
                                    affectedQuantity = maxQuantity - usedQuantity;
                                }

                                // A spent usage budget ends the scan; later lines get nothing.
                                if (affectedQuantity == 0) {
                                    break;
                                }

                                int bundlesCount = (int) Math.round(affectedQuantity / this.quantity);
                                double quantityToApply = affectedQuantity;
                                // The lowest-price target discounts numberOfItemsToDiscount units
                                // per bundle of this line, so 1 per bundle gives 2 units for 2
                                // bundles; otherwise every bundled unit is discounted.
                                if (target == Target.ItemsWithLowestPrice) {
                                    quantityToApply = this.numberOfItemsToDiscount * bundlesCount;
                                }

                                newDiscount = getOrderDiscount(order, item, quantityToApply, item.getFullPrice(), true);
                                // The entry's quantity holds bundles, which also add to the
                                // order's applied count.
                                newDiscount.quantity = bundlesCount;
                                appliedQuantity += newDiscount.quantity;
                                item.setAutomatedOrderDiscount(newDiscount);
                                usedQuantity += affectedQuantity;

                                result = true;
                            }
                        }
                        break;
                    // Same as per line but over the summed quantity of each product's lines.
                    case PerProduct:
                        HashSet<Integer> set = new HashSet<>();
                        for (Iterator<DBOrderItem> itemsIterator = affectedItems.iterator(); itemsIterator.hasNext(); ) {
                            final DBOrderItem item = itemsIterator.next();

                            if (!set.contains(item.productId)) {
                                set.add(item.productId);
                                List<DBOrderItem> sameProductItems = ListHelper.filter(affectedItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                    @Override
                                    public Boolean getItem(DBOrderItem dbOrderItem) {
                                        return item.productId.equals(dbOrderItem.productId);
                                    }
                                });
                                double productQuantity = ListHelper.sumDouble(sameProductItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                    @Override
                                    public Double getItem(DBOrderItem dbOrderItem) {
                                        return dbOrderItem.quantity;
                                    }
                                });

                                if (productQuantity >= this.quantity) {
                                    double affectedProductQuantity = productQuantity - (productQuantity % this.quantity);

                                    if (maxQuantity != null && usedQuantity + affectedProductQuantity > maxQuantity) {
                                        affectedProductQuantity = maxQuantity - usedQuantity;
                                    }

                                    // This break leaves the loop over products, so once the usage
                                    // budget is spent no further product is handled.
                                    if (affectedProductQuantity == 0) {
                                        break;
                                    }

                                    double usedItemsQuantity = 0;
                                    int bundlesCount = (int) Math.round(affectedProductQuantity / this.quantity);
                                    appliedQuantity += bundlesCount;

                                    // Discounted units for the product, spread over its lines in
                                    // list order; bundled units past this number get zero-amount
                                    // entries.
                                    double quantityToApply = affectedProductQuantity;
                                    if (target == Target.ItemsWithLowestPrice) {
                                        quantityToApply = this.numberOfItemsToDiscount * bundlesCount;
                                    }

                                    DBOrderItem newItem;

                                    for (Iterator<DBOrderItem> sameItemsIterator = sameProductItems.iterator(); sameItemsIterator.hasNext(); ) {
                                        newItem = sameItemsIterator.next();
                                        double affectedQuantity = newItem.quantity;
                                        // Each line takes its part of the bundled units; lines
                                        // beyond them get no entry.
                                        if (usedItemsQuantity + affectedQuantity > affectedProductQuantity) {
                                            affectedQuantity = affectedProductQuantity - usedItemsQuantity;
                                        }

                                        if (affectedQuantity != 0) {
                                            double quantityToApplyPerProduct = newItem.quantity;
                                            if (usedItemsQuantity + quantityToApplyPerProduct > quantityToApply) {
                                                quantityToApplyPerProduct = quantityToApply - usedItemsQuantity;
                                            }

                                            newDiscount = null;
                                            if (quantityToApplyPerProduct == 0) {
                                                // Discount entry without an amount
                                                newDiscount = getOrderDiscount(order, newItem, new DiscountAmountDetails(discount));
                                            } else {
                                                newDiscount = getOrderDiscount(order, newItem, quantityToApplyPerProduct, newItem.getFullPrice(), true);
                                                // The entry's quantity is the bundles touched on
                                                // this line, rounded up.
                                                newDiscount.quantity = (int) Math.ceil(quantityToApplyPerProduct / this.quantity);
                                            }

                                            newItem.setAutomatedOrderDiscount(newDiscount);
                                            usedItemsQuantity += affectedQuantity;

                                            result = true;
                                        }
                                    }

                                    usedQuantity += affectedProductQuantity;
                                }
                            }
                        }
                        break;
                    case Aggregated:
                        if (!this.splitBySourceAndTarget) {
                            // All products combined
                            double itemsCount = ListHelper.sumDouble(affectedItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem dbOrderItem) {
                                    return dbOrderItem.quantity;
                                }
                            });

                            // Whole bundles from all affected lines, capped by the usage limit in
                            // units. Example: bundles of 3 and 7 units across lines give 6 units
                            // and 2 bundles.
                            if (itemsCount >= this.quantity) {
                                double affectedAggregatedQuantity = itemsCount - (itemsCount % this.quantity);

                                if (maxQuantity != null && affectedAggregatedQuantity > maxQuantity) {
                                    affectedAggregatedQuantity = maxQuantity;
                                }

                                appliedQuantity += (int) Math.round(affectedAggregatedQuantity / this.quantity);
                                double affectedQuantity;
                                List<DBOrderItem> noDiscountItems = new ArrayList<>();
                                double originalAffectedAggregatedQuantity = affectedAggregatedQuantity;
                                double usedLowPriceQuantity = 0;
                                // For the lowest-price target, discounted units become
                                // numberOfItemsToDiscount per bundle, and lines are taken cheapest
                                // first until they cover that count; the rest become
                                // noDiscountItems.
                                if (target == Target.ItemsWithLowestPrice) {
                                    affectedAggregatedQuantity = this.numberOfItemsToDiscount * (affectedAggregatedQuantity / this.quantity);
                                    ListHelper.orderBy(affectedItems, new ListHelper.ItemCompareDelegate<DBOrderItem>() {
                                        @Override
                                        public Integer compare(DBOrderItem left, DBOrderItem right) {
                                            return (int) Math.signum(left.getPrice() - right.getPrice());
                                        }
                                    });

                                    int itemIndex = 0;
                                    List<DBOrderItem> adjustedItems = new ArrayList<>();
                                    // usedLowPriceQuantity counts the full quantity of each taken
                                    // line, which the zero-amount pass below treats as bundle
                                    // units already covered.
                                    while (itemIndex < affectedAggregatedQuantity && affectedItems.size() != 0) {
                                        DBOrderItem newItem = affectedItems.get(0);
                                        affectedItems.remove(0);
                                        affectedQuantity = newItem.quantity;
                                        if (itemIndex + affectedQuantity > affectedAggregatedQuantity) {
                                            affectedQuantity = affectedAggregatedQuantity - itemIndex;
                                        }

                                        adjustedItems.add(newItem);
                                        itemIndex += affectedQuantity;
                                        usedLowPriceQuantity += newItem.quantity;
                                    }
                                    noDiscountItems = affectedItems;
                                    affectedItems = adjustedItems;
                                }

                                // Discounts the chosen lines up to the discounted unit count; the
                                // entry quantity divides by the bundle size, or by items per
                                // bundle for the lowest-price target, rounded up.
                                for (Iterator<DBOrderItem> itemsIterator = affectedItems.iterator(); itemsIterator.hasNext(); ) {
                                    DBOrderItem item = itemsIterator.next();
                                    affectedQuantity = item.quantity;
                                    if (usedQuantity + affectedQuantity > affectedAggregatedQuantity) {
                                        affectedQuantity = affectedAggregatedQuantity - usedQuantity;
                                    }

                                    if (affectedQuantity == 0) {
                                        break;
                                    }

                                    newDiscount = getOrderDiscount(order, item, affectedQuantity, item.getFullPrice(), true);
                                    double quantityForDiscount = this.quantity;
                                    if (target == Target.ItemsWithLowestPrice) {
                                        quantityForDiscount = this.numberOfItemsToDiscount;
                                    }
                                    newDiscount.quantity = (int) Math.ceil(affectedQuantity / quantityForDiscount);
                                    item.setAutomatedOrderDiscount(newDiscount);

                                    usedQuantity += affectedQuantity;

                                    result = true;
                                }

                                // Remaining bundle units are filled from the dearer lines with
                                // zero-amount entries. Example: buy 3 with the cheapest 1
                                // discounted and lines at 10, 6 and 4: the 4 line is discounted
                                // and the 6 and 10 lines get zero-amount entries to complete the
                                // bundle.
                                if (usedLowPriceQuantity < originalAffectedAggregatedQuantity) {
                                    for (DBOrderItem noItem : noDiscountItems) {
                                        affectedQuantity = noItem.quantity;
                                        if (usedLowPriceQuantity + affectedQuantity > originalAffectedAggregatedQuantity) {
                                            affectedQuantity = originalAffectedAggregatedQuantity - usedLowPriceQuantity;
                                        }

                                        if (affectedQuantity == 0) {
                                            break;
                                        }

                                        // Discount entry without an amount
                                        DiscountAmountDetails discountAmountDetails =
                                                new DiscountAmountDetails(discount);
                                        noItem.setAutomatedOrderDiscount(getOrderDiscount(order, noItem, discountAmountDetails));
                                        usedLowPriceQuantity += affectedQuantity;
                                    }
                                }
                            }
                        } else {
                            // Source and Target products tracked separately.
                            // For example, "Buy A Get B" discount: A is source, B is target
                            List<DBOrderItem> sourceItems = filterItemsByRole(affectedItems, ItemRole.Source);
                            List<DBOrderItem> targetItems = filterItemsByRole(affectedItems, ItemRole.Target);

                            if (sourceItems.isEmpty() || targetItems.isEmpty()) {
                                break;
                            }

                            // Per bundle, quantity minus numberOfItemsToDiscount source units are
                            // needed and numberOfItemsToDiscount target units are discounted.
                            // Example: quantity 3 with 1 to discount means buy 2 source units and
                            // get 1 target unit.
                            double sourceQuantity = this.quantity - this.numberOfItemsToDiscount;
                            double targetQuantity = this.numberOfItemsToDiscount;
                            double sourceItemsCount = ListHelper.sumDouble(sourceItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem dbOrderItem) {
                                    return dbOrderItem.quantity;
                                }
                            });
                            double targetItemsCount = ListHelper.sumDouble(targetItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem dbOrderItem) {
                                    return dbOrderItem.quantity;
                                }
                            });

                            // Either side short of one bundle leaves the switch with nothing
                            // applied.
                            if (sourceItemsCount < sourceQuantity || targetItemsCount < targetQuantity) {
                                break;
                            }

                            // Each side is rounded down to whole bundles and capped by the usage
                            // limit, and the smaller bundle count wins. Example: 5 source and 2
                            // target units with 2 plus 1 per bundle give 2 and 2 bundles, so 4
                            // source and 2 target units are used.
                            double affectedAggregatedQuantity = sourceItemsCount - (sourceItemsCount % sourceQuantity);
                            double affectedAggregatedQuantityToDiscount = targetItemsCount - (targetItemsCount % targetQuantity);

                            Double maxQuantitySource = currentUsageQuantity == null ? null : currentUsageQuantity * sourceQuantity;
                            Double maxQuantityTarget = currentUsageQuantity == null ? null : currentUsageQuantity * targetQuantity;

                            if (maxQuantitySource != null && affectedAggregatedQuantity > maxQuantitySource) {
                                affectedAggregatedQuantity = maxQuantitySource;
                            }

                            if (maxQuantityTarget != null && affectedAggregatedQuantityToDiscount > maxQuantityTarget) {
                                affectedAggregatedQuantityToDiscount = maxQuantityTarget;
                            }

                            int bundlesCountSource = (int) Math.round(affectedAggregatedQuantity / sourceQuantity);
                            int bundlesCountTarget = (int) Math.round(affectedAggregatedQuantityToDiscount / targetQuantity);
                            int bundlesCount = Math.min(bundlesCountSource, bundlesCountTarget);

                            double bundledSourceQuantity = bundlesCount * sourceQuantity;
                            affectedAggregatedQuantityToDiscount = bundlesCount * targetQuantity;
                            appliedQuantity += bundlesCount;

                            // Target lines are discounted cheapest first.
                            ListHelper.orderBy(targetItems, new ListHelper.ItemCompareDelegate<DBOrderItem>() {
                                @Override
                                public Integer compare(DBOrderItem left, DBOrderItem right) {
                                    return (int) Math.signum(left.getPrice() - right.getPrice());
                                }
                            });

                            for (Iterator<DBOrderItem> itemsIterator = targetItems.iterator(); itemsIterator.hasNext(); ) {
                                DBOrderItem item = itemsIterator.next();
                                double affectedQuantityToDiscount = item.quantity;
                                if (usedQuantity + affectedQuantityToDiscount > affectedAggregatedQuantityToDiscount) {
                                    affectedQuantityToDiscount = affectedAggregatedQuantityToDiscount - usedQuantity;
                                }

                                if (affectedQuantityToDiscount == 0) {
                                    break;
                                }

                                newDiscount = getOrderDiscount(order, item, affectedQuantityToDiscount, item.getFullPrice(), true);
                                newDiscount.quantity = (int) Math.ceil(affectedQuantityToDiscount / targetQuantity);
                                item.setAutomatedOrderDiscount(newDiscount);

                                usedQuantity += affectedQuantityToDiscount;

                                result = true;
                            }

                            // Source units in the matched bundles get zero-amount entries in list
                            // order, marking them as used by this discount.
                            double usedSourceQuantity = 0;
                            for (Iterator<DBOrderItem> itemsIterator = sourceItems.iterator(); itemsIterator.hasNext(); ) {
                                DBOrderItem item = itemsIterator.next();
                                double affectedQuantity = item.quantity;
                                if (usedSourceQuantity + affectedQuantity > bundledSourceQuantity) {
                                    affectedQuantity = bundledSourceQuantity - usedSourceQuantity;
                                }

                                if (affectedQuantity == 0) {
                                    break;
                                }

                                // Discount entry without an amount
                                DiscountAmountDetails discountAmountDetails =
                                        new DiscountAmountDetails(discount);
                                item.setAutomatedOrderDiscount(getOrderDiscount(order, item, discountAmountDetails));
                                usedSourceQuantity += affectedQuantity;
                            }
                        }
                        break;
                }

                if (appliedQuantity > 0) {
                    order.setAutoDiscountQuantity(discount, appliedQuantity);
                }
            }

            return result;
        }
    }

    /**
     * Per-category requirements: a bundle needs each mapped category's quantity in the cart,
     * usageQuantity caps bundles, and appliesTo decides whether a flat amount is spread over the
     * group.
     */
    public static class XPerCategoryAutomationSettings extends AutomationSettingsBase {
        public Integer usageQuantity;
        public AppliesTo appliesTo;

        /**
         * A missing or non-positive usage means no cap; after a JSON error appliesTo is
         * IndividualItems, while the base type None already stops the discount.
         */
        public XPerCategoryAutomationSettings(DBDiscount discount, String json) {
            super(discount, json);

            try {
                JSONObject jsonData = new JSONObject(json);
                this.appliesTo = AppliesTo.fromValue(jsonData.optInt("appliesTo"));
                this.usageQuantity = jsonData.optInt("usageQuantity");
            } catch (JSONException e) {
                this.appliesTo = AppliesTo.IndividualItems;
                this.usageQuantity = null;
            }

            if (this.usageQuantity != null && this.usageQuantity <= 0) {
                this.usageQuantity = null;
            }
        }

        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision applyDecision) {
            boolean result = super.tryToApplyDiscount(order, applyDecision);
            if (result) {
                result = false;

                final List<DBOrderItem> affectedItems = getAffectedItems(order);
                final List<Integer> categoriesCount = new ArrayList<>();
                final List<DBDiscountAppliedToCategories> discountCategories = discount.getAppliedCategories();
                int bundlesCount = Integer.MAX_VALUE;
                SparseArray<Double> categoryQuantities = new SparseArray<>();

                // For each mapped category a null quantity requires 1 unit, and measurable
                // products count as 1 per line. Bundles are the smallest floor(count / required)
                // over categories. Example: shirts need 2 and hats 1; 5 shirts and 1 hat give
                // min(2, 1) = 1 bundle.
                for (final DBDiscountAppliedToCategories discountCategory : discountCategories) {
                    double currentTargetQuantity = discountCategory.quantity == null ? 1D : discountCategory.quantity;
                    categoryQuantities.put(discountCategory.categoryId, currentTargetQuantity);

                    double categoryItemsCount = ListHelper.sumDouble(affectedItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                        @Override
                        public Double getItem(DBOrderItem item) {
                            DBProductService product = item.getProductService();
                            return product != null && isCategoryApplicable(product.getCategory(), discountCategory) ?
                                    product.isMeasurable() ? 1D : item.quantity : 0D;
                        }
                    });

                    if (categoryItemsCount >= currentTargetQuantity) {
                        int currentBundlesCount = (int) Math.floor(categoryItemsCount / currentTargetQuantity);

                        if (currentBundlesCount < bundlesCount) {
                            bundlesCount = currentBundlesCount;
                        }
                        categoriesCount.add(discountCategory.categoryId);
                    }
                }

                // A category short of its requirement fails the whole discount, with no entries
                // made.
                if (categoriesCount.size() != discountCategories.size()) {
                    return false;
                }

                // The usage limit lowers the bundle count but does not raise it.
                if (this.usageQuantity != null && this.usageQuantity < bundlesCount) {
                    bundlesCount = this.usageQuantity;
                }

                int appliedQuantity = bundlesCount;
                SparseArray<Double> usedQuantity = new SparseArray<>();
                DBOrderItem item;
                double affectedQuantity;

                applyDiscount:
                {
                    if (discount.getAmountType() == AmountType.Amount) {
                        // Flat amount spread over the group: the first pass totals the value of
                        // the units used by the bundles, and the second hands each line a share
                        // proportional to its value.
                        if (this.appliesTo != AppliesTo.IndividualItems) {
                            double maxAmount = 0;

                            for (Iterator<DBOrderItem> itemsIterator = affectedItems.iterator(); itemsIterator.hasNext(); ) {
                                item = itemsIterator.next();
                                DBProductService product = item.getProductService();

                                if (product == null) {
                                    continue;
                                }

                                DBDiscountAppliedToCategories discountCategory =
                                        discount.getApplicableDiscountCategory(product.getCategory());

                                if (discountCategory == null) {
                                    continue;
                                }

                                if (usedQuantity.indexOfKey(discountCategory.categoryId) < 0) {
                                    usedQuantity.put(discountCategory.categoryId, 0D);
                                }

                                affectedQuantity = product.isMeasurable() ? 1 : item.quantity;
                                double currentPrice = item.getFullPrice();

                                double categoryUsedQuantity = usedQuantity.get(discountCategory.categoryId);
                                Double currentTargetQuantity = categoryQuantities.get(discountCategory.categoryId);

                                if (currentTargetQuantity == null) {
                                    continue;
                                }

                                // Per category, the required quantity times bundles bounds the
                                // units used; extra units in the cart are ignored.
                                double quantityToApply = currentTargetQuantity * appliedQuantity;
                                if (categoryUsedQuantity >= quantityToApply) {
                                    continue;
                                }

                                if (categoryUsedQuantity + affectedQuantity > quantityToApply) {
                                    affectedQuantity = quantityToApply - categoryUsedQuantity;
                                }

                                double currentAmount = Money.multiply(currentPrice, affectedQuantity);

                                maxAmount = Money.add(maxAmount, currentAmount);
                                categoryUsedQuantity += affectedQuantity;
                                usedQuantity.put(discountCategory.categoryId, categoryUsedQuantity);
                            }

                            SparseArray<Double> usedQuantityForDiscount = new SparseArray<>();

                            double usedDiscount = 0;
                            DBOrderItem lastUsedItem = null;
                            DBOrderDiscount newDiscount;
                            DBOrderDiscount lastItemDiscount = null;
                            // The total reduction is the amount per bundle times bundles, capped
                            // at the value found. Example: 10 off, 1 bundle and lines worth 30 and
                            // 20 give maxAmount 50, so the lines get 6 and 4.
                            double applicableDiscountAmount = Math.min(discount.amount * appliedQuantity, maxAmount);

                            for (Iterator<DBOrderItem> itemsIterator = affectedItems.iterator(); itemsIterator.hasNext(); ) {
                                item = itemsIterator.next();
                                DBProductService product = item.getProductService();

                                if (product == null) {
                                    continue;
                                }

                                DBDiscountAppliedToCategories discountCategory =
                                        discount.getApplicableDiscountCategory(product.getCategory());

                                if (discountCategory == null) {
                                    continue;
                                }

                                // A fresh tracker, since usedQuantity already holds the first
                                // pass's totals.
                                if (usedQuantityForDiscount.indexOfKey(discountCategory.categoryId) < 0) {
                                    usedQuantityForDiscount.put(discountCategory.categoryId, 0D);
                                }

                                affectedQuantity = product.isMeasurable() ? 1 : item.quantity;

                                double categoryUsedQuantity = usedQuantityForDiscount.get(discountCategory.categoryId);
                                Double currentTargetQuantity = categoryQuantities.get(discountCategory.categoryId);

                                if (currentTargetQuantity == null) {
                                    continue;
                                }

                                double quantityToApply = currentTargetQuantity * appliedQuantity;
                                if (categoryUsedQuantity >= quantityToApply) {
                                    continue;
                                }

                                if (categoryUsedQuantity + affectedQuantity > quantityToApply) {
                                    affectedQuantity = quantityToApply - categoryUsedQuantity;
                                }

                                // appliesPerItem false keeps getOrderDiscount from multiplying the
                                // flat amount; the amount is replaced below.
                                newDiscount = getOrderDiscount(order, item, affectedQuantity, item.getFullPrice(), false);

                                newDiscount.quantity = (int) Math.ceil(affectedQuantity / currentTargetQuantity);

                                double subTotalTodiscount = Money.multiply(item.getFullPrice(), affectedQuantity);
                                // The share is the line value times applicable over maxAmount; a
                                // zero maxAmount gives 0.
                                double discountAmount = maxAmount == 0 ? 0 : Money.multiply(subTotalTodiscount, applicableDiscountAmount / maxAmount);
                                newDiscount.amount = discountAmount;
                                usedDiscount = Money.add(usedDiscount, discountAmount);
                                lastUsedItem = item;
                                lastItemDiscount = newDiscount;

                                item.setAutomatedOrderDiscount(newDiscount);

                                categoryUsedQuantity += affectedQuantity;
                                usedQuantityForDiscount.put(discountCategory.categoryId, categoryUsedQuantity);

                                result = true;
                            }

                            // Fix rounding errors
                            if (applicableDiscountAmount != usedDiscount && lastUsedItem != null) {
                                // Rounding leftovers go to the last discounted line so the shares
                                // add up to applicableDiscountAmount.
                                double difference = Money.subtract(applicableDiscountAmount, usedDiscount);
                                if (difference != 0.0) {
                                    lastItemDiscount.amount = Money.add(lastItemDiscount.amount, difference);
                                    lastUsedItem.setAutomatedOrderDiscount(lastItemDiscount);
                                }
                            }

                            // Leaves the labelled block so the per-item pass below does not run as
                            // well.
                            break applyDiscount;
                        }
                    }

                    DBOrderDiscount newDiscount;
                    // Every other case discounts each matched line on its own within the
                    // per-category unit cap, with flat amounts repeated per unit through
                    // appliesPerItem.
                    for (Iterator<DBOrderItem> itemsIterator = affectedItems.iterator(); itemsIterator.hasNext(); ) {
                        item = itemsIterator.next();
                        DBProductService product = item.getProductService();

                        if (product == null) {
                            continue;
                        }

                        DBDiscountAppliedToCategories discountCategory =
                                discount.getApplicableDiscountCategory(product.getCategory());

                        if (discountCategory == null) {
                            continue;
                        }

                        if (usedQuantity.indexOfKey(discountCategory.categoryId) < 0) {
                            usedQuantity.put(discountCategory.categoryId, 0D);
                        }

                        affectedQuantity = product.isMeasurable() ? 1 : item.quantity;

                        double categoryUsedQuantity = usedQuantity.get(discountCategory.categoryId);
                        Double currentTargetQuantity = categoryQuantities.get(discountCategory.categoryId);

                        if (currentTargetQuantity == null) {
                            continue;
                        }

                        double quantityToApply = currentTargetQuantity * appliedQuantity;
                        if (categoryUsedQuantity >= quantityToApply) {
                            continue;
                        }

                        if (categoryUsedQuantity + affectedQuantity > quantityToApply) {
                            affectedQuantity = quantityToApply - categoryUsedQuantity;
                        }

                        newDiscount = getOrderDiscount(order, item, affectedQuantity, item.getFullPrice(), true);

                        newDiscount.quantity = (int) Math.ceil(affectedQuantity / currentTargetQuantity);

                        item.setAutomatedOrderDiscount(newDiscount);

                        categoryUsedQuantity += affectedQuantity;
                        usedQuantity.put(discountCategory.categoryId, categoryUsedQuantity);

                        result = true;
                    }
                }

                // appliedQuantity is the bundle count here, so the order records bundles rather
                // than lines.
                if (appliedQuantity > 0) {
                    order.setAutoDiscountQuantity(discount, appliedQuantity);
                }
            }

            return result;
        }
    }

    /**
     * Buy-N rules tied to a customer's purchase history: quantity is units per bundle,
     * usageQuantity the bundle limit, numberOfItemsToDiscount the units discounted per bundle, and
     * processingType whether history is pooled or per SKU.
     */
    public static class ProductBundleAutomationSettings extends AutomationSettingsBase {
        public Integer quantity;
        public Integer usageQuantity;
        public Integer numberOfItemsToDiscount;
        public ProcessingType processingType;
        public boolean enableProgressTracking;

        public ProductBundleAutomationSettings(DBDiscount discount, String json) {
            super(discount, json);

            try {
                JSONObject jsonData = new JSONObject(json);
                this.quantity = jsonData.optInt("quantity");
                this.usageQuantity = jsonData.optInt("usageQuantity");
                // A missing numberOfItemsToDiscount defaults to quantity as read, and if that is 0
                // it is later set to the corrected quantity, so by default every unit of a bundle
                // is discounted.
                this.numberOfItemsToDiscount = jsonData.optInt("numberOfItemsToDiscount", this.quantity);
                this.processingType = ProcessingType.fromValue(jsonData.optInt("processingType"));
                this.enableProgressTracking = jsonData.optBoolean("enableProgressTracking");
            } catch (JSONException e) {
                this.quantity = 1;
                this.usageQuantity = null;
                this.numberOfItemsToDiscount = 1;
                this.processingType = ProcessingType.AllAffectedProducts;
                this.enableProgressTracking = false;
            }

            if (this.quantity == 0) {
                this.quantity = 1;
            }
            if (this.usageQuantity != null && this.usageQuantity <= 0) {
                this.usageQuantity = null;
            }
            if (this.numberOfItemsToDiscount == 0) {
                this.numberOfItemsToDiscount = this.quantity;
            }
        }

        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision applyDecision) {
            boolean result = super.tryToApplyDiscount(order, applyDecision);

            DBCustomer customer = order.getCustomer();
            // A customer and at least one product mapping are needed besides the base gate.
            result &= customer != null;
            result &= discount.getAppliedProducts().size() > 0;

            if (result) {
                int appliedQuantity = 0;
                // History comes from the static sales cache for this customer and coupon code; a
                // customer without an id or without cached history starts from nothing.
                Map<String, Map<String, Double>> discountsSales = customer.id == null ? null : mCachedSales.get(customer.id);
                if (discountsSales == null) {
                    discountsSales = new HashMap<>();
                }

                Map<String, Double> skuSales = discountsSales.get(discount.couponCode);
                if (skuSales == null) {
                    skuSales = new HashMap<>();
                }

                final List<DBOrderItem> affectedItems = getAffectedItems(order);
                // Usage limit in units; null for no limit.
                Double maxQuantity = this.usageQuantity != null ? Double.valueOf(this.quantity * this.usageQuantity) : null;

                double totalQuantity = 0;
                double usedQuantity = 0;
                int productQuantity;
                // Pooled mode counts the customer's past units across SKUs: usedQuantity totals
                // whole bundles per SKU and totalQuantity all units. Example: bundles of 5 with
                // history 7 and 4 give used 5 and total 11. The discount goes on only while used
                // is below the limit.
                if (this.processingType == ProcessingType.AllAffectedProducts) {
                    int productUsedQuantity;

                    for (String productSku : skuSales.keySet()) {
                        productQuantity = 0;
                        if (skuSales.containsKey(productSku)) {
                            Double skuDiscountSales = skuSales.get(productSku);
                            productQuantity = skuDiscountSales == null ? 0 : (int) skuDiscountSales.doubleValue();
                        }

                        productUsedQuantity = productQuantity - productQuantity % this.quantity;
                        totalQuantity += productQuantity;
                        usedQuantity += productUsedQuantity;
                    }

                    result = maxQuantity == null || usedQuantity < maxQuantity;
                }

                if (result) {
                    // Only PerProduct mode creates entries here.
                    if (this.conditionCheckMode == AutomationConditionCheckMode.PerProduct) {
                        result = false;
                        HashSet<Integer> set = new HashSet<>();
                        int extraQuantity = 0;

                        for (Iterator<DBOrderItem> itemsIterator = affectedItems.iterator(); itemsIterator.hasNext(); ) {
                            final DBOrderItem item = itemsIterator.next();

                            if (set.contains(item.productId)) {
                                continue;
                            }

                            // Per-SKU mode reads this product's history by the line's SKU, keeps
                            // the units left over from past bundles as extraQuantity, and skips
                            // products already at the limit.
                            if (this.processingType == ProcessingType.IndividualProducts) {
                                set.add(item.productId);

                                productQuantity = 0;
                                if (skuSales.containsKey(item.sku)) {
                                    Double skuDiscountSales = skuSales.get(item.sku);
                                    productQuantity = skuDiscountSales == null ? 0 : (int) skuDiscountSales.doubleValue();
                                }

                                usedQuantity = productQuantity - productQuantity % this.quantity;
                                totalQuantity = productQuantity;
                                extraQuantity = productQuantity % this.quantity;

                                if (maxQuantity != null && usedQuantity >= maxQuantity) {
                                    continue;
                                }
                            } else {
                                // Pooled mode carries over the leftover of all past units.
                                // Example: total 11 with bundles of 5 leaves 1.
                                extraQuantity = (int) totalQuantity % this.quantity;
                            }

                            // In pooled mode every affected line joins, and the loop ends after
                            // the first product.
                            List<DBOrderItem> sameProductItems = ListHelper.filter(affectedItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderItem dbOrderItem) {
                                    return processingType == ProcessingType.AllAffectedProducts || item.productId.equals(dbOrderItem.productId);
                                }
                            });
                            double sameItemsQuantity = ListHelper.sumDouble(sameProductItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                                @Override
                                public Double getItem(DBOrderItem dbOrderItem) {
                                    return dbOrderItem.quantity;
                                }
                            });

                            if (sameItemsQuantity + extraQuantity >= this.quantity) {
                                // Units in this order that complete bundles together with the
                                // carried-over units. Example: bundles of 5, carry 3 and 4 in the
                                // cart give 7, so 5 - 3 = 2 units finish one bundle.
                                double affectedProductQuantity =
                                        (sameItemsQuantity + extraQuantity) -
                                                (sameItemsQuantity + extraQuantity) % this.quantity -
                                                extraQuantity;

                                if (maxQuantity != null && usedQuantity + affectedProductQuantity > maxQuantity) {
                                    affectedProductQuantity = maxQuantity - usedQuantity;
                                }

                                if (affectedProductQuantity == 0) {
                                    break;
                                }

                                appliedQuantity += (int) Math.round(affectedProductQuantity / this.quantity);

                                // Bundles touched, rounding any partial bundle up; in the example
                                // 2 units give 1.
                                boolean isExactQuantity = affectedProductQuantity % this.quantity == 0;
                                int quantityToUse = isExactQuantity ?
                                        (int) (affectedProductQuantity / this.quantity) :
                                        (int) (affectedProductQuantity / this.quantity + 1);
                                // Discounted units and the total flat amount both scale with
                                // bundles touched.
                                double discountedQuantity = Math.round((double) this.numberOfItemsToDiscount * quantityToUse);
                                double usedItemsQuantity = 0;
                                double totalDiscountAmount = quantityToUse * discount.amount;
                                double appliedDiscountAmount = 0;

                                for (DBOrderItem sameItem : sameProductItems) {
                                    double affectedQuantity = sameItem.quantity;
                                    if (usedItemsQuantity + affectedQuantity > discountedQuantity) {
                                        affectedQuantity = discountedQuantity - usedItemsQuantity;
                                    }

                                    if (affectedQuantity != 0) {
                                        // The last line in the product's list takes the remainder
                                        // of the flat amount.
                                        boolean isLastItem = sameProductItems.indexOf(sameItem) == sameProductItems.size() - 1;
                                        double fullPrice = sameItem.getFullPrice();

                                        DBOrderDiscount newDiscount = getOrderDiscount(order, sameItem, affectedQuantity, discountedQuantity, totalDiscountAmount, appliedDiscountAmount, fullPrice, isLastItem);
                                        newDiscount.quantity = (int) Math.ceil(affectedQuantity / this.quantity);
                                        appliedDiscountAmount += newDiscount.amount;
                                        // A Store decision moves the amount to reservedAmount and
                                        // zeroes the live amount, so the reduction is held back
                                        // rather than taken; other decisions clear the
                                        // reservation.
                                        if (applyDecision == DBOrder.DiscountApplyDecision.Store) {
                                            newDiscount.reservedAmount = newDiscount.amount;
                                            newDiscount.amount = 0D;
                                        } else {
                                            newDiscount.reservedAmount = 0D;
                                        }
                                        sameItem.setAutomatedOrderDiscount(newDiscount);

                                        usedItemsQuantity += affectedQuantity;

                                        result = true;
                                    }
                                }

                                usedQuantity += discountedQuantity;
                            }

                            if (this.processingType == ProcessingType.AllAffectedProducts) {
                                break;
                            }
                        }
                    }
                }

                if (appliedQuantity > 0) {
                    order.setAutoDiscountQuantity(discount, appliedQuantity);
                }
            }

            return result;
        }

        /**
         * For flat amounts each line gets its unit share of the total, rounded; the last line
         * takes the remainder, and no line exceeds its own value. Example: 10 over 3 discounted
         * units gives 3.33 to a one-unit line.
         */
        protected DBOrderDiscount getOrderDiscount(DBOrder order, DBOrderItem item, double quantity, double totalQuantity, double totalDiscountAmount, double appliedDiscountAmount, double price, boolean isLastItem) {
            DBOrderDiscount orderDiscount = super.getOrderDiscount(order, item, quantity, price, false);

            if (discount.getAmountType() == AmountType.Amount) {
                double discountAmount = Money.roundToCents(quantity / totalQuantity * totalDiscountAmount);
                double total = Money.roundToCents(quantity * price);

                if (isLastItem) {
                    discountAmount = Money.roundToCents(totalDiscountAmount - appliedDiscountAmount);
                }
                if (discountAmount > total) {
                    discountAmount = total;
                }
                orderDiscount.amount = discountAmount;
            }
            return orderDiscount;
        }
    }

    /**
     * Discounts lines bought as subscriptions.
     */
    public static class ProductSubscriptionAutomationSettings extends AutomationSettingsBase {
        public ProductSubscriptionAutomationSettings(DBDiscount discount, String json) {
            super(discount, json);
        }

        @Override
        public boolean tryToApplyDiscount(DBOrder order, DBOrder.DiscountApplyDecision applyDecision) {
            // Each qualifying line gets the discount on its whole quantity, repeated per unit for
            // flat amounts; the applied count is the number of lines.
            if (!super.tryToApplyDiscount(order, applyDecision)) {
                return false;
            }
            int appliedQuantity = 0;
            final List<DBOrderItem> affectedItems = getAffectedItems(order);

            if (affectedItems.isEmpty()) {
                return false;
            }

            for (final DBOrderItem item : affectedItems) {
                final DBOrderDiscount newDiscount = getOrderDiscount(order, item, item.quantity, item.getFullPrice(), true);

                appliedQuantity++;
                item.setAutomatedOrderDiscount(newDiscount);
            }

            if (appliedQuantity > 0) {
                order.setAutoDiscountQuantity(discount, appliedQuantity);
            }

            return true;
        }

        /**
         * Narrows the base selection to lines whose product allows subscriptions and whose chosen
         * option has a period other than None.
         */
        @Override
        protected List<DBOrderItem> getAffectedItems(DBOrder order) {
            final List<DBOrderItem> baseAffectedItems = super.getAffectedItems(order);
            if (baseAffectedItems.isEmpty()) {
                return baseAffectedItems;
            }

            final List<DBOrderItem> affectedItems = new ArrayList<>();
            DBProductService productService;
            DBProductService.SubscriptionOption subscriptionOption;
            for (DBOrderItem orderItem : baseAffectedItems) {
                productService = orderItem.getProductService();
                if (productService == null || !productService.enableSubscription) {
                    continue;
                }

                subscriptionOption = orderItem.getSubscriptionOption();
                if (subscriptionOption == null || subscriptionOption.getPeriod() == DBProductService.MembershipFrequencyType.None) {
                    continue;
                }

                affectedItems.add(orderItem);
            }

            return affectedItems;
        }
    }
}
