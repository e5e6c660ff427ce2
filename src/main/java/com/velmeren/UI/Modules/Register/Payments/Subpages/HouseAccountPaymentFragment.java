/*
 * Charges an order to the customer's house account through a web payment task. After the view is
 * built, the page either prompts for tips or, when no prompt is shown, charges at once.
 * onTipsReceived charges unless a charity request is needed, and in that case onCharityReceived
 * charges instead. The running task and the cancel confirmation dialog are shared by the charge
 * and cancel paths: confirming a cancel stops the task, and a finished task dismisses the dialog.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface fragment to process house account payments
 */
public class HouseAccountPaymentFragment extends PaymentMethodPageFragment {
    /**
     * Non-null only while a house account request is running; it is cleared on completion or when
     * the user confirms cancellation.
     */
    private WebPaymentTask mHouseAccountTask;
    /**
     * Holds the last dialog shown by requestToCancelPayment, so a request that completes can close
     * it.
     */
    private AlertDialog mCancelDialog;

    private TextView mTotalTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_houseaccount_payment, container, false);

        mTotalTextView = (TextView) result.findViewById(R.id.total_text_view);
        // The label reuses the gift card total string, followed by the requested amount formatted
        // as currency.
        mTotalTextView.setText(String.format("%s: %s", LocalizationManager.getString(R.string.gift_card_total), Money.formatCurrency(getRequestedPaymentAmount())));

        // A false result means no tip prompt is shown, so the charge starts immediately; otherwise
        // the charge waits for onTipsReceived.
        if (!promptForTips()) {
            processHouseAccountPayment();
        }

        return result;
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);

        // When a charity prompt follows the tips, the charge is left to onCharityReceived, so it
        // runs only once, after the charity amount is known.
        if (!DBCompany.isCharityRequestNeeded(getOrder())) {
            processHouseAccountPayment();
        }
    }

    @Override
    protected void onCharityReceived(double charityAmount) {
        super.onCharityReceived(charityAmount);
        processHouseAccountPayment();
    }

    private void processHouseAccountPayment() {
        DBOrder order = getOrder();
        DBCustomer customer = order.getCustomer();
        // A missing or invalid customer cancels the payment without contacting the server.
        if (!DBCustomer.isValidCustomer(customer)) {
            notifyListenerOfCancelledPayment(null);
            return;
        }

        Map<String, Object> customData = new HashMap<>();
        // The customer's cell phone and PIN are sent as custom data under these keys.
        customData.put("cellPhone", customer.cellPhone);
        customData.put("pin", customer.pinCode);

        // The fifth argument is true only for a negative order total: a total of -12.50 passes
        // true, and a total of 12.50 passes false.
        mHouseAccountTask = new WebPaymentTask(
                WebPaymentTask.WebPaymentType.HouseAccount,
                order.customerId,
                null,
                getFullPaymentAmount(),
                order.total < 0,
                true,
                customData,
                new WebPaymentTask.WebPaymentCompletionListener() {
                    @Override
                    public void onWebPaymentCompleted(WebPaymentTask task, boolean succeeded, String message, WebPaymentTask.WebPaymentResponse response) {
                        if (!succeeded) {
                            ICAlertDialog.toastError(message);
                            notifyListenerOfCancelledPayment(null);
                        } else {
                            // The recorded payment uses the amount returned in the response, not
                            // the requested amount, together with the response's transaction data
                            // and web payment type id.
                            DBPayment payment = preparePayment(new DBAccountPayment(), response.amount);
                            payment.externalTransactionData = response.transactionData;
                            payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
                            notifyListenerOfFinishedPayment(payment);
                        }
                        mHouseAccountTask = null;

                        // A finished request closes any open cancel confirmation, so that dialog
                        // cannot stop a task that is already done.
                        if (mCancelDialog != null) {
                            mCancelDialog.dismiss();
                        }
                    }
                }
        );
        mHouseAccountTask.execute();
    }

    @Override
    public void requestToCancelPayment() {
        // Cancelling needs confirmation first; the Wait button has no listener, and only the
        // confirm button acts.
        mCancelDialog = ICAlertDialog.confirm(
                R.string.request_in_progress,
                R.string.are_you_want_to_cancel_task,
                R.string.i_understand_proceed,
                R.string.wait,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the running request before the base class cancels the payment; if
                        // the request has already finished, the task is null and only the base
                        // cancel runs.
                        if (mHouseAccountTask != null) {
                            mHouseAccountTask.stop();
                            mHouseAccountTask = null;
                        }

                        HouseAccountPaymentFragment.super.requestToCancelPayment();
                    }
                },
                null);
    }
}
