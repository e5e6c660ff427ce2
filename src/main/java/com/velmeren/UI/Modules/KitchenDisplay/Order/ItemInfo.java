/*
 * ItemInfo holds one line of a kitchen order for display, built from a kitchen order item, from a
 * regular order item, or by copying another ItemInfo; a private constructor makes the special
 * summary entry. The DBOrderItem path works out whether the item may be grouped, with stricter
 * rules when building for a receipt. The equals overloads decide whether two lines match: by item
 * id when not grouping, or by SKU, description and the groupable flag on both sides when grouping.
 * Fields are plain state, changed only through the setters shown.
 */
package com.velmeren.UI.Modules.KitchenDisplay.Order;

import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.isskit.Helpers.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemInfo implements Serializable {
    /**
     * itemType value that marks the summary entry; ordinary items use 0.
     */
    public static final int SUMMARY_SECTION = 100;

    private String mProductName;
    private Double mQuantity;
    private String mDescription;
    private String mItemId;
    private String mSku;
    private boolean mCanBeGrouped;
    private final String mKitGroupName;
    private final Integer mKitGroupNumber;

    private boolean mIsDeleted;
    private Long mCreatedOn;
    private Integer mProductColor;
    private Integer mCategoryColor;
    private Integer mCategoryId;
    private Integer mCategoryDisplayOrder;
    public int itemType = 0;
    public boolean isCompleted;

    /**
     * Set only by createSummarySection or copied by the copy constructor, so it stays null for
     * ordinary items.
     */
    private String mSummaryText;

    /**
     * Takes the groupable flag and kit group name as stored on the kitchen item; orderItemMobileId
     * must be non-null because toString is called on it.
     */
    public ItemInfo(DBKitchenOrderItem orderItem) {
        mProductName = orderItem.itemName;
        mQuantity = orderItem.getQuantity();
        mDescription = orderItem.itemDescription;
        mItemId = orderItem.orderItemMobileId.toString();
        mIsDeleted = orderItem.isDeleted;
        mCreatedOn = orderItem.getCreatedOn();
        mSku = orderItem.itemSku;
        mCanBeGrouped = orderItem.canBeGrouped;
        mProductColor = orderItem.productColor;
        mCategoryColor = orderItem.categoryColor;
        mCategoryId = orderItem.categoryId;
        mCategoryDisplayOrder = orderItem.categoryDisplayOrder;
        itemType = 0;
        mKitGroupNumber = orderItem.kitGroupNumber;
        mKitGroupName = orderItem.kitGroupName;
        isCompleted = orderItem.isCompleted;
    }

    public ItemInfo(DBOrderItem orderItem) {
        this(orderItem, false);
    }

    public ItemInfo(DBOrderItem orderItem, boolean isForReceipt) {
        DBProductService productService = orderItem.getProductService();

        mProductName = orderItem.getKitchenName();
        mQuantity = orderItem.quantity;
        mDescription = orderItem.getOrderItemDescriptionForReceiptSettings(ReceiptSettings.kitchenPrintSettings());
        mItemId = orderItem.mobileId.toString();
        mIsDeleted = orderItem.isDeleted;
        // createdOn must be non-null here, unlike the kitchen path where a null time is allowed.
        mCreatedOn = orderItem.createdOn.getTime();
        mSku = orderItem.sku;
        itemType = 0;
        mKitGroupNumber = orderItem.kitGroupNumber;
        // This source gives no kit group name, so it is set to the empty string.
        mKitGroupName = "";
        // An item counts as completed once it has a processing end date.
        isCompleted = orderItem.processingEndDate != null;

        // Groupable only with a product service that is neither miscellaneous nor measurable, and
        // only when neither the product nor the order item belongs to a kit.
        mCanBeGrouped = productService != null
            && !productService.isMiscellaneous()
            && !productService.isMeasurable()
            && productService.kitProductItem == null
            && orderItem.kitProductItemId == null;

        // Because the first term is false whenever productService is null, the && short-circuits,
        // so productService.canBeGrouped() is only reached with a non-null service.
        if (isForReceipt) {
            mCanBeGrouped = mCanBeGrouped
                    && productService.canBeGrouped()
                    && orderItem.predefinedSubtotal == null
                    && orderItem.mealGroupNumber == null
                    && !orderItem.isAstroReward();
        }
    }

    /**
     * The summary entry has no creation time, so getCreatedOn fills in the current time on first
     * read, and mIsDeleted stays false.
     */
    private ItemInfo(int type, String productName, int quantity) {
        itemType = type;
        mProductName = productName;
        mQuantity = (double)quantity;
        mDescription = "";
        mItemId = "summary_section";
        mSku = "";
        mCanBeGrouped = false;
        mKitGroupNumber = null;
        mKitGroupName = "";
    }

    /**
     * Copies through the getters, so a null quantity, category id or display order becomes 0 in
     * the copy; reading getCreatedOn also stamps the current time onto the source if it had none.
     */
    public ItemInfo(ItemInfo data) {
        mProductName = data.getProductName();
        mQuantity = data.getQuantity();
        mDescription = data.getDescription();
        mItemId = data.getItemId();
        mIsDeleted = data.isDeleted();
        mCreatedOn = data.getCreatedOn();
        mSku = data.getSKU();
        mCanBeGrouped = data.canBeGrouped();
        mProductColor = data.getProductColor();
        mCategoryColor = data.getCategoryColor();
        mCategoryId = data.getCategoryId();
        mCategoryDisplayOrder = data.getCategoryDisplayOrder();
        itemType = data.getType();
        mKitGroupNumber = data.getKitGroupNumber();
        mKitGroupName = data.getKitGroupName();
        isCompleted = data.isCompleted;
        mSummaryText = data.mSummaryText;
    }

    /**
     * Keys are sorted case-insensitively and each becomes a line "count X KEY"; for example
     * {"fries":2, "Burger":1} gives "1 X BURGER" then "2 X FRIES". An empty map gives an empty
     * string.
     */
    public static ItemInfo createSummarySection(Map<String, Integer> summary) {
        ItemInfo summarySection = new ItemInfo(SUMMARY_SECTION, "SUMMARY", 0);

        List<String> keys = new ArrayList<>(summary.keySet());
        keys.sort(String::compareToIgnoreCase);

        StringBuilder b = new StringBuilder();
        for (String key : keys) {
            // The newline goes before every line but the first, so the text has no trailing
            // newline.
            if (b.length() > 0) {
                b.append("\n");
            }
            b.append(summary.get(key)).append(" X ").append(key.toUpperCase());
        }

        summarySection.mSummaryText = b.toString();

        return summarySection;
    }

    public String getSummaryText() {
        return mSummaryText;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        mIsDeleted = isDeleted;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public Double getQuantity() {
        // A null quantity is reported as 0.
        return mQuantity == null ? 0 : mQuantity;
    }

    public void setQuantity(double quantity) {
        mQuantity = quantity;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public String getSKU() {
        return mSku;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getItemId() {
        return mItemId;
    }

    public Long getCreatedOn() {
        // The current time is assigned on the first read and kept, so later reads return the same
        // value.
        if (mCreatedOn == null) {
            mCreatedOn = DateUtil.sqlNow().getTime();
        }

        return mCreatedOn;
    }

    public void setCreatedOn(Long mTime) {
        this.mCreatedOn = mTime;
    }

    public boolean canBeGrouped() {
        return mCanBeGrouped;
    }

    public Integer getKitGroupNumber() {
        return mKitGroupNumber;
    }

    public String getKitGroupName() {
        return mKitGroupName;
    }

    public int getType() {
        return itemType;
    }

    public void setType(int type) {
        itemType = type;
    }

    public Integer getProductColor() {
        return mProductColor;
    }

    public Integer getCategoryColor() {
        return mCategoryColor;
    }

    //A NULL categoryId (an uncategorized item) is returned as 0.
    public Integer getCategoryId() {
        return mCategoryId == null ? 0 : mCategoryId;
    }

    //Just as categoryId, a NULL categoryDisplayOrder is returned as 0
    public Integer getCategoryDisplayOrder() {
        return mCategoryDisplayOrder == null ? 0 : mCategoryDisplayOrder;
    }

    /**
     * Same as the three-argument form with groupOnlyBySku false, so descriptions must also match
     * when grouping.
     */
    public boolean equals(Object ob, boolean withOptGroups) {
        return this.equals(ob, withOptGroups, false);
    }

    /**
     * ItemInfo and DBKitchenOrderItem are compared through their fields; any other object falls
     * back to Object.equals, which is an identity check.
     */
    public boolean equals(Object ob, boolean withOptGroups, boolean groupOnlyBySku) {
        if (ob == null) {
            return false;
        }

        if (ob instanceof ItemInfo) {
            ItemInfo itemInfo = (ItemInfo) ob;

            return equals(withOptGroups, groupOnlyBySku, itemInfo.getItemId(), itemInfo.getSKU(), itemInfo.getDescription(), itemInfo.canBeGrouped());
        }

        if (ob instanceof DBKitchenOrderItem) {
            DBKitchenOrderItem itemInfo = (DBKitchenOrderItem) ob;

            return equals(withOptGroups, groupOnlyBySku, itemInfo.orderItemMobileId.toString(), itemInfo.itemSku, itemInfo.itemDescription, itemInfo.canBeGrouped);
        }

        return super.equals(ob);
    }

    /**
     * Without grouping, only the item ids must match. With grouping, this SKU must be non-null and
     * equal to the other one, the descriptions must be equal unless groupOnlyBySku is set, and
     * both sides must be groupable. For example, SKU "A1" on both sides with descriptions "no
     * onion" and "" gives false, but true when groupOnlyBySku is set.
     */
    public boolean equals(boolean withOptGroups, boolean groupOnlyBySku, String itemId, String sku, String description, boolean canBeGrouped) {
        return (!withOptGroups && getItemId().equals(itemId))
                || (withOptGroups && getSKU() != null && getSKU().equals(sku) &&
                (groupOnlyBySku || getDescription().equals(description))
                && canBeGrouped() && canBeGrouped);
    }
}
