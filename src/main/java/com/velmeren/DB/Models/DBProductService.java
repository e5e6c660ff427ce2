/*
 * Maps the product and service table through ActiveAndroid and resolves what a single catalog
 * entry is worth and how it must be sold. The effective price comes from whichever override object
 * is attached: a matrix combination, then a menu product, then the row's own price. Kit components
 * get their share of the kit price through getKitProducts. Raw SQL search queries return
 * lightweight SearchItem rows, and createFromSearchItem turns one back into a full entity with its
 * combination attached. Per-instance caches are reset on save. The two static per-id caches
 * persist across all instances until clearRequiredAttributes or clearRequiredModifiers is called.
 * Nested enums turn stored integer ids into kit, service, unit, receipt identifier and membership
 * frequency values.
 */
package com.velmeren.DB.Models;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierItemMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Menu.DBMenuRelatedProduct;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Each row is one sellable item, whether a product, a service, a gift card, a kit or a membership.
 * The fields without a Column annotation live only in memory and are filled by the lookup and
 * factory methods below.
 */
@Table(id = "_id", name = "DBProductService")
public class DBProductService extends SyncableEntity implements Serializable {

    public static final String PRODUCT_SYNC_SCENARIO_DID_FINISH = "PRODUCT_SYNC_SCENARIO_DID_FINISH";

    /**
     * Reserved SKU codes. Within this class only MISCELLANEOUS_SKU is compared, by
     * isMiscellaneous, and a match makes requiresSpecialHandling, and with it
     * hasRequiredAttributes and hasRequiredModifiers, return true.
     */
    public static final String MISCELLANEOUS_SKU = "000";
    public static final String GIFT_CARD_SKU = "001";
    public static final String SERVICE_SKU = "002";

    /**
     * Parsed form of subscriptionSettings, or of the company fallback, built lazily by
     * getSubscriptionSettings. It is dropped by reloadSubscriptionSettings, which
     * saveWithoutRelations calls before every save.
     */
    private SubscriptionSettings mSubscriptionSettingsCache;

    /**
     * Static and keyed by product id, so it is shared by every instance and survives across
     * screens. An entry is appended once and never refreshed until clearRequiredAttributes empties
     * the whole cache after attribute data changes.
     */
    private static SparseBooleanArray mRequiredAttributesCache = new SparseBooleanArray();
    /**
     * Holds the required modifier sets computed on the first getRequiredModifiers call for each
     * product id. It keeps the result even if Settings.isAlwaysDisplayDisabledItems changes later,
     * until clearRequiredModifiers is called.
     */
    private static SparseArray<java.util.List<DBMenuModifierSet.ModifierSetItem>> mRequiredModifiersCache = new SparseArray<>();

    @Column(index = true)
    public String name;

    @Column
    public String onlineOrderName;

    @Column(index = true)
    public String tags;

    @Column
    public String specialReceiptText;

    @Column
    public Integer buttonColor;

    @Column
    public Integer displayOrder;

    @Column(index = true)
    public Integer categoryId;

    @Column(index = true)
    public String categoryPath;

    @Column
    public String productDescription;

    @Column
    public String productShortDescription;

    @Column
    public String imageUrl;

    /**
     * adId and itemSource have no Column annotation, so they are never persisted. They travel with
     * this instance only and are reset together by clearItemSourceInfo.
     */
    public Integer adId;
    public Integer itemSource;

    /**
     * Memo for getImageUrl. Once set, later changes to the self-ordering setting do not affect it
     * until saveWithoutRelations clears it.
     */
    private String mImageUrl;

    @Column
    public String ecommerceImageUrl;

    @Column
    public Integer manufacturerId;

    @Column
    public Integer brandId;

    @Column(index = true)
    public String productCode;

    @Column(index = true)
    public String sku;

    @Column
    public String purchasingSku;

    @Column
    public Double cost;

    @Column
    public Double purchasingQty;

    @Column
    public Integer costUnit;

    @Column
    public Double fixedFee;

    @Column
    public Double price;

    /**
     * Precedence is matrix combination, then menu product, then the base column. A combination
     * priced 12 on a product priced 10 returns 12. An attached override is returned even when its
     * own price is null; the base price is not used as a fallback in that case.
     */
    public Double getPrice() {
        if (matrixCombination != null) {
            return matrixCombination.price;
        }

        if (menuProduct != null) {
            return menuProduct.price;
        }

        return price;
    }

    /**
     * Writes the value into at most one override, the combination if present, otherwise the menu
     * product, and always into the base field. With a combination attached, setPrice(5) sets
     * combination price and price to 5 and leaves any menuProduct untouched.
     */
    public void setPrice(Double price) {
        if (matrixCombination != null) {
            matrixCombination.price = price;
        } else if (menuProduct != null) {
            menuProduct.price = price;
        }
        this.price = price;
    }

    /**
     * Transient price supplied at sale time. A non-null value stops canBeGrouped from merging
     * lines and makes a measurable product skip the special handling in requiresSpecialHandling.
     */
    public Double predefinedPrice ;

    @Column
    public Double salePrice;

    @Column
    public Double memberPrice;

    @Column
    public Date saleStartDate;

    @Column
    public Date saleEndDate;

    @Column
    public Double stock;

    @Column
    public Double maxReorderPoint;

    @Column
    public Double reorderPoint;

    @Column
    public boolean trackInventory;

    @Column
    public Integer taxCategoryId;

    @Column
    public Integer rewardPoint;

    @Column
    public Integer maximumSelection;

    @Column
    public Integer maximumItemAllowed;

    @Column
    public Integer serviceTime;

    @Column
    public Integer serviceDiscountId;

    @Column
    public Integer productDiscountId;

    @Column
    public Integer serviceTypeId;

    @Column
    public Integer resourceId;

    @Column
    public String serviceAvailability;

    @Column
    public String serviceAvailabilityFields;

    /**
     * Rows with this flag set are excluded by both search queries through the PS.isNotForSale = 0
     * condition.
     */
    @Column
    public boolean isNotForSale = false;

    @Column
    public boolean isService;

    @Column
    public boolean enablePayingByMembership;

    /**
     * When the SELF_ORDERING_ACTIVE setting is on, getSelfOrderingFilter makes both search queries
     * return only rows with this flag set.
     */
    @Column
    public boolean enableOnlineOrder;

    @Column
    public boolean priceCanBeFree;

    @Column
    public boolean isGiftCard;

    @Column
    public boolean isMatrix;

    @Column
    public boolean isKit;

    @Column
    public boolean isPrepaidPackage;

    @Column
    public boolean kitPricingMode;

    @Column
    public boolean kitMemberPricingMode;

    @Column
    public boolean isShipOnly;

    @Column
    public String availableShippingMethods;

    @Column
    public Integer ageRestriction;

    @Column
    public Date availableStartDate;

    @Column
    public Date availableEndDate;

    @Column
    public boolean isMeal;

    @Column
    public int mealType;

    @Column
    public boolean isImageChanged;

    @Column
    public boolean isPreparationRequired = true;

    @Column
    public boolean allowNegativeInventory = true;

    @Column
    public boolean quickCheckout = true;

    @Column
    public String by;

    @Column
    public String downloadurl;

    @Column
    public boolean isDiscontinued;

    @Column
    public boolean sellOnline;

    @Column
    public boolean isCustomerFavorite;

    /**
     * Consulted by shouldBeSentToKitchen only for restaurant business types; for every other
     * business type items are always sent.
     */
    @Column
    public boolean sendToKitchen = true;

    @Column
    public boolean ebtQualified = false;

    @Column
    public boolean isAffectedByManualDiscounts = true;

    @Column
    public boolean isAffectedByAutomatedDiscounts = true;

    @Column
    public boolean isEligibleForTips = true;
    //#region Classic POS
    @Column
    public Integer companyId;

    @Column
    public boolean enableSubscription;

    /**
     * JSON with keys f (frequencies) and p (period id) that SubscriptionSettings reads. When it is
     * empty, or JsonParser reports an empty JSON object, the company-level settings are used
     * instead.
     */
    @Column
    public String subscriptionSettings;

    @Column
    public boolean enableSerialNumber;

    @Column(index = true)
    public String keywords;

    /**
     * A positive value marks the item as a membership for non-restaurant businesses, which is
     * checked in isMembership. It also switches getProductTypeDescription to the membership text
     * and stops getCompanionProduct from returning a companion.
     */
    @Column
    public Integer rmptProductTypeId;

    @Column
    public Integer rmptDefaultTerm;

    @Column
    public Integer rmptLateFeeWindow;

    @Column
    public boolean rmptIsRecurring;

    @Column
    public boolean rmptChargeInFull;

    @Column
    public boolean rmptAutoRenew;

    @Column
    public boolean rmptAllowBalanceAccumulation;

    @Column
    public Integer rmptPayFrequencyId;

    @Column
    public Integer rmptCustomPayFrequencyValue;

    @Column
    public Double rmptLateFee;

    /**
     * Any positive value makes isMeasurable true. A measurable item cannot be grouped and, when
     * predefinedPrice is null, needs special handling.
     */
    @Column
    public Integer priceUnit;

    @Column
    public Double tareWeight;

    @Column
    public String binNumber;

    @Column
    public boolean qualifiedForInstallment;

    @Column
    public boolean useIngredientCost;

    @Column
    public boolean hstRebateQualified;

    @Column
    public boolean useVendorInfoForFrequentFeeder;

    @Column
    public String qrCodeSettings;

    @Column
    public Integer productKitTypeId;

    @Column
    public Double splitPercentage;

    @Column
    public Integer waiverId;

    @Column
    public String companionProductSku;

    /**
     * A companion is looked up only for non-membership services that name a companion SKU. The
     * combination search runs first, because its sku column exposes a combination's SKU in place
     * of the base SKU when a product has combinations. The plain search then catches base SKUs.
     * Both searches skip deleted and not-for-sale rows and honour the self-ordering filter, and
     * only the first hit is used.
     */
    public DBProductService getCompanionProduct() {
        if (!isService || rmptProductTypeId != null || TextUtils.isEmpty(companionProductSku)) {
            return null;
        }
        List<SearchItem> searchItems = searchProductsWithCombinations("sku = ?", new String[]{companionProductSku});
        if (!searchItems.isEmpty()) {
            return DBProductService.createFromSearchItem(searchItems.get(0));
        }
        //If there is no service with combination
        searchItems = searchProducts("sku = ?", companionProductSku);
        if (!searchItems.isEmpty()) {
            return DBProductService.createFromSearchItem(searchItems.get(0));
        }
        return null;
    }

    //#endregion

