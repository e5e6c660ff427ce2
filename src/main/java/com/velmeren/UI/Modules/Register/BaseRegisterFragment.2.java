package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.FragmentTransaction;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.OrdersSyncManager;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Base for register screens. It reacts to payment, inventory and tip popups and to customer
 * display, SumUp and EZLinks broadcasts, and keeps the shopping cart view in step with the current
 * order.
 */
public abstract class BaseRegisterFragment extends ModuleDetailFragment implements PaymentsFragmentDialog.EventListener,
        InventoryPopupFragment.EventListener,
        TipsPopupFragment.EventListener, WaitingTipsPopupFragment.EventListener {

    protected View mDetailContainer;

    /**
     * Non-null means the payments dialog is open. Customer display receivers check this and ignore
     * customer, activity and tip input while it is set.
     */
    private PaymentsFragmentDialog mPaymentsDialog;

    private AlertDialog mSumUpWarningAlert;

    private boolean isAddingProductsBlocked = false;

    /**
     * None is idle. DataEntering follows an activity-in-progress broadcast. DataLoading follows
     * customer info whose rewardAmount is still null.
     */
    enum CustomerDisplayActivityStatus {
        None, DataEntering, DataLoading
    }

    private CustomerDisplayActivityStatus mCustomerDisplayActivityStatus = CustomerDisplayActivityStatus.None;

    public CustomerDisplayActivityStatus getCustomerDisplayActivityStatus() {
        return mCustomerDisplayActivityStatus;
    }

    /**
     * Setting the same value does nothing, so only real transitions are logged.
     */
    public void setCustomerDisplayActivityStatus(CustomerDisplayActivityStatus customerDisplayActivityStatus) {
        if (mCustomerDisplayActivityStatus == customerDisplayActivityStatus) {
            return;
        }
        mCustomerDisplayActivityStatus = customerDisplayActivityStatus;
        LogManager.log("CD activity status changed to: %s", customerDisplayActivityStatus);
    }

    protected DBOrderItem addProductService(DBProductService productService) throws Exception {
        return addProductService(productService, true);
    }

    public PaymentsFragmentDialog getPaymentsDialog() {
        return mPaymentsDialog;
    }

    /**
     * Re-evaluates SumUp observation. With a dialog set, the SumUp customer and discount receivers
     * are unregistered. Setting null registers them again.
     */
    public void setPaymentsDialog(PaymentsFragmentDialog paymentsDialog) {
        mPaymentsDialog = paymentsDialog;
        observeSumupEvents(true);
    }

    /**
     * Deposit orders are resolved first. Only then is the cart reset from Loading to Default and
     * the dialog created, made full screen and shown.
     */
    private void prepareShowingPaymentsDialog(DBOrder order, PaymentsFragmentDialog.EventListener listener) {
        setDepositOrdersIfNeeded(order, () -> {
            BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
            if (shoppingCartFragment != null) {
                shoppingCartFragment.setState(BaseShoppingCartFragment.State.Default);
            }

            setPaymentsDialog(PaymentsFragmentDialog.create(order, listener));
            getPaymentsDialog().setFullScreen(true);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            getPaymentsDialog().show(ft, "PAYMENTS_DIALOG_TAG");
        });
    }

    /**
     * Downloads only when there is a previous order and deposit orders are still null; an empty
     * list counts as already loaded. The action runs on success and on error alike, so the
     * payments dialog still opens if the download fails.
     */
    private void setDepositOrdersIfNeeded(DBOrder order, Runnable action) {
        DBOrder previousOrder = order.getPreviousOrder();
        if (previousOrder != null && order.getDepositOrders() == null) {
            BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
            if (shoppingCartFragment != null) {
                shoppingCartFragment.setState(BaseShoppingCartFragment.State.Loading);
            }

            OrdersSyncManager.downloadDepositOrdersIfNeeded(previousOrder, new Callback<List<DBOrder>>() {
                @Override
                public void onSuccess(List<DBOrder> depositOrders) {
                    order.seDepositOrders(depositOrders);
                    action.run();
                }

                @Override
                public void onError(Exception exception) {
                    LogManager.log(exception);
                    action.run();
                }
            });
        } else {
            action.run();
        }
    }

    /**
     * One receiver serves both IN_PROGRESS and CANCELLED. CANCELLED maps to None, and any other
     * action maps to DataEntering.
     */
    private BroadcastReceiver mCustomerDisplayActivityProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            LogManager.logWithPrefix("FROM CD", "Customer activity notification: %s", action);
            // The sticky copy is cleared before the dialog check, so an ignored notification is
            // not delivered again later.
            BroadcastManager.clearStickyBroadcast(action);

            if (getPaymentsDialog() != null) {
                LogManager.log("Payment dialog is open, customer data cannot be changed, ignoring.");
                return;
            }

            CustomerDisplayActivityStatus status = action.equals("CUSTOMER_DISPLAY_ACTIVITY_CANCELLED")
                    ? CustomerDisplayActivityStatus.None
                    : CustomerDisplayActivityStatus.DataEntering;

            setCustomerDisplayActivityStatus(status);
        }
    };

    private final BroadcastReceiver mCustomerDisplayCustomerArrivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Customer info received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_CUSTOMER_INFO_DID_ARRIVE");

            if (getPaymentsDialog() != null) {
                LogManager.log("Payment dialog is open, customer cannot be changed, ignoring.");
                return;
            }

            Object customerInfoObject = intent.getSerializableExtra("CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY");
            CustomerDisplayActivityStatus status = CustomerDisplayActivityStatus.None;

            if (customerInfoObject instanceof DBOrder.OrderCustomerInfo) {
                DBOrder orderToEdit = getOrder();

                if (orderToEdit != null) {
                    DBOrder.OrderCustomerInfo receivedInfo = (DBOrder.OrderCustomerInfo) customerInfoObject;
                    DBOrder.OrderCustomerInfo alreadyExistingInfo = orderToEdit.getCustomerInfo();
                    // A null rewardAmount marks a first, still-loading message from the display. A
                    // later message with the amount completes it.
                    boolean isCDReceivingInProgress = receivedInfo.rewardAmount == null;

                    if (alreadyExistingInfo == null) {
                        // Simply set new data if there is no already set customer info for order
                        orderToEdit.setCustomerInfo(receivedInfo);
                    } else {
                        boolean isTheSamePhoneNumber = !TextUtils.isEmpty(receivedInfo.cellPhone) && receivedInfo.cellPhone.equals(alreadyExistingInfo.cellPhone);
                        boolean isTheSameThanxUserId = DBLoyaltyProgram.isThanx() && alreadyExistingInfo.isThanxUserValid() && Objects.equals(alreadyExistingInfo.thanxUserId, receivedInfo.thanxUserId);
                        boolean isTheSameThanxSelectedRewardId = DBLoyaltyProgram.isThanx() && alreadyExistingInfo.isThanxRewardSelected() && Objects.equals(alreadyExistingInfo.thanxRewardId, receivedInfo.thanxRewardId);
                        // && binds tighter than ||, so this reads: same phone, or (same Thanx user
                        // and same Thanx reward). The skip applies only to a still-loading message
                        // when the order already holds a valid reward. This keeps a loaded reward
                        // from being overwritten by a partial message.
                        boolean shouldSkipReceivingInfo = ((isTheSamePhoneNumber || isTheSameThanxUserId && isTheSameThanxSelectedRewardId)) && isCDReceivingInProgress && alreadyExistingInfo.hasValidReward();

                        if (!shouldSkipReceivingInfo) {
                            orderToEdit.setCustomerInfo(receivedInfo);
                        }
                    }

                    if (isCDReceivingInProgress) {
                        status = CustomerDisplayActivityStatus.DataLoading;
                    } else {
                        LogManager.log("newCustomerInfo.rewardAmount: %.2f", receivedInfo.rewardAmount);
                    }

                    // For Synergy, SumUp and Punchh loyalty, try to associate a saved DBCustomer with the received phone
                    if (DBLoyaltyProgram.isSynergy() || DBLoyaltyProgram.isSumup() || DBLoyaltyProgram.isPunchh()) {
                        boolean shouldRedrawOrder = true;
                        DBCustomer orderCustomer = orderToEdit.getCustomer();
                        // Objects.equals treats two null phones as equal. The lookup runs when the
                        // order has no valid customer or the phone differs.
                        boolean shouldLoadCustomerFromDatabase = !DBCustomer.isValidCustomer(orderCustomer) || !Objects.equals(orderCustomer.cellPhone, receivedInfo.cellPhone);
                        if (shouldLoadCustomerFromDatabase) {
                            DBCustomer customer = TextUtils.isEmpty(receivedInfo.cellPhone)
                                    ? null
                                    : DBCustomer.findByCellPhone(receivedInfo.cellPhone);

                            // Replace the order customer if a local customer was found or the order already had a valid one
                            if (customer != null || DBCustomer.isValidCustomer(orderCustomer)) {
                                shouldRedrawOrder = false;
                                clearOrderCustomer();
                                if (customer == null) {
                                    orderToEdit.setCustomerInfo(receivedInfo);
                                } else {
                                    setOrderCustomer(customer, false, false, false);
                                }
                            }
                        }
                        if (shouldRedrawOrder) {
                            // Immediately redraw order on CD if the order customer was not changed
                            CustomerDisplayServer.getInstance().notifyClientsAboutUpdate(orderToEdit, false);
                        }
                    }
                }
            } else {
                // Legacy customer selection protocol
                long customerId = intent.getLongExtra("CUSTOMER_DISPLAY_CUSTOMER_ID_KEY", 0);
                // 0 is the default when the extra is absent. This path and the missing-customer
                // return below leave the status and the cart unchanged.
                if (customerId == 0) {
                    return;
                }

                DBCustomer customer = SyncableEntity.load(DBCustomer.class, customerId);
                if (customer == null) {
                    return;
                }

                setOrderCustomer(customer, false);
            }

            // Reached by the info path and by a successful legacy selection. Status ends as None
            // unless the received info was still loading.
            setCustomerDisplayActivityStatus(status);
            invalidateShoppingCart();
        }
    };

    /**
     * Unlike the other receivers, this one returns before clearing the sticky broadcast. While the
     * payments dialog is open, the tip stays stored. A missing extra yields a tip of 0.
     */
    private final BroadcastReceiver mCustomerDisplayTipsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Tips received");
            if (getPaymentsDialog() != null) {
                return;
            }
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_TIPS_DID_ARRIVE");

            double tips = intent.getDoubleExtra("CUSTOMER_DISPLAY_TIP_KEY", 0);
            onTipAmountSelected(tips);
        }
    };

    private BroadcastReceiver mEzTeeProductsDidArriveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<EZLinksSyncManager.EZTeeProCheckIn> checkIns = (List<EZLinksSyncManager.EZTeeProCheckIn>) intent.getSerializableExtra("REMOTE_PRODUCTS_INFO_KEY");
            addTeeProCheckInsFromList(checkIns);
        }
    };

    private DBDiscount getReceivedDiscount(Intent intent) {
        // 0 is the default when the extra is absent. An id failing isValidEntityId yields null
        // without a lookup.
        int discountId = intent.getIntExtra("CUSTOMER_DISPLAY_DISCOUNT_ID_KEY", 0);
        if (!SyncableEntity.isValidEntityId(discountId)) {
            return null;
        }
        return SyncableEntity.findById(DBDiscount.class, discountId);
    }

    private void clearSumUpAlert() {
        if (mSumUpWarningAlert != null) {
            mSumUpWarningAlert.dismiss();
        }
    }

    protected void setShoppingCartState(BaseShoppingCartFragment.State state) {
        BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
        if (shoppingCartFragment != null) {
            shoppingCartFragment.setState(state);
        }
    }

    protected void invalidateShoppingCart() {
        LogManager.performanceLog("invalidateShoppingCart START");
        getShoppingCartFragment().invalidateView();
        LogManager.performanceLog("invalidateShoppingCart after getShoppingCartFragment().invalidateView()");
        DBOrder order = this.getOrder();
        // orderStarted flips once, when the first item appears. SumUp is therefore started at most
        // once per order. getActivity() requires the fragment to be attached.
        if (order != null && !order.getCustomAttributes().orderStarted && !order.getItems().isEmpty()) {
            order.setOrderStarted(true);
            if (SumUpManager.isPaymentProvider()) {
                SumUpManager.start(getActivity().getApplicationContext());
            }
        }

        // On phones the item count title is refreshed only while the detail container is visible.
        if (!ICDevice.isTablet() && mDetailContainer != null && mDetailContainer.getVisibility() == View.VISIBLE) {
            showOrderItemsCountTitle();
        }
        LogManager.performanceLog("invalidateShoppingCart END");
    }

    public void onOrderChanged() {
        DBOrder order = getOrder();
        // The order model is updated before the view is redrawn.
        if (order != null) {
            order.onOrderChanged();
        }
        invalidateShoppingCart();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        DBCompany company = DBCompany.currentCompany();
        // EZLinks products are pulled only when starting to observe and golf is enabled.
        if (company != null && company.isGolfEnabled() && observe) {
            addEZLinksProductsIfNeeded();
        }

        BroadcastManager.observeBroadcast(observe, "REMOTE_PRODUCTS_DID_ARRIVE", mEzTeeProductsDidArriveReceiver);

        observeSumupEvents(observe);

        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_CUSTOMER_INFO_DID_ARRIVE", mCustomerDisplayCustomerArrivedReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_ITEM_TO_BUY_DID_ARRIVE", mCustomerDisplayItemToBuyReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "BOOKING_REQUEST_FOR_PET_HEALTH_OFFER", mPetHealthOfferReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_SELECTED_DISCOUNT_DID_ARRIVE", mCustomerDisplaySelectedDiscountReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_UNSELECTED_DISCOUNT_DID_ARRIVE", mCustomerDisplayUnSelectedDiscountReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_ACTIVITY_IN_PROGRESS", mCustomerDisplayActivityProgressReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_ACTIVITY_CANCELLED", mCustomerDisplayActivityProgressReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "CUSTOMER_DISPLAY_TIPS_DID_ARRIVE", mCustomerDisplayTipsReceiver);
        BroadcastManager.observeStickyBroadcast(observe, "SUMUP_CHANGED_SDK_STATE", mSumUpSdkStateChangedReceiver);

        BroadcastManager.observeBroadcast(observe, "PAYMENTS_DIALOG_TAG", mPaymentDialogStateReceiver);
        BroadcastManager.observeBroadcast(observe, "USER_DID_SWITCH_ON_DEVICE_EVENT", mUserDidSwitchReceiver);
        BroadcastManager.observeBroadcast(observe, "ORDER_UPDATED", mOrderUpdatedReceiver);
    }

    private void observeSumupEvents(boolean observe) {
        // Customer and discount events from SumUp are observed only while no payments dialog is
        // open. Transaction state is observed regardless.
        boolean observeWithoutDialog = observe && getPaymentsDialog() == null;
        observeSumupEvent(observeWithoutDialog, "SUMUP_CUSTOMER_INFO_DID_ARRIVE", mSumupCustomerArrivedReceiver);
        observeSumupEvent(observeWithoutDialog, "SUMUP_SELECTED_DISCOUNT_DID_ARRIVE", mSumupSelectedDiscountReceiver);
        observeSumupEvent(observeWithoutDialog, "SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE", mSumupSelectedUnmatchedDiscountReceiver);
        BroadcastManager.observeBroadcasts(observe, mSumUpTransactionStateChangedReceiver, "SUMUP_CHANGED_TRANSACTION_STATE");
    }

    private void observeSumupEvent(boolean observe, String broadcastKey, BroadcastReceiver receiver) {
        // Registration and unregistration both run 500 ms later on the calling thread's looper. An
        // event can still arrive in that window after observe is false. The value of observe is
        // captured at call time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (observe) {
                    // Keep only the latest sticky broadcast for this key before starting to observe
                    List<Intent> sumupIntents = BroadcastManager.stickyBroadcastIntentsFor(broadcastKey);
                    // Trims the returned list in place to its last entry, so older SumUp events
                    // for this key are dropped before observing starts.
                    if (sumupIntents != null && !sumupIntents.isEmpty()) {
                        Intent lastIntent = sumupIntents.get(sumupIntents.size() - 1);
                        sumupIntents.clear();
                        sumupIntents.add(lastIntent);
                    }
                }
                BroadcastManager.observeStickyBroadcast(observe, broadcastKey, receiver);
            }
        }, 500);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Recovery runs one second after view creation, not inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startUnfinishedOrderRecovery();
            }
        }, 1000);

        if (!ICDevice.isTablet()) {
            showDetailsAction();
        }
    }

    @Override
    public void onActivated() {
        super.onActivated();
        loadAstroRewardsIfNeeded(getOrder());
        loadBonusAmountIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on every pause. A null order passes null, which is the same call
        // clearUnfinishedOrder makes.
        saveUnfinishedOrder(getOrder());
    }

    /**
     * Returns whether the action ran. A locked order shows a warning and skips the action.
     */
    protected boolean performActionOnOrder(Runnable action) {
        if (isOrderLocked()) {
            ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
            return false;
        } else {
            action.run();
            return true;
        }
    }

    protected boolean isOrderLocked() {
        DBOrder order = getOrder();
        // A missing order counts as locked.
        return order == null || order.isDisabled() || !order.isChangesAllowed();
    }

    /**
     * Checks if application is blocked to add items to shopping cart
     * @return true if adding products to the shopping cart is blocked
     */
    protected boolean isAddingProductsBlocked() {
        return isAddingProductsBlocked;
    }

    /**
     * Blocks ability to add any item to shopping cart for some time in milliseconds
     * @param millis time in milliseconds
     */
    private void blockAddingItemsForMillis(long millis) {
        // Each call schedules its own reset. For example, blocking for 500 ms and then for 2000 ms
        // 100 ms later clears the flag at 500 ms, not at 2100 ms.
        isAddingProductsBlocked = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            isAddingProductsBlocked = false;
        }, millis);
    }

    /**
     * Shows a toast telling that items are added too fast
     */
    protected void showAddingOrderItemBlockedMessage() {
        ICAlertDialog.toastError(R.string.adding_items_too_fast_message);
    }

    /**
     * Sends order to kitchen
     */
    protected void sendOrderToKitchen(DBOrder order) {
        // The QR receipt is printed first, even when no kitchen devices are connected.
        if (!DeviceManager.getEnabledQRPrinters().isEmpty()) {
            OrderDetailsDialog.printReceiptForOrder(getOrder(), ReceiptSettings.RenderMode.QR_PRINT, getFragmentManager());
        }
        if (!DeviceManager.hasConnectedKitchenDevices()) {
            return;
        }

        if (order == null) {
            ICAlertDialog.toastError("Sending order to kitchen failed. Order not found.");
            return;
        }
        // Orders printable in the future void what was already sent instead of printing now.
        if (order.isPrintableInFuture()) {
            voidOrderOnKitchenIfNeeded(order);
        } else {
            OrderDetailsDialog.printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, getFragmentManager());
        }
    }

    /**
     * Sends void order context to printers in the kitchen
     */
    protected void voidOrderOnKitchenIfNeeded(DBOrder order) {
        if (!order.hasItemsSentToKitchen()) {
            return;
        }

        List<DBOrderItem> orderItems = order.getItems();
        List<DBOrderItem> voidedOrderItems = new ArrayList<>();

        // Every item is cloned and marked deleted, so the kitchen receives a void for the whole
        // order. The original items are left untouched.
        for (DBOrderItem item : orderItems) {
            DBOrderItem voidedItem = item.clone();
            voidedItem.isDeleted = true;
            voidedOrderItems.add(voidedItem);
        }

        try {
            ReceiptSettings orderSettings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT, voidedOrderItems);
            orderSettings.setForcePrint(true);
            OrderDetailsDialog.printReceiptForOrder(order, orderSettings, getFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent-to-kitchen records are deleted even if printing threw.
        DBSentToKitchen.deleteForItems(orderItems);
    }

    private void clearUnfinishedOrder() {
        saveUnfinishedOrder(null);
        // Clears both the saved order and the cached Adyen transaction reference.
        AdyenManager.seTransactionReferenceCache(null);
    }

    private void saveUnfinishedOrder(DBOrder order) {
        saveUnfinishedOrder(order, false);
    }
}
