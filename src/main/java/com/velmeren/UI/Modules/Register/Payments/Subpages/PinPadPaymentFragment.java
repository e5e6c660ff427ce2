/*
 * Runs a card payment on an external pin pad from the register's payment screen. It can collect
 * tips and charity first, then connects the device and starts a sale, refund or void. It turns the
 * device's callbacks into a finished payment, a recovered-transaction prompt or an on-screen
 * error. A State value chooses which of the error, wait and signature panels is visible, and a
 * separate connection state drives the status glyph and its pulsing glow. Device callbacks that
 * touch views post their work to the UI thread. A static record of the last card and order is
 * shared by every instance and used to warn when one card pays a different order.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.Devices.PaymentContext;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Listeners.OnSingleClickListener;
import com.velmeren.UI.Shared.Controls.FontAwesomeGlyphView;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Signature.SignatureView;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the device's transaction listener, so the pin pad reports connection, messages,
 * signature requests, completion, recovery and errors back through the onPinPad* methods below.
 */
public class PinPadPaymentFragment extends BaseCreditCardPaymentFragment implements PaymentDevice.PinPadTransactionListener {
    /**
     * Default shows no panel, Error and Recover share the error container, Wait and Tips share the
     * wait container, and Signature shows the in-fragment signature view.
     */
    public enum State {
        Default,
        Error,
        Wait,
        Tips,
        Signature,
        Recover
    }

    private PaymentDevice mPaymentDevice;
    private View mErrorContainer;
    private View mWaitContainer;
    private TextView mErrorTitleTextView;
    private TextView mErrorMessageTextView;
    private Button mRetryButton;
    private Button mPrintCustomerCopyButton;
    private Button mPrintMerchantCopyButton;
    private TextView mWaitingMessageTextView;
    private SignatureView mSignatureView;
    private State mState;
    private int mMargin;
    /**
     * Shown on the cashier's screen only when setupPinPad enters Wait; the customer display always
     * gets the fixed waiting message instead.
     */
    private int mWaitingMessageResourceId = R.string.cc_payment_waiting_for_pin_pad;

    /**
     * Set by the completed or recovered callback, and read by finalizePayment and the card-reuse
     * checks, so those must run only after one of the two callbacks has stored it.
     */
    private TransactionInfo mTransactionInfo;

    protected FontAwesomeGlyphView mDeviceStatusIndicator;
    private FontAwesomeGlyphView mDeviceStatusIndicatorGlow;

    private View mRecoverButtonsLayout;
    private Button mAcceptRecoveredTransactionButton;
    private Button mDeclineRecoveredTransactionButton;

    /**
     * Kept so setupPinPad can skip switching back to Connecting, which would restart the glow
     * animation, when the device is already Connected.
     */
    private DeviceConnectionIndicatorState mDeviceState;

    public PinPadPaymentFragment() {
        super();

        setNavigationBarVisible(false);
    }

    protected PaymentDevice getPaymentDevice() {
        return mPaymentDevice;
    }

    /**
     * Every non-null device gets a null allowed card type when it is set; a null device is stored
     * without that call.
     */
    protected void setPaymentDevice(PaymentDevice paymentDevice) {
        mPaymentDevice = paymentDevice;

        if (paymentDevice != null) {
            mPaymentDevice.setAllowedCardType(null);
        }
    }

    /**
     * Read only in onCreateView and applied as equal padding on all four sides when positive, so
     * it must be set before the view is created.
     */
    public void setMargin(int margin) {
        mMargin = margin;
    }

    public void setWaitingMessage(int waitingMessageResourceId) {
        mWaitingMessageResourceId = waitingMessageResourceId;
    }

    protected State getState() {
        return mState;
    }

