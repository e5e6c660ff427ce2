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

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

@Table(id = "_id", name = "DBOrderItem")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {

    /**
     * Values for itemType; ITEM is the default.
     */
    public static final int ITEM = 0;
    public static final int DISCOUNT = 1;
    public static final int GROUP_HEADER = 2;
    public static final int GROUP_ITEM = 3;
    public static final int GROUP_ACTION = 4;

    public static final String MAP_REPRESENTATION_MENUMODIFIERS = "menuModifiers";
    public static final String MAP_REPRESENTATION_REFUND_DETAILS = "refundDetails";
    public static final String MAP_REPRESENTATION_CUSTOM_ATTRIBUTES = "customAttributes";
    public static final String MAP_REPRESENTATION_DISCOUNTS = "orderDiscounts";
    public static final String MAP_REPRESENTATION_SIGNED_WAIVERS = "signedWaivers";
    public static final String MAP_REPRESENTATION_GIFTCARD = "giftCard";
    public static final String MAP_REPRESENTATION_VOID_REPORTS = "voidReports";
    public static final String MAP_REPRESENTATION_MEMBERSHIP_ACTIVATION = "membershipActivation";
    public static final String MAP_REPRESENTATION_SENT_TO_KITCHEN_INFO = "sentToKitchenInfo";

    private static final String PRODUCT_ATTRIBUTES_ID_KEY = "id";
    private static final String PRODUCT_ATTRIBUTES_NAME_KEY = "name";
    private static final String PRODUCT_ATTRIBUTES_PRICE_KEY = "price";
    private static final String WARNING_SIGN = "\u26a0\ufe0f";
    private static final String PRODUCT_ATTRIBUTES_ITEMS_KEY = "items";
    /**
     * Alternation binds loosest, so this matches "no" at a word start or "no:" followed by a word
     * boundary.
     */
    private static final Pattern NO_PATTERN = Pattern.compile("\\bno|no:\\b");

    @Column
    public String name;
    @Column
    public Integer productId;
    @Column
    public String sku;
    @Column
    public String categoryName = "";

    @Column
    public double price;
    @Column
    public Double originalPrice;
    @Column
    @IgnoreServerValue
    public double originalTotal;
    @Column
    public double discount;
    @Column
    public double tax;
    @Column
    public double additionalTaxesValue;
    @Column
    public double total;
    @Column
    public String additionalTaxes;
    @Column
    public double quantity = 0;
    @Column
    @Deprecated
    public double measuredQuantity = 0;
    @Column
    public double maxReturnQuantity = 0;
    @Column
    public Integer rmpType;
    @Column
    public double individualDiscount;

    @Column
    public Double memberPrice;
    @Column
    public String membershipId;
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

    private HashMap<Integer, ArrayList<DBOrderItem>> mSelectedMealItemsCache;
    @Column
    public String customAttributes;

    private OrderItemCustomAttributes mParsedCustomAttributes;

    @Column
    public Integer kitGroupNumber;

    @Column
    public Long returnItemMobileId;

    @Column
    public Integer orderPackageItemId;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private DBOrderPackageItem mOrderPackageItem;

    private boolean isOrderPackageItemProcessed = false;

    @SuppressWarnings("unused")
    public DBOrderItem mReturnItem;

    @Column
    public Integer taxCategoryId;

    private List<DBOrderItemMenuModifier> mMenuModifiers;
    private DBTaxCategory mAssignedTaxCategory;
    private DBTaxCategory mCurrentTaxCategory;
    private HashMap<String, String> mAmountByTaxMap;

    private List<DBOrderDiscount> mOrderDiscounts;
    private List<DBOrderDiscount> mItemLevelDiscountsToApply = new ArrayList<>();
    private List<DBOrderDiscount> mOrderLevelDiscountsToApply = new ArrayList<>();
    private List<DBCartRestriction> mAppliedRestrictions = new ArrayList<>();
    private boolean mIsAutomatedDiscountApplied = false;
    private boolean mIsDiscountsCleared = false;

    @Column
    @IgnoreServerValue
    public Long bookingMId;

    @Column
    public Integer adId;

    private DBCustomer mCustomer;
    private DBGiftCard mGiftCard;

    private boolean mIsPricePopupShown = false;

    @Column
    public Boolean sendToKitchen;
    private Boolean mIsSentToKitchen;

    @Column
    public Double predefinedSubtotal;

    @Column
    public boolean isDiscountsAutomationDisabled = false;

    private boolean mIsVisibleOnReceipt = true;

    @Column
    public Integer kitProductItemId;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private DBProductService mKitProductItem;

    private DBProductService mProductService;

    @Column
    public Integer shippingOptionId;

    @Column
    public Date shippingDate;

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

    @Column
    public Date itemPutOnHoldDate;

    private Boolean mIsPartOfAutomatedDiscount;

    @Column
    public String externalTransactionData;

    private boolean mIsTaxExempt = false;

    @Column
    public int itemSource = ItemSource.Register.getValue();

    private DBRefundDetails mRefundDetails;
    private List<DBSignedWaiver> mSignedWaiversCache;
    private DBEmployee mSalesPerson;

    public boolean isProcessing = false;
    public int itemType = ITEM;

    private Double mMenuModifiersCost;
    private HashMap<String, String> mMatchedTaxToRefundMap;
    private Boolean mRequiresModifiersCache;
    private Double mRebateAmount;
    private DBTaxCategory mRebateTaxCategory;
    private DBProductAttributesMap mMatrixCombination;
    private Map<DBProductAttributes, List<DBProductAttributesMap>> mAttributes;

    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> mMenuModifiersItemsCache;

    private SparseArray<List<DBTax>> mCategoryTaxesCache;

    /**
     * New items get the current time as createdOn. When a company exists they take its
     * refund-to-stock setting, and restaurant items also start in customer group 0 with the guest
     * customer.
     */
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

    /**
     * This constructor skips the no-arg constructor, so createdOn stays null and no company
     * defaults or guest customer are applied.
     */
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

    /**
     * The category is loaded lazily by id. A null taxCategoryId yields null.
     */
    public DBTaxCategory getAssignedTaxCategory() {
        if (mAssignedTaxCategory == null && taxCategoryId != null) {
            mAssignedTaxCategory = SyncableEntity.findById(DBTaxCategory.class, taxCategoryId);
        }
        return mAssignedTaxCategory;
    }

    /**
     * Clears the cached current category so it is not reused after the assignment changes.
     */
    public void setAssignedTaxCategory(DBTaxCategory category) {
        taxCategoryId = category != null ? category.id_2 : null;
        mAssignedTaxCategory = category;
        mCurrentTaxCategory = null;
    }

    /**
     * A null booking leaves bookingMId unchanged.
     */
    public void setBooking(DBBooking booking) {
        if (booking == null) {
            return;
        }

        bookingMId = booking.mobileId;
    }

    @Override
    public void setOrder(DBOrder order) {
        Long previousOrderId = getOrderMobileId();
        super.setOrder(order);
        // Member pricing is reapplied only when the order's mobile id actually changes, so setting
        // the same order again keeps the current price.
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

    public void setPrice(double price, boolean updateOriginalPrice) {
        // Both prices are rounded to cents before comparing. Setting 9.999 on an item priced 10.00
        // is a no-op: nothing is logged and originalPrice is not updated even when requested.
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

    public void setTotal(double total) {
        this.total = total;
        this.originalTotal = total;
    }

    /**
     * The result is cached for the life of this object. Nothing in this class clears
     * mRequiresModifiersCache.
     */
    public boolean requiresModifiers() {
        if (mRequiresModifiersCache != null) {
            return mRequiresModifiersCache;
        }

        boolean requiresModifiers = false;
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> selectedModifiersMap = getMenuModifiersItems();
        DBProductService productService = getProductService();
        // A missing product service returns false without caching it, so the check runs again on
        // the next call.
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
            // Modifiers are still required if any required set has fewer selections than its
            // minimum. For example, a minimum of 2 with 1 selected gives true.
            requiresModifiers = requiresModifiers || (requiredModifierSet.getMinRequiredModifiers() > selectedModifiersCount);
        }

        mRequiresModifiersCache = requiresModifiers;
        return requiresModifiers;
    }

    /**
     * The result is cached until setAutomatedDiscountApplied resets it to null.
     */
    public boolean isPartOfAutomatedDiscount() {
        if (mIsPartOfAutomatedDiscount != null) {
            return mIsPartOfAutomatedDiscount;
        }

        if (isGiftCard() || isService) {
            return (mIsPartOfAutomatedDiscount = false);
        }

        DBCompany company = DBCompany.currentCompany();
        // Only offline Astro integration can make an item part of an automated discount.
        if (company == null || !company.enableAstroIntegration || DBCompany.AstroConfiguration.isOnlineMode()) {
            return (mIsPartOfAutomatedDiscount = false);
        }

        // An item that already carries an automatic discount is not offered another.
        List<DBOrderDiscount> astroDiscounts = getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically);
        if (!astroDiscounts.isEmpty()) {
            return (mIsPartOfAutomatedDiscount = false);
        }

        return (mIsPartOfAutomatedDiscount = getFirstAvailableAutomatedDiscount() != null);
    }

    /**
     * Returns a single Astro automated discount linked to this product, or null when the item has
     * no product id.
     */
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

    /**
     * Splitting needs a product service, a non-measurable product and a quantity of at least 2.
     * Refunds, kit and package items, system items, meal items and Astro free items are never
     * split.
     */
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

    /**
     * Items group only when every listed field matches. Price is compared exactly as a double, and
     * notes come from the parsed custom attributes.
     */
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

    private void setAutomatedDiscountApplied(boolean automatedDiscountApplied) {
        mIsAutomatedDiscountApplied = automatedDiscountApplied;
        mIsPartOfAutomatedDiscount = null;
    }

    /**
     * System items never take automated discounts, whatever the flag says.
     */
    public boolean isDisableAutomatedDiscounts() {
        return isDiscountsAutomationDisabled || getItemSource().isSystem();
    }

    public void setDisableTaxes(boolean disableTaxes) {
        // Setting the same value is a no-op, so onItemChanged and its Punchh removal do not run.
        if (isTaxesDisabled == disableTaxes) {
            return;
        }

        isTaxesDisabled = disableTaxes;
        onItemChanged();
    }

    public boolean isDisableTaxes() {
        return isTaxesDisabled || getItemSource().isSystem(ItemSource.DeliveryFee);
    }

    public void setDisableAutomatedDiscounts(boolean disableAutomatedDiscounts) {
        // Setting the same value is a no-op, so onItemChanged and its Punchh removal do not run.
        if (isDiscountsAutomationDisabled == disableAutomatedDiscounts) {
            return;
        }

        isDiscountsAutomationDisabled = disableAutomatedDiscounts;
        onItemChanged();
    }

    public void addOrderLevelDiscountToApply(DBOrderDiscount discount) {
        mOrderLevelDiscountsToApply.add(discount);
    }

    public void setItemLevelDiscountsToApply(List<DBDiscount> itemLevelDiscountsToApply) {
        DBOrder order = getOrder();
        // Without an order nothing is applied or cleared.
        if (order == null) {
            return;
        }

        // A null or empty list clears the item-assigned discounts instead of applying any.
        if (itemLevelDiscountsToApply == null || itemLevelDiscountsToApply.isEmpty()) {
            clearOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
            return;
        }

        int applyOrder = 0;
        // Each discount is computed on what remains after the automatic discounts and the
        // discounts before it. Example: subtotal 20.00 with 2.00 automatic gives a base of 18.00;
        // a 10% discount takes 1.80, so the next one starts from 16.20.
        double itemBaseSubTotal = Money.subtract(
                getSubTotal(),
                getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically)
        );

        for (DBDiscount discount : itemLevelDiscountsToApply) {
            DBDiscount.DiscountAmountDetails discountInfo = new DBDiscount.DiscountAmountDetails(discount);
            DBOrderDiscount orderDiscount = DBOrderDiscount.getForItem(discount, discountInfo, this, order, itemBaseSubTotal, applyOrder++);

            // New discounts are appended to any already pending; the pending list is not emptied
            // here.
            mItemLevelDiscountsToApply.add(orderDiscount);
            itemBaseSubTotal = Money.subtract(itemBaseSubTotal, orderDiscount.amount);
        }

        onDiscountChanged();
    }

    /**
     * Bundle items and prepaid packages keep their discounts, and nothing is removed unless the
     * loyalty program is Punchh.
     */
    public boolean removePunchhDiscounts() {
        if (isBundleItem() || isPrepaidPackage() || !DBLoyaltyProgram.isPunchh()) {
            return false;
        }

        // A null assignment type returns discounts of every type.
        List<DBOrderDiscount> discounts = getOrderDiscounts(null);
        List<DBOrderDiscount> appliedOrderDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);

        // The discount list is written back only when a Punchh discount was actually removed.
        boolean changesMade = removePunchhDiscounts(discounts, appliedOrderDiscounts);
        if (changesMade) {
            setOrderDiscounts(discounts);
            onDiscountAmountChanged();
        }

        return changesMade;
    }

    // returns whether there were changes made
    private boolean removePunchhDiscounts(List<DBOrderDiscount> discounts, List<DBOrderDiscount> appliedOrderDiscounts) {
        boolean changesMade = false;

        for (DBOrderDiscount discount : appliedOrderDiscounts) {
            DBDiscount d = discount.getDiscount();
            // Only discounts whose DBDiscount has a point cost count as Punchh discounts here.
            if (d != null && d.pointCost != null) {
                changesMade = true;

                // Saved discounts stay in the list marked as deleted. Only unsaved ones are
                // dropped from the list outright.
                discount.markAsDeleted();
                if (!discount.isSaved()) {
                    discounts.remove(discount);
                }
            }
        }

        return changesMade;
    }

    public void applyPunchhDiscounts(Map<DBDiscount, Double> discounts) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        List<DBOrderDiscount> allOrderDiscounts = getOrderDiscounts(null);
        List<DBOrderDiscount> appliedOrderDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);

        // Earlier Punchh discounts are always removed first. An empty map therefore only removes
        // them and reports a change only if something was removed.
        boolean changesMade = removePunchhDiscounts(allOrderDiscounts, appliedOrderDiscounts);
        if (!discounts.isEmpty()) {
            changesMade = true;
        }

        for (Map.Entry<DBDiscount, Double> discountInfo : discounts.entrySet()) {
            DBDiscount discount = discountInfo.getKey();
            DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, this, order);
            DBDiscount.DiscountAmountDetails discountInfo2 = new DBDiscount.DiscountAmountDetails();
            // The map value is used as both amount and rate, and the amount type is per item, so a
            // value of 2.00 means 2.00 off each unit.
            discountInfo2.amount = orderDiscount.amount = discountInfo.getValue();
            discountInfo2.rate = orderDiscount.rate = discountInfo.getValue();
            discountInfo2.amountType = DBDiscount.AmountType.AmountPerItem;
            orderDiscount.amountType = discountInfo2.amountType.getValue();
            orderDiscount.setAmountDetails(discountInfo2);
            orderDiscount.amount = discountInfo2.amount;
            orderDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedToOrder);
            // Punchh discounts take the largest possible apply order, so no other discount on the
            // item has a higher one.
            orderDiscount.applyOrder = Integer.MAX_VALUE;
            orderDiscount.quantity = 1;
            // Discounts sharing a coupon code get the same group, taken from the code's hash;
            // discounts with no coupon code all share the fixed group Integer.MAX_VALUE - 1.
            orderDiscount.orderGroup = (TextUtils.isEmpty(discount.couponCode) || discount.couponCode == null)
                    ? (Integer.MAX_VALUE - 1) : discount.couponCode.hashCode();

            allOrderDiscounts.add(orderDiscount);

        }

        setOrderDiscounts(allOrderDiscounts);

        if (changesMade) {
            onDiscountAmountChanged();
        }
    }

    /**
     * Any change to an item drops the Punchh discounts of the whole order. Edits to a finalized or
     * locked order are flagged through DeviceManager.
     */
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

    private boolean mIsItemChanged = false;

    public void onDiscountChanged() {
        mIsDiscountChanged = true;
    }

    public boolean isDiscountChanged() {
        return mIsDiscountChanged;
    }
    private boolean mIsDiscountChanged = false;

    public void onDiscountAmountChanged() { mIsDiscountAmountChanged = true; }
    public boolean isDiscountAmountChanged() {
        return mIsDiscountAmountChanged;
    }
    private boolean mIsDiscountAmountChanged = false;

    /**
     * Sales are matched by the item's mobile id, or by its server id once that exists.
     */
    public List<DBCustomerSale> getCustomerSales() {
        From query = new Select().from(DBCustomerSale.class).where("orderItemMobileId = ?", mobileId);

        if (id_2 != null) {
            query.or("orderItemId = ?", id_2);
        }

        return query.execute();
    }
}
