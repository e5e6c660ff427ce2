package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBOrderItem;

import java.io.Serializable;

/** A discount line of the order as the customer display lists it. */
public class DiscountInfo implements Serializable {
    private String mName;
    private double mAmount;

    public DiscountInfo(DBOrderItem discountItem) {
        mName = discountItem.getDisplayName();
        mAmount = discountItem.total;
    }

    public String getName() {
        return mName;
    }

    public double getAmount() {
        return mAmount;
    }
}
