/*
 * Stores one order line and derives its money values from it: the unit price with attribute and
 * modifier costs, the subtotal, the item and order discounts, the per-tax amounts and the total.
 * It also builds the text printed under the line on receipts, kitchen tickets and screens. Related
 * rows (discounts, modifiers, gift card, membership activation, refund details, waivers, product)
 * are loaded into private caches on first access and kept until a reload or reset method clears
 * them. Edits set the item-changed, discount-changed and discount-amount-changed flags.
 * recalculateTotal does its work only when one of those flags is set or it is forced, and then
 * clears all of them. Saving, deleting, marking as deleted and permanent id assignment are passed
 * on to the cached relations, and nested types hold the JSON custom attributes, QR settings, item
 * sources, restaurant list rows and stock alert modes.
 */
package com.velmeren.DB.Models;
import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.DB.IgnoreServerValue;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.Helpers.List.ListHelper;
import org.json.JSONException;
import org.json.JSONObject;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import android.util.Log;
import android.util.Pair;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.Helpers.HtmlTextBuilder;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import org.json.JSONArray;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Helpers.JsonParser;
import android.content.Intent;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A model property inside order
 * Related orders: {@link DBOrder}.
 *
 * Order line persisted in the DBOrderItem table with "_id" as the id column. It builds the item
 * text used on receipts, kitchen tickets and display screens, and it computes line prices.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@Table(id = "_id", name = "DBOrderItem")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {

    // Row kinds kept in itemType. The no-argument constructor leaves the field initializer's ITEM,
    // while DBOrderItem(int) sets one of the other kinds for list rows.
    public static final int ITEM = 0;
    public static final int DISCOUNT = 1;
    public static final int GROUP_HEADER = 2;
    public static final int GROUP_ITEM = 3;
    public static final int GROUP_ACTION = 4;

    // Keys under which the related records of an item are nested in its map form;
    // toMapRepresentation writes entries under these same strings.
    public static final String MAP_REPRESENTATION_MENUMODIFIERS = "menuModifiers";
    public static final String MAP_REPRESENTATION_REFUND_DETAILS = "refundDetails";
    public static final String MAP_REPRESENTATION_CUSTOM_ATTRIBUTES = "customAttributes";
    public static final String MAP_REPRESENTATION_DISCOUNTS = "orderDiscounts";
    public static final String MAP_REPRESENTATION_SIGNED_WAIVERS = "signedWaivers";
    public static final String MAP_REPRESENTATION_GIFTCARD = "giftCard";
    public static final String MAP_REPRESENTATION_VOID_REPORTS = "voidReports";
    public static final String MAP_REPRESENTATION_MEMBERSHIP_ACTIVATION = "membershipActivation";
    public static final String MAP_REPRESENTATION_SENT_TO_KITCHEN_INFO = "sentToKitchenInfo";

    // Keys of the attribute JSON that serializeAttributesToJSON writes and
    // deserializeAttributesFromJSON reads back; both methods spell out the same literal keys.
    private static final String PRODUCT_ATTRIBUTES_ID_KEY = "id";
    private static final String PRODUCT_ATTRIBUTES_NAME_KEY = "name";
    private static final String PRODUCT_ATTRIBUTES_PRICE_KEY = "price";
    private static final String WARNING_SIGN = "\u26a0\ufe0f";
    private static final String PRODUCT_ATTRIBUTES_ITEMS_KEY = "items";
    /**
     * Matches "no" as a whole word, which also covers "no:".
     */
    private static final Pattern NO_PATTERN = Pattern.compile("\\bno\\b");

    @Column
    public String name;
    @Column
    public Integer productId;
    @Column
    public String sku;
    @Column
    public String categoryName = "";

    // Unit price, stored rounded to cents by setPrice. Attribute and modifier costs are not part
    // of it; getPriceWithAttributes adds them on top.
    @Column
    public double price;
    // Price restored by applyMemberPrice when member pricing is off. setProductService fills it
    // from the kit or product price, and setPrice(value, true) overwrites it.
    @Column
    public Double originalPrice;
    // Copy of total that setTotal keeps equal to it on every write.
    @Column
    @IgnoreServerValue
    public double originalTotal;
    // Whole discount on the line, as recalculateTotal computes it: individualDiscount plus the
    // order-assigned discounts, or 0 once the line is deleted.
    @Column
    public double discount;
    // Whole tax as received. getTaxAmount and getTaxAmount(Type.Tax) use it in place of the local
    // per-tax sum when DBCompany.isAvalaraTaxApplicable is true, and resetTaxForAmount zeroes it.
    @Column
    public double tax;
    // Sum of the locally computed per-tax amounts, rounded to four decimals after each addition.
    // Its breakdown by tax id is serialized into additionalTaxes.
    @Column
    public double additionalTaxesValue;
    // Discounted subtotal before tax, written through setTotal by recalculateTotal. getTotal adds
    // the tax unless the order's prices already include it.
    @Column
    public double total;
    // JSON object from tax id strings to amounts formatted with four decimals. getAmountByTaxMap
    // parses it into mAmountByTaxMap, and serializeTaxesToJSON writes it back.
    @Column
    public String additionalTaxes;
    // setProductService starts measurable products at 0 and otherwise adds one or takes the kit
    // quantity. createRefundOrderItem gives refund lines a negative remainder.
    @Column
    public double quantity = 0; // negative value means refund
    @Column
    @Deprecated
    public double measuredQuantity = 0;
    // isReturn tests this for a negative value. createRefundOrderItem copies the refund line's own
    // negative quantity into it.
    @Column
    public double maxReturnQuantity = 0; // maximum allowed return quantity
    @Column
    public Integer rmpType;
    // Sum of the automatic and item-assigned discounts, without the order-level ones.
    // applyOrderLevelDiscounts subtracts it from discount to find the previous order-level share.
    @Column
    public double individualDiscount;

    // Replaces the regular price when applyMemberPrice is called with member pricing active and
    // this value is set and nonzero after rounding.
    @Column
    public Double memberPrice;
    @Column
    public String membershipId;
    // Cache filled from DBMembershipActivation.getForOrderItem while it is null, or set directly
    // by setProductService and setMembershipActivation.
    private DBMembershipActivation mMembershipActivation;

    @Column
    public Double cost;

    @Column
    public boolean returnToStock;
    @Column
    public boolean isMembership;
    @Column
    public boolean isService;
    @Column
    public boolean isMeal;
    @Column
    public Integer giftCardId;
    @Column
    public Long giftCardMobileId;
    @Column
    public Integer customerId;
    @Column
    public Long customerMobileId;

    @Column
    public String productAttributes;
    // Cached sum of the selected attribute value prices. setAttributes recomputes it, and
    // getAttributesCost fills it on first use.
    private Double mAttributesCost;

    @Column
    public Integer menuId;

    @Column
    public String menuName;

    @Column
    public Integer stylistId;

    @Column
    public Date createdOn;

    @Column
    public Integer customerGroupNumber;

    @Column
    @Deprecated
    public String discountCode;

    @Column
    public Integer splitBillNumber;

    @Column
    public Double redemptionQuantity;

    @Column
    public Integer mealGroupNumber;

    // Holder that callers set and read; nothing in this class fills it.
    private HashMap<Integer, ArrayList<DBOrderItem>> mSelectedMealItemsCache;
    @Column
    public String customAttributes;

    // Parsed form of customAttributes. Getters and setters change only this object, and only
    // saveWithoutRelations and toMapRepresentation write it back to the JSON column, so calling
    // reloadCustomAttributes before then discards those edits.
    private OrderItemCustomAttributes mParsedCustomAttributes;

    @Column
    public Integer kitGroupNumber; // when product was added into order because it's a part of a kit

    @Column
    public Long returnItemMobileId;

    @Column
    public Integer orderPackageItemId;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private DBOrderPackageItem mOrderPackageItem;

    // Flag that callers set; this class only stores it and returns it.
    private boolean isOrderPackageItemProcessed = false;

    // Original sold line that this refund line returns, loaded through returnItemMobileId. While
    // it is set, discount and tax calculation copy the original's values prorated by quantity
    // instead of applying discounts and taxes afresh.
    @SuppressWarnings("unused")
    public DBOrderItem mReturnItem;

    @Column
    public Integer taxCategoryId;

    // Every modifier row of the item, deleted ones included. getMenuModifiers loads it once, and
    // setMenuModifiers replaces it and refreshes the cost cache.
    private List<DBOrderItemMenuModifier> mMenuModifiers;
    // Category stored through taxCategoryId and loaded lazily by getAssignedTaxCategory.
    private DBTaxCategory mAssignedTaxCategory;
    // Category chosen by getTaxCategory, cached until the assigned category changes or resetTaxes
    // runs.
    private DBTaxCategory mCurrentTaxCategory;
    // Per-tax amounts keyed by tax id string. Each tax recalculation rebuilds it from an empty map
    // before serializing it into additionalTaxes.
    private HashMap<String, String> mAmountByTaxMap;

    // Every discount row of the item, deleted ones included, loaded once by getOrderDiscounts. The
    // per-assignment-type lists are filtered copies of it, while the unfiltered call returns this
    // list itself.
    private List<DBOrderDiscount> mOrderDiscounts;
    // Pending item discounts added by setItemLevelDiscountsToApply; recalculateItemLevelDiscounts
    // moves them into the discount list and clears this list.
    private List<DBOrderDiscount> mItemLevelDiscountsToApply = new ArrayList<>();
    // Pending order-level discounts, added one at a time and moved into the discount list by
    // applyOrderLevelDiscounts.
    private List<DBOrderDiscount> mOrderLevelDiscountsToApply = new ArrayList<>();
    private List<DBCartRestriction> mAppliedRestrictions = new ArrayList<>();
    // Set by setAutomatedOrderDiscount and reset at the end of every recalculateTotal call.
    private boolean mIsAutomatedDiscountApplied = false;
    // Set by clearOrderDiscounts and reset by recalculateItemLevelDiscounts.
    private boolean mIsDiscountsCleared = false;

    @Column
    @IgnoreServerValue
    public Long bookingMId;

    @Column
    public Integer adId;

    // Cached customer. setCustomer writes it together with both id columns, and getCustomer looks
    // it up when it is null.
    private DBCustomer mCustomer;
    private DBGiftCard mGiftCard;

    private boolean mIsPricePopupShown = false;

    // When null, shouldBeSentToKitchen decides from the product on first use and stores the answer
    // here; toString also reads it.
    @Column
    public Boolean sendToKitchen; // Nullable boolean
    /**
     * dbOrder item can only be added to the kitchen orders once (if at all)
     * set to true when it is added to the kitchen orders
     */
    private Boolean mIsSentToKitchen;

    // When set, getSubTotal returns it unchanged instead of full price times quantity, and
    // getTipEligibleSubTotal also falls back to getSubTotal.
    @Column
    public Double predefinedSubtotal;

    @Column
    public boolean isDiscountsAutomationDisabled = false;

    private boolean mIsVisibleOnReceipt = true;

    @Column
    public Integer kitProductItemId; // when product was added into order because it's a part of a kit
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private DBProductService mKitProductItem;

    // Lazy product cache. setProductService also copies the product's fields into the columns of
    // this line.
    private DBProductService mProductService;

    @Column
    public Integer shippingOptionId;

    @Column
    public Date shippingDate;

    // Bit set of Shipping.Type bit values. Zero means no restriction, and
    // getApplicableShippingTypes then returns every company type.
    @Column
    public int availableShippingMethods;

    @Column
    public boolean isTaxesDisabled = false;

    @Column
    public Integer shippingStatusId;

    @Column
    public Date processingStartDate;

    @Column
    public Date processingEndDate;

    @Column
    public boolean actionsRequired;

    @Column
    public Date orderLastPutOnHoldDate;

    // Compared with orderLastPutOnHoldDate in isPrintableToKitchen(boolean) to decide whether a
    // line already sent to the kitchen is printed again.
    @Column
    public Date itemPutOnHoldDate;

    // Cached answer of isPartOfAutomatedDiscount; setAutomatedDiscountApplied resets it to null so
    // the next call recomputes it.
    private Boolean mIsPartOfAutomatedDiscount;

    @Column
    public String externalTransactionData;

    // Not a column. While it is true, recalculateTaxForAmount clears every tax of the line, and
    // createRefundOrderItem passes it on.
    private boolean mIsTaxExempt = false;

    // Stored ItemSource value; getItemSource maps unknown numbers back to Register.
    @Column
    public int itemSource = ItemSource.Register.getValue();

    private DBRefundDetails mRefundDetails;
    private List<DBSignedWaiver> mSignedWaiversCache;
    private DBEmployee mSalesPerson;

    public boolean isProcessing = false;
    public int itemType = ITEM;

    // Cached modifier cost. setMenuModifiers refreshes it, getMenuModifiersCost fills it when it
    // is null, and reloadModifiers and resetModifierCaches leave it as it is.
    private Double mMenuModifiersCost;
    // One-entry tax map for refunds of lines from another company's order. It is built once and
    // reused by later tax recalculations of this object.
    private HashMap<String, String> mMatchedTaxToRefundMap;
    // Cached answer of requiresModifiers, cleared by resetModifierCaches.
    private Boolean mRequiresModifiersCache;
    // Cached total of the active discounts whose tax behavior is a rebate. recalculateTotal
    // refreshes it when the discount amount changes or recalculation is forced.
    private Double mRebateAmount;
    // Rebate category cached by getTaxCategory while the order qualifies; resetTaxes clears it.
    private DBTaxCategory mRebateTaxCategory;
    private DBProductAttributesMap mMatrixCombination;
    private Map<DBProductAttributes, List<DBProductAttributesMap>> mAttributes;

    // Active modifiers grouped by modifier set. getMenuModifiersItems fills it, and
    // resetModifierCaches clears it.
    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> mMenuModifiersItemsCache;

    // Available taxes per tax category id, fetched once per id. resetTaxes drops the whole cache.
    private SparseArray<List<DBTax>> mCategoryTaxesCache;

    // Gives a new line its defaults: the current time as creation date and the company's
    // add-to-stock-on-refund setting. Restaurant businesses also get group 0 and the guest
    // customer when one exists. Without a current company only the date is set.
    public DBOrderItem() {
        this.createdOn = DateUtil.sqlNow();

        DBCompany currentCompany = DBCompany.currentCompany();
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
        if (currentCompany != null) {
            returnToStock = currentCompany.addToStockOnRefund;
            if (businessType.isRestaurant()) {
                customerGroupNumber = 0;
                DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
                if (guestCustomer != null) {
                    setCustomer(guestCustomer);
                }
            }
        }
    }

    // Builds a bare row of the given kind for list display. It does not run the no-argument
    // constructor, so createdOn, returnToStock and the restaurant guest defaults stay unset.
    public DBOrderItem(int itemType) {
        this.itemType = itemType;
    }

    public void setVisibleOnReceipt(boolean visibleOnReceipt) {
        mIsVisibleOnReceipt = visibleOnReceipt;
    }

    public boolean isVisibleOnReceipt() {
        return mIsVisibleOnReceipt;
    }

    public boolean isPricePopupShown() {
        return mIsPricePopupShown;
    }
    public void setPricePopupShown(boolean pricePopupShown) {
        mIsPricePopupShown = pricePopupShown;
    }

    // Looks the category up by taxCategoryId while the cache is empty. A missing row keeps the
    // cache null, so the lookup repeats on the next call.
    public DBTaxCategory getAssignedTaxCategory() {
        if (mAssignedTaxCategory == null && taxCategoryId != null) {
            mAssignedTaxCategory = SyncableEntity.findById(DBTaxCategory.class, taxCategoryId);
        }
        return mAssignedTaxCategory;
    }

    // Clearing mCurrentTaxCategory makes the next getTaxCategory call choose again with the new
    // assignment.
    public void setAssignedTaxCategory(DBTaxCategory category) {
        taxCategoryId = category != null ? category.id : null;
        mAssignedTaxCategory = category;
        mCurrentTaxCategory = null;
    }

    public void setBooking(DBBooking booking) {
        if (booking == null) {
            return;
        }

        bookingMId = booking.mobileId;
    }

    // Member or regular pricing is reapplied only when the order mobile id actually changes, so
    // setting the same order again leaves a manually set price alone.
    @Override
    public void setOrder(DBOrder order) {
        Long previousOrderId = getOrderMobileId();
        super.setOrder(order);
        if (Objects.equals(previousOrderId, getOrderMobileId())) {
            return;
        }
        applyMemberPrice(order.isMemberPriceEligible());
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        setPrice(price, false);
    }

    // Compares cent-rounded values, so a tiny change is ignored. For example, a current 4.999 and
    // a new 5.001 both round to 5.00, and the method returns before originalPrice is touched even
    // when updateOriginalPrice is true.
    public void setPrice(double price, boolean updateOriginalPrice) {
        double previousPrice = Money.roundToCents(this.price);
        double newPrice = Money.roundToCents(price);
        if (newPrice == previousPrice) {
            return;
        }
        this.price = newPrice;

        if (updateOriginalPrice) {
            this.originalPrice = newPrice;
        }
        LogManager.log("%s price changed from %s to %s, original price updated? %s",
                this, previousPrice, newPrice, updateOriginalPrice);
    }

    // Keeps originalTotal equal to total on every write.
    public void setTotal(double total) {
        this.total = total;
        this.originalTotal = total;
    }

    // True when any required modifier set has fewer selected modifiers than its minimum; for
    // example, a set needing 2 with 1 selected gives true. The answer is cached until
    // resetModifierCaches runs, except for a line without a product, which returns false and
    // caches nothing.
    public boolean requiresModifiers() {
        if (mRequiresModifiersCache != null) {
            return mRequiresModifiersCache;
        }

        boolean requiresModifiers = false;
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> selectedModifiersMap = getMenuModifiersItems();
        DBProductService productService = getProductService();
        if (productService == null) {
            return false;
        }

        boolean hasRequiredModifiers = productService.hasRequiredModifiers(getOrder());
        if (!hasRequiredModifiers) {
            mRequiresModifiersCache = false;
            return false;
        }

        for (DBMenuModifierSet.ModifierSetItem requiredModifierSet : productService.getRequiredModifiers(getOrder())) {
            List<DBMenuModifier.ModifierItem> selectedModifiers = selectedModifiersMap.get(requiredModifierSet);
            int selectedModifiersCount = (selectedModifiers == null) ? 0 : selectedModifiers.size();
            requiresModifiers = requiresModifiers || (requiredModifierSet.getMinRequiredModifiers() > selectedModifiersCount);
        }

        mRequiresModifiersCache = requiresModifiers;
        return requiresModifiers;
    }

    // Caches whether an automated discount from DiscountSource.Astro could apply to this product.
    // Gift cards and services never qualify, and the company must have the integration enabled
    // outside online mode. An automatically assigned discount that is already active also makes it
    // false.
    public boolean isPartOfAutomatedDiscount() {
        if (mIsPartOfAutomatedDiscount != null) {
            return mIsPartOfAutomatedDiscount;
        }

        if (isGiftCard() || isService) {
            return (mIsPartOfAutomatedDiscount = false);
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.enableAstroIntegration || DBCompany.AstroConfiguration.isOnlineMode()) {
            return (mIsPartOfAutomatedDiscount = false);
        }

        List<DBOrderDiscount> astroDiscounts = getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically);
        if (!astroDiscounts.isEmpty()) {
            return (mIsPartOfAutomatedDiscount = false);
        }

        return (mIsPartOfAutomatedDiscount = getFirstAvailableAutomatedDiscount() != null);
    }

    // Joins automated discounts of that source to their product links and returns the first one
    // for this productId, or null when the line has no productId.
    public DBDiscount getFirstAvailableAutomatedDiscount() {
        if (productId == null) {
            return null;
        }
        From query = DBDiscount.getDiscountsQuery(DBDiscount.Role.AutomatedDiscount)
                .where("d.discountSourceId = ?", DBDiscount.DiscountSource.Astro.getId())
                .join(DBDiscountAppliedToProductService.class).as("dp")
                    .on("d.id = dp.discountId")
                .where("dp.productId = ?", productId);
        return (DBDiscount) query.executeSingle();
    }

    public DBOrderItem.ItemSource getItemSource() {
        return ItemSource.fromValue(itemSource);
    }

    public boolean isLateCheckoutFee() {
        return getItemSource() == ItemSource.LateCheckoutFee;
    }

    // Only a counted product line of at least 2 units can be split. Refunds, measurable products,
    // kit, package-redemption and meal parts, system-source lines and free reward items cannot,
    // and neither can a line without a product.
    public boolean canBeSplit() {
        if (getProductService() != null) {
            if (getProductService().isMeasurable()) {
                return false;
            }

            if (quantity < 2) {
                return false;
            }

            if (isRefund()) {
                return false;
            }

            if (kitProductItemId != null) {
                return false;
            }

            if (orderPackageItemId != null) {
                return false;
            }

            if (getItemSource().isSystem()) {
                return false;
            }

            if (mealGroupNumber != null) {
                return false;
            }

            if (isAstroFreeItem()) {
                return false;
            }

            return true;
        }

        return false;
    }

    // Lines group only when the price and every identity field match. Modifiers are compared by
    // their JSON string and custom attributes by notes alone. Price is compared with ==, which
    // works because setPrice stores cent-rounded values.
    public boolean canBeGroupedWith(DBOrderItem item) {
        return this.price == item.price &&
               Objects.equals(this.cost, item.cost) &&
               Objects.equals(this.name, item.name) &&
               Objects.equals(this.productId, item.productId) &&
               Objects.equals(this.sku, item.sku) &&
               Objects.equals(this.membershipId, item.membershipId) &&
               Objects.equals(this.memberPrice, item.memberPrice) &&
               Objects.equals(this.stylistId, item.stylistId) &&
               Objects.equals(this.customerId, item.customerId) &&
               Objects.equals(this.customerMobileId, item.customerMobileId) &&
               Objects.equals(this.shippingOptionId, item.shippingOptionId) &&
               Objects.equals(this.shippingDate, item.shippingDate) &&
               Objects.equals(this.shippingStatusId, item.shippingStatusId) &&
               Objects.equals(this.bookingMId, item.bookingMId) &&
               Objects.equals(this.getMenuModifiersAsString(), item.getMenuModifiersAsString()) &&
               Objects.equals(this.productAttributes, item.productAttributes) &&
               Objects.equals(this.getCustomAttributes().notes, item.getCustomAttributes().notes);
    }

    public boolean isItemLevelDiscountsCleared() { return mIsDiscountsCleared;}

    public boolean anyItemLevelDiscountsToApply() {
        return mItemLevelDiscountsToApply.size() > 0;
    }

    public List<DBOrderDiscount> getItemLevelDiscountsToApply() {
        return mItemLevelDiscountsToApply;
    }

    public void applyRestriction(DBCartRestriction restriction) {
        mAppliedRestrictions.add(restriction);
    }

    public List<DBCartRestriction> getAppliedRestrictions(){
        return mAppliedRestrictions;
    }

    public void clearAppliedRestrictions() {
        mAppliedRestrictions.clear();
    }

    public boolean isAutomatedDiscountApplied() { return mIsAutomatedDiscountApplied; }

    // Also drops the cached isPartOfAutomatedDiscount answer so it is computed again.
    private void setAutomatedDiscountApplied(boolean automatedDiscountApplied) {
        mIsAutomatedDiscountApplied = automatedDiscountApplied;
        mIsPartOfAutomatedDiscount = null;
    }

    // System-source lines always count as having automation disabled, whatever the stored flag
    // says.
    public boolean isDisableAutomatedDiscounts() {
        return isDiscountsAutomationDisabled || getItemSource().isSystem();
    }

    // Returns early on an unchanged value because onItemChanged also removes point-cost discounts
    // from the whole order.
    public void setDisableTaxes(boolean disableTaxes) {
        if (isTaxesDisabled == disableTaxes) {
            return;
        }

        isTaxesDisabled = disableTaxes;
        onItemChanged();
    }

    // isSystem(DeliveryFee) excludes delivery fees, so delivery fee lines keep their taxes while
    // the other system sources have taxes disabled.
    public boolean isDisableTaxes() {
        return isTaxesDisabled || getItemSource().isSystem(ItemSource.DeliveryFee);
    }

    public void setDisableAutomatedDiscounts(boolean disableAutomatedDiscounts) {
        if (isDiscountsAutomationDisabled == disableAutomatedDiscounts) {
            return;
        }

        isDiscountsAutomationDisabled = disableAutomatedDiscounts;
        onItemChanged();
    }

    public void addOrderLevelDiscountToApply(DBOrderDiscount discount) {
        mOrderLevelDiscountsToApply.add(discount);
    }

    // Appends a pending row for each discount, each computed on the subtotal left after the
    // automatic discount and the earlier rows. For example, subtotal 20 with automatic 2 gives a
    // base of 18, and a first discount of 3 leaves 15 for the second. A null or empty list clears
    // the item-assigned discounts instead, and without an order nothing happens.
    public void setItemLevelDiscountsToApply(List<DBDiscount> itemLevelDiscountsToApply) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (itemLevelDiscountsToApply == null || itemLevelDiscountsToApply.isEmpty()) {
            clearOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
            return;
        }

        int applyOrder = 0;
        double itemBaseSubTotal = Money.subtract(
                getSubTotal(),
                getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically)
        );

        for (DBDiscount discount : itemLevelDiscountsToApply) {
            DBDiscount.DiscountAmountDetails discountInfo = new DBDiscount.DiscountAmountDetails(discount);
            DBOrderDiscount orderDiscount = DBOrderDiscount.getForItem(discount, discountInfo, this, order, itemBaseSubTotal, applyOrder++);

            mItemLevelDiscountsToApply.add(orderDiscount);
            itemBaseSubTotal = Money.subtract(itemBaseSubTotal, orderDiscount.amount);
        }

        onDiscountChanged();
    }

    // Strips order-assigned discounts that cost points. Bundle lines, prepaid packages and lines
    // where DBLoyaltyProgram.isPunchh() is false are left unchanged. The saved list is replaced
    // and the amount flag raised only when something was removed.
    public boolean removePunchhDiscounts() {
        if (isBundleItem() || isPrepaidPackage() || !DBLoyaltyProgram.isPunchh()) {
            return false;
        }

        List<DBOrderDiscount> discounts = getOrderDiscounts(null);
        List<DBOrderDiscount> appliedOrderDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);

        boolean changesMade = removePunchhDiscounts(discounts, appliedOrderDiscounts);
        if (changesMade) {
            setOrderDiscounts(discounts);
            onDiscountAmountChanged();
        }

        return changesMade;
    }

    // returns whether there were changes made
    private boolean removePunchhDiscounts(List<DBOrderDiscount> discounts, List<DBOrderDiscount> appliedOrderDiscounts) {
        // Saved rows stay in the list flagged deleted; rows never saved are also taken out of the
        // list.
        boolean changesMade = false;

        for (DBOrderDiscount discount : appliedOrderDiscounts) {
            DBDiscount d = discount.getDiscount();
            if (d != null && d.pointCost != null) {
                changesMade = true;

                discount.markAsDeleted();
                if (!discount.isSaved()) {
                    discounts.remove(discount);
                }
            }
        }

        return changesMade;
    }

    // Replaces the point-cost order discounts with one row per map entry. Each row is a per-item
    // amount equal to the entry's value, with quantity 1. The largest apply order puts these rows
    // last in sorted lists. The group is the coupon code's hash, or Integer.MAX_VALUE - 1 when
    // there is no code, so rows with the same code share a group. Without an order nothing is
    // done.
    public void applyPunchhDiscounts(Map<DBDiscount, Double> discounts) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        List<DBOrderDiscount> allOrderDiscounts = getOrderDiscounts(null);
        List<DBOrderDiscount> appliedOrderDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);

        boolean changesMade = removePunchhDiscounts(allOrderDiscounts, appliedOrderDiscounts);
        // A non-empty map always counts as a change, even if no old point-cost rows were present.
        if (!discounts.isEmpty()) {
            changesMade = true;
        }

        for (Map.Entry<DBDiscount, Double> discountInfo : discounts.entrySet()) {
            DBDiscount discount = discountInfo.getKey();
            DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, this, order);
            DBDiscount.DiscountAmountDetails discountInfo2 = new DBDiscount.DiscountAmountDetails();
            // Amount and rate both take the map value, which is why the amount type is a per-item
            // amount rather than a percentage.
            discountInfo2.amount = orderDiscount.amount = discountInfo.getValue();
            discountInfo2.rate = orderDiscount.rate = discountInfo.getValue();
            discountInfo2.amountType = DBDiscount.AmountType.AmountPerItem;
            orderDiscount.amountType = discountInfo2.amountType.getValue();
            orderDiscount.setAmountDetails(discountInfo2);
            orderDiscount.amount = discountInfo2.amount;
            orderDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedToOrder);
            orderDiscount.applyOrder = Integer.MAX_VALUE;
            orderDiscount.quantity = 1;
            orderDiscount.orderGroup = (TextUtils.isEmpty(discount.couponCode) || discount.couponCode == null)
                    ? (Integer.MAX_VALUE - 1) : discount.couponCode.hashCode();

            allOrderDiscounts.add(orderDiscount);

        }

        // The list is stored even when nothing changed; only the amount flag depends on a change.
        setOrderDiscounts(allOrderDiscounts);

        if (changesMade) {
            onDiscountAmountChanged();
        }
    }

    // Marks the line for the next recalculateTotal. The order's finalized-or-locked state is
    // passed to DeviceManager.assertError, and point-cost discounts are removed from the whole
    // order on every change.
    public void onItemChanged() {
        DBOrder order = getOrder();
        DeviceManager.assertError(
                order != null && (order.isFinalized() || !order.isChangesAllowed()),
                DeviceManager.AssertionType.OrderEditingNotAllowed);

        if (order != null) {
            order.removePunchhDiscounts();
        }

        mIsItemChanged = true;
    }

    public boolean isItemChanged() {
        return mIsItemChanged;
    }

    // Declared after its accessors; recalculateTotal clears it at the end of every call.
    private boolean mIsItemChanged = false;

    // Marks a change in which discounts apply or in their type; recalculateItemLevelDiscounts then
    // recomputes the amounts.
    public void onDiscountChanged() {
        mIsDiscountChanged = true;
    }

    public boolean isDiscountChanged() {
        return mIsDiscountChanged;
    }
    private boolean mIsDiscountChanged = false;

    // Tells recalculateTotal to rebuild individualDiscount, discount and the rebate amount from
    // the discount rows.
    public void onDiscountAmountChanged() { mIsDiscountAmountChanged = true; }
    public boolean isDiscountAmountChanged() {
        return mIsDiscountAmountChanged;
    }
    private boolean mIsDiscountAmountChanged = false;

    // Related rows are matched by this item's mobile id and, once the server has assigned one, by
    // its server id too.
    public List<DBCustomerSale> getCustomerSales() {
        From query = new Select().from(DBCustomerSale.class).where("orderItemMobileId = ?", mobileId);

        if (id != null) {
            query.or("orderItemId = ?", id);
        }

        return query.execute();
    }


    public List<DBBooking> getBookings() {
        From query = new Select().from(DBBooking.class)
                .where("orderItemMId = ?", mobileId);

        if (this.id != null) {
            query.or("orderItemId = ?", this.id);
        }

        return query.execute();
    }

    public List<DBBookingAddon> getAddons() {
        From query = new Select().from(DBBookingAddon.class)
                .where("orderItemMId = ?", mobileId);

        if (this.id != null) {
            query.or("orderItemId = ?", this.id);
        }

        return query.execute();
    }

    // Prefers a booking linked directly to the item. Otherwise it follows the first add-on's
    // bookingId, and returns null when there is no add-on or that id is not valid.
    public DBBooking getBooking() {
        List<DBBooking> bookings = getBookings();

        if (!bookings.isEmpty()) {
            return bookings.get(0);
        }

        List<DBBookingAddon> addons = getAddons();
        if (addons.isEmpty()) {
            return null;
        }

        DBBookingAddon addon = addons.get(0);
        if (addon != null && SyncableEntity.isValidEntityId(addon.bookingId)) {
            return SyncableEntity.findById(DBBooking.class, addon.bookingId);
        }

        return null;
    }

    // The waiver comes from the product's waiverId. When several waivers apply to the product, the
    // first returned is used.
    public DBWaiver getWaiver() {
        DBProductService product = getProductService();
        Integer waiverId = product != null && product.waiverId != null ? product.waiverId : null;
        if (waiverId == null) {
            return null;
        }

        List<DBWaiver> waivers = DBWaiver.getWaivers(DBWaiver.AppliedTo.Product, waiverId);
        return !waivers.isEmpty() ? waivers.get(0) : null;
    }

    public List<DBSignedWaiver> getSignedWaivers() {
        return getSignedWaivers(false);
    }

    // Food businesses always get an empty list. Otherwise the flag passed on the first call
    // decides what is cached, and later calls return that cache whatever flag they pass until
    // reloadSignedWaivers runs.
    public List<DBSignedWaiver> getSignedWaivers(boolean includeDeleted) {
        if (DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            mSignedWaiversCache = Collections.emptyList();
        } else {
            if (mSignedWaiversCache == null) {
                mSignedWaiversCache = DBSignedWaiver.getForOrderItem(this, includeDeleted);
            }
        }
        return mSignedWaiversCache;
    }

    public void reloadSignedWaivers() {
        mSignedWaiversCache = null;
    }

    public boolean waiverExists() {
        return !isRefund() && getWaiver() != null;
    }

    // True only when a waiver with active terms is required and at least one signed waiver exists.
    public boolean waiverCompleted() {
        List<DBSignedWaiver> signedWaivers = getSignedWaivers();
        return waiverRequired() && !signedWaivers.isEmpty();
    }

    // Refund lines never need a waiver, and a waiver without active terms does not count.
    public boolean waiverRequired() {
        DBWaiver waiver = getWaiver();
        DBWaiverTerms activeTerms = waiver == null ? null : waiver.getActiveTerms();
        return !isRefund() && activeTerms != null;
    }

    // Reads the current waivers before dropping the cache and clears the declined flag. Each saved
    // waiver is then written back flagged deleted, without relations; unsaved ones are simply
    // forgotten with the cache.
    public void resetSignedWaivers() {
        List<DBSignedWaiver> signedWaivers = getSignedWaivers();
        reloadSignedWaivers();
        getCustomAttributes().waiverDeclined = false;

        for (DBSignedWaiver waiver : signedWaivers) {
            if (waiver.isSaved()) {
                waiver.markAsDeleted();
                waiver.clearModifiedState();
                waiver.saveWithoutRelations();
            }
        }
    }

    public List<DBWalkInCustomer> getCheckIns() {
        From query = new Select().from(DBWalkInCustomer.class)
                .where("orderItemMId = ?", this.mobileId);

        if (this.id != null) {
            query.or("orderItemId = ?", this.id);
        }

        return query.execute();
    }

    // Parses the JSON once. fromJson returns a fresh default object for empty JSON, so callers can
    // set fields on the result directly.
    public OrderItemCustomAttributes getCustomAttributes() {
        if (mParsedCustomAttributes == null) {
            mParsedCustomAttributes = OrderItemCustomAttributes.fromJson(customAttributes);
        }
        return mParsedCustomAttributes;
    }

    public void reloadCustomAttributes() {
        mParsedCustomAttributes = null;
    }

    // The combination is looked up by product and sku only when the custom attributes say one is
    // present; it is passed !isReturn() and cached after the first lookup.
    public DBProductAttributesMap getMatrixCombination() {
        if (getCustomAttributes().containsAttributeCombination) {
            if (mMatrixCombination == null) {
                mMatrixCombination = DBProductAttributesMap.getMatrixCombination(productId, sku, !isReturn());
            }
            return mMatrixCombination;
        } else {
            return null;
        }
    }

    // Matrix combination stock takes priority, then the product's stock, and 0 when neither is
    // known.
    public Double getStock() {
        Double stockQuantity = null;

        if (getMatrixCombination() != null) {
            stockQuantity = getMatrixCombination().stockQuantity;
        }

        if (stockQuantity == null && getProductService() != null) {
            stockQuantity = getProductService().stock;
        }

        return stockQuantity != null ? stockQuantity : 0.0;
    }

    public HashMap<Integer, ArrayList<DBOrderItem>> getSelectedMealItemsCache() {
        return mSelectedMealItemsCache;
    }

    public void setSelectedMealItemsCache(HashMap<Integer, ArrayList<DBOrderItem>> selectedMealItemsCache) {
        mSelectedMealItemsCache = selectedMealItemsCache;
    }

    public void setOrderDiscounts(List<DBOrderDiscount> orderDiscounts) {
        mOrderDiscounts = orderDiscounts;
    }

    public void reloadOrderDiscounts() {
        mOrderDiscounts = null;
    }

    // Loads all discount rows of the item once. With a type, it returns a new filtered list in
    // stored order. With null, it sorts the cached list in place by apply order and returns the
    // cache itself, so callers that add to or remove from that list change the cache.
    public List<DBOrderDiscount> getOrderDiscounts(final DBOrderDiscount.AssignmentType assignmentType) {
        if (mOrderDiscounts == null) {
            From query = new Select().from(DBOrderDiscount.class)
                    .where("orderItemMobileId = ?", mobileId);

            if (this.id != null) {
                query.or("orderItemId = ?", this.id);
            }

            mOrderDiscounts = query.execute();
        }

        if (assignmentType != null) {
            return ListHelper.filter(mOrderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBOrderDiscount item) {
                    return Integer.valueOf(assignmentType.getId()).equals(item.assignmentType);
                }
            });
        }

        // Sort by apply order; discounts without one keep their position
        ListHelper.orderBy(mOrderDiscounts, new ListHelper.ItemCompareDelegate<DBOrderDiscount>() {
            @Override
            public Integer compare(DBOrderDiscount left, DBOrderDiscount right) {
                // Rows without an apply order compare as equal, and a missing right-hand order
                // counts as 0.
                if (left != null && right != null && left.applyOrder != null) {
                    return left.applyOrder.compareTo(right.applyOrder != null ? right.applyOrder : 0);
                }
                return 0;
            }
        });

        return mOrderDiscounts;
    }

    // Flags the active rows of the type deleted, or all rows when the type is null, and drops the
    // unsaved ones. Change flags are raised only if something was active, but the cleared flag is
    // set either way.
    public void clearOrderDiscounts(DBOrderDiscount.AssignmentType assignmentType) {
        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(null);
        List<DBOrderDiscount> activeDiscounts = getActiveOrderDiscounts(assignmentType);

        for (DBOrderDiscount orderDiscount : activeDiscounts) {
            orderDiscount.markAsDeleted();
            if (!orderDiscount.isSaved()) {
                orderDiscounts.remove(orderDiscount);
            }
        }

        if (activeDiscounts.size() > 0) {
            onDiscountChanged();
            onDiscountAmountChanged();
        }

        setOrderDiscounts(orderDiscounts);
        mIsDiscountsCleared = true;
    }

    // Maps each active item-assigned row to its discount definition.
    public List<DBDiscount> getAppliedDiscounts() {
        List<DBOrderDiscount> orderDiscounts = getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);

        return ListHelper.select(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, DBDiscount>() {
            @Override
            public DBDiscount getItem(DBOrderDiscount item) {
                return item.getDiscount();
            }
        });
    }

    public List<DBOrderDiscount> getActiveOrderDiscounts(final DBOrderDiscount.AssignmentType assignmentType) {
        return ListHelper.filter(getOrderDiscounts(assignmentType), new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount item) {
                return !item.isDeleted;
            }
        });
    }

    // A service fee row is an automatic row without a discount id and with code "_ServiceFee_".
    // getAutomatedOrderDiscount returns the first automatic row that is not one, deleted rows
    // included.
    public DBOrderDiscount getServiceOrderDiscount() {
        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically);

        return ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount orderDiscount) {
                return orderDiscount.discountId == null && "_ServiceFee_".equals(orderDiscount.code);
            }
        });
    }

    public DBOrderDiscount getAutomatedOrderDiscount() {
        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically);

        return ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount orderDiscount) {
                return orderDiscount.discountId != null || !"_ServiceFee_".equals(orderDiscount.code);
            }
        });
    }

    // Keeps a single automated row, updating it in place instead of adding a second one. Going
    // between none and some, a new amount type or a new discount id raises the discount-changed
    // flag, and each of those or a new amount or reserved amount raises the amount-changed flag.
    // Null flags the current row deleted and drops it if unsaved, and a first discount is
    // appended. The automated-applied flag is set in every case.
    public void setAutomatedOrderDiscount(DBOrderDiscount discount) {
        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(null);
        DBOrderDiscount currentDiscount = getAutomatedOrderDiscount();
        boolean isUpdated = false;

        if ((currentDiscount != null && !currentDiscount.isDeleted) && discount == null) {
            isUpdated = true;
        }

        if ((currentDiscount == null || currentDiscount.isDeleted) && discount != null) {
            isUpdated = true;
        }

        // Once isUpdated is true, every later check fires too, so adding or removing the row
        // raises both flags.
        if (isUpdated || currentDiscount != null && discount != null &&
                !currentDiscount.amountType.equals(discount.amountType)) {
            isUpdated = true;
            onDiscountChanged();
        }

        if (isUpdated || currentDiscount != null && discount != null &&
                !Objects.equals(currentDiscount.discountId, discount.discountId)) {
            isUpdated = true;
            onDiscountChanged();
        }

        // Amounts are compared exactly as doubles, so any difference counts as a change.
        if (isUpdated || currentDiscount != null && discount != null &&
                (currentDiscount.amount != discount.amount ||
                        currentDiscount.reservedAmount != discount.reservedAmount)) {
            isUpdated = true;
            onDiscountAmountChanged();
        }

        if (isUpdated) {
            if (currentDiscount != null) {
                if (discount != null) {
                    DBDiscount dbDiscount = discount.getDiscount();
                    if (dbDiscount != null) {
                        currentDiscount.setDiscount(dbDiscount);
                    }

                    // A row that was flagged deleted is revived and takes the new values rather
                    // than being replaced.
                    currentDiscount.isDeleted = false;
                    currentDiscount.amountType = discount.amountType;
                    currentDiscount.rate = discount.rate;
                    currentDiscount.amount = discount.amount;
                    currentDiscount.reservedAmount = discount.reservedAmount;
                    currentDiscount.quantity = discount.quantity;
                } else {
                    currentDiscount.markAsDeleted();
                    if (!currentDiscount.isSaved()) {
                        orderDiscounts.remove(currentDiscount);
                        setOrderDiscounts(orderDiscounts);
                    }
                }
            } else {
                orderDiscounts.add(discount);
                currentDiscount = discount;
                setOrderDiscounts(orderDiscounts);
            }
        }

        setAutomatedDiscountApplied(true);
    }

    public void setExternalTransactionData(String externalTransactionData) {
        this.externalTransactionData = externalTransactionData;
    }

    // Either gift card id or the product's gift card flag marks the line as a gift card.
    public boolean isGiftCard() {
        if (this.giftCardId != null || this.giftCardMobileId != null) {
            return true;
        }

        DBProductService productService = getProductService();
        return productService != null && productService.isGiftCard;
    }

    public boolean isPrepaidAccount() {
        return isGiftCard() && DBGiftCard.isPrepaidAccount(getGiftCard());
    }

    // Resolves the card in order: the cache, then a local card by mobile id, then a copy of the
    // server card by id. As a last resort the card is rebuilt from the transaction data JSON and
    // marked processed and validated. Parse failures are logged and leave the result null.
    public DBGiftCard getGiftCard() {
        if (this.giftCardId == null && this.giftCardMobileId == null) {
            return null;
        }

        if (mGiftCard == null && this.giftCardMobileId != null) {
            mGiftCard = SyncableEntity.findByMobileId(DBGiftCard.class, this.giftCardMobileId);
        }

        if (mGiftCard == null && this.giftCardId != null) {
            DBGiftCard sharedGiftCard = SyncableEntity.findById(DBGiftCard.class, this.giftCardId);
            if (sharedGiftCard != null) {
                // setGiftCard takes the ids from the new copy, replacing the stored ones.
                setGiftCard(new DBGiftCard(sharedGiftCard));
            } else {
                if (!TextUtils.isEmpty(externalTransactionData)) {
                    try {
                        JSONObject externalTransactionDataJson = new JSONObject(externalTransactionData);
                        String transactionData = externalTransactionDataJson.getString(WebPaymentTask.NODE_TRANSACTION_DATA);
                        if (!TextUtils.isEmpty(transactionData)) {
                            JSONObject giftCardJson = new JSONObject(transactionData);
                            DBGiftCard giftCard = new DBGiftCard();
                            giftCard.mapPropertyValuesFromJSON(giftCardJson);

                            giftCard.isProcessed = true;
                            giftCard.isValidated = true;
                            setGiftCard(giftCard);
                        }
                    } catch (Exception e) {
                        LogManager.log("Failed to extract Gift Card entity from externalTransactionData: %s", e.getMessage());
                        LogManager.log(e);
                    }
                }
            }
        }

        return mGiftCard;
    }

    // Keeps both id columns and the cache in step; null clears all three.
    public void setGiftCard(DBGiftCard giftCard) {
        this.giftCardId = giftCard != null ? giftCard.getServerId() : null;
        this.giftCardMobileId = giftCard != null ? giftCard.mobileId : null;
        mGiftCard = giftCard;
    }

    public DBMembershipActivation getMembershipActivation() {
        if (mMembershipActivation == null) {
            mMembershipActivation = DBMembershipActivation.getForOrderItem(this);
        }
        return mMembershipActivation;
    }

    public void setMembershipActivation(DBMembershipActivation membershipActivation) {
        mMembershipActivation = membershipActivation;
    }

    public void reloadRefundDetails() {
        mRefundDetails = null;
    }

    public DBRefundDetails getRefundDetails() {
        if (mRefundDetails == null) {
            mRefundDetails = DBRefundDetails.getForOrderItem(this);
        }
        return mRefundDetails;
    }

    // Links the details to this line's order and item by mobile id.
    public void setRefundDetails(DBRefundDetails refundDetails) {
        mRefundDetails = refundDetails;
        mRefundDetails.orderMobileId = this.orderMobileId;
        mRefundDetails.orderItemMobileId = this.mobileId;
    }

    // Only refunds of plain products need disposition details, so services, gift cards and
    // products with a positive rmptProductTypeId are excluded. Details are then required when the
    // company uses ReturnDisposition and none exist or the existing ones are deleted.
    public boolean refundDetailsRequired() {
        DBProductService product = getProductService();
        boolean isRefundableProduct = isRefund() && !isService && !isGiftCard() &&
                (product == null || product.rmptProductTypeId == null || product.rmptProductTypeId <= 0);

        if (!isRefundableProduct) {
            return false;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return false;
        }

        DBRefundDetails refundDetails = getRefundDetails();
        boolean isRefundRequired = company.getRefundOptionsType() == DBCompany.RefundOptionsType.ReturnDisposition &&
                (refundDetails == null || refundDetails.isDeleted);

        return isRefundRequired;
    }

    // Runs the default constructor first so the company and restaurant defaults exist before
    // setOrder applies member pricing.
    public DBOrderItem(DBOrder order) {
        this();
        setOrder(order);
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setTaxExempt(boolean isTaxExempt) {
        this.mIsTaxExempt = isTaxExempt;
    }

    public boolean isTaxExempt() {
        return this.mIsTaxExempt;
    }

    public double getMaxReturnQuantity() {
        return this.maxReturnQuantity;
    }

    public HashMap<String, String> getAmountByTaxMap() {
        // Parses additionalTaxes into a map from tax id to amount text. Values are read with
        // optString, so numbers come back as their text form.
        if (mAmountByTaxMap == null) {
            // A null or unparsable additionalTaxes yields a fresh empty map that is not cached.
            // Entries put into that map are not kept, unless combineAmountTaxMap caches it.
            if (additionalTaxes == null) {
                return new HashMap<>();
            }

            JSONObject amountByTaxJson;
            try {
                amountByTaxJson = new JSONObject(additionalTaxes);
            } catch (JSONException e) {
                return new HashMap<>();
            }

            mAmountByTaxMap = new HashMap<>();

            Iterator<String> keysItr = amountByTaxJson.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = amountByTaxJson.optString(key);
                mAmountByTaxMap.put(key, value);
            }
        }
        return mAmountByTaxMap;
    }

    // An empty cache serializes as an empty JSON object, and the cache is created if it was
    // missing.
    private String serializeTaxesToJSON() {
        if (mAmountByTaxMap == null) {
            mAmountByTaxMap = new HashMap<>();
        }

        JSONObject amountByTaxJson = new JSONObject(mAmountByTaxMap);
        return amountByTaxJson.toString();
    }

    // Merges another map into this one and caches the result, summing values for shared ids; for
    // example, "1.5" and "0.25" give "1.75". If either value does not parse, the old one stays.
    // additionalTaxes and additionalTaxesValue are left as they were.
    public void combineAmountTaxMap(Map<String, String> secondTaxAmountMap) {
        HashMap<String, String> firstTaxAmountMap = getAmountByTaxMap();
        mAmountByTaxMap = firstTaxAmountMap;
        secondTaxAmountMap.forEach((key, newValue) -> firstTaxAmountMap.merge(key,
                newValue, (oldValue, newV) -> {
                    try {
                        double oldTax = Double.parseDouble(oldValue);
                        double newTax = Double.parseDouble(newValue);
                        return String.valueOf(oldTax + newTax);
                    } catch (NumberFormatException e) {
                        return oldValue;
                    }
                }));

    }

    // Loaded by productId on first use. A missing product leaves the cache null, so the query
    // repeats on each call.
    public DBProductService getProductService() {
        if (mProductService == null && this.productId != null) {
            mProductService = new Select().from(DBProductService.class)
                    .where("id=?", this.productId)
                    .executeSingle();
        }
        return mProductService;
    }

    public DBProductService getKitProductItem() {
        if (mKitProductItem == null && this.kitProductItemId != null) {
            mKitProductItem = new Select()
                    .from(DBProductService.class)
                    .where("id=?", this.kitProductItemId)
                    .executeSingle();
        }
        return mKitProductItem;
    }

    // Switches to the member price or back to originalPrice, comparing cent-rounded values so an
    // equal price does not mark the line changed. A zero member or original price is ignored, and
    // gift cards keep their price.
    public void applyMemberPrice(boolean memberPriceActive) {
        if (isGiftCard()) return;

        if (memberPriceActive) {
            double memPrice = Money.roundToCents(memberPrice);
            if (memberPrice != null && memPrice != 0 && Money.roundToCents(getPrice()) != memPrice) {
                setPrice(memPrice);
                onItemChanged();
            }
        } else if (originalPrice != null) {
            double originalPriceRounded = Money.roundToCents(originalPrice);
            if (originalPriceRounded != 0 && Money.roundToCents(getPrice()) != originalPriceRounded) {
                setPrice(originalPrice);
                onItemChanged();
            }
        }
    }

    // Copies the product into this line: name, units, category, kit or regular price, member
    // price, cost, sku, flags, tax category and kitchen routing. It also claims the pending
    // walk-in, matrix and menu data the product carries, clearing them on the product. Gift card
    // and membership activation records are created as needed, and the allowed shipping bits are
    // derived last.
    public void setProductService(DBProductService service) {
        mProductService = service;
        mProductService.enableGrouping(true);
        mMatrixCombination = mProductService.matrixCombination;

        name = mProductService.name;
        setDisplayUnits(mProductService.priceUnit);
        setContainsAttributeCombination(mMatrixCombination != null);

        DBCategory category = mProductService.getCategory();
        if (category != null) {
            categoryName = category.name;
        }

        productId = mProductService.id;

        // The kit price wins over the product price, and setPrice runs only after originalPrice is
        // set.
        originalPrice = mProductService.kitPrice == null ? mProductService.getPrice() : mProductService.kitPrice;
        setPrice(originalPrice);
        memberPrice = mProductService.memberPrice;

        cost = mProductService.cost;
        sku = mProductService.sku;

        isService = mProductService.isService;
        isMeal = mProductService.isMeal;

        sendToKitchen = mProductService.shouldBeSentToKitchen();

        taxCategoryId = mProductService.taxCategoryId;

        DBOrder order = getOrder();
        if (order != null) {
            // Member pricing runs before the quantity is set, and only when the line already has
            // an order.
            applyMemberPrice(order.isMemberPriceEligible());
        }

        // Measurable products start at quantity 0 with the product's tare. Other products take the
        // kit quantity, or add one to the current quantity, so a fresh line goes from 0 to 1.
        if (mProductService.isMeasurable()) {
            quantity = 0;
            setTareWeight(mProductService.tareWeight);
        } else {
            quantity = mProductService.kitQuantity != null
                    ? mProductService.kitQuantity
                    : quantity + 1;
        }

        DBKitProductItem kitProductItem = mProductService.kitProductItem;
        if (kitProductItem != null) {
            kitProductItemId = kitProductItem.kitProductId;
            kitGroupNumber = kitProductItem.getKitGroupId();
        }

        // Links the product's pending walk-in to this line and clears it on the product, so it is
        // not linked to another line later.
        if (mProductService.walkInCustomer != null) {
            mProductService.walkInCustomer.setOrderItem(this);
            mProductService.walkInCustomer = null;
        }

        if (mProductService.isGiftCard) {
            if (getGiftCard() == null) {
                setGiftCard(new DBGiftCard(getPrice()));
            }
        }

        // Runs only when no activation exists. The term defaults to 1 when missing or not
        // positive. Charge-in-full sets the quantity to the term, so a term of 12 charged in full
        // gives quantity 12. Membership lines get automated discounts disabled.
        if (mProductService.isMembership()) {
            if (getMembershipActivation() == null) {
                isMembership = true;
                Integer membershipTerm = mProductService.rmptDefaultTerm;
                if (membershipTerm == null || membershipTerm <= 0) {
                    membershipTerm = 1;
                }

                if (mProductService.rmptChargeInFull) {
                    quantity = membershipTerm;
                }

                DBMembershipActivation activation = new DBMembershipActivation(this);
                getCustomAttributes().membershipTerm = membershipTerm;
                getCustomAttributes().membershipId = activation.membershipId;
                activation.term = membershipTerm;
                setDisableAutomatedDiscounts(true);
                setMembershipActivation(activation);
            }
        }

        // Records the menu id and name, then clears the product's menu data.
        if (mProductService.menuProduct != null) {
            menuId = mProductService.menuProduct.menuId;
            DBMenu menu = DBMenu.findById(DBMenu.class, mProductService.menuProduct.menuId);
            if (menu != null) {
                menuName = menu.menuName;
            }

            // we don't need it anymore
            mProductService.menuProduct = null;
        }

        // Takes name (when not empty), cost and sku from the combination. Each selected matrix id
        // and value name becomes an attribute with a one-element value list, and ids without a
        // matching product attribute are skipped.
        if (mMatrixCombination != null) {
            if (!TextUtils.isEmpty(mMatrixCombination.name)) {
                name = mMatrixCombination.name;
            }
            cost = mMatrixCombination.cost;
            sku = mMatrixCombination.sku;

            Map<DBProductAttributes, List<DBProductAttributesMap>> selectedMatrixAttributes = new HashMap<>();
            Map<Integer, String> selectedMatrixList = mMatrixCombination.getSelectedMatrixList();

            for (final Integer matrixId : selectedMatrixList.keySet()) {
                String matrixValue = selectedMatrixList.get(matrixId);

                DBProductAttributes matrixAttribute = ListHelper.firstOrDefault(mProductService.matrixAttributes, new ListHelper.ItemDelegate<DBProductAttributes, Boolean>() {
                    @Override
                    public Boolean getItem(DBProductAttributes dbProductAttributes) {
                        return dbProductAttributes.id.equals(matrixId);
                    }
                });

                List<DBProductAttributesMap> selectedMatrixValues = new ArrayList<>();
                DBProductAttributesMap selectedMatrixValue = new DBProductAttributesMap();
                selectedMatrixValue.id = matrixId;
                selectedMatrixValue.name = matrixValue;
                selectedMatrixValues.add(0, selectedMatrixValue);

                if (matrixAttribute != null) {
                    selectedMatrixAttributes.put(matrixAttribute, selectedMatrixValues);
                }
            }

            setAttributes(selectedMatrixAttributes);
            mProductService.matrixCombination = null;
        }

        // Only processable lines get shipping bits. An empty method list gives Ship plus Deliver
        // for ship-only products and nothing otherwise. A comma-separated list of type ids ORs
        // each type's bit, and StorePickup also adds None. Entries that fail to parse are logged
        // and skipped.
        if (canBeProcessed()) {
            if (TextUtils.isEmpty(mProductService.availableShippingMethods)) {
                if (mProductService.isShipOnly) {
                //set default values if shipping options are empty
                    availableShippingMethods = Shipping.Type.Ship.getBitValue()
                            | Shipping.Type.Deliver.getBitValue();
                }
            } else {
                String[] splitTypes = mProductService.availableShippingMethods.split(",");
                for (String shipMethod : splitTypes) {
                    try {
                        Shipping.Type shippingType = Shipping.Type.withId(Integer.parseInt(shipMethod));

                        availableShippingMethods |= shippingType.getBitValue();
                        if (shippingType == Shipping.Type.StorePickup) {
                            availableShippingMethods |= Shipping.Type.None.getBitValue();
                        }

                    } catch (Exception ex) {
                        LogManager.log("Error on parse availableShippingMethods: %s", ex.getMessage());
                        LogManager.log(ex);
                    }
                }
            }
        }
    }

    // Deserialized from productAttributes on first use; the result may be empty but is not null.
    public Map<DBProductAttributes, List<DBProductAttributesMap>> getAttributes() {
        if(mAttributes == null)
            mAttributes = deserializeAttributesFromJSON(productAttributes);

        return mAttributes;
    }

    public boolean hasAttributes() {
        return getProductService() != null && getProductService().hasAttributes();
    }

    // Keeps the map, its JSON and the cached cost in step. An empty map stores null JSON.
    public void setAttributes(Map<DBProductAttributes, List<DBProductAttributesMap>> attributes) {
        mAttributes = attributes;
        productAttributes = serializeAttributesToJSON(attributes);
        mAttributesCost = calculateAttributesCost();
    }

    public double getIndividualDiscountAmount() {
        return individualDiscount;
    }

    public double getDiscountAmount() {
        return getDiscountAmount(false);
    }

    // For example, a discount of 10 that includes a rebate of 3 gives 7 when rebates are excluded.
    public double getDiscountAmount(boolean excludeRebate) {
        return excludeRebate ? Money.subtract(discount, getRebateAmount()) : discount;
    }

    public double getDiscountAmount(DBOrderDiscount.AssignmentType type) {
        return getDiscountAmount(type, false);
    }

    public double getDiscountAmount(DBOrderDiscount.AssignmentType type, boolean isHiddenOnReceiptOnly) {
        return getDiscountAmount(type, isHiddenOnReceiptOnly, false);
    }

    // Sums the active rows of the type, or of all types when it is null. In hidden-only mode a row
    // counts only when its discount exists and is hidden on receipts. Rebate mode sums only the
    // rows whose discount has rebate tax behavior.
    public double getDiscountAmount(DBOrderDiscount.AssignmentType type, boolean isHiddenOnReceiptOnly, boolean rebateMode) {
        List<DBOrderDiscount> discounts = getActiveOrderDiscounts(type);
        if (rebateMode) {
            return getRebateAmountFromDiscounts(discounts);
        }

        return ListHelper.sumDouble(discounts, orderDiscount -> {
            DBDiscount discount = orderDiscount.getDiscount();
            return isHiddenOnReceiptOnly && (discount == null || discount.isVisibilityOnReceipt()) ? 0 : orderDiscount.amount;
        });
    }

    // Sums the rebate-type amounts over all active rows into the cache that getRebateAmount reads.
    private void recalculateRebateAmount() {
        List<DBOrderDiscount> discounts = getActiveOrderDiscounts(null);
        mRebateAmount = getRebateAmountFromDiscounts(discounts);
    }

    private double getRebateAmountFromDiscounts(List<DBOrderDiscount> discounts) {
        return ListHelper.sumDouble(discounts, orderDiscount -> {
            DBDiscount discount = orderDiscount.getDiscount();
            return discount != null && discount.getTaxBehavior().isRebate() ? orderDiscount.amount : 0;
        });
    }

    // Hidden discounts minus the service discount kept in the custom attributes; for example,
    // hidden 5 with service 2 gives 3.
    public double getHiddenDiscountAmount() {
        return Money.roundToCents(
                getDiscountAmount(null, true) - getServiceDiscount()
        );
    }

    // For example, a discount of 8 with hidden 3 gives 5 visible.
    public double getVisibleDiscountAmount() {
        return Money.roundToCents(
                getDiscountAmount() - getHiddenDiscountAmount()
        );
    }

    // Returns the signed-in employee only when the company auto-assigns salespeople and that
    // employee is a salesperson.
    public DBEmployee getDefaultSalesPerson() {
        DBEmployee user = DBEmployee.getCurrentUser();

        DBCompany company = DBCompany.currentCompany();
        boolean canSetDefaultUser = company != null &&
                company.shouldAutoAssignSalesPerson() &&
                user != null && user.isSalesPerson();

        return canSetDefaultUser ? user : null;
    }

    // A stylistId of 0 counts as no salesperson. A missing employee row keeps the cache null, so
    // the query repeats.
    public DBEmployee getSalesPerson() {
        if (mSalesPerson == null && stylistId != null && stylistId != 0)
            mSalesPerson = new Select().from(DBEmployee.class)
                    .where("id == ?", stylistId)
                    .executeSingle();

        return mSalesPerson;
    }

    public void setSalesPerson(DBEmployee salesPerson) {
        mSalesPerson = salesPerson;
        stylistId = salesPerson != null ? salesPerson.id : null;
    }

    public void setCustomer(DBCustomer customer) {
        customerId = customer == null ? null : customer.id;
        customerMobileId = customer == null ? null : customer.mobileId;

        mCustomer = customer;
    }

    public DBCustomer getCustomer(){
        if (mCustomer == null) {
            mCustomer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
        }
        return mCustomer;
    }

    public double getAttributesCost() {
        if (mAttributesCost == null) {
            mAttributesCost = calculateAttributesCost();
        }

        return mAttributesCost;
    }

    // Adds up every value price of every attribute; for example, two values at 0.50 and 1.25 give
    // 1.75.
    private double calculateAttributesCost() {
        Map<DBProductAttributes, List<DBProductAttributesMap>> attrs = getAttributes();
        if (attrs.isEmpty()) return 0;

        double total = 0;

        for (Map.Entry<DBProductAttributes, List<DBProductAttributesMap>> attr : attrs.entrySet()) {

            for (DBProductAttributesMap map : attr.getValue()) {
                total += map.price;
            }
        }

        return total;
    }

    public double getMenuModifiersCost() {
        if (mMenuModifiersCost == null) {
            mMenuModifiersCost = calculateMenuModifiersCost();
        }

        return mMenuModifiersCost;
    }

    // Sums price times quantity over live modifiers, with half-side pizza modifiers counting half.
    // For example, a 2.00 left-side topping at quantity 1 adds 1.00 and a 1.50 whole topping at
    // quantity 2 adds 3.00, for 4.00 in total. Rows with no price are skipped.
    public double calculateMenuModifiersCost() {
        List<DBOrderItemMenuModifier> currentMenuModifiers = getMenuModifiers();
        if (currentMenuModifiers.isEmpty()) return 0;

        double total = 0;
        for (DBOrderItemMenuModifier itemMenuModifier : currentMenuModifiers) {
            if(itemMenuModifier == null || itemMenuModifier.isDeleted || itemMenuModifier.price == null)
                continue;

            double nextMod = itemMenuModifier.price;

            DBOrderItemMenuModifier.PizzaSide pizzaSide = itemMenuModifier.getPizzaSide();
            if(pizzaSide == DBOrderItemMenuModifier.PizzaSide.Left ||
                    pizzaSide == DBOrderItemMenuModifier.PizzaSide.Right)
                nextMod = Money.divide(nextMod, 2);
            total = Money.add(total, Money.multiply(nextMod, itemMenuModifier.quantity));
        }

        return Money.roundToCents(total);
    }

    // Order processing applies only to company-enabled sales of plain goods: no refunds, services,
    // memberships, prepaid packages or gift cards.
    public boolean canBeProcessed() {

        DBCompany company = DBCompany.currentCompany();
        return company != null &&
                company.isOrderProcessingEnabled() && !isRefund() && !isService && !isMembership && !isPrepaidPackage() && getGiftCard() == null;
    }

    // A conflict exists when the item's own option is outside its allowed bits, when the order
    // option's id is lower than the item's, or when a shippable item's allowed bits exclude the
    // order option. Orders that decide at checkout, finalized orders and unprocessable items never
    // conflict.
    public boolean hasConflictingShippingOption() {
        DBOrder order = getOrder();

        if (order != null && !order.isFinalized() && canBeProcessed()) {
            Shipping.Type itemShippingOption = getShippingOption();
            Shipping.Type orderShippingOption = order.getShippingOption();

            if (orderShippingOption == Shipping.Type.RequireAtCheckout) {
                return false;
            }
            if (itemShippingOption.isExcludedFrom(availableShippingMethods)) return true;
            if (orderShippingOption.id < itemShippingOption.id) return true;
            if (!itemShippingOption.isShippable()) return false;
            return orderShippingOption.isExcludedFrom(availableShippingMethods);
        }

        return false;
    }

    // Zero allowed bits returns every company type unfiltered.
    public List<Shipping.Type> getApplicableShippingTypes() {
        if (availableShippingMethods == 0) {
            return Shipping.Type.getForCompany();
        }

        return ListHelper.filter(Shipping.Type.getForCompany(), new ListHelper.ItemDelegate<Shipping.Type, Boolean>() {
            @Override
            public Boolean getItem(Shipping.Type type) {
                return (availableShippingMethods & type.getBitValue()) != 0;
            }
        });
    }

    public Shipping.Type getShippingOption() {
        return Shipping.Type.withId(shippingOptionId);
    }

    // Lines that cannot be processed are forced to None whatever option is passed.
    public void setShippingOption(Shipping.Type shipping) {
        boolean canItemBePrepared = canBeProcessed();

        if (!canItemBePrepared) {
            shippingOptionId = Shipping.Type.None.id;
        } else {
            this.shippingOptionId = shipping.id;
        }
    }

    // Lines with no shipping or that cannot be processed always get ShippingNotRequired.
    public void setShippingStatus(Shipping.Status status) {
        if (getShippingOption() == Shipping.Type.None || !canBeProcessed()) {
            shippingStatusId = Shipping.Status.ShippingNotRequired.getId();
        } else {
            this.shippingStatusId = status.getId();
        }
    }

    // Those same lines drop any date passed in.
    public void setShippingDate(Date input) {
        if (getShippingOption() == Shipping.Type.None || !canBeProcessed()) {
            shippingDate = null;
        } else {
            this.shippingDate = input;
        }
    }

    public double getVisibleTotal() {
        return getVisibleTotal(false);
    }

    // When discounts are grouped at order level, the line discount is added back so the line shows
    // its amount before discount. For example, total 18 with discount 2 shows 20, or 19 when a
    // hidden 1 is excluded.
    public double getVisibleTotal(boolean excludeHiddenDiscounts) {

        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldGroupDiscounts()) {
            double discountToAdd = excludeHiddenDiscounts ? getVisibleDiscountAmount()
                    : getDiscountAmount();

            return Money.roundToCents(total + discountToAdd);
        } else {
            return total;
        }
    }

    // The matrix combination decides when there is one; refunds and gift cards are never on sale.
    public boolean isActiveSale() {
        if (isRefund() || isGiftCard()) return false;

        DBProductAttributesMap matrixCombination = getMatrixCombination();
        if (matrixCombination != null) {
            return matrixCombination.isActiveSale();
        }

        DBProductService productService = getProductService();
        return productService != null && productService.isActiveSale();
    }

    // Builds receipt lines for the gift card code, name, email, the AuthorizationCode transaction
    // field and a not-processed warning; prepaid accounts get none of them. The code is masked
    // unless the output is a printed merchant copy, a pure display or a company slip for digital
    // cards.
    public String getGiftCardDescription(ReceiptSettings receiptSettings) {
        DBGiftCard giftCard = getGiftCard();
        boolean hasGiftCard = giftCard != null;
        boolean isGiftCardItem = isGiftCard();
        boolean prepaidAccount = DBGiftCard.isPrepaidAccount(giftCard);
        boolean displayMode = ReceiptSettings.RenderMode.isPureDisplayMode(receiptSettings.getRenderMode());
        boolean receiptMode = ReceiptSettings.RenderMode.isDisplayMode(receiptSettings.getRenderMode());
        boolean isMerchantCopy = receiptSettings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PRINT && receiptSettings.getReceiptType() == ReceiptSettings.ReceiptType.MERCHANT_COPY;
        boolean isCompanySlip = receiptSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;

        ArrayList<String> parts = new ArrayList<>();

        if (isGiftCardItem && !prepaidAccount) {
            String giftCardCode = getGiftCardCode();
            // The code shows in display modes, on the company slip, or when the receipt designer
            // makes the field visible.
            boolean showGiftCardCode = !TextUtils.isEmpty(giftCardCode) && (receiptMode || isCompanySlip || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemGiftCardCode));

            DBCompany company = DBCompany.currentCompany();
            boolean companyGiftCardSlip = company != null && company.getGiftCardProvider().isDigitalCardSupported() && isCompanySlip;

            if (showGiftCardCode) {
                if (!isMerchantCopy && !displayMode && !companyGiftCardSlip) {
                    giftCardCode = TransactionReceiptData.factaCompliantMaskedCardNumber(giftCardCode);
                }
                parts.add(String.format("%s: %s", LocalizationManager.getString(R.string.gift_card_code), giftCardCode));
            }
        }

        if (hasGiftCard && !prepaidAccount) {
            boolean showGiftCardName = !TextUtils.isEmpty(giftCard.name) && (receiptMode || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemGiftCardName));
            if (showGiftCardName) {
                parts.add(String.format("%s: %s", LocalizationManager.getString(R.string.gift_card_name), giftCard.name));
            }

            boolean showGiftCardEmail = !TextUtils.isEmpty(giftCard.email) && (receiptMode || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemGiftCardEmail));
            if (showGiftCardEmail) {
                parts.add(String.format("%s: %s", LocalizationManager.getString(R.string.gift_card_email), giftCard.email));
            }

            Object valutecAuthCode = getExternalTransactionDataField("AuthorizationCode");
            if (valutecAuthCode != null) {
                parts.add(String.format("\n%s: %s", LocalizationManager.getString(R.string.valutec_subpage_transaction_code), valutecAuthCode.toString()));
            }

            // The unprocessed warning appears on rendered receipts but not on pure displays.
            if (receiptMode && !displayMode && !giftCard.isProcessed()) {
                parts.add(LocalizationManager.getString(R.string.gift_card_not_processed));
            }
        }

        return ListHelper.join(parts, "\n");
    }

    // Shows the membership id when present, and always the term, which prints "null" when none was
    // stored.
    public String getMembershipDescription(ReceiptSettings receiptSettings) {
        DBProductService productService = getProductService();
        ArrayList<String> parts = new ArrayList<>();

        if (productService != null && productService.isMembership()) {
            if (!TextUtils.isEmpty(getCustomAttributes().membershipId)) {
                parts.add(String.format("%s: %s", LocalizationManager.getString(R.string.membership_id), getCustomAttributes().membershipId));
            }
            parts.add(String.format("%s: %s", LocalizationManager.getString(R.string.membership_term), String.valueOf(getCustomAttributes().membershipTerm)));
        }

        return ListHelper.join(parts, "\n");
    }

    public String getDiscountDescription() {
        return getDiscountDescription(false);
    }

    // Returns an empty string when discounts are grouped. For example, a discount of 5 with a
    // service discount of 1 prints 4, and a zero result prints nothing.
    public String getDiscountDescription(boolean excludeHiddenDiscounts) {

        DBCompany company = DBCompany.currentCompany();
        boolean showDiscountsDescription = company != null && !company.shouldGroupDiscounts();

        if (!showDiscountsDescription) {
            return "";
        }

        double itemDiscount = excludeHiddenDiscounts ? getVisibleDiscountAmount()
                : Money.roundToCents(getDiscountAmount() - getServiceDiscount());

        if (itemDiscount != 0) {
            return String.format("%s: %s", LocalizationManager.getString(R.string.receipt_discount), Money.formatCurrency(itemDiscount));
        }

        return "";
    }

    public void recalculateTotal() {
        recalculateTotal(false);
    }

    /**
     * Recalculates discounts, subtotal and tax
     */
    public void recalculateTotal(boolean forceRecalculation) {
        // The finalized-or-locked state, skipped when total is 0 and recalculation is forced, goes
        // to DeviceManager.assertError before any work.
        final DBOrder order = getOrder();
        DeviceManager.assertError(
                (this.total != 0 || !forceRecalculation) && order != null && (order.isFinalized() || !order.isChangesAllowed()),
                DeviceManager.AssertionType.OrderEditingNotAllowed);

        // Does nothing unless something changed or recalculation is forced; the flags below are
        // cleared either way.
        if (isItemChanged() || isDiscountAmountChanged() || forceRecalculation) {
            DBOrderItem returnItem = getReturnItem();

            // A refund line linked to its original mirrors that line's discount instead of
            // applying its own.
            if (returnItem != null) {
                restoreOriginalDiscountAmount(returnItem);
            } else if (isDiscountAmountChanged() || forceRecalculation) {
                // For example, automatic 1 and item 2 give individualDiscount 3, and an
                // order-level 1.5 makes discount 4.5. A deleted line gets 0 for both.
                individualDiscount = this.isDeleted ? 0 : Money.add(
                        getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                        getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem));

                discount = this.isDeleted ? 0 : Money.add(individualDiscount, getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToOrder));

                recalculateRebateAmount();
            }

            // Tax is computed after the discount is set, since the taxable amount subtracts it.
            setTotal(getDiscountedSubtotal());
            recalculateTax();
        }

        mIsItemChanged = false;
        mIsDiscountChanged = false;
        mIsDiscountAmountChanged = false;
        setAutomatedDiscountApplied(false);
    }

    // Prorates the original line's discount by the refund quantity. For example, 10.00 on 4 units
    // with quantity -1 gives -2.50. The first active item discount row is reused, or an "original
    // discount" row is added. The row gets the refund system code. Both discount fields are zeroed
    // first, so a zero original or a missing order leaves them at 0.
    private void restoreOriginalDiscountAmount(DBOrderItem returnItem) {
        individualDiscount = 0;
        discount = 0;

        final double currentItemDiscount = returnItem.getDiscountAmount();

        if (currentItemDiscount == 0) {
            return;
        }

        final double originalQuantity = returnItem.quantity;
        double refundedQuantity = quantity;

        double discountAmount = currentItemDiscount;

        if (refundedQuantity != originalQuantity) {
            discountAmount = Money.roundToCents((currentItemDiscount / originalQuantity) * refundedQuantity);
        }

        DBOrderDiscount usedDiscount = null;
        final List<DBOrderDiscount> itemDiscounts = getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);

        if (!itemDiscounts.isEmpty()) {
            usedDiscount = itemDiscounts.get(0);
        }

        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (usedDiscount == null) {
            final DBDiscount discount = new DBDiscount(discountAmount, DBDiscount.AmountType.Amount);
            discount.discountName = LocalizationManager.getString(R.string.original_discount);

            usedDiscount = new DBOrderDiscount(discount, this, order);
            usedDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedToItem);

            List<DBOrderDiscount> allDiscounts = getOrderDiscounts(null);
            allDiscounts.add(usedDiscount);

            setOrderDiscounts(allDiscounts);
        }

        usedDiscount.amount = discountAmount;
        usedDiscount.code = DBDiscount.getSystemDiscountCode(DBDiscount.SystemDiscountType.OriginalDiscountRefund);

        this.discount = discountAmount;
    }

    // The matrix combination's sale price wins over the product's.
    public Double getSalePrice() {
        DBProductAttributesMap matrixItem = getMatrixCombination();

        if (matrixItem != null) {
            return matrixItem.salePrice;
        }

        DBProductService productService = getProductService();

        return productService != null ? productService.salePrice : null;
    }

    // SparseArray keys by int, and indexOfKey tells a stored empty list apart from a category not
    // yet fetched.
    private List<DBTax> getCategoryTaxes(int categoryId) {
        if (mCategoryTaxesCache == null) {
            mCategoryTaxesCache = new SparseArray<>();
        }

        if (mCategoryTaxesCache.indexOfKey(categoryId) < 0) {
            mCategoryTaxesCache.put(categoryId, DBTax.getAvailableTaxesByCategoryId(categoryId));
        }

        return mCategoryTaxesCache.get(categoryId);
    }

    // Normally the subtotal after non-rebate discounts. Reward lines are taxed on their full
    // regular price when the company taxes free items; for example, price 4 at quantity 2 is taxed
    // on 8, and 0 when no price is known.
    public double getTaxableAmount() {
        if (!isAstroReward()) {
            return getDiscountedSubtotal(true);
        }

        DBCompany company = DBCompany.currentCompany();

        if (company != null && company.calculateTaxForFreeItems) {
            if (this.originalPrice != null) {
                return getSubTotal(getFullPrice(this.originalPrice));
            } else {
                DBProductService productService = getProductService();

                if (productService != null && productService.price != null) {
                    return getSubTotal(getFullPrice(productService.price));
                }
            }

            return 0.0;
        }

        return getDiscountedSubtotal(true);
    }

    public void recalculateTax() {
        recalculateTaxForAmount(getTaxableAmount());
    }

    // Rebuilds the per-tax amounts. Exempt, tax-disabled and deleted lines end with no tax at all.
    // Refund lines copy the original line's amounts prorated by quantity, and lines where
    // isAvalaraTaxApplicable is true keep their stored values. Otherwise the item category's
    // taxes, minus those the customer group exempts, plus the order-level category taxes, are
    // computed as fees first and then taxes.
    public void recalculateTaxForAmount(final double amountToApplyTaxOn) {
        DBOrder customerOrder = getOrder();
        DBCustomer customer = customerOrder != null ? customerOrder.getCustomer() : null;
        DBGroup customerGroup = customer != null ? customer.getGroup() : null;

        Set<DBTax> groupExemptTaxes = customerGroup != null ? customerGroup.getExemptTaxCategories(isService) : Collections.emptySet();

        if (isTaxExempt() || isDisableTaxes() || isDeleted) {
            resetTaxForAmount();
            return;
        }

        DBOrderItem returnItem = getReturnItem();

        // return amount by tax map from original order
        if (returnItem != null) {
            Map<String, String> amountByTaxMap = returnItem.getAmountByTaxMap();
            DBOrder originalOrder = returnItem.getOrder();
            // For an original order from another company, a single local tax replaces the original
            // tax map. It is the first tax of the item's category whose name matches one of the
            // original order's taxes, or otherwise the first tax of the category. It carries the
            // original line's whole additionalTaxesValue.
            if (originalOrder != null && !originalOrder.isFromCurrentCompany()) {
                if (mMatchedTaxToRefundMap == null) {
                    // Without a tax category, or with an empty one, the method returns and the
                    // stored tax values stay as they were.
                    if (taxCategoryId == null) {
                        return;
                    }

                    final List<String> originalTaxesNames = ListHelper.select(originalOrder.getOrderTaxes(), new ListHelper.ItemDelegate<DBOrderTax, String>() {
                        @Override
                        public String getItem(DBOrderTax taxItem) {
                            return taxItem.name;
                        }
                    });

                    DBTaxCategory itemCategory = SyncableEntity.findById(DBTaxCategory.class, taxCategoryId);
                    List<DBTax> categoryTaxes = DBTax.getTaxesByCategory(itemCategory);

                    if (categoryTaxes.size() < 1) {
                        return;
                    }

                    DBTax match = ListHelper.firstOrDefault(categoryTaxes,
                            (tax) -> originalTaxesNames.contains(tax.name)
                    );

                    if (match == null) {
                        match = categoryTaxes.get(0);
                    }

                    mMatchedTaxToRefundMap = new HashMap<>();
                    mMatchedTaxToRefundMap.put(String.valueOf(match.id), String.valueOf(returnItem.additionalTaxesValue));
                }

                amountByTaxMap = mMatchedTaxToRefundMap;
            }

            mAmountByTaxMap = new HashMap<>();
            this.additionalTaxesValue = 0;

            List<DBTax> orderLvlFixedTaxes = DBTax.getOrderLevelFixedTaxes();

            // Fixed order-level taxes are shared per unit: this order's fixed amount over the
            // absolute sum of live quantities, at least 1. This happens unless the original order
            // is marked as having refunded them, in which case the share stays 0.
            double originalRefundedFixedOrderTaxes = 0;
            double originalItemsCount = 1;

            if (customerOrder != null && originalOrder != null) {
                if (!originalOrder.getCustomAttributes().fixedOrderTaxesRefunded) {
                    originalRefundedFixedOrderTaxes = customerOrder.getFixedOrderLevelTaxAmount();
                    originalItemsCount = customerOrder.getItems().stream()
                            .filter(item -> !item.isDeleted)
                            .mapToDouble(value -> value.quantity)
                            .sum();
                    originalItemsCount = Math.max(Math.abs(originalItemsCount), 1);
                }
            }

            for (Map.Entry<String, String> mapEntry : amountByTaxMap.entrySet()) {
                boolean isOrderLvlTax = orderLvlFixedTaxes.stream()
                        .anyMatch(dbTax -> String.valueOf(dbTax.id).equals(mapEntry.getKey()));

                // Each tax is prorated by quantity; for example, 0.80 on an original quantity of 4
                // and a refund quantity of -1 gives -0.2000.
                double taxRefundAmount = Money.multiply(
                        this.quantity,
                        Double.parseDouble(mapEntry.getValue()) / returnItem.quantity,
                        4);

                // Order-level fixed taxes use the per-unit share instead; for example, 1.00 over 4
                // units at quantity -1 gives -0.2500.
                taxRefundAmount = isOrderLvlTax
                        ? Money.round(this.quantity * originalRefundedFixedOrderTaxes / originalItemsCount, 4)
                        : taxRefundAmount;

                this.additionalTaxesValue += taxRefundAmount;
                this.additionalTaxesValue = Money.round(this.additionalTaxesValue, 4);

                mAmountByTaxMap.put(mapEntry.getKey(), String.format(
                        Locale.US,
                        String.format(Locale.US, "%%.%df", 4),
                        taxRefundAmount));
            }

            this.additionalTaxes = serializeTaxesToJSON();
            return;
        }

        boolean isAvalara = DBCompany.isAvalaraTaxApplicable(getShippingOption());

        // Avalara taxes are not calculated locally
        if (isAvalara) {
            return;
        }

        Integer orderTypeId = customerOrder != null ? customerOrder.orderTypeId : null;
        DBTaxCategory itemTaxCategory = getTaxCategory(orderTypeId);
        List<DBTaxCategory> orderLevelTaxCategories = DBTaxCategory.getOrderLevelTaxCategories();

        // Starts from an empty map and zero so that taxes no longer applying leave no stale
        // entries.
        mAmountByTaxMap = new HashMap<>();
        this.additionalTaxesValue = 0;

        List<DBTax> resultTaxesList = new ArrayList<>();

        if (itemTaxCategory != null) {
            resultTaxesList.addAll(getCategoryTaxes(itemTaxCategory.id)
                    .stream()
                    .filter(dbTax -> !groupExemptTaxes.contains(dbTax))
                    .toList());
        }

        if (orderLevelTaxCategories != null && !orderLevelTaxCategories.isEmpty()) {
            for (DBTaxCategory nextTaxCategory : orderLevelTaxCategories) {
                resultTaxesList.addAll(getCategoryTaxes(nextTaxCategory.id));
            }
        }

        // Fees are computed on the base amount and taxes on the base plus fees. For example, base
        // 10 with a 0.50 fee taxes 10.50.
        if (!resultTaxesList.isEmpty()) {
            calculateTaxValuesOfType(DBTax.Type.Fee, resultTaxesList, amountToApplyTaxOn);
            double taxableAmountWithFees = Money.round(additionalTaxesValue + amountToApplyTaxOn, 4);
            calculateTaxValuesOfType(DBTax.Type.Tax, resultTaxesList, taxableAmountWithFees);
        }

        this.additionalTaxesValue = Money.round(this.additionalTaxesValue, 4);
        this.additionalTaxes = serializeTaxesToJSON();
    }

    // Also sets additionalTaxes to null, so the stored JSON no longer lists any taxes.
    private void resetTaxForAmount() {
        this.tax = 0;
        this.additionalTaxesValue = 0;
        resetAmountTaxMap();
        this.additionalTaxes = null;
    }

    public void resetAmountTaxMap() {
        mAmountByTaxMap = null;
    }

    // Keeps taxes of the type that apply to the line's shipping option, or to the order's when the
    // line has none. With tax-inclusive prices it first removes fixed taxes times quantity from
    // the gross, then extracts the combined percentage tax. For example, 10.80 at a combined 8%
    // gives 10.80 - 10.00 = 0.80, which calculateTax splits by rate.
    private void calculateTaxValuesOfType(final DBTax.Type type, final List<DBTax> taxes, double totalPrice) {
        final DBOrder order = getOrder();
        Integer orderType = this.shippingOptionId;

        if (orderType == null) {
            if (order != null) {
                orderType = order.shippingOptionId;
            }
        }

        final Integer finalOrderType = orderType;
        final List<DBTax> allTaxesOfNeededType = ListHelper.filter(taxes,
                tax -> tax.getType() == type && tax.isApplicableForOrderType(finalOrderType));

        boolean priceIncludesTax = order != null && order.isPriceIncludeTax();

        if (priceIncludesTax) {
            double orderTaxRate = ListHelper.sumDouble(allTaxesOfNeededType,
                    tax -> tax.isTaxPercentage ? tax.rate : 0);

            double fixedTaxesInPrice = ListHelper.sumDouble(allTaxesOfNeededType,
                    tax -> tax.isTaxPercentage ? 0 : Money.multiply(tax.rate, quantity, 4));
            totalPrice -= fixedTaxesInPrice;

            double taxRate = orderTaxRate / 100.0;
            // tax part of the gross price: gross minus net
            double taxValue = totalPrice - Money.round(totalPrice / (taxRate + 1), 2);
            calculateTax(allTaxesOfNeededType, taxValue, orderTaxRate, true);
        } else {
            calculateTax(allTaxesOfNeededType, totalPrice, 0, false);
        }
    }

    // Percentage taxes take their rate of the amount, rounded to 4 decimals or to cents when
    // prices include tax; in that case each rate is a share of the combined one, so 5% of 8% takes
    // 0.625 of 0.80, which is 0.50. Fixed taxes are rate times quantity. Order-level fixed ones
    // are split by quantity instead; for example, 2.00 with 1 of 4 units gives 0.50.
    private void calculateTax(List<DBTax> taxesList, double taxAmount, double orderTaxRate, boolean priceIncludesTax) {
        final String taxFormat = String.format(Locale.US, "%%.%df", 4);
        int roundValue = priceIncludesTax ? 2 : 4;
        DBOrder customerOrder = getOrder();

        double totalOrderItemsQuantity = 1;

        // Counted units leave out deleted, refund and system lines, and the count is at least 1.
        if (customerOrder != null && DBTax.hasOrderLevelFixedTaxes()) {
            totalOrderItemsQuantity = customerOrder.getItems().stream()
                    .filter(item -> !item.isDeleted
                            && !item.isRefund()
                            && !item.getItemSource().isSystem())
                    .mapToDouble(value -> value.quantity)
                    .sum();
            totalOrderItemsQuantity = Math.max(totalOrderItemsQuantity, 1);
        }

        List<DBTax> orderLvlFixedTaxes = DBTax.getOrderLevelFixedTaxes();

        for (DBTax tax : taxesList) {
            double taxRate = tax.rate / 100;
            if (priceIncludesTax) {
                taxRate /= orderTaxRate / 100;
            }

            boolean isOrderLevelFixedTax = !tax.isTaxPercentage && tax.taxCategoryId != null && orderLvlFixedTaxes.contains(tax);

            double currentTax = tax.isTaxPercentage
                    ? Money.round(taxAmount * taxRate, roundValue)
                    : (isOrderLevelFixedTax ? Money.round(this.quantity * tax.rate / totalOrderItemsQuantity, 4) : Money.multiply(tax.rate, this.quantity, 4));

            additionalTaxesValue += currentTax;
            additionalTaxesValue = Money.round(additionalTaxesValue, 4);
            mAmountByTaxMap.put(tax.id.toString(), String.format(Locale.US, taxFormat, currentTax));
        }
    }

    // With the HST rebate enabled and a qualifying product, it sums the subtotals of the order's
    // qualifying lines. At or under the limit the rebate category is used; for example, 400
    // against a limit of 450 qualifies. A change in eligibility is stored on the order and makes
    // the other qualifying lines recalculate tax at once. Otherwise the cached category is chosen
    // from the assigned, original and device categories.
    public DBTaxCategory getTaxCategory(final Integer orderTypeId) {
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        DBProductService productService = getProductService();

        if (company == null || order == null || productService == null) {
            return null;
        }

        if (company.isHstRebateEnabled() && productService.hstRebateQualified) {
            Double rebateLimit = company.hstRebateLimit;

            if (rebateLimit == null) {
                LogManager.log("HST is enabled, but rebate limit is not set.");
                return null;
            }

            Integer rebateCategoryId = company.hstRebateTaxCategory;
            if (rebateCategoryId == null) {
                LogManager.log("HST is enabled, but no rebate tax category is set.");
                return null;
            }

            double qualifiedSubtotal = 0;
            List<DBOrderItem> qualifiedItems = new ArrayList<>();

            for (DBOrderItem nextItem : order.getItems()) {
                DBProductService nextProductService = nextItem.getProductService();
                if (nextProductService != null && nextProductService.hstRebateQualified) {
                    qualifiedItems.add(nextItem);
                    qualifiedSubtotal += nextItem.getSubTotal();
                }
            }

            qualifiedSubtotal = Money.roundToCents(qualifiedSubtotal);
            boolean isEligibilityChanged = false;
            boolean isEligibleForRebate = qualifiedSubtotal <= rebateLimit;

            if (order.isHstRebateEligible() != isEligibleForRebate) {
                isEligibilityChanged = true;
            }

            if (isEligibilityChanged) {
                order.setHstRebateEligible(isEligibleForRebate);
                LogManager.log("HST eligibility has been changed to %s, qualified subtotal: %s in %s", isEligibleForRebate, qualifiedSubtotal, order);

                for (DBOrderItem nextItem : qualifiedItems) {
                    // The other qualifying lines reset and recalculate their taxes; this line is
                    // left to the current call.
                    if (nextItem != this) {
                        LogManager.log("Tax recalculating for item: %s.", nextItem);
                        nextItem.resetTaxes();
                        nextItem.recalculateTax();
                        LogManager.log("Tax recalculated for item: %s.", nextItem);
                    }
                }
            }

            if (isEligibleForRebate) {
                if (mRebateTaxCategory == null) {
                    mRebateTaxCategory = DBTaxCategory.findById(DBTaxCategory.class, rebateCategoryId);

                    DeviceManager.assertError(
                            mRebateTaxCategory == null,
                            "HST rebate tax category is absent in the db.");
                }

                return mRebateTaxCategory;
            }
        }

        // The cache is checked only after the rebate test, so eligibility is evaluated again on
        // every call.
        if (mCurrentTaxCategory != null) {
            return mCurrentTaxCategory;
        }

        boolean isRestaurant = company.getBusinessType().isRestaurant();
        DBTaxCategory deviceTaxCategory = isService ? DBTaxCategory.getDeviceServiceTaxCategory() : DBTaxCategory.getDeviceProductTaxCategory();
        DBTaxCategory originalTaxCategory = getOriginalTaxCategory(orderTypeId);
        DBTaxCategory newTaxCategory = getAssignedTaxCategory();

        if (isRestaurant) {
            newTaxCategory = originalTaxCategory;
        }

        mCurrentTaxCategory = newTaxCategory;

        // if not restaurant, return assigned tax category if it was changed
        if (deviceTaxCategory == null || originalTaxCategory == null) {
            return newTaxCategory;
        }

        // Restaurants, and other businesses whose assigned category is still the product's
        // original, use the device's product or service category; a device category with id 0
        // becomes null.
        if ((isRestaurant || Objects.equals(taxCategoryId, originalTaxCategory.id))) {
            return mCurrentTaxCategory = (deviceTaxCategory.id == 0 ? null : deviceTaxCategory);
        }

        return mCurrentTaxCategory;
    }

    // Other businesses use the product's own category. Restaurants need an order type and look up
    // a non-deleted product-to-order-type mapping, returning null when its category is deleted or
    // missing.
    public DBTaxCategory getOriginalTaxCategory(Integer orderTypeId) {
        DBCompany company = DBCompany.currentCompany();
        DBProductService productService = getProductService();

        if (company == null || productService == null) {
            return null;
        }

        if (!company.getBusinessType().isRestaurant()) {
            return productService.taxCategoryId != null ? DBTaxCategory.findById(DBTaxCategory.class, productService.taxCategoryId) : null;
        }

        if (orderTypeId == null) {
            return null;
        }

        DBProductTaxCategoryMap itemTaxCategoryMap = new Select().from(DBProductTaxCategoryMap.class)
                .where("productId = ? AND orderTypeId = ? and isDeleted = 0",
                        productService.id, orderTypeId)
                .executeSingle();

        if (itemTaxCategoryMap != null && itemTaxCategoryMap.taxCategoryId != null) {
            DBTaxCategory output = DBTaxCategory.findById(DBTaxCategory.class, itemTaxCategoryMap.taxCategoryId);
            return output != null && !output.isDeleted ? output : null;
        }

        return null;
    }

    // Clears the tax caches and amounts so the next recalculateTax starts fresh. tax is left as it
    // is, and additionalTaxes becomes an empty string.
    public void resetTaxes() {
        mCurrentTaxCategory = null;
        mRebateTaxCategory = null;
        additionalTaxesValue = 0;
        mAmountByTaxMap = new HashMap<>();
        mCategoryTaxesCache = null;
        additionalTaxes = "";
    }

    // When isAvalaraTaxApplicable is true, the received tax is copied into additionalTaxesValue
    // before it is returned.
    public double getTaxAmount() {
        boolean isAvalara = DBCompany.isAvalaraTaxApplicable(getShippingOption());
        if(isAvalara){
            additionalTaxesValue = tax;
        }
        return Money.round(additionalTaxesValue, 4);
    }

    // Sums the map entries whose order tax header, matched by tax id among non-deleted order
    // taxes, has the requested type. Ids without a header are skipped, and values that fail to
    // parse are logged. Without an order the result is 0.
    public double getTaxAmount(DBTax.Type taxType) {
        DBOrder order = getOrder();
        if (order == null) {
            return 0;
        }

        if (taxType == DBTax.Type.Tax && DBCompany.isAvalaraTaxApplicable(getShippingOption())) // return whole tax only
            return tax;

        double totalTaxAmount = 0;

        final List<DBOrderTax> orderTaxes = ListHelper.filter(order.getOrderTaxes(), dbOrderTax -> !dbOrderTax.isDeleted);

        HashMap<String, String> taxMap = getAmountByTaxMap();

        for (Map.Entry<String, String> taxMapEntry : taxMap.entrySet()) {
            final DBOrderTax itemTaxHeader = ListHelper.firstOrDefault(orderTaxes,
                    item -> item.taxId.equals(Integer.parseInt(taxMapEntry.getKey())));

            if (itemTaxHeader == null || itemTaxHeader.getType() != taxType) {
                continue;
            }

            try {
                Double taxAmount = Double.valueOf(taxMapEntry.getValue());

                totalTaxAmount = Money.round(totalTaxAmount + taxAmount, 4);
            } catch (NumberFormatException e) {
                Log.e("OrderItem", e.getMessage());
            }
        }

        return Money.round(totalTaxAmount, 4);
    }

    // For example, total 10 with tax 0.80 gives 10.80; for tax-inclusive orders total already
    // contains the tax.
    public double getTotal() {
        DBOrder order = getOrder();

        return order != null && order.isPriceIncludeTax()
                ? total
                : Money.add(total, getTaxAmount());
    }

    /**
     * Indicates that active item sku should be the same as vendor purchasing sku if vendor is defined
     */
    public boolean useVendor() {
        DBProductService productService = getProductService();

        return productService != null && productService.useVendor();
    }

    // Vendor products match on the purchasing sku instead of their own.
    public String getMatchingSku() {
        return useVendor() ? getPurchasingSku() : sku;
    }

    public String getMatchingProductCode() {
        if (useVendor()) {
            return getPurchasingSku();
        }
        DBProductService service = getProductService();
        return service != null ? service.productCode : null;
    }

    public String getPurchasingSku() {
        DBProductService service = getProductService();
        return service != null ? service.purchasingSku : null;
    }

    public double getPurchasingQuantity() {
        DBProductService service = getProductService();
        return service != null ? service.getPurchasingQuantity() : 0d;
    }

    public Double getTareWeight() { return getCustomAttributes().tare; }

    // Refund lines never keep a tare weight.
    public void setTareWeight(Double tare) {
        if (isRefund()) {
            tare = null;
        }
        getCustomAttributes().tare = tare;
    }

    // Missing units default to EA, which formatQuantity prints as a whole number.
    public DBProductService.UnitsOfMeasure getUnits() {
        Integer units = getCustomAttributes().units;
        return units != null ? DBProductService.UnitsOfMeasure.fromInteger(units) : DBProductService.UnitsOfMeasure.EA;
    }

    public String getDisplayUnits() { return getUnits().getDisplayValue(); }

    // Also records the scale formatter's current precision next to the units.
    private void setDisplayUnits(Integer units) {
        getCustomAttributes().units = units;
        getCustomAttributes().weightPrecision = Settings.getScaleDecimalFormatter().getPrecision();
    }

    public String getNotes() {
        return getCustomAttributes().notes;
    }

    public void setNotes(String notes) {
        getCustomAttributes().notes = notes;
    }

    public void setMembershipRefund(boolean isMembershipRefund) {
        getCustomAttributes().isMembershipRefund = isMembershipRefund;
    }

    public boolean isMembershipRefund() {
        return getCustomAttributes().isMembershipRefund;
    }

    public boolean isPrepaidPackage() { return getCustomAttributes().isPrepaidPackage; }

    public boolean isBundleItem() {
        return kitGroupNumber != null;
    }

    // Switching an existing shipping option to None keeps package lines out of shipping.
    public void setPrepaidPackage(boolean isPrepaidPackage) {
        getCustomAttributes().isPrepaidPackage = isPrepaidPackage;
        if (isPrepaidPackage && shippingOptionId != null) {
            shippingOptionId = Shipping.Type.None.id;
        }
    }

    // A redemption is a prepaid package line that references an order package item.
    public boolean isPrepaidPackageRedemption() {
        return isPrepaidPackage() && orderPackageItemId != null;
    }

    // Cleared when the line stops being a redemption, so a later redemption loads its own package
    // item.
    public DBOrderPackageItem getOrderPackageItem() {
        if (isPrepaidPackageRedemption()) {
            if (mOrderPackageItem == null) {
                mOrderPackageItem = SyncableEntity.findById(DBOrderPackageItem.class, orderPackageItemId);
            }
        } else {
            mOrderPackageItem = null;
        }
        return mOrderPackageItem;
    }

    public boolean isOrderPackageItemProcessed() { return isOrderPackageItemProcessed; }

    public void setOrderPackageItemProcessed(boolean processed) {
        isOrderPackageItemProcessed = processed;
    }

    public boolean isAstroReward() {
        return !TextUtils.isEmpty(getAstroRewardId());
    }

    public String getAstroRewardId() {
        return getCustomAttributes().astroRewardId;
    }

    public void setAstroRewardId(String rewardId) {
        getCustomAttributes().astroRewardId = rewardId;
    }

    public boolean isAstroFreeItem() {
        return getCustomAttributes().astroFreeItem;
    }

    public void setAstroFreeItem(boolean isAstroFreeItem) {
        getCustomAttributes().astroFreeItem = isAstroFreeItem;
    }

    public String getAstroItemId() {
        return getCustomAttributes().astroItemId;
    }

    public void setAstroItemId(String id) {
        getCustomAttributes().astroItemId = id;
    }

    public void setAstroProgramProgress(String progress) {
        getCustomAttributes().astroProgramProgress = progress;
    }

    public String getAstroProgramProgress() {
        return getCustomAttributes().astroProgramProgress;
    }

    public void setGiftCardCode(String giftCardCode) {
        getCustomAttributes().giftCardCode = giftCardCode;
    }

    // The gift card's own code wins over the one kept in custom attributes.
    public String getGiftCardCode() {
        DBGiftCard device = getGiftCard();
        return device != null ? device.giftCardCode : getCustomAttributes().giftCardCode;
    }

    // Computed on first use from the active rows; 0 when nothing has been computed.
    public double getRebateAmount() {
        if (mRebateAmount == null) {
            recalculateRebateAmount();
        }
        return mRebateAmount != null ? mRebateAmount : 0d;
    }

    // Records the quantity to redeem per offer id, replacing any earlier entry for that id.
    public void setAstroPreparedOffers(String externalId, Integer quantity) {
        Map<String, Integer> preparedOffers = getCustomAttributes().astroPreparedOffers;
        if (preparedOffers == null) {
            preparedOffers = new HashMap<>();
        }

        preparedOffers.put(externalId, quantity);

        getCustomAttributes().astroPreparedOffers = preparedOffers;
    }

    // For example, asking for 5 with 3 already redeemed returns 2; the result never goes below 0,
    // and an unknown id returns the request unchanged.
    public int getAstroOffersQuantityForRedeeming(String externalId, Integer quantity) {
        Map<String, Integer> redeemedOffers = getCustomAttributes().astroRedeemedOffers;
        if (redeemedOffers == null || !redeemedOffers.containsKey(externalId)) {
            return quantity;
        }

        Integer redeemedQuantity = redeemedOffers.get(externalId);
        if (redeemedQuantity == null) {
            return quantity;
        }

        return Math.max(quantity - redeemedQuantity, 0);
    }

    // Called after a redemption attempt. A failed attempt just drops the prepared offers. A
    // successful one adds them to the redeemed counts first, and with no redeemed map yet the
    // prepared map becomes it as it is.
    public void updateAstroRedeemedOffers(boolean offerWasRedeemed) {
        if (!offerWasRedeemed) {
            getCustomAttributes().astroPreparedOffers = null;
            return;
        }

        Map<String, Integer> preparedOffers = getCustomAttributes().astroPreparedOffers;
        if (preparedOffers == null || preparedOffers.isEmpty()) {
            return;
        }

        Map<String, Integer> result = getCustomAttributes().astroRedeemedOffers;

        if (result == null) {
            getCustomAttributes().astroRedeemedOffers = preparedOffers;
            getCustomAttributes().astroPreparedOffers = null;
            return;
        }

        // For each prepared id, the prepared quantity is added to its redeemed count. For
        // example, redeemed 2 plus prepared 1 stores 3. A zero total leaves the entry as it was.
        for (String externalId : preparedOffers.keySet()) {
            // Missing counts on either side are treated as 0 before adding.
            Integer usedQuantity = preparedOffers.get(externalId);
            Integer redeemedQuantity = result.get(externalId);

            usedQuantity = usedQuantity != null ? usedQuantity : 0;
            redeemedQuantity = redeemedQuantity != null ? redeemedQuantity : 0;

            int totalQuantity = usedQuantity + redeemedQuantity;

            if (totalQuantity == 0) {
                continue;
            }

            result.put(externalId, totalQuantity);
        }

        getCustomAttributes().astroPreparedOffers = null;
    }

    public boolean hasAstroRedeemedOffers() {
        Map<String, Integer> redeemedOffers = getCustomAttributes().astroRedeemedOffers;
        return redeemedOffers != null && !redeemedOffers.isEmpty();
    }

    // Drops the package redemption: item discounts are cleared and the prepaid fields reset
    public void removePrepaidPackageRedemption() {
        // Rereading the rows first discards unsaved pending rows held only in the cache.
        reloadOrderDiscounts();
        clearOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);

        orderPackageItemId = null;
        redemptionQuantity = null;
        setPrepaidPackage(false);
        setDisableAutomatedDiscounts(false);
    }

    public void setIsStoredDiscount(boolean useStoredDiscount) {
        getCustomAttributes().isStoredDiscount = useStoredDiscount;
    }

    public String getSerialNumber() {
        return getCustomAttributes().serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        getCustomAttributes().serialNumber = serialNumber;
    }

    // Prints the sku unless the identifier type is not SKU and the product has a product code,
    // which then prints under its localized label.
    public String getItemIdentifierDescription() {
        String skuDescription = String.format("Sku: %s", sku);

        DBProductService.ReceiptIdentifierType receiptIdentifierType = DBProductService.ReceiptIdentifierType.getType();
        if (receiptIdentifierType == DBProductService.ReceiptIdentifierType.SKU) {
            return skuDescription;
        }

        DBProductService service = getProductService();
        String productCode = service != null ? service.productCode : null;

        if (TextUtils.isEmpty(productCode)) {
            return skuDescription;
        } else {
            String productCodeLabel = LocalizationManager.getString(R.string.product_code);
            return String.format("%s: %s", productCodeLabel, productCode);
        }
    }

    public DBProductService.SubscriptionOption getSubscriptionOption() {
        DBMembershipActivation membershipActivation = getMembershipActivation();
        if (membershipActivation == null) {
            return null;
        }

        return membershipActivation.getSubscriptionOption();
    }

    // Needs an activation with a subscription option, a product with subscriptions enabled, and a
    // period other than None.
    public boolean isSubscriptionEnabled() {
        DBProductService.SubscriptionOption subscriptionOption = getSubscriptionOption();
        DBProductService productService = getProductService();
        return subscriptionOption != null
                && productService != null
                && productService.enableSubscription
                && subscriptionOption.getPeriod() != DBProductService.MembershipFrequencyType.None;
    }

    public Integer getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public Double getRefundedQuantity() {
        return getCustomAttributes().refundedQuantity;
    }

    public void setRefundedQuantity(Double qty) {
        getCustomAttributes().refundedQuantity = qty;
    }

    public Double getServiceDiscount() {
        return getCustomAttributes().serviceDiscount;
    }

    public void setServiceDiscount(Double serviceDiscount) {
        getCustomAttributes().serviceDiscount = serviceDiscount;
    }

    public Boolean getContainsAttributeCombination() {
        return getCustomAttributes().containsAttributeCombination;
    }

    public void setContainsAttributeCombination(boolean containsAttributeCombination) {
        getCustomAttributes().containsAttributeCombination = containsAttributeCombination;
    }

    public DBOrderItem getReturnItem() {
        if (mReturnItem == null && returnItemMobileId != null) {
            mReturnItem = new Select()
                    .from(DBOrderItem.class)
                    .where("mobileId == ?", returnItemMobileId)
                    .executeSingle();
        }
        return mReturnItem;
    }

    public void setReturnItem(DBOrderItem returnItem) {
        mReturnItem = returnItem;
        returnItemMobileId = returnItem != null ? returnItem.mobileId : null;
    }

    // Sums the quantities of every line in the order with the same sku and compares stock minus
    // that sum with the threshold. For example, stock 5 with lines of 3 and 1 and threshold 1
    // gives 1 <= 1, a quantity issue. A popup shows only when requested and the mode supports it,
    // and the line is rejected only in modes that cover the cart.
    public boolean validateQuantityOnHand(boolean is_alert_shown) {
        StockQuantityAlertMode mode = StockQuantityAlertMode.getMode();

        // Refunds, services, memberships, gift cards and a disabled mode always pass without a
        // check.
        if (!mode.isEnabled() || quantity < 0
                || isService || isMembership || isGiftCard()) { // don't track stock quantity for services, gift cards and memberships
            return true;
        }

        DBOrder order = getOrder();
        if (order == null) {
            return true;
        }

        int threshold = StockQuantityAlertMode.getThreshold();
        List<DBOrderItem> matchingItems = ListHelper.filter(order.getItems(), item -> Objects.equals(item.sku, sku));
        double quantity = ListHelper.sumDouble(matchingItems, item -> item.quantity);
        double stock = getStock();

        boolean hasQuantityIssue = (stock - quantity) <= threshold;
        boolean showAlert = is_alert_shown && mode.isPopupSupported();

        if (hasQuantityIssue && showAlert) {
            // Users with permission 1121 also see the stock count in the message.
            String message = DBEmployee.hasPermissionForCurrentUser(1121)
                    ? LocalizationManager.getString(R.string.qoh_alert_message_with_quantity, getDisplayName(), getStock().intValue())
                    : LocalizationManager.getString(R.string.qoh_alert_message, getDisplayName());
            ICAlertDialog.warning(message);
        }

        return !mode.isCartSupported() || !hasQuantityIssue;
    }

    // A refund line linked to its original takes no new discounts.
    public boolean isDiscountAllowed() {
        return getReturnItem() == null;
    }

    // Refunds and system-source lines never go to the kitchen. Otherwise a null setting is filled
    // once from the product and stored.
    public boolean shouldBeSentToKitchen() {
        if (isRefund() ||
                getItemSource().isSystem()) {
            return false;
        }

        if (sendToKitchen == null) {
            sendToKitchen = getProductService() != null && getProductService().shouldBeSentToKitchen();
        }

        return sendToKitchen;
    }

    public void setShouldBeSentToKitchen(boolean shouldBeSendToKitchen) {
        sendToKitchen = shouldBeSendToKitchen;
    }

    // Ads come from the product's category; null when either is missing.
    public List<DBAdvertisements> getAds() {
        if (getProductService() == null) {
            return null;
        }

        DBCategory category = getProductService().getCategory();
        if (category == null) {
            return null;
        }

        return category.getAds();
    }

    // Reads a key from the JSON string nested under NODE_TRANSACTION_DATA. Any parse failure or
    // missing key returns null.
    public Object getExternalTransactionDataField(String key) {
        try {
            JSONObject fieldJson = new JSONObject(externalTransactionData);
            String transactionDataString = fieldJson.getString(WebPaymentTask.NODE_TRANSACTION_DATA);
            JSONObject transactionDataJson = new JSONObject(transactionDataString);
            return transactionDataJson.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    // Returns settings only when the product's JSON parses to a non-empty code.
    public ItemQrCodeInfo getQrCodeInfoOrNull() {
        DBProductService service = getProductService();

        if (service != null && !TextUtils.isEmpty(service.qrCodeSettings)) {
            ItemQrCodeInfo qrCodeInfo = ItemQrCodeInfo.fromJson(service.qrCodeSettings);

            if (!TextUtils.isEmpty(qrCodeInfo.code)) {
                return qrCodeInfo;
            }
        }

        return null;
    }

    // Fills the company template with the order mobile id, the product code and a third value.
    // Without modifiers that value is only the quantity code. With modifiers it is the sorted
    // modifier codes joined by the company delimiter, with the quantity code for the product plus
    // modifier quantities inserted at its one-based position.
    public String getQrStringIfNeeded() {
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        ItemQrCodeInfo service = getQrCodeInfoOrNull();

        if (company == null || !company.isItemQrCodeEnabled || order == null || service == null) {
            return null;
        }

        DBCompany.CompanyQRSettings settings = company.getCompanyQRSettings();

        List<DBMenuModifier.ModifierItem> items = new ArrayList<>();
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiers = getMenuModifiersItems();
        for (List<DBMenuModifier.ModifierItem> values : modifiers.values()) {
            items.addAll(values);
        }

        boolean allowQuantity = settings.hasQuantityValuesConfigured() && service.hasQuantityValue();

        String result;

        if (items.isEmpty()) { // no modifiers selected, the simple case
            String quantityCode = null;
            if (allowQuantity) {
                Pair<String, Integer> codeData = settings.getQuantityCodeWithPositionOrNull(service.getQuantityValue());
                if (codeData != null) {
                    quantityCode = codeData.first;
                }
            }

            String code = settings.getReplacedTemplate(order.mobileId.toString(), service.getCode(), quantityCode);

            LogManager.logWithPrefix("Item QR-code", "Generating item QR-code for %s, modifiers: %s, value: %s",
                    toString(), String.valueOf(items.size()), code);

            return code;
        }

        // generating code with modifier values

        List<DBMenuModifier.ModifierQrCodeInfo> modifierQrCodes = new ArrayList<>();

        int modifierQuantityValue = 0;
        for (DBMenuModifier.ModifierItem modifier : items) {
            DBMenuModifier.ModifierQrCodeInfo qrCodeInfo = modifier.getQrCodeInfo();

            if (qrCodeInfo.hasQuantityValue()) {
                modifierQuantityValue += qrCodeInfo.getQuantityValue();
            }

            if (!qrCodeInfo.hasCode()) {
                continue;
            }

            modifierQrCodes.add(qrCodeInfo);
        }

        DBMenuModifier.ModifierQrCodeInfo.sortItems(modifierQrCodes);
        List<String> elements = ListHelper.map(modifierQrCodes, DBMenuModifier.ModifierQrCodeInfo::getCode);

        if (allowQuantity) {
            int totalValue = service.getQuantityValue() + modifierQuantityValue;
            Pair<String, Integer> quantityResult = settings.getQuantityCodeWithPositionOrNull(totalValue);

            if (quantityResult != null) {
                String quantityCode = quantityResult.first;
                int position = quantityResult.second;

                // For example, with codes [A, B], position 2 gives [A, Q, B] and position 5
                // appends to give [A, B, Q].
                if (elements.size() < position) {
                    elements.add(quantityCode);
                } else {
                    elements.add(position - 1, quantityCode);
                }
            }
        }

        String modifiersValue = ListHelper.join(elements, settings.getDelimiter());
        result = settings.getReplacedTemplate(order.mobileId.toString(), service.getCode(), modifiersValue);

        LogManager.logWithPrefix("Item QR-code", "Generating item QR-code for %s, modifiers: %s, value: %s",
                toString(), String.valueOf(items.size()), result);

        return result;
    }

    // Groups the active modifiers by set, sorted by display order and then name, and renders each
    // set as its name followed by its modifiers. Kitchen output uses kitchen names and bold set
    // names, and highlights text containing the word no. Receipts add prices, except on gift
    // receipts. Sets with the same display name are merged into one line.
    public String getMenuModifiersDescription(final ReceiptSettings receiptSettings) {
        ReceiptSettings.RenderMode renderMode = receiptSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = receiptSettings.getReceiptType();

        final boolean isKitchenMode = ReceiptSettings.RenderMode.isKitchenMode(renderMode);
        final boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItems = getMenuModifiersItems();

        Map<String, String> modifierSetDescriptionsMap = new LinkedHashMap<>();
        if(!modifierItems.isEmpty()) {
            final ReceiptSettings.RenderMode finalRenderMode = renderMode;
            final Comparator<Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>>> setComparator =
                    new Comparator<Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>>>() {
                        @Override
                        public int compare(Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> lhs, Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> rhs) {
                            if(lhs == null || rhs == null) {
                                return 0;
                            }
                            DBMenuModifierSet.ModifierSetItem l = lhs.getKey();
                            DBMenuModifierSet.ModifierSetItem r = rhs.getKey();
                            int result = 0;
                            if(l.displayOrder != null && r.displayOrder != null) {
                                result = l.displayOrder.compareTo(r.displayOrder);
                            }
                            if(result == 0 && l.getDisplayName(finalRenderMode) != null && r.getDisplayName(finalRenderMode) != null) {
                                result = l.getDisplayName(finalRenderMode).compareTo(r.getDisplayName(finalRenderMode));
                            }
                            return result;
                        }
                    };

            List<Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>>> sortedModifierItems = new ArrayList<>(modifierItems.entrySet());

            Collections.sort(sortedModifierItems, setComparator);

            for(Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> entry: sortedModifierItems) {
                ArrayList<String> modifierDescriptions = new ArrayList<>();

                DBMenuModifierSet.ModifierSetItem modifierSetInfo = entry.getKey();

                // A set's kitchen name is used only in kitchen modes and only when it is not
                // empty.
                boolean useModifierKitchenName = isKitchenMode && !TextUtils.isEmpty(modifierSetInfo.modifierSetKitchenName);

                String setName = (useModifierKitchenName ? modifierSetInfo.modifierSetKitchenName : modifierSetInfo.getDisplayName(renderMode)).trim();

                if(!TextUtils.isEmpty(setName)) {
                    setName = isKitchenMode ? new HtmlTextBuilder(setName + ": ").setBold().toString()
                            : setName + ": ";
                }

                Comparator<DBMenuModifier.ModifierItem> modifierItemComparator =
                        new Comparator<DBMenuModifier.ModifierItem>() {
                            @Override
                            public int compare(DBMenuModifier.ModifierItem lhs, DBMenuModifier.ModifierItem rhs) {
                                if(lhs == null || rhs == null) {
                                    return 0;
                                }
                                int result = 0;
                                if(lhs.displayOrder != null && rhs.displayOrder != null) {
                                    result = lhs.displayOrder.compareTo(rhs.displayOrder);
                                }
                                if(result == 0 && lhs.getDisplayName(finalRenderMode) != null && rhs.getDisplayName(finalRenderMode) != null) {
                                    result = lhs.getDisplayName(finalRenderMode).compareTo(rhs.getDisplayName(finalRenderMode));
                                }
                                return result;
                            }
                        };

                List<DBMenuModifier.ModifierItem> modifierList = entry.getValue();
                // Sorts the cached modifier list in place.
                Collections.sort(modifierList,modifierItemComparator);

                for(DBMenuModifier.ModifierItem modifierItem : modifierList) {
                    String modifierDescriptionForReceipt = "";

                    useModifierKitchenName = isKitchenMode && ! TextUtils.isEmpty(modifierItem.modifierKitchenName);

                    if(useModifierKitchenName) {
                        modifierDescriptionForReceipt = modifierItem.modifierKitchenName;
                    } else {
                        modifierDescriptionForReceipt = modifierItem.getDisplayName(renderMode);
                    }

                    Double price = modifierItem.calculatedPrice;

                    // A receipt entry reads like "name @ price x 2 (side-option)"; prices of zero
                    // and quantities of 1 are left out.
                    if(!isGiftReceipt && !isKitchenMode && price != null && price != 0) {
                        modifierDescriptionForReceipt += " @ " + Money.formatCurrency(price);
                    }

                    if(modifierItem.quantity > 1) {
                        modifierDescriptionForReceipt += " x " + modifierItem.quantity;
                    }

                    List<String> pieces = new ArrayList<>();
                    if(modifierItem.pizzaSide != null) {
                        DBOrderItemMenuModifier.PizzaSide side = DBOrderItemMenuModifier.PizzaSide.fromId(modifierItem.pizzaSide);
                        if(side != null) {
                            pieces.add(side.toString());
                        }
                    }

                    if(! TextUtils.isEmpty(modifierItem.modifierOptionValue)) {
                        pieces.add(modifierItem.modifierOptionValue);
                    }

                    if(! pieces.isEmpty()) {
                        modifierDescriptionForReceipt += " (" + ListHelper.join(pieces, "-") + ")";
                    }

                    if (isKitchenMode && NO_PATTERN.matcher(modifierDescriptionForReceipt.toLowerCase()).find()) {
                        modifierDescriptionForReceipt = new HtmlTextBuilder(modifierDescriptionForReceipt)
                                .setFontColor(com.velmeren.isskit.R.color.ic_theme_kds_no_modifier_font_color)
                                .setBackgroundColor(com.velmeren.isskit.R.color.ic_theme_kds_no_modifier_background_color)
                                .toString();
                    }
                    modifierDescriptions.add(modifierDescriptionForReceipt);
                }

                String existingSetDescription = modifierSetDescriptionsMap.get(setName);

                // Compact mode lists modifiers on one line separated by commas. Otherwise a
                // leading tab is added and each modifier goes on its own tab-indented line.
                boolean isCompactModifiersMode = (isKitchenMode && receiptSettings.isCompactModifiersModeEnabled()) || receiptSettings.isQRPrint();

                if(!isCompactModifiersMode) {
                    modifierDescriptions.add(0, "\t");

                }

                // Text already built for a set with the same display name is put in front, so both
                // sets print under one heading.
                if(existingSetDescription != null) {
                    modifierDescriptions.add(0, existingSetDescription);
                }
                existingSetDescription = ListHelper.join(modifierDescriptions, isCompactModifiersMode ? ", " : "\n\t");
                modifierSetDescriptionsMap.put(setName, existingSetDescription);
            }
        }

        if(!modifierSetDescriptionsMap.isEmpty()) {
            List<String> result = new ArrayList<>();
            for(Map.Entry<String, String> entry : modifierSetDescriptionsMap.entrySet()) {
                String setLine = String.format("%s%s", entry.getKey(), entry.getValue());
                if (isKitchenMode && NO_PATTERN.matcher(entry.getKey().toLowerCase()).find()) {
                    setLine = new HtmlTextBuilder(setLine)
                            .setFontColor(com.velmeren.isskit.R.color.ic_theme_kds_no_modifier_font_color)
                            .setBackgroundColor(com.velmeren.isskit.R.color.ic_theme_kds_no_modifier_background_color)
                            .toString();
                }
                result.add(setLine);
            }
            // Kitchen output uses "; " in ultra-compact or QR mode and "<br/>" otherwise; all
            // other output joins sets with newlines.
            String separator;

            final boolean isUltraCompactMode = receiptSettings.isUltraCompactModifiersModeEnabled() || receiptSettings.isQRPrint();

            if(isUltraCompactMode) {
                separator = "; ";
            } else {
                separator = "<br/>";
            }

            if(!isKitchenMode) {
                separator = "\n";
            }
            return ListHelper.join(result, separator);
        } else {
            return "";
        }
    }

    // One line per attribute reading "Name: value, value", with values sorted and prices added
    // outside kitchen print and gift receipts. Kitchen print bolds and indents the values after a
    // plus sign. Lines are sorted and joined, and null rather than an empty string comes back when
    // there are none.
    public String getAttributesDescription(final ReceiptSettings receiptSettings) {
        ReceiptSettings.RenderMode renderMode = receiptSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = receiptSettings.getReceiptType();

        final boolean isKitchenMode = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        final boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);

        Map<DBProductAttributes, List<DBProductAttributesMap>> attributes = getAttributes();
        List<String> attributeStrings = new ArrayList<>();
        for(Map.Entry<DBProductAttributes, List<DBProductAttributesMap>> entry : attributes.entrySet()) {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("%s: ", entry.getKey().name));
            List<String> attributeItems = new ArrayList<>();
            for(DBProductAttributesMap attr : entry.getValue()) {
                String attributeDescription = attr.name;
                if(!isKitchenMode && !isGiftReceipt && attr.price != 0) {
                    attributeDescription += String.format(" @ %s", Money.formatCurrency(attr.price));
                }
                attributeItems.add(attributeDescription);
            }
            Collections.sort(attributeItems);
            String joinedAttributeItems = ListHelper.join(attributeItems, ", ");
            if(isKitchenMode) {
                joinedAttributeItems = new HtmlTextBuilder("+ " + joinedAttributeItems)
                    .setBold().setIndent(2)
                    .toString();
            }
            builder.append(joinedAttributeItems);
            attributeStrings.add(builder.toString());
        }
        if(attributeStrings.size() > 0) {
            Collections.sort(attributeStrings);
            return ListHelper.join(attributeStrings, isKitchenMode ? "<br/>" : "\n");
        } else {
            return null;
        }
    }

    // Gathers the lines printed under the item in a fixed order: reward or progress, gift card,
    // membership, attributes, modifiers, customer, member, golf players, salesperson, shipping
    // conflict, serial number, receipt text and notes. Each line is filtered by render mode,
    // receipt type and the receipt designer's visible fields.
    public String getOrderItemDescriptionForReceiptSettings(ReceiptSettings receiptSettings) {
        ArrayList<String> fields = new ArrayList<>();

        DBEmployee salesPerson = getSalesPerson();
        DBCustomer customer = getCustomer();
        String notes = getNotes();

        String serialNumber = getSerialNumber();

        ReceiptSettings.RenderMode renderMode = receiptSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = receiptSettings.getReceiptType();

        final boolean isPureDisplayMode = ReceiptSettings.RenderMode.isPureDisplayMode(renderMode);
        final boolean isDisplayMode = ReceiptSettings.RenderMode.isDisplayMode(renderMode);
        final boolean isKitchenMode = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        final boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);

        boolean hasAstroReward = isAstroReward();
        if(!isKitchenMode && hasAstroReward) {
            fields.add(LocalizationManager.getString(R.string.astro_reward));
        }

        String astroProgress = getAstroProgramProgress();
        if(!hasAstroReward && isPureDisplayMode && !TextUtils.isEmpty(astroProgress)) {
            fields.add(LocalizationManager.getString(R.string.frequent_feeder) + " " + astroProgress);
        }

        String giftCardDescription = getGiftCardDescription(receiptSettings);
        if(!TextUtils.isEmpty(giftCardDescription)) {
            fields.add(giftCardDescription);
        }

        String membershipDescription = getMembershipDescription(receiptSettings);
        if(!TextUtils.isEmpty(membershipDescription)) {
            fields.add(membershipDescription);
        }

        String attributesDescription = getAttributesDescription(receiptSettings);

        boolean includeAttributes = !TextUtils.isEmpty(attributesDescription)
                && (isDisplayMode || isKitchenMode || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemAttribute));

        if(includeAttributes) {
            fields.add(attributesDescription);
        }

        String modifiersDescription = getMenuModifiersDescription(receiptSettings);
        if(!TextUtils.isEmpty(modifiersDescription)) {
            fields.add(modifiersDescription);
        }

        DBCompany company = DBCompany.currentCompany();
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        // Customers show everywhere but the kitchen; for restaurants they show only on the pure
        // display.
        boolean showCustomer = DBCustomer.isValidCustomer(customer)
                && !isKitchenMode
                && (!isRestaurant || isPureDisplayMode);

        if(showCustomer) {
            String customerName = customer.getFirstNameWithLastInitial();
            fields.add(String.format("%s: %s", LocalizationManager.getString(R.string.customer), customerName));

            if(customer.hasActiveMembership()) {
                fields.add(LocalizationManager.getString(R.string.membership_active));
            }
            else if(customer.hasFailedMembership()) {
                fields.add(LocalizationManager.getString(R.string.membership_failed));
            }
        }

        // NOTE: show customers linked to purchased membership
        if (DBCompany.isPetIndustry()) {
            if (isMembership) {
                DBMembershipActivation mba = getMembershipActivation();
                DBCustomer memberCustomer = null;

                // Looks the member up by mobile id when present, else by server id.
                if (mba != null && (mba.customerId != null || mba.customerMobileId != null)) {
                    memberCustomer = mba.customerMobileId == null
                            ? SyncableEntity.findById(DBCustomer.class, mba.customerId.intValue())
                            : SyncableEntity.findByMobileId(DBCustomer.class, mba.customerMobileId.longValue());
                }

                boolean membershipCustomerPresent = DBCustomer.isValidCustomer(memberCustomer);

                if (membershipCustomerPresent) {
                    fields.add(String.format("%s: %s", LocalizationManager.getString(R.string.customer), memberCustomer.getFirstNameWithLastInitial()));
                }
            }
        }

        // Only players with a first name are listed, under the plural title for their count.
        boolean showPlayersInfo = company != null && company.isGolfEnabled() && !isKitchenMode;
        if(showPlayersInfo) {
            OrderItemCustomAttributes attributes = getCustomAttributes();
            List<TeeSheetCustomer> teeSheetCustomers = attributes.teeSheetCustomersInfo;
            if(teeSheetCustomers != null) {
                List<TeeSheetCustomer> playersInfo = ListHelper.filter(teeSheetCustomers, new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
					@Override
					public Boolean getItem(TeeSheetCustomer teeSheetCustomer) {
						return ! TextUtils.isEmpty(teeSheetCustomer.firstName);
					}
				});
                int playersCount = playersInfo.size();

                if(playersCount > 0) {
                    String playersNameList = ListHelper.join(playersInfo, ", ", new ListHelper.ItemDelegate<TeeSheetCustomer, Object>() {
                        @Override
                        public Object getItem(TeeSheetCustomer teeSheetCustomer) {
                            return teeSheetCustomer.getPlayerName();
                        }
                    });

                    String playersTitle = LocalizationManager.getQuantityString(com.velmeren.isskit.R.plurals.players, playersCount);
                    fields.add(String.format("%s: %s", playersTitle, playersNameList));
                }
            }
        }

        boolean showSalesPerson = salesPerson != null
                && !isKitchenMode
                && ((!isRestaurant && receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSalesPerson)) || isPureDisplayMode);

        // On the pure display, a required salesperson gets a line even when none is set, with a
        // placeholder symbol when no name formats.
        boolean showSalesPersonPlaceholder = isPureDisplayMode && isSalesPersonRequired(company);

        if(showSalesPerson || showSalesPersonPlaceholder) {
            DBProductService productService = getProductService();

            boolean isService = productService != null && productService.isService;
            int titleRes = isService ? R.string.service_provider : R.string.salesperson;

            String salesPersonName = receiptSettings.getFormattedName(DBReceiptDesignerSettings.ReceiptFieldType.ItemSalesPersonView, salesPerson);
            if(TextUtils.isEmpty(salesPersonName)) {
                salesPersonName = "\u26A0\uFE0F";
            }
            fields.add(String.format("%s: %s", LocalizationManager.getString(titleRes), salesPersonName));
        }

        if(isPureDisplayMode && hasConflictingShippingOption()) {
            fields.add(String.format("%s %s", "\u26A0\uFE0F", LocalizationManager.getString(R.string.shipping_option_conflict)));
        }

        boolean showSerialNumber = !TextUtils.isEmpty(serialNumber)
                && !isPureDisplayMode
                && (isDisplayMode || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSerialNumber));

        if(showSerialNumber) {
            fields.add(LocalizationManager.getString(R.string.receipt_serial_number_format, serialNumber));
        }

        OrderItemCustomAttributes attributes = getCustomAttributes();

        if(!TextUtils.isEmpty(attributes.receiptText) && !isGiftReceipt && !isKitchenMode) {
            fields.add(getCustomAttributes().receiptText);
        }

        boolean hasNotes = !TextUtils.isEmpty(notes);

        boolean showNotes = !isPureDisplayMode && !isGiftReceipt
                && (isDisplayMode || isKitchenMode || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemNotes));

        // Note: if you are in golf mode, show attached notes
        showNotes |= company != null && company.isGolfEnabled();

        // Kitchen notes are bolded and prefixed with asterisks.
        if(hasNotes && showNotes) {
            String notesField = LocalizationManager.getString(R.string.receipt_notes_format, notes);
            if(isKitchenMode) {
                notesField = String.format("<b>***%s</b>", notesField);
            }
            fields.add(notesField);
        }
        return ListHelper.join(fields, isKitchenMode ? "<br/>" : "\n");
    }

    public String getOrderItemDescription() {
        return getOrderItemDescriptionForReceiptSettings(new ReceiptSettings());
    }

    // Restaurants print the product code when present, else the name, upper-cased; a name "Burger"
    // with no code prints "BURGER".
    public String getKitchenName() {
        if(!DBCompany.getCurrentBusinessType().isRestaurant()) {
            return name;
        }
        DBProductService productService = getProductService();
        String itemTitle = name;
        if(productService != null) {
            if(! TextUtils.isEmpty(productService.productCode)) {
                itemTitle = productService.productCode;
            }
        }
        return itemTitle.toUpperCase();
    }

    public String getImageUrl() {
        DBProductService productService = getProductService();
        if(productService == null) {
            return null;
        }
        return productService.getImageUrl();
    }

    public String getDisplayName() {
        DBProductService productService = getProductService();
        if(productService == null) {
            return name;
        }
        return productService.getDisplayName();
    }

    // With the CDP discount setting, CdpSettings removes the service fee from the price; otherwise
    // the price is returned unchanged.
    public double getPriceExcludingServiceFee() {
        double scaledPrice;
        DBCompany company = DBCompany.currentCompany();
        if(company != null && DBCompany.isCdpDiscount()) {
            scaledPrice = DBCompany.CdpSettings.calculatePriceExcludingServiceFee(getPrice());
        } else {
            scaledPrice = getPrice();
        }
        return scaledPrice;
    }

    public double getDiscountedSubtotal() {
        return getDiscountedSubtotal(false);
    }

    // For example, subtotal 20 with a discount of 5 that includes a rebate of 2 gives 15, or 17
    // when the rebate is excluded.
    public double getDiscountedSubtotal(boolean excludeRebate) {
        return Money.subtract(getSubTotal(), getDiscountAmount(excludeRebate));
    }

    public double getFullPrice() {
        return getFullPrice(null);
    }

    // Lines of finalized orders keep their stored price unless a unit price is passed; otherwise
    // attribute and modifier costs are added.
    private double getFullPrice(Double unitPrice) {
        DBOrder order = getOrder();
        if(order != null && order.isFinalized() && unitPrice == null) {
            return getPrice();
        }
        return getPriceWithAttributes(unitPrice);
    }

    double getPriceWithAttributes() {
        return getPriceWithAttributes(null);
    }

    // For example, 5.00 plus attributes 1.00 plus modifiers 0.50 gives 6.50, with a floor of 0.
    // Package redemptions use the bare unit price.
    private double getPriceWithAttributes(Double unitPrice) {
        unitPrice = unitPrice != null ? unitPrice : getPrice();

        if(isPrepaidPackageRedemption()) {
            return unitPrice;
        }

        double unitOrderItemPrice = Money.add(Money.add(unitPrice, getAttributesCost()), getMenuModifiersCost());
        if(unitOrderItemPrice < 0) {
            unitOrderItemPrice = 0;
        }
        return unitOrderItemPrice;
    }

    public double getSubTotal() {
        // A preset subtotal bypasses the price and quantity entirely.
        if(this.predefinedSubtotal != null) {
            return this.predefinedSubtotal;
        }
        return getSubTotal(getFullPrice());
    }

    // For example, 6.50 at quantity 2 gives 13.00; refunds come out negative.
    public double getSubTotal(double fullPrice) {
        return Money.multiply(fullPrice, quantity);
    }

    double getTipEligibleSubTotal() {
        // Return 0 if item is not eligible for tips
        if (!isEligibleForTips()) {
            // Tip eligibility is checked first, so ineligible lines contribute nothing to the tip
            // base.
            return 0d;
        }

        DBProductService productService = getProductService();
        if (productService == null || predefinedSubtotal != null || kitProductItemId != null) {
            return getSubTotal();
        }

        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();

        Double trueItemPrice = null;
        if (isPrepaidPackageRedemption()) {
            trueItemPrice = productService.getPrice();
        }

        double fullPrice;
        if (tipSettings.calculateTipOnTrueItemPrice) {
            fullPrice = getFullPrice(trueItemPrice);
        } else {
            fullPrice = getFullPrice(Math.max(productService.getPrice(), getPrice()));
        }

        return getSubTotal(fullPrice);
    }

    // Checks in order and returns false at the first failure: refund of an original, system
    // source, free reward item. A null discount then passes, and system payment discounts only
    // check permission. Bundle and meal parts need bundle support and a matching main product.
    // After that come shipping option, product, tags, subtotal minimums, brand, on-sale code,
    // category, sku, cost-plus, scope and membership codes.
    public boolean isDiscountApplicable(DBDiscount discount, DBOrderDiscount.AssignmentType assignmentType) {
        if (!isDiscountAllowed()) {
            return false;
        }

        // Disable system items discount
        if (getItemSource().isSystem()) {
            return false;
        }

        if (isAstroFreeItem()) {
            return false;
        }

        if (discount == null) {
            return true;
        }

        DBOrder order = getOrder();

        if (discount.isSystemDiscount() && (discount.paymentMobileId != null)) {
            return !discount.requireSpecialPermission || isPayableByLoyalty();
        }

        if (kitProductItemId != null || mealGroupNumber != null) {
            if (!discount.isApplicableToBundleItems) {
                return false;
            }

            DBProductService mainProduct = null;

            if (kitProductItemId != null) {
                mainProduct = getKitProductItem();
            } else if (order != null) {
                DBOrderItem mealMainItem = order.getMealMainItem(mealGroupNumber);
                mainProduct = (mealMainItem != null) ? mealMainItem.getProductService() : null;
            }

            if (mainProduct != null && !discount.isProductApplicable(mainProduct)) {
                return false;
            }
        }

        if (!discount.isApplicableFor(getShippingOption())) {
            return false;
        }

        DBProductService productService = getProductService();
        if (productService != null && !discount.isProductApplicable(productService)) {
            return false;
        }

        // Any shared tag is enough; for example, product tags "a,b" match required "b,c".
        if (!TextUtils.isEmpty(discount.productTags)) {
            if (productService == null || TextUtils.isEmpty(productService.tags)) {
                return false;
            }

            List<String> productTags = Arrays.asList(productService.tags.split(","));
            List<String> requiredTags = Arrays.asList(discount.productTags.split(","));
            if (!ListHelper.containsAny(productTags, requiredTags)) {
                return false;
            }
        }

        // A cart minimum compares with the order subtotal excluding tax; a minimum of 50 fails
        // against 40.
        if (discount.subtotalAmount > 0d && discount.getSubtotalType() == DBDiscount.SubtotalType.Cart &&
            order != null && (discount.subtotalAmount > order.getSubTotalExclTax(true))) {
            return false;
        }

        // An affected-items minimum is checked only for item assignment, against this line's own
        // subtotal.
        if (discount.subtotalAmount > 0d &&
            assignmentType == DBOrderDiscount.AssignmentType.AssignedToItem &&
            discount.getSubtotalType() == DBDiscount.SubtotalType.AffectedItems &&
            discount.subtotalAmount > getSubTotal()) {
            return false;
        }

        List<DBDiscountBrands> discountBrands = DBDiscountBrands.getDiscountBrands(discount.id);
        if (!discountBrands.isEmpty()) {
            if (productService == null || productService.brandId == null) {
                return false;
            }

            if (!ListHelper.contains(discountBrands, discountBrand -> Objects.equals(productService.brandId, discountBrand.brandId))) {
                return false;
            }
        }

        if (discount.isSystemDiscount()) {
            String onSaleDiscountCode = DBDiscount.getSystemDiscountCode(DBDiscount.SystemDiscountType.OnSaleItem);

            // Disable on-sale discount for items which doesn't have active sale
            if (onSaleDiscountCode.equals(discount.couponCode)) {
                return isActiveSale();
            }

            return true;
        }

        boolean isSupportedProductByCoupon = true;
        if (discount.getType() == DBDiscount.Type.Category) {
            DBCategory category = (productService != null) ? productService.getCategory() : null;
            isSupportedProductByCoupon = discount.isCategoryApplicable(category);
        }

        if (discount.getType() == DBDiscount.Type.SKU) {
            isSupportedProductByCoupon = discount.isProductWithSkuApplicable(productService);
        }

        // Cost-plus discounts need a positive cost on the line.
        if (discount.getAmountType() == DBDiscount.AmountType.CostPlus) {
            isSupportedProductByCoupon &= (cost != null && cost > 0d);
        }

        if (discount.appliesTo != null && Arrays.asList(DBDiscount.Type.Subtotal, DBDiscount.Type.Category).contains(discount.getType())) {
            if (discount.appliesTo == DBDiscount.AppliesFor.Product.getId()) {
                isSupportedProductByCoupon &= !isService && !isGiftCard() && !isMembership && kitProductItemId == null;
            } else if (discount.appliesTo == DBDiscount.AppliesFor.Service.getId()) {
                isSupportedProductByCoupon &= isService;
            }
        }

        if (!isSupportedProductByCoupon) {
            return false;
        }

        // Membership codes never apply to membership lines. Services need the code on the order's
        // or the line's synced customer; products need the code among the order's product
        // membership codes.
        if (order != null && order.getMembershipDiscountCodes().contains(discount.couponCode)) {
            if (isMembership) {
                return false;
            }

            boolean isProductDiscount = order.getProductMembershipDiscountCodes().contains(discount.couponCode);

            if (isService) {
                DBCustomer orderCustomer = order.getCustomer();
                DBCustomer itemCustomer = getCustomer();

                boolean isParentServiceDiscount = DBCustomer.isValidSyncedCustomer(orderCustomer) &&
                    orderCustomer.getServiceMembershipDiscountCodes().contains(discount.couponCode);

                boolean isItemCustomerServiceDiscount = DBCustomer.isValidSyncedCustomer(itemCustomer) &&
                    itemCustomer.getServiceMembershipDiscountCodes().contains(discount.couponCode);

                return isParentServiceDiscount || isItemCustomerServiceDiscount;
            }

            return isProductDiscount;
        }

        return true;
    }

    // Replaces the item-assigned rows with the pending ones, or reapplies the current rows when
    // nothing is pending. Amounts are recomputed on reapplying or after any change, each on the
    // subtotal left after the automatic and earlier discounts. The total is capped at the
    // subtotal; for example, on 10.00 two discounts of 6 become 6 and 4. Flags are raised when the
    // total or the presence of price-override discounts changes.
    public void recalculateItemLevelDiscounts() {
        if (!isDiscountAllowed()) {
            mItemLevelDiscountsToApply.clear();
            mIsDiscountsCleared = false;
            return;
        }

        boolean recalculateDiscountAmount = false;

        List<DBOrderDiscount> orderDiscountsToApply = mItemLevelDiscountsToApply;

        // Recalculate amounts if no pending discounts or item or discounts have been changed
        if ((orderDiscountsToApply.size() == 0) || isItemChanged() || isDiscountAmountChanged() || isDiscountChanged()) {
            recalculateDiscountAmount = true;
        }

        // Reapply current item discounts if no pending discounts
        if (orderDiscountsToApply.size() == 0) {
            // The active rows are read before the loop below flags them deleted; the apply loop
            // then revives each one.
            orderDiscountsToApply = getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
        }

        double newItemSubTotal = Money.subtract(getSubTotal(), getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically));
        double itemSubTotal = newItemSubTotal;
        double oldTotalDiscountAmount = getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem);
        double newTotalDiscountAmount = 0d;

        boolean oldHasPriceOverrideDiscounts = false;
        boolean newHasPriceOverrideDiscounts = false;

        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(null);

        // First mark existing discounts for deletion and remove not saved
        List<DBOrderDiscount> oldDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
        // Saved rows stay flagged deleted unless the apply loop revives them; unsaved rows leave
        // the list.
        for (DBOrderDiscount oldDiscount : oldDiscounts) {
            // Check if it's price override discount
            if (!oldDiscount.isDeleted && DBDiscount.AmountType.isPriceOverrideType(oldDiscount.amountType)) {
                oldHasPriceOverrideDiscounts = true;
            }

            oldDiscount.markAsDeleted();

            // Remove not saved discounts
            if (!oldDiscount.isSaved()) {
                orderDiscounts.remove(oldDiscount);
            }
        }

        for (DBOrderDiscount orderDiscount : orderDiscountsToApply) {
            LogManager.log("Applying discount: %s to item %s", this.discount, this);

            double amount = orderDiscount.amount;

            if (DBDiscount.AmountType.isPriceOverrideType(orderDiscount.amountType)) {
                newHasPriceOverrideDiscounts = true;
            }

            if (recalculateDiscountAmount) {
                DBDiscount discount = orderDiscount.getDiscount();
                if (discount != null) {
                    DBDiscount.DiscountAmountDetails details = discount.calculateAmount(this, newItemSubTotal);
                    amount = details.amount;
                }
                orderDiscount.amount = amount;
            }

            // The cap compares absolute values, so negative refund amounts are limited the same
            // way.
            if (Math.abs(newTotalDiscountAmount + amount) > Math.abs(itemSubTotal)) {
                // Do not allow to set discount greater than item subtotal
                amount = Money.subtract(itemSubTotal, newTotalDiscountAmount);
                orderDiscount.amount = amount;
            }

            orderDiscount.isDeleted = false;

            if (!orderDiscount.isSaved()) {
                LogManager.log("Adding discount %s to discounts list", orderDiscount);
                orderDiscounts.add(orderDiscount);
            }

            newItemSubTotal = Money.subtract(newItemSubTotal, amount);
            newTotalDiscountAmount = Money.add(newTotalDiscountAmount, amount);
        }

        setOrderDiscounts(orderDiscounts);

        if (oldTotalDiscountAmount != newTotalDiscountAmount) {
            onDiscountAmountChanged();
        }

        if (oldHasPriceOverrideDiscounts != newHasPriceOverrideDiscounts) {
            onDiscountChanged();
        }

        // Clear temporary discounts list
        mItemLevelDiscountsToApply.clear();
        mIsDiscountsCleared = false;
    }

    // Swaps the order-assigned rows for the pending ones. The old share is discount minus
    // individualDiscount, for example 5 - 3 = 2, and a different new sum raises the amount flag. A
    // refund linked to its original drops the pending list unapplied.
    public void applyOrderLevelDiscounts() {
        if (!isDiscountAllowed()) {
            mOrderLevelDiscountsToApply.clear();
            return;
        }

        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);
        List<DBOrderDiscount> allDiscounts = getOrderDiscounts(null);

        // First mark existing discounts for deletion and remove not saved
        for (DBOrderDiscount orderDiscount : orderDiscounts) {
            orderDiscount.markAsDeleted();

            // Remove not saved discounts
            if (!orderDiscount.isSaved()) {
                allDiscounts.remove(orderDiscount);
            }
        }

        double oldTotalDiscountAmount = this.discount - this.individualDiscount;
        double newTotalDiscountAmount = 0d;

        for (DBOrderDiscount orderDiscount : mOrderLevelDiscountsToApply) {
            LogManager.log("Applying discount: %s to item %s", orderDiscount, this);
            orderDiscount.isDeleted = false;

            if (!orderDiscount.isSaved()) {
                LogManager.log("Adding discount %s to discounts list", orderDiscount);
                allDiscounts.add(orderDiscount);
            }

            newTotalDiscountAmount = Money.add(newTotalDiscountAmount, orderDiscount.amount);
        }

        setOrderDiscounts(allDiscounts);

        if (oldTotalDiscountAmount != newTotalDiscountAmount) {
            onDiscountAmountChanged();
        }

        // Clear temporary discounts list
        mOrderLevelDiscountsToApply.clear();
    }

    // Deletes rows that are flagged deleted or have a zero amount. Live zero-amount order rows
    // from DiscountSource.Astro are passed to checkAstroReservedDiscounts, which decides which of
    // them stay.
    public void removeReservedDiscounts() {
        List<DBOrderDiscount> orderDiscountsToCheck = new ArrayList<>();

        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(null);
        for (DBOrderDiscount orderDiscount : orderDiscounts) {
            if (orderDiscount.isDeleted || orderDiscount.amount == 0d) {
                DBDiscount discount = orderDiscount.getDiscount();
                if (!orderDiscount.isDeleted && discount != null &&
                    discount.getDiscountSource() == DBDiscount.DiscountSource.Astro &&
                    orderDiscount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToOrder) {
                    orderDiscountsToCheck.add(orderDiscount);
                } else {
                    orderDiscount.deleteWithRelations();
                }
            }
        }

        checkAstroReservedDiscounts(orderDiscountsToCheck);
    }

    // Keeps as many reserved rows as the automated discount covers, ceil(amount / rate), using the
    // item price instead of the rate for percentage discounts. For example, 7.50 over 5.00 keeps 2
    // rows with the matching external id, and the rest are deleted. With no matching automated
    // discount, or a zero amount or rate, all of them are deleted.
    private void checkAstroReservedDiscounts(List<DBOrderDiscount> orderDiscountsToCheck) {
        DBOrderDiscount orderDiscount = getAutomatedOrderDiscount();
        if (orderDiscount == null) {
            for (DBOrderDiscount itemToCheck : orderDiscountsToCheck) {
                itemToCheck.deleteWithRelations();
            }
            return;
        }

        DBDiscount discount = orderDiscount.getDiscount();
        if (discount == null || discount.getDiscountSource() != DBDiscount.DiscountSource.Astro) {
            for (DBOrderDiscount itemToCheck : orderDiscountsToCheck) {
                itemToCheck.deleteWithRelations();
            }
            return;
        }

        double amount = orderDiscount.amount;
        double itemSubtotal = orderDiscount.rate;

        if (amount != 0d && itemSubtotal != 0d) {
            if (Objects.equals(Integer.valueOf(DBDiscount.AmountType.Percentage.getValue()), discount.amountType)) {
                itemSubtotal = getPrice();
            }

            int quantityToProcess = (int)Math.ceil(Money.divide(amount, itemSubtotal));

            for (DBOrderDiscount itemToCheck : orderDiscountsToCheck) {
                if (quantityToProcess <= 0) {
                    itemToCheck.deleteWithRelations();
                    continue;
                }

                DBDiscount orderItemDiscount = itemToCheck.getDiscount();
                if (orderItemDiscount == null || TextUtils.isEmpty(orderItemDiscount.externalId) || !orderItemDiscount.externalId.equals(discount.externalId)) {
                    itemToCheck.deleteWithRelations();
                    continue;
                }

                --quantityToProcess;
            }
        } else {
            for (DBOrderDiscount itemToCheck : orderDiscountsToCheck) {
                itemToCheck.deleteWithRelations();
            }
        }
    }

    // Only the sign of the quantity decides; 0 is not a refund.
    public boolean isRefund() {
        return this.quantity < 0.0d;
    }

    // Quantities are compared after rounding; 3 sold with 1 refunded is still refundable, 3 with 3
    // is not.
    public boolean isRefundable() {
        return !isRefund() && Money.roundDecimalQuantity(this.quantity) > Money.roundDecimalQuantity(this.getRefundedQuantity());
    }

    public boolean isReturn() {
        return this.getMaxReturnQuantity() < 0.0d;
    }

    // Null for an empty map; otherwise an array of {id, name, items: [{id, name, price}]}.
    private String serializeAttributesToJSON(Map<DBProductAttributes, List<DBProductAttributesMap>> attributes) {
        if (attributes.size() == 0) {
            return null;
        }

        JSONArray jsonAttributes = new JSONArray();

        for (Map.Entry<DBProductAttributes, List<DBProductAttributesMap>> entry : attributes.entrySet()) {
            JSONArray jsonAttributeValues = new JSONArray();
            for (DBProductAttributesMap attributeValue : entry.getValue()) {
                JSONObject jsonValueObject = new JSONObject();
                try {
                    jsonValueObject.putOpt("id", attributeValue.id);
                    jsonValueObject.putOpt("name", attributeValue.name);
                    jsonValueObject.putOpt("price", attributeValue.price);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonAttributeValues.put(jsonValueObject);
            }

            JSONObject jsonAttributeObject = new JSONObject();
            try {
                jsonAttributeObject.putOpt("id", entry.getKey().id);
                jsonAttributeObject.putOpt("name", entry.getKey().name);
                jsonAttributeObject.putOpt("items", jsonAttributeValues);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonAttributes.put(jsonAttributeObject);
        }

        return jsonAttributes.toString();
    }

    // Without the combination flag, attributes and values are looked up by id and entries with
    // unknown ids are dropped. With it, new objects are built from the JSON alone. Either way the
    // copies get the stored id, name and cent-rounded price. Empty or invalid JSON yields an empty
    // map.
    private Map<DBProductAttributes, List<DBProductAttributesMap>> deserializeAttributesFromJSON(String jsonString) {
        Boolean containsAttributeCombination = getContainsAttributeCombination();

        Map<DBProductAttributes, List<DBProductAttributesMap>> result = new HashMap<>();

        if (TextUtils.isEmpty(jsonString)) {
            return result;
        }

        JSONArray jsonAttributes;
        try {
            jsonAttributes = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }

        for (int i = 0; i < jsonAttributes.length(); ++i) {
            JSONObject jsonAttributeObject = jsonAttributes.optJSONObject(i);
            if (jsonAttributeObject == null) {
                continue;
            }

            Integer id = jsonAttributeObject.optInt("id", 0);
            String name = jsonAttributeObject.optString("name", "");
            JSONArray jsonAttributeValues = jsonAttributeObject.optJSONArray("items");

            DBProductAttributes productAttribute;

            if (!containsAttributeCombination) {
                productAttribute = DBProductAttributes.productAttributesWithId(id);
            } else {
                productAttribute = new DBProductAttributes();
            }

            if (productAttribute == null || jsonAttributeValues == null) {
                continue;
            }

            productAttribute = productAttribute.copy();
            productAttribute.id = id;
            productAttribute.name = name;

            List<DBProductAttributesMap> productAttributeValues = new ArrayList<>();
            for (int j = 0; j < jsonAttributeValues.length(); ++j) {
                JSONObject jsonValueObject = jsonAttributeValues.optJSONObject(j);
                if (jsonValueObject == null) {
                    continue;
                }

                Integer valueId = jsonValueObject.optInt("id", 0);
                String valueName = jsonValueObject.optString("name", "");
                Double valuePrice = jsonValueObject.optDouble("price", 0d);

                DBProductAttributesMap attributeValue;
                if (!containsAttributeCombination) {
                    attributeValue = DBProductAttributesMap.productAttributesMapWithId(valueId);
                } else {
                    attributeValue = new DBProductAttributesMap();
                }

                if (attributeValue != null) {
                    attributeValue = attributeValue.copy();
                    attributeValue.id = valueId;
                    attributeValue.name = valueName;
                    attributeValue.price = Money.roundToCents(valuePrice);

                    productAttributeValues.add(attributeValue);
                }
            }

            result.put(productAttribute, productAttributeValues);
        }

        return result;
    }

    @Override
    public boolean saveWithoutRelations() {
        // Writes the parsed attributes back to JSON before saving, then drops the parsed, waiver
        // and modifier group caches so they are read again afterwards.
        if (mParsedCustomAttributes != null) {
            this.customAttributes = mParsedCustomAttributes.toJson();
        }

        // Reload custom attributes before resetting caches
        reloadCustomAttributes();

        reloadSignedWaivers();

        resetModifierCaches();

        return super.saveWithoutRelations();
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonObject) throws ParseException, IllegalAccessException {
        // The parsed attributes are dropped only when the incoming JSON changed them, so unchanged
        // data keeps edits made in memory.
        String previousAttributes = this.customAttributes;
        super.mapPropertyValuesFromJSON(jsonObject);
        if (!Objects.equals(this.customAttributes, previousAttributes)) {
            reloadCustomAttributes();
        }
    }

    @Override
    public boolean saveWithRelations() {
        // Saves the row, then the gift card, activation, every modifier, every discount row
        // including deleted ones, and the refund details. It returns true whatever those calls
        // return.
        super.saveWithRelations();

        DBGiftCard giftCard = getGiftCard();
        if (giftCard != null) {
            giftCard.saveWithRelations();
        }

        DBMembershipActivation membershipActivation = getMembershipActivation();
        if (membershipActivation != null) {
            membershipActivation.saveWithRelations();
        }

        List<DBOrderItemMenuModifier> modifiers = getMenuModifiers();
        for (DBOrderItemMenuModifier modifier : modifiers) {
            modifier.saveWithRelations();
        }

        List<DBOrderDiscount> discounts = getOrderDiscounts(null);
        for (DBOrderDiscount discount : discounts) {
            discount.saveWithRelations();
        }

        DBRefundDetails refundDetails = getRefundDetails();
        if (refundDetails != null) {
            refundDetails.saveWithRelations();
        }

        return true;
    }

    void completeMembershipActivationIfNeeded() {
        // Fills the activation's employee (the line's salesperson, else the order's), price,
        // creation date and customer (the line's, else the order's).
        DBMembershipActivation membershipActivation = getMembershipActivation();
        DBOrder order = getOrder();

        if (membershipActivation == null || order == null) {
            return;
        }

        membershipActivation.employeeId = stylistId;
        if (membershipActivation.employeeId == null) {
            membershipActivation.employeeId = order.salesPersonId;
        }

        membershipActivation.price = getPrice();
        membershipActivation.creationDate = order.createdOn;

        if (membershipActivation.customerMobileId == null) {
            membershipActivation.customerId = this.customerId;
            membershipActivation.customerMobileId = this.customerMobileId;

            if (membershipActivation.customerMobileId == null) {
                membershipActivation.customerId = order.customerId;
                membershipActivation.customerMobileId = order.customerMobileId;
            }
        }
    }

    void reserveQuantityIfNeeded() {
        // For a refund, adds the returned quantity to the original's refunded count and saves it;
        // for example, 1 refunded plus quantity -2 stores 3. Stock is then reserved for the line's
        // quantity on the matrix combination or the product, except for refunds not returned to
        // stock.
        DBOrderItem returnItem = getReturnItem();
        if (returnItem != null && isRefund()) {
            double refundedQuantity = returnItem.getRefundedQuantity();
            returnItem.setRefundedQuantity(Money.roundDecimalQuantity(refundedQuantity - this.quantity));
            returnItem.markAsUpdated();
            returnItem.saveWithoutRelations();
        }

        boolean skipReserveQuantity = (isRefund() && !this.returnToStock);

        DBProductService productService = getProductService();

        if (skipReserveQuantity || productService == null) {
            return;
        }

        DBProductAttributesMap product = productService.matrixCombination;
        if (product != null) {
            product.reserveQuantity(quantity);
            product.saveWithRelations();
        } else {
            productService.reserveQuantity(quantity);
            productService.saveWithRelations();
        }
    }

    // Rebuilds additionalTaxesValue from the stored map; unparsable entries are skipped.
    private void restoreAdditionalTaxesAmount(){
        double additionalTaxesAmount = 0;
        HashMap<String, String> amountByTaxMap = getAmountByTaxMap();

        for (Map.Entry<String, String> pair: amountByTaxMap.entrySet()){
            try{
                double amount = Double.valueOf(pair.getValue());
                additionalTaxesAmount = Money.add(additionalTaxesAmount, amount, 4);
            }catch (NumberFormatException ex){
                ex.printStackTrace();
            }
        }

        additionalTaxesValue = additionalTaxesAmount;
    }

    /////////////////////////////////////////////////////////////////

    /**
     * This how we prepare order item for resume
     */
    public void resume() {
        // Recomputes tax from stored data, reapplies the sale discount and marks the line changed
        // so the next recalculateTotal does its work.
        restoreAdditionalTaxesAmount();

        DBDiscount.createSaleDiscount(this);
        onItemChanged();
    }

    @Override
    public boolean deleteWithRelations() {
        // Deletes the activation, modifiers and discount rows before the line itself.
        DBMembershipActivation membershipFee = getMembershipActivation();
        if (membershipFee != null) {
            membershipFee.deleteWithRelations();
        }

        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            modifier.deleteWithRelations();
        }

        for (DBOrderDiscount discount : getOrderDiscounts(null)) {
            discount.deleteWithRelations();
        }

        return super.deleteWithRelations();
    }

    @Override
    public void removeFromCacheWithRelations() {
        // Also evicts the gift card, discount rows and modifiers from the cache.
        super.removeFromCacheWithRelations();

        DBGiftCard giftCard = getGiftCard();
        if (giftCard != null) {
            giftCard.removeFromCacheWithRelations();
        }

        for (DBOrderDiscount discount : getOrderDiscounts(null)) {
            discount.removeFromCacheWithRelations();
        }

        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            modifier.removeFromCacheWithRelations();
        }
    }

    /**
     * Void Item. The item will be marked as deleted, its reserved discounts removed and the total recalculated
     */
    public void voidItem() {
        // Voiding twice does nothing.
        if (isDeleted) {
            return;
        }

        markAsDeleted();
        removeReservedDiscounts();

        setDisableAutomatedDiscounts(true);

        // Forced recalculation gives a deleted line zero discount and no tax, since both steps
        // check isDeleted.
        recalculateTotal(true);
        saveWithRelations();
    }

    /**
     * We need to change isDeleted field from false to true for dbOrder item and all relations
     */
    @Override
    public void markAsDeleted() {
        // Also flags the activation, every modifier and every discount row deleted.
        super.markAsDeleted();

        DBMembershipActivation membershipFee = getMembershipActivation();
        if (membershipFee != null) {
            membershipFee.markAsDeleted();
        }

        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            modifier.markAsDeleted();
        }

        for (DBOrderDiscount discount : getOrderDiscounts(null)) {
            discount.markAsDeleted();
        }
    }

    // Builds the return line for this sale in refundOrder. It returns null when nothing is left to
    // refund, for memberships, and for gift cards other than prepaid accounts when the provider
    // cannot refund. Products of another company are matched by productId and sku. The price is
    // the base price, and attributes and modifiers are copied separately.
    public DBOrderItem createRefundOrderItem(DBOrder refundOrder) {
        if (!this.isRefundable()) {
            return null;
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        DBOrder referenceOrder = this.getOrder();
        boolean hasSourceCompanyInfo = referenceOrder != null && referenceOrder.isFromCurrentCompany();
        DBProductService matchingProductService = hasSourceCompanyInfo ? this.getProductService() : DBProductService.matchProductService(this.productId, this.sku);

        boolean isMembershipItem = matchingProductService != null && matchingProductService.isMembership();
        boolean supportsGiftCardRefundPolicy = currentCompany != null && currentCompany.getGiftCardProvider().isRefundSupported();

        if (isMembershipItem || !supportsGiftCardRefundPolicy && this.isGiftCard() && !this.isPrepaidAccount()) {
            return null;
        }

        DBOrderItem refundItem = new DBOrderItem(refundOrder);

        // A line with no tax data at all is treated as tax-exempt, which also covers an original
        // whose taxes were never computed.
        boolean nonTaxItem = this.isTaxExempt() || (
            this.tax == 0 &&
            this.additionalTaxesValue == 0 &&
            this.mAmountByTaxMap == null &&
            this.additionalTaxes == null
        );

        if (matchingProductService != null) {
            DBGiftCard originalGiftCard = this.getGiftCard();
            DBGiftCard refundedGiftCard = null;
            String giftCardCode = this.getGiftCardCode();

            // An existing card becomes a refund card for the price; a code alone produces a
            // validated card with a negative amount.
            if (originalGiftCard != null) {
                refundedGiftCard = DBGiftCard.createRefundGiftCard(originalGiftCard);
                refundedGiftCard.amount = this.getPrice();
                refundItem.setGiftCard(refundedGiftCard);
            } else if (!TextUtils.isEmpty(giftCardCode)) {
                double purchaseAmount = this.getPrice();
                refundedGiftCard = new DBGiftCard(purchaseAmount, giftCardCode);
                refundedGiftCard.isValidated = true;
                refundedGiftCard.amount = -purchaseAmount;

                refundItem.setGiftCard(refundedGiftCard);
            }

            refundItem.setProductService(matchingProductService);
        }

        if (matchingProductService != null && this.getContainsAttributeCombination()) {
            // When refunding a matrix item, preserve the matrix information.
            matchingProductService.matrixCombination = DBProductAttributesMap.getMatrixCombination(matchingProductService.id, this.sku, false);
            // The product carries the combination and matrix into setProductService through its
            // pending fields.
            matchingProductService.matrixAttributes = DBProductAttributes.getProductMatrix(matchingProductService.id);
            refundItem.setContainsAttributeCombination(true);
        }

        if (matchingProductService != null && matchingProductService.isMatrix) {
            List<DBProductService.SearchItem> productServiceDBList = DBProductService.searchProductsWithCombinations("sku = ?", new String[] { this.sku });
            if (!productServiceDBList.isEmpty() && productServiceDBList.get(0).id != null) {
                refundItem.sku = this.sku;
            }
        }

        refundItem.setAttributes(this.getAttributes());
        refundItem.setSalesPerson(this.getSalesPerson());

        String serialNumber = this.getSerialNumber();
        if (!TextUtils.isEmpty(serialNumber)) {
            refundItem.setSerialNumber(serialNumber);
        }

        String astroRewardId = this.getAstroRewardId();
        if (!TextUtils.isEmpty(astroRewardId)) {
            refundItem.setAstroRewardId(astroRewardId);
        }

        refundItem.setAstroFreeItem(this.isAstroFreeItem());

        refundItem.name = this.name;
        refundItem.categoryName = this.categoryName;
        // The total is negated as a starting value before any recalculation.
        refundItem.setTotal(-this.total);
        // For example, 3 sold with 1 already refunded gives -2.
        refundItem.quantity = Money.roundDecimalQuantity(this.getRefundedQuantity() - this.quantity);
        refundItem.customerId = this.customerId;
        refundItem.customerMobileId = this.customerMobileId;
        refundItem.customerGroupNumber = this.customerGroupNumber;
        refundItem.maxReturnQuantity = refundItem.quantity;

        if (refundItem.customerGroupNumber == null && DBCompany.getCurrentBusinessType().isRestaurant()) {
            refundItem.customerGroupNumber = 0;
        }

        refundItem.menuId = this.menuId;

        refundItem.setMenuModifiersItems(this.getMenuModifiersItems());
        refundItem.isMeal = this.isMeal;
        refundItem.mealGroupNumber = this.mealGroupNumber;
        refundItem.kitProductItemId = this.kitProductItemId;
        refundItem.kitGroupNumber = this.kitGroupNumber;
        refundItem.setTaxExempt(nonTaxItem);
        refundItem.setExternalTransactionData(this.externalTransactionData);
        refundItem.setReturnItem(this);

        refundItem.setTareWeight(null);

        if (this.getUnits().isWeight()) {
            refundItem.getCustomAttributes().receiptText = LocalizationManager.getString(R.string.receipt_manual_weight);
        }

        if (this.cost != null) {
            refundItem.cost = this.cost;
        }

        // For example, 6.50 with attributes 1.00 and modifiers 0.50 gives 5.00, so
        // getPriceWithAttributes adds them back to 6.50.
        double amount = this.getPrice() - this.getAttributesCost() - this.getMenuModifiersCost();
        refundItem.setPrice(Money.roundToCents(amount));

        return refundItem;
    }

    public DBCategory getCategory() {
        DBProductService productService = this.getProductService();

        if (productService == null || productService.getCategory() == null) {
            return null;
        }

        return productService.getCategory();
    }

    public boolean belongsToCategoryList(List<String> categories) {
        return categories != null &&
                this.getCategory() != null &&
                categories.contains(this.getCategory().id.toString());
    }

    public String formatQuantity() {
        return formatQuantity(quantity, getUnits());
    }

    // EA quantities print truncated to a whole number, so 2.7 prints 2. Weights use the scale
    // formatter and other units the rounded decimal, followed by the unit label.
    public static String formatQuantity(double quantity, DBProductService.UnitsOfMeasure units) {
        if (units == null || units == DBProductService.UnitsOfMeasure.EA) {
            return String.valueOf((int)quantity);
        }

        return String.format("%s %s",
                units.isWeight() ? Settings.getScaleDecimalFormatter().format(quantity) : Money.roundDecimalQuantity(quantity),
                units.getDisplayValue()
        );
    }

    public String getDisplayQuantity() {
        return getDisplayQuantity(quantity);
    }

    public String getDisplayQuantity(double quantity) {
        return String.format("x   %s", formatQuantity(quantity, getUnits()));
    }

    public String getDisplayPrice() {
        return getDisplayPrice(false);
    }

    // With hidden discounts hidden, the unit price absorbs them; for example, subtotal 20 with
    // hidden 2 at quantity 4 prints @4.50.
    public String getDisplayPrice(boolean hideHiddenDiscounts) {
        String unitsString = this.getDisplayUnits();


        double itemPrice = getPrice();
        if (hideHiddenDiscounts && this.quantity != 0) {
            double totalPrice = getSubTotal() - getHiddenDiscountAmount();
            itemPrice = Money.roundToCents(totalPrice / this.quantity);
        }


        return String.format("@%s%s",
                Money.formatCurrency(itemPrice),
                TextUtils.isEmpty(unitsString) ? "" : "/" + unitsString);
    }

    public void setSentToKitchen(boolean value) {
        this.mIsSentToKitchen = value;
    }

    // Looked up once from the kitchen records and cached, unless set directly first.
    public boolean isSentToKitchen() {
        if (mIsSentToKitchen != null) {
            return mIsSentToKitchen;
        }

        mIsSentToKitchen = DBSentToKitchen.isItemSentToKitchen(this);
        return mIsSentToKitchen;
    }

    // Unsaved productless lines always print. Other lines need kitchen routing unless the layout
    // is OrderBarcode, and must be in the printer's categories when it has any.
    public boolean isPrintableToKitchen(Printer printer) {
        if (!isSaved() && productId == null){
            return true;
        }

        if ((printer.getKitchenReceiptLayoutOption() != Printer.KitchenReceiptLayoutOption.OrderBarcode) &&
                !shouldBeSentToKitchen()) {
            return false;
        }

        if (printer.getCategories() != null && !belongsToCategoryList(printer.getCategories())) {
            return false;
        }

        return true;
    }

    // Any live modifier whose tags match is enough.
    public boolean hasPrintableModifiers(Collection<String> tags) {
        List<DBOrderItemMenuModifier> DBOrderItemMenuModifiers = getMenuModifiers();
        if (DBOrderItemMenuModifiers == null || DBOrderItemMenuModifiers.isEmpty()) {
            return false;
        }

        for (DBOrderItemMenuModifier DBOrderItemMenuModifier: DBOrderItemMenuModifiers) {
            if (!DBOrderItemMenuModifier.isDeleted && DBOrderItemMenuModifier.isPrintableByTags(tags)) {
                return true;
            }
        }

        return false;
    }

    // Needs a non-empty tag set and product tags sharing at least one value.
    public boolean isPrintableByTags(Collection<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return false;
        }

        DBProductService productService = getProductService();
        if (productService == null || TextUtils.isEmpty(productService.tags)) {
            return false;
        }

        return ListHelper.containsAny(tags, productService.getTags());
    }

    //Method show that item have to be shown in order summary on the receipt, for example, printable modifiers,
    //or matrix items
    public boolean isPrintableOnSummaryReceipt(Collection<String> tags) {
        return this.hasPrintableModifiers(tags) || this.isPrintableByTags(tags);
    }

    // Unsaved productless lines always print. A line already sent prints again only when a hold
    // date is missing or both dates are equal.
    public boolean isPrintableToKitchen(boolean ignoreReprintingOptions) {
        if (!isSaved() && productId == null){
            return true;
        }

        if (!shouldBeSentToKitchen()) {
            return false;
        }

        if (ignoreReprintingOptions) {
            return true;
        }

        if (isSentToKitchen()) {
            /* An already sent item is printed again only if it was put on hold together with the order's last hold */
            if (itemPutOnHoldDate == null) {
                return true;
            }
            if (orderLastPutOnHoldDate == null) {
                return true;
            }
            if (orderLastPutOnHoldDate.compareTo(itemPutOnHoldDate) == 0){
                return true;
            }
            return false;
        }

        return true;
    }

    // Only the two listed skus appear on the starter receipt.
    public boolean isPrintableOnStarterReceipt() {
        DBProductService product = this.getProductService();
        return (product != null && ("green_fee".equals(product.sku) || "cart_fee".equals(product.sku)));
    }

    public String getMenuModifiersAsString() {
        return JsonParser.toJson(getMenuModifiers());
    }

    /**
     * Returns currently attached DBMenuModifiers
     * @return DBMenuModifiers
     */
    public List<DBOrderItemMenuModifier> getMenuModifiers() {
        // The server id, when present, is formatted into the SQL; the mobile id is bound as a
        // parameter.
        if (mMenuModifiers == null) {
            String orderItemIdCondition = "";
            if (id != null) {
                orderItemIdCondition = String.format("orderItemId = %s OR ", id.toString());
            }

            mMenuModifiers = new Select()
                    .from(DBOrderItemMenuModifier.class)
                    .where(orderItemIdCondition + "orderItemMobileId = ?", mobileId)
                    .execute();

            if (mMenuModifiers == null) {
                mMenuModifiers = new ArrayList<>();
            }
        }

        return mMenuModifiers;
    }

    /**
     * Sets the list of DBMenuModifiers currently attached to dbOrder item
     * @param menuModifiers - new list of DBMenuModifiers
     */
    public void setMenuModifiers(List<DBOrderItemMenuModifier> menuModifiers) {
        mMenuModifiers = menuModifiers;
        mMenuModifiersCost = calculateMenuModifiersCost();
        resetModifierCaches();
    }

    // Groups the live modifiers by a ModifierSetItem built from each row, so grouping relies on
    // that class's equals and hashCode.
    public Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getMenuModifiersItems() {
        if (mMenuModifiersItemsCache != null) {
            return mMenuModifiersItemsCache;
        }

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> menuModifiersItems = new HashMap<>();

        List<DBOrderItemMenuModifier> currentMenuModifiers = getMenuModifiers();
        List<DBOrderItemMenuModifier> currentActiveMenuModifiers = ListHelper.filter(currentMenuModifiers, new ListHelper.ItemDelegate<DBOrderItemMenuModifier, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItemMenuModifier input) {
                return !input.isDeleted;
            }
        });

        for (DBOrderItemMenuModifier modifierItem : currentActiveMenuModifiers) {
            DBMenuModifierSet.ModifierSetItem modifierSetItem = new DBMenuModifierSet.ModifierSetItem(modifierItem);
            List<DBMenuModifier.ModifierItem> modifiers = menuModifiersItems.get(modifierSetItem);

            if (modifiers == null) {
                modifiers = new ArrayList<>();
                menuModifiersItems.put(modifierSetItem, modifiers);
            }

            DBMenuModifier.ModifierItem menuModifier = new DBMenuModifier.ModifierItem(modifierItem);
            modifiers.add(menuModifier);
        }

        mMenuModifiersItemsCache = menuModifiersItems;
        return menuModifiersItems;
    }

    // Flags every row deleted, then revives or creates one row per selected modifier, matched by
    // modifier id and set id. Quantity, price, option value and pizza side are refreshed each
    // time. Rows no longer selected stay in the list flagged deleted.
    public void setMenuModifiersItems(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> menuModifiersItems) {
        List<DBOrderItemMenuModifier> currentMenuModifiers = getMenuModifiers();

        for (DBOrderItemMenuModifier modifier : currentMenuModifiers) {
            modifier.markAsDeleted();
        }

        for (final Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> menuModifiersGroup : menuModifiersItems.entrySet()) {
            DBMenuModifierSet.ModifierSetItem setItem = menuModifiersGroup.getKey();

            for (final DBMenuModifier.ModifierItem modifierItem : menuModifiersGroup.getValue()) {
                DBOrderItemMenuModifier orderItemMenuModifier = ListHelper.firstOrDefault(currentMenuModifiers, new ListHelper.ItemDelegate<DBOrderItemMenuModifier, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItemMenuModifier input) {
                        return input.modifierId.equals(modifierItem.id) && input.modifierSetId.equals(menuModifiersGroup.getKey().id);
                    }
                });

                if (orderItemMenuModifier == null) {
                    orderItemMenuModifier = new DBOrderItemMenuModifier();
                    orderItemMenuModifier.orderItemMobileId = mobileId;
                    orderItemMenuModifier.orderItemId = id;
                    orderItemMenuModifier.orderMobileId = orderMobileId;
                    orderItemMenuModifier.orderId = orderId;

                    orderItemMenuModifier.modifierSetId = modifierItem.modifierSetId;
                    orderItemMenuModifier.modifierSetName = setItem.modifierSetName;
                    orderItemMenuModifier.modifierSetOnlineOrderName = setItem.onlineOrderName;
                    orderItemMenuModifier.modifierSetCode = setItem.modifierSetCode;

                    orderItemMenuModifier.modifierId = modifierItem.id;
                    orderItemMenuModifier.modifierName = modifierItem.modifierName;
                    orderItemMenuModifier.modifierOnlineOrderName = modifierItem.onlineOrderName;
                    orderItemMenuModifier.modifierCode = modifierItem.modifierCode;

                    orderItemMenuModifier.priceType = modifierItem.priceType;
                    orderItemMenuModifier.priceAmount = modifierItem.price;

                    orderItemMenuModifier.modifierOptionId = setItem.modifierOptionId;
                    orderItemMenuModifier.modifierOptionName = setItem.modifierOptionName;

                    orderItemMenuModifier.qrCodeSettings = modifierItem.qrCodeSettings;

                    currentMenuModifiers.add(orderItemMenuModifier);
                }

                orderItemMenuModifier.quantity = modifierItem.quantity.doubleValue();
                // Modifier prices derive from this line's current price, so the price must be set
                // before this call.
                orderItemMenuModifier.price = modifierItem.getPrice(getPrice());
                orderItemMenuModifier.modifierOptionValue = modifierItem.modifierOptionValue;

                orderItemMenuModifier.pizzaSide = modifierItem.pizzaSide;

                orderItemMenuModifier.isDeleted = false;
                orderItemMenuModifier.markAsUpdated();
            }
        }

        setMenuModifiers(currentMenuModifiers);
    }

    @Override
    protected void onPermanentIdAssigned(Integer originalMobileId) {
        // Once the server id is assigned, writes it into every related row. The activation query
        // runs before any of the saves below.
        super.onPermanentIdAssigned(originalMobileId);

        List<DBMembershipActivation> activations = new Select()
                .from(DBMembershipActivation.class)
                .where("orderItemMobileId = ?", mobileId)
                .and("orderItemId IS NULL")
                .execute();

        for (DBOrderItemMenuModifier menuModifier : getMenuModifiers()) {
            menuModifier.orderItemId = originalMobileId;
            menuModifier.orderItemMobileId = mobileId;
            menuModifier.saveWithoutRelations();
        }

        for (DBOrderDiscount discount : getOrderDiscounts(null)) {
            discount.orderItemId = originalMobileId;
            discount.orderItemMobileId = mobileId;
            discount.saveWithoutRelations();
        }

        for (DBCustomerSale sale : getCustomerSales()) {
            sale.setOrderItem(this);
            sale.saveWithoutRelations();
        }

        for (DBBooking booking : getBookings()) {
            booking.setOrderItem(this);
            booking.saveWithoutRelations();
        }

        for (DBWalkInCustomer checkIn : getCheckIns()) {
            checkIn.setOrderItem(this);
            checkIn.saveWithoutRelations();
        }

        for (DBVoidReport voidReport : DBVoidReport.getAllWithEntityMobileId(1, mobileId)) {
            voidReport.entityId = originalMobileId;
            voidReport.saveWithoutRelations();
        }

        for (DBMembershipActivation activation : activations) {
            activation.orderItemId = originalMobileId;
            activation.saveWithoutRelations();
        }

        for (DBBookingAddon addon : getAddons()) {
            addon.orderItemId = originalMobileId;
            addon.saveWithoutRelations();
        }

        for (DBSignedWaiver signedWaiver : getSignedWaivers()) {
            signedWaiver.signedForEntityId = originalMobileId;
            signedWaiver.saveWithoutRelations();
        }

        DBRefundDetails refundDetails = getRefundDetails();
        if (refundDetails != null) {
            refundDetails.orderItemId = originalMobileId;
            refundDetails.saveWithoutRelations();
        }
    }

    // Also drops the modifier list so it is read again from storage.
    public void reloadModifiers() {
        resetModifierCaches();
        mMenuModifiers = null;
    }

    public void resetModifierCaches() {
        mRequiresModifiersCache = null;
        mMenuModifiersItemsCache = null;
    }

    // The Synergy and Thanx providers exclude gift cards; other programs accept every line.
    public boolean isPayableByLoyalty() {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (loyaltyProgram == null) {
            return false;
        }

        if (loyaltyProgram.getProvider() == DBLoyaltyProgram.Provider.Synergy || loyaltyProgram.getProvider() == DBLoyaltyProgram.Provider.Thanx) {
            return !isGiftCard();
        }

        return true;
    }

    // Programs other than BuiltIn accept everything except gift cards. BuiltIn requires a product,
    // a positive quantity or a refund with point deduction, and the setting for product or service
    // sales.
    public boolean isLoyaltyEligible() {
        DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
        if (program == null || isGiftCard()) {
            return false;
        }

        if (program.getProvider() != DBLoyaltyProgram.Provider.BuiltIn) {
            return true;
        }

        DBProductService productService = getProductService();
        if (productService == null) {
            return false;
        }

        // Refunded items count only when the program deducts points on refund
        boolean isQuantityEligible = this.quantity > 0 || (this.quantity < 0 && program.deductPointsOnRefund);
        boolean isProductServiceEligible = productService.isService
                ? program.includeServiceSaleForPoints
                : program.includeProductSaleForPoint;

        return isQuantityEligible && isProductServiceEligible;
    }

    // The matrix cost wins. Otherwise the product cost (0 when unset) is used, plus the ingredient
    // costs of live modifiers when the product uses ingredient cost.
    public Double getCostWithIngredients() {
        DBProductAttributesMap matrixCombination = getMatrixCombination();
        if (matrixCombination != null) {
            return matrixCombination.cost;
        }

        DBProductService productService = getProductService();
        if (productService == null) {
            return 0.0;
        }

        double cost = productService.cost != null ? productService.cost : 0.0;

        if (!productService.useIngredientCost) {
            return cost;
        }

        for (DBOrderItemMenuModifier orderItemMenuModifier : getMenuModifiers()) {
            if (!orderItemMenuModifier.isDeleted) {
                cost = Money.add(cost, orderItemMenuModifier.getIngredientsCost().doubleValue());
            }
        }
        
        return cost;
    }

    @Override
    public String toString() {
        String fromKitchen = "";
        if(!Boolean.FALSE.equals(this.sendToKitchen)){
            fromKitchen = String.format(":c:%s", processingEndDate != null);
        }

        // Compact log form. The ":c:" suffix shows whether processing has ended and is added for
        // every line whose sendToKitchen is not false.
        return String.format("%s:%s:p:%s:q:%s:t:%s:taxOn:%s:tax:%s:autoDiscOn:%s:disc:%s", super.toString(), this.name, this.getPrice(), this.quantity, this.total, !this.isTaxesDisabled, this.additionalTaxes, !this.isDiscountsAutomationDisabled, this.discount) + fromKitchen;
    }

    // For example, width 32 with a total text of 6, a quantity of 1 and 4 spacing leaves 21
    // characters for the name.
    private int getCharLimit(int charLimit, int spaceSymbols) {
        String totalString = Money.formatCurrency(getVisibleTotal());
        return charLimit - totalString.length() - formatQuantity().length() - spaceSymbols;
    }

    // Pads or trims the name so the line fits maxLength. Below 3 characters of room, it uses 2
    // spacing and a single space in place of " x ". maxLength 0 gives an unpadded form with the
    // raw total.
    public String toString(int maxLength) {
        String totalString = Money.formatCurrency(getVisibleTotal());
        if (maxLength == 0) {
            return String.format("%s x %s %s ", formatQuantity(), this.name, this.total);
        }

        String formattedItemName = this.name;
        boolean smallCaption = false;
        int charLimit = getCharLimit(maxLength, 4);
        if (charLimit < 3) {
            charLimit = getCharLimit(maxLength, 2);
            smallCaption = true;
        }

        if (!TextUtils.isEmpty(formattedItemName) && formattedItemName.length() > charLimit) {
            // Trims to one less than the limit, so a 25-character name with a limit of 21 keeps 20
            // characters plus one padding space.
            formattedItemName = formattedItemName.substring(0, charLimit > 1 ? charLimit - 1 : 1);
        }

        while (formattedItemName.length() < charLimit) {
            formattedItemName += " ";
        }

        formattedItemName = Character.toUpperCase(formattedItemName.charAt(0)) + formattedItemName.substring(1);

        String multiply = smallCaption ? " " : " x ";

        return String.format("%s%s%s %s ", formatQuantity(), multiply, formattedItemName, totalString);
    }

    // Excludes memberships, system lines, miscellaneous products, empty skus and the three listed
    // skus.
    public boolean isEligibleForAutoSave() {
        DBProductService productService = getProductService();
        if(productService == null){
            return false;
        }
        return !this.isMembership && !this.getItemSource().isSystem() && !productService.isMiscellaneous()
                && !(this.sku == null || this.sku.length() == 0) && !this.sku.equals("000") && !this.sku.equals("001") && !this.sku.equals("002");
    }

    // Gift cards, refunds and unredeemed prepaid packages never take tips. Per-item settings read
    // the product's flag; otherwise the product or service setting applies.
    public boolean isEligibleForTips() {
        if (isGiftCard() || isRefund() || (isPrepaidPackage() && !isPrepaidPackageRedemption())) return false;
        DBProductService productService = getProductService();

        if(productService == null){
            return false;
        }

        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();

        if (tipSettings.customizedPerItem(isService)) {
            return productService.isEligibleForTips;
        } else {
            return tipSettings.enabledForItem(isService);
        }
    }

    public boolean hasEztProCheckIns() {
        OrderItemCustomAttributes customAttributes = getCustomAttributes();
        return customAttributes != null && customAttributes.ezTeeProCheckIns != null;
    }

    public void saveSignedWaiverAttributesIfNeeded() {
        if (waiverCompleted()) {
            getCustomAttributes().waiverSigned = true;
        }
    }

    public boolean isProduct() {
        return !this.isService && !isGiftCard() && !this.isMembership && this.kitProductItemId == null && !getItemSource().isSystem();
    }

    // Required-for can cover products and services, services only, or products only, where
    // isProduct decides what counts as a product.
    public boolean isSalesPersonRequired(DBCompany company) {
        if (company == null || !company.isSalesPersonRequired) {
            return false;
        }

        DBCompany.SalesPersonRequiredFor requiredFor = DBCompany.SalesPersonRequiredFor.fromId(company.salesPersonRequiredForId);

        return requiredFor == DBCompany.SalesPersonRequiredFor.ProductAndServices ||
                (requiredFor == DBCompany.SalesPersonRequiredFor.ServicesOnly && this.isService) ||
                (requiredFor == DBCompany.SalesPersonRequiredFor.ProductsOnly && isProduct());
    }

    public boolean isAstroProduct() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return false;
        }

        // The company configuration picks which identifier to match, from the matching sku and
        // product code.
        String matchValue = company.getAstroConfiguration().getMatchingFieldValue(getMatchingSku(), getMatchingProductCode());
        return !TextUtils.isEmpty(matchValue) && DBCompany.AstroConfiguration.isAstroProduct(matchValue);
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        // Writes the parsed attributes to JSON first. It then nests the gift card, activation, all
        // modifiers and discount rows, the latest kitchen send, void reports, signed waivers
        // including deleted ones, and the refund details.
        if (mParsedCustomAttributes != null) {
            this.customAttributes = mParsedCustomAttributes.toJson();
        }

        Map<String, Object> values = super.toMapRepresentation();

        DBGiftCard giftCard = getGiftCard();
        if (giftCard != null) {
            values.put("giftCard", giftCard.toMapRepresentation());
        }

        DBMembershipActivation membershipActivation = getMembershipActivation();
        if (membershipActivation != null) {
            values.put("membershipActivation", membershipActivation.toMapRepresentation());
        }

        List<Map> rootMenuModifiers = new ArrayList<>();
        for (DBOrderItemMenuModifier menuModifier : getMenuModifiers()) {
            rootMenuModifiers.add(menuModifier.toMapRepresentation());
        }
        values.put("menuModifiers", rootMenuModifiers);

        List<Map> rootOrderDiscounts = new ArrayList<>();
        for (DBOrderDiscount orderDiscount : getOrderDiscounts(null)) {
            rootOrderDiscounts.add(orderDiscount.toMapRepresentation());
        }
        values.put("orderDiscounts", rootOrderDiscounts);

        DBSentToKitchen sentToKitchenInfo = DBSentToKitchen.findMostRecentForOrderItem(this);
        if (sentToKitchenInfo != null) {
            values.put("sentToKitchenInfo", sentToKitchenInfo.toMapRepresentation());
        }

        // Void reports recorded for this item.
        List<Map> voidReports = new ArrayList<>();
        for(DBVoidReport voidReport : DBVoidReport.getAllWithEntityMobileId(1, this.mobileId)){
            voidReports.add(voidReport.toMapRepresentation());
        }
        values.put("voidReports", voidReports);

        List<Map> signedWaivers = new ArrayList<>();
        for (DBSignedWaiver signedWaiver : DBSignedWaiver.getForOrderItem(this, true)) {
            signedWaivers.add(signedWaiver.toMapRepresentation());
        }
        values.put("signedWaivers", signedWaivers);

        DBRefundDetails refundDetails = getRefundDetails();
        if (refundDetails != null) {
            values.put("refundDetails", refundDetails.toMapRepresentation());
        }

        return values;
    }

    @Override
    public DBOrderItem clone() {
        try {
            // The parsed attributes and loaded modifiers get their own clones. Modifier group
            // caches are reset so the clone regroups its own modifiers.
            DBOrderItem clone = (DBOrderItem) super.clone();
            if (mParsedCustomAttributes != null) {
                clone.mParsedCustomAttributes = mParsedCustomAttributes.clone();
            }

            if (this.mMenuModifiers != null) {
                clone.mMenuModifiers = new ArrayList<>();

                for (DBOrderItemMenuModifier menuModifier : this.mMenuModifiers) {
                    clone.mMenuModifiers.add(menuModifier.clone());
                }
            }

            clone.resetModifierCaches();
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public DBOrderItem clone(boolean generateIdentifiers) {
        DBOrderItem clone = this.clone();
        if (clone != null && generateIdentifiers) {
            clone.generateIdentifiers();
        }
        return clone;
    }

    // Keeps qtyForCurrentItem on this line and saves it, then has the order duplicate it with
    // qtyForNewItem and the same salesperson; splitting 5 gives 3 and 2. Errors show an alert
    // instead of propagating, and SPLIT_ITEM_COMPLETED is broadcast on success.
    public void performItemSplit(double qtyForCurrentItem, double qtyForNewItem) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }
        try {
            this.quantity = qtyForCurrentItem;
            this.recalculateTotal(true);
            this.saveWithRelations();

            DBOrderItem duplicateItem = order.duplicateOrderItem(this);
            duplicateItem.setSalesPerson(this.getSalesPerson());
            duplicateItem.quantity = qtyForNewItem;
            duplicateItem.recalculateTotal(true);

            this.onItemChanged();
            order.onOrderChanged();

            BroadcastManager.sendBroadcast(new Intent("SPLIT_ITEM_COMPLETED"));
        } catch (Exception ex) {
            ICAlertDialog.error(ex.getMessage());
        }
    }

    // Values stored in itemSource; fromValue maps unknown numbers to Register.
    public enum ItemSource {
        Register (0),
        ImpulseBuy (1),
        Advertisement (2),
        DeliveryFee (3),
        UnpaidBalance(4),
        BookingDepositCharge(5),
        BookingDeposit(6),
        Charity(7),
        LateCheckoutFee(8),
        PetHealthOffer(9);

        private int value;

        ItemSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ItemSource fromValue(int value) {
            for (ItemSource itemSource : ItemSource.values()) {
                if (itemSource.getValue() == value) {
                    return itemSource;
                }
            }
            return Register;
        }

        public boolean isSystem() {
            return isSystem(null);
        }

        /**
         * For example, DeliveryFee.isSystem(DeliveryFee) is false while
         * UnpaidBalance.isSystem(DeliveryFee) is true.
         */
        public boolean isSystem(ItemSource exceptItemSource) {
            if (exceptItemSource == this) {
                return false;
            }

            return this == DeliveryFee ||
                    this == UnpaidBalance ||
                    this == BookingDepositCharge ||
                    this == BookingDeposit ||
                    this == Charity;
        }

        public boolean shouldSkipOrderTypeValidation() {
            return this == UnpaidBalance || this == BookingDepositCharge || this == BookingDeposit;
        }

        /**
         * The system sources DeliveryFee and UnpaidBalance and BookingDepositCharge are the ones
         * left out.
         */
        public boolean allowToChangeItemDetails() {
            return this == Register ||
                    this == ImpulseBuy ||
                    this == Advertisement ||
                    this == BookingDeposit ||
                    this == Charity ||
                    this == LateCheckoutFee ||
                    this == PetHealthOffer;
        }
    }

    // JSON stored in customAttributes; JsonParser maps the fields by their short serialized names.
    public static class OrderItemCustomAttributes implements Cloneable {

        @SerializedName("eztci")
        public List<EZLinksSyncManager.EZTeeProCheckIn> ezTeeProCheckIns;

        @SerializedName("gcc")
        public String giftCardCode;

        @SerializedName("cb")
        public String categoryBreadcrumbs;

        @SerializedName("mId")
        public String membershipId;

        @SerializedName("mt")
        public Integer membershipTerm;

        @SerializedName("sd")
        public double serviceDiscount;

        @SerializedName("containsAttributeCombination")
        public boolean containsAttributeCombination;

        @SerializedName("notes")
        public String notes;

        @SerializedName("units")
        public Integer units;

        @SerializedName("weightPrecision")
        public Integer weightPrecision;

        @SerializedName("tare")
        public Double tare;

        @SerializedName("deid")
        public List<String> discountExternalIds;

        @SerializedName("tscgi")
        public List<TeeSheetCustomer> teeSheetCustomersInfo;

        @SerializedName("ecp")
        public boolean employeeCommissionProcessed;

        @SerializedName("st")
        public boolean splitTips;

        @SerializedName("afr")
        public boolean astroFreeItem;

        @SerializedName("aiid")
        public String astroItemId;

        @SerializedName("aeo")
        public Map<String, Integer> astroRedeemedOffers;

        @SerializedName("apo")
        public Map<String, Integer> astroPreparedOffers;

        @SerializedName("apps")
        public String astroProgramProgress;

        @SerializedName("arid")
        public String astroRewardId;

        @SerializedName("wasi")
        public boolean waiverSigned;

        @SerializedName("wade")
        public boolean waiverDeclined;

        @SerializedName("isd")
        public boolean isStoredDiscount;

        @SerializedName("receiptText")
        public String receiptText;

        @SerializedName("serialNumber")
        public String serialNumber;

        @SerializedName("vn")
        public String vendorName;

        @SerializedName("rq")
        public double refundedQuantity;

        @SerializedName("ipp")
        public boolean isPrepaidPackage;

        @SerializedName("imr")
        public boolean isMembershipRefund;

        @SerializedName("sc")
        public HashMap<Integer, Integer> splitCommission;

        @SerializedName("soa")
        public boolean stockOperationApplied;

        @SerializedName("adId")
        public String adId;

        /**
         * Empty or null JSON yields an object with default values.
         */
        public static OrderItemCustomAttributes fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return new OrderItemCustomAttributes();
            }
            return JsonParser.fromJson(json, OrderItemCustomAttributes.class);
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }

        @Override
        public OrderItemCustomAttributes clone() {
            try {
                // Only the tee sheet player list is copied deeply; other lists and maps still
                // point at the original's.
                OrderItemCustomAttributes clone = (OrderItemCustomAttributes) super.clone();

                if (this.teeSheetCustomersInfo != null) {
                    clone.teeSheetCustomersInfo = new ArrayList<>();
                    for (TeeSheetCustomer teeSheetCustomerInfo : this.teeSheetCustomersInfo) {
                        clone.teeSheetCustomersInfo.add(teeSheetCustomerInfo.clone());
                    }
                }

                return clone;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    public static class ItemQrCodeInfo {

        @SerializedName("c")
        private String code;

        @SerializedName("qv")
        private String quantityValue;

        public String getCode() {
            return code;
        }

        /**
         * A missing or unparsable value returns Integer.MIN_VALUE, which hasQuantityValue treats
         * as absent.
         */
        public int getQuantityValue() {
            try {
                return Integer.parseInt(this.quantityValue);
            } catch (NumberFormatException e) {
                return Integer.MIN_VALUE;
            }
        }

        public boolean hasQuantityValue() {
            return getQuantityValue() != Integer.MIN_VALUE;
        }

        @Override
        public String toString() {
            return "ItemQrCodeInfo{" +
                    "qrCodeCode='" + getCode() + '\'' +
                    ", qrCodeQuantityValue='" + getQuantityValue() + '\'' +
                    '}';
        }

        /**
         * Never returns null; a failed parse is logged and yields empty settings.
         */
        public static ItemQrCodeInfo fromJson(String json) {
            ItemQrCodeInfo infoObject = null;
            if(!TextUtils.isEmpty(json)) {
                try {
                    infoObject = JsonParser.fromJson(json, ItemQrCodeInfo.class);
                } catch (Exception exception){
                    LogManager.log(exception, "ItemQrCodeInfo deserialization failed");
                }
            }
            return infoObject != null ? infoObject : new ItemQrCodeInfo();
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }
    }

    public interface ItemTaxProvider {
        Long getId();
        Double getTax();
    }

    // Row in the restaurant order list: a guest section holding a DBCustomer, an item row holding
    // a DBOrderItem, or a row built with an explicit type.
    public static class RestaurantOrderItem {

        public static final int ITEM = 0;
        public static final int SECTION = 1;
        public static final int DISCOUNT = 2;
        public static final int SHARED_GROUP_NUMBER = 0;

        public int itemType = ITEM;

        public Object item;
        public int groupNumber;
        private String name;

        public RestaurantOrderItem(int groupNumber, DBCustomer customer) {
            itemType = SECTION;
            this.groupNumber = groupNumber;
            this.item = customer;
        }

        public RestaurantOrderItem(int groupNumber, DBOrderItem orderItem) {
            itemType = ITEM;
            this.groupNumber = groupNumber;
            this.item = orderItem;
        }

        public RestaurantOrderItem(Object item, int type) {
            itemType = type;
            this.item = item;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * An explicit name wins. Sections without a valid customer show the shared label for group
         * 0 or a numbered guest label in full-service restaurants, and a placeholder elsewhere.
         */
        public String getName() {
            if (this.name != null) {
                return this.name;
            }
            if (itemType == ITEM) {
                return ((DBOrderItem) item).name;
            } else {
                DBCustomer customer = (DBCustomer) item;
                if (!DBCustomer.isValidCustomer(customer)) {
                    return DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant ?
                            groupNumber == SHARED_GROUP_NUMBER
                                    ? LocaleHelper.CUSTOMER_SHARED
                                    : String.format(Locale.US,"%s #%d", LocaleHelper.CUSTOMER_GUEST, groupNumber) :
                            LocaleHelper.CUSTOMER_PLACEHOLDER;
                }
                return customer.getFullName();
            }
        }

        @Override
        public String toString() {
            return getName();
        }

        @Override
        public int hashCode() {
            // Sections are identified by group number and other rows by the wrapped object's hash;
            // equals compares these hashes alone.
            return itemType == SECTION ? groupNumber : item.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RestaurantOrderItem)) {
                return false;
            }
            return hashCode() == obj.hashCode();
        }

        @Retention(RetentionPolicy.SOURCE)
        private @interface ItemType {
        }
    }

    // Stored in Settings by id; fromId maps a null or unknown id to DISABLED.
    public enum StockQuantityAlertMode {
        DISABLED(0, R.string.qoh_warning_disabled),
        ALL(1, R.string.qoh_warning_cart_and_popup),
        CART_ONLY(2, R.string.qoh_warning_cart_only),
        POPUP_ONLY(3, R.string.qoh_warning_popup_only);

        public static final String STOCK_QUANTITY_ALERT_MODE = "STOCK_QUANTITY_ALERT_MODE";
        public static final String STOCK_QUANTITY_ALERT_THRESHOLD = "STOCK_QUANTITY_ALERT_THRESHOLD";
        public static final int DEFAULT_THRESHOLD = 1;

        private final int id;
        private final int titleResId;

        StockQuantityAlertMode(int id, int titleResId) {
            this.id = id;
            this.titleResId = titleResId;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }

        /**
         * Reads the stored mode rather than this constant.
         */
        public boolean isEnabled() {
            return getMode() != DISABLED;
        }

        public boolean isPopupSupported() {
            return this == ALL || this == POPUP_ONLY;
        }

        public boolean isCartSupported() {
            return this == ALL || this == CART_ONLY;
        }

        public static List<StockQuantityAlertMode> getAll() {
            return Arrays.asList(values());
        }

        public static StockQuantityAlertMode fromId(Integer id) {
            if (id == null) return DISABLED;
            for (StockQuantityAlertMode value : values()) {
                if (value.getId() == id) {
                    return value;
                }
            }
            return DISABLED;
        }

        public static void setMode(StockQuantityAlertMode mode) {
            Settings.putInt(STOCK_QUANTITY_ALERT_MODE, mode.getId());
        }

        public static StockQuantityAlertMode getMode() {
            return fromId(Settings.getInt(STOCK_QUANTITY_ALERT_MODE, DISABLED.getId()));
        }

        public static void setThreshold(int threshold) {
            Settings.putInt(STOCK_QUANTITY_ALERT_THRESHOLD, threshold);
        }

        public static int getThreshold() {
            return Settings.getInt(STOCK_QUANTITY_ALERT_THRESHOLD, DEFAULT_THRESHOLD);
        }

        public static void migrateMode() {
            // Turns the older boolean setting into ALL when it is on; when it is off the current
            // mode is left as it is.
            boolean oldQOHSetting = Settings.getBool("ENABLE_STOCK_QUANTITY_ALERT", false);
            if (oldQOHSetting) {
                StockQuantityAlertMode.setMode(StockQuantityAlertMode.ALL);
            }
        }
    }
}
