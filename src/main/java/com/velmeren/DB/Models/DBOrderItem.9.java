package com.velmeren.DB.Models;

import android.content.Intent;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Table(id = "_id", name = "DBOrderItem")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {

    @Column
    public double quantity = 0;
    @Column
    public String name;
    @Column
    public double total;
    @Column
    public boolean isDiscountsAutomationDisabled = false;
    @Column
    public boolean isTaxesDisabled = false;
    @Column
    public int itemSource = ItemSource.Register.getValue();
    @Column
    public String additionalTaxes;
    @Column
    public double discount;
    @Column
    public String sku;
    @Column
    public boolean isService;
    @Column
    public boolean isMembership;
    @Column
    public Boolean sendToKitchen; // Nullable boolean
    @Column
    public Date processingEndDate;
    @Column
    public String customAttributes;

    @Column
    public Integer kitProductItemId;
    
    private List<DBOrderItemMenuModifier> mMenuModifiers;

    public int itemType = 0;

    private OrderItemCustomAttributes mParsedCustomAttributes;

    public boolean isLoyaltyEligible() {
        DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
        if (program == null || isGiftCard()) {
            return false;
        }

        // Outside the built-in provider, every item except gift cards counts. The product settings
        // below apply only to the built-in program.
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

        // A zero quantity is never eligible.
        return isQuantityEligible && isProductServiceEligible;
    }

    public Double getCostWithIngredients() {
        DBProductAttributesMap matrixCombination = getMatrixCombination();
        // A matrix combination's cost wins outright; ingredient costs are not added to it.
        if (matrixCombination != null) {
            return matrixCombination.cost;
        }

        DBProductService productService = getProductService();
        if (productService == null) {
            return 0.0;
        }

        double cost = productService.cost != null ? productService.cost : 0.0;

        // Ingredient costs from menu modifiers are added only when the product is set to use them,
        // and deleted modifiers are skipped.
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
        // Only an explicit false hides the kitchen part; a null sendToKitchen is treated like
        // true. The flag after :c: tells whether processing has ended.
        if(!Boolean.FALSE.equals(this.sendToKitchen)){
            fromKitchen = String.format(":c:%s", processingEndDate != null);
        }

        return String.format("%s:%s:p:%s:q:%s:t:%s:taxOn:%s:tax:%s:autoDiscOn:%s:disc:%s", super.toString(), this.name, this.getPrice(), this.quantity, this.total, !this.isTaxesDisabled, this.additionalTaxes, !this.isDiscountsAutomationDisabled, this.discount) + fromKitchen;
    }

    private int getCharLimit(int charLimit, int spaceSymbols) {
        String totalString = Money.formatCurrency(getVisibleTotal());
        return charLimit - totalString.length() - formatQuantity().length() - spaceSymbols;
    }

    public String toString(int maxLength) {
        String totalString = Money.formatCurrency(getVisibleTotal());
        // 0 means no width limit. The name is neither cut nor padded, and the total is printed
        // unformatted.
        if (maxLength == 0) {
            return String.format("%s x %s %s ", formatQuantity(), this.name, this.total);
        }

        String formattedItemName = this.name;
        boolean smallCaption = false;
        // The name gets the width left after the quantity, the formatted total and four separator
        // columns. With maxLength 32, a one-character quantity and a six-character total, the name
        // gets 32 - 1 - 6 - 4 = 21 columns.
        int charLimit = getCharLimit(maxLength, 4);
        // Under three columns, the " x " separator shrinks to a single space, which frees two more
        // columns for the name.
        if (charLimit < 3) {
            charLimit = getCharLimit(maxLength, 2);
            smallCaption = true;
        }

        // A longer name is cut to one character less than the limit and then padded back, which
        // leaves a blank before the total. The cut never goes below one character.
        if (!TextUtils.isEmpty(formattedItemName) && formattedItemName.length() > charLimit) {
            formattedItemName = formattedItemName.substring(0, charLimit > 1 ? charLimit - 1 : 1);
        }

        // Pads to exactly charLimit so totals line up across items. A limit of zero or less adds
        // no padding.
        while (formattedItemName.length() < charLimit) {
            formattedItemName += " ";
        }

        // Expects a non-null name. An empty name only has a first character here if padding ran.
        formattedItemName = Character.toUpperCase(formattedItemName.charAt(0)) + formattedItemName.substring(1);

        String multiply = smallCaption ? " " : " x ";

        return String.format("%s%s%s %s ", formatQuantity(), multiply, formattedItemName, totalString);
    }

    public boolean isEligibleForAutoSave() {
        DBProductService productService = getProductService();
        if(productService == null){
            return false;
        }
        // Membership, system-source, miscellaneous and blank-SKU items are never auto-saved, nor
        // are SKUs 000, 001 and 002.
        return !this.isMembership && !this.getItemSource().isSystem() && !productService.isMiscellaneous()
                && !(this.sku == null || this.sku.length() == 0) && !this.sku.equals("000") && !this.sku.equals("001") && !this.sku.equals("002");
    }

    public boolean isEligibleForTips() {
        // Prepaid packages take tips only when redeemed.
        if (isGiftCard() || isRefund() || (isPrepaidPackage() && !isPrepaidPackageRedemption())) return false;
        DBProductService productService = getProductService();

        if(productService == null){
            return false;
        }

        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();

        // When tips are customized per item for this kind (service or product), the product's own
        // flag decides. Otherwise the global setting for that kind does.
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
            // Only ever sets the flag; a waiver that is no longer complete does not clear it.
            getCustomAttributes().waiverSigned = true;
        }
    }

    public boolean isProduct() {
        // Kit components, services, gift cards, memberships and system-source items are not
        // products.
        return !this.isService && !isGiftCard() && !this.isMembership && this.kitProductItemId == null && !getItemSource().isSystem();
    }

    public boolean isSalesPersonRequired(DBCompany company) {
        if (company == null || !company.isSalesPersonRequired) {
            return false;
        }

        // A requirement kind matching none of the three cases below means no sales person is
        // required.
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

        String matchValue = company.getAstroConfiguration().getMatchingFieldValue(getMatchingSku(), getMatchingProductCode());
        // An empty match value means the item is not an Astro product.
        return !TextUtils.isEmpty(matchValue) && DBCompany.AstroConfiguration.isAstroProduct(matchValue);
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        // Runs before the base map is built, so edits made through the parsed attributes object
        // are already written back to the customAttributes column by then.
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

        // Menu modifiers, discounts, void reports and signed waivers are always present, as empty
        // lists when there are none. Gift card, membership activation, kitchen info and refund
        // details are left out when absent.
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
            // super.clone() is shallow. The parsed attributes and each menu modifier are copied so
            // that editing the clone leaves this item untouched. The caches are reset last, after
            // the copied list is in place. Returns null if cloning is refused.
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
        // Without the flag, the clone keeps the source's identifiers.
        if (clone != null && generateIdentifiers) {
            clone.generateIdentifiers();
        }
        return clone;
    }

    public void performItemSplit(double qtyForCurrentItem, double qtyForNewItem) {
        DBOrder order = getOrder();
        // Without an order, nothing is changed.
        if (order == null) {
            return;
        }
        try {
            // This item is saved with its new quantity before the duplicate is made. A failure in
            // a later step therefore leaves that change stored, and the error is only shown in a
            // dialog. The two quantities are not checked to add up to the original.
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

    /**
     * The numbers are stored in the itemSource column, so existing sources must keep their number.
     */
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
            // Unknown values read as Register.
            return Register;
        }

        public boolean isSystem() {
            return isSystem(null);
        }

        /**
         * Lets a caller treat one source as non-system. LateCheckoutFee and PetHealthOffer are
         * never system sources.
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

    /**
     * The SerializedName keys are what is stored in the customAttributes JSON. Changing one stops
     * already stored values from being read into that field.
     */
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

        public static OrderItemCustomAttributes fromJson(String json) {
            // Null or empty JSON gives a fresh instance rather than null.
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
                OrderItemCustomAttributes clone = (OrderItemCustomAttributes) super.clone();

                // Only the tee sheet customer list is copied deeply. The other lists and maps are
                // shared between the clone and the original.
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
         * Integer.MIN_VALUE marks a missing or non-numeric value, so a stored value equal to it
         * also reads as absent.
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

        public static ItemQrCodeInfo fromJson(String json) {
            ItemQrCodeInfo infoObject = null;
            // Never returns null. Empty input, or a parse failure (which is logged), gives an
            // empty object.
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

    public static class RestaurantOrderItem {

        public static final int ITEM = 0;
        public static final int SECTION = 1;
        public static final int DISCOUNT = 2;
        public static final int SHARED_GROUP_NUMBER = 0;

        public int itemType = 0;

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

        /**
         * groupNumber stays 0, the shared group.
         */
        public RestaurantOrderItem(Object obj, int type) {
            itemType = type;
            this.item = obj;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            if (this.name != null) {
                return this.name;
            }
            // Any type other than ITEM is read as a customer section, so its item must be a
            // DBCustomer unless a name has been set.
            if (itemType == ITEM) {
                return ((DBOrderItem) item).name;
            } else {
                DBCustomer customer = (DBCustomer) item;
                if (!DBCustomer.isValidCustomer(customer)) {
                    // In a full-service restaurant, a section without a valid customer gets the
                    // shared label for group 0 and the numbered guest label otherwise. Other
                    // business types use the placeholder. Locale.US keeps the number in ASCII
                    // digits.
                    return DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant ?
                            groupNumber == 0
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
            // Sections are identified by group number, other entries by their wrapped object's
            // hash code, which must then be non-null. equals compares only these values.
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

    /**
     * Ids are stored in Settings under STOCK_QUANTITY_ALERT_MODE, so they must stay stable.
     */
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

        public boolean isEnabled() {
            // Reads the stored mode, not this constant.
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

        /**
         * Null or unknown ids fall back to DISABLED.
         */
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
            // Only a true old flag changes anything, and the flag is not cleared, so each call
            // sets ALL again while it stays true.
            boolean oldQOHSetting = Settings.getBool("ENABLE_STOCK_QUANTITY_ALERT", false);
            if (oldQOHSetting) {
                StockQuantityAlertMode.setMode(StockQuantityAlertMode.ALL);
            }
        }
    }
}
