/*
 * Builds a kitchen-ticket record for one order item. The constructor that takes a DBOrderItem
 * copies its name, SKU, description, quantity, kit grouping and creation time, and derives
 * translucent product and category colors. It also expands the product and its non-deleted
 * modifiers into DBKitchenProductionItem totals, merged by production item id through
 * addOrUpdateProductionItem. Tags are gathered only when requested, by processTags, which reads
 * them from the product and from matching DBMenuModifier rows.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBKitchenOrderItem", id = BaseColumns._ID)
public class DBKitchenOrderItem extends SyncableEntity {

//region Attributes

    @Column
    public Long orderMobileId;

    @Column
    public Long orderItemMobileId;

    @Column
    public String itemName;

    @Column
    public String itemSku;

    @Column
    public String itemDescription;

    @Column
    public Double quantity = 0.0;

    @Column
    public Date createdOn = DateUtil.sqlNow();

    @Column
    public boolean isCompleted;

    @Column
    public Integer companyId;

    @Column
    public Integer productColor;

    @Column
    public Integer categoryId;

    @Column
    public Integer categoryDisplayOrder;

    @Column
    public boolean canBeGrouped;

    @Column
    public Integer categoryColor;

    @Column
    public Integer kitGroupNumber;

    @Column
    public String kitGroupName;

    @Column
    public String itemTags;

    @Column
    public String modifierTags;

    private List<DBKitchenProductionItem> mProductionItems;

//endregion

//region Construction and initialization

    public DBKitchenOrderItem() {
        super();
    }

    public List<DBKitchenProductionItem> getProductionItems() {
        if (mProductionItems == null) {
            mProductionItems = new ArrayList<>();
        }
        return mProductionItems;
    }

    public Double getQuantity() {
        // A null quantity reads as 0, so callers can do arithmetic without checking for null.
        return quantity == null ? 0 : quantity;
    }

    /**
     * A missing creation time is backfilled with the current time and kept, so repeated calls
     * return the same millisecond value.
     */
    public Long getCreatedOn() {
        if (createdOn == null) {
            createdOn = DateUtil.sqlNow();
        }
        return createdOn.getTime();
    }

//endregion

