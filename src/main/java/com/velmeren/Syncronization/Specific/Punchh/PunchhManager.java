package com.velmeren.Syncronization.Specific.Punchh;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Punchh loyalty program's answers: a member's balance (with the member as a customer), and
 * the discounts the member qualifies for on an order's items.
 */
public class PunchhManager {

    public static class BalanceResponse {
        public CustomerInfo.LoyaltyInfo loyaltyInfo;
        public DBCustomer receivedCustomer;
        // From a scanned QR code: whether the member chose to pay with Punchh, the payment type
        // picked and the gift card to charge.
        public boolean isPaymentSelected;
        public int paymentType;
        public String giftCardNumber;
    }

    /** An order item (by mobile id) and the amount a discount takes off it. */
    public static class Item {
        public Long item_id;
        public double amount;
    }

    /** A discount (by coupon code) and whether the order qualifies, with the items it applies to. */
    public static class QualifiedList {
        public String discountId;
        public String discountName;
        public boolean isQualified;
        public List<Item> items = new ArrayList<>();
    }

    public static class ApplyDiscountResponse {
        public List<QualifiedList> qualifiedList = new ArrayList<>();
    }

    /** The names of the discounts the order qualifies for, one a line. */
    public static String getAvailableDiscountString(List<QualifiedList> qualifiedList) {
        StringBuilder builder = new StringBuilder();
        if (qualifiedList != null) {
            for (QualifiedList discount : qualifiedList) {
                if (discount.isQualified) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(discount.discountName);
                }
            }
        }
        return builder.toString();
    }
}
