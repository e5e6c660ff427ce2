package com.velmeren.UI.Modules.CustomerDisplay.Order;

import java.io.Serializable;
import java.util.List;

/** The products the register offers the shopper (customer display state PRODUCT_OFFER). */
public class ProductOfferInfo implements Serializable {
    private List<RelatedProductInfo> mProducts;

    public ProductOfferInfo(List<RelatedProductInfo> products) {
        mProducts = products;
    }

    public List<RelatedProductInfo> getProducts() {
        return mProducts;
    }
}
