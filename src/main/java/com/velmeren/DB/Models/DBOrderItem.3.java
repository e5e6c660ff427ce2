package com.velmeren.DB.Models;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A model property inside order
 * Related orders: {@link DBOrder}.
 */

@Table(name = "DBOrderItem", id = "_id")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {

    @Column
    public double quantity = 0;

    @Column
    public Double memberPrice;

    @Column
    public Double originalPrice;

    @Column
    public Double cost;

    @Column
    public Date shippingDate;

    @Column
    public Integer shippingStatusId;

    @Column
    public Integer shippingOptionId;

    @Column
    public Integer productId;

    @Column
    public Integer menuId;

    @Column
    public Integer kitProductItemId; // when product was added into order because it's a part of a kit

    @Column
    public Integer kitGroupNumber; // when product was added into order because it's a part of a kit

    @Column
    public Integer taxCategoryId;

    @Column
    public String name;

    @Column
    public String sku;

    @Column
    public String productAttributes;

    @Column
    public String categoryName = "";

    @Column
    public String menuName;

    @Column
    public double total;

    @Column
    public double discount;

    @Column
    public double individualDiscount;

    @Column
    public Integer customerId;

    @Column
    public Integer stylistId;

    @Column
    public Long customerMobileId;

    @Column
    public boolean isService;

    @Column
    public boolean isMeal;

    @Column
    public Boolean sendToKitchen;

    /**
     * A bit set of Shipping.Type values; 0 means no restriction.
     */
    @Column
    public int availableShippingMethods;

    @Column
    public boolean isMembership;

    private Map<DBProductAttributes, List<DBProductAttributesMap>> mAttributes;
    private DBProductAttributesMap mMatrixCombination;
    private DBProductService mProductService;
    private DBEmployee mSalesPerson;
    private DBCustomer mCustomer;

    private Double mAttributesCost;
    private Double mMenuModifiersCost;
    private Double mRebateAmount;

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

        // A kit price takes precedence over the product's regular price.
        originalPrice = mProductService.kitPrice == null ? mProductService.getPrice() : mProductService.kitPrice;
        setPrice(originalPrice);
        // memberPrice is assigned before applyMemberPrice runs below.
        memberPrice = mProductService.memberPrice;

        cost = mProductService.cost;
        sku = mProductService.sku;

        isService = mProductService.isService;
        isMeal = mProductService.isMeal;

        sendToKitchen = mProductService.shouldBeSentToKitchen();

        taxCategoryId = mProductService.taxCategoryId;

        DBOrder order = getOrder();
        if (order != null) {
            applyMemberPrice(order.isMemberPriceEligible());
        }

        if (mProductService.isMeasurable()) {
            quantity = 0;
            setTareWeight(mProductService.tareWeight);
        } else {
            // Re-adding the same service to an item that already has a quantity increases it by
            // one (2 becomes 3), unless the kit sets an explicit quantity. Measurable products
            // always restart at 0.
            quantity = mProductService.kitQuantity != null
                    ? mProductService.kitQuantity
                    : quantity + 1;
        }

        DBKitProductItem kitProductItem = mProductService.kitProductItem;
        if (kitProductItem != null) {
            kitProductItemId = kitProductItem.kitProductId;
            kitGroupNumber = kitProductItem.getKitGroupId();
        }

        if (mProductService.walkInCustomer != null) {
            mProductService.walkInCustomer.setOrderItem(this);
            // Cleared after handing the walk-in customer to this item, so a later item built from
            // the same service does not pick it up again.
            mProductService.walkInCustomer = null;
        }

        if (mProductService.isGiftCard) {
            if (getGiftCard() == null) {
                // This runs after setPrice, so a new gift card takes the item's current price. An
                // existing gift card is left untouched.
                setGiftCard(new DBGiftCard(getPrice()));
            }
        }

        if (mProductService.isMembership()) {
            // The activation is only created when none exists, so setting the service again does
            // not create a second one.
            if (getMembershipActivation() == null) {
                isMembership = true;
                Integer membershipTerm = mProductService.rmptDefaultTerm;
                // A missing or non-positive default term falls back to 1.
                if (membershipTerm == null || membershipTerm <= 0) {
                    membershipTerm = 1;
                }

                // Charging in full bills the whole term as quantity, so a 12-period term gives
                // quantity 12 and overrides the quantity set above.
                if (mProductService.rmptChargeInFull) {
                    quantity = membershipTerm;
                }

                DBMembershipActivation activation = new DBMembershipActivation(this);
                getCustomAttributes().membershipTerm = membershipTerm;
                getCustomAttributes().membershipId = activation.membershipId;
                activation.term = membershipTerm;
                // Membership items always have automated discounts turned off.
                setDisableAutomatedDiscounts(true);
                setMembershipActivation(activation);
            }
        }

        if (mProductService.menuProduct != null) {
            menuId = mProductService.menuProduct.menuId;
            DBMenu menu = DBMenu.findById(DBMenu.class, mProductService.menuProduct.menuId);
            if (menu != null) {
                menuName = menu.menuName;
            }

            // we don't need it anymore
            mProductService.menuProduct = null;
        }

        if (mMatrixCombination != null) {
            if (!TextUtils.isEmpty(mMatrixCombination.name)) {
                name = mMatrixCombination.name;
            }
            // The matrix combination overrides the cost and sku taken from the service above. The
            // name is only overridden when the combination's name is non-empty.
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

                // Matrix ids with no matching attribute on the service are dropped. Each kept
                // attribute maps to a one-element list holding the selected value.
                if (matrixAttribute != null) {
                    selectedMatrixAttributes.put(matrixAttribute, selectedMatrixValues);
                }
            }

            setAttributes(selectedMatrixAttributes);
            // Only the service's reference is cleared; mMatrixCombination still holds the
            // combination for this item.
            mProductService.matrixCombination = null;
        }

        if (canBeProcessed()) {
            if (TextUtils.isEmpty(mProductService.availableShippingMethods)) {
                // When the list is empty and the product is not ship-only, the field stays as it
                // was. A value of 0 means every company shipping type is allowed.
                if (mProductService.isShipOnly) {
                //set default values if shipping options are empty
                    availableShippingMethods = Shipping.Type.Ship.getBitValue()
                            | Shipping.Type.Deliver.getBitValue();
                }
            } else {
                // An entry that fails to parse or map is logged and skipped, and the remaining
                // entries still apply. For example, "1,x" keeps the method for id 1.
                String[] splitTypes = mProductService.availableShippingMethods.split(",");
                for (String shipMethod : splitTypes) {
                    try {
                        Shipping.Type shippingType = Shipping.Type.withId(Integer.parseInt(shipMethod));

                        // Bits are OR-ed into whatever the field already holds and are never
                        // cleared here, so calling setProductService again only adds shipping
                        // methods.
                        availableShippingMethods |= shippingType.getBitValue();
                        if (shippingType == Shipping.Type.StorePickup) {
                            // Allowing store pickup also allows the None option.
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

    public Map<DBProductAttributes, List<DBProductAttributesMap>> getAttributes() {
        // Lazily deserialized from the productAttributes column and cached. setAttributes keeps
        // the map and the column in sync.
        if(mAttributes == null)
            mAttributes = deserializeAttributesFromJSON(productAttributes);

        return mAttributes;
    }

    public boolean hasAttributes() {
        return getProductService() != null && getProductService().hasAttributes();
    }

    public void setAttributes(Map<DBProductAttributes, List<DBProductAttributesMap>> attributes) {
        mAttributes = attributes;
        // mAttributes must be set before calculateAttributesCost, which reads it through
        // getAttributes. The JSON column and the cost cache are refreshed together.
        productAttributes = serializeAttributesToJSON(attributes);
        mAttributesCost = calculateAttributesCost();
    }

    public double getIndividualDiscountAmount() {
        return individualDiscount;
    }

    public double getDiscountAmount() {
        return getDiscountAmount(false);
    }

    public double getDiscountAmount(boolean excludeRebate) {
        return excludeRebate ? Money.subtract(discount, getRebateAmount()) : discount;
    }

    public double getDiscountAmount(DBOrderDiscount.AssignmentType type) {
        return getDiscountAmount(type, false);
    }

    public double getDiscountAmount(DBOrderDiscount.AssignmentType type, boolean isHiddenOnReceiptOnly) {
        return getDiscountAmount(type, isHiddenOnReceiptOnly, false);
    }

    public double getDiscountAmount(DBOrderDiscount.AssignmentType type, boolean isHiddenOnReceiptOnly, boolean rebateMode) {
        List<DBOrderDiscount> discounts = getActiveOrderDiscounts(type);
        // Rebate mode returns only discounts whose tax behavior is a rebate and ignores
        // isHiddenOnReceiptOnly.
        if (rebateMode) {
            return getRebateAmountFromDiscounts(discounts);
        }

        return ListHelper.sumDouble(discounts, orderDiscount -> {
            DBDiscount discount = orderDiscount.getDiscount();
            // In hidden-only mode a discount counts only when its DBDiscount exists and is not
            // visible on the receipt. A missing DBDiscount counts as visible.
            return isHiddenOnReceiptOnly && (discount == null || discount.isVisibilityOnReceipt()) ? 0 : orderDiscount.amount;
        });
    }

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

    /**
     * Hidden minus the service discount, rounded. For example, a hidden 3.00 with a service
     * discount of 1.00 gives 2.00.
     */
    public double getHiddenDiscountAmount() {
        return Money.roundToCents(
                getDiscountAmount(null, true) - getServiceDiscount()
        );
    }

    /**
     * Whatever is not hidden is visible. A total discount of 10.00 with 2.00 hidden gives 8.00.
     */
    public double getVisibleDiscountAmount() {
        return Money.roundToCents(
                getDiscountAmount() - getHiddenDiscountAmount()
        );
    }

    public DBEmployee getDefaultSalesPerson() {
        DBEmployee user = DBEmployee.getCurrentUser();

        DBCompany company = DBCompany.currentCompany();
        // A default is only given when the company auto-assigns salespeople and the current user
        // is a salesperson.
        boolean canSetDefaultUser = company != null &&
                company.shouldAutoAssignSalesPerson() &&
                user != null && user.isSalesPerson();

        return canSetDefaultUser ? user : null;
    }

    public DBEmployee getSalesPerson() {
        // A stylistId of 0 means no salesperson. A failed lookup is not cached and is retried on
        // the next call.
        if (mSalesPerson == null && stylistId != null && stylistId != 0)
            mSalesPerson = new Select().from(DBEmployee.class)
                    .where("id == ?", stylistId)
                    .executeSingle();

        return mSalesPerson;
    }

    public void setSalesPerson(DBEmployee salesPerson) {
        mSalesPerson = salesPerson;
        // Keeps stylistId in sync with the cached employee; passing null clears both.
        stylistId = salesPerson != null ? salesPerson.id : null;
    }

    public void setCustomer(DBCustomer customer) {
        // Both ids are stored so getCustomer can find the customer by either one.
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
        // Refreshed by setAttributes and otherwise computed once.
        if (mAttributesCost == null) {
            mAttributesCost = calculateAttributesCost();
        }

        return mAttributesCost;
    }

    private double calculateAttributesCost() {
        Map<DBProductAttributes, List<DBProductAttributesMap>> attrs = getAttributes();
        if (attrs.isEmpty()) return 0;

        double total = 0;

        for (Map.Entry<DBProductAttributes, List<DBProductAttributesMap>> attr : attrs.entrySet()) {

            for (DBProductAttributesMap map : attr.getValue()) {
                // Sums every selected value's price across all attributes. Unlike the modifier
                // cost, this total is not rounded.
                total += map.price;
            }
        }

        return total;
    }

    public double getMenuModifiersCost() {
        if (mMenuModifiersCost == null) {
            // Cached after the first computation; calling calculateMenuModifiersCost directly does
            // not update this cache.
            mMenuModifiersCost = calculateMenuModifiersCost();
        }

        return mMenuModifiersCost;
    }

    public double calculateMenuModifiersCost() {
        List<DBOrderItemMenuModifier> currentMenuModifiers = getMenuModifiers();
        if (currentMenuModifiers.isEmpty()) return 0;

        double total = 0;
        for (DBOrderItemMenuModifier itemMenuModifier : currentMenuModifiers) {
            // Null, deleted and unpriced modifiers contribute nothing.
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

    public boolean canBeProcessed() {

        DBCompany company = DBCompany.currentCompany();
        // Refunds, services, memberships, prepaid packages and gift-card items are never
        // processed, and the company must have order processing enabled.
        return company != null &&
                company.isOrderProcessingEnabled() && !isRefund() && !isService && !isMembership && !isPrepaidPackage() && getGiftCard() == null;
    }

    public boolean hasConflictingShippingOption() {
        DBOrder order = getOrder();

        // Finalized orders and non-processable items never report a conflict.
        if (order != null && !order.isFinalized() && canBeProcessed()) {
            Shipping.Type itemShippingOption = getShippingOption();
            Shipping.Type orderShippingOption = order.getShippingOption();

            // The checks run in this order: RequireAtCheckout never conflicts, then the item's
            // allowed methods, then the id order, then the order option against the item's allowed
            // methods.
            if (orderShippingOption == Shipping.Type.RequireAtCheckout) {
                return false;
            }
            if (itemShippingOption.isExcludedFrom(availableShippingMethods)) return true;
            // This relies on the ordering of Shipping.Type ids. An order option with a lower id
            // than the item's option is always a conflict.
            if (orderShippingOption.id < itemShippingOption.id) return true;
            if (!itemShippingOption.isShippable()) return false;
            return orderShippingOption.isExcludedFrom(availableShippingMethods);
        }

        return false;
    }

    public List<Shipping.Type> getApplicableShippingTypes() {
        // Zero means unrestricted, so every company shipping type applies.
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

    public void setShippingOption(Shipping.Type shipping) {
        boolean canItemBePrepared = canBeProcessed();

        // Items that cannot be processed are always forced to None, whatever option is passed.
        if (!canItemBePrepared) {
            shippingOptionId = Shipping.Type.None.id;
        } else {
            this.shippingOptionId = shipping.id;
        }
    }

    public void setShippingStatus(Shipping.Status status) {
        // This reads the current shipping option, so setShippingOption must come first.
        // Non-processed items always get ShippingNotRequired.
        if (getShippingOption() == Shipping.Type.None || !canBeProcessed()) {
            shippingStatusId = Shipping.Status.ShippingNotRequired.getId();
        } else {
            this.shippingStatusId = status.getId();
        }
    }

    public void setShippingDate(Date input) {
        // This reads the current shipping option. Without a processable option the date is always
        // null.
        if (getShippingOption() == Shipping.Type.None || !canBeProcessed()) {
            shippingDate = null;
        } else {
            this.shippingDate = input;
        }
    }

    public double getVisibleTotal() {
        return getVisibleTotal(false);
    }

    public double getVisibleTotal(boolean excludeHiddenDiscounts) {

        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldGroupDiscounts()) {
            // With grouped discounts the discount is added back onto the line total. For example,
            // total 90 with discount 10 shows 100, or 97 when 3 of it is hidden and excluded.
            double discountToAdd = excludeHiddenDiscounts ? getVisibleDiscountAmount()
                    : getDiscountAmount();

            return Money.roundToCents(total + discountToAdd);
        } else {
            return total;
        }
    }

    public boolean isActiveSale() {
        if (isRefund() || isGiftCard()) return false;

        DBProductAttributesMap matrixCombination = getMatrixCombination();
        // A matrix combination's sale flag takes precedence over the product's own flag.
        if (matrixCombination != null) {
            return matrixCombination.isActiveSale();
        }

        DBProductService productService = getProductService();
        return productService != null && productService.isActiveSale();
    }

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

        // Prepaid accounts never show gift card details. The code is shown only for gift-card
        // items, while the name and email are shown for any attached gift card.
        if (isGiftCardItem && !prepaidAccount) {
            String giftCardCode = getGiftCardCode();
            boolean showGiftCardCode = !TextUtils.isEmpty(giftCardCode) && (receiptMode || isCompanySlip || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemGiftCardCode));

            DBCompany company = DBCompany.currentCompany();
            boolean companyGiftCardSlip = company != null && company.getGiftCardProvider().isDigitalCardSupported() && isCompanySlip;

            if (showGiftCardCode) {
                // The code is masked except on merchant-copy prints, in pure display mode, or on a
                // company slip when the provider supports digital cards.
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
                // The leading newline leaves a blank line before the authorization code.
                parts.add(String.format("\n%s: %s", LocalizationManager.getString(R.string.valutec_subpage_transaction_code), valutecAuthCode.toString()));
            }

            // The not-processed notice appears in receipt mode only, never in pure display mode.
            if (receiptMode && !displayMode && !giftCard.isProcessed()) {
                parts.add(LocalizationManager.getString(R.string.gift_card_not_processed));
            }
        }

        return ListHelper.join(parts, "\n");
    }

    public String getMembershipDescription(ReceiptSettings receiptSettings) {
        DBProductService productService = getProductService();
        ArrayList<String> parts = new ArrayList<>();

        if (productService != null && productService.isMembership()) {
            // The membership id is only shown when non-empty, while the term is always listed for
            // membership products.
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

    public String getDiscountDescription(boolean excludeHiddenDiscounts) {

        DBCompany company = DBCompany.currentCompany();
        // A discount line is only shown when discounts are not grouped, since grouping folds them
        // into getVisibleTotal instead.
        boolean showDiscountsDescription = company != null && !company.shouldGroupDiscounts();

        if (!showDiscountsDescription) {
            return "";
        }

        // The service discount is left out, and a zero result produces an empty string.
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

}