//region Methods

    public DBKitchenOrderItem(DBOrderItem orderItem, boolean includeTags) {
        this();

        // For restaurants, a non-empty product code replaces the order item name on the kitchen
        // ticket.
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        DBProductService productService = orderItem.getProductService();
        String itemName = orderItem.name;
        if (isRestaurant && productService != null && !TextUtils.isEmpty(productService.productCode)) {
            itemName = productService.productCode;
        }

        // Colors, category and production items are derived only for a live item with a product;
        // otherwise those fields stay null and mProductionItems is left unset.
        if (productService != null && !orderItem.isDeleted) {
            if (productService.buttonColor != null && productService.buttonColor != -1) {
                // Prefix the RGB color with a 0xB3 alpha channel
                String sColor = String.format("#%06X", (0xFFFFFF & productService.buttonColor));
                this.productColor = Color.parseColor(sColor.replace("#","#B3"));
            }

            DBCategory category = productService.getCategory();
            if (category != null) {
                this.categoryId = category.id;
                this.categoryDisplayOrder = category.displayOrder;

                if (category.buttonColor != null && category.buttonColor != -1) {
                    // Same transform as the product color; a value of -1 means no color and is
                    // skipped.
                    String sColor = String.format("#%06X", category.buttonColor & 0xFFFFFF);
                    this.categoryColor = Color.parseColor(sColor.replace("#", "#B3"));
                }
            }

            // Starts a fresh list; entries for the same production item are merged rather than
            // duplicated.
            mProductionItems = new ArrayList<>();

            List<DBProductionItem> productionItems = DBProductionItemProductMap.getProductionItemsForProduct(orderItem.productId);
            for (final DBProductionItem productionItem : productionItems) {
                // Recipe amount scales with the ordered quantity, e.g. 2.0 per product × 3 ordered
                // gives 6.0.
                Double totalQuantity = productionItem.totalQuantity * orderItem.quantity;

                DBKitchenProductionItem addedOrUpdatedPI = addOrUpdateProductionItem(mProductionItems, productionItem, totalQuantity);

                // Only a newly created entry gets stamped with the order ids; a merged entry
                // already received them when it was first added for this same order item.
                if (addedOrUpdatedPI != null) {
                    addedOrUpdatedPI.orderMobileId = orderItem.orderMobileId;
                    addedOrUpdatedPI.orderItemMobileId = orderItem.mobileId;
                }
            }

            for (DBOrderItemMenuModifier itemModifier : orderItem.getMenuModifiers()) {
                // Deleted modifiers contribute no production items.
                if (itemModifier.isDeleted) continue;

                for (DBProductionItem productionItem : DBProductionItemModifierMap.getProductionItemsForModifierId(itemModifier.modifierId)) {
                    Double totalQuantity = productionItem.totalQuantity * itemModifier.quantity;

                    DBKitchenProductionItem addedOrUpdatedPI = addOrUpdateProductionItem(mProductionItems, productionItem, totalQuantity);

                    if (addedOrUpdatedPI != null) {
                        addedOrUpdatedPI.orderMobileId = orderItem.orderMobileId;
                        addedOrUpdatedPI.orderItemMobileId = orderItem.mobileId;
                    }
                }
            }
        }

        // These fields are set for every order item, including deleted ones and ones without a
        // product.
        this.orderMobileId = orderItem.orderMobileId;
        this.orderItemMobileId = orderItem.mobileId;
        this.itemName = itemName;
        this.itemSku = orderItem.sku;
        this.itemDescription = orderItem.getOrderItemDescriptionForReceiptSettings(ReceiptSettings.kitchenPrintSettings());
        this.quantity = orderItem.quantity;
        DBProductService kitProduct = orderItem.getKitProductItem();
        this.kitGroupNumber = orderItem.kitGroupNumber;
        this.kitGroupName = kitProduct != null ? kitProduct.name : null;
        this.createdOn = orderItem.createdOn;
        this.isDeleted = orderItem.isDeleted;

        // Grouping is allowed only for a real product that is neither miscellaneous nor measurable
        // and does not belong to a kit.
        this.canBeGrouped = !(productService == null || productService.isMiscellaneous() || productService.isMeasurable())
                && orderItem.kitGroupNumber == null;

        if (includeTags) {
            processTags(orderItem, productService);
        }
    }

    /**
     * Product tags are copied as they are; modifier tags come from a query over the ids of
     * non-deleted modifiers and are joined with commas, e.g. tags "spicy" and "vegan" give
     * "spicy,vegan".
     */
    private void processTags(DBOrderItem orderItem, DBProductService productService) {
        if (productService != null && !TextUtils.isEmpty(productService.tags)) {
            itemTags = productService.tags;
        }

        List<DBOrderItemMenuModifier> menuModifiers = orderItem.getMenuModifiers();
        StringBuilder menuModifierIds = new StringBuilder();
        for (DBOrderItemMenuModifier menuModifier : menuModifiers) {
            if (menuModifier.isDeleted) continue;

            if (menuModifierIds.length() > 0) {
                menuModifierIds.append(",");
            }
            menuModifierIds.append(menuModifier.modifierId);
        }

        // The comma-separated ids go straight into the IN clause; rows with null or empty tags are
        // filtered out in SQL, so the join adds no empty segments.
        List<DBMenuModifier> modifiers = new Select().from(DBMenuModifier.class)
                .where(String.format("id IN (%s)", menuModifierIds))
                .and("tags IS NOT NULL AND tags != ''")
                .execute();
        StringBuilder modTags = new StringBuilder();
        // A null result leaves modifierTags untouched, as does a result with no rows, since it is
        // assigned only when at least one tag was found.
        if (modifiers == null) return;

        for (DBMenuModifier modifier : modifiers) {
            if (modTags.length() > 0) {
                modTags.append(",");
            }
            modTags.append(modifier.tags);
        }

        if (modTags.length() > 0) {
            modifierTags = modTags.toString();
        }
    }

    /**
     * Creates and appends a new entry with the given quantity, returning it, or adds the quantity
     * to an existing entry with the same id and returns null; e.g. a product needing 1.0 and a
     * modifier needing 0.5 of one item yield a single entry of 1.5.
     */
    private DBKitchenProductionItem addOrUpdateProductionItem(List<DBKitchenProductionItem> productionItemsList, final DBProductionItem productionItem, Double totalQuantity) {
        DBKitchenProductionItem addedProductionItem = ListHelper.firstOrDefault(productionItemsList, new ListHelper.ItemDelegate<DBKitchenProductionItem, Boolean>() {
            @Override
            public Boolean getItem(DBKitchenProductionItem item) {
                // equals compares the boxed Integer values; == would compare references.
                return item.productionItemId.equals(productionItem.id);
            }
        });

        if (addedProductionItem == null) {
            addedProductionItem = new DBKitchenProductionItem(productionItem);
            addedProductionItem.totalQuantity = totalQuantity;
            productionItemsList.add(addedProductionItem);

            return addedProductionItem;
        } else {
            addedProductionItem.totalQuantity += totalQuantity;
            return null;
        }
    }

//endregion

    @Override
    public String toString() {
        // Compact debug form: base entity text, name, SKU, quantity, order and item ids, and
        // completion flag.
        return String.format("%s:%s(%s):qty:%s:order:%s:item:%s:c:%s",
                super.toString(),
                 this.itemName,
                 this.itemSku,
                 this.quantity,
                 this.orderMobileId,
                 this.orderItemMobileId,
                 this.isCompleted);
    }
}
