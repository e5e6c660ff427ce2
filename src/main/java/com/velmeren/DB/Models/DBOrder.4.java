package com.velmeren.DB.Models;

import android.content.Intent;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Specific.Astro.AstroHelper;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    private DBCustomer mCustomer;

    @Column
    public double discount;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public boolean shouldApplySalespersonToAllItems;

    @Column
    public Integer marketingLogId;

    @Column
    public Integer companyId;

    /**
     * Next meal group is the highest existing number plus one, with a null counted as 0. An empty
     * order, or one with no numbered groups, gives 1.
     */
    private int getNextMealGroupNumber() {
        int mealGroupNumber = 0;
        if (getItems().size() > 0) {
            mealGroupNumber = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.mealGroupNumber == null ? 0 : item.mealGroupNumber;
                }
            });
        }
        return mealGroupNumber + 1;
    }

    public DBOrderItem addProductService(DBProductService productService, boolean addItemToOrder) throws Exception {
        DBCompany company = DBCompany.currentCompany();
        // Grouping happens when the company groups items or the product uses a vendor.
        boolean groupProducts = (company != null && company.shouldGroupOrderItems()) || productService.useVendor();

        return addProductService(productService, groupProducts, addItemToOrder);
    }

    public DBOrderItem addProductService(DBProductService productService, boolean groupProducts, boolean addItemToOrder) throws Exception {
        // Blocked orders log the attempt and throw with a localized message.
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add product/service %s because no changes allowed in the order now", productService);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        DBOrderItem item = null;
        if (groupProducts && productService.canBeGrouped()) {
            item = getOrderItemWithProductServiceId(
                    productService.id_2,
                    productService.menuProduct != null ? productService.menuProduct.menuId : null
            );
        }

        // An existing line is reused only if nothing fixes its quantity or ties it to a meal, kit,
        // kitchen ticket or Astro reward. Otherwise, bumping the quantity would break that line,
        // so a new line is created.
        if (item != null && item.predefinedSubtotal == null && item.kitProductItemId == null &&
                item.mealGroupNumber == null &&
                !item.isSentToKitchen() && !item.isAstroReward()) {
            item.quantity += 1.0;
            item.onItemChanged();
            LogManager.log("Item: %s quantity increased in order %s", item, this);
            this.onOrderChanged();
        } else {
            item = new DBOrderItem(this);
            item.setProductService(productService);
            item.onItemChanged();

            if (item.isMeal) {
                item.mealGroupNumber = getNextMealGroupNumber();
            }

            applyPreDefinedPriceIfNeeded(item, productService);
            applyItemSourceInfo(item, productService);
            setPreSelectedModifiersIfNeeded(item, productService);

            // Items not added to the order still get tax, salesperson and shipping setup here.
            if (addItemToOrder) {
                addItem(item);
            } else {
                applyAdditionalItemSetup(item);
            }
        }

        return item;
    }

    private void applyAdditionalItemSetup(DBOrderItem orderItem) {
        applyItemTaxSettings(orderItem);
        applyItemSalesPerson(orderItem);
        applyItemDefaultShippingOption(orderItem);
    }

    /**
     * Taxes are reset first so an exemption or category from earlier setup does not linger.
     */
    private void applyItemTaxSettings(DBOrderItem orderItem) {
        orderItem.resetTaxes();

        if (isTaxExempt()) {
            orderItem.setTaxExempt(isTaxExempt());
        }

        final DBTaxCategory taxCategory = getTaxCategory();
        final DBProductService productService = orderItem.getProductService();
        // The order's tax category is assigned only to products that have their own tax category.
        if (taxCategory != null && productService != null && productService.taxCategoryId != null) {
            orderItem.setAssignedTaxCategory(taxCategory);
        }
    }

    private void applyItemSalesPerson(DBOrderItem orderItem) {
        if (this.shouldApplySalespersonToAllItems() && orderItem.getSalesPerson() == null) {
            orderItem.setSalesPerson(this.getSalesperson());
        }
    }

    /**
     * Precedence: an existing option is kept, then a single applicable type, then the company's
     * require-at-checkout default, then the order's option. Restaurants and items that cannot be
     * processed are skipped.
     */
    private void  applyItemDefaultShippingOption(DBOrderItem orderItem) {
        if (orderItem.shippingOptionId != null) {
            return;
        }

        if (DBCompany.getCurrentBusinessType().isRestaurant() || !orderItem.canBeProcessed()) {
            return;
        }

        List<Shipping.Type> shippingTypes = orderItem.getApplicableShippingTypes();
        if (shippingTypes.isEmpty()) {
            return;
        }

        if (shippingTypes.size() == 1) {
            orderItem.setShippingOption(shippingTypes.get(0));
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        if (company != null && company.getDefaultShippingMethod() == Shipping.Type.RequireAtCheckout) {
            orderItem.setShippingOption(Shipping.Type.RequireAtCheckout);
            return;
        }

        orderItem.setShippingOption(this.getShippingOption());
    }

    private void applyItemSourceInfo(DBOrderItem itemToAdd, DBProductService productService) {
        if (productService.itemSource != null) {
            itemToAdd.itemSource = productService.itemSource;
            itemToAdd.adId = productService.adId;
            // Source info is consumed by the first item added, so later adds of this product carry
            // none.
            productService.clearItemSourceInfo();
        }
    }

    private void setPreSelectedModifiersIfNeeded(DBOrderItem item, DBProductService productService) {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiers = productService.getPreSelectedModifiers();
        if (modifiers.size() > 0) {
            item.setMenuModifiersItems(modifiers);
        }
    }

    private void applyPreDefinedPriceIfNeeded(DBOrderItem item, DBProductService productService) {
        if (productService.predefinedPrice != null && productService.price != 0) {
            // Quantity is derived so that quantity times price gives the fixed amount: a
            // predefined price of 5.00 at a price of 2.00 gives 2.5. The price != 0 check prevents
            // a division by zero.
            item.quantity = Money.roundDecimalQuantity(productService.predefinedPrice / productService.price);
            item.predefinedSubtotal = productService.predefinedPrice;
            item.setTareWeight(null);
            // Cleared after use so the next add of the same product is priced normally.
            productService.predefinedPrice = null;
        }
    }

    /**
     * Prepaid package, redemption and refund lines never merge. A null menuId matches an item from
     * any menu.
     */
    private DBOrderItem getOrderItemWithProductServiceId(Integer productServiceId, Integer menuId) {
        for (DBOrderItem item : this.getItems()) {
            if (item.isPrepaidPackage() ||
                    item.isPrepaidPackageRedemption() ||
                    item.isRefund()) {
                continue;
            }
            if (item.productId.equals(productServiceId)) {
                if (menuId == null || menuId.equals(item.menuId)) {
                    return item;
                }
            }
        }

        return null;
    }

    public Number getOrderId() {
        // Uses id_2 once it is set and falls back to mobileId before that.
        return (this.id_2 != null ? this.id_2.longValue() : this.mobileId);
    }

    public String getDisplayOrderId() {
        return String.format("#%s", this.getOrderId());
    }

    public DBCompany getCompany() {
        // The current company is returned without a database query.
        if (Objects.equals(this.companyId, UserSession.getInstance().getCurrentCompanyId())) {
            return DBCompany.currentCompany();
        }

        return new Select().from(DBCompany.class).where("id = ?", this.companyId).executeSingle();
    }

    /**
     * With no customer, the guest customer is assigned if one exists. Guests are not reloaded. A
     * reloaded customer with the same mobileId only refreshes the fields, with no resets or
     * recalculation.
     */
    public void reloadCustomerData() {
        DBCustomer customer = this.getCustomer();
        if (customer == null) {
            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            if (guestCustomer != null) {
                setCustomer(guestCustomer);
            }
            return;
        }

        if (customer.isGuest) {
            return;
        }

        customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customer.id_2, customer.mobileId);
        if (customer == null) {
            return;
        }

        setCustomer(customer, false);
    }

    public void setCustomer(DBCustomer customer) {
        setCustomer(customer, true);
    }

    /**
     * Sets only the reference and ids: no discount resets, broadcasts or recalculation. The
     * customer must not be null.
     */
    public void setCustomerWithoutRelations(DBCustomer customer) {
        mCustomer = customer;
        customerId = customer.id_2;
        customerMobileId = customer.mobileId;
    }

    private void setCustomer(DBCustomer customer, boolean recalculate) {
        // Check if we're assigning a different customer or simply re-assigning the same one
        // (if the same customer is re-assigned - don't drop discounts)
        boolean customerChanged = customerMobileId == null || !customerMobileId.equals(customer.mobileId);
        if (recalculate && customerChanged) {
            setDiscountApplyDecisions(new HashMap<>());
        }
        // Kept before overwriting so the old customer's group discount and tax exemptions can be
        // compared and undone.
        DBCustomer previousCustomer = mCustomer;
        setCustomerWithoutRelations(customer);

        LogManager.log("%s is set for order: %s", customer.toString(), super.toString());

        if (customerChanged) {
            // Read before the resets. An order built from a request never gets member pricing.
            boolean isAlreadyBasedOnRequest = this.getOrderRequest() != null;
            OrderCustomerInfo customerInfo = getCustomerInfo();
            if (customerInfo != null && !Objects.equals(customerInfo.customerId, customer.id_2)) {
                setCustomerInfo(null);
            }
            marketingLogId = null;
            removeAppliedPromotions(null);
            removeAppliedLoyaltyDiscounts();
            setCreditCardToken(null);
            setUseRewards(false);
            setQrCodeScanned(false);
            setPunchhPaymentEnabled(false);
            setPaymentTypeId(0);
            setGiftCardNumber(null);
            setQrCode(null);
            setBarcode(null);
            setAvailableDepositAmount(null);
            setAvailableStoreCreditAmount(null);
            setIsMemberPriceEligible(customer.hasActiveMembership() && !isAlreadyBasedOnRequest);
            setPrepaidPackagesRequested(false);
            setAstroRewardsRequested(false);
            AstroRewardsSyncManager.clearCache();

            // Plain |= rather than || so every removal still runs after an earlier one has already
            // reported a change.
            recalculate |= removePunchhDiscounts();
            recalculate |= removeAstroRewards();
            recalculate |= removePrepaidPackageRedemptions(customer);
            recalculate |= applyCustomerGroupSettingsIfNeeded(customer, previousCustomer);

            resetUpcomingAppointmentsCache();
            reloadMembershipDiscountCodes();
            setupUpcomingAppointmentInfo(customer);

            invalidateSignedWaivers();

            BroadcastManager.sendBroadcast(new Intent("ORDER_CUSTOMER_CHANGED"));
        }

        // Recalculates if the caller asked for it or if any removal above changed the order.
        if (recalculate) {
            this.onOrderChanged();
        }
    }

    private void invalidateSignedWaivers() {
        for (DBOrderItem orderItem : this.getItems()) {
            orderItem.resetSignedWaivers();
        }
    }

    public boolean hasAstroOnlineOffer() {
        for (DBOrderItem orderItem : this.getItems()) {
            if (orderItem.isAstroProduct()) {
                return true;
            }
        }

        return false;
    }

    public void createAstroPaymentIfNeeded(AstroHelper.Response astroResponse) {
        double paymentAmount = 0;

        // Only processed items count toward the payment. The free-item flag is set only when the
        // matching order item exists.
        for (AstroHelper.ProcessedItem processedItem : astroResponse.data.processedItems) {
            if (!processedItem.isProcessed) {
                continue;
            }

            DBOrderItem orderItem = this.getOrderItemByMId(processedItem.orderItemMobileId);
            paymentAmount = Money.add(paymentAmount, AstroHelper.getProcessedItemAmount(processedItem, orderItem));
            if (processedItem.isFreeItem && orderItem != null) {
                orderItem.setAstroFreeItem(true);
            }
        }

        // Processed items are stored even when they add up to zero, so they still reach the
        // transaction data.
        setAstroProcessedItems(astroResponse.data.processedItems);

        if (paymentAmount == 0) {
            return;
        }

        adjustAstroRedemptionPaymentIfNeeded(paymentAmount);
    }

    public void adjustAstroRedemptionPaymentIfNeeded() {
        this.adjustAstroRedemptionPaymentIfNeeded(null);
    }

    public void adjustAstroRedemptionPaymentIfNeeded(final Double aPaymentAmount) {
        if (isCharityPresent()) return;
        if (!DBCompany.AstroConfiguration.isPaymentRedemptionType() &&
                !DBCompany.AstroConfiguration.isOnlineMode()) return;

        // The requested amount is the sum of Astro reward subtotals plus any extra amount passed
        // in. If the sum is -3.00, the payment is stored as 3.00 with REFUNDED status.
        double requestedAmount = ListHelper.sumDouble(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem orderParentItem) {
                return orderParentItem.isAstroReward() ? orderParentItem.getSubTotal() : 0;
            }
        });

        if (aPaymentAmount != null) {
            requestedAmount = Money.add(requestedAmount, aPaymentAmount);
        }
        // Rounding to cents lets the exact equality check below match a previously stored amount.
        requestedAmount = Money.roundToCents(requestedAmount);

        List<DBPayment> paymentItems = this.getPayments();
        DBPayment astroPayment = DBCompany.AstroConfiguration.findAstroPayment(paymentItems);

        // A zero total removes an existing Astro payment; with no payment there is nothing to do.
        if (astroPayment != null && requestedAmount == 0) {
            this.removePayment(astroPayment);
            return;
        }

        if (requestedAmount == 0) return;

        if (astroPayment != null && astroPayment.paymentAmount == requestedAmount) return;

        if (astroPayment == null) {
            // Without a system payment method named "Astro", no payment is created.
            PaymentMethod astroPaymentMethod = PaymentMethod.getSystemPaymentMethodByName("Astro");
            if (astroPaymentMethod == null) return;

            astroPayment = new DBPayment();
            astroPayment.setPaymentMethod(astroPaymentMethod);
            astroPayment.setOrder(this);
            // A new Astro payment is placed first in the list.
            paymentItems.add(0, astroPayment);
        }

        // Rebuilt on every adjustment so the stored data always lists the current rewards and
        // processed items.
        astroPayment.externalTransactionData = createAstroTransactionData();

        DBPayment.PaymentStatus paymentStatus = (requestedAmount < 0) ?
                DBPayment.PaymentStatus.REFUNDED : DBPayment.PaymentStatus.PAID;

        // A negative amount is stored as a positive refund.
        if (requestedAmount < 0) { // a negative amount is stored as a positive refund
            requestedAmount = requestedAmount * -1;
        }

        astroPayment.approvedAmount = requestedAmount;
        astroPayment.paymentAmount = requestedAmount;
        astroPayment.requestedAmount = Money.roundToCents(requestedAmount);
        astroPayment.paymentStatusId = paymentStatus.id;
        astroPayment.markAsUpdated();

        astroPayment.saveWithoutRelations();
    }

    public String createAstroTransactionData() {
        Gson gson = new Gson();

        JsonObject transactionData = new JsonObject();
        JsonArray astroRewardsJson = new JsonArray();

        for (DBOrderItem orderItem : this.getItems()) {
            if (!orderItem.isAstroReward()) continue;

            JsonObject astroRewardData = new JsonObject();
            astroRewardData.addProperty("astroRewardId", orderItem.getAstroRewardId());
            astroRewardData.addProperty("astroItemId",  orderItem.getAstroItemId());
            astroRewardData.addProperty("astroFreeReward",  orderItem.getCustomAttributes().astroFreeItem);
            astroRewardsJson.add(astroRewardData);
        }

        transactionData.add("astroRewards", astroRewardsJson);
        transactionData.add("astroProcessedItems", gson.toJsonTree(this.getAstroProcessedItems()));

        return transactionData.toString();
    }

    /**
     * Returns false without a Punchh program, otherwise true if any item changed.
     */
    public boolean removePunchhDiscounts() {
        if (!DBLoyaltyProgram.isPunchh()) return false;

        boolean orderChanged = false;
        for (DBOrderItem orderItem : this.getItems()) {
            orderChanged |= orderItem.removePunchhDiscounts();
        }

        return orderChanged;
    }

    private boolean applyCustomerGroupSettingsIfNeeded(DBCustomer newCustomer, DBCustomer previousCustomer) {
        boolean isOrderChanged = false;

        List<DBDiscount> discounts = this.getAppliedDiscounts();

        final DBGroup previousGroup = previousCustomer == null ? null : previousCustomer.getGroup();

        // The previous group's discount is found by matching its code against applied coupon
        // codes.
        if (previousGroup != null && !TextUtils.isEmpty(previousGroup.discountCode)) {
            DBDiscount groupDiscount = ListHelper.firstOrDefault(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    return Objects.equals(discount.couponCode, previousGroup.discountCode);
                }
            });
            if (groupDiscount != null) {
                discounts.remove(groupDiscount);
                isOrderChanged = true;
            }
        }

        DBGroup newGroup = newCustomer.getGroup();
        Set<DBTax> oldProductTaxes = this.getExemptTaxCategories(previousGroup, false);
        Set<DBTax> oldServiceTaxes = this.getExemptTaxCategories(previousGroup, true);
        Set<DBTax> newProductTaxes = this.getExemptTaxCategories(newGroup, false);
        Set<DBTax> newServiceTaxes = this.getExemptTaxCategories(newGroup, true);
        boolean productExemptTaxesChanged = !oldProductTaxes.equals(newProductTaxes);
        boolean serviceExemptTaxesChanged = !oldServiceTaxes.equals(newServiceTaxes);
        // Only items whose kind (service or product) had its exempt taxes changed are
        // recalculated.
        if (productExemptTaxesChanged || serviceExemptTaxesChanged) {
            for (DBOrderItem orderItem : this.getItems()) {
                if ((orderItem.isService && serviceExemptTaxesChanged) || (!orderItem.isService && productExemptTaxesChanged)) {
                    orderItem.onItemChanged();
                    isOrderChanged = true;
                }
            }

        }

        // The new group's discount is added along with the remaining discounts. Otherwise, the
        // remaining discounts are re-applied only if something was removed or changed.
        if (newGroup != null && !TextUtils.isEmpty(newGroup.discountCode)) {
            isOrderChanged |= this.addAndApplyDiscounts(Collections.singletonList(newGroup.discountCode), discounts, false, false);
        } else if (isOrderChanged) {
            this.applyDiscounts(discounts, false);
        }

        return isOrderChanged;
    }

    private Set<DBTax> getExemptTaxCategories(DBGroup group, boolean isService) {
        // No group means no exemptions, so changing to or from no group still compares correctly.
        return group != null ? group.getExemptTaxCategories(isService) : Collections.emptySet();
    }

    /**
     * An empty or null code removes the discounts of every scanned promotion; otherwise only the
     * matching one. The scanned list is cleared in both cases.
     */
    public void removeAppliedPromotions(final String discountCode) {
        final List<String> promotionCodes = this.getScannedPromotions();
        if (promotionCodes.isEmpty()) {
            return;
        }

        List<DBDiscount> appliedDiscounts = this.getAppliedDiscounts();
        List<DBDiscount> discountsToRemove = new ArrayList<>();
        for (final String promoCode : promotionCodes) {
            List<DBDiscount> promoDiscounts = ListHelper.filter(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    return discount != null && promoCode.equals(discount.couponCode) &&
                            (TextUtils.isEmpty(discountCode) || promoCode.equals(discountCode));
                }
            });
            discountsToRemove.addAll(promoDiscounts);
        }

        appliedDiscounts.removeAll(discountsToRemove);

        this.setScannedPromotions(null);
        this.applyDiscounts(appliedDiscounts);
    }

    private boolean removeAstroRewards() {
        boolean orderChanged = false;

        // Iterates over a copy because removeItem changes the item list during the loop.
        List<DBOrderItem> items = new ArrayList<>(this.getItems());

        for (DBOrderItem orderItem : items) {
            if (!orderItem.isAstroReward()) continue;

            orderChanged = true;
            this.removeItem(orderItem);
        }

        return orderChanged;
    }

    /**
     * Only redemptions not backed by an order package item are removed.
     */
    private boolean removePrepaidPackageRedemptions(DBCustomer newCustomer) {
        boolean orderChanged = false;

        for (DBOrderItem orderItem : this.getItems()) {
            if (!orderItem.isPrepaidPackageRedemption()) continue;
            DBOrderPackageItem orderPackageItem = orderItem.getOrderPackageItem();
            if (orderPackageItem != null) continue;

            orderItem.removePrepaidPackageRedemption();
            orderChanged = true;
        }

        return orderChanged;
    }

    public void removeAppliedLoyaltyDiscounts() {
        List<DBDiscount> loyaltyDiscounts = this.getAppliedLoyaltyDiscounts();
        if (loyaltyDiscounts.isEmpty()) {
            return;
        }

        List<DBDiscount> appliedDiscounts = this.getAppliedDiscounts();
        appliedDiscounts.removeAll(loyaltyDiscounts);
        this.applyDiscounts(appliedDiscounts);
    }

    public List<DBDiscount> getAppliedLoyaltyDiscounts() {
        if (!DBLoyaltyProgram.isPointBasedDiscount()) {
            return new ArrayList<>();
        }
        List<DBDiscount> appliedDiscounts = this.getAppliedDiscounts();
        if (appliedDiscounts.isEmpty()) {
            return new ArrayList<>();
        }

        return ListHelper.filter(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                // A point cost of zero still counts as a loyalty discount.
                return discount.pointCost != null && discount.pointCost >= 0;
            }
        });
     }

    /**
     * Group 0 also sets the order-level customer. In a full-service restaurant, items of the group
     * take the customer. If another item already has this customer, the group joins that item's
     * group number.
     */
    public void setCustomer(final int groupNumber, final DBCustomer customer) {
        if (groupNumber == 0) {
            setCustomer(customer);
        }

        if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant && !this.getItems().isEmpty()) {
            List<DBOrderItem> groupItems = ListHelper.filter(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem dbOrderItem) {
                    return dbOrderItem.customerGroupNumber == groupNumber;
                }
            });

            final DBOrderItem itemWithSameCustomer = ListHelper.firstOrDefault(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem dbOrderItem) {
                    return Objects.equals(dbOrderItem.customerMobileId, customer.mobileId);
                }
            });

            for (DBOrderItem groupItem : groupItems) {
                groupItem.setCustomer(customer);

                if (itemWithSameCustomer != null) {
                    groupItem.customerGroupNumber = itemWithSameCustomer.customerGroupNumber;
                }
            }
        }

        pruneCustomerGroups();

        onOrderChanged();
    }
}
