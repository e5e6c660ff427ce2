/*
 * Holds one totals row as ready-to-show strings, with the amount formatted as currency when the
 * row is built.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;

import java.io.Serializable;

/** One totals row of the customer display (subtotal, tax, discount, charity...). */
public class TotalInfo implements Serializable {
    private String mTitle;
    private String mValue;

    public TotalInfo(DBOrder.OrderTotal orderTotal) {
        mTitle = orderTotal.getTitle();
        mValue = Money.formatCurrency(orderTotal.getValue());
    }

    public String getTitle() {
        return mTitle;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Replaces the formatted amount with any text, which is then shown as given, without currency
     * formatting.
     */
    public void setValue(String value) {
        mValue = value;
    }
}
