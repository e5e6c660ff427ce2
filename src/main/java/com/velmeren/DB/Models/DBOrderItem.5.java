package com.velmeren.DB.Models;
import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;

@Table(name = "DBOrderItem", id = "_id")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {
    @Column public String sku;
    @Column public String name;

    @Column public boolean isService;
    @Column public boolean isMembership;

    @Column public Integer kitGroupNumber;
    @Column public Integer adId;
    @Column public Integer shippingOptionId;
    @Column public String externalTransactionData;
    @Column public Integer orderPackageItemId;
    @Column public Double redemptionQuantity;
    @Column public Long returnItemMobileId;

    @Column public Boolean sendToKitchen;

    @Column public double quantity = 0;

    public DBOrderItem mReturnItem;
    private DBOrderPackageItem mOrderPackageItem;
    private Double mRebateAmount;
    private boolean isOrderPackageItemProcessed = false;

    public String getMatchingProductCode() {
        // In vendor mode the purchasing sku stands in for the product code.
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

    public void setTareWeight(Double tare) {
        // Refund lines never keep a tare weight.
        if (isRefund()) {
            tare = null;
        }
        getCustomAttributes().tare = tare;
    }

    public DBProductService.UnitsOfMeasure getUnits() {
        Integer units = getCustomAttributes().units;
        // Lines without stored units are treated as each (EA).
        return units != null ? DBProductService.UnitsOfMeasure.fromInteger(units) : DBProductService.UnitsOfMeasure.EA;
    }

    public String getDisplayUnits() { return getUnits().getDisplayValue(); }

    private void setDisplayUnits(Integer units) {
        getCustomAttributes().units = units;
        // The current scale precision is stored together with the units.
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

    public void setPrepaidPackage(boolean isPrepaidPackage) {
        getCustomAttributes().isPrepaidPackage = isPrepaidPackage;
        // A prepaid package forces shipping to None, but only when a shipping option was already
        // set.
        if (isPrepaidPackage && shippingOptionId != null) {
            shippingOptionId = Shipping.Type.None.id;
        }
    }

    public boolean isPrepaidPackageRedemption() {
        // A redemption needs both the prepaid flag and a package item id.
        return isPrepaidPackage() && orderPackageItemId != null;
    }

    public DBOrderPackageItem getOrderPackageItem() {
        if (isPrepaidPackageRedemption()) {
            // The package item is loaded once and cached only while this line is a redemption.
            // Otherwise the cache is cleared so an old item is never returned.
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

    public String getGiftCardCode() {
        DBGiftCard device = getGiftCard();
        // The linked gift card's code takes precedence over the code stored in attributes.
        return device != null ? device.giftCardCode : getCustomAttributes().giftCardCode;
    }

    public double getRebateAmount() {
        // The rebate is computed lazily, and 0 is returned if recalculation leaves it unset.
        if (mRebateAmount == null) {
            recalculateRebateAmount();
        }
        return mRebateAmount != null ? mRebateAmount : 0d;
    }

    public void setAstroPreparedOffers(String externalId, Integer quantity) {
        Map<String, Integer> preparedOffers = getCustomAttributes().astroPreparedOffers;
        if (preparedOffers == null) {
            preparedOffers = new HashMap<>();
        }

        preparedOffers.put(externalId, quantity);

        // The map is written back so that a map created above is stored on the first call.
        getCustomAttributes().astroPreparedOffers = preparedOffers;
    }

    public int getAstroOffersQuantityForRedeeming(String externalId, Integer quantity) {
        Map<String, Integer> redeemedOffers = getCustomAttributes().astroRedeemedOffers;
        if (redeemedOffers == null || !redeemedOffers.containsKey(externalId)) {
            return quantity;
        }

        Integer redeemedQuantity = redeemedOffers.get(externalId);
        if (redeemedQuantity == null) {
            return quantity;
        }

        // The remaining quantity is floored at zero. For example, 5 with 3 redeemed gives 2, and 3
        // with 5 redeemed gives 0.
        return Math.max(quantity - redeemedQuantity, 0);
    }

    public void updateAstroRedeemedOffers(boolean offerWasRedeemed) {
        // An offer that was not redeemed only discards the prepared quantities and leaves the
        // redeemed counts untouched.
        if (!offerWasRedeemed) {
            getCustomAttributes().astroPreparedOffers = null;
            return;
        }

        Map<String, Integer> preparedOffers = getCustomAttributes().astroPreparedOffers;
        if (preparedOffers == null || preparedOffers.isEmpty()) {
            return;
        }

        Map<String, Integer> result = getCustomAttributes().astroRedeemedOffers;

        // On the first redemption, the prepared map itself becomes the redeemed map.
        if (result == null) {
            getCustomAttributes().astroRedeemedOffers = preparedOffers;
            getCustomAttributes().astroPreparedOffers = null;
            return;
        }

        // For each id already in the redeemed map, the prepared quantity is added to it. For
        // example, redeemed 2 plus prepared 1 stores 3. A zero total leaves the entry as it was.
        for (String externalId : result.keySet()) {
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

    public String getItemIdentifierDescription() {
        String skuDescription = String.format("Sku: %s", sku);

        DBProductService.ReceiptIdentifierType receiptIdentifierType = DBProductService.ReceiptIdentifierType.getType();
        // The SKU identifier type, or a missing product code, falls back to the "Sku:" label.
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

    public boolean isSubscriptionEnabled() {
        DBProductService.SubscriptionOption subscriptionOption = getSubscriptionOption();
        DBProductService productService = getProductService();
        // A subscription needs an option, a product with subscriptions enabled, and a period other
        // than None.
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
        // The return item is looked up by mobileId once and then cached. setReturnItem keeps the
        // id and the cache in step.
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

    public boolean validateQuantityOnHand(boolean is_alert_shown) {
        StockQuantityAlertMode mode = StockQuantityAlertMode.getMode();

        // Negative quantities skip the check entirely.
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
        // This sums every line in the order with the same sku, so split lines of one product are
        // checked together against stock.
        double quantity = ListHelper.sumDouble(matchingItems, item -> item.quantity);
        double stock = getStock();

        // For example, stock 10 with lines of 3 and 4 leaves 3, and with threshold 3 that counts
        // as an issue, because the check is at or below the threshold.
        boolean hasQuantityIssue = (stock - quantity) <= threshold;
        boolean showAlert = is_alert_shown && mode.isPopupSupported();

        if (hasQuantityIssue && showAlert) {
            // Only with permission 1121 does the message show the stock count, truncated to an
            // int.
            String message = DBEmployee.hasPermissionForCurrentUser(1121)
                    ? LocalizationManager.getString(R.string.qoh_alert_message_with_quantity, getDisplayName(), getStock().intValue())
                    : LocalizationManager.getString(R.string.qoh_alert_message, getDisplayName());
            ICAlertDialog.warning(message);
        }

        // This returns false only when the mode supports cart blocking and an issue exists.
        // Alert-only modes never block.
        return !mode.isCartSupported() || !hasQuantityIssue;
    }

    public boolean isDiscountAllowed() {
        // Lines tied to a return item cannot take discounts.
        return getReturnItem() == null;
    }

    public boolean shouldBeSentToKitchen() {
        if (isRefund() ||
                getItemSource().isSystem()) {
            return false;
        }

        // The kitchen flag is taken from the product on first use and then kept. Refunds and
        // system items return false before that point.
        if (sendToKitchen == null) {
            sendToKitchen = getProductService() != null && getProductService().shouldBeSentToKitchen();
        }

        return sendToKitchen;
    }

    public void setShouldBeSentToKitchen(boolean shouldBeSendToKitchen) {
        sendToKitchen = shouldBeSendToKitchen;
    }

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

    public Object getExternalTransactionDataField(String key) {
        // The transaction data is a JSON string nested inside a JSON field, so it is parsed twice.
        // Any parse failure or missing key gives null.
        try {
            JSONObject fieldJson = new JSONObject(externalTransactionData);
            String transactionDataString = fieldJson.getString(WebPaymentTask.NODE_TRANSACTION_DATA);
            JSONObject transactionDataJson = new JSONObject(transactionDataString);
            return transactionDataJson.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public ItemQrCodeInfo getQrCodeInfoOrNull() {
        DBProductService service = getProductService();

        if (service != null && !TextUtils.isEmpty(service.qrCodeSettings)) {
            ItemQrCodeInfo qrCodeInfo = ItemQrCodeInfo.fromJson(service.qrCodeSettings);

            // QR info counts only when it carries a non-empty code.
            if (!TextUtils.isEmpty(qrCodeInfo.code)) {
                return qrCodeInfo;
            }
        }

        return null;
    }

    public String getQrStringIfNeeded() {
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        ItemQrCodeInfo service = getQrCodeInfoOrNull();

        // Returns null when item QR codes are disabled, or when there is no order or no item QR
        // info.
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

            // With no modifiers, the quantity code alone fills the slot that the joined modifier
            // codes fill below, and that slot may be null.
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

            // Quantity values count even for modifiers with no code of their own, because the skip
            // below comes after this sum.
            if (qrCodeInfo.hasQuantityValue()) {
                modifierQuantityValue += qrCodeInfo.getQuantityValue();
            }

            if (!qrCodeInfo.hasCode()) {
                continue;
            }

            modifierQrCodes.add(qrCodeInfo);
        }

        // Sorting comes before the quantity code is inserted, so its position refers to the sorted
        // order.
        DBMenuModifier.ModifierQrCodeInfo.sortItems(modifierQrCodes);
        List<String> elements = ListHelper.map(modifierQrCodes, DBMenuModifier.ModifierQrCodeInfo::getCode);

        if (allowQuantity) {
            // The quantity code is looked up for the item's value plus every selected modifier's
            // value. For example, item 2 and modifiers 1 and 3 look up 6.
            int totalValue = service.getQuantityValue() + modifierQuantityValue;
            Pair<String, Integer> quantityResult = settings.getQuantityCodeWithPositionOrNull(totalValue);

            if (quantityResult != null) {
                String quantityCode = quantityResult.first;
                int position = quantityResult.second;

                // The position is 1-based and counts into the sorted codes. For example, with
                // codes [A, B], position 2 gives [A, Q, B], while position 5 is past the end and
                // the code is appended to give [A, B, Q].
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
}
