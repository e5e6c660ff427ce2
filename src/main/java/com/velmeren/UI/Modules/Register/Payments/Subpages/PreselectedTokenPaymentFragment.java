/*
 * Charges a credit card token chosen beforehand, taken from the order or from the order request's
 * payment data, instead of asking for card details. showPaymentForm clears the signature and tip,
 * hides every card entry field, and starts the payment flow unless a refund has been handled. The
 * request is forced to the token type and filled with the order's token id or, when the order has
 * no token, with the provider and token id from the order request.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;

/**
 * Interface fragment to process token payments (using preselected token)
 */
public class PreselectedTokenPaymentFragment extends TokenPaymentFragment {
    @Override
    protected DBCreditCardToken getCreditCardToken() {
        // The preselected token is taken from the order model.
        return getOrder().getCreditCardToken();
    }

    /**
     * May return null; both callers check for it.
     */
    private DBOrderRequest getOrderRequest() {
        return getOrder().getOrderRequest();
    }

    @Override
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        CreditCardPaymentTask.CreditCardPaymentRequest request = super.getCreditCardPaymentRequest(order, customer);

        // The type is always Token here, whatever the base request set.
        request.type = CreditCardPaymentTask.CreditCardPaymentType.Token;

        DBCreditCardToken creditCardToken = getCreditCardToken();
        // The order's token takes precedence, and the order request data is used only without it;
        // when both are absent, creditCardId keeps whatever the base request held.
        if (creditCardToken != null) {
                request.creditCardId = creditCardToken.id;
        } else {
            DBOrderRequest orderRequest = getOrderRequest();
            if (orderRequest != null) {
                DBOrderRequest.OrderData.Payment paymentData = orderRequest.getPaymentData();
                if (paymentData != null) {
                    request.creditCardProviderId = paymentData.providerId;
                    request.creditCardId = paymentData.creditCardTokenId;
                }
            }
        }

        return request;
    }

    @Override
    protected Integer getCurrentTokenProviderId() {
        // A provider id from the order request overrides the base class; without payment data, the
        // base class value is used.
        DBOrderRequest orderRequest = getOrderRequest();
        DBOrderRequest.OrderData.Payment paymentData = orderRequest != null ? orderRequest.getPaymentData() : null;

        if (paymentData != null) {
            return paymentData.providerId;
        }

        return super.getCurrentTokenProviderId();
    }

    @Override
    public void showPaymentForm() {
        if (mForm == null) {
            return;
        }

        // Signature and tip are reset each time the form is shown.
        setSignature(null);
        setTipAmount(0);

        mSwipeDataItem.setVisibility(View.GONE);
        mCardNumberItem.setVisibility(View.GONE);
        mCvvItem.setVisibility(View.GONE);
        mExpirationDateItem.setVisibility(View.GONE);
        mTokenItem.setVisibility(View.GONE);

        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();

        // Without a customer no refund is attempted and the flow starts; with a customer, the flow
        // starts only when refundPaymentIfNeeded returns false.
        if (customer == null || !refundPaymentIfNeeded(order, customer)) {
            initiatePaymentFlow();
        }
    }
}
