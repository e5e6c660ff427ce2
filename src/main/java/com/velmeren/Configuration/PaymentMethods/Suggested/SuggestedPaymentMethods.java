package com.velmeren.Configuration.PaymentMethods.Suggested;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;

/**
 * The rules the suggested (refund-to-original-tender) methods share: a method is offered on a
 * refund for one original payment, up to what is left of that payment after the refunds already
 * linked to it on the order (or up to the deposit amount for a deposit).
 */
final class SuggestedPaymentMethods {
    private SuggestedPaymentMethods() {
    }

    static double amountLeftToRefund(PaymentMethod method, DBOrder order) {
        DBPayment original = method.getOriginalPayment();
        if (original == null) {
            return 0.0;
        }
        double limit = method.getDepositAmount() > 0.0 ? method.getDepositAmount() : Math.abs(original.getApprovedAmount());
        String code = method.getOriginalPaymentCode();
        double refunded = 0.0;
        for (DBPayment payment : order.getPayments()) {
            if (!payment.isVoid() && payment.isLinkedToPayment(code)) {
                refunded = Money.add(refunded, Math.abs(payment.getApprovedAmount()));
            }
        }
        return Math.max(Money.subtract(limit, refunded), 0.0);
    }

    static boolean isAvailableForRefund(PaymentMethod method, DBOrder order) {
        return order.isRefund() && method.getOriginalPayment() != null && amountLeftToRefund(method, order) > 0.0;
    }

    static String describe(PaymentMethod method, DBOrder order) {
        return String.format("%s: %s", method.getName(), Money.formatCurrency(amountLeftToRefund(method, order)));
    }
}
