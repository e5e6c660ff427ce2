/*
 * Charges the entered card code through WebPaymentTask and turns the server's approval into a
 * payment. processPayment puts the page in Wait and starts the task with the code and the full
 * amount. A failure or an approved amount of zero is reported as an error, and any other amount
 * becomes the payment. Subclasses choose the web payment type through getWebPaymentType.
 * mPaymentTask blocks a second request and lets a cancel stop the call.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A payment charged on a card code (typed, scanned or read by the terminal) through the server's
 * payment call (pos/payment/process); the amount charged is what the server approved, which may
 * be less than asked when the card's balance is short.
 */
public abstract class GiftCardBasedPaymentFragment extends BaseProcessingPaymentFragment {

    private WebPaymentTask mPaymentTask;

    @Override
    protected int getLayoutId() {
        int layoutId = super.getLayoutId();
        // Only the base default layout is swapped: fragment_base_ui_payment becomes
        // fragment_gift_card_payment, and any other layout the superclass returns is kept.
        return layoutId != R.layout.fragment_base_ui_payment ? layoutId : R.layout.fragment_gift_card_payment;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_card_giftcard";
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.gift_card_code_prompt;
    }

    protected WebPaymentTask.WebPaymentType getWebPaymentType() {
        // Returns GiftCard by default; subclasses override this to charge the code as another web
        // payment type.
        return WebPaymentTask.WebPaymentType.GiftCard;
    }

    @Override
    public boolean validate() {
        // A payment needs a non-empty card code.
        return !TextUtils.isEmpty(getPureCode());
    }

    @Override
    public void processPayment() {
        // A second call is ignored while a request is running.
        if (mPaymentTask != null) {
            return;
        }

        DBOrder order = getOrder();
        Map<String, Object> params = new HashMap<>();
        params.put("code", getPureCode());

        setState(State.Wait);
        mPaymentTask = new WebPaymentTask(getWebPaymentType(), order.customerId, null,
                getFullPaymentAmount(), isRefund(), true, params,
                new WebPaymentTask.WebPaymentCompletionListener() {
                    @Override
                    public void onWebPaymentCompleted(WebPaymentTask task, boolean success, String errorMessage, WebPaymentTask.WebPaymentResponse response) {
                        mPaymentTask = null;
                        if (!success) {
                            reportError(errorMessage);
                            return;
                        }
                        // An approval of zero means nothing could be charged on the card, so it is
                        // reported as an invalid balance rather than saved as a zero payment.
                        if (response.amount == 0) {
                            reportError(R.string.gift_card_balance_invalid);
                            return;
                        }
                        // The approved amount can be lower than the amount requested. For example,
                        // 20.00 asked on a card holding 12.50 gives a 12.50 payment.
                        DBPayment payment = preparePayment(response.amount);
                        payment.externalTransactionData = response.transactionData;
                        payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
                        onPaymentPrepared(payment);
                    }
                });
        mPaymentTask.execute();
    }

    @Override
    public void requestToCancelPayment() {
        if (mPaymentTask != null) {
            // A running request is stopped before the base class cancels the page.
            mPaymentTask.stop();
            mPaymentTask = null;
        }
        super.requestToCancelPayment();
    }
}