    /**
     * The button visibilities are refreshed on every call, but the panels, title and customer
     * display message change only when the state really changes. For example, calling
     * setState(Error) twice updates the retry button twice but pushes the failure message to the
     * customer display once.
     */
    protected void setState(State state) {
        final boolean isRecoverState = state == State.Recover;
        final boolean isErrorState = state == State.Error;
        final boolean isWaitingState = ((state == State.Wait) || (state == State.Tips));
        final boolean isCustomerReceiptAvailable = false;
        final boolean isMerchantReceiptAvailable = false;

        mRetryButton.setVisibility(isErrorState ? View.VISIBLE : View.GONE);

        if (mRecoverButtonsLayout != null) {
            mRecoverButtonsLayout.setVisibility(isRecoverState ? View.VISIBLE : View.GONE);
        }

        if (mPrintCustomerCopyButton != null) {
            mPrintCustomerCopyButton.setVisibility(isCustomerReceiptAvailable ? View.VISIBLE : View.GONE);
        }

        if (mPrintMerchantCopyButton != null) {
            mPrintMerchantCopyButton.setVisibility(isMerchantReceiptAvailable ? View.VISIBLE : View.GONE);
        }

        // The rest of the method depends on a state change, so repeating the same state is a no-op
        // past this point.
        if (mState == state) {
            return;
        }

        mState = state;

        mErrorContainer.setVisibility((isErrorState || isRecoverState) ? View.VISIBLE : View.GONE);
        mWaitContainer.setVisibility(isWaitingState ? View.VISIBLE : View.GONE);
        mSignatureView.setVisibility(mState == State.Signature ? View.VISIBLE : View.GONE);

        if (isErrorState || isRecoverState) {
            int errorTitleId = isRecoverState
                    ? R.string.pinpad_transaction_recovered
                    : R.string.pinpad_transaction_error;
            mErrorTitleTextView.setText(errorTitleId);
        }

        // The message is classified from the text already in the error view, so callers must set
        // that text before switching to Error. For example, "Transaction aborted" lowercased
        // contains "aborted" and sends the cancelled message; any other text sends the
        // ask-for-help message.
        if (mState == State.Error) {
            String errorMsg = mErrorMessageTextView.getText().toString();
            if (errorMsg.toLowerCase().contains("cancelled") ||
                    errorMsg.toLowerCase().contains("canceled")
                    || errorMsg.toLowerCase().contains("aborted"))
                getCustomerDisplay().pushMessage(R.string.cc_payment_transaction_cancelled, true);
            else
                getCustomerDisplay().pushMessage(R.string.cc_payment_transaction_failed_ask_for_help, true);
        }
    }

    /**
     * Cancelling is blocked while the in-fragment signature is shown. In Tips an available device
     * is cancelled and the base cancellation still runs. In Wait with an available device the
     * request goes only to the device and the method returns early. Without a device, the base
     * cancellation runs.
     */
    @Override
    public void requestToCancelPayment() {
        if (mState == State.Signature) {
            ICAlertDialog.warning(R.string.please_finish_the_transaction);
        } else {
            boolean isPaymentDeviceAvailable = (mPaymentDevice != null) && mPaymentDevice.isAvailable();
            boolean isWaitingForSignature = false;

            if (isPaymentDeviceAvailable) {
                if (mState == State.Tips) {
                    mPaymentDevice.cancelTransaction();
                }
            }

            if (mState == State.Wait) {
                // The customer display may be in signature mode while the fragment is still in
                // Wait, because customer-display signatures leave the fragment state unchanged.
                isWaitingForSignature = getCustomerDisplay().getState() == CustomerDisplayServer.State.SIGNATURE;
                if (isWaitingForSignature) {
                    // we need to pop SIGNATURE state to continue  using customer display
                    getCustomerDisplay().popState();
                }
                if (isPaymentDeviceAvailable) {
                    if (isWaitingForSignature) {
                        // A pending signature is answered with a null signature rather than
                        // cancelled outright.
                        mPaymentDevice.confirmSignature(null);
                    } else {
                        mPaymentDevice.cancelTransaction();
                    }
                    return;
                }
            }
            super.requestToCancelPayment();
        }
    }

    /**
     * Both amount setters refresh the title, which invalidateView does only once a view exists.
     */
    @Override
    public void setRequestedPaymentAmount(double requestedPaymentAmount) {
        super.setRequestedPaymentAmount(requestedPaymentAmount);

        invalidateView();
    }

    @Override
    public void setTipAmount(double tipAmount) {
        super.setTipAmount(tipAmount);

        invalidateView();
    }

    /**
     * Disconnects the device before the base teardown so it is not left connected after the screen
     * goes away.
     */
    @Override
    public void onDestroyView() {
        if (mPaymentDevice != null) {
            mPaymentDevice.disconnect();
        }

        super.onDestroyView();
    }

