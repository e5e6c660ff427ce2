/*
 * Base fragment for a register's shopping cart. It holds the current DBOrder and changes it in
 * response to discount and promotion picks, QR-code scans, gift-card refunds and customer waivers,
 * then asks the subclass to redraw through invalidateView. Order changes are pushed to customer
 * displays, the CFD manager and the payment device; pin-pad messages are debounced by one second.
 * Background web tasks are queued through queueDataLoadingRequest and kept in a map grouped by
 * customer id. While that map is non-empty the data-loading state is Loading, and finishing or
 * cancelling the tasks brings it back to Default. Subclasses supply the layout, bind the protected
 * button fields and must implement invalidateView.
 */
package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.AlertCriteria;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.Devices.LocationHelper;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsWrapperTask;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhBalanceTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhManager;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.Syncronization.Specific.Thanx.ThanxManager;
import com.velmeren.Syncronization.Specific.Thanx.ThanxUserTask;
import com.velmeren.Syncronization.Specific.ValidateCustomerQrCodeTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.ICButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.ICustomerWebTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseShoppingCartFragment
        extends ICFragment
        implements DiscountPopupFragment.EventListener,
        WebTask.WebTaskListener {
    /**
     * Map key for tasks that do not implement ICustomerWebTask, so they all share one bucket, kept
     * apart from the bucket of any real customer id.
     */
    protected static final int TASK_NO_CUSTOMER = -1;

    /**
     * One enum serves two separate flags: the view state changed by setState, and the data-loading
     * state driven by queued web tasks.
     */
    public enum State {
        Default,
        Loading
    }

    /**
     * Pending web tasks grouped by customer id, or by TASK_NO_CUSTOMER. A key is kept only while
     * its list has tasks, because finishDataLoadingRequest removes lists once they are empty;
     * hasPendingDataLoadingRequests depends on that rule when it checks the map size.
     */
    private Map<Integer, List<WebTask>> mDataLoadingTasks = new HashMap<>();
    /**
     * Changed only through setDataLoadingState, so onDataLoadingStateChanged fires exactly once
     * per transition.
     */
    private State mDataLoadingState = State.Default;
    private State mState = State.Default;

    /**
     * At most one task of each QR kind is tracked. A new scan stops the previous task, and each
     * task's completion callback sets its field back to null.
     */
    private PunchhBalanceTask mPunchhBalanceTask;
    private ThanxUserTask mThanxUserTask;
    private ValidateCustomerQrCodeTask mValidateCustomerQrCodeTask;

    private DBOrder mOrder;

    protected Button mClearOrderButton;
    protected MaterialGlyphButton mOrderNumberInfoButton;
    protected TextView mOrderNumberTextView;
    protected Button mChargeButton;
    protected ListView mOrderTotalsListView;
    protected Button mOrderDiscountButton;
    protected ICButton mPutOrderOnHoldButton;
    protected Button mAdditionalOrderSubpagesButton;

    /**
     * Created lazily by sendUpdatesToPinPadIfNeeded, and set to null again when the default
     * payment device cannot display messages.
     */
    private android.os.Handler mPinPadUpdateHandler;

    /**
     * Runs one second after the latest order change, so a burst of edits produces a single
     * line-item message. The description is built with getLineItemsDescription(30), and the count
     * is the absolute item count.
     */
    private Runnable mPinPadUpdateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            LogManager.log("Sending line items to pin pad...");

            DBOrder order = getOrder();
            if (order == null) {
                return;
            }
            HashMap<String, String> data = new HashMap<>();
            data.put("Message", order.getLineItemsDescription(30));
            data.put("ItemsCount", String.valueOf(order.getItemsAbsCount()));

            sendLineItemsToPinPad(data);
        }
    };

    public State getState() {
        return mState;
    }

    /**
     * Each state change redraws immediately through the subclass's invalidateView, even when the
     * new state equals the old one.
     */
    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    /**
     * An item waiting for its waiver result before it goes into the order. addProductService sets
     * it when a customer display is available; the waiver callbacks or the waiting dialog's button
     * add or drop it and then clear this field.
     */
    protected DBOrderItem mNewOrderItemRequiringWaiver;

    /**
     * The dialog shown while the customer signs a waiver on the display. Each waiver callback
     * dismisses it first.
     */
    protected AlertDialog mWaitingSignatureDialog;

    /**
     * Passes the fragment root's width so the listener can place the options menu next to the
     * tapped button. Nothing happens if there is no listener or no view.
     */
    protected View.OnClickListener mAdditionalSubpagesButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View v = getView();
            if (getListener() != null && v != null) {
                getListener().onShowOrderOptions(view, v.getWidth());
            }
        }
    };

    /**
     * Opens the order discount popup with a null filter string.
     */
    protected View.OnClickListener mOrderDiscountButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.log("Order discount button pressed.");
            showOrderDiscountsPopup(null);
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Calls super first so the base fragment's own broadcasts keep being observed.
        super.observeBroadcasts(observe);

        // The waiver result is a sticky broadcast, so a result that arrived while observation was
        // off is still delivered when it resumes. The receiver clears it after reading so it is
        // not handled twice.
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE", mCustomerDisplayWaiverInfoReceiver);

        // All three waiver-related actions share one receiver, which only redraws the view.
        BroadcastManager.observeBroadcasts(
                observe,
                mWaiverDataDidRefreshReceiver,
                "WAIVER_DATA_DID_REFRESH",
                "ORDER_CUSTOMER_CHANGED",
                "PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE"
        );

        BroadcastManager.observeBroadcasts(observe, mSumUpDeviceStateChangedReceiver, "SUMUP_CHANGED_DEVICE_STATE");
    }

    /**
     * Changes made while the popup is still open are ignored here; only the final selection in
     * onDiscountsSelected touches the order.
     */
    @Override
    public void onDiscountsChanged(boolean selectionInProgress) {

    }

    /**
     * Stores each item's discount list on its item first, then applies the order-level list and
     * redraws. A null map leaves item-level discounts as they were, which is how
     * onDiscountSelected and onPromotionsSelected call it.
     */
    @Override
    public void onDiscountsSelected(List<DBDiscount> discounts, Map<DBOrderItem, List<DBDiscount>> discountsForItems) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (discountsForItems != null) {
            for (DBOrderItem item : discountsForItems.keySet()) {
                item.setItemLevelDiscountsToApply(discountsForItems.get(item));
            }
        }

        order.applyDiscounts(discounts);
        invalidateView();
    }

    /**
     * Guards run in this order: a missing or locked order shows a toast, a disabled order shows a
     * warning, and an empty cart shows an error. Only after all of them pass is the button
     * disabled for one second, so repeated taps cannot open a second popup in that window.
     */
    protected void showOrderDiscountsPopup(String filter) {
        DBOrder order = getOrder();
        if (order == null || !order.isChangesAllowed()) {
            LogManager.log("Discounts request ignored, no changes allowed in order: %s", order);
            ICAlertDialog.toastError(R.string.no_changes_allowed);
            return;
        }

        if (order.isDisabled()) {
            ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
            return;
        }

        if (order.getItems().isEmpty()) {
            ICAlertDialog.error(R.string.the_discount_cant_be_applied_to_the_empty_cart);
            return;
        }

        disableViewsTemporarily(Collections.singletonList(mOrderDiscountButton));

        // The popup gets a new list built from the applied discounts rather than the list object
        // the order returned.
        List<DBDiscount> appliedDiscounts = new ArrayList<>(order.getAppliedDiscounts());

        // The popup is opened with AssignedToOrder, and this fragment receives its results through
        // the DiscountPopupFragment.EventListener methods above.
        DiscountPopupFragment.show(getChildFragmentManager(), appliedDiscounts, getOrder(), null, null, DBOrderDiscount.AssignmentType.AssignedToOrder, filter, this);
    }

    /**
     * A device-state broadcast that carries the state extra dismisses any open warning alert. The
     * alert's dismiss listener then sets mSumUpWarningAlert back to null.
     */
    private final BroadcastReceiver mSumUpDeviceStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra("DEVICE_STATE_KEY")) {
                return;
            }

            if (mSumUpWarningAlert != null) {
                mSumUpWarningAlert.dismiss();
            }
        }
    };

    /**
     * The cast assumes the listener given to the fragment implements this class's EventListener;
     * any other listener type throws ClassCastException here.
     */
    @Override
    public BaseShoppingCartFragment.EventListener getListener() {
        return (BaseShoppingCartFragment.EventListener) super.getListener();
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    abstract public void invalidateView();

    /**
     * Sends the order to every output in turn: connected customer-display clients, SumUpManager's
     * line items, the CFD manager if one exists, and the debounced pin-pad update. Exceptions from
     * the last two are logged and not rethrown, so a device failure does not interrupt the caller.
     */
    public void sendUpdatedOrderToCustomerFacingDisplaysIfNeeded() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (CustomerDisplayServer.getInstance().hasConnectedClients()) {
            CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(order, false);
        }

        SumUpManager.updateLineItems(order);

        try {
            if (DeviceManager.getCfdManager() != null) {
                DeviceManager.getCfdManager().displayItemInfo(order);
            }

            sendUpdatesToPinPadIfNeeded();
        } catch (Exception ex) {
            LogManager.log(ex);
        }
    }

    /**
     * Debounce step: any pending send is removed before a new one is posted 1000 ms later. For
     * example, changes at 0, 400 and 800 ms leave only the last post, which sends once at about
     * 1800 ms.
     */
    private void sendUpdatesToPinPadIfNeeded() {
        if (mPinPadUpdateHandler != null) {
            mPinPadUpdateHandler.removeCallbacks(mPinPadUpdateTimerRunnable);
        }

        // Dropping the handler when the device cannot display messages means the next supported
        // call creates a new one.
        if (!isPinPadPoleDisplaySupported()) {
            mPinPadUpdateHandler = null;
            return;
        }

        if (mPinPadUpdateHandler == null) {
            // A Handler built without a Looper binds to the calling thread's looper, so this path
            // must run on a looper thread, normally the main thread.
            mPinPadUpdateHandler = new android.os.Handler();
        }

        mPinPadUpdateHandler.postDelayed(mPinPadUpdateTimerRunnable, 1000);
    }

    /**
     * True only when a default payment device exists and reports DISPLAY_MESSAGE as supported.
     */
    private boolean isPinPadPoleDisplaySupported() {
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        return paymentDevice != null &&
                paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.DISPLAY_MESSAGE);
    }

    /**
     * Any pending debounced send is cancelled first, so an explicit send, such as the totals sent
     * at charge time, is not overwritten a second later by an older line-item message.
     */
    private void sendLineItemsToPinPad(HashMap<String, String> data) {
        if (mPinPadUpdateHandler != null) {
            mPinPadUpdateHandler.removeCallbacks(mPinPadUpdateTimerRunnable);
        }

        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice == null){
            return;
        }

        Object itemsData = data;

        // When AdyenManager reports itself as the payment provider, the device receives the whole
        // order object instead of the text map.
        if (AdyenManager.isPaymentProvider()) {
            itemsData = getOrder();
        }

        paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.DISPLAY_MESSAGE, itemsData);
    }

    /**
     * Null entries are skipped, so callers may pass button fields that a subclass never assigned.
     */
    private void setControlsEnabled(boolean enabled, List<View> controls) {
        for (View control : controls) {
            if (control != null) {
                control.setEnabled(enabled);
            }
        }
    }

    /**
     * Disables the controls now and re-enables all of them after 1000 ms, whatever happened in
     * between. The timer's Handler is bound to the calling thread's looper.
     */
    protected void disableViewsTemporarily(final List<View> controlsToHide) {
        setControlsEnabled(false, controlsToHide);

        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true, controlsToHide);
            }
        }, 1000);
    }

    /**
     * Returns a new mutable list so callers can append to it, as performChargeButtonAction does
     * with the tapped view.
     */
    protected ArrayList<View> getControlsToDisableOnChargeAction() {
        return new ArrayList<>(
                Arrays.asList(
                        mAdditionalOrderSubpagesButton,
                        mChargeButton,
                        mPutOrderOnHoldButton,
                        mOrderDiscountButton,
                        mClearOrderButton
                )
        );
    }

    /**
     * Chooses the refund title for a negative total, or for a zero total on a return order. For
     * example, -5 gives refund, 0 with isReturn gives refund, and 0 otherwise gives charge.
     */
    protected int getChargeButtonTitleRes(double totalAmount, DBOrder order) {
        return (totalAmount < 0 || (totalAmount == 0 && order.isReturn)) ? R.string.register_refund : R.string.register_charge;
    }

    /**
     * Steps run in order: stop if there is no listener; stop if the location alert is shown;
     * disable the charge controls and the tapped view for one second; then, when SumUpManager is
     * the payment provider and its device state blocks checkout, show the warning and let it
     * decide whether to continue. Otherwise the charge continues at once.
     */
    protected void performChargeButtonAction(View sourceView, Runnable chargeAction) {
        if (getListener() == null) {
            return;
        }
        if (LocationHelper.showLocationAccessAlertIfNeeded()) {
            return;
        }

        ArrayList<View> controlsToHide = getControlsToDisableOnChargeAction();
        controlsToHide.add(sourceView);

        disableViewsTemporarily(controlsToHide);

        if (SumUpManager.isPaymentProvider()) {
            SumUpManager.DeviceState deviceState = SumUpManager.getDeviceState();
            if (deviceState.preventsCheckout()) {
                showSumUpWarningAlert(chargeAction);
                return;
            }
        }

        continueChargeButtonAction(chargeAction);
    }

    /**
     * Exceptions from the charge action are printed and swallowed, so the totals are still sent to
     * the pin pad afterwards. The totals text is built with the same 30 argument used for line
     * items.
     */
    private void continueChargeButtonAction(Runnable chargeAction) {
        if (chargeAction != null) {
            try {
                chargeAction.run();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (isPinPadPoleDisplaySupported()) {
            DBOrder order = getOrder();
            if (order == null) {
                return;
            }
            LogManager.log("Sending totals to pin pad...");
            HashMap<String, String> data = new HashMap<>();
            data.put("Message", order.getTotalsDescription(30));

            sendLineItemsToPinPad(data);
        }
    }

    /**
     * The open device warning, or null. Its dismiss listener resets this field, so the
     * device-state receiver only ever dismisses a live dialog.
     */
    private AlertDialog mSumUpWarningAlert;

    /**
     * Returns without showing anything when the current state has no message id; in that case the
     * charge action is not run. Proceed checks the state captured when the alert was built: if it
     * still blocks checkout, the terminal is asked to skip waiting and a wait dialog appears;
     * otherwise the charge continues.
     */
    private void showSumUpWarningAlert(Runnable chargeAction) {
        final SumUpManager.DeviceState deviceState = SumUpManager.getDeviceState();

        Integer messageId = deviceState.getMessageId();
        if (messageId == null) {
            return;
        }

        DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (deviceState.preventsCheckout()) {

                    final AlertDialog waitingDialog = ICAlertDialog.alert(
                            R.string.wait,
                            R.string.sumup_message_waiting_terminal_response,
                            R.string.cancel,
                            null
                    );

                    // This receiver lives only as long as the wait dialog. When the device reaches
                    // AwaitingCheckout it closes the dialog and runs the charge.
                    final BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (SumUpManager.getDeviceState() == SumUpManager.DeviceState.AwaitingCheckout) {
                                waitingDialog.dismiss();
                                continueChargeButtonAction(chargeAction);
                            }
                        }
                    };

                    // Every way the wait dialog can close, whether cancel, success or error,
                    // unregisters the temporary receiver, so the charge cannot run later from a
                    // stale receiver.
                    waitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            BroadcastManager.unregisterReceiver(receiver);
                        }
                    });

                    // Registered before the skip request is sent, so a state change caused by that
                    // request is not missed.
                    BroadcastManager.observeBroadcasts(true, receiver, "SUMUP_CHANGED_DEVICE_STATE");

                    SumUpManager.skipWaitingForUserAction(new Callback<Object>() {
                        @Override
                        public void onError(Exception e) {
                            waitingDialog.dismiss();
                            ICAlertDialog.toastError(R.string.sumup_comunication_error_message);
                        }
                    });
                } else {
                    continueChargeButtonAction(chargeAction);
                }
            }
        };

        // "Wait" is the button with no listener and simply closes the alert; "Proceed" runs
        // proceedListener.
        mSumUpWarningAlert = ICAlertDialog.alert(
                R.string.app_general_warning,
                messageId,
                R.string.wait,
                R.string.proceed,
                null,
                null,
                proceedListener,
                null
        );

        mSumUpWarningAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mSumUpWarningAlert = null;
            }
        });
    }

    /**
     * The customer display is first popped out of the WAIVER state. The sticky broadcast is then
     * cleared and the result dispatched: no info counts as canceled, signed info as signed, and
     * anything else as declined.
     */
    private final BroadcastReceiver mCustomerDisplayWaiverInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CustomerDisplayServer.getInstance().getState() == CustomerDisplayServer.State.WAIVER) {
                CustomerDisplayServer.getInstance().popState();
            }

            LogManager.logWithPrefix("FROM CD", "WaiverInfo received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE");
            WaiverInfo waiverInfo = (WaiverInfo) intent.getSerializableExtra("CUSTOMER_DISPLAY_WAIVER_INFO_KEY");

            if (waiverInfo == null) {
                onWaiverCanceled();
            } else if (waiverInfo.isSigned()) {
                onWaiverSigned(waiverInfo);
            } else {
                onWaiverDeclined(waiverInfo);
            }
        }
    };

    /**
     * Shows or hides the alert strip for a customer. A failed membership takes priority and links
     * to the Membership subpage; otherwise the first field of the first POS alert is shown and
     * links to Notes. Guests and null customers never get account alerts, but a non-null guest can
     * still trigger the membership case.
     */
    public void invalidateVisibilityPosAlertsForCustomer(DBCustomer customer) {
        View view = getView();
        if (view == null) {
            return;
        }

        final View posAlertsLayout = view.findViewById(R.id.pos_alerts_layout);
        final TextView posAlertsTextView = (TextView) view.findViewById(R.id.posAlertTextView);

        if (posAlertsLayout == null || posAlertsTextView == null) {
            return;
        }

        List<DBCustomer.AlertInfo> accountAlerts = null;
        AlertCriteria alertCriteria =  new AlertCriteria().includePosAlertNotes();

        if (customer != null && !customer.isGuest) {
            accountAlerts = customer.getAlerts(alertCriteria);
        }

        boolean isMembershipFailed = customer != null && customer.hasFailedMembership();
        boolean isAlert = accountAlerts != null && !accountAlerts.isEmpty();

        boolean showAlert = isAlert || isMembershipFailed;
        posAlertsLayout.setVisibility(showAlert ? View.VISIBLE : View.GONE);

        if (!showAlert) {
            return;
        }

        final CustomerDetailFragment.Subpage onPressSubpage;
        if (isMembershipFailed) {
            posAlertsTextView.setText(LocalizationManager.getString(R.string.membership_tap_to_update));
            onPressSubpage = CustomerDetailFragment.Subpage.Membership;
        } else {
            // This line is reached only when isAlert is true, so accountAlerts is non-null and
            // non-empty here.
            posAlertsTextView.setText(accountAlerts.get(0).getFields().get(0));
            onPressSubpage = CustomerDetailFragment.Subpage.Notes;
        }

        // The subpage is captured as a final value, so the tap opens the page that matched the
        // text at the time of this call.
        posAlertsLayout.setOnClickListener(v -> {
            EventListener listener = getListener();
            if (listener != null) {
                listener.onPosAlertPressed(onPressSubpage);
            }
        });
    }

    /**
     * Builds the (title, subtitle) pair for the customer header, or returns null when no loyalty
     * or credit feature applies, or when the program checked by isPunchh is active without a valid
     * customer. A pair with a null second value means a title without a reward line.
     */
    protected Pair<String, String> getSpecialCustomerTitle() {
        DBOrder order = getOrder();
        if (order == null) {
            return null;
        }

        DBCompany company = DBCompany.currentCompany();
        boolean houseAccountEnabled = DBLoyaltyProgram.isSynergy();
        boolean storeCreditEnabled = DBLoyaltyProgram.isBuiltIn();
        boolean sumupEnabled = DBLoyaltyProgram.isSumup();
        boolean punchhEnabled = DBLoyaltyProgram.isPunchh();
        boolean thanxEnabled = DBLoyaltyProgram.isThanx();
        boolean loyaltyProgramEnabled = company != null && company.isLoyaltyProgramEnabled();
        boolean storeCreditActive = false;

        DBPaymentSettings paymentSettings = DBPaymentSettings.getPaymentSettings(PaymentMethod.Type.StoreCredit);
        if (paymentSettings != null) {
            storeCreditActive = paymentSettings.isActive;
        }

        // Store credit is shown when that payment method is active and either the loyalty program
        // is off, or it is on and the bonus type is store credit. For example, loyalty on, active,
        // and a Loyalty bonus type gives false.
        boolean displayStoreCredit = (!loyaltyProgramEnabled && storeCreditActive) || (loyaltyProgramEnabled && storeCreditActive && DBCustomer.BonusType.isStoreCredit());

        if (!houseAccountEnabled && !sumupEnabled && !storeCreditEnabled && !punchhEnabled && !thanxEnabled && !displayStoreCredit) {
            return null;
        }

        DBCustomer loadedCustomer = order.getCustomer();

        if (punchhEnabled && !DBCustomer.isValidCustomer(loadedCustomer)) {
            return null;
        }

        // When the current user lacks permission 15, names and phone numbers are formatted in
        // masked form.
        boolean mustMaskCustomerInfo = !DBEmployee.hasPermissionForCurrentUser(15);
        boolean hasLoadedCustomer = DBCustomer.isValidCustomer(loadedCustomer);

        // Both variables start from the same name. The title may later fall back to the formatted
        // phone, while the name is used only in the sumupEnabled branch.
        String customerTitle = hasLoadedCustomer ? loadedCustomer.getFullName(mustMaskCustomerInfo) : null;
        String customerName = hasLoadedCustomer ? loadedCustomer.getFullName(mustMaskCustomerInfo) : null;

        String customerInfoCellPhone = null;
        String customerInfoFirstName = null;
        String customerInfoLastName = null;
        Double customerInfoRewardAmount = null;
        Double customerInfoPointsBalance = null;
        String customerEmail = null;
        DBCustomer.BonusType customerInfoBonusType = DBCustomer.BonusType.Loyalty;

        DBOrder.OrderCustomerInfo orderCustomerInfo = order.getCustomerInfo();
        // An email on the order's customer info takes precedence over the loaded customer's email.
        if (orderCustomerInfo != null && orderCustomerInfo.email != null) {
            customerEmail = orderCustomerInfo.email;
        } else if (loadedCustomer != null){
            customerEmail = loadedCustomer.email;
        }

        // An email alone is enough to treat the customer as present when the isThanx program is
        // active.
        boolean hasThanxSpecialCustomer = thanxEnabled && !TextUtils.isEmpty(customerEmail);

        // Returns only the title when there is no order customer info, no loaded customer phone
        // and no email-qualified customer. The else branch covers the case where info exists but
        // neither source has a phone.
        if (orderCustomerInfo == null && ((!hasLoadedCustomer || TextUtils.isEmpty(loadedCustomer.cellPhone)) && !hasThanxSpecialCustomer)) {
            return new Pair<>(customerTitle, null);
        } else {
            customerInfoCellPhone = (orderCustomerInfo != null && orderCustomerInfo.cellPhone != null) ? orderCustomerInfo.cellPhone : (loadedCustomer != null ? loadedCustomer.cellPhone : null);
            if (TextUtils.isEmpty(customerInfoCellPhone) && !hasThanxSpecialCustomer) {
                return new Pair<>(customerTitle, null);
            }
        }

        boolean isUsaOrCanada = company != null && company.getCountry() != null && company.getCountry().isUsaOrCanada();

        // Strips a leading country code from an 11-digit number for USA or Canada companies, for
        // example "15551234567" becomes "5551234567".
        if (customerInfoCellPhone != null && customerInfoCellPhone.length() == 11 && customerInfoCellPhone.charAt(0) == '1' && isUsaOrCanada) {
            customerInfoCellPhone = customerInfoCellPhone.substring(1);
        }

        if (orderCustomerInfo != null) {
            customerInfoFirstName = orderCustomerInfo.firstName;
            customerInfoLastName = orderCustomerInfo.lastName;
            customerInfoRewardAmount = orderCustomerInfo.rewardAmount;
            customerInfoPointsBalance = orderCustomerInfo.pointsBalance;
            customerInfoBonusType = DBCustomer.BonusType.fromId(orderCustomerInfo.bonusTypeId);
        }

        // The invalid-amount sentinel is compared with equals on the boxed Double and leads to the
        // ERROR text.
        boolean incorrectRewardsAmount = customerInfoRewardAmount != null && customerInfoRewardAmount.equals(DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT);
        // For the store-credit bonus type the balance is stored in pointsBalance, so "not loaded"
        // checks that field; every other type checks rewardAmount.
        boolean rewardsAmountNotLoaded = customerInfoBonusType == DBCustomer.BonusType.StoreCredit ? customerInfoPointsBalance == null : customerInfoRewardAmount == null;

        String rewardAmountInfo;

        if (incorrectRewardsAmount) {
            rewardAmountInfo = LocaleHelper.ERROR;
        } else if (rewardsAmountNotLoaded) {
            rewardAmountInfo = LocaleHelper.LOADING;
        } else {
            if (customerInfoBonusType == DBCustomer.BonusType.StoreCredit) {
                rewardAmountInfo = Money.formatCurrency(customerInfoPointsBalance);
            } else {
                rewardAmountInfo = (sumupEnabled || storeCreditEnabled || punchhEnabled || thanxEnabled)
                        ? DBLoyaltyProgram.formatReward(customerInfoRewardAmount, true)
                        : Money.formatCurrency(customerInfoRewardAmount);
            }

            // For bonus types other than store credit, appends the points label and balance,
            // giving text shaped like "<reward>, <points label>: 120".
            if (customerInfoPointsBalance != null && customerInfoBonusType != DBCustomer.BonusType.StoreCredit) {
                rewardAmountInfo += String.format(
                        ", %s: %s",
                        LocalizationManager.getString(R.string.customer_reward_points),
                        Money.formatDecimal(customerInfoPointsBalance)
                );
            }
        }

        // Values longer than 15 characters are formatted as card numbers rather than phone
        // numbers.
        String formattedPhone;
        if (customerInfoCellPhone == null) {
            formattedPhone = null;
        } else if (customerInfoCellPhone.length() > 15) {
            formattedPhone = LocalizationManager.formatCardNumber(customerInfoCellPhone);
        } else {
            formattedPhone = LocalizationManager.formatPhoneNumber(customerInfoCellPhone, mustMaskCustomerInfo);
        }

        // With a first name and a phone, the result reads "Ann (phone)". With order info but no
        // phone, it falls back to the first and last names.
        if (!TextUtils.isEmpty(customerInfoFirstName) && !TextUtils.isEmpty(formattedPhone)) {
            formattedPhone = String.format("%s (%s)", customerInfoFirstName, formattedPhone);
        } else if (orderCustomerInfo != null && TextUtils.isEmpty(formattedPhone)) {
            formattedPhone = String.format("%s %s", customerInfoFirstName, customerInfoLastName);
        }

        // This branch returns the formatted phone, prefixed with the name when known, as the
        // title, plus a points line. A valid loaded customer's points override the points balance
        // from the order info.
        if (sumupEnabled) {
            customerName = customerName == null ? customerInfoFirstName : customerName;

            customerInfoCellPhone = customerInfoCellPhone.length() > 15 ?
                    LocalizationManager.formatCardNumber(customerInfoCellPhone) :
                    LocalizationManager.formatPhoneNumber(customerInfoCellPhone, mustMaskCustomerInfo);

            if (!TextUtils.isEmpty(customerName)) {
                customerInfoCellPhone = String.format("%s (%s)", customerName, customerInfoCellPhone);
            }

            int points = customerInfoPointsBalance != null ? customerInfoPointsBalance.intValue() : 0;

            if (DBCustomer.isValidCustomer(loadedCustomer)) {
                points = loadedCustomer.points;
            }

            rewardAmountInfo = LocalizationManager.getString(R.string.pattern_customer_point, points);

            return new Pair<>(customerInfoCellPhone, rewardAmountInfo);
        } else {
            // The title prefers the customer's name and otherwise uses the formatted phone line.
            // The subtitle is "<label>: <amount>", with the label chosen by displayStoreCredit.
            customerTitle = !TextUtils.isEmpty(customerTitle) ? customerTitle : formattedPhone;

            String rewardName = displayStoreCredit
                    ? LocalizationManager.getString(R.string.customer_credit)
                    : LocalizationManager.getString(R.string.customer_reward);

            rewardName = String.format("%s: %s", rewardName, rewardAmountInfo);

            return new Pair<>(customerTitle, rewardName);
        }
    }

    @Override
    public void onDetach() {
        // Stops any discount validation still running before the fragment detaches, so its result
        // does not arrive after the fragment is gone.
        DiscountPopupFragment.stopDiscountsValidationTask();
        super.onDetach();
    }

    /**
     * Adds one discount on its own. A duplicate coupon code is rejected with a toast. With
     * stacking disabled, it is refused if any discount-allowed item already carries discounts, and
     * the new list holds only this discount, replacing the order-level ones. With stacking
     * enabled, existing discounts are kept.
     */
    public void onDiscountSelected(final DBDiscount discount) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        // if already the same discount was applied
        List<DBDiscount> appliedDiscounts = order.getAppliedDiscounts();
        boolean discountAlreadyHasBeenAdded = ListHelper.contains(appliedDiscounts, item -> Objects.equals(discount.couponCode, item.couponCode));

        if (discountAlreadyHasBeenAdded) {
            ICAlertDialog.toastMessage(R.string.order_already_has_discount);
            return;
        }

        boolean allowDiscountStacking = DBCompany.isDiscountStackingAllowed();

        // Let's check for existing discounts in order if stacking is disabled
        if (!allowDiscountStacking) {
            List<DBOrderItem> orderItemList = order.getItems();
            for (DBOrderItem orderItem : orderItemList) {
                if (orderItem.isDiscountAllowed()) {
                    List<DBDiscount> discounts = orderItem.getAppliedDiscounts();
                    if (discounts != null && !discounts.isEmpty()) {
                        ICAlertDialog.error(R.string.discount_stacking_disabled_error_message);
                        return;
                    }
                }
            }
        }

        final List<DBDiscount> discounts = new ArrayList<>();

        if (allowDiscountStacking) {
            // preserve discounts that are already applied
            discounts.addAll(order.getAppliedDiscounts());
        }

        discounts.add(discount);

        // Validation is asynchronous; only on success does the list reach onDiscountsSelected,
        // with a null item map so item-level discounts stay unchanged.
        DiscountPopupFragment.validateDiscounts(order, order.getCustomer(), DBEmployee.getCurrentUser(), discounts, null, new Callback<Void>() {

            @Override
            public void onSuccess(Void data) {
                BaseShoppingCartFragment.this.onDiscountsSelected(discounts, null);
                ICAlertDialog.toastMessage(R.string.discount_applied_to_order);
            }

            @Override
            public void onError(Exception e) {
                ICAlertDialog.error(e == null ? LocalizationManager.getString(R.string.discount_validation_error) : e.getMessage());
            }
        });
    }

    /**
     * The map's keys are marketing log ids and its values are coupon codes. The first entry in
     * iteration order sets marketingLogId, even if its code is empty. Empty, already-applied and
     * unknown codes are skipped; each found code is recorded in the scanned promotions once.
     */
    public void onPromotionsSelected(Map<Integer, String> promotions) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        boolean isMarketingLogSet = false;

        final List<DBDiscount> appliedDiscounts = order.getAppliedDiscounts();
        final List<DBDiscount> newDiscounts = new ArrayList<>();
        final List<String> appliedPromotions = order.getScannedPromotions();
        for (Map.Entry<Integer, String> promotion : promotions.entrySet()) {
            if (!isMarketingLogSet) {
                order.marketingLogId = promotion.getKey();
                isMarketingLogSet = true;
            }

            final String discountCode = promotion.getValue();
            if (TextUtils.isEmpty(discountCode)) {
                continue;
            }

            boolean discountAlreadyHasBeenAdded = ListHelper.contains(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    return discountCode.equals(discount.couponCode);
                }
            });

            if (discountAlreadyHasBeenAdded) {
                continue;
            }

            DBDiscount discount = DBDiscount.findByCouponCode(discountCode);
            if (discount != null) {
                if (!appliedPromotions.contains(discountCode)) {
                    appliedPromotions.add(discountCode);
                }

                newDiscounts.add(discount);
            }
        }

        // When no new discount was found, a toast is shown and nothing is validated, although
        // marketingLogId has already been set above.
        if (newDiscounts.isEmpty()) {
            ICAlertDialog.toastMessage(R.string.marketing_campaign_discount_not_found);
            return;
        }

        // The new discounts are appended to the list returned by getAppliedDiscounts, and that
        // combined list is what gets validated and applied.
        final List<DBDiscount> discounts = order.getAppliedDiscounts();
        discounts.addAll(newDiscounts);

        DiscountPopupFragment.validateDiscounts(order, order.getCustomer(), DBEmployee.getCurrentUser(), discounts, null, new Callback<Void>() {

            @Override
            public void onSuccess(Void data) {
                // Scanned promotions are saved on the order only after validation succeeds.
                order.setScannedPromotions(appliedPromotions);
                BaseShoppingCartFragment.this.onDiscountsSelected(discounts, null);
                ICAlertDialog.toastMessage(R.string.marketing_campaign_applied_to_order);
            }

            @Override
            public void onError(Exception e) {
                ICAlertDialog.error(e == null ? LocalizationManager.getString(R.string.discount_validation_error) : e.getMessage());
            }
        });
    }

    /**
     * Only one validation runs at a time. On completion the task field is cleared, and nothing
     * further happens if the view is gone. On success the result is applied: the customer, the
     * card token, any promotions, the rewards flag and the scanned flag.
     */
    public void onCustomerQrCodeScanned(final String qrCode) {
        if (mValidateCustomerQrCodeTask != null) {
            mValidateCustomerQrCodeTask.stop();
        }

        mValidateCustomerQrCodeTask = new ValidateCustomerQrCodeTask(qrCode, new TaskWithResultCompletionListener<ValidateCustomerQrCodeTask.ValidationResult>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, final ValidateCustomerQrCodeTask.ValidationResult validationResult) {
                mValidateCustomerQrCodeTask = null;

                if (getView() == null) {
                    return;
                }

                // The request is finished before the success check, so the loading state clears on
                // failures too.
                finishDataLoadingRequest(task);

                if (!success) {
                    ICAlertDialog.toastError(message);
                    return;
                }

                final DBOrder order = getOrder();
                if (order == null) {
                    return;
                }

                if (validationResult.customer != null && getListener() != null) {
                    getListener().onCustomerSelected(validationResult.customer);
                }

                if (validationResult.creditCard != null) {
                    order.setCreditCardToken(validationResult.creditCard);
                }

                if (!validationResult.promotions.isEmpty()) {
                    BaseShoppingCartFragment.this.onPromotionsSelected(validationResult.promotions);
                }

                order.setUseRewards(validationResult.useRewards);
                order.setQrCodeScanned(true);

                // The redraw is posted to the UI thread because the completion callback is not
                // assumed to run there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidateView();
                    }
                });
            }
        });

        queueDataLoadingRequest(mValidateCustomerQrCodeTask);
    }

    /**
     * Runs only when the loyalty program is enabled and the current program matches isPunchh. On
     * success the received customer is saved locally if missing, and customer info is built from
     * it. That info is attached to the order only when loyalty info came back. The listener
     * selects the customer without reloading the order, then payment flags, the gift card number
     * and the QR code are copied onto the order.
     */
    public void processPunchhQrCode(final String qrCode) {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (!isValidLoyaltyProgram(loyaltyProgram)) {
            return;
        }
        if (!DBLoyaltyProgram.isPunchh(loyaltyProgram)) {
            return;
        }
        if (mPunchhBalanceTask != null) {
            mPunchhBalanceTask.stop();
        }
        mPunchhBalanceTask = new PunchhBalanceTask(qrCode, null, null, null, new TaskWithResultCompletionListener<PunchhManager.BalanceResponse>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, PunchhManager.BalanceResponse response) {
                mPunchhBalanceTask = null;

                if (getView() == null) {
                    return;
                }

                finishDataLoadingRequest(task);

                if (!success) {
                    LogManager.log(message);
                    ICAlertDialog.showSendErrorDialog(message, task);
                    return;
                }

                final DBOrder order = getOrder();

                if (order == null || response == null){
                    return;
                }

                if (!DBCustomer.isValidCustomer(response.receivedCustomer)){
                    return;
                }

                // Saving without relations when the customer is unknown locally gives the order a
                // local record to point at before the listener selects it.
                DBCustomer localCustomer = SyncableEntity.findById(DBCustomer.class, response.receivedCustomer.id);
                if (localCustomer == null) {
                    response.receivedCustomer.saveWithoutRelations();
                }

                DBOrder.OrderCustomerInfo orderCustomerInfo = new DBOrder.OrderCustomerInfo();
                orderCustomerInfo.cellPhone = response.receivedCustomer.cellPhone;
                orderCustomerInfo.email = response.receivedCustomer.email;
                orderCustomerInfo.customerId = response.receivedCustomer.id;
                if (response.loyaltyInfo != null) {
                    orderCustomerInfo.setLoyaltyInfo(response.loyaltyInfo);
                    order.setCustomerInfo(orderCustomerInfo);
                }

                if (getListener() != null) {
                    getListener().onCustomerSelected(response.receivedCustomer, false);
                }

                order.setPunchhPaymentEnabled(response.isPaymentSelected);
                order.setPaymentTypeId(response.paymentType);
                order.setGiftCardNumber(response.giftCardNumber);
                order.setQrCodeScanned(true);
                order.setQrCode(qrCode);
            }
        });

        queueDataLoadingRequest(mPunchhBalanceTask);
    }

    /**
     * Same flow for the program matching isThanx: the customer info is built directly from the
     * response, the QR code is stored, and display clients are notified with true.
     */
    public void processThanxQrCode(final String qrCode) {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (!isValidLoyaltyProgram(loyaltyProgram)) {
            return;
        }
        if (!DBLoyaltyProgram.isThanx(loyaltyProgram)) {
            return;
        }
        if (mThanxUserTask != null) {
            mThanxUserTask.stop();
        }

        ThanxManager.UserRequest request = new ThanxManager.UserRequest();
        request.setUserQrCode(qrCode);

        mThanxUserTask = new ThanxUserTask(request, (task, success, message, response) -> {
            mThanxUserTask = null;

            if (getView() == null) {
                return;
            }

            finishDataLoadingRequest(task);
            if (!success) {
                LogManager.log(message);
                return;
            }

            final DBOrder order = getOrder();
            if (order == null || response == null) {
                return;
            }

            // set customer info
            DBOrder.OrderCustomerInfo orderCustomerInfo = new DBOrder.OrderCustomerInfo(response);
            order.setCustomerInfo(orderCustomerInfo);
            order.setQrCode(qrCode);
            order.setQrCodeScanned(true);

            CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(order, true);
        });
        queueDataLoadingRequest(mThanxUserTask);
    }

    /**
     * Valid means the program is non-null and the current company has its loyalty program enabled.
     */
    public boolean isValidLoyaltyProgram(DBLoyaltyProgram loyaltyProgram) {
        if (loyaltyProgram == null) {
            return false;
        }
        DBCompany company = DBCompany.currentCompany();
        boolean isLoyaltyProgramEnabled = company != null && company.isLoyaltyProgramEnabled();
        if (!isLoyaltyProgramEnabled) {
            return false;
        }
        return true;
    }

    @Override
    public void onUserAction() {

    }

    /**
     * The hook fires only on real transitions, so queuing a second task while already Loading does
     * not notify again.
     */
    protected void setDataLoadingState(State newState) {
        boolean isStateChanged = mDataLoadingState != newState;

        mDataLoadingState = newState;

        if (isStateChanged) {
            onDataLoadingStateChanged(newState);
        }
    }

    /**
     * Called from setDataLoadingState only when the state actually changes.
     */
    protected void onDataLoadingStateChanged(State newState) {
        // inheritors can override
    }

    protected State getDataLoadingState() {
        return mDataLoadingState;
    }

    /**
     * Returns a boxed Integer used as a HashMap key; equal values match through equals, so tasks
     * for the same customer id share one bucket.
     */
    protected Integer getTaskCustomerId(WebTask task) {
        if (task instanceof ICustomerWebTask) {
            return ((ICustomerWebTask)task).getCustomerId();
        }
        return TASK_NO_CUSTOMER;
    }

    /**
     * The state switches to Loading before the task is added, because the pending check reads the
     * map. This fragment becomes the task's listener, so onTaskFinished and onTaskFailed remove
     * the task again. Some tasks also finish themselves from their own callbacks, and finishing a
     * task twice does nothing the second time.
     */
    protected void queueDataLoadingRequest(WebTask task) {
        if (!hasPendingDataLoadingRequests()) {
            setDataLoadingState(State.Loading);
        }

        Integer customerId = getTaskCustomerId(task);
        List<WebTask> customerTasks = mDataLoadingTasks.get(customerId);
        if (customerTasks == null) {
            customerTasks = new ArrayList<>();
            mDataLoadingTasks.put(customerId, customerTasks);
        }
        customerTasks.add(task);

        task.setListener(this);
        task.execute();
    }

    /**
     * Returns the first pending task of exactly that class for the customer, or null.
     */
    protected <T extends ICustomerWebTask> T getCustomerWebTask(Integer customerId, Class<T> taskType) {
        List<T> customerTasks = getCustomerWebTasks(customerId, taskType);
        if (!customerTasks.isEmpty()) {
            return customerTasks.get(0);
        }
        return null;
    }

    /**
     * Matching uses exact class equality, so subclasses of taskType are not returned. That
     * equality is also what makes the unchecked cast hold.
     */
    protected <T extends ICustomerWebTask> List<T> getCustomerWebTasks(Integer customerId, Class<T> taskType) {
        List<T> result = new ArrayList<>();

        List<WebTask> customerTasks = mDataLoadingTasks.get(customerId);
        if (customerTasks == null) {
            // no tasks
            return result;
        }
        for (WebTask webTask : customerTasks) {
            if (webTask.getClass().equals(taskType)) {
                result.add((T)webTask);
            }
        }
        return result;
    }

    public boolean hasPendingDataLoadingRequests() {
        return mDataLoadingTasks.size() > 0;
    }

    /**
     * Removes the task from its customer bucket, drops the bucket once it is empty, and returns to
     * Default when no buckets remain. A task that is not in the map is ignored apart from that
     * final check.
     */
    protected void finishDataLoadingRequest(WebTask task) {
        Integer customerId = getTaskCustomerId(task);
        List<WebTask> customerTasks = mDataLoadingTasks.get(customerId);
        if (customerTasks != null) {
            customerTasks.remove(task);
            if (customerTasks.isEmpty()) {
                mDataLoadingTasks.remove(customerId);
            }
        }

        if (!hasPendingDataLoadingRequests()) {
            setDataLoadingState(State.Default);
        }
    }

    /**
     * The map is cleared before any task is stopped, so finish calls triggered by stopping find
     * nothing to remove. The bucket lists are copied so iteration cannot be disturbed by such
     * calls. Astro wrapper tasks also mark the given order with setAstroRewardsRequested(true).
     */
    protected void cancelAllPendingDataLoadingRequests(DBOrder order) {
        setDataLoadingState(State.Default);

        List<List<WebTask>> temporaryWebTaskList = new ArrayList<>(mDataLoadingTasks.values());
        mDataLoadingTasks.clear();

        for (List<WebTask> tasks : temporaryWebTaskList) {
            List<WebTask> currentTasks = new ArrayList<>(tasks);
            for (WebTask task : currentTasks) {
                if (order != null && task instanceof GetAstroRewardsWrapperTask) {
                    order.setAstroRewardsRequested(true);
                }
                task.stop();
            }
        }
    }

    /**
     * A null task is ignored; any other task is queued and tracked like the rest.
     */
    public void checkRewardsAmountOnline(final WebTask checkRewardsTask) {
        if (checkRewardsTask == null) {
            return;
        }

        queueDataLoadingRequest(checkRewardsTask);
    }

    /*---- Customer bonuses gathering ----*/

    protected void loadOrderRelatedInfo(DBOrder order) {
        // Queues three independent loads; each one checks its own conditions and may do nothing.
        checkGiftCardsBalancesForRefund(order);

        loadCustomerBonusesIfNeeded(order.getCustomer());

        loadAstroRewardsIfNeeded(order);
    }

    /**
     * Runs only when the company's gift-card provider supports digital cards. Refund items for
     * gift-card products that have a giftCardId have their server balances fetched, and each
     * refund is then capped at the card's remaining balance.
     */
    protected void checkGiftCardsBalancesForRefund(final DBOrder order) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        if (!company.getGiftCardProvider().isDigitalCardSupported()) {
            return;
        }

        final List<DBOrderItem> itemsToRefund = ListHelper.filter(
                order.getItems(),
                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem orderItem) {
                        DBProductService productService = orderItem.getProductService();

                        return (productService != null && productService.isGiftCard) &&
                                orderItem.giftCardId != null &&
                                orderItem.isRefund();
                    }
                }
        );

        if (itemsToRefund.isEmpty()) {
            return;
        }

        List<Integer> giftCardsToCheck = ListHelper.select(itemsToRefund, new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem dbOrderItem) {
                return dbOrderItem.giftCardId;
            }
        });

        Map<String, Object> params = new HashMap<>();
        params.put("giftCards", giftCardsToCheck);

        GiftCardOperationTask task = new GiftCardOperationTask(params) {
            @Override
            protected void onReceivedValidJson(JSONObject resultDataJson) {
                // Parse errors are printed and whatever was already parsed is still processed. A
                // card missing from the map counts as a zero balance.
                SparseArray<Double> giftCardBalanceMap = new SparseArray<>();

                try {
                    JSONArray gcJsonArray = resultDataJson.getJSONArray("data");

                    for (int i = 0; i < gcJsonArray.length(); ++i) {
                        JSONObject gcJsonObject = gcJsonArray.getJSONObject(i);

                        int giftCardId = gcJsonObject.optInt("id");
                        double remainingAmount = gcJsonObject.optDouble("remainingAmount");

                        giftCardBalanceMap.put(giftCardId, remainingAmount);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                processGiftCardsBalances(giftCardBalanceMap);

                super.onReceivedValidJson(resultDataJson);
            }

            @Override
            protected void onError(Exception error) {
                ICAlertDialog.toastError(R.string.getting_gift_cards_balances_error);
                // On error every balance counts as zero, so each refund item's price becomes at
                // most 0.
                processGiftCardsBalances(new SparseArray<Double>());

                super.onError(error);
            }

            // Caps each refund item. For example, price 50, server balance 30 and an original load
            // of 50 give price 30, giftCard.amount -30 and remainingAmount 30. A negative balance
            // is clamped to 0 first. An item without a gift card gets price 0.
            private void processGiftCardsBalances(SparseArray<Double> giftCardBalanceMap) {
                for (DBOrderItem item : itemsToRefund) {
                    DBGiftCard giftCard = item.getGiftCard();
                    if (giftCard != null) {
                        double balance = giftCardBalanceMap.get(giftCard.getServerId(), 0D);
                        double remainingAmount = Money.roundToCents(Math.max(balance, 0D));

                        item.setPrice(Math.min(item.getPrice(), remainingAmount));

                        double originalLoadedAmount = Math.abs(giftCard.amount);
                        double returnableBalance = Math.min(originalLoadedAmount, remainingAmount);

                        giftCard.amount = -returnableBalance;
                        giftCard.remainingAmount = remainingAmount;
                    } else {
                        item.setPrice(0);
                    }

                    item.onItemChanged();
                }

                // The order is recalculated once after all items change, and then the task is
                // finished and the listener told that the order changed.
                order.onOrderChanged();

                finishDataLoadingRequest(this);

                if (BaseShoppingCartFragment.this.getListener() != null) {
                    BaseShoppingCartFragment.this.getListener().onOrderChanged();
                }
            }
        };

        queueDataLoadingRequest(task);
    }

    /**
     * Skipped when offline, when there is no company, when the customer is not a valid synced
     * customer, or when the order is missing, disabled or locked. The bonus types are combined
     * into one bit mask, leaving out any type already covered by a pending task for this customer.
     * For example, if a pending task covers Deposit and both features are enabled, only the
     * StoreCredit bit is requested.
     */
    public void loadCustomerBonusesIfNeeded(DBCustomer customer) {
        if (NetworkCommunicationSetup.isInOfflineMode()) {
            return;
        }
        final DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }
        final DBOrder order = getOrder();
        boolean isValidOrder = order != null && !order.isDisabled() && order.isChangesAllowed();

        if (!DBCustomer.isValidSyncedCustomer(customer) || !isValidOrder) {
            return;
        }

        int typesToLoad = 0;
        List<GetBonusAmountTask> customerTasks = getCustomerWebTasks(customer.id, GetBonusAmountTask.class);

        boolean depositTasksExist = false;
        boolean storeCreditTasksExist = false;
        for (GetBonusAmountTask task : customerTasks) {
            int taskType = task.getType();
            // The mask test relies on the Deposit and StoreCredit ids being distinct bit flags.
            boolean hasDepositPart = (taskType & DBCustomer.BonusType.Deposit.getId()) != 0;
            boolean hasStoreCreditPart = (taskType & DBCustomer.BonusType.StoreCredit.getId()) != 0;
            if (hasDepositPart) {
                depositTasksExist = true;
            }
            if (hasStoreCreditPart) {
                storeCreditTasksExist = true;
            }
        }
        if (!depositTasksExist && company.houseAccountEnabled) {
            typesToLoad |= DBCustomer.BonusType.Deposit.getId();
        }
        if (!storeCreditTasksExist && company.storeCreditEnabled) {
            typesToLoad |= DBCustomer.BonusType.StoreCredit.getId();
        }

        if (typesToLoad == 0) {
            return;
        }

        TaskWithResultCompletionListener<GetBonusAmountTask.Response> downloadListener = new TaskWithResultCompletionListener<GetBonusAmountTask.Response>() {
            @Override
            public void onCompleted(ICJsonTask task, final boolean success, final String message, final GetBonusAmountTask.Response response) {
                if (getActivity() == null) {
                    return;
                }

                // Results are applied on the UI thread. On success both amounts are copied from
                // the response onto the order captured at request time.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishDataLoadingRequest(task);

                        if (success) {
                            order.setAvailableDepositAmount(response.deposit);
                            order.setAvailableStoreCreditAmount(response.storeCredit);

                        } else {
                            ICAlertDialog.toastError(R.string.getting_customer_bonuses_error);
                        }
                    }
                });
            }
        };

        final GetBonusAmountTask customerWebTask = new GetBonusAmountTask(customer.id, typesToLoad, downloadListener);
        queueDataLoadingRequest(customerWebTask);
    }

    /**
     * Skipped for null or system orders, when the progress display is off, when the customer is
     * invalid, or when a wrapper task for this customer is already pending. The result is ignored
     * if the fragment is no longer attached. Success redraws the view; failure shows the message.
     */
    public void loadAstroRewardsIfNeeded(DBOrder order) {
        if (order == null || order.isSystem() || !AstroRewardsSyncManager.showFrequentFeederProgress()) {
            return;
        }

        DBCustomer customer = order.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        List<GetAstroRewardsWrapperTask> existingTasks = getCustomerWebTasks(customer.id, GetAstroRewardsWrapperTask.class);
        if (!existingTasks.isEmpty()) {
            return;
        }

        GetAstroRewardsWrapperTask astroWrapperTask = new GetAstroRewardsWrapperTask(customer, (task, success, message, response) -> {
            if (getActivity() == null || !isAdded()) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                finishDataLoadingRequest(task);
                if (success) {
                    invalidateView();
                } else {
                    ICAlertDialog.error(message);
                }
            });
        });
        queueDataLoadingRequest(astroWrapperTask);
    }

    /**
     * Clears the progress text on every item, then writes "current/target", for example "3/10",
     * onto the items eligible for each of the customer's programs. An item eligible for several
     * programs keeps the text of the last one in the list.
     */
    protected void invalidateAstroProgramProgress() {
        DBOrder order = getOrder();
        if (order == null || !AstroRewardsSyncManager.showFrequentFeederProgress()) {
            return;
        }

        DBCustomer customer = order.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        List<DBOrderItem> orderItems = order.getItems();
        for (DBOrderItem item : orderItems) {
            item.setAstroProgramProgress(null);
        }

        List<GetAstroRewardsTask.AstroReward> filteredRewards = AstroRewardsSyncManager.getAstroPrograms(customer);

        for (GetAstroRewardsTask.AstroReward reward : filteredRewards) {
            List<DBOrderItem> items = reward.getEligibleOrderItems(orderItems);
            if (items.isEmpty()) {
                continue;
            }
            String progress = String.format("%s/%s", reward.currentQuantity, reward.targetQuantity);
            for (DBOrderItem orderItem : items) {
                orderItem.setAstroProgramProgress(progress);
            }
        }
    }

    /**
     * On cancel the pending item is still added, without touching its waiver flag. An add failure
     * is rethrown unchecked.
     */
    public void onWaiverCanceled() {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        final DBOrder order = getOrder();
        if (order != null && mNewOrderItemRequiringWaiver != null) {
            try {
                order.addItem(mNewOrderItemRequiringWaiver);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            mNewOrderItemRequiringWaiver = null;
            invalidateView();
        }
    }

    /**
     * The declined flag is cleared and the signed waiver recorded before the item is added. An add
     * failure is logged and shown, but the view still redraws. The item's waivers are reloaded
     * before the pending field is cleared.
     */
    public void onWaiverSigned(WaiverInfo signedWaiver) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        if (mNewOrderItemRequiringWaiver == null) {
            return;
        }

        final DBOrder order = getOrder();
        if (order == null || signedWaiver == null) {
            return;
        }

        mNewOrderItemRequiringWaiver.getCustomAttributes().waiverDeclined = false;
        DBSignedWaiver.createForOrderItem(signedWaiver);

        try {
            order.addItem(mNewOrderItemRequiringWaiver);
        } catch (Exception ex) {
            LogManager.log(ex);
            ICAlertDialog.error(ex.getLocalizedMessage());
        }

        invalidateView();

        mNewOrderItemRequiringWaiver.reloadSignedWaivers();
        mNewOrderItemRequiringWaiver = null;
    }

    /**
     * Shows a dialog that cannot be cancelled. Delete drops the pending item without adding it;
     * Keep adds it marked waiverDeclined and redraws.
     */
    public void onWaiverDeclined(final WaiverInfo declinedWaiver) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        final DBOrder order = getOrder();
        if (order == null || declinedWaiver == null || mNewOrderItemRequiringWaiver == null) {
            return;
        }

        new CustomDialogBuilder(getActivity())
                .setTitle(R.string.waiver_incomplete)
                .setMessage(R.string.waiver_declined_promt)
                .setNeutralButton(R.string.app_general_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNewOrderItemRequiringWaiver = null;
                    }
                })
                .setPositiveButton(R.string.app_general_keep, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNewOrderItemRequiringWaiver.getCustomAttributes().waiverDeclined = true;
                        try {
                            order.addItem(mNewOrderItemRequiringWaiver);
                        } catch (Exception ex) {
                            LogManager.log(ex);
                            ICAlertDialog.error(ex.getLocalizedMessage());
                        }

                        mNewOrderItemRequiringWaiver = null;
                        invalidateView();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Callbacks the host implements; getListener casts to this type.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOrderItemSelected(DBOrderItem selectedItem);
        void onShowOrderOptions(final View nextTo, final int parentWidth);
        void onCustomerSelected(DBCustomer selectedCustomer);
        void onCustomerSelected(DBCustomer selectedCustomer, boolean reloadOrder);
        void onOrderChanged();
        void onHoldButtonPressed();
        void onClearButtonPressed();
        void onChargeButtonPressed();
        void onPosAlertPressed(CustomerDetailFragment.Subpage subpageToSelect);
        void onCustomerLongPressed();
        void refreshAvalaraTaxRequested();
        void onTaxExemptStateChanged(boolean isTaxExemptEnabled);
        void onCdpStateChanged(boolean isCdpEnabled);
        void onDisableAutomatedDiscountsStateChanged(boolean isDisableAutomatedDiscountsEnabled);
    }

    /**
     * The checkbox shows the enabled state of automated discounts, so the listener receives the
     * inverse as the disabled flag.
     */
    protected CompoundButton.OnCheckedChangeListener mDisableAutomatedDiscountsStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (getListener() != null) {
                getListener().onDisableAutomatedDiscountsStateChanged(!isChecked);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener mCdpStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (getListener() != null) {
                getListener().onCdpStateChanged(isChecked);
            }
        }
    };

    /**
     * Checked means tax applies: checking reports exemption off at once. Unchecking asks for a PIN
     * with permission 4. Success turns exemption on; failure reports it off and re-checks the box.
     */
    protected CompoundButton.OnCheckedChangeListener mTaxExemptStateChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {

                if (getListener() != null) {
                    getListener().onTaxExemptStateChanged(false);
                }

            } else {

                PincodeDialog.runActionWithPermission(
                        DBEmployee.getCurrentUser(),
                        4,
                        R.string.enter_managers_pincode_to_disable_tax,
                        R.string.user_has_no_permissions_for_disabling_tax,
                        new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee approvedBy) {
                                onTaxExemptChanged(true);
                            }

                            @Override
                            public void onError(Exception e) {
                                onTaxExemptChanged(false);
                                // setChecked(true) runs this listener again through its checked
                                // branch, which reports exemption off a second time.
                                buttonView.setChecked(true);
                            }

                            private void onTaxExemptChanged(boolean isTaxExemptEnabled) {
                                if (getListener() != null) {
                                    getListener().onTaxExemptStateChanged(isTaxExemptEnabled);
                                }
                            }
                        },
                        getFragmentManager()
                );
            }
        }
    };

    /**
     * Any of the three waiver-related broadcasts only redraws the cart.
     */
    private final BroadcastReceiver mWaiverDataDidRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * Throws when there is no order. If the returned item is already in the order's list, nothing
     * more is added. A waiver-required item needs a valid customer: without one a warning is shown
     * and the item is returned unadded. With a customer display the item is parked, the display
     * switches to the waiver state and the waiting dialog opens; otherwise the item is added
     * directly. Dialogs are posted with runOnUiThread.
     */
    public DBOrderItem addProductService(DBProductService selectedProductService, boolean reloadOrder) throws Exception {
        DBOrder order = getOrder();
        if (order == null) {
            throw new Exception("Invalid shopping cart state");
        }

        DBOrderItem item = order.addProductService(selectedProductService, false);
        if (!order.getItems().contains(item)) {
            if (item.waiverRequired()) {
                if (!DBCustomer.isValidCustomer(order.getCustomer())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ICAlertDialog.warning(R.string.select_customer_for_item_requires_waiver);
                        }
                    });

                    return item;
                }

                // waiver update required
                if (DBCustomerDisplay.isAvailable()) {
                    mNewOrderItemRequiringWaiver = item;

                    CustomerDisplayServer.getInstance().setWaiverInfo(new WaiverInfo(item));
                    CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.WAIVER);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWaitingSignatureDialog();
                        }
                    });
                } else {
                    order.addItem(item, reloadOrder);
                }
            } else {
                order.addItem(item, reloadOrder);
            }
        }

        return item;
    }

    /**
     * The dialog cannot be cancelled by touch or back. Its only button adds the item without a
     * waiver, pops the display out of the waiver state if it is still there, and redraws.
     */
    private void showWaitingSignatureDialog() {
        final DBOrder order = getOrder();
        if (order == null || mNewOrderItemRequiringWaiver == null) {
            return;
        }

        CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
        builder.setTitle(R.string.please_wait);
        builder.setMessage(R.string.waiting_waiver_signature);
        builder.setPositiveButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    order.addItem(mNewOrderItemRequiringWaiver);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }

                mNewOrderItemRequiringWaiver = null;
                if (CustomerDisplayServer.getInstance().getState() == CustomerDisplayServer.State.WAIVER) {
                    CustomerDisplayServer.getInstance().popState();
                }
                invalidateView();
            }
        });

        mWaitingSignatureDialog = builder.create();
        mWaitingSignatureDialog.setCanceledOnTouchOutside(false);
        mWaitingSignatureDialog.setCancelable(false);
        mWaitingSignatureDialog.show();
    }

    /**
     * Only finish and failure matter to this fragment: both remove the task from the pending map.
     */
    @Override
    public void onTaskStarted(WebTask task) {

    }

    @Override
    public void onTaskProgressChanged(WebTask task, float progressPercentage) {

    }

    @Override
    public void onTaskDataPageChanged(WebTask task, int page, int totalPagesCount) {

    }

    @Override
    public void onTaskFinished(WebTask task) {
        finishDataLoadingRequest(task);
    }

    @Override
    public void onTaskFailed(WebTask task, Exception error) {
        // The task is removed before the error is logged, so the loading state clears even when a
        // task fails.
        finishDataLoadingRequest(task);
        LogManager.log(error);
    }
}