    //#region "kit product" fields
    public Double kitQuantity;
    /**
     * kitQuantity, kitPrice and kitMemberPrice are set on each component instance by the parent
     * kit's getKitProducts: the quantity from the kit item and the prices after distributing the
     * kit price. clearKitValues resets them together with kitProductItem.
     */
    public Double kitPrice;
    public Double kitMemberPrice;

    /**
     * Memo for getDisplayName, reset to null by saveWithoutRelations.
     */
    private String mDisplayName;
    /**
     * mHasModifiers and mHasAttributes are tri-state: null means not yet queried. hasAttributes
     * fills them lazily and forces both to false once a matrix combination is attached.
     */
    private Boolean mHasModifiers;
    private Boolean mHasAttributes;

    /**
     * Cached category, reloaded by getCategory whenever categoryId points at a different row.
     */
    private DBCategory mCategory;
    /**
     * Assigned by the parent kit's getKitProducts together with a kit group id that is shared by
     * all components from that call. It supplies the per-kit price, member price and quantity read
     * by getKitPrice and getKitTotal.
     */
    public DBKitProductItem kitProductItem;      // Using if this product part of the kit

    /**
     * menuProduct, relatedProduct and matrixCombination are runtime overrides attached by the
     * createFrom factory methods. menuProduct and matrixCombination redirect getPrice and
     * setPrice; matrixCombination also redirects isActiveSale and disables attribute and modifier
     * checks.
     */
    public DBMenuProduct menuProduct;
    public DBMenuRelatedProduct relatedProduct;
    public DBProductAttributesMap matrixCombination;
    public DBWalkInCustomer walkInCustomer;

    /**
     * Filled by createFromSearchItem from DBProductAttributes.getProductMatrix when the search row
     * came from a matrix combination.
     */
    public List<DBProductAttributes> matrixAttributes;

    /**
     * Built once per instance by getPreSelectedModifiers and returned on every later call.
     * saveWithoutRelations does not reset it.
     */
    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> mPreSelectedModifiersCache;

    /**
     * Uses the kit item's priceAsKit when set, otherwise the base price column, not getPrice, so
     * menu and combination overrides are ignored. The result goes through Money.roundToCents.
     */
    private Double getKitPrice() {
        return Money.roundToCents(kitProductItem != null && kitProductItem.priceAsKit != null ? kitProductItem.priceAsKit : price);
    }

    /**
     * Per-unit kit price times the kit item quantity, or times 1 outside a kit. A price of 2.50
     * with quantity 3 gives 7.50.
     */
    private Double getKitTotal() {
        return Money.multiply(getKitPrice(), kitProductItem == null ? 1 : kitProductItem.quantity);
    }

    /**
     * Fallback order is the kit item's memberPriceAsKit, then the product's own memberPrice, then
     * 0, so a component with no member pricing contributes nothing to member totals.
     */
    private Double getKitMemberPrice() {
        double memberPrice = 0;

        if (kitProductItem != null && kitProductItem.memberPriceAsKit != null) {
            memberPrice = kitProductItem.memberPriceAsKit;
        } else if (this.memberPrice != null){
            memberPrice = this.memberPrice;
        }

        return Money.roundToCents(memberPrice);
    }

    /**
     * Member counterpart of getKitTotal: the member price times the kit item quantity, or times 1.
     */
    private Double getKitMemberTotal() {
        return Money.multiply(getKitMemberPrice(), kitProductItem == null ? 1 : kitProductItem.quantity);
    }
    //#endregion

    private boolean mIsGroupingEnabled = true;

    public boolean isGroupingEnabled() {
        return mIsGroupingEnabled;
    }

    public void enableGrouping(boolean enable) {
        mIsGroupingEnabled = enable;
    }

    /**
     * Identical items can be merged into one line only when nothing makes a unit distinct, such as
     * a typed price, combination, kit membership, serial number, weight or required choices. The
     * plain field checks come first and short-circuit before hasRequiredAttributes,
     * hasRequiredModifiers and hasAttributes run their database queries.
     */
    public boolean canBeGrouped() {
        return isGroupingEnabled()
            && predefinedPrice == null
            && matrixCombination == null
            && kitProductItem == null
            && !isService
            && !isGiftCard
            && !isMeal
            && !enableSerialNumber
            && !isMeasurable()
            && !hasRequiredAttributes()
            && !hasRequiredModifiers(null)
            && !hasAttributes()
            && Double.compare(price, 0) != 0
            && waiverId == null;
    }

    /**
     * Empties the shared required-attributes cache for every product. Without this, attribute
     * changes made after the first lookup keep returning the old answer for the rest of the
     * process.
     */
    public static void clearRequiredAttributes()
    {
        mRequiredAttributesCache.clear();
    }

    /**
     * Empties the shared required-modifiers cache so the next getRequiredModifiers call re-queries
     * the modifier sets.
     */
    public static void clearRequiredModifiers()
    {
        mRequiredModifiersCache.clear();
    }

    /**
     * Picks onlineOrderName only when it is non-empty and self-ordering is active, otherwise name.
     * The choice is memoised, so toggling the setting has no effect on this instance until
     * saveWithoutRelations resets the memo.
     */
    public String getDisplayName() {
        if (mDisplayName != null) {
            return mDisplayName;
        }

        String displayName = !TextUtils.isEmpty(onlineOrderName) && Settings.getBool("SELF_ORDERING_ACTIVE")
                ? onlineOrderName
                : name;

        mDisplayName = displayName;

        return displayName;
    }

    /**
     * Same selection and memo pattern as getDisplayName, choosing between ecommerceImageUrl and
     * imageUrl.
     */
    public String getImageUrl() {
        if (mImageUrl != null) {
            return mImageUrl;
        }

        String imageUrl = !TextUtils.isEmpty(ecommerceImageUrl) && Settings.getBool("SELF_ORDERING_ACTIVE")
                ? ecommerceImageUrl
                : this.imageUrl;

        mImageUrl = imageUrl;

        return imageUrl;
    }

    /**
     * A combination carries its own sale fields, so its isActiveSale decides and the product's
     * sale columns are ignored.
     */
    public boolean isActiveSale() {
        if (matrixCombination != null) {
            return matrixCombination.isActiveSale();
        }

        return isActiveSale(price, salePrice, saleStartDate, saleEndDate);
    }

    /**
     * A sale is active when salePrice is set, non-negative and below price, and the current time
     * lies between the start of the start day and the end of the end day. A missing date leaves
     * that side open. With price 10, sale 8, start yesterday and end today, the result is true
     * until the end of today. A sale price of 0 also counts.
     */
    public static boolean isActiveSale(Double price, Double salePrice, java.util.Date saleStartDate, java.util.Date saleEndDate) {
        long currentDate = DateUtil.timeInMillis();

        return salePrice != null && salePrice < price && salePrice >= 0
                && (saleStartDate == null || currentDate >= DateUtil.beginningOfDay(saleStartDate).getTime())
                && (saleEndDate == null || currentDate <= DateUtil.endOfDay(saleEndDate).getTime());
    }

    /**
     * Returns the strictest limit across the item and, for kits, each component, with null treated
     * as 0. A kit restricted to 18 containing a component restricted to 21 reports 21.
     */
    public int getAgeRestriction() {
        int ageRestriction = this.ageRestriction != null ? this.ageRestriction : 0;
        if (isKit) {
            List<DBProductService> kitProducts = getKitProducts();
            for (DBProductService kitProduct : kitProducts) {
                if (kitProduct.ageRestriction != null && kitProduct.ageRestriction > ageRestriction) {
                    ageRestriction = kitProduct.ageRestriction;
                }
            }
        }
        return ageRestriction;
    }

    public void clearItemSourceInfo() {
        this.adId = null;
        this.itemSource = null;
    }

    public boolean isProductGroup() {
        return ProductKitType.fromId(productKitTypeId) == ProductKitType.ProductGroup;
    }

    /**
     * Applies only to product groups with at least one component, and otherwise returns getPrice.
     * Components with a null price are skipped. A group priced 15 whose items cost 12 and 9
     * returns 9. Components come from getKitProducts without overrides, so their getPrice is their
     * own price.
     */
    public Double getLowestPriceInGroup() {
        if (!isProductGroup()) {
            return getPrice();
        }
        List<DBProductService> groupItems = getKitProducts();
        if (groupItems.isEmpty()) {
            return getPrice();
        }
        Double lowestPrice = getPrice();
        for (DBProductService productGroupItem : groupItems) {
            Double productGroupItemPrice = productGroupItem.getPrice();
            if (productGroupItemPrice == null) {
                continue;
            }
            lowestPrice = Math.min(lowestPrice, productGroupItemPrice);
        }
        return lowestPrice;
    }

    /**
     * Null stock reads as 0, so untracked rows look out of stock to callers comparing against this
     * value.
     */
    public double getStock() {
        return this.stock == null ? 0: this.stock;
    }

    /**
     * The fallback chain is the item's own JSON, then the current company's settings, then a
     * literal holding frequencies 1 to 4 and period 3, which MembershipFrequencyType.fromId maps
     * to Monthly. fromJson never returns null, so the cache is always set after the first call.
     */
    public SubscriptionSettings getSubscriptionSettings() {
        if (mSubscriptionSettingsCache == null) {
            String json = subscriptionSettings;
            if (TextUtils.isEmpty(json) || JsonParser.isEmptyJson(json)) {
                DBCompany company = DBCompany.currentCompany();
                json = company == null ? "{\"f\":[1,2,3,4],\"p\":3}" : company.getSubscriptionSettings();
            }

            mSubscriptionSettingsCache = SubscriptionSettings.fromJson(json);
        }

        return mSubscriptionSettingsCache;
    }

    /**
     * Forces the next getSubscriptionSettings call to re-read the JSON.
     */
    public void reloadSubscriptionSettings() {
        mSubscriptionSettingsCache = null;
    }

    /**
     * Builds one option per configured frequency, all sharing the settings' period and no shipping
     * option. The literal company fallback yields four monthly options with frequencies 1, 2, 3
     * and 4. Null frequencies give an empty list, as does disabling subscriptions.
     */
    public List<SubscriptionOption> getSubscriptionOptions() {
        if (!enableSubscription) {
            return Collections.emptyList();
        }
        SubscriptionSettings settings = getSubscriptionSettings();
        MembershipFrequencyType period = MembershipFrequencyType.fromId(settings.period);
        List<SubscriptionOption> options = new ArrayList<>();
        for (int frequency : settings.frequencies != null ? settings.frequencies : new int[0]) {
            options.add(new SubscriptionOption(frequency, period, null));
        }

        return options;
    }

    /**
     * True only for Boarding and Daycare. A null or unknown serviceTypeId maps to Service through
     * fromId and so returns false.
     */
    public boolean isBoardingSupported() {
        ServiceType serviceType = ServiceType.fromId(serviceTypeId);
        return ServiceType.getBoardingRelatedTypes().contains(serviceType);
    }

