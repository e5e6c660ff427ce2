package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.core.util.Consumer;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.LocationHelper;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyBalanceCheckPopup;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base register screen. It handles payment, inventory and tip events and routes page info into the
 * current order.
 */
public abstract class BaseRegisterFragment
        extends ModuleDetailFragment
        implements PaymentsFragmentDialog.EventListener, InventoryPopupFragment.EventListener,
        TipsPopupFragment.EventListener, WaitingTipsPopupFragment.EventListener {

    protected View mDetailContainer;
    protected DBOrder mOrder;
    private WaitingTipsPopupFragment mWaitingTipsPopup;
    protected boolean mRainCheckRefundRequested = false;

    @Override
    public void onTipAmountSelected(double amount) {
        if (mWaitingTipsPopup != null) {
            mWaitingTipsPopup.close();
        }
        getCustomerDisplay().updateTipState(null, amount);
        // The customer display is popped only when TIPS is on top, so other display states are
        // left alone.
        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.TIPS) {
            getCustomerDisplay().popState();
        }
        // The existing tips are copied and the new split is appended. Tips added by earlier
        // selections are kept.
        ArrayList<DBTip> previousTips = new ArrayList<>(mOrder.getTips());
        previousTips.addAll(mOrder.distributeTipsAmongEmployees(amount));
        mOrder.setTips(previousTips);
        validateOrderAndShowPaymentDialog();
    }

    @Override
    public void onTipsBackButtonClick() {
        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.TIPS) {
            getCustomerDisplay().popState();
        }
    }

    private CustomerDisplayServer getCustomerDisplay() {
        return CustomerDisplayServer.getInstance();
    }

    public void onClearButtonPressed() {
        showCancelOrderConfirmationDialog();
    }

    public void onCustomerLongPressed() {
        DBOrder order = getOrder();
        // A disabled order cannot have its customer changed, so the long press only warns.
        if (order != null && order.isDisabled()) {
            ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
            return;
        }

        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (loyaltyProgram == null) {
            return;
        }

        // Only Synergy programs have a long-press action. The cart is refreshed when the balance
        // popup closes.
        if (DBLoyaltyProgram.isSynergy()) {
            SynergyBalanceCheckPopup synergyPopup = new SynergyBalanceCheckPopup();
            synergyPopup.setOrder(order);
            synergyPopup.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    invalidateShoppingCart();
                }
            });
            synergyPopup.show(getFragmentManager(), "SynergyBalanceCheckPopup");
        }
    }

    public void onHoldButtonPressed() {
        onHoldButtonPressed(null);
    }

    public void onHoldButtonPressed(final Runnable onComplete) {
        // With local sync on, connectivity is tested before holding. On failure the user may hold
        // anyway. Choosing Cancel leaves the order as it is, and onComplete never runs.
        if (LocalSyncManager.isLocalSyncEnabled()) {
            ICProgressDialog.processing();
            LocalSyncManager.getInstance().testConnectivity(new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    ICProgressDialog.dismiss();
                    onPutHoldAllowed(onComplete);
                }

                @Override
                public void onError(Exception e) {
                    ICProgressDialog.dismiss();
                    ICAlertDialog.confirm(
                            LocaleHelper.ERROR,
                            LocalizationManager.getString(R.string.connection_is_not_restored),
                            R.string.proceed_without_sending,
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogManager.log("User chose 'Proceed' (and save order on hold without sending)");
                                    onPutHoldAllowed(onComplete);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogManager.log("User chose 'Cancel'");
                                }
                            }
                    );
                }
            });
        } else {
            onPutHoldAllowed(onComplete);
        }
    }

    public void onCustomerSelected(DBCustomer customer) {
        setOrderCustomer(customer, true);
    }

    public void onCustomerSelected(DBCustomer customer, boolean needToCheckRewards) {
        setOrderCustomer(customer, true, needToCheckRewards, false);
    }

    /**
     * Each toggle changes the order through performActionOnOrder and then refreshes the cart so
     * totals are recalculated.
     */
    public void onDisableAutomatedDiscountsStateChanged(final boolean disable) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                getOrder().setDisableAutomatedDiscounts(disable);
                invalidateShoppingCart();
            }
        });
    }

    public void onTaxExemptStateChanged(final boolean taxExempt) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                getOrder().setTaxExempt(taxExempt);
                invalidateShoppingCart();
            }
        });
    }

    public void onCdpStateChanged(final boolean enable) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                getOrder().setCdpEnabled(enable);
                invalidateShoppingCart();
            }
        });
    }

    protected void selectItemForCustomer(DBOrderItem orderItem, DBCustomer customer) {
        // The order takes the parent-or-self customer, while the item keeps the chosen customer.
        // The item's group number is reset to 0.
        getOrder().setCustomer(customer.getParentOrSelf());
        orderItem.setCustomer(customer);
        orderItem.customerGroupNumber = 0;
        orderItem.setSalesPerson(getOrder().getDefaultSalesperson());
        invalidateShoppingCart();

        // On phones, the item count title is refreshed only while the detail container is visible.
        if (!ICDevice.isTablet() && mDetailContainer.getVisibility() == View.VISIBLE) {
            showOrderItemsCountTitle();
        }

        onOrderItemSelected(orderItem);
    }

    // region PageFragment info processing

    @Override
    public void processInfoForPage(Map<String, Object> infoForPage) {
        // Any unfinished order is cleared before the keys are handled. Each key is checked on its
        // own, so one map can trigger several actions, always in this order.
        clearUnfinishedOrder();

        if (infoForPage.containsKey("productService")) {
            Object buyAgainCustomerObj = infoForPage.get("buyAgainCustomer");
            if (buyAgainCustomerObj != null) {
                // The buy-again customer is applied before the product, so the product is added
                // for that customer.
                processBuyAgainCustomer(infoForPage.get("buyAgainCustomer"));
            }
            processBuyAgain(infoForPage.get("productService"));
        }

        if (infoForPage.containsKey("orderRequestId")) {
            processOrderRequest(infoForPage.get("orderRequestId"));
        }

        if (infoForPage.containsKey("onHoldOrderModelId")) {
            // New items are blocked briefly while the held order is resumed.
            blockAddingItemsForMillis(500);
            processOnHoldOrderResume(
                    infoForPage.get("onHoldOrderModelId"),
                    infoForPage.get("showPaymentDialog"),
                    infoForPage.get("bookingForEdit")
            );
        }

        if (infoForPage.containsKey("marketingCampaignId")) {
            processMarketingCampaign(infoForPage.get("marketingCampaignId"), infoForPage.get("discountCode"));
        }

        if (infoForPage.containsKey("discount")) {
            processDiscount(infoForPage.get("discount"));
        }

        if (infoForPage.containsKey("refundOrderMobileId")) {
            processOrderRefund(
                    infoForPage.get("refundOrderMobileId"),
                    infoForPage.get("orderItemsForRefund"),
                    infoForPage.get("orderTipsForRefund"),
                    infoForPage.get("includeOrderFixedTax"),
                    infoForPage.get("includeServiceFee"),
                    infoForPage.get("depositOrders")
            );
        }

        if (infoForPage.containsKey("membershipForRefund")) {
            processOrderMembershipRefund(infoForPage.get("membershipForRefund"), infoForPage.get("balanceForRefund"));
        }

        if (infoForPage.containsKey("orderWithBalanceMobileId")) {
            blockAddingItemsForMillis(500);
            processOrderWithBalance(infoForPage.get("orderWithBalanceMobileId"));
        }

        if (infoForPage.containsKey("customerQrCode")) {
            Object customerQrCode = infoForPage.get("customerQrCode");
            // A missing or non-Boolean flag counts as false. If both flags are true, Thanx wins
            // over Punchh.
            boolean isPunchhQrCode = Boolean.TRUE.equals(infoForPage.get("isPunchhQrCode"));
            boolean isThanxQrCode = Boolean.TRUE.equals(infoForPage.get("isThanxQrCode"));
            Consumer<String> qrCodeProcessor = getStringConsumer(isThanxQrCode, isPunchhQrCode);
            qrCodeProcessor.accept((String) customerQrCode);
        }

        if (infoForPage.containsKey("bookingWithDeposit")) {
            processDepositOrderCharge(infoForPage.get("bookingWithDeposit"));
        }

        // Both house account keys must be present. Otherwise nothing is done.
        if (infoForPage.containsKey("houseAccountOrderItem") && infoForPage.containsKey("houseAccountCustomer")) {
            processHouseAccountData(infoForPage.get("houseAccountOrderItem"), infoForPage.get("houseAccountCustomer"));
        }

        if (infoForPage.containsKey("bookingForDepositCharge")) {
            processAppointmentDepositCharge(infoForPage.get("bookingForDepositCharge"));
        }
    }

    private Consumer<String> getStringConsumer(boolean isThanxQrCode, boolean isPunchhQrCode) {
        Consumer<String> qrCodeProcessor;
        if (isThanxQrCode) {
            qrCodeProcessor = getShoppingCartFragment()::processThanxQrCode;
        } else if (isPunchhQrCode) {
            qrCodeProcessor = getShoppingCartFragment()::processPunchhQrCode;
        } else {
            qrCodeProcessor = getShoppingCartFragment()::onCustomerQrCodeScanned;
        }
        return qrCodeProcessor;
    }

    private void processHouseAccountData(Object info, Object customerInfo) {
        if(!(info instanceof DBOrderItem) || !(customerInfo instanceof DBCustomer)) {
            return;
        }

        selectItemForCustomer((DBOrderItem) info, (DBCustomer) customerInfo);
    }

    private void processMarketingCampaign(Object campaignId, Object discountCode) {
        Map<Integer, String> promotions = new HashMap<>();
        // A missing discount code is stored as an empty string.
        promotions.put((Integer) campaignId, discountCode == null ? "" : (String) discountCode);
        getShoppingCartFragment().onPromotionsSelected(promotions);
    }

    private void processDiscount(Object info) {
        if(!(info instanceof DBDiscount)) {
            return;
        }

        // Discount errors are only logged, so the remaining keys in processInfoForPage are still
        // processed.
        try {
            getShoppingCartFragment().onDiscountSelected((DBDiscount) info);
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    // endregion
    // region Refund

    private void processOrderRefund(
            Object info, Object orderItems, Object orderTips,
            Object includeOrderFixedTax, Object includeServiceFee, Object depositOrders
    ) {
        DBOrder order = loadOrder(info);

        // Values that are not a List become null and values that are not a Boolean become false.
        // The refund is attempted only when the order loads.
        List<DBOrderItem> orderItemsForRefund = (orderItems instanceof List) ? (List<DBOrderItem>) orderItems : null;
        List<DBTip> orderTipsForRefund = (orderTips instanceof List) ? (List<DBTip>) orderTips : null;
        List<DBOrder> depositOrdersForRefund = (depositOrders instanceof List) ? (List<DBOrder>) depositOrders : null;
        boolean includeOrderFixedTaxBoolean = includeOrderFixedTax instanceof Boolean && (boolean) includeOrderFixedTax;
        boolean includeServiceFeeBoolean = includeServiceFee instanceof Boolean && (boolean) includeServiceFee;

        if (order != null) {
            refundOrderIfPermissible(
                    order,
                    orderItemsForRefund,
                    orderTipsForRefund,
                    depositOrdersForRefund,
                    includeOrderFixedTaxBoolean,
                    includeServiceFeeBoolean
            );
        }
    }

    private void processOrderMembershipRefund(Object info, Object amount) {
        if (info instanceof DBMembershipInfo) {
            DBMembershipInfo membershipInfo = (DBMembershipInfo) info;
            // Only a Double is taken as the refund amount. Anything else, an Integer included, is
            // passed as null.
            Double amountForRefund = amount instanceof Double ? (Double) amount : null;

            try {
                onMembershipRefund(membershipInfo, amountForRefund);
            } catch (Exception e) {
                LogManager.log(e);
            }

            // The cart is refreshed even if the membership refund threw.
            invalidateShoppingCart();
        }
    }

    private void processOrderWithBalance(Object info) {
        DBOrder order = loadOrder(info);
        if (order != null) {
            resumeTicketWithBalance(order);
        }
    }

    // endregion

    private void processDepositOrderCharge(Object info) {
        if (!(info instanceof DBBooking)) {
            return;
        }

        DBBooking booking = (DBBooking) info;
        // Nothing is created unless the booking has a deposit amount and this product exists.
        DBProductService product = DBProductService.findBySku("002", "");
        if (booking.depositAmount == null || product == null) {
            return;
        }

        DBOrder depositOrder = createEmptyOrder();

        DBCustomer customer = booking.getCustomer();
        DBEmployee employee = booking.getEmployee();

        // An invalid customer stops here, before the order is initialized.
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        depositOrder.setCustomer(customer.getParentOrSelf());
        try {
            DBOrderItem depositItem = depositOrder.addProductService(product, false);
            depositItem.itemSource = DBOrderItem.ItemSource.BookingDepositCharge.getValue();
            depositItem.name = LocalizationManager.getString(R.string.booking_no_show);
            depositItem.setPrice(booking.depositAmount.doubleValue());
            depositItem.setSalesPerson(employee);
            // do not add tax to No-Show deposit order
            depositItem.setTaxExempt(true);
            // Automated discounts are turned off so the charged amount stays equal to the
            // booking's deposit.
            depositItem.setDisableAutomatedDiscounts(true);

            depositOrder.addItem(depositItem, 0, true);

            booking.setOrder(depositOrder);
            booking.setOrderItem(depositItem);
        } catch (Exception e) {
            // On failure the error is logged and the order is still initialized, holding whatever
            // was added before the exception.
            LogManager.log(e);
        }

        initWithOrder(depositOrder);
    }

    private void processAppointmentDepositCharge(Object data) {
        // Anything other than a List is ignored. Entries whose gift card is not a prepaid account
        // are skipped.
        List<BookingFragment.BookingDepositInfo> bookingDepositInfoList = (data instanceof List) ? (List<BookingFragment.BookingDepositInfo>) data : null;
        if (bookingDepositInfoList == null) {
            return;
        }

        DBOrder depositOrder = createEmptyOrder();
        for (BookingFragment.BookingDepositInfo bookingDepositInfo : bookingDepositInfoList) {
            DBBooking appointment = bookingDepositInfo.appointment;
            double depositAmount = bookingDepositInfo.depositAmount;
            DBCustomer customer = bookingDepositInfo.customer;
            DBOrderItem orderItem = bookingDepositInfo.orderItem;
            DBGiftCard giftCard = orderItem.getGiftCard();

            if (!DBGiftCard.isPrepaidAccount(giftCard)) {
                continue;
            }

            // The customer is set for each entry, so the last qualifying entry decides the order's
            // customer.
            depositOrder.setCustomer(customer.getParentOrSelf());
            try {
                orderItem.itemSource = DBOrderItem.ItemSource.BookingDeposit.getValue();
                orderItem.setPrice(depositAmount);
                // keep the gift card amount in sync with the item price
                giftCard.amount = depositAmount;
                // do not add tax to the deposit
                orderItem.setTaxExempt(true);
                // Automated discounts are turned off so the item price stays equal to the deposit
                // amount.
                orderItem.setDisableAutomatedDiscounts(true);

                depositOrder.addItem(orderItem, 0, true);

                // Every part of the appointment is linked to the same deposit order and item and
                // saved on its own.
                for (DBBooking bookingPart : appointment.getAllParts()) {
                    bookingPart.setDepositOrder(depositOrder);
                    bookingPart.setOrderItem(orderItem);
                    bookingPart.saveWithoutRelations();
                }
            } catch (Exception e) {
                LogManager.log(e);
            }
        }

        // The order is initialized even when every entry was skipped, which leaves an empty order.
        initWithOrder(depositOrder);
    }

    // region Order resume

    private DBOrder loadOrder(Object info) {
        // Only a non-zero Long loads an order. Zero and other types, including Integer, give null.
        if (!(info instanceof Long)) {
            return null;
        }
        Long orderModelId = (Long) info;
        if (orderModelId == 0) {
            return null;
        }
        return SyncableEntity.load(DBOrder.class, orderModelId);
    }

    // endregion
    // region Buy Again

    private void processBuyAgain(Object info) {
        if (!(info instanceof DBProductService)) {
            return;
        }

        try {
            onBuyAgain((DBProductService) info);
        } catch (Exception e) {
            LogManager.log(e);
        }

        // The cart is refreshed even if onBuyAgain threw.
        invalidateShoppingCart();
    }

    private void processOrderRequest(Object info) {
        // Order request ids arrive as Integer, unlike order ids, which are Long.
        if (!(info instanceof Integer)) {
            return;
        }
        final DBOrderRequest request = SyncableEntity.findById(DBOrderRequest.class, (Integer) info);
        if (request == null) {
            return;
        }

        // This runs after the hold flow. If the request already has an order, that order is
        // resumed. Otherwise the request is copied into the current order, with the guest customer
        // as fallback.
        Runnable callback = () -> {
            DBOrder order = request.getOrder();
            if (order != null) {
                LogManager.logWithPrefix("Order request", "Back order from on hold for request [orderId=%s], [uuidRequest=%s]", order.getId(), request.uuid);
                resumeOrder(order);
                return;
            }

            order = getOrder();
            if (order == null) {
                return;
            }

            request.fillOrder(order);

            DBCustomer customer = request.getCustomer();
            setOrderCustomer(customer != null ? customer : DBCustomer.getGuestCustomer(), false, true, false);
        };

        // The request goes through the hold flow so the current ticket is held first. If the user
        // cancels at the connectivity error, the request is never applied.
        onHoldButtonPressed(callback);
    }

    // endregion
    // region Payments dialogs

    protected void validateOrderAndShowPaymentDialog() {
        // The reward description is taken and cleared before the order is saved, so the birthday
        // alert shows once. When it is dismissed, this method runs again, finds the description
        // null and goes on to validation.
        final DBOrder order = getOrder();
        String rewardDescription = null;
        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        if (customerInfo != null && customerInfo.rewardDescription != null) {
            rewardDescription = customerInfo.rewardDescription;
            customerInfo.rewardDescription = null;
        }
        saveUnfinishedOrder(order, true);
        // The match is case-insensitive and looks for "birthday" anywhere in the description. Any
        // other reward text goes straight to validation.
        if (rewardDescription != null && rewardDescription.toLowerCase().contains("birthday")) {
            AlertDialog alertDialog = ICAlertDialog.notify(
                    LocalizationManager.getString(R.string.reward_birthday_title),
                    LocalizationManager.getString(R.string.reward_birthday_message)
            );
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    validateOrderAndShowPaymentDialog();
                }
            });
        } else {
            final Runnable showPaymentDialog = new Runnable() {
                @Override
                public void run() {
                    // Sending to the kitchen at this point happens only when it is set to follow
                    // the charge button, and only after validation has passed.
                    if (DBSentToKitchen.getTimeToSendAction() == DBSentToKitchen.TimeToSendAction.AfterChargeButton) {
                        sendOrderToKitchen(order);
                    }
                    if (LocationHelper.isEnabled()) {
                        order.setLocationData(LocationHelper.getLastLocation());
                    }
                    showPaymentsDialog();
                }
            };

            // When the company protects standalone refunds, a manager pincode with the listed
            // permission is required. Only success continues, so a denied or cancelled pincode
            // shows no dialog.
            if (DBCompany.protectStandaloneRefund(order)) {
                PincodeDialog.runActionWithPermission(
                        DBEmployee.getCurrentUser(),
                        1094,
                        R.string.enter_managers_pincode_to_make_refund,
                        R.string.user_has_no_permissions_for_refund,
                        new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee employee) {
                                validateOrderAndRunIfValid(showPaymentDialog);
                            }
                        },
                        getFragmentManager()
                );
            } else {
                validateOrderAndRunIfValid(showPaymentDialog);
            }
        }
    }

    protected void showPaymentsDialog() {
        DBOrder order = getOrder();
        LogManager.log("Request to show payments dialog for order: %s", order);

        // The rain-check flag applies to one request only and is reset here. This happens before
        // the already-open check, so a duplicate request still uses up the flag.
        order.setIsRainCheckRefund(mRainCheckRefundRequested);
        mRainCheckRefundRequested = false;

        // The order is locked against changes before the early returns below. It stays locked even
        // when no dialog is shown.
        order.setChangesAllowed(false);

        if (getPaymentsDialog() != null) {
            LogManager.log("Payment dialog is already open: %s, ignoring...", getPaymentsDialog());
            return;
        }

        // Without an attached activity no dialog can be shown. The order keeps the lock set above.
        if (getActivity() == null) {
            return;
        }

        prepareShowingPaymentsDialog(order, this);
    }

    // endregion
}
