/*
 * Holds the row fields, with indexes on both customer id columns for lookups by customer.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;

/**
 * A sale of a product to a customer under a discount, counted against the discount's per-customer
 * limits.
 */
@Table(name = "DBCustomerSale", id = "_id")
public class DBCustomerSale extends OrderAndOrderItemChildObject {
    @Column(index = true)
    public Integer customerId;

    @Column(index = true)
    public Long customerMobileId;

    @Column
    public Integer productId;

    @Column
    public String sku;

    @Column
    public double quantity;

    @Column
    public Integer discountId;

    @Column
    public String discountCode;

    @Column
    public Integer companyId;

    /**
     * Copies both ids from the customer, or clears both for null, so the pair never mixes two
     * customers.
     */
    public void setCustomer(DBCustomer customer) {
        customerId = customer != null ? customer.id : null;
        customerMobileId = customer != null ? customer.mobileId : null;
    }
}
