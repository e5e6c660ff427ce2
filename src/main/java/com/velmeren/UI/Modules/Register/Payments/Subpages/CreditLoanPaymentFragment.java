/*
 * Requests a credit loan for the order's customer through WebPaymentTask and turns the server's
 * answer into a payment. processPayment adds the current loan program's provider name when there
 * is a program, puts the page in Wait and starts the task. An approved answer becomes a DBPayment
 * for the amount the server returned, and a failure goes to reportError. mPaymentTask is held so
 * that repeated requests are ignored and a cancel can stop the call.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Pays with the company's credit loan program: the loan is requested for the customer through the
 * server's payment call.
 */
public class CreditLoanPaymentFragment extends BaseProcessingPaymentFragment {

    private WebPaymentTask mPaymentTask;

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        // This page supplies no key input handler.
        return null;
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.payment_method_credit_loan;
    }

    @Override
    public void processPayment() {
        // A second call is ignored while a request is running.
        if (mPaymentTask != null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        DBCreditLoanProgram program = DBCreditLoanProgram.currentCreditLoanProgram();
        if (program != null) {
            // The provider is sent as its enum constant name. Without a current program, the
            // request carries no provider.
            params.put("provider", program.getProvider().name());
        }

        setState(State.Wait);
        mPaymentTask = new WebPaymentTask(WebPaymentTask.WebPaymentType.CreditLoan, getOrder().customerId, null,
                getFullPaymentAmount(), isRefund(), false, params,
                (task, success, errorMessage, response) -> {
                    mPaymentTask = null;
                    if (!success) {
                        reportError(errorMessage);
                        return;
                    }
                    // The payment takes the server's amount rather than the amount asked for,
                    // together with its transaction data and web payment type id.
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
