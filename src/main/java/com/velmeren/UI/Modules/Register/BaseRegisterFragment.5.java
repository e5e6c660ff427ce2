package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.Helpers.Extensions.ViewsKt;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary.DrawerCloseSummaryPopup;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.AgeVerificationPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.ShiftReport.ShiftReportPopup;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Shared register behaviour for refunds, resuming held orders, switching the current order and
 * report printing. Subclasses supply the shopping cart, the payments dialog and order selection.
 */
public abstract class BaseRegisterFragment extends ModuleDetailFragment
    implements PaymentsFragmentDialog.EventListener,
               InventoryPopupFragment.EventListener,
               TipsPopupFragment.EventListener,
               WaitingTipsPopupFragment.EventListener {

    protected DBOrder mOrder;

    /**
     * None is set each time a new order is loaded into the register.
     */
    enum CustomerDisplayActivityStatus { None, DataEntering, DataLoading }

    protected void refundOrderIfPermissible(final DBOrder order,
                                            final List<DBOrderItem> orderItemsForRefund,
                                            final List<DBTip> orderTipsForRefund,
                                            final List<DBOrder> depositOrdersForRefund,
                                            final boolean includeOrderFixedTax,
                                            final boolean includeServiceFee) {
        PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                5,
                R.string.enter_managers_pincode_to_make_refund,
                R.string.user_has_no_permissions_for_refund,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(final DBEmployee approvedBy) {
                        // The refund lock key is built from the original order's mobileId with
                        // operation 1. initWithOrder rebuilds the same key from the returned order
                        // to release it, so both sides must use the same operation value.
                        final Long orderRefundOperationId = DBEntityLock.mobileIdForOperation(order.mobileId, 1);
                        // The refund is built only after the lock is granted. If locking fails,
                        // the user sees a toast and no refund order is created.
                        LocalSyncManager.getInstance().setOrderLock(orderRefundOperationId, true, new Callback() {
                            @Override
                            public void onSuccess(Object data) {
                                refundOrder(order,
                                            orderItemsForRefund,
                                            orderTipsForRefund,
                                            depositOrdersForRefund,
                                            includeOrderFixedTax,
                                            includeServiceFee);
                            }

                            @Override
                            public void onError(Exception error) {
                                ICAlertDialog.toastError(error.getMessage());
                            }
                        });
                    }
                },
                getFragmentManager()
        );
    }

    protected void showValidationError(int stringRes) {
        ICAlertDialog.error(LocaleHelper.ERROR, LocalizationManager.getString(stringRes));
    }

    protected void showValidationError(DBOrder.OrderInvalidException exception) {
        selectOrderItemWithError(exception);
        ICAlertDialog.error(exception.getAlertTitle(), exception.getMessage());
    }

    /**
     * Does nothing unless the exception carries a DBOrderItem as its user data.
     */
    protected void selectOrderItemWithError(DBOrder.OrderInvalidException exception) {
        final Object userData = exception.getUserData();
        if (!(userData instanceof DBOrderItem)) { return; }

        DBOrderItem failedItem = (DBOrderItem)userData;
        // The flag is set before the cart is invalidated, so the redraw already shows it.
        failedItem.actionsRequired = exception.getType().isActionRequired();

        invalidateShoppingCart();
        onOrderItemSelected(failedItem);
    }

    /**
     * Builds the refund order, warns about any items left out of it, and then either opens
     * payments (LevelUp) or loads the refund into the register.
     */
    protected void refundOrder(DBOrder order,
                               List<DBOrderItem> orderItemsForRefund,
                               List<DBTip> orderTipsForRefund,
                               List<DBOrder> depositOrdersForRefund,
                               boolean includeOrderFixedTax,
                               boolean includeServiceFee) {
        final DBOrder returnOrder = order.createRefundOrder(orderItemsForRefund,
                                                            orderTipsForRefund,
                                                            depositOrdersForRefund,
                                                            includeOrderFixedTax,
                                                            includeServiceFee);
        
        boolean isEveryItemRefundable = true;
        StringBuilder declinedItemNames = new StringBuilder();

        for (final DBOrderItem item : order.getItems()) {
            // An original item counts as refunded only if some return item points back to it
            // through getReturnItem. Original items with no such match are added to the warning
            // list.
            DBOrderItem returnItem = ListHelper.firstOrDefault(returnOrder.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem returnItem) {
                    return Objects.equals(returnItem.getReturnItem(), item);
                }
            });

            if (returnItem == null) {
                isEveryItemRefundable = false;
                declinedItemNames.append(String.format("- %s\n", item.name));
            }
        }

        // When the caller passes an explicit item list, the warning is always suppressed. It can
        // appear only when orderItemsForRefund is null.
        if (orderItemsForRefund != null){
            isEveryItemRefundable = true;
        }

        if (!isEveryItemRefundable){
            final String warningMessage = String.format("%s:\n\n%s", LocalizationManager.getString(R.string.these_items_were_not_included_to_refund), declinedItemNames);
            ICAlertDialog.warning(warningMessage);
        }

        // A refund with a LevelUp transaction goes straight to payments instead of being loaded
        // into the register.
        if (returnOrder.isLevelUpTransactionAttached()) {
            // Only one payments dialog may be open at a time. If one already is, this refund order
            // is dropped without being shown.
            if (getPaymentsDialog() != null) {
                LogManager.log("Payment dialog is already open: %s, ignoring...", getPaymentsDialog());
                return;
            }

            prepareShowingPaymentsDialog(returnOrder, new PaymentsFragmentDialog.EventListener() {
                @Override
                public void onPaymentsPreparingComplete(PaymentsFragmentDialog dialog, DBPayment.ChangeInfo changeInfo) {
                    showOrderFinalizePage(dialog, changeInfo);
                }

                @Override
                public void onOrderComplete(DBOrder order) {
                    BaseRegisterFragment.this.onOrderComplete(order);
                }

                @Override
                public void onPaymentsCancelled() {
                    // Clearing the reference on cancel lets the next refund or charge open the
                    // dialog again.
                    BaseRegisterFragment.this.setPaymentsDialog(null);
                }
            });
        } else {
            initWithOrder(returnOrder);
        }
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * The order must not be null. Its temporaryOrderId is stored as CURRENT_TRANSACTION_ID, and
     * its mobileId is sent to the customer display.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        Settings.putString("CURRENT_TRANSACTION_ID", order.temporaryOrderId);
        CustomerDisplayServer.getInstance().setCurrentOrderMobileId(String.valueOf(order.mobileId));
    }

    /**
     * Extras arrive untyped. A missing or non-Long id, or an id of 0, means there is nothing to
     * resume. A null payment flag means false.
     */
    private void processOnHoldOrderResume(Object info, Object showPaymentDialog, Object bookingInfo) {
        if (!(info instanceof Long)) { return; }
        Long orderModelId = (Long)info;
        Boolean proceedToTakePayment = showPaymentDialog != null ? (Boolean)showPaymentDialog : false;

        if (orderModelId == 0L) {
            return;
        }

        final DBOrder order = SyncableEntity.load(DBOrder.class, orderModelId);
        if (order == null) { return; }

        // The booking id is forwarded only when it is a Long.
        Long l = bookingInfo instanceof Long ? (Long)bookingInfo : null;
        resumeOrder(order, proceedToTakePayment, l);
    }

    private void resumeOrder(final DBOrder order) {
        resumeOrder(order, false, null);
    }

    private void resumeOrder(final DBOrder order, final boolean proceedToTakePayment, final Long bookingModelId) {
        LogManager.log("Order resume requested: %s", order.getDebugDescription());

        // The order is resumed and loaded only after its lock is granted. On failure the current
        // register order stays unchanged.
        LocalSyncManager.getInstance().setOrderLock(order.mobileId, true, new Callback() {
            @Override
            public void onSuccess(Object data) {
                order.resume();
                order.assignSalesPerson(DBEmployee.getCurrentUser(), true);

                initWithOrder(order);
                // Taking payment wins over opening the booking, so at most one of the two happens.
                if (proceedToTakePayment) {
                    onChargeButtonPressed();
                } else if (bookingModelId != null) {
                    Intent intent = new Intent("BOOKING_FOR_EDIT");
                    intent.putExtra("BOOKING_EXTRA", bookingModelId);
                    BroadcastManager.sendBroadcast(intent);
                }
            }

            @Override
            public void onError(Exception error) {
                ICAlertDialog.toastError(error.getMessage());
            }
        });
    }

    /**
     * Replaces the register's order. The previous order is saved and its locks are released before
     * the new one is installed.
     */
    protected void initWithOrder(DBOrder order) {
        LogManager.lineSeparator();
        LogManager.log("Register inited with new order: %s", order);

        // A deleted order is rejected before any state changes, so the current order stays in the
        // register.
        if (order.isDeleted) {
            LogManager.log("Attempt to resume deleted order, ignoring...");
            ICAlertDialog.toastError(R.string.order_deleted_error);
            return;
        }

        // This runs before the same-order check, so the customer display is reset even when the
        // request is then ignored.
        CustomerDisplayServer.getInstance().popToRootState(order);

        DBOrder currentOrder = getOrder();
        if (currentOrder != null) {
            // Orders are compared by mobileId, not by instance. Resuming the order already on
            // screen is refused.
            boolean isInitedWithTheSameOrder = order.mobileId.equals(currentOrder.mobileId);
            if (isInitedWithTheSameOrder) {
                LogManager.log("Same order is already in Register, ignoring...");
                ICAlertDialog.toastError(R.string.order_already_resumed_error);
                return;
            }

            // Virtual payments are removed before the order is saved, so they are never persisted
            // with it.
            currentOrder.removeVirtualPaymentsIfNeeded();

            if (currentOrder.isSaved()) {
                // Reload from the db, since the cached copy may not reflect a deletion made elsewhere
                DBOrder reloadedCurrentOrder = SyncableEntity.findByMobileId(DBOrder.class, currentOrder.mobileId);

                currentOrder.removeFromCacheWithRelations();

                // Skip resaving an order that has been deleted elsewhere
                if (reloadedCurrentOrder != null && reloadedCurrentOrder.isDeleted) {
                    LogManager.log("Previous current order was deleted elsewhere, skipping resave: %s", currentOrder);
                } else {
                    // Totals are recomputed only for orders that are not finalized. A finalized
                    // order keeps its stored totals.
                    if (!currentOrder.isFinalized()) {
                        currentOrder.prepareTotals();
                    }
                    // The outgoing order is frozen before saving, so it is stored as no longer
                    // editable.
                    currentOrder.setChangesAllowed(false);
                    currentOrder.saveWithRelations();
                }
            }

            // The pay-later original is broadcast only when this order was finalized. Its lock is
            // released in either case.
            DBOrder payLaterOrder = currentOrder.getOriginalPayLaterOrder();
            if (payLaterOrder != null) {
                if (currentOrder.isFinalized()) {
                    LocalSyncManager.getInstance().broadcastEntity(payLaterOrder);
                }

                if (payLaterOrder.isLocked()) {
                    LocalSyncManager.getInstance().setOrderLock(payLaterOrder.mobileId, false, new Callback() {
                        @Override
                        public void onError(Exception e) {
                            final String message = e != null ? e.getMessage() : "No details";
                            ICAlertDialog.toastError(LocalizationManager.getString(R.string.failed_to_unlock_order, message));
                        }
                    });
                }
            }

            // The current order is broadcast right after the unlock request is sent, so other
            // devices receive the updated order.
            if (currentOrder.isLocked()) {
                LocalSyncManager.getInstance().setOrderLock(currentOrder.mobileId, false, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        final String message = e != null ? e.getMessage() : "No details";
                        ICAlertDialog.toastError(LocalizationManager.getString(R.string.failed_to_unlock_order, message));
                    }
                });
                LocalSyncManager.getInstance().broadcastEntity(currentOrder);
            }

            DBOrder currentReturnedOrder = currentOrder.getReturnedOrder();
            if (currentReturnedOrder != null) {
                if (currentOrder.isFinalized()) {
                    LocalSyncManager.getInstance().broadcastEntity(currentReturnedOrder);
                }

                DBOrder newReturnedOrder = order.getReturnedOrder();
                // The refund lock is kept when the incoming order returns the same order.
                // Otherwise it is released, using the same key that refundOrderIfPermissible
                // locked.
                if (newReturnedOrder == null || !Objects.equals(newReturnedOrder.mobileId, currentReturnedOrder.mobileId)) {
                    Long orderRefundOperationId = DBEntityLock.mobileIdForOperation(currentReturnedOrder.mobileId, 1);
                    LocalSyncManager.getInstance().setOrderLock(orderRefundOperationId, false, null);
                }
            }
        }

        // The incoming order is detached from the cache so the register works on this instance.
        if (order.isSaved()) {
            order.removeFromCacheWithRelations();
        }

        // Orders with EBT payments and LevelUp returns are loaded read-only.
        boolean changesAllowed = !order.hasEbtPayments() && !order.isLevelUpReturn();
        order.setChangesAllowed(changesAllowed);
        // An order counts as started as soon as it has at least one item.
        order.setOrderStarted(!order.getItems().isEmpty());

        setCustomerDisplayActivityStatus(CustomerDisplayActivityStatus.None);

        LogManager.performanceLog("BRF.initWithOrder before setOrder()");
        setOrder(order);
        LogManager.performanceLog("BRF.initWithOrder after setOrder()");

        // Cached rewards data belongs to the previous order, so it is cleared on every switch.
        AstroRewardsSyncManager.clearCache();

        LogManager.performanceLog("BRF.initWithOrder before loadOrderRelatedInfo()");
        getShoppingCartFragment().loadOrderRelatedInfo(order);
        LogManager.performanceLog("BRF.initWithOrder after loadOrderRelatedInfo()");

        resetSumupDeviceIfNeeded();

        LogManager.performanceLog("BRF.initWithOrder END (after resetSumupDeviceIfNeeded)");
    }

    /**
     * Applies only when SumUp is the payment provider. A device that is not Idle is reset, then
     * started and asked for its state. Results from these callbacks are ignored.
     */
    private void resetSumupDeviceIfNeeded() {
        if (!SumUpManager.isPaymentProvider()) { return; }
        if (SumUpManager.getDeviceState() != SumUpManager.DeviceState.Idle) {
            SumUpManager.reset(new Callback<>());
        }
        SumUpManager.start(getActivity().getApplicationContext());
        SumUpManager.runAction(SumUpManager.ActionRequest.GetState, new Callback<>());
    }

    public void onOrderItemApplySalesPersonToAllItems(DBEmployee salesperson, boolean applyToAllItems) {
        DBEmployee currentSalesperson = getOrder().getSalesperson();
        // The comparison is by instance. When not applying to all items, the salesperson is set
        // only if none is assigned or the same instance is passed again.
        if (currentSalesperson != null && currentSalesperson != salesperson && !applyToAllItems) {
            return;
        }

        getOrder().setSalesperson(salesperson, applyToAllItems);
    }

    public void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory taxCategory, boolean applyToAllItems) {
        // With fewer than two items and applyToAllItems false, nothing is assigned.
        if (getOrder().getItems().size() < 2 && !applyToAllItems) { return; }
        getOrder().assignTaxCategoryToItems(taxCategory, applyToAllItems);
    }

    /**
     * The existing reference is offered first, and the next default order number is used
     * otherwise. The callback runs only after the user confirms.
     */
    protected void showOrderReferencePrompt(Runnable callback) {
        final DBOrder order = getOrder();
        String defaultValue;

        if (order.getOrderReference() != null) {
            defaultValue = order.getOrderReference();
        } else {
            defaultValue = DBOrder.getNextDefaultOrderNumber();
        }

        DBCompany company = DBCompany.currentCompany();
        // Without a current company the prompt falls back to digits only.
        boolean digitsOnly = company == null || company.isOrderReferencePromptDigitsOnly();

        int inputType = digitsOnly ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;

        AlertDialog prompt = ICAlertDialog.prompt(LocalizationManager.getString(R.string.register_table_number_prompt),
                defaultValue,
                inputType,
                (input, buttonNo) -> {
                    order.setOrderReference(input);
                    if (callback != null) {
                        callback.run();
                    }
                });
        // The prompt may be null, in which case the keyboard is not shown.
        if (prompt != null) {
            ViewsKt.focusAndShowKeyboard(prompt.getCurrentFocus());
        }

    }

    protected void reprintZReportIfPermissible() {
        PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                351,
                R.string.enter_managers_pincode_to_reprint_z_report,
                R.string.user_has_no_permissions_to_reprint_z_report,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(final DBEmployee approvedBy) {
                        reprintZReport();
                    }
                },
                getFragmentManager()
        );
    }

    protected void reprintZReport() {
        FragmentManager fragmentManager = getChildFragmentManager();
        DateFilterPopup dateFilterPopup = new DateFilterPopup();
        dateFilterPopup.setDateFilterTypes(DateFilterFragment.DateFilterType.getPresentDateFilterTypes());
        dateFilterPopup.setListener(this::showZReportDrawerSelection);
        dateFilterPopup.setShowDoneButton(true);
        dateFilterPopup.show(fragmentManager, dateFilterPopup.getClass().getSimpleName());
    }

    private void showZReportDrawerSelection(DateFilterFragment.DateFilter dateFilter) {
        Pair<Date, Date> dateRange = dateFilter.getDateRange();
        Date startDate = dateRange.first;
        Date endDate = dateRange.second;
        // Lists closed, non-deleted drawers of this device whose close time falls within the
        // range, both ends inclusive. Dates are compared as epoch milliseconds, and results are
        // ordered newest first.
        List<DBCashRegister> closedDrawers = new Select().from(DBCashRegister.class)
                .where("isDeleted = 0 AND closeDateTime IS NOT NULL")
                .and("deviceId = ?", ICDevice.getDeviceId())
                .and("closeDateTime >= ? AND closeDateTime <= ?", startDate.getTime(), endDate.getTime())
                .orderBy("closeDateTime DESC")
                .execute();
        if (closedDrawers.isEmpty()) {
            ICAlertDialog.toastError(R.string.error_no_closed_cash_registers_found);
            return;
        }

        // A single match is printed without asking the user to pick.
        if (closedDrawers.size() == 1) {
            reprintZReportForDrawer(closedDrawers.get(0));
            return;
        }

        ArrayList<String> drawerList = new ArrayList<>();
        for (DBCashRegister closedDrawer : closedDrawers) {
            final DBEmployee employeeOpened = closedDrawer.getEmployee();
            final DBEmployee employeeClosed = closedDrawer.getCloseEmployee();
            DBEmployee employeeToDisplay;
            // The employee who closed the drawer is preferred. The opener is shown only when no
            // closer is recorded.
            if (employeeClosed != null) {
                employeeToDisplay = employeeClosed;
            } else {
                employeeToDisplay = employeeOpened;
            }
            String drawerDescription = String.format("Closed on %s (%s)",
                    closedDrawer.getFormattedCloseDate(),
                    employeeToDisplay != null ? employeeToDisplay : LocalizationManager.getString(R.string.employee_unknown));
            drawerList.add(drawerDescription);
        }
        // convert list to string array
        String[] drawerListArray = new String[drawerList.size()];
        drawerList.toArray(drawerListArray);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select drawer:");
        builder.setItems(drawerListArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes closedDrawers directly, because drawerListArray was built in the
                // same order.
                reprintZReportForDrawer(closedDrawers.get(which));
            }
        });
        AlertDialog menuDialog = builder.create();
        menuDialog.show();
    }

    private void reprintZReportForDrawer(DBCashRegister lastClosedDrawer) {
        LogManager.log("Drawer Close > Z Report printing");
        DrawerCloseSummaryPopup.showPrintableReport(lastClosedDrawer, getChildFragmentManager(), true, null);
        LogManager.log("Drawer Close > Z Report printed");
    }

    protected void showShiftReport(DBEmployee employee) {
        ShiftReportPopup.showPrintableReport(employee, getChildFragmentManager());
    }

    protected void showXReportIfPermissible() {
        PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                352,
                R.string.enter_managers_pincode_to_view_x_report,
                R.string.user_has_no_permissions_to_view_x_report,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(final DBEmployee approvedBy) {
                        showXReport();
                    }
                },
                getFragmentManager()
        );
    }

    public void showXReport() {
        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();

        if (cashRegister == null) {
            ICAlertDialog.toastError(R.string.cash_register_not_found_error);
        } else {
            // A clone of the active register is passed to the popup instead of the active
            // instance.
            DrawerCloseSummaryPopup.showPrintableReport(cashRegister.clone(), getFragmentManager(), false, null);
        }
    }

    protected void showAgeVerificationDialog() {
        final DBOrder order = getOrder();
        if (order == null) { return; }

        // On success the verification result is stored on the order. Errors and dismissals only
        // log and leave the order unchanged.
        AgeVerificationPopupFragment.show(getChildFragmentManager(), order.getMaxAgeRestriction(), new Callback<DBOrder.AgeVerificationInfo>() {
            @Override
            public void onSuccess(DBOrder.AgeVerificationInfo ageVerificationInfo) {
                order.getCustomAttributes().ageVerificationInfo = ageVerificationInfo;
            }

            @Override
            public void onError(Exception error) {
                if (error != null) {
                    LogManager.log(error.getMessage());
                }
            }
        });
    }

    /**
     * Returns true when a verification popup was shown. The callback runs only after verification
     * succeeds, so it never runs on dismissal or when false is returned.
     */
    protected boolean checkAgeRestrictionForProduct(DBProductService productService, final Callback<Void> callback) {
        final DBOrder order = getOrder();
        if (order == null) { return false; }

        int ageRestriction = productService.getAgeRestriction();
        if (order.isAgeVerificationRequired(ageRestriction)) {
            AgeVerificationPopupFragment.show(getChildFragmentManager(), ageRestriction, new Callback<DBOrder.AgeVerificationInfo>() {
                @Override
                public void onSuccess(DBOrder.AgeVerificationInfo ageVerificationInfo) {
                    order.getCustomAttributes().ageVerificationInfo = ageVerificationInfo;
                    callback.onSuccess(null);
                }

                @Override
                public void onError(Exception error) {
                    if (error != null) {
                        LogManager.log(error.getMessage());
                    }
                }
            });

            return true;
        }

        return false;
    }
}
