/*
 * Holds the id, title, formatted price and image URL of a related product for display, built
 * either from a DBRelatedProduct link or from a DBProductService. Equality and hash code use only
 * the product id.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;

public class RelatedProductInfo implements Serializable {
    private int mProductId;
    private String mProductTitle;
    private String mProductPrice;
    private String mImageUrl;

    /**
     * The id comes from productId2, and the title is left null until setProductTitle is called.
     */
    public RelatedProductInfo(DBRelatedProduct relatedProduct) {
        mProductId = relatedProduct.productId2;
        mImageUrl = relatedProduct.imageUrl;
        mProductPrice = Money.formatCurrency(relatedProduct.price);
    }

    public RelatedProductInfo(DBProductService product) {
        mProductId = product.id;
        mProductTitle = product.name;
        mProductPrice = Money.formatCurrency(product.price);
        // Prefers ecommerceImageUrl and falls back to imageUrl when it is empty; the chosen URL
        // then goes through LocalizationManager.convertToLargeImageUrl.
        String imageUrl = TextUtils.isEmpty(product.ecommerceImageUrl) ? product.imageUrl : product.ecommerceImageUrl;
        mImageUrl = LocalizationManager.convertToLargeImageUrl(imageUrl);
    }


    public void setProductTitle(String title) {
        mProductTitle = title;
    }

    public int getProductId() {
        return mProductId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getProductTitle() {
        return mProductTitle;
    }

    public String getProductPrice() {
        return mProductPrice;
    }

    @Override
    public boolean equals(Object obj) {
        // Instances from different sources with the same id compare equal, so one built from a
        // DBRelatedProduct with productId2 7 equals one built from a DBProductService with id 7.
        return (
                obj != null
                && (obj instanceof RelatedProductInfo)
                && this.getProductId() == ((RelatedProductInfo)obj).getProductId());
    }

    @Override
    public int hashCode() {
        // The hash is the id itself, which keeps it consistent with equals.
        return this.getProductId();
    }
}
