package com.velmeren.DB.Models;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.common.collect.Lists;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Devices.LocationHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Astro.AstroHelper;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column
    public double discount;

    /**
     * Stored in the "tableNumber" column.
     */
    @Column(name = "tableNumber")
    public String customReference;

    @Column
    public String zipPostal;

    @Column
    public Double latitude;

    @Column
    public Double longitude;

    @Column
    public boolean isPriceIncludeTax;

    @Column
    public boolean shouldApplyTaxCategoryToAllItems;

    @Column
    public boolean shouldApplySalespersonToAllItems;

    @Column
    public Integer orderTypeId;

    private DBTaxCategory mCachedTaxCategory;

    /**
     * Returns an empty string when all discounts pass or the list is empty. Otherwise it returns a
     * localized message naming the discounts that fail. First-time-per-new-customer discounts
     * count as requiring a customer.
     */
    public String validateDiscountsExtraSettings(DBCustomer customer, List<DBDiscount> discounts) {
        String errorMessage = "";
        boolean customerRequired = false;
        boolean customerWithEmailRequired = false;
        boolean customerWithAddressRequired = false;
        Set<DBDiscount> noCustomerDiscounts = new HashSet<>();
        Set<DBDiscount> noEmailDiscounts = new HashSet<>();
        Set<DBDiscount> noAddressDiscounts = new HashSet<>();

        for (DBDiscount discount : discounts) {
            DBDiscount.ExtraSettings extraSettings = discount.getExtraSettings();

            if (extraSettings.requiresCustomer || discount.isFirstTimePerNewCustomer()) {
                customerRequired = true;
                noCustomerDiscounts.add(discount);
            }
            if (extraSettings.requiresCustomerWithEmail) {
                customerWithEmailRequired = true;
                noEmailDiscounts.add(discount);
            }
            if (extraSettings.requiresCustomerWithAddress) {
                customerWithAddressRequired = true;
                noAddressDiscounts.add(discount);
            }
        }

        if (!customerRequired && !customerWithEmailRequired && !customerWithAddressRequired) {
            return errorMessage;
        }
        // Without a valid customer, every discount that needs any kind of customer is reported,
        // not only those that require a customer outright.
        if (!DBCustomer.isValidCustomer(customer)) {
            // Any of the discounts needs a customer, so all of them are reported
            Set<DBDiscount> allCustomerDiscounts = new HashSet<>(noCustomerDiscounts);
            allCustomerDiscounts.addAll(noEmailDiscounts);
            allCustomerDiscounts.addAll(noAddressDiscounts);
            // The names come from a HashSet, so their order in the message is not tied to the
            // input list order.
            String discountsNames = getDiscountsNames(Lists.newArrayList(allCustomerDiscounts));
            return LocalizationManager.getString(R.string.discount_customer_guest_validation, discountsNames);
        }
        // Only the first failing rule is reported, checked in this order: customer, email, then
        // address.
        if (customerWithEmailRequired && TextUtils.isEmpty(customer.email)) {
            String discountsNames = getDiscountsNames(Lists.newArrayList(noEmailDiscounts));
            return LocalizationManager.getString(R.string.discount_customer_email_validation, discountsNames);
        }
        if (customerWithAddressRequired && !customer.isAddressValid()) {
            String discountsNames = getDiscountsNames(Lists.newArrayList(noAddressDiscounts));
            return LocalizationManager.getString(R.string.discount_customer_address_validation, discountsNames);
        }
        return errorMessage;
    }

    /**
     * Always throws. The message defaults to the error type's text and is only replaced when
     * errorData has the type expected for that error. For out-of-stock items, the type's text is
     * used as a format string that receives the item name.
     */
    private void throwInvalidOrderException(OrderInvalidException.Type errorType, Object errorData) throws OrderInvalidException {

        String errorMessage = errorType.toString();
        if (errorType == OrderInvalidException.Type.OutOfStockItems && errorData instanceof DBOrderItem) {
            DBOrderItem failedItem = (DBOrderItem)errorData;
            errorMessage = String.format(errorMessage, failedItem.name);
        }
        if (errorType == OrderInvalidException.Type.DiscountValidation && errorData instanceof String) {
            errorMessage = (String)errorData;
        }
        if (errorType == OrderInvalidException.Type.CustomerMissing && errorData instanceof DBCompany.CustomerRequiredFor) {
            DBCompany.CustomerRequiredFor customerRequiredFor = (DBCompany.CustomerRequiredFor)errorData;
            errorMessage = customerRequiredFor.toString();
        }

        throw new OrderInvalidException(errorType, errorMessage, errorData);
    }

    private static String getDiscountsNames(List<DBDiscount> discounts) {
        return ListHelper.join(discounts, ",\n", new ListHelper.ItemDelegate<DBDiscount, Object>() {
            @Override
            public Object getItem(DBDiscount discount) {
                return discount.getName();
            }
        });
    }

    /**
     * Only fills items that have no salesperson. Items with one already keep it.
     */
    private void assignSalespersonToItemsIfNeeded() {
        if (!shouldApplySalespersonToAllItems() || getSalesperson() == null) {
            return;
        }

        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getSalesPerson() == null) {
                orderItem.setSalesPerson(getSalesperson());
            }
        }
    }

    /**
     * Does nothing, and leaves the apply-to-all flag unchanged, when applyToAllItems is false or
     * the category is null. System items, tax-disabled items and items whose product has no tax
     * category keep their own category.
     */
    public void assignTaxCategoryToItems(DBTaxCategory taxCategory, boolean applyToAllItems) {
        if (!applyToAllItems || taxCategory == null) {
            return;
        }

        shouldApplyTaxCategoryToAllItems = applyToAllItems;
        setAssignedTaxCategoryId(taxCategory.id);

        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (!orderItem.getItemSource().isSystem() && !orderItem.isTaxesDisabled
                    && productService != null && productService.taxCategoryId != null) {

                orderItem.setAssignedTaxCategory(taxCategory);
                orderItem.onItemChanged();
            }
        }
    }

    /**
     * Returns null unless apply-to-all is on and a category id is set. The category is loaded once
     * and then reused from mCachedTaxCategory.
     */
    public DBTaxCategory getTaxCategory(){
        if (!shouldApplyTaxCategoryToAllItems() || getAssignedTaxCategoryId() == null) {
            return null;
        }
        if (mCachedTaxCategory == null) {
            mCachedTaxCategory = DBTaxCategory.findById(DBTaxCategory.class, getAssignedTaxCategoryId());
        }
        return mCachedTaxCategory;
    }

    public double getPaidTotal() {
        return getPaidTotal(null);
    }

    public double getPaidTotal(String paymentMethodName) {
        // A null or empty method name means all payments are counted.
        List<DBPayment> payments = TextUtils.isEmpty(paymentMethodName) ?
                getPayments() : ListHelper.filter(getPayments(), payment -> payment.getMethodName().equals(paymentMethodName));
        double paidTotal = ListHelper.sumDouble(payments, value -> {
            // Each payment, including its overpayment, is rounded to cents before summing, and
            // refunds subtract. E.g. 10.00+1.00 paid and 5.00 refunded gives 6.00.
            double paymentAmount = Money.roundToCents(value.paymentAmount + value.overPaymentAmount);
            return value.isRefund() ? -1 * paymentAmount : paymentAmount;
        });
        return Money.roundToCents(paidTotal);
    }

    public double getTotalToPay() {
        return Money.subtract(getChargeTotal(), getPaidTotal());
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem orderItem) throws Exception {
        return duplicateOrderItem(orderItem, 0);
    }

    public List<DBOrderItem> getEbtItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem dbOrderItem) {
                DBProductService productService = dbOrderItem.getProductService();
                return productService != null && productService.ebtQualified;
            }
        });
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem orderItem, int position) throws Exception {
        DBOrderItem duplicatedOrderItem = null;

        DBProductService productService = orderItem.getProductService();
        if (productService != null) {
            // Returns null, and changes nothing, when the item has no product service.
            if (orderItem.menuId != null) {
                // Items added from a menu are duplicated from the menu's version of the product
                DBMenuProduct.MenuProductItem menuProductItem = DBMenuProduct.getMenuProductItem(orderItem.menuId, orderItem.productId);
                if (menuProductItem != null) {
                    productService = DBProductService.createFromMenuProductItem(menuProductItem);
                }
            }

            // The copy is added without the two addProductService options, then quantity, price,
            // customers, attributes and modifiers are copied over explicitly.
            duplicatedOrderItem = addProductService(productService, false, false);
            duplicatedOrderItem.quantity = orderItem.quantity;
            duplicatedOrderItem.setPrice(orderItem.getPrice());
            duplicatedOrderItem.actionsRequired = orderItem.actionsRequired;
            duplicatedOrderItem.customerGroupNumber = orderItem.customerGroupNumber;
            duplicatedOrderItem.customerId = orderItem.customerId;
            duplicatedOrderItem.customerMobileId = orderItem.customerMobileId;

            duplicatedOrderItem.setAttributes(orderItem.getAttributes());
            duplicatedOrderItem.setMenuModifiersItems(orderItem.getMenuModifiersItems());

            addItem(duplicatedOrderItem, position);

            // Side items of a meal are copied too and re-pointed to the new main item's meal
            // group, marked as non-meal so they are not treated as mains.
            if (orderItem.isMeal) {
                List<DBOrderItem> mealSidesItems = getMealSidesItems(orderItem.mealGroupNumber);
                int parentIndex = getItems().indexOf(duplicatedOrderItem) + 1;
                for (DBOrderItem mealSidesItem : mealSidesItems) {
                    DBOrderItem mealSideDuplicateItem = duplicateOrderItem(mealSidesItem, parentIndex);
                    if (mealSideDuplicateItem != null) {
                        mealSideDuplicateItem.mealGroupNumber = duplicatedOrderItem.mealGroupNumber;
                        mealSideDuplicateItem.isMeal = false;
                    }
                }
            }

            // Item and order change hooks run after the sides are added, so the totals include
            // them.
            duplicatedOrderItem.onItemChanged();
            onOrderChanged();
        }

        return duplicatedOrderItem;
    }

    /**
     * Items are recalculated before the order, so order totals are built from updated item values.
     */
    private void recalculateTotal(boolean resetTaxes) {
        for (DBOrderItem orderItem : getItems()) {
            if (resetTaxes) {
                orderItem.resetTaxes();
            }
            orderItem.onItemChanged();
        }
        onOrderChanged();
    }

    public DBOrderType getOrderType() {
        return orderTypeId == null ? null : DBOrderType.findByIdFromCache(orderTypeId);
    }

    /**
     * Changing the type also changes the shipping option and recomputes every item with taxes
     * reset. A null type clears the id.
     */
    public void setOrderType(DBOrderType orderType) {
        orderTypeId = orderType == null ? null : orderType.id;

        Shipping.Type shippingOption = Shipping.Type.fromOrderType(orderType);
        setShippingOption(shippingOption);

        recalculateTotal(true);
    }

    /**
     * Objects.equals lets a null group number match items whose group is also null.
     */
    public List<DBOrderItem> getMealSidesItems(final Integer mealGroupNumber) {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return Objects.equals(item.mealGroupNumber, mealGroupNumber) && !item.isMeal;
            }
        });
    }

    public DBOrderItem getMealMainItem(final Integer mealGroupNumber) {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return Objects.equals(item.mealGroupNumber, mealGroupNumber) && item.isMeal;
            }
        });
    }

    public boolean isShippingInfoSupported() {
        return !isFullRefund() && !isAdditionalPayment();
    }

    public boolean isPreparable() {
        return isShippingInfoSupported() && getShippingOption().isPreparable();
    }


    public boolean isFullRefund() {
        List<DBOrderItem> items = getItems();
        // An empty order is never a full refund.
        if (items.isEmpty()) {
            return false;
        }
        for (DBOrderItem i : items) {
            if (!i.isRefund()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether an order is refundable or not.
     * To be refundable:
     * 1) If it is not from the current company, the current company must allow cross refunds
     * and have the same restaurant business type as the order's company.
     * 2) One of the order items must be refundable.
     */
    public boolean isRefundable() {
        // For another company's order, both companies must be known, cross refunds must be enabled
        // here, and both must agree on being a restaurant or not.
        if (!isFromCurrentCompany()) {
            DBCompany currentCompany = DBCompany.currentCompany();
            DBCompany orderCompany = getCompany();
            if (currentCompany == null || orderCompany == null
                    || !currentCompany.isCrossRefundEnabled()
                    || !Objects.equals(currentCompany.getBusinessType().isRestaurant(), orderCompany.getBusinessType().isRestaurant())) {
                return false;
            }
        }
        for (DBOrderItem item : getItems()) {
            if (item.isRefundable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether an order allows full refund by payment merchant.
     * To be refundable:
     * a) The order has exactly one payment
     * b) This payment is integrated with a card merchant account, which matches the one configured on the device
     * c) This payment is a positive amount (not a refund)
     */
    public boolean isReturnableById(PaymentMethod currentPaymentMethod) {
        // Requires exactly one payment. Only then is currentPaymentMethod dereferenced. A provider
        // id of 0 or null never matches.
        boolean result = getPayments().size() == 1;
        if (result) {
            Integer currentProviderId = currentPaymentMethod.getMerchantProviderId();
            DBPayment payment = getPayments().get(0);
            PaymentMethod.Type paymentType = payment.getPaymentType();
            result = paymentType != null && paymentType.isIntegratedCard()
                    && payment.paymentAmount > 0.0
                    && currentProviderId != null && currentProviderId != 0
                    && currentProviderId.equals(payment.creditCardProviderId);
        }
        return result;
    }

    public List<OrderTotal> getOrderTotals() {
        List<OrderTotal> result = new ArrayList<>();

        OrderTotal total;
        total = new OrderTotal(OrderTotal.Type.SUBTOTAL);
        total.mTitle = LocalizationManager.getString(R.string.receipt_subtotal);
        total.mValue = getSubTotalExclTax();
        result.add(total);

        double totalDiscount = getDiscount();
        boolean anyAutomationDiscounts = DBDiscount.getAutomatedDiscounts().size() > 0;
        // The discount row is shown even at 0.00 whenever automated discounts exist.
        if (totalDiscount != 0.0 || anyAutomationDiscounts) {
            total = new OrderTotal(OrderTotal.Type.DISCOUNT);
            total.mTitle = LocalizationManager.getString(R.string.receipt_discount);
            total.mValue = totalDiscount;
            result.add(total);
        }

        int titleTaxResId = isPriceIncludeTax() ? R.string.receipt_tax_includes : R.string.receipt_tax;
        total = new OrderTotal(OrderTotal.Type.TAX);
        total.mTitle = LocalizationManager.getString(titleTaxResId);
        total.mValue = Money.roundToCents(getTaxAmount());
        result.add(total);

        // Pending tips are included, so the row appears as soon as a tip is pending.
        double tips = getTipAmount() + getPendingTipAmount();
        if (tips != 0.0) {
            total = new OrderTotal(OrderTotal.Type.TIP);
            total.mTitle = LocalizationManager.getString(R.string.receipt_tip);
            total.mValue = tips;
            result.add(total);
        }

        DBCompany cdpCompany = DBCompany.currentCompany();
        if (cdpCompany != null && cdpCompany.isCdpEnabled() && !DBCompany.isCdpDiscount()) {
            total = new OrderTotal(OrderTotal.Type.CDP);
            total.mTitle = DBCompany.CdpNameType.getCurrentType().toString();
            total.mValue = getEstimatedServiceFee();
            // The fee is not editable when it comes from a terminal
            total.mEnabled = !DBCompany.isTerminalBasedCdpSupported();
            result.add(total);
        }

        total = new OrderTotal(OrderTotal.Type.TOTAL);
        total.mTitle = LocalizationManager.getString(R.string.receipt_total);
        // The total row shows what is still left to pay, not the full charge.
        total.mValue = getTotalToPay();
        result.add(total);

        return result;
    }

    /**
     * Returns an empty list unless the current company groups discounts. Otherwise there is one
     * synthetic item per discount group, for receipt display.
     */
    public List<DBOrderItem> getDiscountItems() {
        List<DBOrderItem> result = new ArrayList<>();
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldGroupDiscounts()) {
            // Rows are keyed by discount identity. Each value keeps the first-seen DBDiscount and
            // the running sum of amounts, e.g. two entries of 2.50 and 1.25 with the same key give
            // one row totalling 3.75.
            final LongSparseArray<Pair<DBDiscount, Double>> discountsMap = new LongSparseArray<>();

            for (DBOrderDiscount orderDiscount: getActiveOrderDiscounts()) {
                // Zero-amount discounts and entries whose DBDiscount cannot be resolved never
                // produce a row.
                if (orderDiscount.amount != 0.0) {
                    DBDiscount discount = orderDiscount.getDiscount();
                    if (discount != null) {
                        // Discounts are grouped by id; discounts without a server id
                        // but with a name are grouped by name and amount type
                        long discountId = -1;
                        if (orderDiscount.discountMobileId != null) {
                            discountId = orderDiscount.discountMobileId;
                        }
                        if (orderDiscount.discountId != null) {
                            discountId = orderDiscount.discountId;
                        }
                        if (orderDiscount.discountId == null && !TextUtils.isEmpty(orderDiscount.name)) {
                            // Discounts with no server id but a name are keyed by name.hashCode()
                            // + amountType, so equal names with the same amount type merge into
                            // one row. This key replaces the mobile id set above. Precedence is:
                            // server id, then name-based key, then mobile id, then -1.
                            discountId = orderDiscount.name.hashCode() + orderDiscount.amountType;
                        }
                        double total = 0;
                        Pair<DBDiscount, Double> discountInfo = discountsMap.get(discountId);
                        if (discountInfo != null) {
                            total = discountInfo.second;
                        }
                        total += orderDiscount.amount;
                        discountInfo = new Pair<>(discount, total);
                        discountsMap.put(discountId, discountInfo);
                    }
                }
            }

            for (int i=0; i<discountsMap.size(); i++) {
                DBOrderItem discountOrderItem = new DBOrderItem(1);
                Pair<DBDiscount, Double> discountInfo = discountsMap.valueAt(i);
                DBDiscount discount = discountInfo.first;
                Double total = discountInfo.second;
                discountOrderItem.name = discount.getGroupedName(total);
                discountOrderItem.setVisibleOnReceipt(discount.isVisibilityOnReceipt());
                discountOrderItem.setTotal(total * -1); // Discount must be negative
                result.add(discountOrderItem);
            }
        }
        return result;
    }

    public boolean needsReferencePrompt() {
        DBCompany currentCompany = DBCompany.currentCompany();
        boolean shouldAskForOrderReference = currentCompany != null && currentCompany.isOrderReferencePromptEnabled();
        return shouldAskForOrderReference && !isFullRefund() && !getCustomAttributes().referenceRequested;
    }

    private void generateOrderReferenceIfNeeded() {
        customReference = getNextOrderReference();
    }

    /**
     * Saved orders (id set) keep their stored reference. A new order in a food business with no
     * reference gets the next default order number.
     */
    public String getNextOrderReference() {
        if (id != null) {
            return getOrderReference();
        }

        String nextOrderReference = customReference;

        if (TextUtils.isEmpty(nextOrderReference) && DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            nextOrderReference = DBOrder.getNextDefaultOrderNumber();
        }

        return nextOrderReference;
    }

    /**
     * Falls back to the reference in custom attributes and copies it into customReference. Returns
     * null, not "", when neither is set.
     */
    public String getOrderReference() {
        if (!TextUtils.isEmpty(customReference)) {
            return customReference;
        }
        customReference = getCustomAttributes().reference;
        if (!TextUtils.isEmpty(customReference)) {
            return customReference;
        }
        return null;
    }

    /**
     * An empty reference triggers generation. Either way, the reference is mirrored into custom
     * attributes and marked as requested, which stops needsReferencePrompt from asking again.
     */
    public void setOrderReference(String reference) {
        if (!TextUtils.isEmpty(reference)) {
            customReference = reference;
        }
        else {
            generateOrderReferenceIfNeeded();
        }
        getCustomAttributes().reference = customReference;
        getCustomAttributes().referenceRequested = true;
    }

    public void setLocationData(LocationHelper.LocationInfo locationInfo) {
        // A null location leaves the previous postal code and coordinates in place.
        if (locationInfo == null) {
            return;
        }

        this.zipPostal = locationInfo.getPostalCode();
        this.latitude = locationInfo.getLatitude();
        this.longitude = locationInfo.getLongitude();
    }

    public String getFormattedNotes(String notes) {
        // Returns "" for empty notes. Otherwise the notes title and the notes each take their own
        // newline-terminated line.
        if (!TextUtils.isEmpty(notes)){
            return String.format("%s\n%s\n",
                    LocalizationManager.getString(R.string.receipt_order_notes),
                    notes);
        }
        return "";
    }

    public String getKitchenNotes(){
        String orderNotes = getOrderNotes();
        // Notes containing "Loyalty points" are left off kitchen output entirely.
        if (!TextUtils.isEmpty(orderNotes) && !orderNotes.contains("Loyalty points")) {
            return orderNotes;
        }else{
            return "";
        }
    }

    /* custom attributes getters */

    public String getOrderNotes() { return getCustomAttributes().notes; }

    public void setOrderNotes(String orderNotes) { getCustomAttributes().notes = orderNotes; }

    public Double getServiceFee() {
        double result = 0.0;
        for (DBPayment payment : getPayments()) {
            double paymentServiceFee = payment.overPaymentAmount;
            // On refunds only positive fees are negated, so a fee already stored as negative is
            // added as is.
            if (payment.isRefund() && paymentServiceFee > 0) {
                paymentServiceFee *= -1;
            }
            result = Money.add(result, paymentServiceFee);
        }

        return result;
    }

    /**
     * Returns true, if the current order has been processed after QR code scanning.
     */
    public boolean isQrCodeScanned() {
        return getCustomAttributes().qrCodeScanned;
    }

    /**
     * Should be called, when the order is processed after QR code scanning.
     */
    public void setQrCodeScanned(boolean qrCodeScanned) {
        getCustomAttributes().qrCodeScanned = qrCodeScanned;
    }

    public boolean isPunchhPaymentEnabled(){
        return getCustomAttributes().punchhPaymentEnabled;
    }

    public void setPunchhPaymentEnabled(boolean punchhPaymentEnabled) {
        getCustomAttributes().punchhPaymentEnabled = punchhPaymentEnabled;
    }

    public String getQrCode() {
        return getCustomAttributes().qrCode;
    }

    public void setQrCode(String qrCode) {
        getCustomAttributes().qrCode = qrCode;
    }

    public String getBarcode() {
        return getCustomAttributes().barcode;
    }

    public void setBarcode(String barcode) {
        getCustomAttributes().barcode = barcode;
    }

    public int getPaymentTypeId() {
        return getCustomAttributes().paymentTypeId;
    }

    public void setPaymentTypeId(int paymentTypeId) {
        getCustomAttributes().paymentTypeId = paymentTypeId;
    }

    public String getGiftCardNumber() {
        return getCustomAttributes().giftCardNumber;
    }

    public void setGiftCardNumber(String giftCardNumber) {
        getCustomAttributes().giftCardNumber = giftCardNumber;
    }

    public List<AstroHelper.ProcessedItem> getAstroProcessedItems() {
        List<AstroHelper.ProcessedItem> result = getCustomAttributes().astroProcessedItems;
        // A fresh empty list is returned when nothing is stored, so adding to it does not persist.
        // Store changes through the setter.
        return result == null ? new ArrayList<AstroHelper.ProcessedItem>() : result;
    }

    public void setAstroProcessedItems(List<AstroHelper.ProcessedItem> value) {
        // An empty list is stored as null, matching the getter's fallback.
        getCustomAttributes().astroProcessedItems = (value != null && value.isEmpty() ? null : value);
    }

    public void setAutomaticPaymentsProcessed(boolean automaticPaymentsProcessed){
        getCustomAttributes().automaticPaymentsProcessed = automaticPaymentsProcessed;
    }

    public boolean isAutomaticPaymentsProcessed() {
        return getCustomAttributes().automaticPaymentsProcessed;
    }

    public boolean shouldProcessAutomaticPayments() {
        return isQrCodeScanned() && !isAutomaticPaymentsProcessed();
    }

    public List<String> getScannedPromotions() {
        List<String> result = getCustomAttributes().scannedPromotions;
        return result == null ? new ArrayList<String>() : result;
    }

    public void setScannedPromotions(List<String> value) {
        // An empty list is stored as null, matching the getter's fallback.
        getCustomAttributes().scannedPromotions = (value != null && value.isEmpty() ? null : value);
    }

    public boolean useRewards() {
        return getCustomAttributes().useRewards;
    }

    public void setUseRewards(boolean useRewards) {
        getCustomAttributes().useRewards = useRewards;
    }

    public boolean isAstroRewardsRequested() {
        return getCustomAttributes().astroRewardsRequested;
    }
}
