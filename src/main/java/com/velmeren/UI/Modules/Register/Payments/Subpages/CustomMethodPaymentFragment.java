/*
 * Takes a payment with a company-defined payment method, looked up in the database by the method's
 * custom id. A gift-card based method has its code charged on the server through WebPaymentTask,
 * and the payment uses the amount the server approved. Any other method gets a payment for the
 * full amount made locally, carrying the auth code as JSON when one was entered. Each check (code
 * field hint, key input, validation, which path to take) looks the method up again, so each one
 * reflects the current record.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.DB.SyncableEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The page of a company's own payment method: an auth code when the method asks for one, or a
 * card code charged on the server when the method is gift-card based.
 */
public class CustomMethodPaymentFragment extends BaseProcessingPaymentFragment {

    private WebPaymentTask mPaymentTask;

    private DBCustomPaymentMethod getCustomPaymentMethod() {
        // Returns null when there is no payment method or it has no custom id. In that case the
        // method counts as neither gift-card based nor requiring a code.
        Integer customId = getPaymentMethod() != null ? getPaymentMethod().getCustomId() : null;
        return customId == null ? null : SyncableEntity.findById(DBCustomPaymentMethod.class, customId);
    }

    private boolean isGiftCardBased() {
        DBCustomPaymentMethod method = getCustomPaymentMethod();
        return method != null && method.isGiftCardBased;
    }

    private boolean isCodeRequired() {
        DBCustomPaymentMethod method = getCustomPaymentMethod();
        return method != null && (method.isGiftCardBased || method.requireAuthCode);
    }

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        // Only gift-card based methods keep the base key input handler; all others return null.
        return isGiftCardBased() ? super.getKeyInputHandler() : null;
    }

    @Override
    protected int getHintForCodeField() {
        return isGiftCardBased() ? R.string.gift_card_code_prompt : R.string.payment_auth_code;
    }

    @Override
    public boolean validate() {
        // Passes when the method needs no code. Gift-card based methods and methods that require
        // an auth code need a non-empty code.
        return !isCodeRequired() || !TextUtils.isEmpty(getPureCode());
    }

    @Override
    public void processPayment() {
        if (isGiftCardBased()) {
            processViaServer();
            return;
        }

        DBPayment payment = preparePayment(getFullPaymentAmount());
        String code = getPureCode();
        // An empty code, which is allowed only when the method needs none, leaves the external
        // data unset. Otherwise the data is stored as {"authCode": code}.
        if (!TextUtils.isEmpty(code)) {
            try {
                payment.externalTransactionData = new JSONObject().put("authCode", code).toString();
            } catch (JSONException e) {
                // If building the JSON fails, the page reports the error and no payment is made.
                reportError(e.getMessage());
                return;
            }
        }
        onPaymentPrepared(payment);
    }

    private void processViaServer() {
        // A second call is ignored while a request is running.
        if (mPaymentTask != null) {
            return;
        }
        DBOrder order = getOrder();
        Map<String, Object> params = new HashMap<>();
        params.put("code", getPureCode());

        setState(State.Wait);
        // The code is charged as a GiftCard web payment, tagged with this method's custom id and
        // the entered code.
        mPaymentTask = new WebPaymentTask(WebPaymentTask.WebPaymentType.GiftCard, order.customerId,
                getPaymentMethod().getCustomId(), getFullPaymentAmount(), isRefund(), true, params,
                (task, success, errorMessage, response) -> {
                    mPaymentTask = null;
                    if (!success) {
                        reportError(errorMessage);
                        return;
                    }
                    // The payment is for the amount the server approved, together with its
                    // transaction data and web payment type id.
                    DBPayment payment = preparePayment(response.amount);
                    payment.externalTransactionData = response.transactionData;
                    payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
                    onPaymentPrepared(payment);
                });
        mPaymentTask.execute();
    }

    @Override
    public void requestToCancelPayment() {
        // A running request is stopped before the base class cancels the page.
        if (mPaymentTask != null) {
            mPaymentTask.stop();
            mPaymentTask = null;
        }
        super.requestToCancelPayment();
    }
}
