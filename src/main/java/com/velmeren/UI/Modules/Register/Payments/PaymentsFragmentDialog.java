/*
 * Runs the payment flow for one order inside a popup, from taking payments through post-payment
 * steps to the receipt page and completion. `create` stores the order and listener. `onCreateView`
 * roots a `NavigationFragment` stack at `OrderPaymentsFragment`, whose callbacks add, delete or
 * cancel payments and persist in-progress payment info in `Settings` under a per-order, per-method
 * key. When that fragment reports that payments are prepared, the order is saved and a list of
 * `PostPaymentsProcessing` steps is built and run one at a time; after the last one the listener
 * is told, and it can call `showOrderFinalizePage`. The finalize page's print, email, SMS,
 * store-credit and complete callbacks each finalize the order first; complete also syncs the order
 * and dismisses the popup.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Update;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.OrdersSyncManager;
import com.velmeren.Syncronization.Specific.CustomerBonuses.AddBonusAmountTask;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.Punchh.PunchhComleteOrderProcessing;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.Syncronization.Specific.Thanx.ThanxCompleteOrderProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.AstroRewardsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.EtnCheckInsFinalizeProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.GiftCardProcessingFragment;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.GiftCardProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.LevelUpRefundPostProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.PostPaymentsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.PrepaidPackageItemsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.PromotionsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SumupFiscalizationProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SumupRewardsProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SumupTransactionProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyBonusesProcessing;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyVoidProcessing;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Invoice.InvoiceDetailsDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements the listener interfaces of its child pages, so `OrderPaymentsFragment`,
 * `OrderFinalizeFragment` and the gift card page report straight back here. The constructor turns
 * off cancelling, so the popup closes only through `cancelPaymentsPopup`, the changes alert or
 * order completion.
 */
