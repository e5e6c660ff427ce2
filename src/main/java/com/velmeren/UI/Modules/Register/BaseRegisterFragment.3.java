package com.velmeren.UI.Modules.Register;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Devices.LocationHelper;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Modules.Restaurant.SplitBill.SplitBillPopup;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRegisterFragment extends ModuleDetailFragment
        implements PaymentsFragmentDialog.EventListener,
        InventoryPopupFragment.EventListener,
        TipsPopupFragment.EventListener,
        WaitingTipsPopupFragment.EventListener {
    /**
     * Reset each time the charge button passes the customer display check.
     */
    protected boolean mRainCheckRefundRequested = false;

    /** The order being currently added to. */
    protected DBOrder mOrder;

    protected View mDetailContainer;
    protected InventoryPopupFragment mInventoryPopupFragment;

    private WaitingTipsPopupFragment mWaitingTipsPopup;

    private void saveUnfinishedOrder(DBOrder order, boolean updateTimeStamp) {
        // A null order, an order with no items, or an order from another company is never kept for
        // recovery; in that case any previously stored id is removed instead.
        if(order == null || order.getItems().isEmpty() || !order.isFromCurrentCompany()) {
            if(Settings.hasKey("UNFINISHED_ORDER_MID_KEY")) {
                LogManager.log("Unfinished order info is cleared.");
                Settings.removeKey("UNFINISHED_ORDER_MID_KEY");
            }

            return;
        }

        LogManager.log("Unfinished order saved as on-hold.");

        // The order is locked for local sync before it is marked on hold and saved, and its
        // mobileId is stored so startUnfinishedOrderRecovery can find it later.
        LocalSyncManager.getInstance().setOrderLock(order.mobileId, true, null);

        order.setOnHold(true, updateTimeStamp);
        order.saveWithRelations();

        Settings.putLong("UNFINISHED_ORDER_MID_KEY", order.mobileId);
    }

    protected void showSplitBill() {
        final DBOrder order = getOrder();
        // The order is saved as on hold before the split popup opens, so the popup works on a
        // persisted order.
        order.saveAsOnHoldAndNotify();

        final SplitBillPopup splitBillPopup = new SplitBillPopup();
        splitBillPopup.setOrder(order);
        splitBillPopup.setEventListener(new SplitBillPopup.EventListener() {
            @Override
            public void onBillSplit() {
                initWithNewOrder();

                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant && company.shouldLockOutAfterEverySale()) {
                    // For full-service restaurants that lock out after every sale, closing the
                    // popup locks the screen, but only if the order was actually split.
                    splitBillPopup.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!order.isSplit) {
                                return;
                            }

                            lockOut();
                        }
                    });
                }
            }

            @Override
            public void onAllBillsPaid() {
                // The dismiss listener is cleared first so that closing the popup after full
                // payment does not trigger lockOut before onOrderComplete runs.
                splitBillPopup.setDismissListener(null);
                splitBillPopup.dismiss();

                onOrderComplete(order);
            }
        });
        splitBillPopup.show(getFragmentManager(), SplitBillPopup.class.getName());
    }

    protected void showOrderItemsCountTitle() {
        RootActivity rootActivity = (RootActivity) getActivity();
        if (rootActivity == null) return;

        // The count uses absolute item quantities, so returned items also add to it; with no order
        // the title shows 0 items.
        int order_items = getOrder() == null ? 0 : getOrder().getItemsAbsCount();

        rootActivity.setModuleTitle(LocalizationManager.getQuantityString(com.velmeren.isskit.R.plurals.items_format, order_items, order_items));
    }

    protected void showDetailsAction() {
        final RootActivity rootActivity = (RootActivity)getActivity();

        View inventoryActionView = LayoutInflater.from(rootActivity).inflate(R.layout.view_module_action, null);
        ArrayList<View> actionsViews = new ArrayList<>();
        actionsViews.add(inventoryActionView);

        MaterialGlyphView iconView = (MaterialGlyphView) inventoryActionView.findViewById(R.id.actionView);
        iconView.setText(com.velmeren.isskit.R.string.ic_add);
        iconView.setTextColor(rootActivity.getResources().getColorStateList(com.velmeren.isskit.R.color.button_inverted_selector));

        TextView textView = (TextView) inventoryActionView.findViewById(R.id.text);
        textView.setText(R.string.add_items);

        inventoryActionView.setBackgroundColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_accent_color));
        inventoryActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup reference is kept so showDetailFragment can dismiss it later.
                mInventoryPopupFragment = InventoryPopupFragment.show(getChildFragmentManager(), getOrder(), BaseRegisterFragment.this);
            }
        });

        rootActivity.setModuleActionsViews(getModuleType(), actionsViews);
    }

    protected void showDetailFragment() {
        showOrderItemsCountTitle();
        mDetailContainer.setVisibility(View.VISIBLE);

        // Any open inventory popup is closed when the detail view is shown, and the back button is
        // wired to hide the detail view again.
        if (mInventoryPopupFragment != null) {
            mInventoryPopupFragment.dismiss();
            mInventoryPopupFragment = null;
        }

        RootActivity rootActivity = (RootActivity) getActivity();
        if (rootActivity == null) return;
        rootActivity.setUpBackButton(getModuleType(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailFragment();
            }
        });
    }

    protected void hideDetailFragment() {
        mDetailContainer.setVisibility(View.GONE);

        RootActivity rootActivity = (RootActivity)getActivity();
        rootActivity.setUpBackButton(getModuleType(), null);
        rootActivity.setModuleTitle(rootActivity.getCurrentModule().getTitle());
    }

    private void startUnfinishedOrderRecovery() {
        long unfinishedOrderMobileId = Settings.getLong("UNFINISHED_ORDER_MID_KEY", 0);
        if(unfinishedOrderMobileId == 0) {
            return;
        }

        LogManager.log("Unfinished order mobileId detected: %d", unfinishedOrderMobileId);
        saveUnfinishedOrder(null);

        DBOrder currentOrder = getOrder();
        if(currentOrder == null) {
            return;
        }

        // The pending key was cleared just above, so the recovery check runs at most once per
        // saved id.
        if(currentOrder.mobileId == unfinishedOrderMobileId) {
            // The current order is the unfinished one; start a new order if it has been deleted meanwhile.
            DBOrder recoveredOrder = SyncableEntity.findByMobileId(DBOrder.class, unfinishedOrderMobileId);
            if(recoveredOrder == null || recoveredOrder.isDeleted) {
                LogManager.log("Current order was deleted elsewhere, starting a new one: %s", currentOrder);
                initWithNewOrder();
            } else {
                LogManager.log("Unfinished order already resumed: %s", currentOrder);
            }

            return;
        }

        DBOrder unfinishedOrder = SyncableEntity.findByMobileId(DBOrder.class, unfinishedOrderMobileId);
        // An order is resumed only if it still exists, is not deleted, belongs to the current
        // company, is still on hold and is not complete. In every other case the saved id is
        // dropped without further action.
        if(unfinishedOrder != null && !unfinishedOrder.isDeleted && unfinishedOrder.isFromCurrentCompany()
                && unfinishedOrder.isOnHold() && !unfinishedOrder.isComplete()) {
            LogManager.log("Unfinished order resuming request: %s", unfinishedOrder);
            DeviceManager.recordAnalyticsEvent("order_recovered");

            // The module is activated by broadcast with the order's database id (getId), not its
            // mobileId.
            IntentBuilder
                    .activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("onHoldOrderModelId", unfinishedOrder.getId())
                    .broadcast();
        } else {
            LogManager.log("Unfinished order is not found or doesn't need to be resumed: %d", unfinishedOrderMobileId);
        }
    }


    protected void productToBuyReceived(DBProductService product) {}

    protected void selectedDiscountReceived(DBDiscount discount) {
        DBOrder order = getOrder();
        DBCompany currentCompany = DBCompany.currentCompany();

        if(order == null || currentCompany == null) {
            return;
        }

        List<DBDiscount> discounts = order.getAppliedDiscounts();
        // Applying a discount that is already present does nothing, and the cart is not refreshed.
        if(discounts.contains(discount)) {
            return;
        }

        if(!currentCompany.allowDiscountStacking) {
            // Without stacking, loyalty discounts are removed before the new discount is added, so
            // the two kinds are never applied together.
            discounts.removeAll(order.getAppliedLoyaltyDiscounts());
        }

        discounts.add(discount);
        order.applyDiscounts(discounts);

        invalidateShoppingCart();
    }

    protected void unSelectedDiscountReceived(DBDiscount discount) {
        DBOrder order = getOrder();
        DBCompany currentCompany = DBCompany.currentCompany();

        if(order == null || currentCompany == null) {
            return;
        }

        List<DBDiscount> discounts = order.getAppliedDiscounts();
        if(!discounts.contains(discount)) {
            return;
        }

        discounts.remove(discount);
        order.applyDiscounts(discounts);

        invalidateShoppingCart();
    }


    public void showCancelOrderConfirmationDialog() {
        ICAlertDialog.confirm(R.string.app_general_please_confirm,
                getOrder().isSaved() ?
                        R.string.confirm_order_save_and_close :
                        R.string.confirm_order_cancel,
                R.string.app_general_confirm, R.string.app_general_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOrderCancelRequested();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    protected void onOrderCancelRequested() {
        DBOrder order = getOrder();
        // A saved order is only closed and remains stored, so no PIN is needed. An unsaved order
        // is discarded and requires the cancel permission.
        if(order.isSaved()) {
            cancelOrder();
        } else {
            // 373: permission code for cancelling an order
            PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 373,
                    R.string.enter_pin_code_for_cancel_order, R.string.user_has_no_permissions_to_cancel_order,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee data) {
                            cancelOrder();
                        }
                    },
                    getFragmentManager());
        }
    }

    protected void cancelOrder() {
        DBOrder order = getOrder();

        // Orders with membership refund items are kept on hold as unfinished before the rest of
        // the cancel steps run.
        if(order.anyMembershipRefundItems()) {
            // Orders with membership refund items are kept as on-hold.
            saveUnfinishedOrder(order);
        }

        if (order.isSaved()) {
            LogManager.log("Order was saved and closed");

            int orderDetailsMsgId;
            if(DBCompany.getCurrentBusinessType().isRestaurant()) {
                orderDetailsMsgId = R.string.app_name_orders;
            } else {
                orderDetailsMsgId = R.string.tickets;
            }

            int msgId;

            // The warning text depends on whether the order is shared through local sync, or
            // through a kitchen display that is not live streaming.
            boolean isSharingEnabled =
                    LocalSyncManager.isActive() ||
                    (DBKitchenDisplay.isActive() && !DBKitchenDisplay.isLiveStreamingEnabled());

            if (isSharingEnabled) {
                msgId = R.string.save_and_close_order_warning_sharing_enabled;
            } else {
                msgId = R.string.save_and_close_order_warning;
            }

            ICAlertDialog.toastError(LocalizationManager.getString(msgId, LocalizationManager.getString(orderDetailsMsgId)));
        } else {
            LogManager.log("Order was cancelled and will not be saved");
        }

        // A disabled order is deleted along with its relations; any other order stays stored and
        // only the unfinished-order marker is cleared.
        if (order.isDisabled()) {
            order.deleteWithRelations();
        } else {
            clearUnfinishedOrder();
        }

        initWithNewOrder();
    }

    protected void initWithNewOrder() {
        SumUpManager.setLastSelectedDiscountName(null);
        initWithOrder(createEmptyOrder());
        LocationHelper.showLocationAccessAlertIfNeeded();
    }

    /**
     * Show a Cash register (Drawer) Dialog to the user if needed.
     *
     * @return true if the register dialog was shown to the user, false otherwise
     */
    protected boolean showCashRegisterDialogIfNeeded(final Runnable successAction) {
        if (DBCashRegister.getCurrentState() == DBCashRegister.State.Disabled) {
            return false;
        }

        final DBCashRegister.State currentRegisterState = DBCashRegister.getCurrentState();

        // Expired is checked before Closed, so an expired register is always closed first and
        // never offered for opening in the same call.
        final boolean mustCloseRegister = DBCashRegister.getCurrentState() == DBCashRegister.State.Expired;
        final boolean mustOpenRegister = !mustCloseRegister && currentRegisterState == DBCashRegister.State.Closed;

        if (mustCloseRegister) {
            showCashRegisterDialogWithAccess(DrawerDialog.DrawerType.Close, successAction);
            return true;
        }

        if (mustOpenRegister) {
            showCashRegisterDialogWithAccess(DrawerDialog.DrawerType.Open, successAction);
            return true;
        }

        // Any other state needs no drawer dialog, and the caller is expected to run its action
        // itself.
        return false;
    }

    // Try to show a Cash Register drawer state control dialog after access permission check
    protected void showCashRegisterDialogWithAccess(final DrawerDialog.DrawerType type, final Runnable successAction) {
        // 1065 / 1066: permission codes for opening / closing the drawer
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                type == DrawerDialog.DrawerType.Open ? 1065 : 1066,
                R.string.enter_managers_pincode_to_drawer,
                R.string.user_has_no_permissions_to_drawer,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee data) {
                        showDrawerDialogWithProtection(type, successAction);
                    }
                },
                getFragmentManager());
    }

    // Try to show a Cash Register drawer state control dialog after drawer protection check
    private void showDrawerDialogWithProtection(DrawerDialog.DrawerType type, final Runnable successAction) {
        boolean isDrawerProtected = DBCompany.protectDrawerWithPinCode();

        if (!isDrawerProtected) {
            showDrawerDialog(type, successAction);
            return;
        }

        PincodeDialog.authorizeAsEmployee(
                DBEmployee.getCurrentUser(),
                R.string.please_authorize_for_drawer_operation,
                () -> showDrawerDialog(type, successAction));
    }

    private void showDrawerDialog(DrawerDialog.DrawerType type, final Runnable successAction) {
        showDrawerDialog(type, successAction, true);
    }

    private void showDrawerDialog(final DrawerDialog.DrawerType type, final Runnable successAction, boolean isTipAdjustCheckNeeded) {
        if (isTipAdjustCheckNeeded && type == DrawerDialog.DrawerType.Close) {
            checkTipAdjustment(new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    // Passing false makes the tip adjustment check run only once per close.
                    showDrawerDialog(type, successAction, false);
                }
            });
            return;
        }

        // The physical drawer is opened before the dialog is shown. If there is no default
        // printer, an error toast appears but the dialog is still shown.
        openCashDrawerOfDefaultPrinter();

        DrawerDialog dialog = new DrawerDialog();
        dialog.setType(type);
        dialog.setSuccessAction(successAction);
        dialog.show(getFragmentManager(), type.toString());
    }

    protected void openCashDrawerOfDefaultPrinter() {
        Printer defaultPrinter = DeviceManager.getDefaultPrinter();
        if (defaultPrinter == null) {
            ICAlertDialog.toastError(R.string.no_default_printer);
            // The printer list is refreshed so that a printer connected later can be found on the
            // next attempt.
            DeviceManager.refreshPrinters();
            return;
        }
        defaultPrinter.openCashDrawer();
    }

    protected boolean validateClockInForSaleRequirement() {
        DBTimeClockSettings settings = DBTimeClockSettings.currentTimeClockSettings();
        // Clock-in is enforced only when the time clock settings require it for sales.
        if(settings != null && settings.requireClockInForSale) {
            final DBEmployee currentUser = DBEmployee.getCurrentUser();
            if(currentUser == null) {
                ICAlertDialog.error(R.string.no_current_user);
                return false;
            }

            // Employees who cannot clock in are allowed to sell. For the others, the prompt blocks
            // the sale whichever button is chosen, and the clock-in button only switches to the
            // time clock module with this employee selected.
            if(currentUser.canClockIn && !currentUser.isClockedIn()) {
                CustomDialogBuilder builder = new CustomDialogBuilder(getActivity())
                        .setTitle(R.string.clock_in_is_required)
                        .setMessage(R.string.clock_in_to_make_sales)
                        .setPositiveButton(R.string.clock_in, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivateModuleIntentBuilder intentBuilder = IntentBuilder
                                            .activateModule(Module.getTypeForCompany(Module.Type.TIME_CLOCK));
                                    intentBuilder.putUserInfo("EMPLOYEE_TO_SELECT_KEY", currentUser);
                                    intentBuilder.broadcast();
                                }
                            }
                        })
                        .setNegativeButton(R.string.app_general_dismiss, null);
                builder.show();
                return false;
            }
        }

        return true;
    }

    ////////////////////////////////////////////
    // Customer Display control

    enum CustomerDisplayActivityStatus { None, DataEntering, DataLoading }

    /**
     * Check for unfinished Customer Display user activity
     * @return true if this check has displayed the dialog for the customer activity, false otherwise
     */
    private boolean checkCustomerDisplayActivity() {
        CustomerDisplayActivityStatus cdActivity = getCustomerDisplayActivityStatus();
        if(cdActivity == CustomerDisplayActivityStatus.None) {
            return false;
        }

        LogManager.log("CD user activity is in progress, asking the Cashier for the confirmation to proceed to payments...");

        int message = R.string.customer_entering_data_on_cd;
        if(cdActivity == CustomerDisplayActivityStatus.DataLoading) {
            message = R.string.customer_reward_loading_on_cd;
        }

        ICAlertDialog.confirm(
                R.string.app_general_warning,
                message,
                R.string.wait, R.string.ignore_and_proceed_to_payment,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The status is set to None before re-entering onChargeButtonPressed, so
                        // the activity check passes the second time instead of showing this dialog
                        // again. "Wait" has no listener and leaves everything as it was.
                        setCustomerDisplayActivityStatus(CustomerDisplayActivityStatus.None);
                        onChargeButtonPressed();
                    }
                }
        );

        return true;
    }

    protected boolean validatePendingDataLoading(final Runnable successAction) {
        final BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
        // Returns false while the dialog is shown. Choosing proceed cancels the pending requests
        // and then validates the order again before running successAction.
        if(shoppingCartFragment.hasPendingDataLoadingRequests()) {
            final DialogInterface.OnClickListener proceedCallback = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shoppingCartFragment.cancelAllPendingDataLoadingRequests(getOrder());
                    validateOrderAndRunIfValid(successAction);
                }
            };

            ICAlertDialog.confirm(
                    R.string.customer_data_processing_in_progress,
                    R.string.customer_data_processing_skip_confirm,
                    R.string.wait, R.string.proceed,
                    null,
                    proceedCallback
            );
            return false;
        }

        return true;
    }

    public void onChargeButtonPressed() {
        LogManager.log("Charge button pressed.");

        // The steps run in a fixed order: customer display activity, then tips, then cash register
        // state, then order validation and payments. Each earlier step that shows a dialog ends
        // this call.
        if(checkCustomerDisplayActivity()) {
            return;
        }

        // The rain check flag is reset only after the customer display check passes. When that
        // check shows its dialog, the flag is left as it was until the cashier proceeds and this
        // method runs again.
        mRainCheckRefundRequested = false;

        if (promptForTipsIfNeeded()) {
            return;
        }

        final Runnable afterCashRegisterTask = this::validateOrderAndShowPaymentDialog;

        // When a drawer dialog is shown, the task is handed to it as its success action instead of
        // being run here, so payments open only after the drawer is opened or closed.
        if (showCashRegisterDialogIfNeeded(afterCashRegisterTask)) {
            return;
        }

        afterCashRegisterTask.run();
    }

    protected boolean promptForTipsIfNeeded() {
        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
        boolean tipsEnabled = tipSettings.tipsEnabled;
        boolean tipsAdded = mOrder.tips > 0 || !mOrder.getPaymentsWithTips().isEmpty();
        boolean orderBalanceIsZero = mOrder.getTotalToPay() == 0;
        boolean orderIsNotTippable = mOrder.getTipEligibleSubTotal() == 0;
        boolean orderAttachedToOrderRequest = DBOrderRequest.hasRelatedOrderRequest(mOrder);

        // Tips are offered only when all five hold: tips enabled, no tip on the order or its
        // payments yet, getTotalToPay() exactly 0, a non-zero tip-eligible subtotal, and no linked
        // order request. The comparisons are exact double equality, so a remaining balance of
        // 0.001 counts as non-zero.
        if (tipsEnabled && !tipsAdded && orderBalanceIsZero && !orderIsNotTippable && !orderAttachedToOrderRequest) {
            double tippableSubTotal = mOrder.getTipEligibleSubTotal();
            // The tip base is the tip-eligible subtotal, not the order total; for a tip-eligible
            // subtotal of 40.00 this builds TipsInfo(40.0, 0).
            TipsInfo tipsInfo = new TipsInfo(tippableSubTotal, 0);

            if (DBCustomerDisplay.canPromptForTips()) {
                getCustomerDisplay().setTipsInfo(tipsInfo);
                getCustomerDisplay().pushState(CustomerDisplayServer.State.TIPS);

                mWaitingTipsPopup = WaitingTipsPopupFragment.show(getFragmentManager(), null, this);
                // The reference is cleared on dismiss, so mWaitingTipsPopup is non-null only while
                // the waiting popup is on screen.
                mWaitingTipsPopup.setDismissListener(dialogInterface -> mWaitingTipsPopup = null);
            } else {
                TipsPopupFragment.show(getFragmentManager(), tipsInfo, this);
            }

            // Returning true stops the charge flow in onChargeButtonPressed, so the cash register
            // check and payment dialog are not reached from this call.
            return true;
        }

        return false;
    }
}
