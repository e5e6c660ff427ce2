/*
 * Takes a card payment by charging a token saved for the order's customer, not typed or swiped
 * card data. showPaymentForm hides the card entry fields and then does one of three things. It
 * cancels when there is no token-capable provider or the customer is not a valid synced customer.
 * It voids the original payment when that payment is a void. Otherwise it fetches the customer's
 * tokens in the background into the token picker. getCreditCardPaymentRequest builds the charge
 * from the picked token, and finalizePayment stores that token before the parent finishes the
 * payment.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardTokensGetTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardVoidTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

import java.util.List;

public class TokenPaymentFragment extends CreditCardPaymentFragment {
    /**
     * Holds the void task while it runs; the completion listener sets it back to null.
     */
    protected CreditCardVoidTask mCreditCardVoidTask;

    /**
     * Passed to every void task this class creates as its fallback flag; subclasses can override
     * it.
     */
    protected boolean shouldFallbackOnRefundIfVoidFails() { return false; }

    @Override
    protected DBCreditCardToken getCreditCardToken() {
        // The value is null after showPaymentForm clears it, so this returns null until the user
        // picks a token.
        return (DBCreditCardToken) mTokenItem.getValue();
    }

    /**
     * Returns null when there is no current company or its tokenization provider does not support
     * tokens, and showPaymentForm treats null as a reason to cancel.
     */
    @Nullable
    protected Integer getCurrentTokenProviderId() {
        DBCompany company = DBCompany.currentCompany();

        if (company == null)
            return null;

        DBCompany.MerchantType provider = company.getTokenizationCreditCardProvider();

        if (!provider.isTokenSupported())
            return null;

        return provider.getProviderId();
    }

    @Override
    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        // Starts from the parent's request and only switches its type to Token and adds the token
        // fields.
        CreditCardPaymentTask.CreditCardPaymentRequest request = super.getCreditCardPaymentRequest(order, customer);
        request.type = CreditCardPaymentTask.CreditCardPaymentType.Token;

        DBCreditCardToken creditCard = getCreditCardToken();
        // With no token picked, the request keeps the Token type and only the parent's fields.
        if (creditCard == null)
            return request;

        request.creditCardToken = creditCard.token;

        Integer tokenProviderId = getCurrentTokenProviderId();
        // When no provider id is found, the parent's provider id is left in place.
        if (tokenProviderId != null)
            request.creditCardProviderId = tokenProviderId;

        // Adyen gets a reference number built from the order's transaction reference, tagged with
        // the Token source.
        if (AdyenManager.isPaymentProvider())
            request.referenceNumber = AdyenManager.generateTransactionRefNum(AdyenManager.SourceType.Token, getTransactionRefNumForOrder(order));

        return request;
    }

    /**
     * Token payments need no swipe, number, CVV or expiry, and they carry no signature or tip, so
     * both are reset here.
     */
    protected void updateItemsVisibility() {
        setSignature(null);
        setTipAmount(0.0);

        mSwipeDataItem.setVisibility(View.GONE);
        mCardNumberItem.setVisibility(View.GONE);
        mCvvItem.setVisibility(View.GONE);
        mExpirationDateItem.setVisibility(View.GONE);
        mCreditCardPaymentNotes.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isSignatureEnabled() {
        return false;
    }

    @Override
    public void showPaymentForm() {
        if (mForm == null)
            return;

        updateItemsVisibility();

        // Clears the old pick before the new list loads, so no stale token can be charged.
        mTokenItem.setValue(null);

        Integer tokenProviderId = getCurrentTokenProviderId();
        DBOrder order = getOrder();
        final DBCustomer customer = order.getCustomer();
        if (tokenProviderId == null || !DBCustomer.isValidSyncedCustomer(customer)) {
            requestToCancelPayment();
        } else {
            // A void original payment is reversed instead of charged, and no token list is
            // fetched.
            if (refundPaymentIfNeeded(order, customer))
                return;

            // The callback runs on the UI thread and returns to DEFAULT on every outcome. A null
            // or empty list only shows a toast and leaves the picker with no options.
            CreditCardTokensGetTask task = new CreditCardTokensGetTask(customer.id, tokenProviderId, (success, errorText, payload) -> ThreadsHelper.runOnUiThread(() -> {
                setState(State.DEFAULT);
                if (success) {
                    if (payload == null || payload.isEmpty()) {
                        ICAlertDialog.toastError(R.string.customer_has_no_tokens);
                    } else {
                        mTokenItem.setOptionsModels(payload);
                    }
                } else {
                    ICAlertDialog.toastError(errorText);
                }
            }));

            // LOADING is set before execute so the callback's DEFAULT always comes after it.
            setState(State.LOADING);
            task.execute();
        }
    }

    /**
     * Returns true only when a void was started, using the full original amount.
     */
    protected boolean refundPaymentIfNeeded(DBOrder order, DBCustomer customer) {
        DBPayment originalPayment = getOriginalPayment();
        if (originalPayment == null || !originalPayment.isVoid())
            return false;

        return refundPayment(order, customer, originalPayment, originalPayment.paymentAmount);
    }

    /**
     * Always returns true. The outcome arrives through the listener, using the original payment's
     * provider id and external transaction data.
     */
    protected boolean refundPayment(DBOrder order, DBCustomer customer, DBPayment originalPayment, Double amount) {
        mCreditCardVoidTask = new CreditCardVoidTask(
            order.temporaryOrderId,
            customer.id,
            originalPayment.creditCardProviderId,
            originalPayment.externalTransactionData,
            amount,
            shouldFallbackOnRefundIfVoidFails(),
            getVoidCompletionListener());

        setState(State.LOADING);
        mCreditCardVoidTask.execute();
        return true;
    }

    protected CreditCardVoidTask.CreditCardVoidCompletionListener getVoidCompletionListener() {
        return new CreditCardVoidTask.CreditCardVoidCompletionListener() {
            @Override
            public void onCreditCardVoidCompleted(CreditCardVoidTask task,
                                                  boolean success,
                                                  String errorText,
                                                  CreditCardPaymentTask.CreditCardPaymentResponse response) {
                // On success the original payment is reported as cancelled; on failure the error
                // is shown and the payment is cancelled.
                mCreditCardVoidTask = null;
                if (success) {
                    notifyListenerOfCancelledPayment(getOriginalPayment());
                } else {
                    ICAlertDialog.toastError(errorText);
                    requestToCancelPayment();
                }
            }
        };
    }

    @Override
    protected void finalizePayment(CreditCardPaymentTask.CreditCardPaymentResponse response) {
        // Records the picked token before the parent finalizes, so the payment keeps the token it
        // was charged with.
        setCreditCardToken(getCreditCardToken());
        super.finalizePayment(response);
    }
}
