/*
 * Refunds a return order to the credit card that paid the previous order. showPaymentForm first
 * lets refundPaymentIfNeeded handle the refund. Otherwise it looks up the previous order, that
 * order's customer, the payment method and the original payment, and cancels if any of them is
 * missing. It then refunds the requested amount, capped by the original payment. A failed void
 * falls back to a refund. For original payments whose isVoid() is false, a custom listener either
 * finalizes the payment or cancels it.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardVoidTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

/**
 * Interface fragment to process linked credit card refunds (returns)
 */
public class LinkedCreditCardRefundFragment extends TokenPaymentFragment {
    @Override
    protected boolean shouldFallbackOnRefundIfVoidFails() {
        // Returning true tells the base class to try a refund when the void attempt fails.
        return true;
    }

    @Override
    public void showPaymentForm() {
        if (mForm == null) {
            return;
        }

        // A void already in progress keeps the form in the loading state rather than starting
        // another request.
        if (mCreditCardVoidTask != null) {
            setState(State.LOADING);
            return;
        }

        DBOrder order = this.getOrder();
        DBCustomer customer = order.getCustomer();

        // When refundPaymentIfNeeded has already handled the refund, there is nothing more to do
        // here.
        if (refundPaymentIfNeeded(order, customer)) {
            return;
        }

        // Each missing link in the chain (previous order, its customer, the payment method, the
        // original payment) cancels the payment instead of refunding.
        DBOrder previousOrder = order.getPreviousOrder();
        if (previousOrder == null) {
            requestToCancelPayment();
            return;
        }

        DBCustomer previousOrderCustomer = previousOrder.getCustomer();
        if (previousOrderCustomer == null) {
            requestToCancelPayment();
            return;
        }

        PaymentMethod paymentMethod = getPaymentMethod();
        if (paymentMethod == null) {
            requestToCancelPayment();
            return;
        }

        DBPayment originalPayment = paymentMethod.getOriginalPayment();
        if (originalPayment == null) {
            requestToCancelPayment();
            return;
        }

        updateItemsVisibility();

        // The cap is the absolute original amount, plus the absolute overpayment when
        // forceApplyCdp is true. For example, an original of -40 with an overpayment of 5 gives
        // 45, so a requested 50 refunds 45.
        double maxPaymentAmount = Math.abs(originalPayment.paymentAmount);
        if (order.forceApplyCdp()) {
            maxPaymentAmount = Money.add(maxPaymentAmount, Math.abs(originalPayment.overPaymentAmount));
        }

        double requestedPaymentAmount = Math.min(getRequestedPaymentAmount(), maxPaymentAmount);
        refundPayment(previousOrder, previousOrderCustomer, originalPayment, requestedPaymentAmount);
    }

    @Override
    protected CreditCardVoidTask.CreditCardVoidCompletionListener getVoidCompletionListener() {
        // Original payments whose isVoid() is true keep the base class listener.
        DBPayment originalPayment = getOriginalPayment();
        if (originalPayment != null && originalPayment.isVoid()) {
            return super.getVoidCompletionListener();
        }

        return new CreditCardVoidTask.CreditCardVoidCompletionListener() {
            @Override
            public void onCreditCardVoidCompleted(
                    CreditCardVoidTask task, boolean isSuccessful,
                    String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
                // Cleared first, so showPaymentForm no longer treats a void as in progress.
                mCreditCardVoidTask = null;

                if (isSuccessful) {
                    finalizePayment(response);
                } else {
                    ICAlertDialog.toastError(message);
                    notifyListenerOfCancelledPayment(null);
                }
            }
        };
    }
}