    public boolean isBoardingType() {
        return serviceTypeId != null && serviceTypeId == ServiceType.Boarding.getId();
    }

    public boolean isDaycareType() {
        return serviceTypeId != null && serviceTypeId == ServiceType.Daycare.getId();
    }

    /**
     * Returns at most the first three characters of the trimmed name: "Coffee" gives "Cof" and "
     * Ab " gives "Ab". A name of only spaces trims to an empty string.
     */
    public static String placeholderFromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        name = name.trim();

        return name.substring(0, Math.min(3, name.length()));
    }

    public boolean isMiscellaneous() {
        return !TextUtils.isEmpty(this.sku) && this.sku.equals(MISCELLANEOUS_SKU);
    }

    /**
     * Reloads the category when nothing is cached yet or the cached row's id differs from
     * categoryId, so changing categoryId on this instance takes effect on the next call.
     */
    public DBCategory getCategory() {
        if (categoryId != null) {
            if (mCategory == null || !mCategory.id.equals(categoryId)) {
                mCategory = findById(DBCategory.class, categoryId);
            }
        }
        return mCategory;
    }

    /**
     * The resource must be non-deleted and belong to the company of the current user session,
     * otherwise null is returned.
     */
    public DBBookingResources getResource() {
        if (resourceId == null) {
            return null;
        }
        return (DBBookingResources) new Select().from(DBBookingResources.class).where("id =?", resourceId).and("isDeleted = 0").and("companyId = ?", UserSession.getInstance().getCurrentCompanyId()).executeSingle();
    }

    //#region Static Methods

    public static List<DBProductService> getCurrentServices() {
        // Runs the selection built by getCurrentServicesSelection as is.
        return getCurrentServicesSelection().execute();
    }

    /**
     * Returns the unexecuted builder so callers can add further conditions or ordering before
     * execute. It matches non-deleted services of the session's current company.
     */
    public static From getCurrentServicesSelection() {
        int companyId = UserSession.getInstance().getCurrentCompanyId();

        return new Select().from(DBProductService.class)
                 .and("isDeleted = 0")
                 .and("isService = 1")
                 .and("companyId = ?", companyId);
    }

    /**
     * Counts plain attributes (attributeType 0) mapped to this product, with both the attribute
     * and the map row non-deleted and in the current company, and separately checks for any
     * modifier set. Both answers are cached per instance and the result is true if either exists.
     * With a combination attached, both flags are forced false first, so no query runs.
     */
    public boolean hasAttributes() {

        if (this.matrixCombination != null) {
            mHasAttributes = false;
            mHasModifiers = false;
        }

        if (mHasAttributes == null) {
            Integer attributesHasCount = new Select()
                    .from(DBProductAttributesMap.class)
                    .join(DBProductAttributes.class)
                        .on("DBProductAttributesMap.productAttributeId == DBProductAttributes.id")
                    .where("DBProductAttributesMap.productId == ?", this.id)
                        .and("DBProductAttributes.attributeType == 0")
                        .and("DBProductAttributesMap.attributeType == 0")
                        .and("DBProductAttributes.isDeleted == 0")
                        .and("DBProductAttributesMap.isDeleted == 0")
                        .and("DBProductAttributes.companyId == ?", UserSession.getInstance().getCurrentCompanyId())
                        .and("DBProductAttributesMap.companyId == ?", UserSession.getInstance().getCurrentCompanyId())
                    .count();

            mHasAttributes = attributesHasCount > 0;
        }

        if (mHasModifiers == null) {
            Integer modifiersHasCount = DBMenuModifierSet.getModifierSetItems(this).size();

            mHasModifiers = modifiersHasCount > 0;
        }

        return mHasAttributes || mHasModifiers;
    }

    /**
     * Combinations and gift cards skip the query and only get the special-handling result.
     * Otherwise the count of required plain attributes mapped to this product is cached in the
     * shared static cache. requiresSpecialHandling is always ORed in, so a miscellaneous SKU
     * reports true even with no attributes.
     */
    public boolean hasRequiredAttributes() {
        boolean hasRequiredAttributes = false;
        if (this.matrixCombination == null && !isGiftCard) {
            // indexOfKey below zero means no entry yet. A stored false is a real answer and must
            // not trigger another query.
            if (mRequiredAttributesCache.indexOfKey(this.id) < 0) {
                Integer requiredAttributesCount = new Select().from(DBProductAttributes.class)
                        .join(DBProductAttributesMap.class)
                        .on("DBProductAttributes.id == DBProductAttributesMap.productAttributeId")
                        .where("DBProductAttributesMap.productId == ?", this.id)
                        .and("DBProductAttributesMap.isDeleted == 0")
                        .and("DBProductAttributes.attributeType == 0").and("DBProductAttributes.isRequired == 1").and("DBProductAttributes.isDeleted == 0").count();
                mRequiredAttributesCache.append(this.id, requiredAttributesCount > 0);
            }
            hasRequiredAttributes = mRequiredAttributesCache.get(this.id);
        }
        return hasRequiredAttributes || requiresSpecialHandling();
    }

    /**
     * These items need input before they can be sold: a weight or measure unless a price was
     * already supplied, a price for the miscellaneous SKU, or membership terms.
     */
    public boolean requiresSpecialHandling() {
        return (isMeasurable() && predefinedPrice == null) || isMiscellaneous() || isMembership();
    }

    /**
     * Keeps only sets that are required and actually contain at least one modifier, since a
     * required but empty set could never be satisfied. The list is stored in the shared static
     * cache under this product id.
     */
    public java.util.List<DBMenuModifierSet.ModifierSetItem> getRequiredModifiers() {
        if (mRequiredModifiersCache.indexOfKey(this.id) < 0) {
            List<DBMenuModifierSet.ModifierSetItem> result = ListHelper.filter(
                    DBMenuModifierSet.getModifierSetItems(
                            this,
                            Settings.isAlwaysDisplayDisabledItems()),
                    new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBMenuModifierSet.ModifierSetItem item) {
                            return item.isRequired() && item.modifiersCount != null && item.modifiersCount > 0;
                        }
                    }
            );
            mRequiredModifiersCache.append(this.id, result);
        }

        return mRequiredModifiersCache.get(this.id);
    }

    /**
     * Splits on commas, trims each part and drops blanks, so " hot, ,spicy" yields [hot, spicy].
     * Stream.toList returns an unmodifiable list, and so does the empty case.
     */
    public List<String> getTags() {
        return TextUtils.isEmpty(tags) ? Collections.emptyList() :
                Arrays.stream(tags.split(","))
                        .map(String::trim)
                        .filter(tagItem -> !TextUtils.isEmpty(tagItem))
                        .toList();
    }

    /**
     * Narrows the cached required sets to those not marked optional for the order's type. A null
     * order passes a null order type to isOptionalForOrderType.
     */
    public List<DBMenuModifierSet.ModifierSetItem> getRequiredModifiers(DBOrder order) {
        final DBOrderType orderType = order == null ? null : order.getOrderType();
        return ListHelper.filter(
                getRequiredModifiers(),
                new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBMenuModifierSet.ModifierSetItem item) {
                        return !item.isOptionalForOrderType(orderType);
                    }
                }
        );
    }

    /**
     * Services, gift cards and memberships never count their modifier sets, because
     * supportsModifiers is false for them. Special handling still forces true.
     */
    public boolean hasRequiredModifiers(DBOrder order) {
        return (supportsModifiers() && !getRequiredModifiers(order).isEmpty())
                || requiresSpecialHandling();
    }

    /**
     * Returns true when no combination is attached yet and the product has a matrix defined,
     * meaning the user must pick one.
     */
    public boolean needsMatrixCombinationSelection() {
        if (this.matrixCombination != null) {
            return false;
        }

        return DBProductAttributes.getProductMatrix(this.id).size() > 0;
    }

    /**
     * Returns the modifiers to tick by default, grouped by modifier set. Products without
     * attributes or modifiers, including any with a combination attached, get an empty map.
     * Defaults come from DBMenuModifierItemMap entries, which can override each modifier's own
     * selectedByDefault flag.
     */
    public Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getPreSelectedModifiers() {
        if (mPreSelectedModifiersCache != null) {
            return mPreSelectedModifiersCache;
        }

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> preSelectedModifiers = new HashMap<>();

        if (!hasAttributes()) {
            this.mPreSelectedModifiersCache = preSelectedModifiers;
            return preSelectedModifiers;
        }

        List<DBMenuModifierItemMap> menuModifierDefaults = DBMenuModifierItemMap.getMenuModifierDefaults(this.id);
        List<DBMenuModifierSet.ModifierSetItem> modifierSets = DBMenuModifierSet.getModifierSetItems(this);
        List<DBMenuModifier> allModifiers = DBMenuModifier.getMenuModifiers(this, modifierSets);

        // Sets that have at least one modifier-level default
        Set<Integer> setsWithItemLevelDefault = new HashSet<>();
        // Collects the sets where at least one map entry is marked selected. In such a set only
        // map entries decide, so a modifier's own default is ignored.
        for (DBMenuModifierItemMap entry : menuModifierDefaults) {
            if (entry.isSelectedByDefault && entry.modifierSetId != null) {
                setsWithItemLevelDefault.add(entry.modifierSetId);
            }
        }

        // With modifiers X and Y in one set, X defaulting to selected and a map entry selecting Y,
        // only Y is preselected. Without any selecting map entry in the set, a map entry still
        // overrides its modifier, and unmapped modifiers keep their own flag.
        for (DBMenuModifierSet.ModifierSetItem modifierSet : modifierSets) {
            List<DBMenuModifier> currentModifiers = ListHelper.filter(
                    allModifiers,
                    modifier -> Objects.equals(modifier.modifierSetId, modifierSet.id)
            );
            boolean setHasItemLevelDefault = setsWithItemLevelDefault.contains(modifierSet.id);

            for (final DBMenuModifier modifier : currentModifiers) {
                // Searches the defaults of every set, so the first map entry with a matching
                // modifierId wins.
                final DBMenuModifierItemMap defaultForModifier = ListHelper.firstOrDefault(
                        menuModifierDefaults,
                        new ListHelper.ItemDelegate<DBMenuModifierItemMap, Boolean>() {
                            @Override
                            public Boolean getItem(DBMenuModifierItemMap item) {
                                return item.modifierId.equals(modifier.id);
                            }
                        }
                );

                boolean isPreSelected;
                if (setHasItemLevelDefault) {
                    isPreSelected = defaultForModifier != null && defaultForModifier.isSelectedByDefault;
                } else {
                    isPreSelected = defaultForModifier != null
                            ? defaultForModifier.isSelectedByDefault
                            : modifier.selectedByDefault;
                }

                if (!isPreSelected) {
                    continue;
                }

                DBMenuModifier.ModifierItem preSelectedModifier = new DBMenuModifier.ModifierItem(modifier);

                // Preselected items never carry a chosen option.
                preSelectedModifier.modifierOptionId = null;
                preSelectedModifier.modifierOptionValue = null;
                // The map entry's price replaces the modifier's own price when an entry exists.
                // The quantity uses the map or modifier default only when quantity selection is
                // enabled, and is 1 otherwise.
                preSelectedModifier.price = defaultForModifier != null
                        ? defaultForModifier.price
                        : preSelectedModifier.price;
                preSelectedModifier.quantity = preSelectedModifier.enableQuantitySelection
                        ? defaultForModifier != null ? defaultForModifier.defaultSelectedQuantity : modifier.defaultSelectedQuantity
                        : 1;

                // Items are appended to the set's list, creating the list on first use, so a set
                // with two preselected modifiers maps to both.
                List<DBMenuModifier.ModifierItem> selectedModifierItems = preSelectedModifiers.get(modifierSet);
                if (selectedModifierItems == null) {
                    selectedModifierItems = new ArrayList<>();
                }
                selectedModifierItems.add(preSelectedModifier);

                preSelectedModifiers.put(modifierSet, selectedModifierItems);
            }
        }

        this.mPreSelectedModifiersCache = preSelectedModifiers;

        return preSelectedModifiers;
    }

    /**
     * Outside restaurant business types, every item is treated as sent regardless of
     * sendToKitchen.
     */
    public boolean shouldBeSentToKitchen() {
        return sendToKitchen || !DBCompany.getCurrentBusinessType().isRestaurant();
    }

    /**
     * Runs an existence query over non-deleted rows with a positive ageRestriction.
     */
    public static boolean hasAgeRestrictedItems() {
        return new Select()
            .from(DBProductService.class)
            .where("isDeleted = 0 AND ageRestriction > 0")
            .exists();
    }

    /**
     * The optional where text is appended raw as another AND condition. When several non-deleted
     * rows share the SKU, executeSingle returns only one of them.
     */
    public static DBProductService findBySku(String sku, String where) {
        From query = new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0")
                .and("sku = ?", sku);

        if (!TextUtils.isEmpty(where)) {
            query = query.and(where);
        }

        return query.executeSingle();
    }

    /**
     * Builds one placeholder per SKU, so ["A","B"] becomes "(sku = ? OR sku = ?)" with bound
     * arguments A and B. A null or empty array returns a new empty list without querying.
     */
    public static List<DBProductService> findBySkuList(String[] skuList, String where) {
        if (skuList == null || skuList.length == 0) {
            return new ArrayList<>();
        }
        Object[] skuFilter = new Object[skuList.length];
        From query = new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0");

        List<String> skuFilters = new ArrayList<>();

        for (int i = 0; i < skuList.length; i++) {
            skuFilters.add("sku = ?");
            skuFilter[i] = skuList[i];
        }

        String skuFullFilter = "(" + ListHelper.join(skuFilters, " OR ") + ")";

        query.and(skuFullFilter, skuFilter);

        if (!TextUtils.isEmpty(where)) {
            query = query.and(where);
        }
        return query.execute();
    }

    public static List<DBProductService> find(String where) {
        From query = new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0");

        if (!TextUtils.isEmpty(where)) {
            query = query.and(where);
        }

        return query.execute();
    }

    /**
     * Returns one non-deleted gift-card product, or null when none exists.
     */
    public static DBProductService getGiftCard() {
        return (DBProductService) new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0 AND isGiftCard = 1")
                .executeSingle();
    }

    /**
     * serviceTime is in minutes. 45 gives 45, a space and the min text. 120 gives 2 directly
     * followed by the hour text. 90 gives 1 with the hour text, a space, then 30 with the
     * min_short text. Null gives an empty string.
     */
    public String getFormattedServiceTime() {
        if (serviceTime == null) {
            return "";
        }
        long hours = serviceTime / 60;
        if (hours == 0) {
            return String.format("%s %s", serviceTime, LocalizationManager.getString(R.string.min));
        }

        long minutes = serviceTime % 60;
        if (minutes == 0) {
            return String.format("%s%s", hours, LocalizationManager.getString(R.string.hour));
        }

        return String.format("%s%s %s%s", hours, LocalizationManager.getString(R.string.hour), minutes, LocalizationManager.getString(R.string.min_short));
    }

    /**
     * Later checks override earlier ones, so a membership beats a gift card, which beats a
     * service, which beats the default product text.
     */
    public String getProductTypeDescription() {
        int productTypeStringResId = R.string.product_type_product;

        if (isService) {
            productTypeStringResId = R.string.product_type_service;
        }

        if (isGiftCard) {
            productTypeStringResId = R.string.product_type_gift_card;
        }

        if (rmptProductTypeId != null && rmptProductTypeId > 0) {
            productTypeStringResId = R.string.product_type_membership;
        }

        return LocalizationManager.getString(productTypeStringResId);
    }

    /**
     * The primitive flag is boxed for the comparison, so this is simply the flag's value.
     */
    public boolean useVendor() {
        return Boolean.TRUE.equals(this.useVendorInfoForFrequentFeeder);
    }

    /**
     * Defaults to 1 unit per purchase when no purchasing quantity is set.
     */
    public double getPurchasingQuantity() {
        return this.purchasingQty != null ? this.purchasingQty : 1;
    }

    /**
     * Scanning the purchasing barcode of a pack adds the whole pack. The barcode must differ from
     * the selling SKU, the item must not be measurable, and the pack quantity must exceed 1. A
     * purchasingQty of 12.0 gives 12 and 2.5 is truncated to 2. Every other case, including an
     * empty barcode, adds 1.
     */
    public double getQuantityForScannedProduct(final String barcode) {
        if (TextUtils.isEmpty(barcode)) {
            return 1;
        }

        if (Objects.equals(this.purchasingSku, barcode)
                && !Objects.equals(this.sku, this.purchasingSku)
                && !this.isMeasurable()
                && this.purchasingQty != null
                && this.purchasingQty > 1) {
            return this.purchasingQty.intValue();
        }

        return 1;
    }

    /**
     * With vendor info enabled, both matching methods use purchasingSku instead of the selling SKU
     * or product code.
     */
    public String getMatchingSku() {
        return this.useVendor() ? this.purchasingSku : this.sku;
    }

    public String getMatchingProductCode() {
        return this.useVendor() ? this.purchasingSku : this.productCode;
    }

    //#endregion

    //#region Public Methods

    public boolean hasOptions() {
        // Prompts are needed when a free-able item is priced 0, a gift card is priced 0, a gift
        // card needs a code because the company's provider is not terminal based, or a serial
        // number is required. The price is the overridden getPrice value.
        double itemPrice = getPrice();

        DBCompany currentCompany = DBCompany.currentCompany();

        boolean isGiftCardCodeEntryRequired = currentCompany != null && !currentCompany.getGiftCardProvider().isTerminalBased();

        return (itemPrice == 0 && priceCanBeFree)
            || (isGiftCard && (itemPrice == 0 || isGiftCardCodeEntryRequired))
            || enableSerialNumber;
    }

    public boolean isMeasurable() {
        return (priceUnit != null) && (priceUnit > 0);
    }

    /**
     * Services, gift cards and memberships never take modifiers, which is why hasRequiredModifiers
     * ignores their sets.
     */
    public boolean supportsModifiers() {
        return !isService && !isGiftCard && !isMembership();
    }

    /**
     * Selects non-deleted rows with a positive rmptProductTypeId, without the business-type check
     * that isMembership applies.
     */
    public static List<DBProductService> getMembershipProducts() {
        return new Select().from(DBProductService.class)
                .where("rmptProductTypeId IS NOT NULL AND rmptProductTypeId > 0")
                .and("isDeleted = 0")
                .execute();
    }

    /**
     * Restaurants never treat items as memberships, even when rmptProductTypeId is set.
     */
    public boolean isMembership() {
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        return !businessType.isRestaurant()
                && this.rmptProductTypeId != null
                && this.rmptProductTypeId > 0;
    }

    /**
     * A recurring-charge membership is flagged by rmptIsRecurring; non-memberships return None.
     */
    public MembershipType getMembershipType() {
        if (!isMembership()) {
            return MembershipType.None;
        }

        return (this.rmptIsRecurring ? MembershipType.RecurringCharge : MembershipType.Membership);
    }

    /**
     * Non-memberships return None; otherwise the stored id goes through fromId, which also maps
     * null, 0 and unknown ids to None.
     */
    public MembershipFrequencyType getMembershipFrequencyType() {
        if (!isMembership()) {
            return MembershipFrequencyType.None;
        }

        return MembershipFrequencyType.fromId(this.rmptPayFrequencyId);
    }

    /**
     * Adjusts only the in-memory stock and returns the new value. Null stock starts at 0, so
     * reserving 2 gives -2.0, and no floor is applied.
     */
    public Double reserveQuantity(Double quantity) {
        if (this.stock == null) {
            this.stock = 0.0;
        }

        this.stock = this.stock - quantity;
        return this.stock;
    }

    /**
     * Refreshes categoryPath from the category cache when it has a path, and clears the
     * subscription, display name and image memos so they are recomputed from the saved values.
     */
    @Override
    public boolean saveWithoutRelations() {
        if (categoryId != null) {
            String cachedPathToRoot = DBCategory.cachedPathToRoot(categoryId);
            if (cachedPathToRoot != null) {
                categoryPath = cachedPathToRoot;
            }
        }
        reloadSubscriptionSettings();
        mDisplayName = null;
        mImageUrl = null;

        return super.saveWithoutRelations();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Detaches this instance from a kit so it prices and groups as a standalone item again.
     */
    public void clearKitValues() {
        this.kitProductItem = null;
        this.kitQuantity = null;
        this.kitPrice = null;
        this.kitMemberPrice = null;
    }

    public List<DBProductService> getKitProducts() {
        return getKitProducts(null, null);
    }

    /**
     * Loads the kit's non-deleted components and spreads the kit price over them. Fixed-price
     * items keep their own kit price. The rest share what remains, scaled by their own kit totals.
     * For a kit at 20 with fixed items totalling 5 and variable items totalling 10, the factor is
     * 15 / 10 = 1.5, so a variable unit at 4 becomes 6. Member prices follow the same steps. The
     * override arguments replace the kit's price and member price.
     */
    public List<DBProductService> getKitProducts(Double priceToOverride, Double memberPriceToOverride) {
        if (!isKit) {
            return new ArrayList<>();
        }

        // The inner join drops kit rows whose product was deleted, so every product loaded below
        // has a matching kit item.
        List<DBKitProductItem> kitItems = new Select().from(DBKitProductItem.class)
                .innerJoin(DBProductService.class)
                    .on("DBKitProductItem.productId = DBProductService.id AND DBProductService.isDeleted = 0")
                .where("DBKitProductItem.kitProductId = ? AND DBKitProductItem.isDeleted = 0", this.id)
                .execute();

        // Joins the component product ids into the IN list, for example 4,7,9.
        String kitItemsConditions = ListHelper.join(kitItems, ",", new ListHelper.ItemDelegate<DBKitProductItem, Object>() {
            @Override
            public Object getItem(DBKitProductItem item) {
                return item.productId;
            }
        });

        List<DBProductService> kitProducts = new Select().from(DBProductService.class)
                .where("id IN (" + kitItemsConditions + ") AND isDeleted = 0").execute();

        // One random group id is shared by every component returned from this call, letting
        // callers keep the lines of one kit together.
        int kitGroupId = SyncableEntity.getRandomNumber().intValue();
        for (final DBProductService product : kitProducts) {
            product.kitProductItem = ListHelper.firstOrDefault(kitItems, new ListHelper.ItemDelegate<DBKitProductItem, Boolean>() {
                @Override
                public Boolean getItem(DBKitProductItem item) {
                    return item.productId.equals(product.id);
                }
            });
            if (product.kitProductItem != null) {
                product.kitProductItem.setKitGroupId(kitGroupId);
            }
        }

        final List<DBProductService> itemsWithFixedPrice = ListHelper.filter(kitProducts, new ListHelper.ItemDelegate<DBProductService, Boolean>() {
            @Override
            public Boolean getItem(DBProductService item) {
                return item.kitProductItem != null && item.kitProductItem.isFixedPrice;
            }
        });
        final List<DBProductService> itemsWithVariablePrice = ListHelper.filter(kitProducts, new ListHelper.ItemDelegate<DBProductService, Boolean>() {
            @Override
            public Boolean getItem(DBProductService item) {
                return item.kitProductItem == null || !item.kitProductItem.isFixedPrice;
            }
        });

        // Sums the kit quantities of the variable-price items. It is used only as the divisor when
        // the variable items have no prices to scale.
        Integer quantityFixed = ListHelper.sumInt(itemsWithVariablePrice, new ListHelper.ItemDelegate<DBProductService, Integer>() {
            @Override
            public Integer getItem(DBProductService item) {
                return item.kitProductItem.quantity;
            }
        });

        Double totalFixedPrice = ListHelper.sumDouble(itemsWithFixedPrice, new ListHelper.ItemDelegate<DBProductService, Double>() {
            @Override
            public Double getItem(DBProductService item) {
                return item.getKitTotal();
            }
        });

        Double totalFixedMemberPrice = ListHelper.sumDouble(itemsWithFixedPrice, new ListHelper.ItemDelegate<DBProductService, Double>() {
            @Override
            public Double getItem(DBProductService item) {
                return item.getKitMemberTotal();
            }
        });

        // The member price falls back to the kit's memberPrice and then to the regular price, so a
        // kit without member pricing shares its normal price.
        Double productPrice = priceToOverride == null ? price : priceToOverride;
        Double priceLeftForVariableItems = Money.subtract(productPrice, totalFixedPrice);

        Double productMemberPrice = memberPriceToOverride == null ? (memberPrice == null ? productPrice : memberPrice) : memberPriceToOverride;
        Double memberPriceLeftForVariableItems = Money.subtract(productMemberPrice, totalFixedMemberPrice);

        Double variableItemTotalPriceWithQty = ListHelper.sumDouble(itemsWithVariablePrice, new ListHelper.ItemDelegate<DBProductService, Double>() {
            @Override
            public Double getItem(DBProductService item) {
                return item.getKitTotal();
            }
        });

        Double variableItemTotalMemberPriceWithQty = ListHelper.sumDouble(itemsWithVariablePrice, new ListHelper.ItemDelegate<DBProductService, Double>() {
            @Override
            public Double getItem(DBProductService item) {
                return item.getKitMemberTotal();
            }
        });

        for (DBProductService item : kitProducts) {
            item.kitQuantity = (double) item.kitProductItem.quantity;

            // With kitPricingMode and no fixed items, every component keeps its own kit price
            // instead of being scaled to the kit price.
            if ((kitPricingMode && itemsWithFixedPrice.size() == 0) || item.kitProductItem.isFixedPrice) {
                item.kitPrice = item.getKitPrice();
            } else if (variableItemTotalPriceWithQty != 0) {
                // The factor is computed against totals that include quantities, but applied to
                // the unit price. The quantity-weighted sum of the new unit prices therefore
                // equals the price left. Results below 0 are raised to 0.
                double itemPriceModifier = priceLeftForVariableItems / variableItemTotalPriceWithQty;
                item.kitPrice = Math.max(Money.multiply(item.getKitPrice(), itemPriceModifier), 0);
            } else {
                // When the variable items total 0, the remainder is split evenly per unit. A
                // remainder of 10 over quantities 2 and 3 gives 2.00 each.
                item.kitPrice = Math.max(Money.roundToCents(priceLeftForVariableItems / quantityFixed), 0);
            }

            if ((kitMemberPricingMode && itemsWithFixedPrice.size() == 0) || item.kitProductItem.isFixedPrice) {
                item.kitMemberPrice = item.getKitMemberPrice();
            } else if (variableItemTotalMemberPriceWithQty != 0) {
                double itemPriceModifier = memberPriceLeftForVariableItems / variableItemTotalMemberPriceWithQty;
                item.kitMemberPrice = Math.max(Money.multiply(item.getKitMemberPrice(), itemPriceModifier), 0);
            } else {
                item.kitMemberPrice = Math.max(Money.roundToCents(memberPriceLeftForVariableItems / quantityFixed), 0);
            }
        }

        return kitProducts;
    }

    /**
     * Produces the localized SKU line and, when the category exists, a second line with its name.
     */
    public String getDetailedDescription() {
        DBCategory category = getCategory();

        String description = String.format("%s: %s", LocalizationManager.getString(R.string.sku), this.sku);

        String categoryDescription = null;

        if (category != null) {
            categoryDescription = String.format("%s: %s", LocalizationManager.getString(R.string.category), category.name);
        }

        if (!TextUtils.isEmpty(categoryDescription)) {
            description += String.format("\n%s", categoryDescription);
        }

        return description;
    }

    /**
     * Returns null whenever productId is null, even with a SKU. Rows matching the id sort first,
     * then non-deleted rows matching the SKU, and executeSingle takes the top one. The SKU is
     * escaped for the ORDER BY text. When nothing matches, a combination whose SKU matches is
     * resolved to its base product.
     */
    public static DBProductService matchProductService(Integer productId, String sku) {
        if (productId == null) {
            return null;
        }
        DBProductService productService = new Select()
                .from(DBProductService.class)
                .where("id=?", productId)
                .or("(sku=?)", sku)
                .orderBy(String.format("id = %s desc, sku = %s and isDeleted = 0 desc", productId, DatabaseUtils.sqlEscapeString(sku)))
                .executeSingle();

        if (productService == null) {
            final List<SearchItem> matrix = DBProductService.searchProductsWithCombinations("sku = ?", new String[]{sku});
            if (!matrix.isEmpty() && matrix.get(0).id != null) {
                productService = DBProductService.findById(DBProductService.class, matrix.get(0).id);
            }
        }

        return productService;
    }

    /**
     * The plain search is ordered by customer favourites first, then by name. The filter must use
     * the output column names of the inner query, for example "sku = ?".
     */
    public static List<SearchItem> searchProducts(String filter, String ...filterArgs) {
        Cursor cursor = getSearchProductsCursor(filter, "name", filterArgs);

        return ListHelper.processCursor(SearchItem.class, cursor, new ListHelper.ICursorMapper<SearchItem>() {
            @Override
            public void mapEntity(SearchItem entity, Cursor cursor) {
                entity.mapFromCursor(cursor);
            }
        });
    }

    public static Cursor getSearchProductsCursor(String filter, String orderBy, String ...filterArgs) {
        return ActiveAndroid.rawQuery(getSearchProductsQuery(filter, orderBy), filterArgs);
    }

    /**
     * The combination search is ordered by name only. The filter is applied to the outer alias P,
     * so "sku = ?" compares the combination's SKU when one exists.
     */
    public static List<SearchItem> searchProductsWithCombinations(String filter, String[] filterArgs) {
        Cursor cursor = getSearchProductsWithCombinationsCursor(filter, filterArgs);

        return ListHelper.processCursor(SearchItem.class, cursor, new ListHelper.ICursorMapper<SearchItem>() {
            @Override
            public void mapEntity(SearchItem entity, Cursor cursor) {
                entity.mapFromCursor(cursor);
            }
        });
    }

    public static Cursor getSearchProductsWithCombinationsCursor(String filter, String[] filterArgs) {
        return ActiveAndroid.rawQuery(getSearchProductsWithCombinationsQuery(filter), filterArgs);
    }

    /**
     * Left-joins the non-deleted combination rows (attributeType 1). This yields one row per
     * combination, or a single row for a product without combinations. COALESCE lets a
     * combination's name, price, sale fields, image and stock replace the product's values. The
     * product id stays in id and the combination id goes to matrixCombinationId.
     */
    private static String getSearchProductsWithCombinationsQuery(String filter) {
        String query =
                "SELECT P.* FROM (" +
                "SELECT " +
                "   PS.[id] _id, " +
                "   PS.[id] id, " +
                "   PAM.[id] matrixCombinationId," +
                "   COALESCE(PAM.[name], PS.[name]) name, " +
                "   PAM.[name] combinationName," +
                "   CASE WHEN PAM.[productId] IS NULL THEN PS.[sku] ELSE PAM.[sku] END sku," +
                "   PS.[productCode] productCode," +
                "   COALESCE(PAM.[price], PS.[price]) price," +
                "   COALESCE(PAM.[salePrice], PS.[salePrice]) salePrice," +
                "   COALESCE(PAM.[saleStartDate], PS.[saleStartDate]) saleStartDate," +
                "   COALESCE(PAM.[saleEndDate], PS.[saleEndDate]) saleEndDate," +
                "   PS.[isService] isService," +
                "   PS.[isMatrix] isMatrix," +
                "   PS.[isGiftCard] isGiftCard," +
                "   PS.[isKit] isKit," +
                "   PS.[productKitTypeId] productKitTypeId," +
                "   PS.[rmptProductTypeId] rmptProductTypeId," +
                "   PS.[categoryId] categoryId," +
                "   PS.[categoryPath] categoryPath," +
                "   PS.[manufacturerId] vendorId," +
                "   PS.[tags] tags," +
                "   PS.[keywords] keywords," +
                "   PS.[purchasingSku] purchasingSku," +
                "   PS.[useVendorInfoForFrequentFeeder] useVendorInfoForFrequentFeeder," +
                "   PS.[isCustomerFavorite] isCustomerFavorite," +
                "   COALESCE(PAM.[imageUrl], PS.[imageUrl]) imageUrl," +
                "   PS.[quickCheckout] quickCheckout," +
                "   PAM.[selectedMatrix] combinationData," +
                "   PS.[trackInventory] trackInventory," +
                "   PS.serviceTypeId," +
                "   PS.serviceAvailability," +
                "   PS.serviceAvailabilityFields," +
                "   COALESCE(PAM.[stockQuantity], PS.[stock]) stockQuantity" +
                " FROM [DBProductService] PS " +
                " LEFT JOIN [DBProductAttributesMap] PAM ON PAM.[productId] = PS.[id]" +
                         " AND PAM.[attributeType] = 1" +
                         " AND PAM.[isDeleted] = 0" +
                " WHERE PS.[isDeleted] = 0" +
                " AND PS.[isNotForSale] = 0" + getSelfOrderingFilter() + ") P ";

        // The filter text is inserted verbatim into the WHERE clause; values are expected as ?
        // placeholders bound by rawQuery.
        if (!TextUtils.isEmpty(filter)) {
            query += String.format("WHERE %s ", filter);
        }

        return query + "ORDER BY P.[name]";
    }

    /**
     * Selects product rows only, with NULL in the combination columns so SearchItem.mapFromCursor
     * can read both queries the same way. The filtered query is then wrapped to add the category's
     * button colour.
     */
    private static String getSearchProductsQuery(String filter, String orderBy) {
        String query =
                "SELECT P.* FROM (" +
                "SELECT " +
                "   PS.[id] _id, " +
                "   PS.[id] id, " +
                "   NULL matrixCombinationId," +
                "   PS.[name] name, " +
                "   NULL combinationName," +
                "   PS.[buttonColor] buttonColor," +
                "   PS.[saleStartDate] saleStartDate," +
                "   PS.[saleEndDate] saleEndDate," +
                "   PS.[salePrice] salePrice," +
                "   PS.[price] price," +
                "   PS.[serviceTime] serviceTime," +
                "   PS.[sku] sku," +
                "   PS.[purchasingSku] purchasingSku," +
                "   PS.[useVendorInfoForFrequentFeeder] useVendorInfoForFrequentFeeder," +
                "   PS.[productCode] productCode," +
                "   PS.[isService] isService," +
                "   PS.[isMatrix] isMatrix," +
                "   PS.[isGiftCard] isGiftCard," +
                "   PS.[isKit] isKit," +
                "   PS.[productKitTypeId] productKitTypeId," +
                "   PS.[rmptProductTypeId] rmptProductTypeId," +
                "   PS.[categoryId] categoryId," +
                "   PS.[categoryPath] categoryPath," +
                "   PS.[manufacturerId] vendorId," +
                "   PS.[tags] tags," +
                "   PS.[keywords] keywords," +
                "   PS.[isCustomerFavorite] isCustomerFavorite," +
                "   PS.[imageUrl] imageUrl," +
                "   PS.[quickCheckout] quickCheckout," +
                "   NULL combinationData," +
                "   PS.[trackInventory] trackInventory," +
                "   PS.[stock] stockQuantity," +
                "   PS.serviceTypeId," +
                "   PS.serviceAvailability," +
                "   PS.serviceAvailabilityFields," +
                "   PS.displayOrder" +
                " FROM [DBProductService] PS " +
                " WHERE PS.[isDeleted] = 0" +
                " AND PS.[isNotForSale] = 0" + getSelfOrderingFilter() + ") P ";

        if (!TextUtils.isEmpty(filter)) {
            query += String.format("WHERE %s", filter);
        }

        // The outer wrapper reuses alias P and left-joins DBCategory, so products without a
        // category still appear with a null categoryButtonColor.
        query = String.format("SELECT P.*, C.buttonColor categoryButtonColor FROM (%s) P LEFT JOIN DBCategory C ON P.categoryId = C.id", query);

        return query + " ORDER BY P.isCustomerFavorite DESC, " + orderBy;
    }

    /**
     * Picks services of type Service that have availability fields. When an employee with an id is
     * given, it keeps only services enabled for that employee in DBEmployeeService.
     */
    public static List<DBProductService> getAvailableServicesFor(final DBEmployee currentEmployee) {
        From query = new Select().from(DBProductService.class)
                .where("isDeleted = 0 AND serviceTypeId = ? AND ServiceAvailabilityFields IS NOT NULL", ServiceType.Service.getId());
        if (currentEmployee != null && currentEmployee.id != null) {
            query.and("id IN (SELECT productId FROM DBEmployeeService WHERE employeeId = ? AND isDeleted = 0 AND isEnabled = 1)", currentEmployee.id);
        }
        return query.execute();
    }

    /**
     * Only pet-industry companies with a valid customer get a result: the ids of the services that
     * customer qualifies for, joined with ListHelper.join. In every other case, including when no
     * services are available, it returns null.
     */
    public static String getServiceAvailabilityOrderBy(final DBCustomer customer, final DBEmployee currentEmployee) {
        if (DBCompany.isPetIndustry() && DBCustomer.isValidCustomer(customer)) {
            List<DBProductService> services = getAvailableServicesFor(currentEmployee);
            if (services.isEmpty()) {
                return null;
            }
            List<DBProductService> availableProducts = ProductServiceMatcher
                    .findAvailableProductsForCustomer(customer, services);

            return ListHelper.join(availableProducts, productService -> productService.id);
        }

        return null;
    }

    /**
     * Stateless helper holding static methods only; the private constructor blocks instantiation.
     */
    public static class ProductServiceMatcher {

        private ProductServiceMatcher() {
        }

        /**
         * Only the customer's pet descriptor fields take part. A customer with none of them
         * matches no products at all.
         */
        public static List<DBProductService> findAvailableProductsForCustomer(
                final DBCustomer customer, final List<DBProductService> allProductsToFilter) {
            final Map<Integer, String> relevantCustomerFields = getRelevantCustomerFields(customer);
            if (relevantCustomerFields.isEmpty()) {
                return Collections.emptyList();
            }

            return ListHelper.filter(allProductsToFilter, product -> isProductMatch(product, relevantCustomerFields));
        }

        /**
         * Every field id listed by the product must be present for the customer.
         * serviceAvailability must then contain the pair wrapped in pipes. With fields "3,5" and a
         * customer holding 3 = Dog and 5 = Large, both "|3:Dog|" and "|5:Large|" must occur.
         * Unparseable ids are logged and skipped.
         */
        private static boolean isProductMatch(DBProductService product, final Map<Integer, String> relevantCustomerFields) {
            if (TextUtils.isEmpty(product.serviceAvailabilityFields)
                    || TextUtils.isEmpty(product.serviceAvailability)) {
                return false;
            }

            Set<Integer> productFieldIds = new HashSet<>();
            for (String fieldId : product.serviceAvailabilityFields.split(",")) {
                try {
                    Integer id = Integer.parseInt(fieldId.trim());
                    productFieldIds.add(id);
                } catch (NumberFormatException e) {
                    LogManager.log("Error parsing ID from string: " + fieldId + ". This ID ignored");
                }
            }

            if (!relevantCustomerFields.keySet().containsAll(productFieldIds)) {
                return false;
            }

            for (Integer requiredFieldId : productFieldIds) {
                String customerValue = relevantCustomerFields.get(requiredFieldId);
                String availabilityString = "|" + requiredFieldId + ":" + customerValue + "|";
                if (!product.serviceAvailability.contains(availabilityString)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Keeps only entries whose field id is in DBFormFieldSettings.ALL_PET_DESCRIPTORS. An
         * empty values map is returned as the same instance.
         */
        private static Map<Integer, String> getRelevantCustomerFields(DBCustomer customer) {
            Map<Integer, String> customerFieldValues = customer.getCustomFieldsValues();
            if (customerFieldValues.isEmpty()) {
                return customerFieldValues;
            }

            Set<Integer> relevantFieldIds = DBFormFieldSettings.ALL_PET_DESCRIPTORS;
            Map<Integer, String> relevantFields = new HashMap<>();

            for (Map.Entry<Integer, String> entry : customerFieldValues.entrySet()) {
                if (relevantFieldIds.contains(entry.getKey())) {
                    relevantFields.put(entry.getKey(), entry.getValue());
                }
            }

            return relevantFields;
        }
    }

    /**
     * The fragment refers to the alias PS, so it is only valid inside the two search queries'
     * inner SELECT.
     */
    public static String getSelfOrderingFilter() {
        return Settings.getBool("SELF_ORDERING_ACTIVE") ? " AND PS.[enableOnlineOrder] = 1 " : "";
    }

    /**
     * Returns null when the product row is missing. For a combination row it also attaches the
     * combination and the product's attribute matrix, so getPrice and the sale checks use the
     * combination's values.
     */
    public static DBProductService createFromSearchItem(SearchItem item) {
        DBProductService productService = findById(DBProductService.class, item.id);

        if (item.matrixCombinationId != null && productService != null) {
            productService.matrixCombination = DBProductAttributesMap.productAttributesMapWithId(item.matrixCombinationId);
            productService.matrixAttributes = DBProductAttributes.getProductMatrix(item.id);
        }

        return productService;
    }

    /**
     * Attaching the menu product makes getPrice and setPrice use the menu's price for this
     * instance.
     */
    public static DBProductService createFromMenuProductItem(DBMenuProduct.MenuProductItem item) {
        DBProductService productService = findById(DBProductService.class, item.productId);
        productService.menuProduct = DBMenuProduct.findById(DBMenuProduct.class, item.id);

        return productService;
    }

    /**
     * Attaches the related product record to the loaded product. Unlike menuProduct, it does not
     * affect getPrice.
     */
    public static DBProductService createFromRelatedProductItem(DBMenuProduct.RelatedProductItem item) {
        DBProductService productService = findById(DBProductService.class, item.productId);
        productService.relatedProduct = DBMenuRelatedProduct.findById(DBMenuRelatedProduct.class, item.id);

        return productService;
    }

    /**
     * An empty or null type list returns 0 without querying.
     */
    public static int getEmployeeServicesCount(Integer employeeId, ServiceType serviceType, List<ServiceType> serviceTypes) {
        if (serviceTypes == null || serviceTypes.isEmpty()) {
            return 0;
        }

        // The filter is built from enum ids only
        String serviceTypeFilter = ServiceType.buildServiceTypeFilter(serviceTypes);
        // Counts non-deleted services of the given types. The employee restriction through
        // DBEmployeeService applies only when serviceType is Service.
        From query = new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0 AND isService = 1 AND " + serviceTypeFilter);

        if (serviceType == ServiceType.Service) {
            query.and("id IN (SELECT productId FROM DBEmployeeService WHERE employeeId = ? AND isDeleted = 0 AND isEnabled = 1)", employeeId);
        }

        return query.count();
    }

    /**
     * MAX over no rows yields NULL, which the isNull check turns into 0. The company id is bound
     * as a string argument and the cursor is closed in finally.
     */
    public static int getSellOnlineServiceMaxTime() {
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        String allSellOnlineServices = "SELECT * FROM DBProductService WHERE isDeleted = 0 AND isService = 1 AND companyId = ? AND sellOnline = 1";

        Cursor cursor = ActiveAndroid.rawQuery(String.format("SELECT MAX(serviceTime) maxServiceTime FROM (%s)", allSellOnlineServices), new String[]{String.valueOf(companyId)});
        int result = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    result = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the productId2 values of the parent's add-on records joined with ListHelper.join, or
     * null without a parent.
     */
    public static String getRecommendedOrderBy(DBProductService parentProduct) {
        if (parentProduct == null) {
            return null;
        }

        List<DBProductAddon> onlineAddOns = DBProductAddon.getForProduct(parentProduct.id);

        return ListHelper.join(onlineAddOns, onlineAddon -> onlineAddon.productId2);
    }

    public String getTaxCategoryName() {
        if (this.taxCategoryId == null) {
            return null;
        }

        DBTaxCategory taxCategory = findById(DBTaxCategory.class, this.taxCategoryId);

        if (taxCategory == null) {
            return null;
        }

        return taxCategory.name;
    }

    /**
     * Statements longer than 50 characters are cut to 47 plus "...", so a 60-character statement
     * becomes exactly 50 characters; shorter ones are returned whole.
     */
    public String getShortWaiverName() {
        if (this.waiverId == null) {
            return null;
        }

        DBWaiver waiver = DBWaiver.getWaiver(this.waiverId);
        if (waiver == null) {
            return null;
        }

        return waiver.statement.length() > 50 ? waiver.statement.substring(0, 47) + "..." : waiver.statement;
    }

    public String getBrandName() {
        if (this.brandId == null) {
            return null;
        }

        DBBrand brand = findById(DBBrand.class, this.brandId);

        if (brand == null) {
            return null;
        }

        return brand.name;
    }

    /**
     * When isImageChanged is set, imageUrl is read as a local file path. The decoded bitmap is
     * sent as base64 under the imageUrl key. If decoding fails, the map keeps whatever the
     * superclass put there.
     */
    @Override
    public Map<String, Object> toMapRepresentation() {
        Map<String, Object> map = super.toMapRepresentation();

        if (this.isImageChanged && this.imageUrl != null) {
            final Bitmap imageBitmap = BitmapFactory.decodeFile(this.imageUrl);

            if (imageBitmap != null) {
                map.put("imageUrl", AssetManager.toBase64(imageBitmap));
            }
        }

        return map;
    }

    /**
     * A DBDiscountAppliedToProductService counts as equal when its productId equals this id; every
     * other comparison is left to the superclass.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DBDiscountAppliedToProductService) {
            DBDiscountAppliedToProductService discountAppliedToProductService = (DBDiscountAppliedToProductService)o;
            return discountAppliedToProductService.productId.equals(id);
        } else {
            return super.equals(o);
        }
    }

    //#endregion

    //#region Nested classes

    public enum ProductKitType {
        None(0),
        Bundle(1),
        PrepaidPackage(2),
        ProductGroup(3);

        private final int mId;

        ProductKitType(int id) {
            this.mId = id;
        }

        /**
         * Null, 0 and unknown ids all give None: 3 gives ProductGroup and 7 gives None.
         */
        public static ProductKitType fromId(Integer id) {
            if (id == null || id == 0) {
                return None;
            }

            for (ProductKitType kitType : values()) {
                if (kitType.mId == id) {
                    return kitType;
                }
            }

            return None;
        }
    }

    public enum ServiceType {
        /**
         * Only Boarding and Daycare carry an icon resource; getIconRes returns null for the
         * others.
         */
        Service(0, R.string.service, null),
        ClassEvent(1, R.string.class_event, null),
        Boarding(2, R.string.booking_boarding, com.velmeren.isskit.R.string.icon_moon_o),
        AddOn(3, R.string.addon, null),
        Daycare(4, R.string.booking_daycare, com.velmeren.isskit.R.string.icon_sun_o);

        public static int UNKNOWN_ID = -1;

        private final int mId;
        private final int mResourceId;
        private final Integer mIconResId;

        public int getId() {
            return this.mId;
        }

        public String getName() {
            return LocalizationManager.getString(mResourceId);
        }

        public int getNameResId() {
            return this.mResourceId;
        }
        ServiceType(int id, int resourceId, Integer iconResId) {
            this.mId = id;
            this.mResourceId = resourceId;
            mIconResId = iconResId;
        }

        public Integer getIconRes() {
            return mIconResId;
        }

        /**
         * Null, 0 and unknown ids all fall back to Service, so an unrecognised type behaves as a
         * plain service everywhere fromId is used.
         */
        public static ServiceType fromId(Integer id) {
            if (id == null || id == 0) {
                return Service;
            }

            for (ServiceType serviceType : values()) {
                if (serviceType.getId() == id) {
                    return serviceType;
                }
            }

            return Service;
        }

        public static List<ServiceType> getBoardingRelatedTypes() {
            return Arrays.asList(Boarding, Daycare);
        }

        /**
         * Service and AddOn are always included, and Daycare only for Boarding. Passing Daycare
         * gives [Service, AddOn].
         */
        public static List<ServiceType> getBookingRelatedTypes(ServiceType serviceType) {
            List<ServiceType> serviceTypes = new ArrayList<>();
            serviceTypes.add(Service);
            serviceTypes.add(AddOn);
            if (serviceType == Boarding) {
                serviceTypes.add(Daycare);
            }
            return serviceTypes;
        }

        /**
         * Builds an IN clause from the enum ids, so Service and AddOn list ids 0 and 3. No user
         * text reaches the SQL.
         */
        public static String buildServiceTypeFilter(List<ServiceType> serviceTypes) {
            return String.format("serviceTypeId in (%s)", ListHelper.join(ListHelper.map(serviceTypes, ServiceType::getId)));
        }
    }

    public enum UnitsOfMeasure {
        /**
         * fromInteger indexes by declaration order, so EA is 0, OZ is 1 and so on. Reordering or
         * inserting constants changes how stored integers are read.
         */
        EA(""), OZ("oz"), LB("lb"), G("g"), KG("kg"), L("l"), GAL("gal");

        private String mDisplayValue;

        UnitsOfMeasure(String displayValue) {
            mDisplayValue = displayValue;
        }

        /**
         * Out-of-range values fall back to EA: 2 gives LB and 9 gives EA.
         */
        public static UnitsOfMeasure fromInteger(int value) {
            UnitsOfMeasure[] values = values();
            if (value < 0 || value >= values.length) {
                return EA;
            }

            return values[value];
        }

        /**
         * Lower-cases the code before comparing, so "KG" matches KG. Empty or unknown codes give
         * EA.
         */
        public static UnitsOfMeasure fromString(String unitCode) {
            if (TextUtils.isEmpty(unitCode)) {
                return EA;
            }

            for (UnitsOfMeasure unitOfMeasure : UnitsOfMeasure.values()) {
                if (unitOfMeasure.mDisplayValue.equals(unitCode.toLowerCase())) {
                    return unitOfMeasure;
                }
            }

            return EA;
        }

        /**
         * Every unit except EA counts as a measurement; weight and volume split the rest into OZ,
         * LB, G, KG and L, GAL.
         */
        public boolean isMeasurement() {
            return this != EA;
        }

        public boolean isWeight() {
            return this == OZ || this == LB || this == G || this == KG;
        }

        public boolean isVolume() {
            return this == L || this == GAL;
        }

        public String getDisplayValue() {
            return mDisplayValue;
        }
    }

    public enum ReceiptIdentifierType {
        /**
         * These ids are what saveType writes to Settings, so changing them alters how saved
         * preferences are read.
         */
        SKU(1, R.string.product_identifier_sku),
        PRODUCT_CODE(2, R.string.product_identifier_product_code);

        private final int id;
        private final int titleResId;
        private static final String RECEIPT_IDENTIFIER_TYPE_FOR_PRODUCT = "RECEIPT_IDENTIFIER_TYPE_FOR_PRODUCT";

        ReceiptIdentifierType(int id, int titleResId) {
            this.id = id;
            this.titleResId = titleResId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }

        /**
         * Null and unknown ids fall back to SKU.
         */
        public static ReceiptIdentifierType fromId(Integer id) {
            if (id == null) {
                return SKU;
            }

            for (ReceiptIdentifierType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }

            return SKU;
        }

        public static List<ReceiptIdentifierType> getAll() {
            return Arrays.asList(values());
        }

        public static void saveType(ReceiptIdentifierType type) {
            Settings.putInt(RECEIPT_IDENTIFIER_TYPE_FOR_PRODUCT, type.id);
        }

        /**
         * When nothing has been saved, SKU's id is the default, so the result is SKU.
         */
        public static ReceiptIdentifierType getType() {
            int typeId = Settings.getInt(RECEIPT_IDENTIFIER_TYPE_FOR_PRODUCT, SKU.id);
            return ReceiptIdentifierType.fromId(typeId);
        }
    }

    /**
     * One row from either search query. A product with combinations produces one item per
     * combination, and getId tells them apart.
     */
    public static class SearchItem extends SearchResultItem {
        public Integer _id;
        public Integer id;
        public Integer matrixCombinationId;
        public String name;
        public String combinationName;
        public Double price;
        public Double salePrice;
        public String sku;
        public String productCode;
        public java.util.Date saleStartDate;
        public java.util.Date saleEndDate;
        public Boolean isService;
        public Boolean isMatrix;
        public Boolean isGiftCard;
        public Boolean isKit;
        public Integer rmptProductTypeId;
        public Integer categoryId;
        public Integer vendorId;
        public String tags;
        public String keywords;
        public String imageUrl;
        public Boolean isCustomerFavorite;
        public String combinationData;
        public Boolean trackInventory;
        public Double stockQuantity;
        public Integer selectedQuantity;
        public String purchasingSku;
        public Boolean useVendorInfoForFrequentFeeder;

        /**
         * Every column read here must exist in both search queries, which is why the plain query
         * selects NULL for the combination columns. Nullable integer columns other than
         * matrixCombinationId are read with getInt without an isNull check.
         */
        public SearchItem mapFromCursor(Cursor cursor) {
            this._id = cursor.getInt(cursor.getColumnIndex("_id"));
            this.id = cursor.getInt(cursor.getColumnIndex("id"));
            this.matrixCombinationId = cursor.isNull(cursor.getColumnIndex("matrixCombinationId")) ? null : cursor.getInt(cursor.getColumnIndex("matrixCombinationId"));
            this.name = cursor.getString(cursor.getColumnIndex("name"));
            this.combinationName = cursor.getString(cursor.getColumnIndex("combinationName"));
            this.sku = cursor.getString(cursor.getColumnIndex("sku"));
            this.purchasingSku = cursor.getString(cursor.getColumnIndex("purchasingSku"));
            this.useVendorInfoForFrequentFeeder = cursor.getInt(cursor.getColumnIndex("useVendorInfoForFrequentFeeder")) != 0;
            this.productCode = cursor.getString(cursor.getColumnIndex("productCode"));
            this.price = cursor.getDouble(cursor.getColumnIndex("price"));

            int salePriceIndex = cursor.getColumnIndex("salePrice");
            int saleStartDateIndex = cursor.getColumnIndex("saleStartDate");
            int saleEndDateIndex = cursor.getColumnIndex("saleEndDate");
            // The sale fields stay null when the column is NULL, so getPrice's sale check treats a
            // missing sale as inactive.
            this.salePrice = cursor.isNull(salePriceIndex) ? null: cursor.getDouble(salePriceIndex);
            // Both sale dates are read with getLong as millisecond timestamps.
            this.saleStartDate = cursor.isNull(saleStartDateIndex) ? null: new java.util.Date(cursor.getLong(saleStartDateIndex));
            this.saleEndDate = cursor.isNull(saleEndDateIndex) ? null: new java.util.Date(cursor.getLong(saleEndDateIndex));

            this.isService = cursor.getInt(cursor.getColumnIndex("isService")) != 0;
            this.isMatrix = cursor.getInt(cursor.getColumnIndex("isMatrix")) != 0;
            this.isGiftCard = cursor.getInt(cursor.getColumnIndex("isGiftCard")) != 0;
            this.isKit = cursor.getInt(cursor.getColumnIndex("isKit")) != 0;
            this.rmptProductTypeId = cursor.getInt(cursor.getColumnIndex("rmptProductTypeId"));
            this.categoryId = cursor.getInt(cursor.getColumnIndex("categoryId"));
            this.vendorId = cursor.getInt(cursor.getColumnIndex("vendorId"));
            this.tags = cursor.getString(cursor.getColumnIndex("tags"));
            this.keywords = cursor.getString(cursor.getColumnIndex("keywords"));

            this.isCustomerFavorite = cursor.getInt(cursor.getColumnIndex("isCustomerFavorite")) != 0;
            this.imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));

            this.combinationData = cursor.getString(cursor.getColumnIndex("combinationData"));
            this.trackInventory = cursor.getInt(cursor.getColumnIndex("trackInventory")) != 0;
            this.stockQuantity = cursor.getDouble(cursor.getColumnIndex("stockQuantity"));

            // Every freshly mapped row starts with no quantity selected.
            this.selectedQuantity = 0;

            return this;
        }

        /**
         * A combination row reports its combination id, so two combinations of one product have
         * distinct ids; getProductId always gives the product.
         */
        @Override
        public Integer getId() {
            return matrixCombinationId == null ? id : matrixCombinationId;
        }

        @Override
        public Integer getProductId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getCombinationName() {
            return combinationName;
        }

        @Override
        public String getSku() {
            return sku;
        }

        /**
         * mapFromCursor always sets useVendorInfoForFrequentFeeder, so unboxing it here succeeds
         * for mapped items.
         */
        public String getMatchingSku() {
            return this.useVendorInfoForFrequentFeeder ? this.purchasingSku : this.sku;
        }

        public String getMatchingProductCode() {
            return this.useVendorInfoForFrequentFeeder ? this.purchasingSku : this.productCode;
        }

        @Override
        public String getProductCode() {
            return productCode;
        }

        /**
         * Returns the sale price while isActiveSale holds for this row's values, else the regular
         * price.
         */
        @Override
        public Double getPrice() {
            if (DBProductService.isActiveSale(price, salePrice, saleStartDate, saleEndDate)) {
                return salePrice;
            }

            return price;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public String getCategoryName() {
            return null;
        }

        @Override
        public DBMenu getMenu() {
            return null;
        }

        /**
         * Items are equal when both the product id and the combination id match, with two null
         * combination ids counting as a match.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SearchItem)) {
                return false;
            }

            SearchItem searchItem = (SearchItem)o;
            return Objects.equals(this.id, searchItem.id)
                && Objects.equals(this.matrixCombinationId, searchItem.matrixCombinationId);
        }
    }

    /**
     * Holds the subscription JSON: key f maps to frequencies and key p to the period id.
     */
    public static class SubscriptionSettings {
        @Expose
        @SerializedName("f")
        public int[] frequencies;

        @Expose
        @SerializedName("p")
        public int period; // MembershipFrequencyType.Id

        /**
         * Empty or unparseable JSON yields a default instance with null frequencies and period 0,
         * which MembershipFrequencyType.fromId maps to None. The result is never null.
         */
        public static SubscriptionSettings fromJson(String json) {
            SubscriptionSettings settings = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    settings = JsonParser.fromJson(json, SubscriptionSettings.class);
                } catch (Exception e) {
                    LogManager.log(e, "SubscriptionSettings deserialization failed");
                }
            }

            return settings != null ? settings : new SubscriptionSettings();
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }
    }

    public static class SubscriptionOption {

        private final int frequency;
        private final MembershipFrequencyType period;
        private Integer shippingOptionId;

        public SubscriptionOption(int frequency, MembershipFrequencyType period, Integer shippingOptionId) {
            this.frequency = frequency;
            this.period = period;
            this.shippingOptionId = shippingOptionId;
        }

        public int getFrequency() {
            return frequency;
        }

        public MembershipFrequencyType getPeriod() {
            return period;
        }

        public Integer getShippingOptionId() {
            return shippingOptionId;
        }

        public void setShippingOptionId(Integer shippingOptionId) {
            this.shippingOptionId = shippingOptionId;
        }

        /**
         * OneTime shows only its subscription name; other periods fill the localized plan template
         * with the frequency and the period's subscription name.
         */
        @Override
        public String toString() {
            return period == MembershipFrequencyType.OneTime
                ? period.getName(true)
                : String.format(LocalizationManager.getString(R.string.select_subscription_plan), frequency, period.getName(true));
        }
    }

    public enum MembershipType {
        None,
        Membership,
        RecurringCharge
    }

    public enum MembershipFrequencyType {
        /**
         * Each constant has an id, a name resource and a separate resource used for subscription
         * wording by getName(true).
         */
        OneTime(-1, R.string.one_time, R.string.one_time),
        None(0, R.string.none, R.string.none),
        Daily(1, R.string.frequency_daily, R.string.day),
        Weekly(2, R.string.frequency_weekly, R.string.week),
        Monthly(3, R.string.frequency_monthly, R.string.month),
        Yearly(4, R.string.frequency_yearly, R.string.year),
        Custom(5, R.string.frequency_custom, R.string.frequency_custom);

        /**
         * Delivery choices exclude None and Custom. List.of makes the returned list immutable.
         */
        private static final List<MembershipFrequencyType> DELIVERY_FREQUENCIES =
                List.of(
                    OneTime,
                    Daily,
                    Weekly,
                    Monthly,
                    Yearly
                );

        /**
         * Built once from values() when the enum class initialises, mapping each id, including -1
         * for OneTime, to its constant.
         */
        private static final SparseArray<MembershipFrequencyType> MEMBERSHIP_FREQUENCY_MAP = createMap();

        private static SparseArray<MembershipFrequencyType> createMap() {
            SparseArray<MembershipFrequencyType> map = new SparseArray<>();
            for (MembershipFrequencyType type : values()) {
                map.put(type.mId, type);
            }
            return map;
        }

        private final int mId;
        private final int mResourceId;
        private final int mSubscriptionResourceId;

        public int getId() {
            return mId;
        }

        public String getName() {
            return LocalizationManager.getString(mResourceId);
        }

        public String getName(boolean isSubscription) {
            return isSubscription
                    ? LocalizationManager.getString(mSubscriptionResourceId)
                    : getName();
        }

        MembershipFrequencyType(int id, int resourceId, int subscriptionResourceId) {
            this.mId = id;
            this.mResourceId = resourceId;
            this.mSubscriptionResourceId = subscriptionResourceId;
        }

        public static List<MembershipFrequencyType> getDeliveryFrequencyTypes() {
            return DELIVERY_FREQUENCIES;
        }

        /**
         * Null, 0 and unknown ids give None; -1 gives OneTime.
         */
        public static MembershipFrequencyType fromId(Integer id) {
            if (id == null || id == 0) {
                return None;
            }

            MembershipFrequencyType type = MEMBERSHIP_FREQUENCY_MAP.get(id);
            return type != null ? type : None;
        }

        /**
         * A null start date or a non-positive term returns the input unchanged. None and OneTime
         * fall through the switch and return the start moment as a new Date. Custom adds term
         * times custom days, so 4 terms of 7 days add 28 days. Monthly follows Calendar.add, which
         * moves a 31st to the last day of a shorter month.
         */
        public java.util.Date calculateFinishDate(java.util.Date fromDate, int paymentTerm, int customPayValue) {
            if (fromDate == null || paymentTerm <= 0) {
                return fromDate;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fromDate);

            switch (this) {
                case Daily:
                    calendar.add(Calendar.DAY_OF_YEAR, paymentTerm);
                    break;
                case Weekly:
                    calendar.add(Calendar.WEEK_OF_YEAR, paymentTerm);
                    break;
                case Monthly:
                    calendar.add(Calendar.MONTH, paymentTerm);
                    break;
                case Yearly:
                    calendar.add(Calendar.YEAR, paymentTerm);
                    break;
                case Custom:
                    int daysToAdd = paymentTerm * customPayValue;
                    calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);
                    break;
            }

            return calendar.getTime();
        }

        /**
         * Returns the same instance fromId reads from, so changes made through it alter later
         * lookups.
         */
        public static SparseArray<MembershipFrequencyType> getAllAsMap() {
            return MEMBERSHIP_FREQUENCY_MAP;
        }
    }
    //#endregion

}
