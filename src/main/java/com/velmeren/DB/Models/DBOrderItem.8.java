package com.velmeren.DB.Models;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBOrderItem", id = "_id")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {
    @Column public Double cost;
    @Column public String name;
    @Column public String categoryName = "";
    @Column public Integer productId;
    @Column public String sku;
    @Column public Integer menuId;
    @Column public double tax;
    @Column public double additionalTaxesValue;
    @Column public String additionalTaxes;
    @Column public double quantity = 0; // negative value means refund
    @Column public double maxReturnQuantity = 0; // maximum allowed return quantity
    @Column public double price;
    @Column public double total;
    @Column public boolean isMembership;
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public double discount;
    @Column public boolean isMeal;
    @Column public Integer mealGroupNumber;
    @Column public Integer customerGroupNumber;
    @Column public Integer kitProductItemId;
    @Column public Integer kitGroupNumber;
    @Column public Date itemPutOnHoldDate;
    @Column public Date orderLastPutOnHoldDate;
    @Column public String externalTransactionData;

    private HashMap<String, String> mAmountByTaxMap;

    private List<DBOrderItemMenuModifier> mMenuModifiers;

    private Double mMenuModifiersCost;

    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> mMenuModifiersItemsCache;

    private Boolean mRequiresModifiersCache;

    private void restoreAdditionalTaxesAmount(){
        double additionalTaxesAmount = 0;
        HashMap<String, String> amountByTaxMap = getAmountByTaxMap();

        // An empty map gives 0. Entries that cannot be parsed are skipped rather than aborting the
        // sum. For example, "0.125" and "0.3" sum to 0.425 at 4 decimals.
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
    // #region Removing

    /**
     * This how we prepare order item for resume
     */
    public void resume() {
        // Additional taxes are rebuilt from the stored per-tax map before the sale discount is
        // created and the change is announced.
        restoreAdditionalTaxesAmount();

        DBDiscount.createSaleDiscount(this);
        onItemChanged();
    }

    @Override
    public boolean deleteWithRelations() {
        DBMembershipActivation membershipFee = getMembershipActivation();
        if (membershipFee != null) {
            membershipFee.deleteWithRelations();
        }

        // Child records are deleted before the item itself.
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
    // #endregion

    /**
     * Void Item. The item will be marked as deleted, its reserved discounts removed and the total recalculated
     */
    public void voidItem() {
        // Voiding an already deleted item does nothing, so calling it twice neither recalculates
        // nor saves again.
        if (isDeleted) {
            return;
        }

        markAsDeleted();
        removeReservedDiscounts();

        // Automated discounts are switched off before the total is recalculated and saved.
        setDisableAutomatedDiscounts(true);

        recalculateTotal(true);
        saveWithRelations();
    }

    /**
     * We need to change isDeleted field from false to true for dbOrder item and all relations
     */
    @Override
    public void markAsDeleted() {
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

    public DBOrderItem createRefundOrderItem(DBOrder refundOrder) {
        if (!this.isRefundable()) {
            return null;
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        DBOrder referenceOrder = this.getOrder();
        boolean hasSourceCompanyInfo = referenceOrder != null && referenceOrder.isFromCurrentCompany();
        // When the source order belongs to this company, the item's own product is reused.
        // Otherwise the product is looked up again by productId and sku, and that lookup may find
        // nothing.
        DBProductService matchingProductService = hasSourceCompanyInfo ? this.getProductService() : DBProductService.matchProductService(this.productId, this.sku);

        boolean isMembershipItem = matchingProductService != null && matchingProductService.isMembership();
        boolean supportsGiftCardRefundPolicy = currentCompany != null && currentCompany.getGiftCardProvider().isRefundSupported();

        // Membership items never produce a refund line. Gift card items do so only when the
        // company's gift card provider supports refunds, or when the item is a prepaid account.
        // Null means nothing is refunded.
        if (isMembershipItem || !supportsGiftCardRefundPolicy && this.isGiftCard() && !this.isPrepaidAccount()) {
            return null;
        }

        DBOrderItem refundItem = new DBOrderItem(refundOrder);

        // The refund is tax exempt when the original was, and also when the original carries no
        // tax information at all.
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

            // A linked gift card is reversed through a refund card. When only a code is known, a
            // new card is built with a negative amount and marked as validated.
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
            matchingProductService.matrixAttributes = DBProductAttributes.getProductMatrix(matchingProductService.id);
            refundItem.setContainsAttributeCombination(true);
        }

        if (matchingProductService != null && matchingProductService.isMatrix) {
            List<DBProductService.SearchItem> productServiceDBList = DBProductService.searchProductsWithCombinations("sku = ?", new String[] { this.sku });
            // The sku is copied only when a product with that combination sku still exists with an
            // id.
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
        refundItem.setTotal(-this.total);
        // Refund quantity is negative, which marks a refund. For example, 5 sold with 2 already
        // refunded gives 2 - 5 = -3, and maxReturnQuantity is capped to the same value.
        refundItem.quantity = Money.roundDecimalQuantity(this.getRefundedQuantity() - this.quantity);
        refundItem.customerId = this.customerId;
        refundItem.customerMobileId = this.customerMobileId;
        refundItem.customerGroupNumber = this.customerGroupNumber;
        refundItem.maxReturnQuantity = refundItem.quantity;

        // Restaurant refunds always get a customer group, and 0 is used when the original had
        // none.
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

        // Attribute and modifier costs are taken out of the unit price because modifiers are
        // copied separately above. For example, 12.50 - 1.00 - 2.25 gives a refund price of 9.25.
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
        // Categories are compared by their id as a string.
        return categories != null &&
                this.getCategory() != null &&
                categories.contains(this.getCategory().id.toString());
    }

    public String formatQuantity() {
        return formatQuantity(quantity, getUnits());
    }

    public static String formatQuantity(double quantity, DBProductService.UnitsOfMeasure units) {
        if (units == null || units == DBProductService.UnitsOfMeasure.EA) {
            // Items counted by each, and items with no units, show the quantity truncated to an
            // int. For example, 2.7 shows as "2".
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

    public String getDisplayPrice(boolean hideHiddenDiscounts) {
        String unitsString = this.getDisplayUnits();


        double itemPrice = getPrice();
        // Quantity 0 skips the division and shows the plain price. For example, subtotal 30.00
        // with 3.00 hidden discount and quantity 3 shows @9.00.
        if (hideHiddenDiscounts && this.quantity != 0) {
            double totalPrice = getSubTotal() - getHiddenDiscountAmount();
            itemPrice = Money.roundToCents(totalPrice / this.quantity);
        }


        return String.format("@%s%s",
                Money.formatCurrency(itemPrice),
                TextUtils.isEmpty(unitsString) ? "" : "/" + unitsString);
    }

    /**
     * dbOrder item can only be added to the kitchen orders once (if at all)
     * set to true when it is added to the kitchen orders
     */
    private Boolean mIsSentToKitchen;

    public void setSentToKitchen(boolean value) {
        this.mIsSentToKitchen = value;
    }

    /**
     * The sent state is read from the database once and then cached. The setter overrides the
     * cached value.
     */
    public boolean isSentToKitchen() {
        if (mIsSentToKitchen != null) {
            return mIsSentToKitchen;
        }

        mIsSentToKitchen = DBSentToKitchen.isItemSentToKitchen(this);
        return mIsSentToKitchen;
    }

    public boolean isPrintableToKitchen(Printer printer) {
        // An unsaved item without a product is always printable, whatever the printer settings.
        if (!isSaved() && productId == null){
            return true;
        }

        // The OrderBarcode layout prints items even when they are not flagged for the kitchen.
        if ((printer.getKitchenReceiptLayoutOption() != Printer.KitchenReceiptLayoutOption.OrderBarcode) &&
                !shouldBeSentToKitchen()) {
            return false;
        }

        // The category filter applies only when the printer has categories set. An item without a
        // category fails the filter.
        if (printer.getCategories() != null && !belongsToCategoryList(printer.getCategories())) {
            return false;
        }

        return true;
    }

    public boolean hasPrintableModifiers(Collection<String> tags) {
        List<DBOrderItemMenuModifier> DBOrderItemMenuModifiers = getMenuModifiers();
        if (DBOrderItemMenuModifiers == null || DBOrderItemMenuModifiers.isEmpty()) {
            return false;
        }

        for (DBOrderItemMenuModifier DBOrderItemMenuModifier: DBOrderItemMenuModifiers) {
            // Deleted modifiers never make an item printable.
            if (!DBOrderItemMenuModifier.isDeleted && DBOrderItemMenuModifier.isPrintableByTags(tags)) {
                return true;
            }
        }

        return false;
    }

    public boolean isPrintableByTags(Collection<String> tags) {
        // Null or empty tags never match.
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

    public boolean isPrintableOnStarterReceipt() {
        DBProductService product = this.getProductService();
        return (product != null && (product.sku.equals("green_fee") || product.sku.equals("cart_fee")));
    }

    public String getMenuModifiersAsString() {
        return JsonParser.toJson(getMenuModifiers());
    }

    /**
     * Returns currently attached DBMenuModifiers
     * @return DBMenuModifiers
     */
    public List<DBOrderItemMenuModifier> getMenuModifiers() {
        // Loaded lazily and kept until reloadModifiers. Modifiers match on the item mobile id, and
        // also on the server id once one exists. A null query result becomes an empty list.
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
        // Cost and derived caches are kept in step with the list. Assigning mMenuModifiers
        // directly would leave them stale.
        mMenuModifiersCost = calculateMenuModifiersCost();
        resetModifierCaches();
    }

    public Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getMenuModifiersItems() {
        // Cleared by resetModifierCaches. Deleted modifiers are excluded.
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

        // Modifiers whose set items are equal are grouped under one list.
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

    public void setMenuModifiersItems(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> menuModifiersItems) {
        List<DBOrderItemMenuModifier> currentMenuModifiers = getMenuModifiers();

        // Every existing modifier is marked deleted first. Only modifiers present in the map are
        // revived below, so one left out of the map stays in the list as deleted rather than being
        // removed.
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

                // A new modifier is appended to the same list that is searched. A second map entry
                // with the same modifier and set ids updates that record instead of creating
                // another.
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
                // The modifier price is computed from this item's current price, so the item price
                // has to be set before this method runs for percentage-style modifiers to come out
                // right.
                orderItemMenuModifier.price = modifierItem.getPrice(getPrice());
                orderItemMenuModifier.modifierOptionValue = modifierItem.modifierOptionValue;

                orderItemMenuModifier.pizzaSide = modifierItem.pizzaSide;

                orderItemMenuModifier.isDeleted = false;
                orderItemMenuModifier.markAsUpdated();
            }
        }

        // The list still holds the deleted modifiers. Passing it back refreshes the modifier cost
        // and clears the derived caches.
        setMenuModifiers(currentMenuModifiers);
    }

    @Override
    protected void onPermanentIdAssigned(Integer originalMobileId) {
        super.onPermanentIdAssigned(originalMobileId);

        // Activations are matched by mobile id and only while they have no server item id yet.
        List<DBMembershipActivation> activations = new Select()
                .from(DBMembershipActivation.class)
                .where("orderItemMobileId = ?", mobileId)
                .and("orderItemId IS NULL")
                .execute();

        // Each related record is relinked to the value received as originalMobileId and saved on
        // its own.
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

    public void reloadModifiers() {
        // The next getMenuModifiers call reloads from the database.
        resetModifierCaches();
        mMenuModifiers = null;
    }

    public void resetModifierCaches() {
        mRequiresModifiersCache = null;
        mMenuModifiersItemsCache = null;
    }

    public boolean isPayableByLoyalty() {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (loyaltyProgram == null) {
            return false;
        }

        // Under Synergy and Thanx programs, gift card items cannot be paid with loyalty. Any other
        // program allows all items, and having no program allows none.
        if (loyaltyProgram.getProvider() == DBLoyaltyProgram.Provider.Synergy || loyaltyProgram.getProvider() == DBLoyaltyProgram.Provider.Thanx) {
            return !isGiftCard();
        }

        return true;
    }
}
