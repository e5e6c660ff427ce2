package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.Money;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBOrderItem", id = "_id")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {
    @Column
    public Integer productId;

    @Column
    public String name;

    @Column
    public Double originalPrice;

    @Column
    public Double memberPrice;

    @Column
    public Integer giftCardId;

    @Column
    public Long giftCardMobileId;

    @Column
    public String externalTransactionData;

    @Column
    public Integer kitProductItemId;

    @Column
    public String sku;

    @Column
    public boolean isService;

    @Column
    public double maxReturnQuantity = 0;

    @Column
    public double discount;

    @Column
    public String additionalTaxes;

    @Column
    public String customAttributes;

    private DBProductService mProductService;
    private DBProductService mKitProductItem;
    private HashMap<Integer, ArrayList<DBOrderItem>> mSelectedMealItemsCache;
    private List<DBSignedWaiver> mSignedWaiversCache;
    private List<DBOrderDiscount> mOrderDiscounts;
    private boolean mIsDiscountsCleared = false;
    private DBGiftCard mGiftCard;
    private DBMembershipActivation mMembershipActivation;
    private OrderItemCustomAttributes mParsedCustomAttributes;
    private DBProductAttributesMap mMatrixCombination;
    private HashMap<String, String> mAmountByTaxMap;
    private boolean mIsTaxExempt = false;
    private DBRefundDetails mRefundDetails;
    public int itemType = 0;

    public List<DBBooking> getBookings() {
        // Rows are matched by local mobile id, and also by server id once this item has one.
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
        // With no direct booking, the booking is taken from the first addon, provided it carries a
        // valid booking id.
        if (addon != null && SyncableEntity.isValidEntityId(addon.bookingId)) {
            return SyncableEntity.findById(DBBooking.class, addon.bookingId);
        }

        return null;
    }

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

    public List<DBSignedWaiver> getSignedWaivers(boolean includeDeleted) {
        // Food businesses always get an empty list, and that empty list replaces any cached one.
        // Otherwise includeDeleted only matters on the first load after a reload, because later
        // calls return the cache whatever flag they pass.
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

    public boolean waiverCompleted() {
        List<DBSignedWaiver> signedWaivers = getSignedWaivers();
        // A signed waiver counts only while a waiver with active terms is still required, so
        // refunds never count as completed.
        return waiverRequired() && !signedWaivers.isEmpty();
    }

    public boolean waiverRequired() {
        DBWaiver waiver = getWaiver();
        DBWaiverTerms activeTerms = waiver == null ? null : waiver.getActiveTerms();
        return !isRefund() && activeTerms != null;
    }

    public void resetSignedWaivers() {
        // The current waivers are read before the cache is cleared, so the loop still has them.
        // Only saved waivers are marked deleted; unsaved ones are simply dropped with the cache.
        List<DBSignedWaiver> signedWaivers = getSignedWaivers();
        reloadSignedWaivers();
        // This changes only the parsed attributes object, not the customAttributes column string.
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

    public OrderItemCustomAttributes getCustomAttributes() {
        if (mParsedCustomAttributes == null) {
            mParsedCustomAttributes = OrderItemCustomAttributes.fromJson(customAttributes);
        }
        return mParsedCustomAttributes;
    }

    public void reloadCustomAttributes() {
        mParsedCustomAttributes = null;
    }

    public DBProductAttributesMap getMatrixCombination() {
        if (getCustomAttributes().containsAttributeCombination) {
            if (mMatrixCombination == null) {
                // Cached after the first lookup. Returns null whenever the custom attributes do
                // not flag an attribute combination.
                mMatrixCombination = DBProductAttributesMap.getMatrixCombination(productId, sku, !isReturn());
            }
            return mMatrixCombination;
        } else {
            return null;
        }
    }

    public Double getStock() {
        Double stockQuantity = null;

        // Matrix stock wins, then product stock. If neither is known the result is 0.0, not null.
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

    public List<DBOrderDiscount> getOrderDiscounts(final DBOrderDiscount.AssignmentType assignmentType) {
        if (mOrderDiscounts == null) {
            From query = new Select().from(DBOrderDiscount.class)
                    .where("orderItemMobileId = ?", mobileId);

            if (this.id != null) {
                query.or("orderItemId = ?", this.id);
            }

            mOrderDiscounts = query.execute();
        }

        // A non-null type returns a new filtered list before the sort below runs. Only calls with
        // a null type return the cached list itself, sorted.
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
                // Items with no applyOrder compare as 0 to everything, and a missing applyOrder on
                // the right side is treated as 0. The sort reorders the cached list in place, so
                // later callers see the sorted order too.
                if (left != null && right != null && left.applyOrder != null) {
                    return left.applyOrder.compareTo(right.applyOrder != null ? right.applyOrder : 0);
                }
                return 0;
            }
        });

        return mOrderDiscounts;
    }

    public void clearOrderDiscounts(DBOrderDiscount.AssignmentType assignmentType) {
        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(null);
        List<DBOrderDiscount> activeDiscounts = getActiveOrderDiscounts(assignmentType);

        for (DBOrderDiscount orderDiscount : activeDiscounts) {
            orderDiscount.markAsDeleted();
            // Saved discounts stay in the cached list as deleted so their removal is persisted.
            // Unsaved ones are dropped from memory.
            if (!orderDiscount.isSaved()) {
                orderDiscounts.remove(orderDiscount);
            }
        }

        // Change callbacks fire only when something was actually active. The cleared flag below is
        // set in every case.
        if (activeDiscounts.size() > 0) {
            onDiscountChanged();
            onDiscountAmountChanged();
        }

        setOrderDiscounts(orderDiscounts);
        mIsDiscountsCleared = true;
    }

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

    public DBOrderDiscount getServiceOrderDiscount() {
        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically);

        return ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount orderDiscount) {
                // The service fee entry is an automatic discount with no discountId and the
                // "_ServiceFee_" code.
                return orderDiscount.discountId == null && "_ServiceFee_".equals(orderDiscount.code);
            }
        });
    }

    /**
     * This covers every automatic discount except the service fee entry that
     * getServiceOrderDiscount matches. Deleted entries are included, because the cached list is
     * not filtered by isDeleted.
     */
    public DBOrderDiscount getAutomatedOrderDiscount() {
        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically);

        return ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount orderDiscount) {
                return orderDiscount.discountId != null || !"_ServiceFee_".equals(orderDiscount.code);
            }
        });
    }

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

        // Once an earlier check has set isUpdated, every later block also runs. So adding a new
        // discount or removing the current one raises onDiscountChanged twice and
        // onDiscountAmountChanged once.
        if (isUpdated || currentDiscount != null && discount != null &&
                (currentDiscount.amount != discount.amount ||
                        currentDiscount.reservedAmount != discount.reservedAmount)) {
            isUpdated = true;
            onDiscountAmountChanged();
        }

        if (isUpdated) {
            // An existing automated discount is updated in place, even one already marked deleted,
            // which revives it. A second automated entry is only added when none exists at all.
            if (currentDiscount != null) {
                if (discount != null) {
                    DBDiscount dbDiscount = discount.getDiscount();
                    if (dbDiscount != null) {
                        currentDiscount.setDiscount(dbDiscount);
                    }

                    currentDiscount.isDeleted = false;
                    currentDiscount.amountType = discount.amountType;
                    currentDiscount.rate = discount.rate;
                    currentDiscount.amount = discount.amount;
                    currentDiscount.reservedAmount = discount.reservedAmount;
                    currentDiscount.quantity = discount.quantity;
                } else {
                    // Only unsaved discounts leave the list. A saved one stays, marked deleted, so
                    // the deletion can still be persisted.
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

        // This is set on every call, including when nothing changed or when the discount was
        // removed.
        setAutomatedDiscountApplied(true);
    }

    public void setExternalTransactionData(String externalTransactionData) {
        this.externalTransactionData = externalTransactionData;
    }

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

    public DBGiftCard getGiftCard() {
        if (this.giftCardId == null && this.giftCardMobileId == null) {
            return null;
        }

        // The mobile id is tried first, then the server id, then the card data embedded in
        // externalTransactionData. The first hit is cached.
        if (mGiftCard == null && this.giftCardMobileId != null) {
            mGiftCard = SyncableEntity.findByMobileId(DBGiftCard.class, this.giftCardMobileId);
        }

        if (mGiftCard == null && this.giftCardId != null) {
            DBGiftCard sharedGiftCard = SyncableEntity.findById(DBGiftCard.class, this.giftCardId);
            if (sharedGiftCard != null) {
                // A new DBGiftCard is built from the stored one and cached, rather than the
                // looked-up instance itself.
                setGiftCard(new DBGiftCard(sharedGiftCard));
            } else {
                if (!TextUtils.isEmpty(externalTransactionData)) {
                    try {
                        JSONObject externalTransactionDataJson = new JSONObject(externalTransactionData);
                        // getString throws when the node is missing. That lands in the catch
                        // below, and the method returns null.
                        String transactionData = externalTransactionDataJson.getString(WebPaymentTask.NODE_TRANSACTION_DATA);
                        if (!TextUtils.isEmpty(transactionData)) {
                            JSONObject giftCardJson = new JSONObject(transactionData);
                            DBGiftCard giftCard = new DBGiftCard();
                            giftCard.mapPropertyValuesFromJSON(giftCardJson);

                            giftCard.isProcessed = true;
                            giftCard.isValidated = true;
                            // setGiftCard rewrites giftCardId and giftCardMobileId from this card,
                            // so the item's ids follow whatever the parsed JSON carried.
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

    public void setRefundDetails(DBRefundDetails refundDetails) {
        mRefundDetails = refundDetails;
        // refundDetails must not be null; its order and item mobile ids are overwritten to point
        // at this item.
        mRefundDetails.orderMobileId = this.orderMobileId;
        mRefundDetails.orderItemMobileId = this.mobileId;
    }

    public boolean refundDetailsRequired() {
        DBProductService product = getProductService();
        // Refund details apply only to refunded non-service, non-gift-card items whose product has
        // no positive rmptProductTypeId. A missing product also qualifies.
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
        // Details are required only under ReturnDisposition refund options, and only when none
        // exist or the existing ones are deleted.
        boolean isRefundRequired = company.getRefundOptionsType() == DBCompany.RefundOptionsType.ReturnDisposition &&
                (refundDetails == null || refundDetails.isDeleted);

        return isRefundRequired;
    }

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
        if (mAmountByTaxMap == null) {
            // A null or unparsable additionalTaxes yields a fresh empty map that is not cached.
            // Entries put into that map, including merges from combineAmountTaxMap, are not kept.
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

    private String serializeTaxesToJSON() {
        if (mAmountByTaxMap == null) {
            mAmountByTaxMap = new HashMap<>();
        }

        JSONObject amountByTaxJson = new JSONObject(mAmountByTaxMap);
        return amountByTaxJson.toString();
    }

    public void combineAmountTaxMap(Map<String, String> secondTaxAmountMap) {
        Map<String, String> firstTaxAmountMap = getAmountByTaxMap();
        // Keys only in the second map are copied as-is. Shared keys are summed as doubles, e.g.
        // "1.5" and "2.25" give "3.75", while "1" and "2" give "3.0". If either value is not
        // numeric, the old value is kept.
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

    public DBProductService getProductService() {
        // Cached after the first hit and not cleared when productId changes. A null productId
        // gives null.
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

    public void applyMemberPrice(boolean memberPriceActive) {
        if (isGiftCard()) return;

        if (memberPriceActive) {
            double memPrice = Money.roundToCents(memberPrice);
            // A zero member price is never applied. Prices are compared at cent precision, so
            // 9.999 against 10.00 counts as equal and raises no onItemChanged.
            if (memberPrice != null && memPrice != 0 && Money.roundToCents(getPrice()) != memPrice) {
                setPrice(memPrice);
                onItemChanged();
            }
        } else if (originalPrice != null) {
            double originalPriceRounded = Money.roundToCents(originalPrice);
            if (originalPriceRounded != 0 && Money.roundToCents(getPrice()) != originalPriceRounded) {
                // The unrounded originalPrice is restored, while the comparison uses rounded
                // values.
                setPrice(originalPrice);
                onItemChanged();
            }
        }
    }


}
