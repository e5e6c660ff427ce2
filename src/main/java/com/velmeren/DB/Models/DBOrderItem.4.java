package com.velmeren.DB.Models;
import android.util.Log;
import android.util.SparseArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Table(name = "DBOrderItem", id = "_id")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {

    // <editor-fold desc="Properties">

    @Column
    public String sku;

    @Column
    public String name;

    @Column
    public double quantity = 0;

    @Column
    public double discount;

    @Column
    public double individualDiscount;

    @Column
    public double total;

    @Column
    public double tax;

    @Column
    public String additionalTaxes;

    @Column
    public double additionalTaxesValue;

    @Column
    public Double originalPrice;

    @Column
    public boolean isService;

    @Column
    public Integer taxCategoryId;

    @Column
    public Integer shippingOptionId;

    private DBTaxCategory mCurrentTaxCategory;
    private DBTaxCategory mRebateTaxCategory;

    private HashMap<String, String> mAmountByTaxMap;
    private HashMap<String, String> mMatchedTaxToRefundMap;
    private SparseArray<List<DBTax>> mCategoryTaxesCache;

    private boolean mIsItemChanged = false;
    private boolean mIsDiscountChanged = false;
    private boolean mIsDiscountAmountChanged = false;
    // </editor-fold>

    /**
     * Recalculates discounts, subtotal and tax
     */
    public void recalculateTotal(boolean forceRecalculation) {
        final DBOrder order = getOrder();
        // Flags a recalculation on an order that is finalized or no longer accepts changes. A
        // forced recalculation of an item whose total is still 0 is exempt.
        DeviceManager.assertError(
                (this.total != 0 || !forceRecalculation) && order != null && (order.isFinalized() || !order.isChangesAllowed()),
                DeviceManager.AssertionType.OrderEditingNotAllowed);

        if (isItemChanged() || isDiscountAmountChanged() || forceRecalculation) {
            DBOrderItem returnItem = getReturnItem();

            if (returnItem != null) {
                restoreOriginalDiscountAmount(returnItem);
            } else if (isDiscountAmountChanged() || forceRecalculation) {
                // Deleted items carry no discount. discount is the item-level total (automatic
                // plus item-assigned) plus its share of order-level discounts.
                individualDiscount = this.isDeleted ? 0 : Money.add(
                        getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                        getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem));

                discount = this.isDeleted ? 0 : Money.add(individualDiscount, getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToOrder));

                recalculateRebateAmount();
            }

            // The discount must be settled before the total, and the total before tax, because the
            // taxable amount is derived from the discounted subtotal.
            setTotal(getDiscountedSubtotal());
            recalculateTax();
        }

        // Change flags are cleared even when nothing was recalculated, so the next call without
        // force is a no-op until something changes again.
        mIsItemChanged = false;
        mIsDiscountChanged = false;
        mIsDiscountAmountChanged = false;
        setAutomatedDiscountApplied(false);
    }

    private void restoreOriginalDiscountAmount(DBOrderItem returnItem) {
        // Both discount fields are zeroed first, so the early returns below leave the refund line
        // with no discount.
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
            // The original item discount is prorated to the refunded quantity. For example, 10.00
            // on a quantity of 4, refunding 1, gives 2.50.
            discountAmount = Money.roundToCents((currentItemDiscount / originalQuantity) * refundedQuantity);
        }

        DBOrderDiscount usedDiscount = null;
        final List<DBOrderDiscount> itemDiscounts = getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);

        if (!itemDiscounts.isEmpty()) {
            // Only the first item-level discount is reused. When none exists, one is created so
            // the restored amount appears as its own discount line.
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

            itemDiscounts.add(usedDiscount);

            setOrderDiscounts(itemDiscounts);
        }

        usedDiscount.amount = discountAmount;
        usedDiscount.code = DBDiscount.getSystemDiscountCode(DBDiscount.SystemDiscountType.OriginalDiscountRefund);

        this.discount = discountAmount;
    }

    public Double getSalePrice() {
        DBProductAttributesMap matrixItem = getMatrixCombination();

        if (matrixItem != null) {
            return matrixItem.salePrice;
        }

        DBProductService productService = getProductService();

        return productService != null ? productService.salePrice : null;
    }


    private List<DBTax> getCategoryTaxes(int categoryId) {
        if (mCategoryTaxesCache == null) {
            mCategoryTaxesCache = new SparseArray<>();
        }

        // Lists are cached per category id, including empty ones, until resetTaxes drops the
        // cache.
        if (mCategoryTaxesCache.indexOfKey(categoryId) < 0) {
            mCategoryTaxesCache.put(categoryId, DBTax.getAvailableTaxesByCategoryId(categoryId));
        }

        return mCategoryTaxesCache.get(categoryId);
    }

    public double getTaxableAmount() {
        if (!isAstroReward()) {
            return getDiscountedSubtotal(true);
        }

        // For an Astro reward item, tax may be charged on the full undiscounted price when the
        // company taxes free items: originalPrice first, then the product price, else 0.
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

    public void recalculateTaxForAmount(final double amountToApplyTaxOn) {
        DBOrder customerOrder = getOrder();
        DBCustomer customer = customerOrder != null ? customerOrder.getCustomer() : null;
        DBGroup customerGroup = customer != null ? customer.getGroup() : null;

        Set<DBTax> groupExemptTaxes = customerGroup != null ? customerGroup.getExemptTaxCategories(isService) : Collections.emptySet();

        // The group exemptions are computed before this check but are used only in the local
        // calculation below.
        if (isTaxExempt() || isDisableTaxes() || isDeleted) {
            resetTaxForAmount();
            return;
        }

        DBOrderItem returnItem = getReturnItem();

        // return amount by tax map from original order
        if (returnItem != null) {
            Map<String, String> amountByTaxMap = returnItem.getAmountByTaxMap();
            DBOrder originalOrder = returnItem.getOrder();
            if (originalOrder != null && !originalOrder.isFromCurrentCompany()) {
                // Tax ids from another company's order cannot be matched locally. Instead, the
                // whole original additionalTaxesValue is booked under one tax of this item's
                // category, preferring a tax whose name appears on the original order and
                // otherwise using the first one. The result is cached for later recalculations.
                if (mMatchedTaxToRefundMap == null) {
                    if (taxCategoryId == null) {
                        // Both early returns here leave the item's previous tax values untouched.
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

            double originalRefundedFixedOrderTaxes = 0;
            double originalItemsCount = 1;

            if (customerOrder != null && originalOrder != null) {
                // Order-level fixed taxes are refunded per unit only while the original order is
                // not flagged as already refunded. Otherwise the share stays 0 and those entries
                // refund nothing.
                if (!originalOrder.getCustomAttributes().fixedOrderTaxesRefunded) {
                    originalRefundedFixedOrderTaxes = customerOrder.getFixedOrderLevelTaxAmount();
                    originalItemsCount = customerOrder.getItems().stream()
                            .filter(item -> !item.isDeleted)
                            .mapToDouble(value -> value.quantity)
                            .sum();
                    // abs keeps a negative quantity sum usable as a divisor, and the floor of 1
                    // avoids dividing by zero.
                    originalItemsCount = Math.max(Math.abs(originalItemsCount), 1);
                }
            }

            for (Map.Entry<String, String> mapEntry : amountByTaxMap.entrySet()) {
                boolean isOrderLvlTax = orderLvlFixedTaxes.stream()
                        .anyMatch(dbTax -> String.valueOf(dbTax.id).equals(mapEntry.getKey()));

                // The original per-tax amount is prorated by quantity. For example, 3.0000 on an
                // original quantity of 3, refunding 1, gives 1.0000.
                double taxRefundAmount = Money.multiply(
                        this.quantity,
                        Double.parseDouble(mapEntry.getValue()) / returnItem.quantity,
                        4);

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

        if (!resultTaxesList.isEmpty()) {
            calculateTaxValuesOfType(DBTax.Type.Fee, resultTaxesList, amountToApplyTaxOn);
            // Taxes are applied to the amount plus the fees just computed. additionalTaxesValue
            // was reset to 0 above, so at this point it holds only the fee total. Fees must
            // therefore run first.
            double taxableAmountWithFees = Money.round(additionalTaxesValue + amountToApplyTaxOn, 4);
            calculateTaxValuesOfType(DBTax.Type.Tax, resultTaxesList, taxableAmountWithFees);
        }

        this.additionalTaxesValue = Money.round(this.additionalTaxesValue, 4);
        this.additionalTaxes = serializeTaxesToJSON();
    }

    private void resetTaxForAmount() {
        this.tax = 0;
        this.additionalTaxesValue = 0;
        resetAmountTaxMap();
        this.additionalTaxes = null;
    }

    public void resetAmountTaxMap() {
        mAmountByTaxMap = null;
    }

    private void calculateTaxValuesOfType(final DBTax.Type type, final List<DBTax> taxes, double totalPrice) {
        final DBOrder order = getOrder();
        Integer orderType = this.shippingOptionId;

        // Tax applicability uses the item's own shipping option, falling back to the order's.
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
            // In tax-inclusive mode, fixed taxes are taken out of the gross before the percentage
            // share is extracted. For example, a gross of 110.00 with percentage rates summing to
            // 10% gives 110.00 - 100.00 = 10.00 of tax.
            totalPrice -= fixedTaxesInPrice;

            double taxRate = orderTaxRate / 100.0;
            // tax part of the gross price: gross minus net
            double taxValue = totalPrice - Money.round(totalPrice / (taxRate + 1), 2);
            calculateTax(allTaxesOfNeededType, taxValue, orderTaxRate, true);
        } else {
            calculateTax(allTaxesOfNeededType, totalPrice, 0, false);
        }
    }

    private void calculateTax(List<DBTax> taxesList, double taxAmount, double orderTaxRate, boolean priceIncludesTax) {
        final String taxFormat = String.format(Locale.US, "%%.%df", 4);
        // Inclusive amounts are already split out of a 2-decimal price, so each share is rounded
        // to cents. Exclusive amounts keep 4 decimals.
        int roundValue = priceIncludesTax ? 2 : 4;
        DBOrder customerOrder = getOrder();

        double totalOrderItemsQuantity = 1;

        if (customerOrder != null && DBTax.hasOrderLevelFixedTaxes()) {
            // Only live sale lines count toward the split. Deleted, refund and system-sourced
            // items are excluded, and the floor of 1 keeps an empty order from dividing by zero.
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
                // In inclusive mode, taxAmount is the combined tax, so each percentage tax takes
                // its share of the summed rate. For example, 6% and 4% of a 10.00 combined tax
                // give 6.00 and 4.00.
                taxRate /= orderTaxRate / 100;
            }

            boolean isOrderLevelFixedTax = !tax.isTaxPercentage && tax.taxCategoryId != null && orderLvlFixedTaxes.contains(tax);

            double currentTax = tax.isTaxPercentage
                    ? Money.round(taxAmount * taxRate, roundValue)
                    : (isOrderLevelFixedTax ? Money.round(this.quantity * tax.rate / totalOrderItemsQuantity, 4) : Money.multiply(tax.rate, this.quantity, 4));

            additionalTaxesValue += currentTax;
            additionalTaxesValue = Money.round(additionalTaxesValue, 4);
            // Map values are 4-decimal strings keyed by tax id, which is the form
            // getTaxAmount(DBTax.Type) parses back.
            mAmountByTaxMap.put(tax.id.toString(), String.format(Locale.US, taxFormat, currentTax));
        }
    }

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
            // An order qualifies for the HST rebate while the rounded subtotal of all its
            // rebate-qualified items stays at or below the company limit. Adding one item can move
            // every qualified item in or out of the rebate category.
            boolean isEligibleForRebate = qualifiedSubtotal <= rebateLimit;

            if (order.isHstRebateEligible() != isEligibleForRebate) {
                isEligibilityChanged = true;
            }

            if (isEligibilityChanged) {
                order.setHstRebateEligible(isEligibleForRebate);
                LogManager.log("HST eligibility has been changed to %s, qualified subtotal: %s in %s", isEligibleForRebate, qualifiedSubtotal, order);

                // eligibility is stored on the order before the other qualified items are
                // recalculated. Their own getTaxCategory calls then see no change and do not
                // recalculate again, and this item is skipped because its caller is already
                // computing its tax.
                for (DBOrderItem nextItem : qualifiedItems) {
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

        // Until resetTaxes clears this field, the cached category is returned whatever orderTypeId
        // is passed.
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

        // The device default category replaces the product's own one in restaurants, or when the
        // item still has the product's original category. A device category with id 0 yields no
        // category.
        if ((isRestaurant || Objects.equals(taxCategoryId, originalTaxCategory.id))) {
            return mCurrentTaxCategory = (deviceTaxCategory.id == 0 ? null : deviceTaxCategory);
        }

        return mCurrentTaxCategory;
    }

    public DBTaxCategory getOriginalTaxCategory(Integer orderTypeId) {
        DBCompany company = DBCompany.currentCompany();
        DBProductService productService = getProductService();

        if (company == null || productService == null) {
            return null;
        }

        // Outside restaurants, the category comes from the product. Restaurants map it per product
        // and order type, ignoring deleted mappings.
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

    /**
     * Drops every cached category and tax list, so the next getTaxCategory and recalculateTax
     * start from the database.
     */
    public void resetTaxes() {
        mCurrentTaxCategory = null;
        mRebateTaxCategory = null;
        additionalTaxesValue = 0;
        mAmountByTaxMap = new HashMap<>();
        mCategoryTaxesCache = null;
        additionalTaxes = "";
    }

    public double getTaxAmount() {
        boolean isAvalara = DBCompany.isAvalaraTaxApplicable(getShippingOption());
        if(isAvalara){
            // With Avalara, this overwrites additionalTaxesValue with the whole tax from tax.
            additionalTaxesValue = tax;
        }
        return Money.round(additionalTaxesValue, 4);
    }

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

        // Entries are summed only when the order has a live tax header of the requested type.
        // Unparseable amounts are logged and skipped.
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

    // <editor-fold desc="Total calculation">

    public double getTotal() {
        DBOrder order = getOrder();

        // When prices include tax, total already contains the tax, so adding it again would double
        // it.
        return order != null && order.isPriceIncludeTax()
                ? total
                : Money.add(total, getTaxAmount());
    }

    // </editor-fold>

    /**
     * Indicates that active item sku should be the same as vendor purchasing sku if vendor is defined
     */
    public boolean useVendor() {
        DBProductService productService = getProductService();

        return productService != null && productService.useVendor();
    }

    public String getMatchingSku() {
        // With a vendor, the purchasing SKU is used for matching instead of the item's own sku.
        return useVendor() ? getPurchasingSku() : sku;
    }
}
