/*
 * Copies the id, title, image URL and SKU of a DBAdvertisements row into a serializable holder.
 * Equality and hash code use only the id string, so two instances built from advertisements with
 * the same id are equal in sets and maps, whatever their other fields hold.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBAdvertisements;

import java.io.Serializable;

public class AdInfo implements Serializable {
    private String mAdId;
    private String mAdTitle;
    private String mAdUrl;
    private String mAdSku;

    public AdInfo(DBAdvertisements advertisement) {
        // id must be non-null here, or toString throws.
        mAdId = advertisement.id.toString();
        mAdTitle = advertisement.title;
        mAdUrl = advertisement.adImageUrl;
        mAdSku = advertisement.sku;
    }

    public String getAdId() {
        return mAdId;
    }

    public String getAdTitle() {
        return mAdTitle;
    }

    public String getAdUrl() {
        return mAdUrl;
    }

    public String getAdSku() {
        return mAdSku;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof check and gives false; mAdId itself is never null
        // once the constructor has finished.
        return ((obj instanceof AdInfo) && mAdId.equals(((AdInfo) obj).getAdId()));
    }

    @Override
    public int hashCode() {
        return mAdId.hashCode();
    }
}
