/*
 * An abstract base for one payment page in the register: it holds the amounts for a single payment
 * (requested, tip, charity and service fee), computes the totals shown in its titles, and builds
 * DBPayment records from an approved amount. It runs the tip prompt on a payment device, the
 * customer display or a local popup, and once a tip arrives it moves on to the charity prompt.
 * Customer display answers come in as sticky broadcasts while observeBroadcasts is on, and each
 * receiver feeds the same handlers the local popups use. Results go to the EventListener from
 * getListener, and every notification is skipped when no listener is attached.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Charity.CharityPopupFragment;
import com.velmeren.UI.Shared.Charity.WaitingCharityPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Signature.SignatureView;
import com.velmeren.UI.Shared.Signature.WaitingSignaturePopup;
import com.velmeren.UI.Shared.Signature.WaitingSignatureView;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.ref.WeakReference;

/**
 * Subclasses run the actual payment and build on this shared state. The default hooks
 * onKeyInputReceived, onKeyEventReceived and onWaitingForTips do nothing, and getPaymentDevice
 * returns null, so a subclass that doesn't override it never prompts for tips on a device.
 */
public abstract class PaymentMethodPageFragment extends ICFragment
        implements KeyInputReadyFrameLayout.KeyInputListener,
        SignatureView.EventListener, TipsPopupFragment.EventListener, WaitingTipsPopupFragment.EventListener {
    /**
     * Both title views are optional; updateTitle skips whichever one is null, so subclasses assign
     * them once their layout exists.
     */
    protected TextView mPaymentTitleTextView;
    protected TextView mPaymentTotalTextView;

    /**
     * Held weakly so this fragment does not keep the layout alive; getKeyInputHandler returns null
     * when it was never set or has been collected.
     */
    private WeakReference<KeyInputReadyFrameLayout> mKeyInputHandler;

    /**
     * When set, tip eligibility and the tippable subtotal come from the bill's temporary order
     * instead of getOrder, and the subtotal is split by the order's check count.
     */
    private DBOrder.BillInfo mBillInfo;
    private DBOrder mOrder;
    private PaymentMethod mPaymentMethod;
    /**
     * The payment being refunded or voided. Its isVoid flag changes the page wording and blocks
     * tips, and together with forceApplyCdp its fee ratio sets this payment's service fee.
     */
    private DBPayment mOriginalPayment;
    /**
     * A non-null value is what marks an earlier payment as unfinished.
     */
    private DBPayment.PaymentInProgressInfo mPaymentInProgressInfo;
    private boolean mIsRefund;
    private boolean mIsLastPaymentTimedOut = false;
    /**
     * The tip, charity and requested amounts below are summed with the service fee in
     * getFullPaymentAmount.
     */
    private double mTipAmount;
    private double mCharityAmount;
    private double mRequestedPaymentAmount;
    /**
     * Never empty: setSignature stores an empty string as null.
     */
    private String mSignature;
    /**
     * Balance still owed on the order; onTipsReceived adds the service fee to it to get the
     * balance sent to the customer display.
     */
    private double mRestToPay;
    /**
     * Each waiting popup field is cleared by that popup's dismiss listener, so a non-null value
     * means the popup is still showing.
     */
    private WaitingSignaturePopup mWaitingSignaturePopup;
    private WaitingTipsPopupFragment mWaitingTipsPopup;
    protected WaitingCharityPopupFragment mWaitingCharityPopup;

    /**
     * When true, onStart paints the root view with the theme's light colored background.
     */
    private boolean mSetDefaultBackground = true;

    /**
     * Set by promptForCharity. The charity broadcast receiver forwards the customer display's
     * choice to it and drops the choice while it is null.
     */
    protected CharityListener mCharityListener;

    public boolean isSetDefaultBackground() {
        return mSetDefaultBackground;
    }

    public void setSetDefaultBackground(boolean setDefaultBackground) {
        mSetDefaultBackground = setDefaultBackground;
    }

    public DBOrder.BillInfo getBillInfo() {
        return mBillInfo;
    }

    public void setBillInfo(DBOrder.BillInfo billInfo) {
        mBillInfo = billInfo;
    }

    /**
     * Casts the inherited listener, so an attached listener that does not implement this class's
     * EventListener throws ClassCastException here.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod mPaymentMethod) {
        this.mPaymentMethod = mPaymentMethod;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder mOrder) {
        this.mOrder = mOrder;
    }

    public double getRequestedPaymentAmount() {
        return mRequestedPaymentAmount;
    }

    /**
     * Sums requested amount, tip, charity and service fee, and subtracts the fee instead when
     * isCdpDiscount is on. Example: requested 20.00, tip 3.00, charity 1.00, fee 0.69 gives 24.69,
     * or 23.31 in discount mode.
     */
    public double getFullPaymentAmount() {
        double serviceFeeAmount = getServiceFeeAmount();
        serviceFeeAmount *= DBCompany.isCdpDiscount() ? -1.0 : 1.0;
        return Money.add(Money.add(getRequestedPaymentAmount(), getTipAmount()),
                        Money.add(getCharityAmount(), serviceFeeAmount));
    }

    public void setRequestedPaymentAmount(double mRequestedPaymentAmount) {
        this.mRequestedPaymentAmount = mRequestedPaymentAmount;
    }

    public double getTipAmount() {
        return mTipAmount;
    }

    public void setTipAmount(double tipAmount) {
        mTipAmount = tipAmount;
    }

    public void setCharityAmount(double charityAmount) {
        mCharityAmount = charityAmount;
    }

    public double getCharityAmount() {
        return mCharityAmount;
    }

    /**
     * Charity is left out of the fee base; only the requested amount plus tip is passed on.
     */
    public double getServiceFeeAmount() {
        // The serviceFeeAmount is estimated based on the requested and tip amounts
        return getServiceFeeAmount(Money.add(getRequestedPaymentAmount(), getTipAmount()));
    }

    /**
     * Subclasses may override this to return the fee actually approved; preparePayment reads the
     * fee through this method, and here it equals the estimate.
     */
    public double getApprovedServiceFeeAmount() {
        return getServiceFeeAmount();
    }

    /**
     * With an original payment and forceApplyCdp, the fee is that payment's fee scaled to the
     * amount: amount / originalAmount * originalFee. Absolute values are used, so negative refund
     * amounts still give a positive ratio. Example: original 100.00 with fee 3.00, amount 50.00
     * gives 1.50. Otherwise the fee is zero when no order is set or the method is not enabled, and
     * the order computes it in the remaining case.
     */
    public double getServiceFeeAmount(double amount) {
        DBOrder order = getOrder();
        if (order == null) {
            return 0.0;
        }
        DBPayment originalPayment = getOriginalPayment();
        if (originalPayment != null && order.forceApplyCdp()) { // proportional share of the original payment's fee
            double originalPaymentAmount = Math.abs(originalPayment.paymentAmount);
            double serviceFeeAmount = Math.abs(originalPayment.overPaymentAmount);
            // Prevents a division by zero when the original payment amount is zero.
            if (originalPaymentAmount == 0) {
                return 0.0;
            }
            PaymentMethod paymentMethod = getPaymentMethod();
            // For a suggested method the original charge included its fee, so the base becomes
            // amount plus fee: 50.00 of a 100.00 + 3.00 charge gives 50 / 103 * 3, rounded to
            // 1.46.
            if (paymentMethod != null && paymentMethod.isSuggestedPaymentMethod()) {
                originalPaymentAmount = Money.add(originalPaymentAmount, serviceFeeAmount);
            }
            return Money.roundToCents(amount / originalPaymentAmount * serviceFeeAmount);
        }
        if (!order.isCdpEnabled(getPaymentMethod())) {
            return 0.0;
        }
        return order.calculateServiceFee(getPaymentMethod(), amount);
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String mSignature) {
        this.mSignature = TextUtils.isEmpty(mSignature) ? null : mSignature;
    }

    /**
     * Empty when there is no method or the bar is hidden. The total's absolute value is negated
     * for refunds, so a refund always shows negative whatever sign the stored amounts carry, e.g.
     * 24.69 shows as -24.69.
     */
    private String getTitle() {
        if (getPaymentMethod() == null || !isNavigationBarVisible()) {
            return "";
        }

        double paymentTotal = Math.abs(getFullPaymentAmount()) * (isRefund() ? -1 : 1);
        return String.format("%s %s: %s",
                getPaymentMethod().getName(),
                LocalizationManager.getString(isRefund() ? R.string.app_general_refund : R.string.charge),
                Money.formatCurrency(paymentTotal));
    }

    /**
     * Does nothing without a navigation fragment. Before the view exists it also sets the
     * navigation item's right padding to zero.
     */
    public void updateNavigationBarTitle() {
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment == null) {
            return;
        }
        if (isNavigationBarVisible()) {
            getNavigationItem().setTitle(getTitle());
        }
        if (getView() == null) {
            getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        }
    }

    /**
     * Void wording takes precedence over both refund and paid wording. The result has two lines,
     * the prompt and then the method name followed by a colon, or is empty when no method is set.
     */
    protected String getPaymentMethodTitle() {
        String title = "";
        if (getPaymentMethod() != null) {
            int titleResource = isRefund() ? R.string.amount_to_be_refunded_via : R.string.amount_to_be_paid_via;
            if (getOriginalPayment() != null && getOriginalPayment().isVoid()) {
                titleResource = R.string.amount_to_be_voided;
            }
            title = String.format("%s\n%s:", LocalizationManager.getString(titleResource), getPaymentMethod().getName());
        }
        return title;
    }

    protected void updateTitle() {
        if (mPaymentTitleTextView != null) {
            mPaymentTitleTextView.setText(getPaymentMethodTitle());
        }
        if (mPaymentTotalTextView != null) {
            // Uses the same sign rule as getTitle, so refunds show a negative total.
            double paymentTotal = Math.abs(getFullPaymentAmount()) * (isRefund() ? -1 : 1);
            mPaymentTotalTextView.setText(Money.formatCurrency(paymentTotal));
        }
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    public void setIsRefund(boolean mIsRefund) {
        this.mIsRefund = mIsRefund;
    }

    public void setLastPaymentTimedOut(boolean isTimeout) {
        mIsLastPaymentTimedOut = isTimeout;
    }

    public boolean isLastPaymentTimedOut() {
        return mIsLastPaymentTimedOut;
    }

    public void setPaymentInProgressInfo(DBPayment.PaymentInProgressInfo paymentInProgressInfo) {
        mPaymentInProgressInfo = paymentInProgressInfo;
    }

    public DBPayment.PaymentInProgressInfo getPaymentInProgressInfo() {
        return mPaymentInProgressInfo;
    }

    public boolean isPreviousPaymentUnfinished() {
        return getPaymentInProgressInfo() != null;
    }

    public DBPayment preparePayment(double approvedAmount) {
        return preparePayment(null, approvedAmount);
    }

    /**
     * The status is REFUNDED for refunds and PAID otherwise. In discount mode, when approved plus
     * fee falls short of requested plus tip (a partial approval), the fee is scaled to the
     * approved share. Example: approved 10.00, fee 0.60, requested plus tip 20.00; 10.60 < 20.00,
     * so the fee becomes 10 * 0.60 / 20 = 0.30.
     */
    public DBPayment preparePayment(DBPayment payment, double approvedAmount) {
        DBPayment.PaymentStatus paymentStatus = isRefund() ? DBPayment.PaymentStatus.REFUNDED : DBPayment.PaymentStatus.PAID;
        double serviceFeeAmount = getApprovedServiceFeeAmount();
        double totalAmount = approvedAmount + serviceFeeAmount;
        double totalRequest = getRequestedPaymentAmount() + getTipAmount();
        if (DBCompany.isCdpDiscount() && totalAmount < totalRequest) {
            serviceFeeAmount = approvedAmount * serviceFeeAmount / totalRequest;
        }
        return preparePayment(payment, getPaymentMethod(), paymentStatus, approvedAmount, getTipAmount(), getCharityAmount(), getRequestedPaymentAmount(), serviceFeeAmount);
    }

    /**
     * These overloads default the status to PAID and the charity to 0.
     */
    public static DBPayment preparePayment(DBPayment payment, PaymentMethod paymentMethod, double approvedAmount, double tipAmount, double requestedAmount, double serviceFeeAmount) {
        return preparePayment(payment, paymentMethod, DBPayment.PaymentStatus.PAID, approvedAmount, tipAmount, requestedAmount, serviceFeeAmount);
    }

    public static DBPayment preparePayment(DBPayment payment, PaymentMethod paymentMethod, DBPayment.PaymentStatus paymentStatus, double approvedAmount, double tipAmount, double requestedAmount, double serviceFeeAmount) {
        return preparePayment(payment, paymentMethod, paymentStatus, approvedAmount, tipAmount, 0, requestedAmount, serviceFeeAmount);
    }

    /**
     * Fills the given payment or a new one. paymentMethod must be non-null whenever the payment
     * has no transaction data yet, since that default is created from it.
     */
    public static DBPayment preparePayment(DBPayment payment, PaymentMethod paymentMethod, DBPayment.PaymentStatus paymentStatus, double approvedAmount, double tipAmount, double charityAmount, double requestedAmount, double serviceFeeAmount) {
        LogManager.log("Preparing payment: approvedAmount=%s, tipAmount=%s, requestedAmount=%s, serviceFeeAmount=%s", approvedAmount, tipAmount, requestedAmount, serviceFeeAmount);
        if (payment == null) {
            payment = new DBPayment();
        }

        // A charity already on the payment is kept; only a positive amount fills an empty one.
        if (charityAmount > 0 && payment.getCharityAmount() == 0) {
            payment.setCharityAmount(charityAmount);
        }
        payment.paymentStatusId = paymentStatus.id;

        // In discount mode the fee is stored as a discount fee and the approved amount stays as
        // is. Otherwise the approved amount is treated as fee-inclusive: approved 20.60 with fee
        // 0.60 stores paymentAmount 20.00 and overPaymentAmount 0.60.
        if (DBCompany.isCdpDiscount()) {
            payment.setDiscountFeeAmount(serviceFeeAmount);
        } else {
            if (serviceFeeAmount != 0) {
                approvedAmount = Money.subtract(approvedAmount, serviceFeeAmount);
            }
            payment.overPaymentAmount = serviceFeeAmount;
        }
        payment.paymentAmount = Money.roundToCents(approvedAmount);
        // The approved amount is stored net of the fee, equal to paymentAmount, not as the raw
        // value passed in.
        payment.approvedAmount = payment.paymentAmount;
        payment.requestedAmount = Money.roundToCents(requestedAmount);
        payment.setTipAmount(Money.roundToCents(tipAmount));

        payment.setPaymentMethod(paymentMethod);
        // Existing transaction data on a reused payment is kept; a default is made only when it is
        // empty.
        if (TextUtils.isEmpty(payment.externalTransactionData)) {
            payment.externalTransactionData = paymentMethod.createDefaultTransactionData();
        }

        return payment;
    }

    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return mKeyInputHandler != null ? mKeyInputHandler.get() : null;
    }

    /**
     * Only clearing the handler hands key events back to the previous layout and removes its
     * listener; swapping in another non-null handler leaves the old one unchanged.
     */
    public void setKeyInputHandler(KeyInputReadyFrameLayout keyInputHandler) {
        KeyInputReadyFrameLayout previousKeyHandler = getKeyInputHandler();
        if (previousKeyHandler != null && keyInputHandler == null) {
            previousKeyHandler.setHandleKeyEvents(true);
            previousKeyHandler.setKeyInputListener(null);
        }
        mKeyInputHandler = keyInputHandler != null ? new WeakReference<>(keyInputHandler) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows or hides the bar immediately, with no animation, to match isNavigationBarVisible.
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment != null) {
            navigationFragment.setNavigationBarHiddenAnimated(!isNavigationBarVisible(), false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PaymentMethod paymentMethod = getPaymentMethod();
        if (paymentMethod != null) {
            // Shows the chosen method's name on the customer display as soon as the page's view
            // exists.
            getCustomerDisplay().updatePaymentMethod(paymentMethod.getName());
        }
    }

    public void setOriginalPayment(DBPayment payment) {
        mOriginalPayment = payment;
    }

    public DBPayment getOriginalPayment() {
        return mOriginalPayment;
    }

    /**
     * Subclasses can override this to use another display server; every display call in this class
     * goes through it.
     */
    protected CustomerDisplayServer getCustomerDisplay() {
        return CustomerDisplayServer.getInstance();
    }

    /**
     * Leaves the customer display's tips screen, clears the order's charity and reports a
     * cancellation with a null payment. Clearing a void flag on the original payment happens only
     * when a listener is attached, so without one the payment stays marked void.
     */
    public void requestToCancelPayment() {

        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.TIPS) {
            getCustomerDisplay().popState();
        }

        DBOrder order = getOrder();
        if (order != null) {
            order.setCharityAmount(null);
        }

        if (getListener() != null) {
            if (mOriginalPayment != null) {
                if (mOriginalPayment.isVoid()) {
                    mOriginalPayment.setIsVoid(false);
                }
            }
            notifyListenerOfCancelledPayment(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        // Skipped when setSetDefaultBackground(false) was called or the view is not yet created.
        if (view != null && isSetDefaultBackground()) {
            Context context = getContext();
            int color = ICAppearanceManager.colorFromCurrentTheme(context, com.velmeren.isskit.R.attr.ic_theme_colored_background_light_color);
            view.setBackgroundColor(color);
        }
    }

    @Override
    protected void willMoveToParent(NavigationFragment parent) {
        super.willMoveToParent(parent);
        if (parent != null) {
            return;
        }

        if (getCustomerDisplay().getState() != CustomerDisplayServer.State.PAYMENT_METHODS) {
            DBOrder order = getOrder();
            getCustomerDisplay().popToRootState();
            getCustomerDisplay().setDiscountedPaymentMethods(PaymentMethod.getDiscountedPaymentMethods(order), order.getTotalToPay());
            getCustomerDisplay().pushState(CustomerDisplayServer.State.PAYMENT_METHODS);
        }

        // Runs on every removal, whatever the display state was.
        hideKeyboard();
    }

    /**
     * Closes the waiting signature popup first. It then clears the sticky broadcast so it is not
     * delivered again on the next observe, and passes the base64 extra on, which is null if
     * absent.
     */
    private BroadcastReceiver mCustomerDisplaySignatureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Signature received");
            onWaitingForSignature(false);
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE");
            String signatureB64 = intent.getStringExtra("CUSTOMER_DISPLAY_SIGNATURE_KEY");
            onSignatureReceived(signatureB64);
        }
    };

    private BroadcastReceiver mCustomerDisplayTipsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Tips received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_TIPS_DID_ARRIVE");
            // A missing tip extra counts as a zero tip, and the tip flow still goes on to charity.
            double tips = intent.getDoubleExtra("CUSTOMER_DISPLAY_TIP_KEY", 0.0);
            onTipsReceived(tips);
        }
    };

    private final BroadcastReceiver mCustomerDisplayCharityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Charity received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_CHARITY_DID_ARRIVE");
            double charity = intent.getDoubleExtra("CUSTOMER_DISPLAY_CHARITY_KEY", 0.0);
            if (mCharityListener != null) {
                mCharityListener.onCharityAmountSelected(charity);
            }
        }
    };

    /**
     * Registers all three sticky receivers, or unregisters them all, together with the base class
     * broadcasts.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        BroadcastManager.observeStickyBroadcast(observe,
                "CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE",
                mCustomerDisplaySignatureReceiver);
        BroadcastManager.observeStickyBroadcast(observe,
                "CUSTOMER_DISPLAY_TIPS_DID_ARRIVE",
                mCustomerDisplayTipsReceiver);
        BroadcastManager.observeStickyBroadcast(observe,
                "CUSTOMER_DISPLAY_CHARITY_DID_ARRIVE",
                mCustomerDisplayCharityReceiver);
    }

    @Override
    public void onKeyInputCompleted(String message) {
        onKeyInputReceived(message);
    }

    /**
     * Always returns false after forwarding; subclasses react only through onKeyEventReceived.
     */
    @Override
    public boolean onKeyEvent(KeyEvent keyEvent, String keyBuffer) {
        onKeyEventReceived(keyEvent, keyBuffer);
        return false;
    }

    protected void onKeyInputReceived(String message) {

    }

    protected void onKeyEventReceived(KeyEvent keyEvent, String keyBuffer) {

    }

    /**
     * The null default means the device tip path is never taken unless a subclass returns a
     * device.
     */
    protected PaymentDevice getPaymentDevice() {
        return null;
    }

    public boolean promptForTipsOnCurrentScreen() {
        return promptForTips(true);
    }

    /**
     * With no error callback the device path is skipped, so this goes to the customer display or
     * the local popup.
     */
    public boolean promptForTips() {
        return promptForTips(false);
    }

    private boolean promptForTips(boolean forceOnCurrentScreen) {
        return promptForTips(forceOnCurrentScreen, null);
    }

    protected boolean promptForTips(Callback<Object> errorCallback) {
        return promptForTips(false, errorCallback);
    }

    /**
     * True only when an order and method exist, the method's settings ask for a tip prompt, the
     * order is not membership-only and is tip-eligible, and the payment is neither a refund nor a
     * void. The provider must also not be SumUp and the order must have no related order request.
     */
    public boolean shouldPromptForTips() {
        DBOrder order = mBillInfo == null ? getOrder() : mBillInfo.billTempOrder;
        if (order == null || getPaymentMethod() == null) {
            return false;
        }
        DBPaymentSettings paymentSettings = getPaymentMethod().getPaymentSettings();
        boolean isTipPromptNeeded = paymentSettings != null && paymentSettings.isTipPromptNeeded() && !order.isMembershipOnly();
        DBPayment originalPayment = getOriginalPayment();
        boolean isVoid = originalPayment != null && originalPayment.isVoid();
        boolean isEligibleForTips = order.isEligibleForTips() &&
                !isVoid &&
                !isRefund() &&
                isTipPromptNeeded;
        boolean hasRelatedOrderRequest = DBOrderRequest.hasRelatedOrderRequest(order);
        return isEligibleForTips && !SumUpManager.isPaymentProvider() && !hasRelatedOrderRequest;
    }

    /**
     * Returns false only when shouldPromptForTips refuses; each other path shows a prompt and
     * returns true. The order of preference is the forced local popup, then the device, then the
     * customer display, then the local popup. onWaitingForTips runs before any of them.
     */
    protected boolean promptForTips(boolean forceOnCurrentScreen, Callback<Object> errorCallback) {
        DBOrder order = mBillInfo == null ? getOrder() : mBillInfo.billTempOrder;
        if (!shouldPromptForTips()) {
            return false;
        }

        // For a split bill, roundToEven divides the tippable subtotal by the check split count,
        // with a flag set for bill number 0.
        double tippableSubTotal = mBillInfo != null
                ? Money.roundToEven(order.getTipEligibleSubTotal(), order.getCheckSplitCount(), mBillInfo.billNumber == 0)
                : order.getTipEligibleSubTotal();

        onWaitingForTips();

        TipsInfo tipsInfo = new TipsInfo(tippableSubTotal, getRequestedPaymentAmount());

        if (forceOnCurrentScreen) {
            TipsPopupFragment.show(getChildFragmentManager(), tipsInfo, this);
            return true;
        }

        PaymentDevice paymentDevice = getPaymentDevice();

        // The device path needs an error callback, a device and TIP_REQUEST support all at once.
        boolean promptForTipsOnDevice = errorCallback != null
                && paymentDevice != null
                && paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.TIP_REQUEST);
        if (promptForTipsOnDevice) {
            paymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                @Override
                public void onPinPadOperationCompleted(boolean isSuccess, String message, Object result) {
                    if (isSuccess) {
                        // A successful result is cast to Double; a null result counts as a zero
                        // tip.
                        onTipsReceived(result != null ? (Double)result : 0);
                    } else {
                        // The toast falls back to a generic message, but the error callback gets
                        // the original message, which may be null.
                        String errorMessage = message;
                        if (errorMessage == null) {
                            errorMessage = LocalizationManager.getString(R.string.pinpad_tips_request_failed);
                        }

                        ICAlertDialog.toastError(errorMessage);

                        // payment page is no longer available
                        if (getView() == null) return;

                        errorCallback.onError(new Exception(message));
                    }
                }
            });
            // The device is given the tippable subtotal, not the requested amount.
            paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.TIP_REQUEST, tippableSubTotal);

            return true;
        }

        // customer display
        boolean promptForTipsOnDisplay = DBCustomerDisplay.canPromptForTips();
        if (promptForTipsOnDisplay) {
            getCustomerDisplay().setTipsInfo(tipsInfo);
            getCustomerDisplay().pushState(CustomerDisplayServer.State.TIPS);
            // The waiting popup stays on this screen until the display's tip arrives through the
            // tips broadcast receiver.
            mWaitingTipsPopup = WaitingTipsPopupFragment.show(getChildFragmentManager(), getPaymentMethod(), this);
            mWaitingTipsPopup.setDismissListener(dialog -> mWaitingTipsPopup = null);

            return true;
        }

        // tablet display
        TipsPopupFragment.show(getChildFragmentManager(), tipsInfo, this);

        return true;
    }

    @Override
    public void onTipAmountSelected(double amount) {
        // Mirrors a choice made on this screen to the customer display before handling it the same
        // way as a remote tip.
        getCustomerDisplay().updateTipState(null, amount);
        onTipsReceived(amount);
    }

    @Override
    public void onTipsBackButtonClick() {
        // Going back from the tip prompt cancels the whole payment, not just the prompt.
        requestToCancelPayment();
    }

    @Override
    public void onSignatureSubmitted(String signatureImageB64) {
        onSignatureReceived(signatureImageB64);
    }

    protected void onWaitingForTips() {

    }

    /**
     * Any open waiting popup is closed first, so at most one is shown; false only closes it.
     * Skipping records a null signature, and cancelling cancels the payment.
     */
    protected void onWaitingForSignature(boolean isWaiting) {
        if (mWaitingSignaturePopup != null) {
            mWaitingSignaturePopup.close();
        }
        if (!isWaiting) {
            return;
        }

        WaitingSignatureView.EventListener listener = new WaitingSignatureView.EventListener() {
            @Override
            public void onSkipSignature() {
                onSignatureReceived(null);
            }

            @Override
            public void onCancel() {
                requestToCancelPayment();
            }
        };
        mWaitingSignaturePopup = WaitingSignaturePopup.show(getChildFragmentManager(), getPaymentMethod(), listener);
        mWaitingSignaturePopup.setDismissListener(dialog -> mWaitingSignaturePopup = null);
    }

    /**
     * Stores the tip, refreshes the title and notifies the listener. It then leaves the tips
     * screen and closes the waiting popup. The display gets the tip and a balance of rest to pay
     * plus a fee recomputed with the new tip, and the charity prompt starts last.
     */
    protected void onTipsReceived(double tipAmount) {
        setTipAmount(tipAmount);
        updateNavigationBarTitle();

        if (getListener() != null) {
            getListener().onTipsReceived(tipAmount);
        }

        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.TIPS) {
            getCustomerDisplay().popState();
        }

        if (mWaitingTipsPopup != null) {
            mWaitingTipsPopup.close();
        }

        double customerBalanceDue = Money.add(getRestToPay(), getServiceFeeAmount());
        CustomerDisplayServer.getInstance().updatePaymentState(getTipAmount(), customerBalanceDue);
        PaymentMethod paymentMethod = getPaymentMethod();
        if (paymentMethod != null) {
            getCustomerDisplay().updatePaymentMethod(paymentMethod.getName());
        }

        promptForCharity();
    }

    protected void onSignatureReceived(String signatureImageB64) {
        // An empty signature is stored as null; subclasses extend this to continue the payment.
        setSignature(signatureImageB64);

        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.SIGNATURE) {
            getCustomerDisplay().popState();
        }
    }

    protected void notifyListenerOfAddedPayment(DBPayment payment) {
        LogManager.log("Payment added: %s", payment);
        if (getListener() != null) {
            // The confirmed flag is false for an added payment and true for a finished one; both
            // reach the same listener method.
            getListener().onPaymentMethodPageFinishedPayment(payment, false);
        }
    }

    protected void notifyListenerOfFinishedPayment(DBPayment payment) {
        LogManager.log("Payment finished: %s", payment);
        if (getListener() != null) {
            getListener().onPaymentMethodPageFinishedPayment(payment, true);
        }
    }

    protected void notifyListenerOfCancelledPayment(DBPayment payment) {
        if (getListener() != null) {
            getListener().onPaymentMethodPageCancelledPayment(payment);
        }
    }

    protected void notifyListenerOfPaymentError(String message) {
        if (getListener() != null) {
            getListener().onPaymentMethodPagePaymentError(message);
        }
    }

    protected void notifyListenerOfPaymentRetry() {
        if (getListener() != null) {
            getListener().onPaymentMethodPagePaymentRetry();
        }
    }

    protected void notifyListenerOnComplete() {
        if (getListener() != null) {
            getListener().onPaymentMethodPageCompletedPayments();
        }
    }

    public void setRestToPay(double restToPay) {
        mRestToPay = restToPay;
    }

    public double getRestToPay() {
        return mRestToPay;
    }

    /**
     * Callbacks a hosting page must implement; getListener casts the attached listener to this
     * type.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onTipsReceived(double tipAmount);
        void onCharityReceived(double amount);
        void onPaymentMethodPageCompletedPayments();
        void onPaymentMethodPageCancelledPayment(DBPayment payment);
        void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean confirmed);
        void onPaymentMethodPagePaymentError(String message);
        void onPaymentMethodPagePaymentRetry();
    }

    protected void onCharityReceived(double amount) {
        // Stores the amount for getFullPaymentAmount before notifying, so the listener sees the
        // updated total.
        setCharityAmount(amount);

        if (getListener() != null) {
            getListener().onCharityReceived(amount);
        }
    }

    /**
     * Returns false when the company needs no charity request for this order. The listener closes
     * the waiting popup, runs the base handling (leaving the charity screen and setting a positive
     * amount on the order), then stores and reports the amount.
     */
    protected boolean promptForCharity() {
        DBOrder order = getOrder();
        if (!DBCompany.isCharityRequestNeeded(order)) {
            return false;
        }

        mCharityListener = new CharityListener(mOrder, null, getCustomerDisplay()) {
            @Override
            public void onCharityAmountSelected(double amount) {
                if (mWaitingCharityPopup != null) {
                    mWaitingCharityPopup.close();
                }
                super.onCharityAmountSelected(amount);
                onCharityReceived(amount);
            }
        };

        promptCharity(mCharityListener);
        return true;
    }

    /**
     * Does nothing without a current company. The offered total is the order total plus the tip.
     * The customer display is used when available, with a waiting popup here; otherwise a local
     * popup is shown. Both popups use the parent fragment manager, not the child one used for
     * tips.
     */
    protected void promptCharity(CharityListener listener) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        DBCompany.CharitySettings settings = company.getCharitySettings();
        settings.orderTotal = Money.add(mOrder.getTotal(), getTipAmount());

        if (DBCustomerDisplay.isAvailable()) {
            getCustomerDisplay().setCharitySettings(settings);
            getCustomerDisplay().pushState(CustomerDisplayServer.State.CHARITY);
            mWaitingCharityPopup = WaitingCharityPopupFragment.show(getParentFragmentManager(), listener);
            mWaitingCharityPopup.setDismissListener(dialog -> mWaitingCharityPopup = null);
        } else {
            CharityPopupFragment.show(getParentFragmentManager(), settings, listener);
        }
    }

    /**
     * Applies a chosen charity amount and takes the customer display out of its charity state. The
     * payment and display server may be null; the order must be non-null whenever the amount is
     * positive.
     */
    public static class CharityListener implements CharityPopupFragment.EventListener {
        private final DBOrder mOrder;
        private final DBPayment mPayment;
        private final CustomerDisplayServer mCustomerDisplayServer;

        protected CharityListener(DBOrder order, DBPayment payment, CustomerDisplayServer customerDisplayServer) {
            mOrder = order;
            mPayment = payment;
            mCustomerDisplayServer = customerDisplayServer;
        }

        @Override
        public void onCharityAmountSelected(double amount) {
            if (mCustomerDisplayServer != null
                    && mCustomerDisplayServer.getState() == CustomerDisplayServer.State.CHARITY) {
                mCustomerDisplayServer.popState();
            }
            if (mPayment != null) {
                mPayment.setCharityAmount(amount);
            }
            // A zero or negative amount still reaches the payment but leaves the order's charity
            // unchanged.
            if (amount <= 0) return;

            mOrder.setCharityAmount(amount);
        }

        @Override
        public void onCharityBackButtonClick() {
            if (mCustomerDisplayServer != null
                    && mCustomerDisplayServer.getState() == CustomerDisplayServer.State.CHARITY) {
                mCustomerDisplayServer.popState();
            }
        }
    }

    /**
     * Holds a page's starting values; only payingAmount is final. The entry point is Terminal for
     * refunds and Web otherwise.
     */
    public static class BuildSettings {
        PaymentMethod paymentMethod;
        final double payingAmount;
        double tipAmount;
        boolean isRefund;
        DBPayment originalPayment;
        double restToPay;
        PaymentMethod.TransactionEntryPoint transactionEntryPoint;

        public BuildSettings(PaymentMethod paymentMethod, double payingAmount, double tipAmount, boolean isRefund, DBPayment originalPayment, double restToPay) {
            this.paymentMethod = paymentMethod;
            this.payingAmount = payingAmount;
            this.tipAmount = tipAmount;
            this.isRefund = isRefund;
            this.originalPayment = originalPayment;
            this.restToPay = restToPay;
            this.transactionEntryPoint = isRefund ? PaymentMethod.TransactionEntryPoint.Terminal : PaymentMethod.TransactionEntryPoint.Web;
        }
    }
}