    /**
     * Looks up views from the layout given by getLayoutResId. The recover and print buttons may be
     * missing, so their listeners are attached only when found. The retry button, containers, text
     * views and signature view are used without checks and must exist in any layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResId(), container, false);

        mPaymentTitleTextView = (TextView) view.findViewById(R.id.paymentTitle);
        mPaymentTotalTextView = (TextView) view.findViewById(R.id.paymentTotal);

        mDeviceStatusIndicator = (FontAwesomeGlyphView) view.findViewById(R.id.deviceStatusIndicator);
        mDeviceStatusIndicatorGlow = (FontAwesomeGlyphView) view.findViewById(R.id.deviceStatusIndicatorGlow);
        mErrorContainer = view.findViewById(R.id.errorContainer);
        mWaitContainer = view.findViewById(R.id.waitContainer);
        mErrorTitleTextView = (TextView) view.findViewById(R.id.errorTitleTextView);
        mErrorMessageTextView = (TextView) view.findViewById(R.id.errorMessageTextView);
        mRecoverButtonsLayout = view.findViewById(R.id.recover_buttons_layout);
        mRetryButton = (Button) view.findViewById(R.id.retryButton);
        mAcceptRecoveredTransactionButton = (Button) view.findViewById(R.id.accept_recover_button);
        mDeclineRecoveredTransactionButton = (Button) view.findViewById(R.id.decline_recover_button);
        mPrintCustomerCopyButton = (Button) view.findViewById(R.id.printCustomerCopyButton);
        mPrintMerchantCopyButton = (Button) view.findViewById(R.id.printMerchantCopyButton);
        mWaitingMessageTextView = (TextView) view.findViewById(R.id.waitingMessageTextView);
        mSignatureView = (SignatureView) view.findViewById(R.id.signature_view);

        mRetryButton.setOnClickListener(mRetryButtonListener);
        if (mAcceptRecoveredTransactionButton != null) {
            mAcceptRecoveredTransactionButton.setOnClickListener(mAcceptRecoveredTransactionButtonListener);
        }
        if (mDeclineRecoveredTransactionButton != null) {
            mDeclineRecoveredTransactionButton.setOnClickListener(mDeclineRecoveredTransactionButtonListener);
        }
        if (mPrintCustomerCopyButton != null) {
            mPrintCustomerCopyButton.setOnClickListener(mCustomerReceiptButtonListener);
        }
        if (mPrintMerchantCopyButton != null) {
            mPrintMerchantCopyButton.setOnClickListener(mMerchantReceiptButtonListener);
        }

        // Makes links in error messages clickable.
        mErrorMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mSignatureView.setListener(this);

        // Takes the default payment device each time the view is created; null here leads to the
        // unavailable error in onViewCreated.
        setPaymentDevice(DeviceManager.getDefaultPaymentDevice());

        if (mMargin > 0) {
            view.setPadding(mMargin, mMargin, mMargin, mMargin);
        }

        // Starts with the static disconnected glyph and no glow until setupPinPad begins
        // connecting.
        setDeviceConnectionState(DeviceConnectionIndicatorState.Disconnected);

        return view;
    }

    /**
     * Subclasses may supply another layout, which must still contain the required view ids.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_pin_pad_payment;
    }

    /**
     * Starts the flow once the view exists. An existing Error or Recover state is left as it is.
     * Otherwise tips, then charity, then the pin pad are tried in that order, and each prompt that
     * is shown takes over and ends the method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if ((mState == State.Error) || (mState == State.Recover)) {
            return;
        }

        if (mPaymentDevice == null) {
            mErrorMessageTextView.setText(R.string.cc_payment_processing_unavailable);
            setState(State.Error);
            return;
        }

        setState(State.Default);

        // Tip request failures are shown as pin pad errors, using the exception message or a
        // generic tips-failed text when there is none.
        Callback<Object> errorCallback = new Callback<Object>() {
            @Override
            public void onError(Exception error) {
                onPinPadError((error != null) && (error.getMessage() != null)
                        ? error.getMessage()
                        : LocalizationManager.getString(R.string.pinpad_tips_request_failed));
            }
        };

        if (promptForTips(errorCallback)) {
            return; // promptForTips will call setupPinPad() in case of success
        }

        if (promptForCharity()) {
            return; // promptForCharity will call setupPinPad() in case of success
        }

        setupPinPad();
    }

    /**
     * Gives the device its context, listener and payment method before anything else, because
     * every later step reports through that listener. An unfinished earlier payment on a device
     * that can print receipts goes to the receipt dialog instead of connecting. Otherwise the
     * fragment enters Wait and connects, and onPinPadConnected then starts the transaction.
     */
    private void setupPinPad() {
        if (mPaymentDevice == null) {
            mErrorMessageTextView.setText(R.string.cc_payment_processing_unavailable);
            setState(State.Error);
            return;
        }

        mPaymentDevice.setContext(getActivity());
        mPaymentDevice.setTransactionListener(this);
        mPaymentDevice.setPaymentMethod(getPaymentMethod());

        // Entering the receipt dialog here leaves the state and connection indicator unchanged.
        if (isPreviousPaymentUnfinished() && mPaymentDevice.canPrintReceipts()) {
            requestPrintedReceiptInfoIfAny();
            return;
        }

        if (mDeviceState != DeviceConnectionIndicatorState.Connected) {
            setDeviceConnectionState(DeviceConnectionIndicatorState.Connecting);
        }

        getCustomerDisplay().pushMessage(R.string.cc_payment_waiting_for_pin_pad, false);
        mWaitingMessageTextView.setText(mWaitingMessageResourceId);
        setState(State.Wait);

        mPaymentDevice.connect();
    }

