/*
 * A line of a special order, linked by the order's server or mobile id, with an optional agreed
 * price and a quantity. The getters supply defaults when those are unset.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBSpecialOrderItem", id = "_id")
public class DBSpecialOrderItem extends SyncableEntity {
    @Column
    public Integer specialOrderId;

    @Column
    public Long specialOrderMId;

    @Column
    public Integer productId;

    @Column
    public Double price;

    @Column
    public Double quantity;

    /**
     * The agreed price, else the product's price, else 0.
     */
    public double getPrice() {
        // Example: price null and product price 12.5 gives 12.5; with no product, or one without a
        // price, gives 0.
        if (price != null) {
            return price;
        }
        DBProductService product = productId == null ? null : findById(DBProductService.class, productId);
        return product != null && product.price != null ? product.price : 0;
    }

    public double getQuantity() {
        // An unset quantity counts as one unit.
        return quantity == null ? 1 : quantity;
    }
}
