package com.velmeren.UI.Modules.Register;
import android.content.Intent;
import android.text.TextUtils;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Specific.Astro.AstroHelper;
import com.velmeren.Syncronization.Specific.Astro.CancelAstroOffersTask;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Astro.AstroRewardsPopup;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseRegisterFragment extends ModuleDetailFragment implements
        PaymentsFragmentDialog.EventListener,
        InventoryPopupFragment.EventListener,
        TipsPopupFragment.EventListener,
        WaitingTipsPopupFragment.EventListener {

    protected void showAstroRewardsDialog() {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        // Full refunds and system orders never request rewards.
        if (order.isFullRefund() || order.isSystem()) {
            ICAlertDialog.error(R.string.astro_refund_error);
            return;
        }

        final DBCustomer customer = order.getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) {
            ICAlertDialog.error(R.string.astro_guest_error);
            return;
        }

        // This check comes after the guest check, so a guest still sees its error even while item
        // details are open.
        if (isItemDetailsOpened()) {
            return;
        }

        ICProgressDialog.loading(R.string.requesting_astro_for_rewards_list);

        AstroRewardsSyncManager.requestAstroRewards(customer, new TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, final List<GetAstroRewardsTask.AstroReward> result) {

                ICProgressDialog.dismiss();

                // The fragment may have been detached while the request ran. Once the progress
                // dialog is dismissed, nothing else may touch the UI.
                if (getActivity() == null) {
                    return;
                }

                if (!success) {
                    ICAlertDialog.error(message);
                    return;
                }

                if (getShoppingCartFragment() != null) {
                    getShoppingCartFragment().invalidateView();
                }

                // The cart is refreshed before filtering, so the view updates even when no rewards
                // remain.
                final List<GetAstroRewardsTask.AstroReward> filteredRewards = filterAstroRewards(order, result);
                if (filteredRewards.isEmpty()) {
                    ICAlertDialog.error(R.string.no_rewards_available);
                    return;
                }

                AstroRewardsPopup.show(getParentFragmentManager(), order, customer, filteredRewards);
            }
        });

    }

    protected void showAstroOffersDialog() {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        AstroHelper.showAstroProfileDialog(this, order.getCustomer());
    }


    protected List<GetAstroRewardsTask.AstroReward> filterAstroRewards(DBOrder order, List<GetAstroRewardsTask.AstroReward> rewards) {
        final List<DBOrderItem> items = order.getItems();
        // An empty reward list, or an order with no items, returns the input list itself
        // unfiltered.
        if (rewards.isEmpty() || items.isEmpty()) {
            return rewards;
        }

        final List<GetAstroRewardsTask.AstroReward> filteredRewards = new ArrayList<>();

        for (final GetAstroRewardsTask.AstroReward reward : rewards) {
            DBOrderItem associatedItem = null;
            // Rewards without an id are always kept. A reward whose id is already on an order item
            // is dropped, so it cannot be applied twice.
            if (!TextUtils.isEmpty(reward.rewardId)) {
                associatedItem = ListHelper.firstOrDefault(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return reward.rewardId.equals(item.getAstroRewardId());
                    }
                });
            }
            if (associatedItem == null) {
                filteredRewards.add(reward);
            }
        }

        return filteredRewards;
    }

    //EZLinks: fill order info
    private void addTeeProCheckInsFromList(List<EZLinksSyncManager.EZTeeProCheckIn> ezTeeProCheckIns) {
        // A null or empty list leaves the order untouched, without the recalculation or cache
        // clearing at the end.
        if (ezTeeProCheckIns == null || ezTeeProCheckIns.isEmpty()) {
            return;
        }

        TeeSheetCheckIn starterReceiptInfo = new TeeSheetCheckIn();
        boolean isStarterReceiptInfoPrepared = false;

        Set<TeeSheetCustomer> teeSheetCustomerSet = new HashSet<>();
        // Collect product information for the order
        Map<String, List<EZLinksSyncManager.EZTeeProCheckIn>> map = new HashMap<>();
        // More than eight check-ins are merged into groups keyed by SKU followed by amount, so one
        // order line covers many players; eight or fewer get one group per TTID, and so one line
        // each.
        boolean isGroupingNeeded = ezTeeProCheckIns.size() > 8;
        LogManager.log("Check-ins should be grouped: %s", isGroupingNeeded);

        for (EZLinksSyncManager.EZTeeProCheckIn ezTeeProCheckIn : ezTeeProCheckIns) {
            String key = isGroupingNeeded ? String.format("%s%s", ezTeeProCheckIn.sku, ezTeeProCheckIn.amount) : ezTeeProCheckIn.TTID;
            List<EZLinksSyncManager.EZTeeProCheckIn> checkInList = map.get(key);
            if (checkInList == null) {
                checkInList = new ArrayList<>();
                map.put(key, checkInList);
            }

            checkInList.add(ezTeeProCheckIn);
        }

        // Process each group of check-ins
        for (String key : map.keySet()) {
            List<EZLinksSyncManager.EZTeeProCheckIn> checkInList = map.get(key);
            // Every list in the map gets at least one entry when it is created, so this branch
            // only logs.
            if (checkInList.size() == 0){
                LogManager.log("Empty check-in list in key %s", key);
                continue;
            }

            EZLinksSyncManager.EZTeeProCheckIn firstEzTeeProCheckIn = checkInList.get(0);

            // Find the product information
            DBProductService associatedProduct = DBProductService.findBySku(firstEzTeeProCheckIn.sku, "");
            // A group whose SKU matches no product is skipped entirely, with only a log entry.
            if (associatedProduct == null) {
                String msg = LocalizationManager.getString(R.string.product_with_sku_not_found_format, firstEzTeeProCheckIn.sku);
                LogManager.log(msg);
                continue;
            }

            List<DBProductService> productsToAdd = new ArrayList<>();

            // Prepare products to add to the order
            if (associatedProduct.isKit) {
                // Kit products are built with the first check-in's amount passed for both
                // arguments. The values set on the kit are cleared after each product is added.
                productsToAdd = associatedProduct.getKitProducts(firstEzTeeProCheckIn.amount, firstEzTeeProCheckIn.amount);
            } else {
                productsToAdd.add(associatedProduct);
            }

            try {
                // Add each product to the order
                for (DBProductService productToAdd : productsToAdd) {
                    DBOrderItem orderItem = addProductService(productToAdd);

                    // The quantity restarts at whatever addProductService set, minus one, plus
                    // each grouped check-in's quantity. For example, if it set 1 and two check-ins
                    // carry 2 and 1, the result is 1 - 1 + 2 + 1 = 3.
                    orderItem.quantity--; // The quantity is rebuilt from the check-ins' quantities
                    StringBuilder notesStringBuilder = new StringBuilder();
                    for (EZLinksSyncManager.EZTeeProCheckIn ezTeeProCheckIn : checkInList) {
                        orderItem.quantity += ezTeeProCheckIn.quantity;
                        notesStringBuilder.append(ezTeeProCheckIn.slotName).append("; ");

                        TeeSheetCustomer teeSheetCustomer = new TeeSheetCustomer();
                        // A contactID that is not an integer throws here. The outer catch then
                        // abandons the rest of this group, but items already added to the order
                        // stay.
                        teeSheetCustomer.customerId = Integer.valueOf(ezTeeProCheckIn.contactID);
                        teeSheetCustomer.firstName = ezTeeProCheckIn.firstName;
                        teeSheetCustomer.lastName = ezTeeProCheckIn.lastName;
                        // Players repeated across groups are collapsed only as far as
                        // TeeSheetCustomer equality allows.
                        teeSheetCustomerSet.add(teeSheetCustomer);

                        DBOrderItem.OrderItemCustomAttributes orderItemCustomAttributes = orderItem.getCustomAttributes();

                        if (orderItemCustomAttributes.ezTeeProCheckIns == null) {
                            orderItemCustomAttributes.ezTeeProCheckIns = new ArrayList<>();
                        }
                        orderItemCustomAttributes.ezTeeProCheckIns.add(ezTeeProCheckIn);
                    }

                    orderItem.setNotes(notesStringBuilder.toString());

                    // Only non-kit items take the check-in amount as their price.
                    if (associatedProduct.isKit) {
                        productToAdd.clearKitValues();
                    } else {
                        orderItem.setPrice(firstEzTeeProCheckIn.amount);
                    }

                    // Stock is validated before the item and its total are recalculated.
                    orderItem.validateQuantityOnHand(true);
                    orderItem.onItemChanged();
                    orderItem.recalculateTotal();
                }

                // Receipt info is overwritten by each group that gets this far, so the last such
                // group decides the course and tee time. If teeTime fails to parse, courseName has
                // already been replaced but the prepared flag is left as it was.
                starterReceiptInfo.courseName = firstEzTeeProCheckIn.courseName;
                starterReceiptInfo.teeTime = SyncableEntity.getReceiveDateFormatter().parse(firstEzTeeProCheckIn.teeTime);
                isStarterReceiptInfoPrepared = true;

            } catch (Exception e) {
                LogManager.log("Failed to add products to cart: %s", e.getMessage());
            }
        }

        // This code assumes an order exists here. Unlike the Astro paths, it has no null check.
        final DBOrder order = getOrder();

        if (isStarterReceiptInfoPrepared) {
            starterReceiptInfo.customers = new ArrayList<>(teeSheetCustomerSet);
            order.getCustomAttributes().teeSheetCheckinInfo = starterReceiptInfo;

            if (!starterReceiptInfo.customers.isEmpty()) {
                // The customers come from a HashSet, so its iteration order decides which player
                // becomes the order's customer.
                TeeSheetCustomer teeSheetCustomer = starterReceiptInfo.customers.get(0);
                setOrderCustomerFromExternal(teeSheetCustomer);
            }
        }

        order.onOrderChanged();
        invalidateShoppingCart();

        // The cache is cleared even when groups were skipped or failed, so those check-ins are not
        // added again.
        EZLinksSyncManager.clearProductInfoCache();
    }

    private void setOrderCustomerFromExternal(final TeeSheetCustomer teeSheetCustomer) {
        DBCompany currentCompany = DBCompany.currentCompany();

        // Matching to a local customer happens only when the company enables EZTee Pro customer
        // sync. Guests are never matched.
        if (!(currentCompany != null && currentCompany.isEZTeeProCustomerSyncEnabled)) {
            LogManager.log("External customer: EZTee Pro customer sync is not enabled, no need to match to our customer");
            return;
        }

        if (teeSheetCustomer.isGuest()) {
            LogManager.log("External customer: TeeSheetCustomer is guest, no need to match to our customer");
            return;
        }

        final String externalCustomerId = String.valueOf(teeSheetCustomer.customerId);

        LogManager.log("External customer: local search for the external customer id: %s...", externalCustomerId);
        // The local mapping is tried first. The remote name search runs only when no mapping
        // exists.
        DBCustomer customerFound = findCustomerByEZTeeProContact(externalCustomerId);
        if (customerFound != null) {
            LogManager.log("External customer: match found locally: %s", customerFound);

            getOrder().setCustomer(customerFound);
            return;
        }

        LogManager.log("External customer: remote search for the external customer id: %s...", externalCustomerId);
        // The remote search goes by first and last name. The contact id itself is checked only
        // afterwards, against the mapping.
        String query = String.format("%s %s", teeSheetCustomer.firstName, teeSheetCustomer.lastName);
        Map<String, Object> params = CustomerSearchTask.prepareParams(query, CustomerSearchTask.SearchFilter.Name);
        CustomerSearchSyncManager.performCustomerSearch(params, new Callback() {
            @Override
            public void onSuccess(Object data) {
                // The callback ignores the returned data and repeats the mapping lookup, so only a
                // mapping present after the search counts as a match.
                DBCustomer orderCustomer = findCustomerByEZTeeProContact(externalCustomerId);
                if (orderCustomer == null) {
                    LogManager.log("External customer: %s was not found remotely, creating a new one...", externalCustomerId);
                    orderCustomer = DBCustomer.createNew();
                    orderCustomer.firstName = teeSheetCustomer.firstName;
                    orderCustomer.lastName = teeSheetCustomer.lastName;
                    // The type 2 here matches the lookup in findCustomerByEZTeeProContact, so this
                    // new customer is found by that contact id next time.
                    DBExternalMapping externalMapping = new DBExternalMapping(orderCustomer.mobileId, externalCustomerId, 5, 2);
                    orderCustomer.saveWithRelations();
                    externalMapping.saveWithRelations();

                } else {
                    LogManager.log("External customer: match found locally: %s", orderCustomer);
                }

                // Both the local match and the newly created customer are applied through the same
                // path, which also refreshes the cart.
                setCustomer(orderCustomer);
            }

            @Override
            public void onError(Exception e) {
                // Any search error falls back to the guest customer rather than leaving the
                // order's customer unchanged.
                setCustomer(DBCustomer.getGuestCustomer());
            }

            private void setCustomer(DBCustomer customer) {
                if (customer == null) {
                    return;
                }

                DBOrder order = getOrder();
                order.setCustomer(customer);
                order.onOrderChanged();
                invalidateShoppingCart();
            }
        });
    }

    private DBCustomer findCustomerByEZTeeProContact(final String contactId) {
        return DBExternalMapping.customerByExternalId(contactId, 2);
    }

    private void addEZLinksProductsIfNeeded() {
        ArrayList<EZLinksSyncManager.EZTeeProCheckIn> ezTeeProCheckIns = EZLinksSyncManager.getProductInfoCache();
        // Check-ins are added only when the EZLinks cache holds some.
        if (ezTeeProCheckIns.isEmpty()) {
            return;
        }

        addTeeProCheckInsFromList(ezTeeProCheckIns);
    }

    @Override
    public void onPaymentsPreparingComplete(PaymentsFragmentDialog dialog, DBPayment.ChangeInfo changeInfo) {
        // The finalize page is shown before the unfinished order is cleared.
        this.showOrderFinalizePage(dialog, changeInfo);

        clearUnfinishedOrder();
    }

    /**
     * Shows a popup if the current order has any redeemed offers
     */
    protected void notifyAboutRedeemedAstroOffersIfNeeded() {
        DBOrder order = getOrder();

        if (order != null && order.hasAstroRedeemedOffers()) {
            ICAlertDialog.alert(
                    R.string.redeemed_astro_offers,
                    R.string.redeeming_astro_offers_note,
                    null,
                    R.string.app_general_ok,
                    null,
                    null,
                    null,
                    null
            );
        }
    }

    private void showOrderFinalizePage(PaymentsFragmentDialog dialog, DBPayment.ChangeInfo changeInfo) {
        // Kitchen tickets are sent at this point only when the send time is set to after payment.
        if (DBSentToKitchen.getTimeToSendAction() == DBSentToKitchen.TimeToSendAction.AfterPayment) {
            sendOrderToKitchen(getOrder());
        }

        dialog.showOrderFinalizePage(changeInfo);
    }


    /**
     * Gets the flag indicating, whether the order item details are displayed.
     * This method can be overriden to hide certain popups from the screen,
     * when the item details are displayed.
     * @return true if the details are displayed, false otherwise
     */
    protected boolean isItemDetailsOpened() {
        return false;
    }

    protected void cancelAstroPaymentIfNeeded(Runnable action) {
        DBOrder order = getOrder();
        if (order == null
                || !DBCustomer.isValidCustomer(order.getCustomer())
                || order.getAstroProcessedItems().isEmpty()) {
            // With no order, a non-valid customer or no Astro-processed items, the action runs at
            // once with no network call.
            action.run();
            return;
        }

        ICProgressDialog.show(
            LocalizationManager.getString(R.string.please_wait),
            LocalizationManager.getString(R.string.cancelling_astro_payment),
            null
        );

        // The action runs whether or not the cancel succeeds. Free-item flags are reverted only on
        // success; a failure just shows the message first.
        new CancelAstroOffersTask(order, (task, success, message) -> {
            ICProgressDialog.dismiss();
            if (success) {
                AstroHelper.revertAstroFreeItemFlags(order);
                action.run();
            } else {
                ICAlertDialog.error(message);
                action.run();
            }
        }).execute();
    }

    /**
     * Opens the Tee Sheet or EZTee Pro module after a finalized order
     * when golf is enabled for the company.
     */
    @Override
    public void onOrderComplete(DBOrder order) {
        setPaymentsDialog(null);

        DBCompany company = DBCompany.currentCompany();
        // Nothing opens unless golf is enabled and the order is finalized.
        if (company != null && company.isGolfEnabled() && order.isFinalized()) {
            // Prioritize opening Tee Sheet module when there's TeeSheetCheckinInfo
            if (order.getCustomAttributes().teeSheetCheckinInfo != null) {
                // Tee Sheet check-in info takes priority. EZTee Pro opens only when the order has
                // none but has items with EZTee Pro check-ins.
                IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.TEE_SHEET))
                        .broadcast();
                // EZLinks check-ins should only open EZTee Pro module when there's no TeeSheetCheckinInfo
            } else if (!order.getItemsWithEztProCheckIns().isEmpty()) {
                IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.EZTEE_PRO))
                        .broadcast();
            }
        }
    }

    protected void lockOut() {
        BroadcastManager.sendBroadcast(new Intent("SIGN_OUT_REQUEST"));
    }

    @Override
    public void onPaymentsCancelled() {
        LogManager.log("Payments dialog was cancelled: %s", getPaymentsDialog());
        setPaymentsDialog(null);
        DBOrder order = getOrder();
        // The cancel may finish later, so the redemption adjustment can run after the notice, the
        // obligation adjustment and the cart refresh below.
        cancelAstroPaymentIfNeeded(() -> {
            if (order != null) {
                order.adjustAstroRedemptionPaymentIfNeeded();
            }
        });
        notifyAboutRedeemedAstroOffersIfNeeded();
        if (order != null) {
            order.adjustObligationIfNeeded();
        }
        invalidateShoppingCart();
    }

    /**
     * Returns null, not an empty list, when there is no current company.
     */
    protected List<SubpageType> createOrderOptions() {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            return null;
        }
        ArrayList<SubpageType> subPageTypes = new ArrayList<>();

        subPageTypes.add(SubpageType.OrderNotes);
        if (DBProductService.hasAgeRestrictedItems()) {
            subPageTypes.add(SubpageType.AgeVerification);
        }

        boolean isCashRegisterEnabled = DBCashRegister.getCurrentState() != DBCashRegister.State.Disabled;
        DBCashRegister.State cashRegisterState = DBCashRegister.getCurrentState();

        // With the register enabled: Open adds DrawerEntry, DrawerClose and XReport; Closed adds
        // only DrawerOpen; any other enabled state adds DrawerClose and XReport. ReprintZReport is
        // added in every enabled state.
        if (isCashRegisterEnabled) {
            if (cashRegisterState == DBCashRegister.State.Open) {
                subPageTypes.add(SubpageType.DrawerEntry);
            }
            if (cashRegisterState == DBCashRegister.State.Closed) {
                subPageTypes.add(SubpageType.DrawerOpen);
            } else {
                subPageTypes.add(SubpageType.DrawerClose);
                subPageTypes.add(SubpageType.XReport);
            }
            subPageTypes.add(SubpageType.ReprintZReport);
        }
        subPageTypes.add(SubpageType.ShiftReport);
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice != null) {
            if (paymentDevice.isOperationSupported(com.velmeren.Devices.PaymentDeviceController.DeviceOperation.BATCH_CLOSE)) {
                subPageTypes.add(SubpageType.PinPadCloseBatch);
            }
            if (paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.FORCE_AUTH)) {
                subPageTypes.add(SubpageType.PinPadForceAuth);
            }
        }
        // Gift card balance is offered for integrated processing or for any custom payment method
        // based on gift cards.
        if (currentCompany.isIntegratedGiftCardProcessingEnabled() || !DBCustomPaymentMethod.getAllBasedOnGiftCard().isEmpty()) {
            subPageTypes.add(SubpageType.GiftCardBalance);
        }
        if (DBLoyaltyProgram.isSynergy()) {
            subPageTypes.add(SubpageType.CheckRewards);
        }
        if (currentCompany.isOrderReferencePromptEnabled()) {
            subPageTypes.add(SubpageType.OrderReference);
        }
        if (currentCompany.enableAstroIntegration) {
            subPageTypes.add(SubpageType.AstroRewards);
        }

        if(DBCompany.AstroConfiguration.isOnlineMode()){
            subPageTypes.add(SubpageType.AstroProfile);
        }
        return subPageTypes;
    }
}
