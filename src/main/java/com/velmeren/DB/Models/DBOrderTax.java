package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;

/**
 * One tax (or fee) line of an order: the tax's name, rate and type copied from DBTax, and the
 * amount summed over the order's items.
 */
@Table(name = "DBOrderTax", id = "_id")
public class DBOrderTax extends OrderChildObject {
    @Column(index = true)
    public Integer taxId;

    @Column
    public String name;

    @Column
    public double rate;

    @Column
    public boolean isTaxPercentage;

    @Column
    public Integer taxType;

    @Column
    public double amount;

    /**
     * A null taxType counts as Tax, as in DBTax.
     */
    public DBTax.Type getType() {
        return taxType != null ? DBTax.Type.fromValue(taxType) : DBTax.Type.Tax;
    }
}