public class PaymentsFragmentDialog extends PopupFragment implements OrderPaymentsFragment.EventListener,
        OrderFinalizeFragment.EventListener, GiftCardProcessingFragment.EventListener {
    /**
     * Also used as the action of the open/closed broadcast sent from `onStart` and `onStop`.
     */
    public static final String TAG = "PAYMENTS_DIALOG_TAG";

    /**
     * The dialog id put in that broadcast is this instance's `hashCode()`, so receivers can match
     * an "opened" message with its "closed" one.
     */
    public static final String EXTRA_DIALOG_ID = "EXTRA_DIALOG_ID";
    public static final String EXTRA_IS_OPENED = "EXTRA_IS_OPENED";

    /**
     * Prefix of every `Settings` key built by `getPaymentInProgressKey`.
     */
    public static final String IN_PROGRESS_PAYMENT_INFO_KEY = "IN_PROGRESS_PAYMENT_INFO_KEY";

    /**
     * Set through `create` or `setListener`; every call on it is guarded by a null check.
     */
    private EventListener mListener;

    /**
     * Created in `onCreateView`. `invalidateTitle`, `cancelPaymentsPopup` and the payment
     * callbacks dereference it, so they must not run before the view is built.
     */
    private OrderPaymentsFragment mOrderPaymentsFragment;
    /**
     * Exists only after `showOrderFinalizePage`. `onOrderCompleteButtonPressed` and
     * `updateCustomerMessagesWithLoyaltyProgramFlag` read it without a null check, so they rely on
     * that page having been shown.
     */
    private OrderFinalizeFragment mOrderFinalizeFragment;

    private FontRobotoMediumGlyphButton mCancelButton;
    /**
     * Non-null only while the SumUp changes alert is on screen; the customer-info receiver ignores
     * broadcasts during that time, and the alert's dismiss listener sets it back to null.
     */
    private AlertDialog mSumUpChangesAlert;

    private DBOrder mOrder;
    /**
     * When set, its `chargeTotal` replaces the order's own charge total in the title.
     */
    private DBOrder.BillInfo mBillInfo;
    /**
     * Replaced by the change info that `OrderPaymentsFragment` reports in
     * `onPaymentsPreparingComplete`. Its rounding feeds the drawer entry in `finalizeOrder`, and
     * its change is cleared after the change is moved to store credit.
     */
    DBPayment.ChangeInfo mChangeInfo = new DBPayment.ChangeInfo();
    /**
     * Tip last reported by the tips page. Zero means none was entered, and the title then falls
     * back to the tip stored on the order or its payments.
     */
    private double mTipAmount;
    /**
     * Cached title text, handed to the finalize page so it can show the same total.
     */
    private String mTotalTitle;

    /**
     * Ordered list, created lazily by `getPostProcessingSteps`. `addPostProcessing` keeps at most
     * one step per class, and the steps run in insertion order.
     */
    private List<PostPaymentsProcessing> mPostProcessingSteps;

    private NavigationFragment navigationFragment;
    /**
     * Root view that receives hardware key events. It is lent as key input handler to whichever
     * payment page or post-processing step is active.
     */
    private KeyInputReadyFrameLayout mRootLayout;

    /**
     * Read by `getDisplayWidthPercent`, so it has to be set before the dialog is laid out.
     */
    private boolean mIsFullScreen = false;

    /**
     * The no-argument constructor binds the handler to the Looper of the thread that creates this
     * fragment; it is used only to delay the automatic skip of the receipt page.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted with a delay by `onOrderFinalizePageOpened`. `onOrderCompleteButtonPressed` removes
     * it first, so a manual Done and the timer cannot both complete the order.
     */
    private final Runnable mSkipReceiptRunnable = () -> {
        LogManager.log("Skipping receipt screen from callback");
        onOrderCompleteButtonPressed();
    };

    /**
     * Handles "SUMUP_CUSTOMER_INFO_DID_ARRIVE" by attaching the customer from the intent to the
     * current order.
     */
    private final BroadcastReceiver mSumupChangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("SumUp", "Customer info received");

            // Ignore while the alert is shown, without customer info, while awaiting checkout or on the receipt page
            if (mSumUpChangesAlert != null || !intent.hasExtra("CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY") ||
                    SumUpManager.getDeviceState() == SumUpManager.DeviceState.AwaitingCheckout ||
                    navigationFragment.getTopFragment() instanceof OrderFinalizeFragment) return;
            DBOrder.OrderCustomerInfo customerInfo = (DBOrder.OrderCustomerInfo) intent.getSerializableExtra("CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY");
            DBOrder order = getOrder();

            if (order != null && customerInfo != null) {
                LogManager.logWithPrefix("SumUp", "Setting externalUserId %s for the order %s", customerInfo.externalUserId, this);
                boolean includesPartialPayments = Money.subtract(order.getChargeTotal(), order.getPaidTotal()) != 0;
                boolean showAlert = includesPartialPayments &&
                        !Objects.equals(order.getCustomAttributes().externalUserId, customerInfo.externalUserId)
                        && !order.getCustomAttributes().sumupAppliedDiscounts.isEmpty()
                        && !order.getPaymentsOfType(PaymentMethod.Type.CreditCard).isEmpty();
                // Only the in-memory order changes here: customer info and `externalUserId` are
                // replaced, and the SumUp discounts applied for the previous customer are cleared.
                // Nothing in this receiver saves the order.
                order.setCustomerInfo(customerInfo);
                order.getCustomAttributes().externalUserId = customerInfo.externalUserId;
                order.getCustomAttributes().sumupAppliedDiscounts.clear();
            }
        }
    };

    /**
     * When `SumUpManager` enters `SelectingDiscount`, the order already holds CreditCard payments
     * and the receipt page is not on top, the device is told to stop waiting for user action. The
     * callback passed in is an empty `Callback`, so the result is not handled.
     */
    private final BroadcastReceiver mSumUpDeviceStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder order = getOrder();
            boolean includesSumupPayments = order != null && !order.getPaymentsOfType(PaymentMethod.Type.CreditCard).isEmpty();
            boolean canSkipSelectingDiscount = SumUpManager.getDeviceState() == SumUpManager.DeviceState.SelectingDiscount;
            boolean isReceivingCustomerInfo = navigationFragment.getTopFragment() instanceof OrderFinalizeFragment;
            if (includesSumupPayments && canSkipSelectingDiscount && !isReceivingCustomerInfo) {
                SumUpManager.skipWaitingForUserAction(new Callback<>());
            }
        }
    };

    /**
     * Registered only so that the two sticky discount broadcasts get cleared when they arrive;
     * otherwise they would stay sticky and be delivered again to later registrations.
     */
    private final BroadcastReceiver mSumUpDiscountsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast("SUMUP_SELECTED_DISCOUNT_DID_ARRIVE");
            BroadcastManager.clearStickyBroadcast("SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE");
        }
    };

    public String getTotalTitle() {
        return mTotalTitle;
    }

    public double getTipAmount() {
        return mTipAmount;
    }

    /**
     * Stores the value only and does not refresh the title; `invalidateTitle(double)` does both.
     */
    public void setTipAmount(double tipAmount) {
        mTipAmount = tipAmount;
    }

    public void setTotalTitle(String totalTitle) {
        mTotalTitle = totalTitle;
    }

    /**
     * `onPaymentsCancelled` fires from the cancel path. `onPaymentsPreparingComplete` fires after
     * the last post-processing step or after gift card processing. `onOrderComplete` fires from
     * the complete action just before dismissal.
     */
    public interface EventListener {
        void onPaymentsCancelled();

        void onPaymentsPreparingComplete(PaymentsFragmentDialog dialog, DBPayment.ChangeInfo changeInfo);

        void onOrderComplete(DBOrder order);
    }

    /**
     * The order and listener live only in fields, not in the fragment's arguments. `onViewCreated`
     * records an analytics event when the dialog is recreated from saved state.
     */
    public static PaymentsFragmentDialog create(DBOrder order, EventListener eventListener) {
        PaymentsFragmentDialog paymentsFragmentDialog = new PaymentsFragmentDialog();
        paymentsFragmentDialog.setOrder(order);
        paymentsFragmentDialog.setListener(eventListener);
        return paymentsFragmentDialog;
    }

    public PaymentsFragmentDialog() {
        this.setCancelable(false);
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public List<PostPaymentsProcessing> getPostProcessingSteps() {
        if (mPostProcessingSteps == null) {
            mPostProcessingSteps = new ArrayList<>();
        }

        return mPostProcessingSteps;
    }

    public void setFullScreen(boolean fullScreen) {
        mIsFullScreen = fullScreen;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    /**
     * Has to be called before `onCreateView`, which passes `mBillInfo` on to
     * `OrderPaymentsFragment`. `invalidateTitle` reads it again on every call.
     */
    public void setBillInfo(DBOrder.BillInfo billInfo) {
        mBillInfo = billInfo;
    }

    public NavigationFragment getNavigationFragment() {
        return navigationFragment;
    }

    public OrderPaymentsFragment getOrderPaymentsFragment() {
        return mOrderPaymentsFragment;
    }

    /**
     * `requestFeature` must be called before the window gets content. Doing it here, on the dialog
     * that was just created, removes the system title bar ahead of `onCreateView`.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();

        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    protected float getDisplayWidthPercent() {
        // Uses the whole display width in full-screen mode and 70% of it otherwise.
        return mIsFullScreen ? 1.0f : 0.7f;
    }

    /**
     * Logs the order and broadcasts `TAG` with opened = true and this instance's id; `onStop`
     * sends the matching broadcast with opened = false.
     */
    @Override
    public void onStart() {
        super.onStart();
        LogManager.lineSeparator();
        LogManager.log("Payment dialog started: %s", this);
        final DBOrder order = getOrder();
        if (order != null) {
            LogManager.log("for the order: %s", order.getDebugDescription());
        } else {
            LogManager.log("But the order is null");
        }
        Intent intent = new Intent(TAG);
        intent.putExtra(EXTRA_IS_OPENED, true);
        intent.putExtra(EXTRA_DIALOG_ID, this.hashCode());
        BroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogManager.log("Payment dialog stopped: %s", this);
        LogManager.lineSeparator();
        Intent intent = new Intent(TAG);
        intent.putExtra(EXTRA_IS_OPENED, false);
        intent.putExtra(EXTRA_DIALOG_ID, this.hashCode());
        BroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the navigation stack. The order of steps matters: `OrderPaymentsFragment` has to
     * exist before `invalidateTitle` writes into its navigation item, and the cancel button is
     * attached before the page is pushed as the root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_payments_fragment_dialog, container, false);

        mRootLayout = (KeyInputReadyFrameLayout) view;
        mRootLayout.setHandleKeyEvents(true);

        navigationFragment = new NavigationFragment();

        mOrderPaymentsFragment = OrderPaymentsFragment.getInstance();
        mOrderPaymentsFragment.setListener(this);
        mOrderPaymentsFragment.setBillInfo(mBillInfo);

        mCancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        mCancelButton.setText(com.velmeren.isskit.R.string.action_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // `true` means that with a payment sub-page open, only that payment is cancelled
                // and the popup stays.
                cancelPaymentsPopup(true);
            }
        });

        // Resets `mTipAmount` to 0, so the first title takes its tip from the order or its
        // payments.
        invalidateTitle(0);
        mOrderPaymentsFragment.getNavigationItem().setLeftButton(mCancelButton);
        navigationFragment.pushFragmentAnimated(mOrderPaymentsFragment, false);

        // The child fragment manager puts the navigation stack into `navigation_container` of the
        // inflated layout.
        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, navigationFragment).commit();

        return view;
    }

    /**
     * Called with `true` to register and `false` to unregister; the three SumUp receivers follow
     * the same switch as the base class broadcasts.
     */
    @Override
    protected void observeBroadcasts(boolean isObserving) {
        super.observeBroadcasts(isObserving);

        BroadcastManager.observeBroadcasts(isObserving, mSumupChangesReceiver,
                "SUMUP_CUSTOMER_INFO_DID_ARRIVE");

        BroadcastManager.observeBroadcasts(isObserving, mSumUpDeviceStateChangedReceiver,
                "SUMUP_CHANGED_DEVICE_STATE");

        //this receiver is needed for switching off sticky broadcast
        BroadcastManager.observeBroadcasts(isObserving, mSumUpDiscountsReceiver,
                "SUMUP_SELECTED_DISCOUNT_DID_ARRIVE", "SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE");
    }

    /**
     * Shows an error alert. Dismissing it clears `mSumUpChangesAlert` and calls
     * `cancelPaymentsPopup(false)`, which closes the whole popup when no payment is completed and
     * shows the must-void error otherwise.
     */
    private void showSumUpChangesAlert() {
        final DialogInterface.OnDismissListener changesAlertDismisListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mSumUpChangesAlert = null;
                cancelPaymentsPopup(false);
            }
        };
        mSumUpChangesAlert = ICAlertDialog.error(R.string.sumup_terminal_changes_occured_alert, R.string.app_general_ok);
        mSumUpChangesAlert.setOnDismissListener(changesAlertDismisListener);
    }

    /**
     * @param cancelOnlyPaymentIfPossible: If `true`, and the user taps "Cancel" _while a payment sub-page is currently shown_, that payment will be cancelled, but the payments popup itself will not be dismissed.
     *  Otherwise, the payments popup will be cancelled/dismissed immediately.
     */
    public void cancelPaymentsPopup(boolean cancelOnlyPaymentIfPossible){
        // An open payment sub-page is always asked to cancel its payment first; after that, `true`
        // stops here and `false` goes on to close the popup.
        if (mOrderPaymentsFragment.hasSubpagePushed()) {
            PaymentMethodPageFragment currentSubPage = mOrderPaymentsFragment.getCurrentPaymentMethodFragment();
            currentSubPage.requestToCancelPayment();

            if (cancelOnlyPaymentIfPossible) return;
        }

        DBOrder currentOrder = getOrder();
        // Any completed payment blocks closing: the user gets the `payment_must_void` error and
        // the popup stays open.
        List<DBPayment> appliedPayments = mOrderPaymentsFragment.getCompletedPayments();
        if (appliedPayments.isEmpty()) {
            // Closing steps: reload the payments from storage, notify the listener, clear the
            // charity amount, dismiss, and return the customer display to its root state. The
            // action runs either at once or after the reward payment is voided.
            Runnable action = () -> {
                if (currentOrder != null) {
                    currentOrder.reloadPayments();
                    if (mListener != null) {
                        mListener.onPaymentsCancelled();
                    }
                    currentOrder.setCharityAmount(null);
                }
                LogManager.log("Payment dialog closed by user: %s.", this);
                this.dismiss();
                CustomerDisplayServer.getInstance().popToRootState(currentOrder);
            };
            cancelLoyaltyRewardsIfNeeded(currentOrder, action);
        }
        else {
            ICAlertDialog.error(LocalizationManager.getString(R.string.payment_must_void));
        }
    }

    /**
     * Runs `action` at once when there is no order, when loyalty is not applied before payment, or
     * when the order has no RewardPoints payment. Otherwise it first undoes the first RewardPoints
     * payment, and runs `action` from the void callback.
     */
    private void cancelLoyaltyRewardsIfNeeded(DBOrder order, Runnable action) {
        if (order == null || !DBLoyaltyProgram.shouldApplyBeforePayment()) {
            action.run();
            return;
        }

        DBPayment rewardPayment =
                ListHelper.firstOrDefault(order.getPayments(),
                        item -> item.getPaymentType() == PaymentMethod.Type.RewardPoints);

        if (rewardPayment == null) {
            action.run();
            return;
        }

        ICProgressDialog.processing();

        // `onViewCreated` locked the order against changes, so it is unlocked here before the
        // discount created for the reward payment is removed.
        order.setChangesAllowed(true);
        order.removePaymentDiscount(rewardPayment);

        // The progress dialog stays up until the void callback fires; the callback dismisses it
        // before running the closing action.
        mOrderPaymentsFragment.voidPayment(rewardPayment, () -> {
            ICProgressDialog.dismiss();
            action.run();
        });
    }

    public void invalidateTitle(double tipAmount) {
        setTipAmount(tipAmount);
        invalidateTitle();
    }

    /**
     * Derives the title from the charge total, service fee, cash discount, tip and charity.
     * Example: charge 50.00 and fee 2.00 give 52.00; with no "Cash discount" payments, payment
     * tips of 3.00 and no tip from the tips page, 3.00 is subtracted, and a charity of 1.00 is
     * subtracted too, so 48.00 is shown with the tip and charity amounts added after it.
     */
    public void invalidateTitle() {
        final DBOrder order = getOrder();
        // Without an order, the generic take-payment text is used both as title and as cached
        // total.
        if (order == null) {
            final String emptyString = LocalizationManager.getString(R.string.payment_take_payment);
            setTotalTitle(emptyString);
            mOrderPaymentsFragment.getNavigationItem().setTitle(emptyString);
            return;
        }

        double chargeTotal = (mBillInfo == null) ? order.getChargeTotal() : mBillInfo.chargeTotal;
        double charityAmount = 0d;
        double cashDiscountTotal;

        final double serviceFee = order.getServiceFee().doubleValue();
        chargeTotal = Money.add(chargeTotal, serviceFee);
        // The paid total under the payment name "Cash discount" is removed from the charge total
        // before anything else is derived from it.
        cashDiscountTotal = order.getPaidTotal("Cash discount");
        chargeTotal = Money.subtract(chargeTotal, cashDiscountTotal);

        double tipAmount = order.getTipAmount();
        // Only when the order has no tip of its own are the `tipAmount` values of its payments
        // summed instead.
        if (tipAmount == 0) {
            for (DBPayment payment : order.getPayments()) {
                tipAmount = Money.add(payment.tipAmount, tipAmount);
            }
        }

        final double currentTipAmount = this.getTipAmount();
        double tipAmountToDisplay = currentTipAmount;

        DBOrderItem charityItem = order.getCharityItem();
        if (charityItem != null) {
            charityAmount = charityItem.getTotal();
        } else {
            charityAmount = order.getCharityAmount();
        }

        // A tip reported by the tips page takes precedence; the tip from the order or its payments
        // is used only when the page reported none.
        if (tipAmountToDisplay <= 0) {
            tipAmountToDisplay = tipAmount;
        }

        // The displayed amount excludes the order's own tip and the charity, which are shown separately
        double displayTotal = chargeTotal;
        // The tip is subtracted only when it came from the order or its payments
        // (`currentTipAmount == 0`). A tip from the tips page is shown next to the total but not
        // subtracted from it.
        if (tipAmountToDisplay > 0 && currentTipAmount == 0) {
            displayTotal = Money.subtract(displayTotal, tipAmountToDisplay);
        }

        if (charityAmount > 0) {
            displayTotal = Money.subtract(displayTotal, charityAmount);
        }

        String chargeTotalString = Money.formatCurrency(displayTotal);
        if (tipAmountToDisplay > 0) {
            chargeTotalString = LocalizationManager.getString(R.string.payment_dialog_total_with_tip, chargeTotalString, Money.formatCurrency(tipAmountToDisplay));
        }
        if (charityAmount > 0) {
            chargeTotalString += LocalizationManager.getString(R.string.payment_dialog_total_with_charity, Money.formatCurrency(charityAmount));
        }

        // Refund or sale is chosen by the sign of `chargeTotal` after fee and cash discount,
        // before the tip and charity are subtracted.
        int titleId = chargeTotal < 0 ? R.string.payment_dialog_title_refund : R.string.payment_dialog_title_sale;
        String title = LocalizationManager.getString(titleId, chargeTotalString);

        setTotalTitle(title);
        mOrderPaymentsFragment.getNavigationItem().setTitle(title);
    }

    /**
     * Locks the order against changes while the popup is open; `onDismiss` unlocks it again when
     * the order was not finalized. The customer display then gets the discounted payment methods
     * and the total to pay, and switches to its payment-methods state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LogManager.log("Payment dialog view created: %s.", this);
        if (savedInstanceState != null) {
            LogManager.log("Payment dialog recreated, saved view state: %s.", savedInstanceState.toString());
            DeviceManager.recordAnalyticsEvent("payment_dialog_recreated");
        }

        DBOrder order = this.getOrder();
        if (order != null) {
            order.setChangesAllowed(false);
            mOrderPaymentsFragment.setOrder(order);
        }

        if (order == null) return;

        CustomerDisplayServer.getInstance().setDiscountedPaymentMethods(PaymentMethod.getDiscountedPaymentMethods(order), order.getTotalToPay());
        CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.PAYMENT_METHODS);
    }

    @Override
    public void onTipsReceived(double tipAmount){
        this.setTipAmount(tipAmount);
        this.invalidateTitle();
    }

    @Override
    public void onCharityReceived(double amount){
        // The amount is not used; the title reads the charity from the order's charity item, or
        // from its charity amount when there is no such item.
        this.invalidateTitle();
    }

    @Override
    public void onAllGiftCardsProcessed(){
        // Reports completion with the stored change info directly, without going through
        // `performPostProcessing`.
        notifyListenerPaymentPreparingComplete(mChangeInfo);
    }

    /**
     * The key concatenates the order `mobileId` with the method type id, plus the original
     * payment's `mobileId` and void flag when there is one, and formats the `String.hashCode` of
     * that text after the prefix, e.g. "IN_PROGRESS_PAYMENT_INFO_KEY_" followed by a signed
     * decimal that may be negative.
     */
    private String getPaymentInProgressKey(PaymentMethod paymentMethod, DBOrder order, DBPayment voidedPayment) {
        String baseKey = order.mobileId + String.valueOf(paymentMethod.type.getId());
        if (voidedPayment != null) { /** With an original payment, the key also includes that payment's ID and void state. */
            baseKey += voidedPayment.mobileId;
            baseKey += String.valueOf(voidedPayment.isVoid());
        }

        return String.format(Locale.US, "%s_%d", IN_PROGRESS_PAYMENT_INFO_KEY, baseKey.hashCode());
    }

    /**
     * Does nothing without an order. For a void of an earlier payment, the stored amount is the
     * original payment's amount and not the requested one, and the void flag and original
     * `mobileId` are stored as well.
     */
    private void savePaymentInProgressInfo(PaymentMethod paymentMethod, double amount, DBPayment voidedPayment) {
        DBPayment.PaymentInProgressInfo info = new DBPayment.PaymentInProgressInfo();
        DBOrder order = this.getOrder();
        if (order == null) return;
        info.amount = amount;
        info.paymentMethodTypeId = paymentMethod.type.getId();
        if (voidedPayment != null) {
            info.amount = voidedPayment.paymentAmount;
            info.isVoid = voidedPayment.isVoid();
            info.originalPaymentMid = voidedPayment.mobileId;
        }

        String key = getPaymentInProgressKey(paymentMethod, order, voidedPayment);
        String value = info.toJson();
        Settings.putString(key, value);
    }

    /**
     * Returns null when there is no order; otherwise it returns whatever
     * `PaymentInProgressInfo.fromJson` makes of the stored string.
     */
    private DBPayment.PaymentInProgressInfo loadPaymentInProgressInfo(PaymentMethod paymentMethod, DBPayment voidedPayment) {
        DBOrder order = this.getOrder();
        if (order == null) return null;

        String key = getPaymentInProgressKey(paymentMethod, order, voidedPayment);
        return DBPayment.PaymentInProgressInfo.fromJson(Settings.getString(key));
    }

    private void clearPaymentInProgressInfo(PaymentMethod paymentMethod, DBPayment voidedPayment) {
        DBOrder order = this.getOrder();
        if (order == null) return;

        String key = getPaymentInProgressKey(paymentMethod, order, voidedPayment);
        Settings.removeKey(key);
    }

    /**
     * Saves each new payment against the order. An EBT payment first forces an order recalculation
     * and a save. A payment its method applies as a discount becomes a loyalty system discount,
     * and its own amounts are zeroed.
     */
    @Override
    public void onPaymentAdded(final DBPayment payment) {
        LogManager.log("Payment added: %s", payment);

        final DBOrder order = this.getOrder();
        if (order == null) {
            LogManager.log("Order is null, exiting from method");
            return;
        }

        if (payment.getPaymentType() == PaymentMethod.Type.Ebt) {
            order.forceOrderChanges(new Runnable() {
                @Override
                public void run() {
                    order.onOrderChanged();
                }
            });

            order.saveWithoutRelations();
        }

        PaymentMethod paymentMethod = payment.getPaymentMethod();

        if (paymentMethod != null && paymentMethod.shouldApplyAsDiscount(payment)) {
            String discountName = payment.getMethodName();
            if (paymentMethod.type == PaymentMethod.Type.RewardPoints) {
                // RewardPoints discounts are named after the current loyalty program, with
                // "Loyalty" as the fallback name.
                discountName = DBLoyaltyProgram.getCurrentProgramName("Loyalty");
            }

            DBDiscount discount = new DBDiscount(payment.paymentAmount, DBDiscount.AmountType.Amount, discountName, DBDiscount.getSystemDiscountCode(DBDiscount.SystemDiscountType.LoyaltyDiscount));
            discount.paymentMobileId = payment.mobileId;
            // Applying the discount needs special permission for every payment except LevelUp
            // ones.
            discount.requireSpecialPermission = !payment.isLevelUp();

            // Captured before the discount is added, so `adjustBalanceToPay` can compare the
            // balance against the total from before the discount.
            final double orderChargeTotalBefore = order.getChargeTotal();
            order.forceOrderChanges(() -> {
                order.addToAppliedDiscounts(discount);
                mOrderPaymentsFragment.adjustBalanceToPay(orderChargeTotalBefore);
                mOrderPaymentsFragment.invalidateView();
                invalidateTitle(order.getPendingTipAmount());
            });

            order.saveWithoutRelations();

            // Zeroing happens only after the discount was built from `paymentAmount`. Doing it
            // earlier would create a discount of 0, and without it the same value would be counted
            // once as a discount and again as a payment.
            payment.paymentAmount = 0.0;
            payment.requestedAmount = 0.0;
        }

        payment.setOrder(order);
        payment.saveWithRelations();

        // Refreshes the order's payment list from storage after the save.
        order.reloadPayments();
    }

    @Override
    public void onPaymentDeleted(DBPayment payment) {
        LogManager.log("Payment deleted: %s", payment);

        DBOrder order = this.getOrder();
        // Uses a pending tip of 0 when there is no order.
        this.invalidateTitle(order == null ? 0 : order.getPendingTipAmount());
    }

    @Override
    public void onPaymentError(PaymentMethodPageFragment subPage, String errorMessage) { }

    @Override
    public void onPaymentRetry(PaymentMethodPageFragment subPage) {
        // Only after a timeout is the in-progress setup repeated; it then finds the saved info and
        // hands it back to the page.
        if (subPage.isLastPaymentTimedOut()) setupPaymentInProgressForPage(subPage);
    }

    @Override
    public void onPaymentMethodPageShown(PaymentMethodPageFragment subPage, DBPayment voidedPayment) {
        LogManager.log("Payment method %s page shown: %s", subPage.getPaymentMethod().getName(), subPage.getClass().getSimpleName());
        // Routes the root layout's key events to the visible payment page; finishing or cancelling
        // the payment sets this back to null.
        subPage.setKeyInputHandler(mRootLayout);

        final DBOrder order = this.getOrder();
        if (order == null) {
            LogManager.log("Order is null, exiting from method");
            return;
        }

        setupPaymentInProgressForPage(subPage);
    }

    /**
     * Only the first requested amount is kept. If info is already saved under the key for this
     * method and original payment, the page receives it; otherwise the page's current request is
     * saved.
     */
    private void setupPaymentInProgressForPage(PaymentMethodPageFragment subPage) {
        double amount = subPage.getRequestedPaymentAmount();
        PaymentMethod paymentMethod = subPage.getPaymentMethod();
        DBPayment voidedPayment = subPage.getOriginalPayment();
        /** Only the first requested amount is saved; later visits of the page reuse the saved in-progress info. */
        DBPayment.PaymentInProgressInfo existingPaymentInfo = loadPaymentInProgressInfo(paymentMethod, voidedPayment);
        if (existingPaymentInfo != null) {// there is payment in progress for the order
            subPage.setPaymentInProgressInfo(existingPaymentInfo);
        } else {
            savePaymentInProgressInfo(paymentMethod, amount, voidedPayment);
        }
    }

    @Override
    public void onPaymentMethodPageFinishedPayment(PaymentMethodPageFragment subPage, DBPayment payment) {
        LogManager.log("Payment method page finished payment: %s", payment);
        subPage.setKeyInputHandler(null);

        PaymentMethod paymentMethod = payment.getPaymentMethod();
        if (paymentMethod != null) {
            // Clears the key built without an original payment, then counts one more attempt for
            // terminal-based payments.
            clearPaymentInProgressInfo(paymentMethod, null);
            incrementTransactionAttemptCount(payment);
        }
    }

    @Override
    public void onPaymentMethodPageCancelledPayment(PaymentMethodPageFragment subPage, DBPayment voidedPayment) {
        LogManager.log("Payment method page cancelled voidedPayment: %s", voidedPayment);
        subPage.setKeyInputHandler(null);

        // Refreshes the title the same way as a deleted payment does.
        this.onPaymentDeleted(voidedPayment);

        final PaymentMethod paymentMethod = subPage.getPaymentMethod();
        /** If the payment that was cancelled was a terminal-based _void_, consider this an "attempt" on the corresponding payment as well. */
        if (voidedPayment != null) {
            // For a void, the key that includes the original payment is cleared, and the attempt
            // is counted on the original payment.
            if (paymentMethod != null) {
                clearPaymentInProgressInfo(paymentMethod, voidedPayment);
                incrementTransactionAttemptCount(voidedPayment);
            }
        } else { /** No void payment indicates that we should check if this subpage owns the unfinished payment before clearing the payment in progress */
            // Without a void, the info is cleared only when this page owns the unfinished payment
            // and its last payment did not time out. After a timeout the info is kept, so
            // `onPaymentRetry` can reuse it.
            boolean isUnfinishedPaymentOwner = !subPage.isPreviousPaymentUnfinished();
            /** Check if this page has actually finished or started a payment before clearing the payment in progress info under the specified payment method key */
            if (isUnfinishedPaymentOwner && !subPage.isLastPaymentTimedOut()) {
                clearPaymentInProgressInfo(paymentMethod, null);
            }
        }
    }

    /**
     * Counts only terminal-based payments that have a method; the order keeps one counter per
     * payment method and returns the next attempt number.
     */
    private void incrementTransactionAttemptCount(DBPayment payment) {
        if (!payment.isTerminalBased()) return;

        DBOrder order = getOrder();
        PaymentMethod paymentMethod = payment.getPaymentMethod();
        if (order == null || paymentMethod == null) return;

        int transactionAttempt = order.incrementTransactionAttempt(paymentMethod);
        LogManager.log("The next terminal-based transaction attempt No: %d for order: %s payment method: %s", transactionAttempt, order.mobileId, paymentMethod);
    }

    @Override
    public void onPaymentsPreparingComplete(List<DBPayment> payments, DBPayment.ChangeInfo changeInfo) {
        final DBOrder order = this.getOrder();
        // Ignored when the order is already finalized, so a second report cannot save payments or
        // start post-processing again.
        if (order == null || order.isFinalized()) return;

        LogManager.log("Payments preparing complete for order: %s", order.getDebugDescription());
        order.setPayments(payments);
        // Stored before post-processing starts, because the final notification and
        // `onAllGiftCardsProcessed` pass `mChangeInfo` to the listener.
        this.mChangeInfo = changeInfo;
        order.saveWithRelations();

        this.createPostProcessingStepsForOrder(order);
        this.performPostProcessing();
    }

    /**
     * Rebuilds the step list from scratch. Orders flagged as additional payments get no steps, so
     * `performPostProcessing` notifies the listener at once.
     */
    private void createPostProcessingStepsForOrder(DBOrder order) {
        this.getPostProcessingSteps().clear();

        if (!order.isAdditionalPayment()) {
            List<DBOrderItem> giftCards = order.findGiftCardsToActivate();
            if (!giftCards.isEmpty()) {
                this.addPostProcessing(new GiftCardProcessing(giftCards));
            }

            if (order.qualifiesForSynergyRewards()) {
                this.addPostProcessing(new SynergyBonusesProcessing());
            }

            // A non-null returned order marks a refund; it decides the Synergy void step here and,
            // through `refund`, the SumUp transaction and check-in steps below.
            DBOrder returnedOrder = order.getReturnedOrder();
            if (returnedOrder != null && (returnedOrder.hasEarnedSynergyRewards() ||
                    !returnedOrder.getWebPaymentsToVoidOnRefund().isEmpty())) {
                this.addPostProcessing(new SynergyVoidProcessing(returnedOrder));
            }

            List<DBOrderItem> prepaidPackageItems = order.findPrepaidPackageItemsToProcess();
            List<DBOrderDiscount> discounts = order.findStoredDiscountsToProcess();
            if (!prepaidPackageItems.isEmpty() || !discounts.isEmpty()) {
                this.addPostProcessing(new PrepaidPackageItemsProcessing(prepaidPackageItems, discounts));
            }

            if (order.marketingLogId != null) {
                this.addPostProcessing(new PromotionsProcessing(Collections.singletonList(order.marketingLogId)));
            }

            final List<DBOrderItem> astroRewardsItems = ListHelper.filter(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.isAstroReward();
                }
            });

            if (!astroRewardsItems.isEmpty()) {
                this.addPostProcessing(new AstroRewardsProcessing(order, astroRewardsItems));
            }

            if (DBLoyaltyProgram.isSumup()) {
                final List<DBDiscount> discountRewards = ListHelper.filter(order.getAppliedDiscounts(), new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount item) {
                        // A discount counts as a SumUp reward only when it has a non-negative
                        // point cost and a non-empty external id.
                        return item.pointCost != null && item.pointCost.intValue() >= 0 && !TextUtils.isEmpty(item.externalId);
                    }
                });

                if (!discountRewards.isEmpty()) {
                    this.addPostProcessing(new SumupRewardsProcessing(order, discountRewards));
                }
            }

            if (DBLoyaltyProgram.isPunchh()) {
                this.addPostProcessing(new PunchhComleteOrderProcessing(order));
            }

            final DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            // The Thanx step is added for linked refunds, and for non-refund orders whose customer
            // info holds a valid Thanx user.
            final boolean shouldCompleteOrderWithThanx = DBLoyaltyProgram.isThanx() && ((customerInfo != null && customerInfo.isThanxUserValid() && !order.isRefund()) || order.isLinkedRefund());
            if (shouldCompleteOrderWithThanx) {
                this.addPostProcessing(new ThanxCompleteOrderProcessing(order));
            }

            DBCompany company = DBCompany.currentCompany();
            boolean refund = returnedOrder != null;
            if (company != null && SumUpManager.isPaymentProvider()) {
                SumupTransactionProcessing sumupTransactionProcessing = new SumupTransactionProcessing();
                sumupTransactionProcessing.setIsRefund(refund);
                this.addPostProcessing(sumupTransactionProcessing);
            }

            if (company != null && SumUpManager.shouldRequestFiscalizationInfo()) {
                SumupFiscalizationProcessing sumupTransactionProcessing = new SumupFiscalizationProcessing();
                this.addPostProcessing(sumupTransactionProcessing);
            }

            // Check-in items are read from the returned order with state `Returned` for refunds,
            // and from this order with state `Finalized` otherwise.
            DBOrder orderWithCheckIns = order;
            EZLinksSyncManager.EZTeeProCheckIn.State checkInsState = EZLinksSyncManager.EZTeeProCheckIn.State.Finalized;
            if (refund) {
                orderWithCheckIns = returnedOrder;
                checkInsState = EZLinksSyncManager.EZTeeProCheckIn.State.Returned;
            }

            final List<DBOrderItem> etnCheckInItems = orderWithCheckIns.getItemsWithEztProCheckIns();
            if (!etnCheckInItems.isEmpty()) {
                EtnCheckInsFinalizeProcessing etnCheckInFinalizeProcessing = new EtnCheckInsFinalizeProcessing(checkInsState, etnCheckInItems);
                this.addPostProcessing(etnCheckInFinalizeProcessing);
            }

            if (order.isLevelUpReturn()) {
                // Uses the first LevelUp payment of the order as the refund payment for the step.
                DBLevelUpPayment levelUpRefundPayment = (DBLevelUpPayment) ListHelper.firstOrDefault(order.getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment item) {
                        return item.isLevelUp();
                    }
                });

                LevelUpRefundPostProcessing levelUpRefundPostProcessing = new LevelUpRefundPostProcessing();
                levelUpRefundPostProcessing.setLevelUpRefundPayment(levelUpRefundPayment);
                this.addPostProcessing(levelUpRefundPostProcessing);
            }
        }
    }

    /**
     * Compares exact classes, so a second step of the same class is dropped even when it carries
     * different data.
     */
    private void addPostProcessing(PostPaymentsProcessing processing) {
        for (PostPaymentsProcessing nextProcessing : getPostProcessingSteps()) {
            if (nextProcessing.getClass() == processing.getClass()) return;
        }
        getPostProcessingSteps().add(processing);
    }

    /**
     * Runs the first unfinished step. A step with a fragment is pushed onto the stack with its
     * title, buttons and key handler, then `onInit` is called; a step without one is executed
     * directly. Each success marks the step finished and calls this method again. Example: with a
     * gift card step and a Punchh step, the first call shows the gift card page, its success
     * executes the Punchh step, and the third call finds none left and notifies the listener.
     */
    private void performPostProcessing() {
        // Stops when the view is gone, so steps are not pushed onto a stack that was already torn
        // down.
        if (getView() == null) return;

        final DBOrder order = this.getOrder();
        if (order == null) return;

        final PostPaymentsProcessing postPaymentsProcessing = getNextUnfinishedPostProcessing();

        if (postPaymentsProcessing == null) {
            // all post processing is done - notify listener
            this.notifyListenerPaymentPreparingComplete(mChangeInfo);
        } else {
            postPaymentsProcessing.setOrder(order);
            postPaymentsProcessing.setCallback(new Callback() {
                @Override
                public void onSuccess(Object data) {
                    postPaymentsProcessing.setFinished(true);
                    postPaymentsProcessing.setKeyInputHandler(null);
                    PaymentsFragmentDialog.this.performPostProcessing();
                }
            });

            ICFragment processingFragment = postPaymentsProcessing.getFragment();
            if (processingFragment != null) {
                Button rightButton = postPaymentsProcessing.getRightButton(getActivity());
                Button leftButton = postPaymentsProcessing.getLeftButton(getActivity());

                processingFragment.getNavigationItem().setTitle(postPaymentsProcessing.getTitle());
                processingFragment.getNavigationItem().setLeftButton(leftButton);
                processingFragment.getNavigationItem().setRightButton(rightButton);

                postPaymentsProcessing.setKeyInputHandler(mRootLayout);

                navigationFragment.pushFragmentAnimated(processingFragment, false);
                postPaymentsProcessing.onInit();
            } else {
                postPaymentsProcessing.execute();
            }
        }
    }

    /**
     * Scans in insertion order and returns the first step not marked finished, or null when every
     * step is done.
     */
    private PostPaymentsProcessing getNextUnfinishedPostProcessing() {
        for (PostPaymentsProcessing processing : getPostProcessingSteps()) {
            if (!processing.isFinished()) return processing;
        }

        return null;
    }

    private void notifyListenerPaymentPreparingComplete(DBPayment.ChangeInfo changeInfo) {
        if (mListener != null) {
            mListener.onPaymentsPreparingComplete(this, changeInfo);
        }
    }

    /**
     * The title is refreshed with the pending tip before the page is built, so `setTotalTitle`
     * hands the page the current text. The Done button only forwards to the page's own complete
     * handler.
     */
    public void showOrderFinalizePage(DBPayment.ChangeInfo changeInfo) {
        final DBOrder order = this.getOrder();
        if (order == null) return;
        this.invalidateTitle(order.getPendingTipAmount());

        mOrderFinalizeFragment = new OrderFinalizeFragment();
        mOrderFinalizeFragment.setListener(this);
        mOrderFinalizeFragment.setOrder(order);
        mOrderFinalizeFragment.setChangeInfo(changeInfo);
        mOrderFinalizeFragment.setTotalTitle(getTotalTitle());

        final String title = LocalizationManager.getString(R.string.print_receipt);

        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setText(com.velmeren.isskit.R.string.action_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOrderFinalizeFragment.onCompleteButtonPressed();
            }
        });

        NavigationItem navigationItem = mOrderFinalizeFragment.getNavigationItem();
        navigationItem.setTitle(title);
        navigationItem.setRightPaddingDimenRes(R.dimen.zero);
        navigationItem.setRightButton(doneButton);

        navigationFragment.pushFragmentAnimated(mOrderFinalizeFragment, false);

        onOrderFinalizePageOpened();
    }

    /**
     * Needs both an order and a current company. It updates any connected customer display, opens
     * the cash drawer for cash orders, auto-prints receipts and gift card slips as the settings
     * say, and may complete the order without user input.
     */
    private void onOrderFinalizePageOpened(){
        final DBOrder currentOrder = getOrder();
        final DBCompany currentCompany = DBCompany.currentCompany();

        if (currentOrder == null || currentCompany == null){
            return;
        }

        // Push order update to currently connected clients
        CustomerDisplayServer displayServer = CustomerDisplayServer.getInstance();
        if(displayServer.hasConnectedClients()) {
            displayServer.notifyClientsAboutUpdate(currentOrder, true);
            displayServer.pushState(CustomerDisplayServer.State.RECEIPT);
        }

        final Printer printer = DeviceManager.getDefaultPrinter();

        if (currentOrder.hasCashPayments() && printer != null) {
            printer.openCashDrawer();
        }

        // Each print goes through `onOrderPrintButtonPressed`, which finalizes the order first.
        // The starter copy also needs the company setting and tee-sheet check-in info on the
        // order.
        if (Settings.getBool("autoPrintReceipt")) {
            LogManager.log("Auto-printing customer receipt");
            onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.CUSTOMER_COPY);
            if (currentCompany.isPrintStarterReceiptEnabled() && currentOrder.getCustomAttributes().teeSheetCheckinInfo != null){
                onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.STARTER_COPY);
            }
        }

        if (DBCompany.automaticallyPrintGiftCardActivationSlips() && !currentOrder.isRefund() && !currentOrder.getSoldGiftCardItems().isEmpty()) {
            LogManager.log("Auto-printing gift card slips");
            onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.GIFT_CARD_SLIP);
        }

        int skipReceiptTimeout = Settings.getInt("SKIP_RECEIPT_SCREEN_TIMEOUT");
        final boolean shouldSkipReceiptScreen = Settings.getBool("SKIP_RECEIPT_SCREEN");
        // The receipt page stays open when cash was paid and change is due, even when skipping is
        // on. Example: skip on, timeout 5, card only completes the order 5000 ms later; cash with
        // change 2.50 keeps the page open.
        final boolean shouldShowChangeAboutReceiptScreen = shouldSkipReceiptScreen &&
                currentOrder.hasCashPayments() && mOrderFinalizeFragment.getChangeInfo().change > 0;
        if (shouldSkipReceiptScreen && !shouldShowChangeAboutReceiptScreen) {
            // A timeout of 0 or less completes the order immediately, without posting the
            // runnable.
            if (skipReceiptTimeout > 0) {
                mHandler.postDelayed(mSkipReceiptRunnable, skipReceiptTimeout * 1000L);
            } else {
                LogManager.log("Skipping receipt screen");
                onOrderCompleteButtonPressed();
            }
        }
    }

    /**
     * Falls back to the activity from `DeviceManager` when this fragment is detached. The activity
     * is only checked, not passed on; printing itself goes through `OrderDetailsDialog` with the
     * receipt fragment manager.
     */
    private void printOrderReceipt(final DBOrder order, final ReceiptSettings receiptSettings) {
        Activity mainActivity = getActivity();
        if (mainActivity == null) {
            mainActivity = DeviceManager.getActivity();
        }
        if (mainActivity == null) {
            LogManager.log("Printing %s failed, activity is null.", receiptSettings.getRenderMode());
            return;
        }

        OrderDetailsDialog.printReceiptForOrder(order, receiptSettings, getReceiptFragmentManager());
    }

    /**
     * Prefers the fragment manager above the parent fragment while that parent is added, and uses
     * this dialog's own parent manager otherwise.
     */
    private FragmentManager getReceiptFragmentManager() {
        final Fragment registerFragment = getParentFragment();
        if (registerFragment != null && registerFragment.isAdded()) {
            return registerFragment.getParentFragmentManager();
        } else {
            return getParentFragmentManager();
        }
    }

    /**
     * Hides the left button of whatever page is on top; `finalizeOrder` calls it every time, so no
     * page can navigate back once finalizing has run.
     */
    private void hideBackButton() {
        if (navigationFragment != null && navigationFragment.getTopFragment() != null) {
            Button leftButton = navigationFragment.getTopFragment().getNavigationItem().getLeftButton();
            if (leftButton != null) {
                leftButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Completion order: cancel the pending auto-skip, finalize the order, email the receipt when
     * an order request is linked, clear the display's current order, notify the listener, write
     * the loyalty flag to receipts, sync, and dismiss.
     */
    @Override
    public void onOrderCompleteButtonPressed() {
        LogManager.performanceLog("PaymentsFragmentDialog.onOrderCompleteButtonPressed START");
        mHandler.removeCallbacks(mSkipReceiptRunnable);

        final DBOrder order = this.getOrder();
        if (order == null) {
            LogManager.performanceLog("PaymentsFragmentDialog.onOrderCompleteButtonPressed END (order is null)");
            return;
        }

        this.finalizeOrder(order);

        LogManager.performanceLog("PaymentsFragmentDialog.onOrderCompleteButtonPressed after finalizeOrder");

        if (DBOrderRequest.hasRelatedOrderRequest(order)) {
            DBOrderEmailReceipt.sendReceipt(order);
        }
        CustomerDisplayServer.getInstance().setCurrentOrderMobileId(null);

        if (mListener != null) {
            LogManager.performanceLog("PaymentsFragmentDialog.onOrderCompleteButtonPressed before mListener.onOrderComplete");
            mListener.onOrderComplete(order);
            LogManager.performanceLog("PaymentsFragmentDialog.onOrderCompleteButtonPressed after mListener.onOrderComplete");
        }
        // Runs before `syncOrderIfNeeded`; both read the join-loyalty choice from the finalize
        // page.
        updateCustomerMessagesWithLoyaltyProgramFlag();
        boolean joinLoyaltyProgram = mOrderFinalizeFragment.isJoinLoyaltyProgramEnabled();
        OrdersSyncManager.syncOrderIfNeeded(order, joinLoyaltyProgram);
        this.dismiss();
        LogManager.performanceLog("PaymentsFragmentDialog.onOrderCompleteButtonPressed END");
    }

    /**
     * Writes the join-loyalty choice to every SMS and email receipt row of this order. The value
     * goes in as a raw SET clause, e.g. "joinLoyaltyProgram=1" when enabled and
     * "joinLoyaltyProgram=0" otherwise.
     */
    private void updateCustomerMessagesWithLoyaltyProgramFlag() {
        final DBOrder order = getOrder();
        if (order == null) return;

        boolean joinLoyaltyProgram = mOrderFinalizeFragment.isJoinLoyaltyProgramEnabled();
        final String where = String.format(Locale.US, "joinLoyaltyProgram=%d", joinLoyaltyProgram ? 1 : 0);

        new Update(DBOrderSmsReceipt.class)
                .set(where)
                .where("orderMobileId = ?", order.mobileId)
                .execute();

        new Update(DBOrderEmailReceipt.class)
                .set(where)
                .where("orderMobileId = ?", order.mobileId)
                .execute();
    }

    @Override
    public void onOrderPrintButtonPressed(ReceiptSettings.ReceiptType receiptType) {
        final DBOrder order = this.getOrder();
        if (order == null) {
            return;
        }

        // Finalizes before printing, so a receipt is only printed for a finalized order.
        this.finalizeOrder(order);

        if (receiptType == ReceiptSettings.ReceiptType.INVOICE_COPY) {
            // Invoices use their own print path and skip the receipt settings below.
            InvoiceDetailsDialog.print(getParentFragmentManager(), order);
            return;
        }

        ReceiptSettings rs = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, receiptType);
        printOrderReceipt(order, rs);
    }

    @Override
    public void onEmailButtonPressedWithEmail(String email) {
        final DBOrder order = this.getOrder();
        if (order == null) {
            return;
        }

        // For a pay-later order, the receipt and any customer update apply to the original order.
        final DBOrder originalOrder = order.getOriginalPayLaterOrder();
        DBOrder currentOrder = originalOrder != null ? originalOrder : order;
        DBCustomer customer = currentOrder.getCustomer();

        // A guest customer is replaced by a stored customer with the same email, when one exists
        // and is valid.
        if (!TextUtils.isEmpty(email) && customer != null && customer.isGuest) {
            final DBCustomer existingCustomer = DBCustomer.findByEmail(email);
            if (DBCustomer.isValidCustomer(existingCustomer)) {
                customer = existingCustomer;
                currentOrder.setCustomerWithoutRelations(existingCustomer);
            }
        }

        this.finalizeOrder(currentOrder);

        DBOrderEmailReceipt.sendReceipt(currentOrder, email);

        // The email is stored on the customer only when the customer is valid and has no email
        // yet; an existing address is kept.
        if (DBCustomer.isValidCustomer(customer) && TextUtils.isEmpty(customer.email)) {
            customer.email = email;
            customer.saveWithoutRelations();
        }
    }

    @Override
    public void onPhoneButtonPressedWithPhone(String phone) {
        final DBOrder order = this.getOrder();
        if (order == null) {
            return;
        }

        final DBOrder originalOrder = order.getOriginalPayLaterOrder();
        DBOrder currentOrder = originalOrder != null ? originalOrder : order;
        DBCustomer customer = currentOrder.getCustomer();

        // A guest customer is replaced by a stored customer with the same cell phone, when one
        // exists and is valid.
        if (!TextUtils.isEmpty(phone) && customer != null && customer.isGuest) {
            final DBCustomer existingCustomer = DBCustomer.findByCellPhone(phone);
            if (DBCustomer.isValidCustomer(existingCustomer)) {
                currentOrder.setCustomerWithoutRelations(existingCustomer);
                customer = existingCustomer;
            }
        }

        this.finalizeOrder(currentOrder);

        // The SMS receipt row keeps the phone as entered, while the customer record below gets
        // only its numeric characters and overwrites any earlier cell phone.
        DBOrderSmsReceipt smsReceipt = new DBOrderSmsReceipt();
        smsReceipt.phoneNumber = phone;
        smsReceipt.orderId = currentOrder.id;
        smsReceipt.orderMobileId = currentOrder.mobileId;

        if (DBCustomer.isValidCustomer(customer)) {
            customer.setCellPhone(LocalizationManager.getNumericString(phone));
            customer.saveWithoutRelations();
        }

        smsReceipt.saveWithoutRelations();
    }

    /**
     * Finalizes the order, then adds the change to the customer's store credit through an async
     * task; nothing is sent when the customer is not valid. A progress dialog covers the request
     * and is dismissed on success and on error.
     */
    @Override
    public void onApplyChangeToBalancePressed(final double change) {
        final DBOrder order = this.getOrder();
        if (order == null) {
            return;
        }

        this.finalizeOrder(order);

        final DBCustomer customer = order.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        Callback<AddBonusAmountTask.Response> addAmountCallback = new Callback<AddBonusAmountTask.Response>() {
            @Override
            public void onSuccess(AddBonusAmountTask.Response response) {
                ICProgressDialog.dismiss();
                // reset remaining change to zero
                mChangeInfo.clearChange();
                mOrderFinalizeFragment.setChangeInfo(mChangeInfo);

                // Records the change as a StoreCredit drawer entry and tags the first cash payment
                // with the log id from the response.
                PaymentsFragmentDialog.this.addExtraCashToDrawer(DBDrawerEntry.Type.StoreCredit, change, LocalizationManager.getString(R.string.change_added_to_store_credit));
                List<DBPayment> cashPayments = order.getPaymentsOfType(PaymentMethod.Type.Cash);
                final DBPayment cashPayment = !cashPayments.isEmpty() ? cashPayments.get(0) : null;

                if (response != null && cashPayment != null) {
                    cashPayment.addToExternalTransactionData(AddBonusAmountTask.NODE_LOG_ID, response.logId);
                    cashPayment.saveWithRelations();
                }
            }

            @Override
            public void onError(Exception error) {
                ICProgressDialog.dismiss();
                ICAlertDialog.error(String.format(LocalizationManager.getString(R.string.unable_to_add_store_credit_amount), error.getMessage()));
            }
        };

        AddBonusAmountTask addStoreCreditAmountTask = new AddBonusAmountTask(customer.id, DBCustomer.BonusType.StoreCredit, change, addAmountCallback);
        ICProgressDialog.processing();
        addStoreCreditAmountTask.execute();
    }

    /**
     * Finalizing happens once per order, guarded by `isFinalized`. It adds the rounding drawer
     * entry, prints a credit card slip when needed, and updates the customer display. The slip
     * print calls `onOrderPrintButtonPressed`, which calls this method again, but by then the
     * order is finalized, so that second call only hides the back button.
     */
    private void finalizeOrder(DBOrder order) {
        if (!order.isFinalized()) {
            order.finalizeAndSave();
            // Add rounding to drawer
            this.addExtraCashToDrawer(DBDrawerEntry.Type.CashRounding, mChangeInfo.rounding, LocalizationManager.getString(R.string.rounding));

            DBCompany company = DBCompany.currentCompany();

            boolean printCreditCardSlip = company != null && company.isCheckPrintEnabled();
            // A slip is printed only for a positive total, payments that have slips, and a company
            // with check printing enabled.
            if (order.total > 0 && !order.getPaymentsWithCreditCardSlips().isEmpty() && printCreditCardSlip) {
                this.onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP);
            }

            CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(order, true);
        }

        hideBackButton();
    }

    /**
     * Does nothing for a zero amount, without an order, or without an active cash register.
     * Example: rounding 0.02 with a cash payment whose rounding is nonzero saves an entry linked
     * to that payment; without such a payment, a `CashRounding` entry is dropped while a
     * `StoreCredit` entry is still saved.
     */
    private void addExtraCashToDrawer(DBDrawerEntry.Type entryType, double amount, String notes) {
        final DBOrder order = this.getOrder();
        if (amount == 0 || order == null) return;

        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
        if (cashRegister == null) return;

        DBDrawerEntry entry = new DBDrawerEntry();
        entry.entryTypeId = entryType.getId();
        entry.notes = notes;
        entry.amount = amount;
        entry.orderMobileId = order.mobileId;
        List<DBPayment> cashPayments = order.getPaymentsOfType(PaymentMethod.Type.Cash);
        final DBPayment roundedCashPayment = !cashPayments.isEmpty() ? ListHelper.firstOrDefault(cashPayments, item -> item.getRoundingAmount() != 0) : null;
        final boolean roundedCashPaymentExists = roundedCashPayment != null;
        if (roundedCashPaymentExists) {
            entry.paymentMobileId = roundedCashPayment.mobileId;
        }

        if (entryType == DBDrawerEntry.Type.CashRounding && !roundedCashPaymentExists) return;

        entry.saveWithoutRelations();
    }

    /**
     * Unlocks the order locked in `onViewCreated`, unless it was finalized while the popup was
     * open.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        LogManager.log("Payment dialog dismissed: %s.", this);

        DBOrder order = this.getOrder();
        if (order == null) return;

        if (!order.isFinalized()) {
            order.setChangesAllowed(true);
        }
    }

    /**
     * Replaces any listener passed to `create`.
     */
    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }
}
