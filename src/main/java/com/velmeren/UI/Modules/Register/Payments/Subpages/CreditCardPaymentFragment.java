/*
 * Builds a card payment request from the form (swipe data, or a typed number, CVV and expiry) and
 * the order, sends it with CreditCardPaymentTask, and turns an approved response into a DBPayment.
 * The pay button runs initiatePaymentFlow, which checks the card data, switches to LOADING and
 * calls finalizePayment on success. The state returns to DEFAULT once the task reports back.
 * Subclasses override getCreditCardPaymentRequest, showPaymentForm and finalizePayment to change
 * the form or the request. mPaymentTask holds the running task so that a cancel can stop it.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Card payment through the gateway (pos/payment/creditcard): swipe data or a typed card number,
 * expiry and CVV; subclasses pay with a saved token instead.
 */
public class CreditCardPaymentFragment extends BaseCreditCardPaymentFragment {

    /**
     * In DEFAULT the pay button can be pressed. LOADING disables the button and shows the progress
     * bar while a gateway call is running.
     */
    protected enum State {
        DEFAULT,
        LOADING
    }

    protected ViewGroup mForm;
    protected TextInputFormItem mSwipeDataItem;
    protected TextInputFormItem mCardNumberItem;
    protected TextInputFormItem mCvvItem;
    protected TextInputFormItem mExpirationDateItem;
    protected OptionFormItem mTokenItem;
    protected TextView mCreditCardPaymentNotes;
    private Button mPayButton;
    private ProgressBar mProgressBar;

    private State mState = State.DEFAULT;
    /**
     * Non-null only while a gateway call is in flight; it is cleared by the completion callback
     * and by a cancel.
     */
    private CreditCardPaymentTask mPaymentTask;

    public CreditCardPaymentFragment() {
        setNavigationBarVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit_card_payment, container, false);

        mForm = view.findViewById(R.id.form);
        mPaymentTitleTextView = view.findViewById(R.id.paymentTitle);
        mPaymentTotalTextView = view.findViewById(R.id.paymentTotal);
        mSwipeDataItem = view.findViewById(R.id.swipe_data_item);
        mCardNumberItem = view.findViewById(R.id.card_number_item);
        mCvvItem = view.findViewById(R.id.cvv_item);
        mExpirationDateItem = view.findViewById(R.id.expiration_date_item);
        mTokenItem = view.findViewById(R.id.token_item);
        mCreditCardPaymentNotes = view.findViewById(R.id.credit_card_payment_notes);
        mPayButton = view.findViewById(R.id.actionButton);
        mProgressBar = view.findViewById(R.id.progressBar);

        // The notes text is set here but stays hidden unless a subclass shows it, because
        // showPaymentForm hides it.
        mCreditCardPaymentNotes.setText(getCreditCardReminder());
        // The button reads as refund or add payment depending on whether this page is taking a
        // refund.
        mPayButton.setText(LocalizationManager.getString(isRefund() ? R.string.app_general_refund : R.string.app_general_add_payment));
        mPayButton.setOnClickListener(v -> initiatePaymentFlow());

