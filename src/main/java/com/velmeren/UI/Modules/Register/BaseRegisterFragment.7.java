package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.GetAvalaraTaxTask;
import com.velmeren.Syncronization.Specific.Promotions.ValidatePromotionTask;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry.DrawerEntryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class BaseRegisterFragment extends ModuleDetailFragment implements PaymentsFragmentDialog.EventListener, InventoryPopupFragment.EventListener, TipsPopupFragment.EventListener, WaitingTipsPopupFragment.EventListener {
    private AlertDialog mOptionsDialog;

    private WebTask mBonusAmountTask = null;
    private ValidatePromotionTask mValidatePromotionTask = null;
    private GetAvalaraTaxTask mGetAvalaraTaxTask = null;

    protected void restoreDisplayOrder(List<SubpageType> allSubpageTypes) {
        // Alphabetical order by toString() is the default order. It also breaks ties among the
        // saved positions applied below.
        Collections.sort(allSubpageTypes, (o1, o2) -> o1.toString().compareToIgnoreCase(o2.toString()));

        for (int i = 0; i < allSubpageTypes.size(); i++) {
            allSubpageTypes.get(i).displayOrder = i;
        }

        // With no saved order, the alphabetical order is final.
        if (!Settings.hasKey("SUBPAGE_TYPE_DISPLAY_ORDERS_KEY")) {
            return;
        }

        String encodedString = Settings.getString("SUBPAGE_TYPE_DISPLAY_ORDERS_KEY");
        if (encodedString == null) {
            return;
        }

        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {}.getType();
        List<String> savedOrderIds = gson.fromJson(encodedString, type);

        // Give each saved SubpageType its saved position
        for (int i = 0; i < savedOrderIds.size(); i++) {
            String savedSubpageId = savedOrderIds.get(i);

            for (SubpageType subPageType : allSubpageTypes) {
                // Saved entries are matched by name(), the form saveOrderToPreferences writes. A
                // saved name with no matching constant is skipped, and renaming a constant drops
                // its saved position.
                if (!Objects.equals(subPageType.name(), savedSubpageId)) {
                    continue;
                }

                // displayOrder is a field on the shared enum constant, so this order is visible
                // wherever SubpageType is used.
                subPageType.displayOrder = i;
                break;
            }
        }

        // The sort is stable, so types with the same displayOrder keep the alphabetical order set
        // above. A type missing from the saved list keeps its alphabetical index and can tie with
        // a saved position. For example, with A, B, C and a saved list of ["C"], both A and C get
        // 0, and the result is A, C, B.
        Collections.sort(allSubpageTypes, (o1, o2) -> Integer.compare(o1.displayOrder, o2.displayOrder));
    }

    private void saveOrderToPreferences(List<SubpageType> subpageTypeList) {
        // Entries are stored by enum name, in the order the adapter currently holds.
        // restoreDisplayOrder reads the same names back.
        List<String> orderIds = ListHelper.map(subpageTypeList, Enum::name);

        Gson gson = new Gson();
        String json = gson.toJson(orderIds);

        Settings.putString("SUBPAGE_TYPE_DISPLAY_ORDERS_KEY", json);
    }

    public void onShowOrderOptions(View menuButton, int width) {
        final List<SubpageType> subPageTypes = createOrderOptions();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reorderable_list, null);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        final OrderOptionsAdapter adapter = new OrderOptionsAdapter(subPageTypes, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the selected option runs, and that dismissal also
                // saves the current order.
                if (mOptionsDialog != null) {
                    mOptionsDialog.dismiss();
                    mOptionsDialog = null;
                }

                SubpageType type = (SubpageType) view.getTag();
                onOrderOptionSelected(type);
            }
        });

        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setInitialPrefetchItemCount(4);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(8);

        ItemTouchHelper itemTouchHelper = getItemTouchHelper(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        builder.setView(view);
        mOptionsDialog = builder.create();
        Window dlg = mOptionsDialog.getWindow();
        // Without a window the dialog is never shown, and no order is saved.
        if (dlg == null) {
            return;
        }
        WindowManager.LayoutParams wlp = dlg.getAttributes();
        int[] coordinates = new int[2];
        menuButton.getLocationOnScreen(coordinates);
        wlp.x = coordinates[0];
        // With BOTTOM gravity, y is an offset up from the bottom edge, here the button's height. x
        // is the button's left position on screen.
        wlp.y = menuButton.getHeight();
        wlp.gravity = Gravity.START | Gravity.BOTTOM;
        dlg.setAttributes(wlp);
        mOptionsDialog.show();
        // The width is applied after show(), and the height wraps the list.
        mOptionsDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // This runs on every dismissal, including the one made by an item click, so the dragged
        // order is saved however the dialog closes.
        mOptionsDialog.setOnDismissListener(dialog -> {
            saveOrderToPreferences(adapter.getItems());
        });
    }

    private static ItemTouchHelper getItemTouchHelper(OrderOptionsAdapter adapter) {
        // Only vertical drags reorder the list. Swipe directions are 0, so swiping does nothing.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                // swipe directions not supported
                0
        ) {
            @Override
            public boolean onMove(
                    RecyclerView recyclerView,
                    RecyclerView.ViewHolder viewHolder,
                    RecyclerView.ViewHolder target
            ) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // This moves the entry in the adapter's list, which is the list saved when the
                // dialog closes.
                adapter.moveItem(fromPosition, toPosition);

                // Returning true lets the drag continue with the moved position.
                return true; // Return true to indicate that the item was moved
            }

            @Override
            public void onSwiped(
                    RecyclerView.ViewHolder viewHolder,
                    int direction
            ) {
                // Swipe actions are ignored
            }
        };
        return new ItemTouchHelper(callback);
    }

    /**
     * Asks the user to confirm when local orders still have unadjusted tips.
     * Calls onError if the user wants to adjust them, onSuccess otherwise.
     */
    private void checkTipAdjustment(final Callback<Object> callback) {
        DBCompany currentCompany = DBCompany.currentCompany();
        com.velmeren.Configuration.Module.Type companyOrdersModuleType = com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.ORDERS);
        com.velmeren.Configuration.Module ordersModule = com.velmeren.Configuration.Module.getModuleByType(companyOrdersModuleType);

        // The orders module must exist because its description key goes into the message. If tip
        // adjust is off or no local order has an unadjusted tip, onSuccess runs at once.
        if (currentCompany != null && currentCompany.isTipAdjustEnabled() && ordersModule != null && DBOrder.anyLocalWithUnadjustedTip()) {
            String title = LocalizationManager.getString(R.string.app_general_please_confirm);
            String message = LocalizationManager.getString(R.string.some_tips_still_unadjusted, ordersModule.getDescriptionKey());

            LogManager.log("Confirmation requested: '%s'", message);

            ICAlertDialog.confirm(title, message, R.string.continue_to_adjust, R.string.proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogManager.log("User chose 'Continue to adjust'");
                    // onError here means "go back and adjust", not a failure, and nothing is
                    // marked.
                    callback.onError(null);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogManager.log("User chose 'Proceed' (and mark all orders as adjusted)");
                    // Marking every local order as adjusted keeps this prompt from appearing again
                    // for those orders.
                    DBOrder.markAllAsTipAdjusted();
                    callback.onSuccess(null);
                }
            });
            return;
        }

        callback.onSuccess(null);
    }

    protected boolean onOrderOptionSelected(SubpageType type) {
        // Both drawer options open the same dialog. Whether it opens or closes the register
        // follows the register's current state, not the option chosen.
        if (type == SubpageType.DrawerClose || type == SubpageType.DrawerOpen) {
            DrawerDialog.DrawerType drawerType;
            if (DBCashRegister.getCurrentState() == DBCashRegister.State.Closed) {
                drawerType = DrawerDialog.DrawerType.Open;
            } else {
                drawerType = DrawerDialog.DrawerType.Close;
            }
            showCashRegisterDialogWithAccess(drawerType, null);
            return true;
        } else if (type == SubpageType.PinPadCloseBatch) {
            // The close-batch confirmation is shown only from onSuccess, after the unadjusted-tip
            // check passes.
            checkTipAdjustment(new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    new CustomDialogBuilder(getActivity())
                            .setTitle(R.string.pinpad_settings_close_batch)
                            .setMessage(R.string.pinpad_close_batch_confirm)
                            .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ICProgressDialog.show(R.string.please_wait, R.string.pinpad_closing_batch);
                                    PaymentDevice defaultPaymentDevice = DeviceManager.getDefaultPaymentDevice();
                                    if (defaultPaymentDevice != null) {
                                        // The listener is set before performOperation so the
                                        // result reaches this progress dialog. A null message
                                        // falls back to a generic text.
                                        defaultPaymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                                            @Override
                                            public void onPinPadOperationCompleted(boolean success, String message, Object object) {
                                                ICProgressDialog.dismiss();
                                                if (success) {
                                                    ICAlertDialog.success(message != null ? message : LocalizationManager.getString(R.string.pinpad_batch_closed));
                                                } else {
                                                    ICAlertDialog.error(message != null ? message : LocalizationManager.getString(R.string.pinpad_batch_close_failed));
                                                }
                                            }
                                        });
                                        defaultPaymentDevice.performOperation(PaymentDeviceController.DeviceOperation.BATCH_CLOSE, null);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.app_general_cancel, null)
                            .show();
                }
            });
            return true;
        } else if (type == SubpageType.PinPadForceAuth) {
            new CustomDialogBuilder(getActivity())
                    .setTitle(R.string.pinpad_settings_force_auth)
                    .setMessage(R.string.pinpad_settings_force_auth_descr)
                    .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ICProgressDialog.show(R.string.please_wait, R.string.pinpad_waiting);
                            PaymentDevice defaultPaymentDevice = DeviceManager.getDefaultPaymentDevice();
                            if (defaultPaymentDevice != null) {
                                // The listener is set before the operation starts, and a null
                                // message falls back to the shared success or error text.
                                defaultPaymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                                    @Override
                                    public void onPinPadOperationCompleted(boolean success, String message, Object object) {
                                        ICProgressDialog.dismiss();
                                        if (success) {
                                            ICAlertDialog.success(message != null ? message : LocaleHelper.SUCCESS);
                                        } else {
                                            ICAlertDialog.error(message != null ? message : LocaleHelper.ERROR);
                                        }
                                    }
                                });
                                defaultPaymentDevice.performOperation(PaymentDeviceController.DeviceOperation.FORCE_AUTH, null);
                            }
                        }
                    })
                    .setNegativeButton(R.string.app_general_cancel, null)
                    .show();
            return true;
        }

        DBEmployee currentEmployee = DBEmployee.getCurrentUser();
        // ShiftReport is ignored when there is no current user.
        if (type == SubpageType.ShiftReport && currentEmployee != null) {

            // Permission is checked before the PIN prompt, so a user without it gets an error and
            // is never asked for a PIN.
            if (!DBEmployee.hasPermissionForCurrentUser(353)) {
                ICAlertDialog.error(R.string.user_has_no_permissions_to_view_shift_report);
                return false;
            }

            // The report is shown only after the current employee enters their PIN.
            PincodeDialog.authorizeAsEmployee(currentEmployee, R.string.please_authorize_for_shift_report, new Runnable() {
                @Override
                public void run() {
                    showShiftReport(currentEmployee);
                }
            });
        }

        if (type == SubpageType.XReport){
            showXReportIfPermissible();
            return true;
        }

        if (type == SubpageType.ReprintZReport){
            reprintZReportIfPermissible();
            return true;
        }

        if (type == SubpageType.AgeVerification) {
            showAgeVerificationDialog();
            return true;
        }

        if (type == SubpageType.CheckRewards) {
            onCustomerLongPressed();
            return true;
        }

        if (type == SubpageType.OrderReference) {
            showOrderReferencePrompt(new Runnable() {
                @Override
                public void run() {
                    invalidateShoppingCart();
                }
            });
            return true;
        }

        if (type == SubpageType.AstroRewards) {
            showAstroRewardsDialog();
            return true;
        }
        if (type == SubpageType.AstroProfile) {
            showAstroOffersDialog();
            return true;
        }

        // false means the option was not handled here.
        return false;
    }

    protected void onOrderSubPageSelected(Class<? extends RegisterSubPageFragment> subPageClass) {
        if (subPageClass == DrawerEntryContainerFragment.class) {
            // The drawer sub-page is added only from onSuccess, once the permission check in
            // runActionWithPermission passes.
            PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                    1064,
                    R.string.enter_managers_pincode_to_drawer,
                    R.string.user_has_no_permissions_to_drawer,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee approvedBy) {
                            addDrawerEntrySubPage(subPageClass);
                        }
                    }, getFragmentManager());
        } else {
            addRegisterSubPage(subPageClass);
        }
    }

    private void addDrawerEntrySubPage(final Class<? extends RegisterSubPageFragment> subPageClass) {
        boolean isDrawerProtected = DBCompany.protectDrawerWithPinCode();
        // A company-level PIN check comes on top of the permission check. In both branches the
        // cash drawer opens before the sub-page is added.
        if (isDrawerProtected) {
            PincodeDialog.authorizeAsEmployee(DBEmployee.getCurrentUser(), R.string.please_authorize_for_drawer_operation, new Runnable() {
                @Override
                public void run() {
                    openCashDrawerOfDefaultPrinter();

                    addRegisterSubPage(subPageClass);
                }
            });
        } else {
            openCashDrawerOfDefaultPrinter();

            addRegisterSubPage(subPageClass);
        }
    }

    protected void checkRewardsAmount(DBCustomer customer) {
        BaseShoppingCartFragment fragment = getShoppingCartFragment();
        // Without a shopping cart fragment no request is made, and any earlier task keeps running.
        if (fragment == null) {
            return;
        }

        // The previous bonus request is stopped so only the latest customer's result reaches the
        // cart.
        if (mBonusAmountTask != null) {
            mBonusAmountTask.stop();
        }

        // The new task is stored as it is handed over so a later call can stop it.
        fragment.checkRewardsAmountOnline(mBonusAmountTask = LoyaltyBonusFetcherFactory.getBonusAmountTask(customer, getOrder(), this));
    }

    protected void loadCustomerBonusesIfNeeded(DBCustomer customer) {
        BaseShoppingCartFragment fragment = getShoppingCartFragment();
        if (fragment != null) {
            fragment.loadCustomerBonusesIfNeeded(customer);
        }
    }

    protected void loadAstroRewardsIfNeeded(DBOrder order) {
        BaseShoppingCartFragment fragment = getShoppingCartFragment();
        if (fragment != null) {
            fragment.loadAstroRewardsIfNeeded(order);
        }
    }

    protected void loadBonusAmountIfNeeded() {
        DBOrder order = getOrder();

        // Bonus amounts are checked only for an order with a valid customer.
        if (order == null) {
            return;
        }

        DBCustomer customer = order.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        checkRewardsAmount(customer);
    }

    public void loadCustomerNotesIfNeeded(DBCustomer customer) {
        // Notes are fetched only online and only for a valid customer.
        if (NetworkCommunicationSetup.isInOfflineMode() || !DBCustomer.isValidCustomer(customer)) {
            return;
        }

        SyncManager.getInstance().addSyncScenario(ICSyncScenario.notesSpecialSyncScenario(customer));
    }

    public void refreshAvalaraTaxRequested() {
        // A tax-exempt order cannot be refreshed. Otherwise the request is forced, and the order
        // is validated first.
        if (getOrder().isTaxExempt()) {
            ICAlertDialog.error(R.string.avalara_tax_exempt_refresh_error);
        } else {
            requestAvalaraTaxIfNeeded(true, false, null);
        }
    }

    /**
     * Returns true when a tax request is running or has just started, and the callback then runs
     * only on success. Returns false after calling onSuccess at once when Avalara does not apply,
     * or when tax is already calculated and forceUpdate is off. Also returns false when order
     * validation fails, and then the callback is not called.
     */
    protected boolean requestAvalaraTaxIfNeeded(boolean forceUpdate, boolean skipOrderValidation, final Callback<Void> callback) {
        // While a request is running, this call's callback is never invoked.
        if (mGetAvalaraTaxTask != null) {
            return true;
        }

        if (!DBCompany.isAvalaraTaxApplicable(getOrder())) {
            if (callback != null) {
                callback.onSuccess(null);
            }

            return false;
        }

        if (getOrder().isTaxCalculated() && !forceUpdate) {
            if (callback != null) {
                callback.onSuccess(null);
            }

            return false;
        }

        if (!skipOrderValidation && !validateOrder(null)) {
            return false;
        }

        requestAvalaraTax(callback);

        return true;
    }

    private void requestAvalaraTax(final Callback<Void> callback) {
        GetAvalaraTaxTask.AvalaraOrderInfo request = GetAvalaraTaxTask.AvalaraOrderInfo.fromOrder(getOrder());

        mGetAvalaraTaxTask = new GetAvalaraTaxTask(request, new GetAvalaraTaxTask.GetAvalaraTaxCompletionListener() {
            @Override
            public void onGetAvalaraTaxCompleted(boolean success, final String errorMessage, final GetAvalaraTaxTask.AvalaraOrderInfo response) {
                // The field is cleared first so a retry or a later request can start.
                mGetAvalaraTaxTask = null;
                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                if (success) {
                    getOrder().setTax(response.items);
                    invalidateShoppingCart();

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    // Retry runs a new request with the same callback. Cancel leaves the callback
                    // uncalled and the order's tax unchanged.
                    ICAlertDialog.confirm(
                            LocalizationManager.getString(R.string.avalara_error_title),
                            errorMessage,
                            R.string.app_general_retry,
                            null,
                            R.string.app_general_cancel,
                            (dialog1, which) -> requestAvalaraTax(callback),
                            null,
                            null
                    );
                }
            }
        });

        // The cart shows loading until the completion listener sets it back to Default.
        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mGetAvalaraTaxTask.execute();
    }

    /**
     * Starts server validation of the order's applied promotion, if it has one.
     * Returns true while a validation is running or has been started.
     */
    protected boolean validatePromotionsOnServerIfNeeded(final Callback<Void> callback) {
        // While a validation is running, this call's callback is never invoked.
        if (mValidatePromotionTask != null) {
            return true;
        }

        DBOrder order = getOrder();
        // Without an applied promotion there is nothing to validate, so the callback succeeds at
        // once.
        if (order.marketingLogId == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }

            return false;
        }

        validatePromotionsOnServer(callback);

        return true;
    }

    /**
     * This method performs validation on the server.
     */
    protected void validatePromotionsOnServer(final Callback<Void> callback) {
        final DBOrder order = getOrder();
        // Only the order's single applied promotion is sent.
        List<Integer> promotionIds = Collections.singletonList(order.marketingLogId);

        mValidatePromotionTask = new ValidatePromotionTask(promotionIds, new TaskWithResultCompletionListener<List<ValidatePromotionTask.PromotionValidationResult>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, List<ValidatePromotionTask.PromotionValidationResult> response) {
                if (getView() == null) {
                    // The view may have been destroyed before the task completed
                    return;
                }

                setShoppingCartState(BaseShoppingCartFragment.State.Default);
                mValidatePromotionTask = null;

                // When the request fails, the callback is not called and the promotion stays on
                // the order.
                if (!success) {
                    ICAlertDialog.error(errorMessage);
                    return;
                }

                boolean anyInvalidPromotions = false;

                for (ValidatePromotionTask.PromotionValidationResult promotion : response) {
                    if (promotion.isValid) {
                        continue;
                    }

                    anyInvalidPromotions = true;

                    if (!TextUtils.isEmpty(promotion.discountCode)) {
                        order.removeAppliedPromotions(promotion.discountCode);
                    }

                    // Clearing the order's promotion means the next
                    // validatePromotionsOnServerIfNeeded succeeds without a request.
                    if (promotion.promotionId.equals(order.marketingLogId)) {
                        order.marketingLogId = null;
                    }
                }

                // Any invalid promotion stops the flow: the callback is not called, and the cart
                // is refreshed to show the removed discounts.
                if (anyInvalidPromotions) {
                    ICAlertDialog.error(R.string.promotion_validation_error);
                    invalidateShoppingCart();
                    return;
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });

        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mValidatePromotionTask.execute();
    }
}
