/*
 * Pairs a booking addon record with its product, a picker item and a quantity. The addon is the
 * central object: price and provider are read from it, and setting a product copies the product's
 * id into it. The no-argument constructor starts with a fresh empty addon, while the other wraps
 * an existing addon and loads its product by the stored product id.
 */
package com.velmeren.DB;

import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.UI.Shared.Forms.Specific.AddOnPickerItem;
import com.velmeren.isskit.DB.SyncableEntity;

public class ItemSelectionInfo {
    private DBBookingAddon mBookingAddon;

    private DBProductService mProductService;
    public DBProductService getProductService() {
        return mProductService;
    }
    /**
     * A null product is ignored and the previous product stays. A non-null product needs a
     * non-null addon here, because its id is written into the addon.
     */
    public void setProductService(DBProductService productService) {
        if (productService != null) {
            mProductService = productService;
            //ensure that booking addons has sync product id
            mBookingAddon.productId = productService.id;
        }
    }

    private AddOnPickerItem mAddOnPickerItem;

    private Double mQuantity;
    public Double getQuantity() {
        return mQuantity;
    }

    public void setQuantity(Double quantity) {
        this.mQuantity = quantity;
    }

    /**
     * Returns null when there is no addon or the addon has no provider id; otherwise looks up the
     * employee by the id's int value.
     */
    public DBEmployee getAddonProvider() {
        DBEmployee provider = null;
        if (getBookingAddon() != null && getBookingAddon().providerId != null) {
            provider = SyncableEntity.findById(DBEmployee.class, getBookingAddon().providerId.intValue());
        }

        return provider;
    }

    /**
     * Reads the price straight from the addon, so an addon must be present.
     */
    public Double getPrice() {
        return getBookingAddon().price;
    }

    public DBBookingAddon getBookingAddon() {
        return mBookingAddon;
    }
    public void setBookingAddon(DBBookingAddon bookingAddon) {
        this.mBookingAddon = bookingAddon;
    }

    public AddOnPickerItem getAddOnPickerItem() {
        return mAddOnPickerItem;
    }
    public void setAddOnPickerItem(AddOnPickerItem addOnPickerItem) {
        mAddOnPickerItem = addOnPickerItem;
    }

    public ItemSelectionInfo() {
        super();

        mBookingAddon = new DBBookingAddon();
    }

    public ItemSelectionInfo(DBBookingAddon existingBookingAddon) {
        super();

        mBookingAddon = existingBookingAddon;

        // The product stays null when the addon or its product id is null.
        if (existingBookingAddon != null && existingBookingAddon.productId != null) {
            mProductService = SyncableEntity.findById(DBProductService.class, existingBookingAddon.productId);
        }
    }
}