    /**
     * Asks the cashier to finish an interrupted payment from its printed receipt, offering three
     * choices: submit an amount and auth code, run the payment again on the terminal, or cancel.
     * The dialog cannot be dismissed by tapping outside it. The submit listener is attached after
     * show(), so failed validation leaves the dialog open.
     */
    private void requestPrintedReceiptInfoIfAny() {
        DBEmployee currentUser = DBEmployee.getCurrentUser();
        // Falls back to the session's user id when there is no current employee record, so log
        // lines always name someone.
        String userInfo = currentUser != null ? currentUser.toString() : String.valueOf(UserSession.getInstance().getCurrentUserId());
        LogManager.log("User %s is requested to enter payment details from receipt", userInfo);
        DeviceManager.recordAnalyticsEvent("payment_incomplete");

        DBPayment.PaymentInProgressInfo paymentInProgressInfo = getPaymentInProgressInfo();

        CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
        builder.setTitle(R.string.transaction_restoration);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no dialog is shown and the fragment stays in its current state.
        if (inflater == null) {
            LogManager.log("Failed to create inflater.");
            return;
        }
        View receiptEditView = inflater.inflate(R.layout.receipt_data, (ViewGroup) getView(), false);

        final FinancialFormItem amountItem = (FinancialFormItem) receiptEditView.findViewById(R.id.amount_item);
        // Prefills the amount with the in-progress amount so the cashier only corrects it when the
        // receipt differs.
        amountItem.setValue(paymentInProgressInfo.amount);
        amountItem.setFragmentManager(getChildFragmentManager());

        final TextInputFormItem authCodeItem = (TextInputFormItem) receiptEditView.findViewById(R.id.auth_code_item);

        builder.setView(receiptEditView);
        builder.setPositiveButton(R.string.app_general_submit, null);
        // Clears the in-progress info and runs setupPinPad again, so the payment is processed on
        // the terminal from scratch.
        builder.setNeutralButton(R.string.proceed_on_terminal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogManager.log("User %s selected Re-Process the payment", userInfo);
                setPaymentInProgressInfo(null);
                setupPinPad();
            }
        });
        // Cancel only logs; no state or device call follows.
        builder.setNegativeButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogManager.log("User %s cancelled the 'Enter Authcode' dialog", userInfo);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        Button submitButton = builder.getPositiveButton();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountItem.clearFocus();
                authCodeItem.clearFocus();

                // The amount is rounded to cents only for validation and logging. An entry that
                // rounds to 0.00 or below is rejected, and so is an empty auth code. The unrounded
                // value is what gets stored.
                Double approvedAmount = amountItem.getValue();
                String authCode = authCodeItem.getValue();
                double moneyAmount = Money.roundToCents(approvedAmount);

                if (moneyAmount <= 0) {
                    amountItem.showFailedValidationState();
                    return;
                }

                if (TextUtils.isEmpty(authCode)) {
                    authCodeItem.showFailedValidationState();
                    return;
                }

                LogManager.log("User %s entered amount: %s, auth code: '%s' to the 'Enter Authcode' dialog", userInfo, Money.formatCurrency(moneyAmount), authCode);
                DeviceManager.recordAnalyticsEvent("payment_recovered");

                paymentInProgressInfo.amount = approvedAmount;
                // The device completes the payment from the receipt data, and its result comes
                // back through the transaction listener callbacks.
                mPaymentDevice.finishPaymentByReceiptData(paymentInProgressInfo, authCode);
                dialog.dismiss();
            }
        });
    }

    /**
     * Guarded because the setters can be called before the view exists or after it is destroyed.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        updateTitle();
    }

    private final View.OnClickListener mRetryButtonListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            retryPayment();
        }
    };

    /**
     * Notifies the listener before setupPinPad so it knows about the retry before the fragment
     * returns to Wait.
     */
    private void retryPayment() {
        notifyListenerOfPaymentRetry();
        setupPinPad();
    }

    /**
     * Accepts a recovered transaction. Any amount approved above the full payment amount becomes
     * the tip on a sale. For example, 55.00 approved against 50.00 due sets a 5.00 tip. The tip is
     * then added to the transaction info here, because the recovered callback, unlike the
     * completed one, does not add it.
     */
    private final View.OnClickListener mAcceptRecoveredTransactionButtonListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            double transactionOverage = Money.roundToCents(mTransactionInfo.mApprovedAmount - getFullPaymentAmount());
            if (transactionOverage > 0 && !isRefund()) {
                setTipAmount(transactionOverage);
            }

            // Register a tip amount to preserve the full approved amount in the payment
            mTransactionInfo.mTipAmount += getTipAmount();

            finalizePayment();
        }
    };

    /**
     * Counts another transaction attempt for this payment method before starting over, so the
     * recovered transaction is not reused.
     */
    private final View.OnClickListener mDeclineRecoveredTransactionButtonListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            getOrder().incrementTransactionAttempt(getPaymentMethod());
            retryPayment();
        }
    };

    private View.OnClickListener mCustomerReceiptButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener mMerchantReceiptButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Tips reuse the wait panel, and the connection glyph is hidden while tips are collected
     * because no device connection is in progress yet.
     */
    @Override
    protected void onWaitingForTips() {
        setState(State.Tips);
        setDeviceConnectionState(DeviceConnectionIndicatorState.Hidden);
    }

    /**
     * Tips arriving outside the Tips state are logged and dropped. When a charity request is still
     * needed, setupPinPad waits for onCharityReceived instead of running here.
     */
    @Override
    protected void onTipsReceived(double tips) {
        if (getState() != State.Tips) {
            LogManager.log("WARNING! Tips received unexpectedly");
            return;
        }

        getCustomerDisplay().updateTipState(null, tips);
        super.onTipsReceived(tips);

        if (!DBCompany.isCharityRequestNeeded(getOrder())) {
            setupPinPad();
        }
    }

    @Override
    protected void onCharityReceived(double amount) {
        super.onCharityReceived(amount);

        invalidateView();

        setupPinPad();
    }

    /**
     * An error or recovery shown by the device listener takes priority, so a late signature is not
     * passed to the device.
     */
    @Override
    protected void onSignatureReceived(String imageB64) {
        super.onSignatureReceived(imageB64);

        if ((mState == State.Error) || (mState == State.Recover)) {
            // Ignore signature. An error was shown by pin pad transaction listener
            return;
        }

        mPaymentDevice.confirmSignature(imageB64);
    }

    /**
     * A void payment is reported to the listener as cancelled and no new payment is built.
     * Otherwise the payment is built from the approved amount and finalized. The card-reuse check
     * must run before rememberCardLastDigits, or it would compare the card with itself.
     */
    private void finalizePayment() {
        if (getOriginalPayment() != null && getOriginalPayment().isVoid()) {
            notifyListenerOfCancelledPayment(getOriginalPayment());
            return;
        }

        DBPayment payment = preparePayment(mTransactionInfo.mApprovedAmount);

        LogManager.log("Payment prepared: %s", payment);

        payment.setPaymentTransactionInfo(mTransactionInfo);

        LogManager.log("Payment transaction info amount: %s", mTransactionInfo.mApprovedAmount);

        finalizePayment(payment);

        checkForReusedCardAndShowWarningIfNeeded();
        rememberCardLastDigits();
    }

    /**
     * Refunds, which have an original payment, use the base fee. For new payments the fee is zero
     * when the terminal charges it, and the base fee otherwise.
     */
    @Override
    public double getApprovedServiceFeeAmount() {
        DBPayment originalPayment = getOriginalPayment();
        if (originalPayment != null) {  // this is a refund payment
            return super.getApprovedServiceFeeAmount();
        } else {
            boolean isTerminalFeeSupported = DBCompany.isTerminalBasedCdpSupported();

            if (isTerminalFeeSupported) {
                // Pin pad takes a card fee amount from a client automatically
                return 0;
            } else {
                return super.getApprovedServiceFeeAmount();
            }
        }
    }

    /**
     * Does nothing in Error or Recover, or without a device. A terminal-charged fee is taken out
     * of the amount because the terminal adds it itself. For example, 52.00 with a 2.00 fee sends
     * 50.00, and a refund sends -50.00 before refund adjustments. Voids and returns reference the
     * original transaction, and sales begin with the amount.
     */
    private void initiatePinPadTransaction() {
        if ((mState == State.Error) || (mState == State.Recover) || (mPaymentDevice == null)) {
            return;
        }

        setState(State.Wait);

        double amount = getFullPaymentAmount();
        final boolean isTerminalFeeSupported = DBCompany.isTerminalBasedCdpSupported();

        if (isTerminalFeeSupported) {
            // service fee is already added
            amount = Money.subtract(amount, getServiceFeeAmount());
        }

        // Negates only positive amounts, so an amount that is already negative, or zero, is not
        // flipped again.
        if (amount > 0 && isRefund()) {
            amount = -amount;
        }

        DBPayment originalPayment = getOriginalPayment();
        DBOrder order = getOrder();
        // Without an order the device gets no new payment context.
        if (order != null) {
            mPaymentDevice.setPaymentContext(createPaymentContextFromOrder(order));
        }

        if (originalPayment != null) {
            amount = getFinalAmountForRefund(amount);
            if (originalPayment.isVoid()) {
                mPaymentDevice.voidTransaction(originalPayment.getPaymentTransactionInfo(order), amount);
            } else {
                mPaymentDevice.returnTransactionById(originalPayment.getPaymentTransactionInfo(order), amount);
            }
        } else {
            mPaymentDevice.beginTransactionWithAmount(amount);
        }
    }

    /**
     * Adjusts a refund amount only when the original payment, order and method are all present. A
     * void uses the original payment amount plus the approved fee and ignores the amount passed
     * in. A suggested method without terminal fees adds the fee, so -50.00 with a 2.00 fee becomes
     * -48.00. A non-suggested method with terminal fees subtracts the fee. Any other case returns
     * the amount unchanged.
     */
    private double getFinalAmountForRefund(double amount){
        DBOrder order = getOrder();
        DBPayment originalPayment = getOriginalPayment();
        PaymentMethod paymentMethod = getPaymentMethod();
        if(originalPayment != null && order != null && paymentMethod != null) {
            boolean isTerminalFeeSupported = DBCompany.isTerminalBasedCdpSupported();
            double serviceFeeAmount = getApprovedServiceFeeAmount();
            boolean isVoid = originalPayment.isVoid();

            if (isVoid) {
                amount = Money.add(originalPayment.paymentAmount, serviceFeeAmount);
            } else if (!isTerminalFeeSupported && paymentMethod.isSuggestedPaymentMethod()) {
                amount = Money.add(amount, serviceFeeAmount);
            } else if (isTerminalFeeSupported && !paymentMethod.isSuggestedPaymentMethod()) {
                amount = Money.subtract(amount, serviceFeeAmount);
            }
        }
        return amount;
    }

    /**
     * Builds the device's payment context from the order, the company settings and this fragment's
     * method. A missing company or currency leaves tip separation off and the currency code null.
     * The tip is converted to cents by the device.
     */
    private PaymentContext createPaymentContextFromOrder(DBOrder order){
        PaymentContext paymentContext = new PaymentContext();

        String transactionRefNum = getTransactionRefNumForOrder(order);
        paymentContext.setUserTransactionRefNum(transactionRefNum);
        paymentContext.setPaymentInProgressInfo(getPaymentInProgressInfo());

        DBCompany currentCompany = DBCompany.currentCompany();
        paymentContext.setShouldStoreTipsSeparately(currentCompany != null && currentCompany.isTipAdjustEnabled());

        DBCurrency currency = currentCompany == null ? null : currentCompany.getCurrency();
        final String currencyCode = currency == null ? null : currency.currencyCode;
        paymentContext.setCurrencyCode(currencyCode);

        paymentContext.setTipAmount(mPaymentDevice.getPaymentAmountInCents(getTipAmount()));

        paymentContext.setOrder(order);
        paymentContext.setOrderId(order.temporaryOrderId);
        paymentContext.setExternalCustomerId(order.getExternalCustomerId());
        DBCustomer customer = order.getCustomer();
        final boolean customerNotEmpty = DBCustomer.isValidCustomer(customer);

        paymentContext.setCustomStringSet(order.getCustomAttributes().sumupAppliedDiscounts);
        // True whenever the order already holds any credit-card payment, so for SumUp providers
        // the sign-in is skipped in that case.
        final boolean isCreditCardRefund = !order.getPaymentsOfType(PaymentMethod.Type.CreditCard).isEmpty();
        final boolean skipSignIn = SumUpManager.isPaymentProvider() && isCreditCardRefund;
        paymentContext.setShouldSkipSignIn(skipSignIn);
        PaymentMethod paymentMethod = getPaymentMethod();
        final DBPaymentSettings paymentSettings = paymentMethod == null ? null : paymentMethod.getPaymentSettings();
        paymentContext.setShouldEnableTips(paymentSettings != null && paymentSettings.promptTip);

        // Tokens are requested only when the company enables token processing and the customer is
        // valid. Adyen additionally requires the order itself to need tokenization.
        boolean shouldRequestToken = currentCompany != null &&
                currentCompany.isTokenCreditCardProcessingEnabled() &&
                customerNotEmpty;
        if (AdyenManager.isPaymentProvider() && shouldRequestToken) {
            shouldRequestToken = order.isCardTokenizationRequired();
        }
        paymentContext.setShouldRequestToken(shouldRequestToken);

        return paymentContext;
    }

    /**
     * Device callbacks may come from another thread, so the indicator change and the transaction
     * start are posted to the UI thread.
     */
    @Override
    public void onPinPadConnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDeviceConnectionState(DeviceConnectionIndicatorState.Connected);
                initiatePinPadTransaction();
            }
        });
    }

    @Override
    public void onPinPadDisconnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDeviceConnectionState(DeviceConnectionIndicatorState.Disconnected);
            }
        });
    }

    /**
     * Updates only the customer display; the cashier's screen keeps its current message.
     */
    @Override
    public void onPinPadReady() {
        getCustomerDisplay().pushMessage(R.string.cc_payment_pin_pad_ready_for_card, false);
    }

    /**
     * Appends an ellipsis to every message. Warnings appear as an error toast, and other messages
     * replace the waiting text, all on the UI thread.
     */
    @Override
    public void onPinPadMessageReceived(String message, boolean isWarning) {
        final String info = message + "...";
        ThreadsHelper.runOnUiThread(() -> {
            if (isWarning) {
                ICAlertDialog.toastError(info);
            } else {
                mWaitingMessageTextView.setText(info);
            }
        });
    }

    /**
     * Signature disabled: a message is shown and the device gets an empty signature after 2000 ms.
     * Signature enabled and the customer display able to capture it: the fragment enters its
     * waiting-for-signature step and pushes signature mode to the display. Otherwise the
     * in-fragment signature view is shown.
     */
    @Override
    public void onPinPadSignatureRequested() {
        final boolean isSignatureEnabled = DBCompany.requireSignature();
        boolean shouldShowCustomerDisplaySignature = isSignatureEnabled && DBCustomerDisplay.canCaptureSignature();

        if (!shouldShowCustomerDisplaySignature && !isSignatureEnabled) {
            onPinPadMessageReceived("Signature verification is required, please print receipt to capture signature at the end of the transaction", false);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPaymentDevice.confirmSignature("");
                }
            }, 2000);
        } else if (shouldShowCustomerDisplaySignature) {
            onWaitingForSignature(true);
            getCustomerDisplay().pushState(CustomerDisplayServer.State.SIGNATURE);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setState(PinPadPaymentFragment.State.Signature);
                }
            });
        }
    }

    /**
     * Disconnects before finalizing and adds the fragment's tip to the device's info so the full
     * approved amount reaches the payment. The finalizing itself runs on the UI thread.
     */
    @Override
    public void onPinPadTransactionCompleted(TransactionInfo info) {
        mPaymentDevice.disconnect();
        mTransactionInfo = info;

        // Register a tip amount to preserve the full approved amount in the payment
        mTransactionInfo.mTipAmount += getTipAmount();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalizePayment();
            }
        });
    }

    /**
     * Holds the masked card number and order id of the last new sale. Numbers are compared after
     * trimming, so "**** 1234" matches " **** 1234 ". An empty number on either side, or a null
     * order id on either side, never counts as a match, and the same order never counts as reuse.
     */
    private static class LastPaymentInfo {
        private final String mMaskedPan;
        private final Long mOrderMobileId;

        LastPaymentInfo(String maskedPan, Long orderMobileId) {
            mMaskedPan = maskedPan;
            mOrderMobileId = orderMobileId;
        }

        boolean isSameCardOnDifferentOrder(String maskedPan, Long orderMobileId) {
            if (TextUtils.isEmpty(mMaskedPan) || TextUtils.isEmpty(maskedPan)) {
                // Do not compare empty card numbers
                return false;
            }

            if (!mMaskedPan.trim().equals(maskedPan.trim())) {
                return false;
            }

            // Same cards are not "the same" if the orders are the same
            return (mOrderMobileId != null) && (orderMobileId != null) && !mOrderMobileId.equals(orderMobileId);
        }
    }

    /**
     * Static, so it survives past each fragment and compares consecutive payments made on
     * different screens.
     */
    private static LastPaymentInfo sLastPaymentInfo;

    /**
     * Warns only for new sales, not refunds or payments tied to an original payment. The card
     * shown in the warning is reformatted for the receipt before display.
     */
    private void checkForReusedCardAndShowWarningIfNeeded() {
        DBOrder order = getOrder();

        boolean sameCardReused = (order != null) && (sLastPaymentInfo != null) && sLastPaymentInfo.isSameCardOnDifferentOrder(mTransactionInfo.mMaskedPan, order.mobileId);

        if (!isRefund() && getOriginalPayment() == null && sameCardReused) {
            final String amount = Money.formatCurrency(mTransactionInfo.mApprovedAmount);
            final String card = TransactionReceiptData.factaCompliantMaskedCardNumber(mTransactionInfo.mMaskedPan);
            LogManager.log("Same card on a different order; informing cashier about amount %s and card %s", amount, card);
            ICAlertDialog.warning(LocalizationManager.getString(R.string.pinpad_card_reuse_warning, card, amount));
        }
    }

    /**
     * Only new sales with a non-blank masked number are remembered; refunds and blank numbers keep
     * the previous record.
     */
    private void rememberCardLastDigits() {
        DBOrder finalizedOrder = getOrder();
        if ((finalizedOrder != null) && (getOriginalPayment() == null) && mTransactionInfo.mMaskedPan != null && !isRefund() && !mTransactionInfo.mMaskedPan.trim().isEmpty()) {
            sLastPaymentInfo = new LastPaymentInfo(mTransactionInfo.mMaskedPan, finalizedOrder.mobileId);
        }
    }

    /**
     * Builds the recovery prompt showing the approved amount, optional customer and card, and the
     * amount due. The values are bolded by matching their text. An overage warning is added only
     * for sales where the approved amount is above the amount due, for example 55.00 approved
     * against 50.00. The message and the Recover state are applied on the UI thread.
     */
    @Override
    public void onPinPadTransactionRecovered(TransactionInfo info, DBCustomer customer) {
        mPaymentDevice.disconnect();
        mTransactionInfo = info;

        double paymentAmount = getFullPaymentAmount();
        double approvedAmount = info.mApprovedAmount;

        String recoverOverageWarning = !isRefund() && (approvedAmount > paymentAmount)
                ? LocalizationManager.getString(R.string.pinpad_transaction_recover_overage_warning)
                : "";

        String amountToPay = Money.formatCurrency(approvedAmount);
        String amountNeedToPay = Money.formatCurrency(paymentAmount);

        String customerName = customer != null ? customer.getFullName() : "";

        String customerText = !TextUtils.isEmpty(customerName)
                ? String.format(" %s %s", LocalizationManager.getString(R.string.pinpad_transaction_recover_for_customer), customerName)
                : "";

        String maskedCardNumber = TransactionReceiptData.factaCompliantMaskedCardNumber(info.mMaskedPan);
        String cardText = !TextUtils.isEmpty(maskedCardNumber)
                ? String.format("%s: %s", getPaymentMethod().getDisplayName(), maskedCardNumber)
                : "";

        String message = LocalizationManager.getString(R.string.pinpad_transaction_recover_message,
                amountToPay, customerText, cardText, amountNeedToPay, recoverOverageWarning);

        List<String> patterns = new ArrayList<>();
        patterns.add(amountToPay);
        patterns.add(amountNeedToPay);
        if (!TextUtils.isEmpty(customerName)) {
            patterns.add(customerName);
        }
        if (!TextUtils.isEmpty(maskedCardNumber)) {
            patterns.add(maskedCardNumber);
        }
        SpannableString resultMessage = SpannableKt.createBoldSpanText(message, patterns);
        ThreadsHelper.runOnUiThread(() -> {
            mErrorMessageTextView.setText(resultMessage);
            setState(State.Recover);
        });
    }

    /**
     * A null message is replaced by the unknown-error text for display, but the listener receives
     * the original value. Timeouts are found by the substrings "timeout" and "timed out". A
     * timeout, or a device asking for a retry, starts retryPayment right after the error is shown,
     * which moves the fragment back to Wait.
     */
    @Override
    public void onPinPadError(String errorMessage) {
        mPaymentDevice.disconnect();
        String info = errorMessage != null ? errorMessage : LocalizationManager.getString(R.string.error_unknown);
        LogManager.log("Pinpad transaction error: %s", info);

        final String lowerCaseInfo = info.toLowerCase();
        final boolean isTimeout = lowerCaseInfo.contains("timeout") || lowerCaseInfo.contains("timed out");
        setLastPaymentTimedOut(isTimeout);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDeviceConnectionState(DeviceConnectionIndicatorState.Disconnected);
                mErrorMessageTextView.setText(info);
                setState(State.Error);

                notifyListenerOfPaymentError(errorMessage);

                boolean isRetryNeeded = mPaymentDevice.isRetryNeeded();

                final String retryTag = "Subject to retry";
                if (isTimeout) {
                    LogManager.logWithPrefix(retryTag, "Payment timed out.");
                }

                if (isRetryNeeded) {
                    LogManager.logWithPrefix(retryTag, "Payment device recommends to retry.");
                }
                if (isTimeout || isRetryNeeded) {
                    LogManager.logWithPrefix(retryTag, "Retying payment.");
                    retryPayment();
                }
            }
        });
    }

    /**
     * Only Connected shows the link icon; every other state shows the broken-chain icon, and
     * Hidden hides the glyph entirely.
     */
    private enum DeviceConnectionIndicatorState {
        Hidden(com.velmeren.isskit.R.string.icon_chain_broken),
        Connecting(com.velmeren.isskit.R.string.icon_chain_broken),
        Connected(com.velmeren.isskit.R.string.icon_link),
        Disconnected(com.velmeren.isskit.R.string.icon_chain_broken);

        private int mIconId;

        DeviceConnectionIndicatorState(int iconId) {
            mIconId = iconId;
        }

        private int getIconId() {
            return mIconId;
        }
    }

    /**
     * Any running glow animation is kept in the glow view's tag. Its listeners are removed before
     * end() so the restart-on-end listener cannot start it again. The glow is visible only while
     * Connecting, and only that state starts a new animation.
     */
    private void setDeviceConnectionState(DeviceConnectionIndicatorState state) {
        mDeviceState = state;

        if (mDeviceStatusIndicatorGlow.getTag() != null) {
            AnimatorSet animationSet = (AnimatorSet) mDeviceStatusIndicatorGlow.getTag();
            animationSet.removeAllListeners();
            animationSet.end();
            animationSet.cancel();
        }

        boolean indicatorVisible = (state != DeviceConnectionIndicatorState.Hidden);
        boolean glowIndicatorVisible = indicatorVisible && (state == DeviceConnectionIndicatorState.Connecting);

        mDeviceStatusIndicator.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
        mDeviceStatusIndicatorGlow.setVisibility(glowIndicatorVisible ? View.VISIBLE : View.GONE);
        mDeviceStatusIndicator.setIcon(state.getIconId());
        mDeviceStatusIndicatorGlow.setIcon(state.getIconId());

        if (state == DeviceConnectionIndicatorState.Connecting) {
            startDeviceConnectingAnimation();
        }
    }

    /**
     * Fades the glow out and back in over 300 ms each. When the set ends, its listener starts it
     * again, so the glow pulses until setDeviceConnectionState stops the set stored in the tag.
     */
    private void startDeviceConnectingAnimation() {
        final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(mDeviceStatusIndicatorGlow, "alpha", 0.8f, 0.0f);
        fadeOutAnimator.setDuration(300);

        final ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(mDeviceStatusIndicatorGlow, "alpha", 0.0f, 0.8f);
        fadeInAnimator.setDuration(300);

        final AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.play(fadeInAnimator).after(fadeOutAnimator);

        mAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimationSet.start();
            }
        });

        mAnimationSet.start();
        mDeviceStatusIndicatorGlow.setTag(mAnimationSet);
    }
}