        updateTitle();
        // showPaymentForm is called here because it returns without doing anything until mForm has
        // been found.
        showPaymentForm();
        return view;
    }

    /**
     * The state is recorded even before the view exists; the button and progress bar are updated
     * only once they have been found.
     */
    protected void setState(State state) {
        mState = state;
        if (mPayButton != null) {
            mPayButton.setEnabled(state == State.DEFAULT);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
        }
    }

    protected State getState() {
        return mState;
    }

    /**
     * Always true here; subclasses can override this hook.
     */
    protected boolean isSignatureEnabled() {
        return true;
    }

    /**
     * Card entry: the token list stays hidden.
     */
    public void showPaymentForm() {
        if (mForm == null) {
            return;
        }
        mTokenItem.setVisibility(View.GONE);
        mCreditCardPaymentNotes.setVisibility(View.GONE);
        setState(State.DEFAULT);
    }

    protected CreditCardPaymentTask.CreditCardPaymentRequest getCreditCardPaymentRequest(DBOrder order, DBCustomer customer) {
        CreditCardPaymentTask.CreditCardPaymentRequest request = new CreditCardPaymentTask.CreditCardPaymentRequest();
        String swipeData = mSwipeDataItem != null ? mSwipeDataItem.getValue() : null;

        // Any swipe data makes this a Swipe request, otherwise it is Entry. This method never
        // builds a Token request.
        request.type = TextUtils.isEmpty(swipeData)
                ? CreditCardPaymentTask.CreditCardPaymentType.Entry
                : CreditCardPaymentTask.CreditCardPaymentType.Swipe;
        request.temporaryOrderId = order.temporaryOrderId;
        request.order = order;
        request.customerId = customer != null ? customer.id : null;
        request.ticketTotal = order.getTotal();
        request.paymentAmount = getFullPaymentAmount();
        request.isRefund = isRefund();
        // Null swipe data is sent as an empty string. The typed fields go through valueOf, which
        // trims them and gives "" for a missing item.
        request.swipeData = swipeData == null ? "" : swipeData;
        request.creditCardNumber = valueOf(mCardNumberItem);
        request.cvv = valueOf(mCvvItem);
        // An unreadable expiry becomes null here, which then fails the typed-card check in
        // initiatePaymentFlow.
        request.expirationDate = parseExpirationDate(valueOf(mExpirationDateItem));
        request.referenceNumber = getTransactionRefNumForOrder(order);

        DBCompany company = DBCompany.currentCompany();
        // Without a current company, the provider id is left unset.
        if (company != null) {
            request.creditCardProviderId = company.getCreditCardProvider().getProviderId();
        }
        return request;
    }

    private static String valueOf(TextInputFormItem item) {
        return item != null ? item.getEditText().getText().toString().trim() : "";
    }

    /**
     * "MM/yy" (or "MMyy"); null when it can't be read.
     */
    static Date parseExpirationDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Non-digits are dropped first, so "12/25" and "1225" both become "1225". "12/2025"
        // becomes six digits and returns null.
        String digits = value.replaceAll("[^0-9]", "");
        if (digits.length() != 4) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMyy", Locale.US);
            // Strict parsing rejects an impossible month: "1325" throws and gives null instead of
            // rolling over into the next year.
            format.setLenient(false);
            return format.parse(digits);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Sends the payment to the gateway; the listener hears of it when it is approved.
     */
    protected void initiatePaymentFlow() {
        // A second press while a call is running is ignored.
        if (mState == State.LOADING) {
            return;
        }
        DBOrder order = getOrder();
        CreditCardPaymentTask.CreditCardPaymentRequest request = getCreditCardPaymentRequest(order, order.getCustomer());
        // Unless the request is Token, it needs swipe data or both a card number and a readable
        // expiry; the CVV is not checked. For example, a typed number with expiry "13/25" fails
        // here and the toast is shown.
        if (request.type != CreditCardPaymentTask.CreditCardPaymentType.Token
                && TextUtils.isEmpty(request.swipeData)
                && (TextUtils.isEmpty(request.creditCardNumber) || request.expirationDate == null)) {
            ICAlertDialog.toastError(R.string.register_credit_card_data_missing);
            return;
        }

        setState(State.LOADING);
        mPaymentTask = new CreditCardPaymentTask(request, (task, success, errorMessage, response) -> {
            // The field is cleared first so a new payment can start. If the fragment is no longer
            // attached to an activity, nothing else happens.
            mPaymentTask = null;
            if (getActivity() == null) {
                return;
            }
            // The state change and the result are handled on the UI thread. The state goes back to
            // DEFAULT whether or not the payment succeeded.
            getActivity().runOnUiThread(() -> {
                setState(State.DEFAULT);
                // Only a successful call that has a response becomes a payment; anything else
                // shows the gateway's error message.
                if (success && response != null) {
                    finalizePayment(response);
                } else {
                    ICAlertDialog.toastError(errorMessage);
                }
            });
        });
        mPaymentTask.execute();
    }

    protected void finalizePayment(CreditCardPaymentTask.CreditCardPaymentResponse response) {
        // The amount the gateway returned is used when present; otherwise it falls back to the
        // full amount this page was asked to take.
        double amount = response.amount != null ? response.amount : getFullPaymentAmount();
        DBPayment payment = preparePayment(amount);
        payment.externalTransactionData = response.transactionData;
        payment.creditCardProviderId = response.creditCardProviderId;
        // The filled payment and the provider id are handed to the base class overload, which
        // finishes the payment.
        finalizePayment(payment, response.creditCardProviderId);
    }

    @Override
    public void requestToCancelPayment() {
        // A running gateway call is stopped before the base class cancels the page.
        if (mPaymentTask != null) {
            mPaymentTask.stop();
            mPaymentTask = null;
        }
        super.requestToCancelPayment();
    }
}
