package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBOrderItem", id = "_id")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {
    @Column
    public String name;
    @Column
    public Double cost;
    @Column
    public double quantity = 0.0d;
    @Column
    public double discount;
    @Column
    public double individualDiscount;
    @Column
    public Integer stylistId;
    @Column
    public Integer customerId;
    @Column
    public Long customerMobileId;
    @Column
    public Integer mealGroupNumber;
    @Column
    public Integer kitProductItemId;
    @Column
    public Double predefinedSubtotal;
    @Column
    public String customAttributes;
    @Column
    public boolean returnToStock;
    @Column
    public boolean isMembership;
    @Column
    public boolean isService;

    private OrderItemCustomAttributes mParsedCustomAttributes;

    private List<DBOrderDiscount> mItemLevelDiscountsToApply = new ArrayList<>();
    private List<DBOrderDiscount> mOrderLevelDiscountsToApply = new ArrayList<>();

    private boolean mIsDiscountsCleared = false;

    /**
     * Example: 12.50 × 3 = 37.50. A negative quantity gives a negative subtotal.
     */
    public double getSubTotal(double fullPrice) {
        return Money.multiply(fullPrice, quantity);
    }

    /**
     * Items with no product service, with a predefined subtotal, or that are kit components use
     * the plain subtotal. Otherwise the tip settings pick the price.
     */
    double getTipEligibleSubTotal() {
        // Return 0 if item is not eligible for tips
        if (!isEligibleForTips()) {
            return 0d;
        }

        DBProductService productService = getProductService();
        if (productService == null || predefinedSubtotal != null || kitProductItemId != null) {
            return getSubTotal();
        }

        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();

        // This stays null unless the item is a prepaid package redemption.
        Double trueItemPrice = null;
        if (isPrepaidPackageRedemption()) {
            trueItemPrice = productService.getPrice();
        }

        double fullPrice;
        if (tipSettings.calculateTipOnTrueItemPrice) {
            fullPrice = getFullPrice(trueItemPrice);
        } else {
            // The higher of the catalog and item price is used. Example: 50 and 40 give 50.
            fullPrice = getFullPrice(Math.max(productService.getPrice(), getPrice()));
        }

        return getSubTotal(fullPrice);
    }

    /**
     * The item-level gates run first. A null discount only asks whether this item takes discounts
     * at all, so it returns true once those gates pass.
     */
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

        // A system discount tied to a payment skips all product, tag, threshold and brand checks.
        if (discount.isSystemDiscount() && (discount.paymentMobileId != null)) {
            return !discount.requireSpecialPermission || isPayableByLoyalty();
        }

        // A kit component or meal-group member must also suit the main product of its bundle.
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

        // Tags match exactly after splitting on commas, with no trimming. So "a, b" gives " b",
        // which does not match "b".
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

        // A cart threshold is checked against the order subtotal excluding tax. Example: a
        // threshold of 100 with a cart at 80 rejects the discount.
        if (discount.subtotalAmount > 0d && discount.getSubtotalType() == DBDiscount.SubtotalType.Cart &&
            order != null && (discount.subtotalAmount > order.getSubTotalExclTax(true))) {
            return false;
        }

        // The affected-items threshold applies only when the discount is assigned to the item.
        if (discount.subtotalAmount > 0d &&
            assignmentType == DBOrderDiscount.AssignmentType.AssignedToItem &&
            discount.getSubtotalType() == DBDiscount.SubtotalType.AffectedItems &&
            discount.subtotalAmount > getSubTotal()) {
            return false;
        }

        List<DBDiscountBrands> discountBrands = DBDiscountBrands.getDiscountBrands(discount.id_2);
        if (!discountBrands.isEmpty()) {
            if (productService == null || productService.brandId == null) {
                return false;
            }

            if (!ListHelper.contains(discountBrands, discountBrand -> Objects.equals(productService.brandId, discountBrand.brandId))) {
                return false;
            }
        }

        // System discounts never reach the category, SKU, cost, appliesTo or membership checks.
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

        // Cost-plus needs a known positive cost.
        if (discount.getAmountType() == DBDiscount.AmountType.CostPlus) {
            isSupportedProductByCoupon &= (cost != null && cost > 0d);
        }

        // appliesTo is honoured only for Subtotal and Category discounts. Product excludes
        // services, gift cards, memberships and kit components.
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

        // Membership discount codes never apply to membership items. A service needs the order
        // customer or the item customer to hold the code among their service membership codes.
        // Other items need the code among the order's product membership codes.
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

    /**
     * Rebuilds the item-assigned discounts from the pending list, or from the item's active item
     * discounts if nothing is pending. If discounts are not allowed, only the pending list is
     * dropped and the stored discounts stay as they are.
     */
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
            orderDiscountsToApply = getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
        }

        // itemSubTotal stays fixed as the cap base, while newItemSubTotal shrinks after each
        // discount. Automatic discounts are taken off first.
        double newItemSubTotal = Money.subtract(getSubTotal(), getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically));
        double itemSubTotal = newItemSubTotal;
        double oldTotalDiscountAmount = getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem);
        double newTotalDiscountAmount = 0d;

        boolean oldHasPriceOverrideDiscounts = false;
        boolean newHasPriceOverrideDiscounts = false;

        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts(null);

        // First mark existing discounts for deletion and remove not saved
        List<DBOrderDiscount> oldDiscounts = getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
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
                    // Each amount is worked out on what is left after earlier discounts, so
                    // percentages compound. Example: 10% then 10% on 100 gives 10, then 9.
                    DBDiscount.DiscountAmountDetails details = discount.calculateAmount(this, newItemSubTotal);
                    amount = details.amount;
                }
                orderDiscount.amount = amount;
            }

            // Compares absolute values so refund items with a negative subtotal are capped too.
            // Example: subtotal 20 with discounts 15 and 10 caps the second at 5.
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

        // These are exact double comparisons. Listeners fire only when the total or the presence
        // of a price-override discount really changed.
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

    /**
     * Order-level amounts are used as given, with no recalculation or subtotal cap, unlike
     * item-level ones.
     */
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

        // The order-level share is the stored discount minus the individual part. Example:
        // discount 12 with individualDiscount 5 gives 7.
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

    /**
     * Deletes discounts that are marked deleted or have a zero amount. The exception is a live,
     * zero-amount, order-assigned Astro discount, which goes to checkAstroReservedDiscounts
     * instead.
     */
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

    /**
     * Trims the zero-amount Astro entries kept by removeReservedDiscounts down to the number of
     * units the automated order discount covers. If there is no automated Astro discount, or its
     * amount or rate is zero, every entry is deleted, and no division by zero happens.
     */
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

            // rate is taken as the per-unit subtotal, or the item price for percentage discounts.
            // Example: amount 15 and price 10 give ceil(1.5) = 2 entries kept. Amount 30 and rate
            // 10 give 3.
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

                // Only entries whose discount has the same externalId use up the count. Entries
                // that do not match are deleted without using it up.
                --quantityToProcess;
            }
        } else {
            for (DBOrderDiscount itemToCheck : orderDiscountsToCheck) {
                itemToCheck.deleteWithRelations();
            }
        }
    }

    /**
     * Refund lines carry a negative quantity.
     */
    public boolean isRefund() {
        return this.quantity < 0.0d;
    }

    /**
     * Example: quantity 3 with 2 refunded is still refundable.
     */
    public boolean isRefundable() {
        return !isRefund() && Money.roundDecimalQuantity(this.quantity) > Money.roundDecimalQuantity(this.getRefundedQuantity());
    }

    public boolean isReturn() {
        return this.getMaxReturnQuantity() < 0.0d;
    }

    // region ==== Attribute Matrix Support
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
                    jsonValueObject.putOpt("id", attributeValue.id_2);
                    jsonValueObject.putOpt("name", attributeValue.name);
                    jsonValueObject.putOpt("price", attributeValue.price);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonAttributeValues.put(jsonValueObject);
            }

            JSONObject jsonAttributeObject = new JSONObject();
            try {
                jsonAttributeObject.putOpt("id", entry.getKey().id_2);
                jsonAttributeObject.putOpt("name", entry.getKey().name);
                jsonAttributeObject.putOpt("items", jsonAttributeValues);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonAttributes.put(jsonAttributeObject);
        }

        return jsonAttributes.toString();
    }

    /**
     * With an attribute combination, objects are built from the JSON alone. Otherwise the catalog
     * rows are looked up by id, and unknown ids are skipped. Fields are set on the object returned
     * by copy().
     */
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

            // A missing id becomes 0, a missing name "" and a missing price 0. Prices are rounded
            // to cents.
            Integer id = jsonAttributeObject.optInt("id", 0);
            String name = jsonAttributeObject.optString("name", "");
            JSONArray jsonAttributeValues = jsonAttributeObject.optJSONArray("items");

            DBProductAttributes productAttribute;

            if (!containsAttributeCombination) {
                productAttribute = DBProductAttributes.productAttributesWithId(id);
            } else {
                productAttribute = new DBProductAttributes();
            }

            // An attribute with no "items" array is dropped.
            if (productAttribute == null || jsonAttributeValues == null) {
                continue;
            }

            productAttribute = productAttribute.copy();
            productAttribute.id_2 = id;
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
                    attributeValue.id_2 = valueId;
                    attributeValue.name = valueName;
                    attributeValue.price = Money.roundToCents(valuePrice);

                    productAttributeValues.add(attributeValue);
                }
            }

            result.put(productAttribute, productAttributeValues);
        }

        return result;
    }
    // endregion

    @Override
    public boolean saveWithoutRelations() {
        if (mParsedCustomAttributes != null) {
            this.customAttributes = mParsedCustomAttributes.toJson();
        }

        // Reload custom attributes before resetting caches
        reloadCustomAttributes();

        reloadSignedWaivers();

        resetModifierCaches();

        return super.saveWithoutRelations();
    }

    /**
     * The attributes are reparsed only when the JSON changed the raw string, so the cached parsed
     * object survives otherwise.
     */
    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonObject) throws ParseException, IllegalAccessException {
        String previousAttributes = this.customAttributes;
        super.mapPropertyValuesFromJSON(jsonObject);
        if (!Objects.equals(this.customAttributes, previousAttributes)) {
            reloadCustomAttributes();
        }
    }

    @Override
    public boolean saveWithRelations() {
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

    /**
     * The employee comes from the stylist, falling back to the order salesperson. The customer is
     * filled only when the activation has none, from the item first and then the order. The id and
     * mobile id always come as a pair from the same source.
     */
    void completeMembershipActivationIfNeeded() {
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

    /**
     * A refund line adds its quantity to the refunded quantity of the item it returns. Example:
     * refunded 1 with this quantity -2 gives 3.
     */
    void reserveQuantityIfNeeded() {
        DBOrderItem returnItem = getReturnItem();
        if (returnItem != null && isRefund()) {
            double refundedQuantity = returnItem.getRefundedQuantity();
            returnItem.setRefundedQuantity(Money.roundDecimalQuantity(refundedQuantity - this.quantity));
            returnItem.markAsUpdated();
            returnItem.saveWithoutRelations();
        }

        // A refund not returned to stock leaves inventory untouched.
        boolean skipReserveQuantity = (isRefund() && !this.returnToStock);

        DBProductService productService = getProductService();

        if (skipReserveQuantity || productService == null) {
            return;
        }

        // A matrix combination reserves stock on the combination instead of the product.
        DBProductAttributesMap product = productService.matrixCombination;
        if (product != null) {
            product.reserveQuantity(quantity);
            product.saveWithRelations();
        } else {
            productService.reserveQuantity(quantity);
            productService.saveWithRelations();
        }
    }
}
