/*
 * Runs the register screen as an abstract fragment that owns the order being edited and routes
 * outside events into changes to that order. Broadcast receivers for the customer display, SumUp,
 * EZLinks check-ins, user switches and the payments dialog each change the order, then redraw the
 * cart through invalidateShoppingCart. Charging follows a fixed chain: onChargeButtonPressed, then
 * validateOrderAndShowPaymentDialog, then showPaymentsDialog, then prepareShowingPaymentsDialog,
 * with tip, drawer, permission and validation detours that resume the chain when done. The current
 * order's mobileId is kept under the UNFINISHED_ORDER_MID_KEY setting so
 * startUnfinishedOrderRecovery can reopen it after a restart. Nested types pick a loyalty balance
 * fetcher per program and build the reorderable order-options menu.
 */
package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.GetAvalaraTaxTask;
import com.velmeren.Syncronization.Specific.Promotions.ValidatePromotionTask;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.Syncronization.Specific.Sumup.SumupDiscountConfirmationFragment;
import com.velmeren.Syncronization.Specific.Sumup.SumupDiscountConfirmationPopup;
import com.velmeren.UI.Modules.Booking.PetHealth.PetHealthOfferPopup;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.FragmentTransaction;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Syncronization.Managers.OrdersSyncManager;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import android.view.LayoutInflater;
import android.widget.TextView;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Devices.LocationHelper;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog;
import com.velmeren.UI.Modules.Restaurant.SplitBill.SplitBillPopup;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.LocalizationManager;
import androidx.core.util.Consumer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.SynergyBalanceCheckPopup;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import java.util.HashMap;
import java.util.Map;
import android.text.InputType;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.Helpers.Extensions.ViewsKt;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary.DrawerCloseSummaryPopup;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.AgeVerificationPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.ShiftReport.ShiftReportPopup;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterPopup;
import com.velmeren.isskit.Helpers.List.ListHelper;
import java.util.Date;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.Astro.AstroHelper;
import com.velmeren.Syncronization.Specific.Astro.CancelAstroOffersTask;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.UI.Modules.Register.Subpages.Astro.AstroRewardsPopup;
import com.velmeren.isskit.Webservice.ICJsonTask;
import java.util.HashSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry.DrawerEntryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.isskit.Synchronization.SyncManager;
import java.lang.reflect.Type;
import java.util.Collections;
import androidx.core.util.Predicate;
import androidx.core.util.Supplier;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhBalanceTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhManager;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.Syncronization.Specific.Thanx.ThanxManager;
import com.velmeren.Syncronization.Specific.Thanx.ThanxUserTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.Register.Subpages.GiftCard.GiftCardBalanceContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Installments.InstallmentsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderNotes.OrderNotesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.SearchInventory.SearchInventoryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Valutec.ValutecRegisterSubpage;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Subclasses supply the cart fragment, empty-order creation, customer assignment and order
 * validation through the abstract methods at the end. The class implements the tips, inventory and
 * payments dialog listener interfaces, so those dialogs report back here when they finish.
 */
public abstract class BaseRegisterFragment extends ModuleDetailFragment implements TipsPopupFragment.EventListener,
        InventoryPopupFragment.EventListener, PaymentsFragmentDialog.EventListener, WaitingTipsPopupFragment.EventListener {

    private static final String SUBPAGE_TYPE_DISPLAY_ORDERS_KEY = "SUBPAGE_TYPE_DISPLAY_ORDERS_KEY";

    /**
     * Non-null only while a payments dialog is shown. Most receivers check it and ignore
     * customer-display or SumUp input while it is set, so items and customer can't change during
     * payment. It is cleared on cancel, on order completion, or by a close broadcast that carries
     * this dialog's hash.
     */
    private PaymentsFragmentDialog mPaymentsDialog;
    /**
     * Only read in this class. On phones its VISIBLE state decides whether the module title is
     * replaced by the order's item count.
     */
    protected View mDetailContainer;

    // Flag marking that a refund for a rain check has been requested.
    protected boolean mRainCheckRefundRequested = false;

    /**
     * Holds the latest loyalty balance request. checkRewardsAmount stops the previous task before
     * storing a new one, so a slow earlier reply can't arrive after a newer request.
     */
    private WebTask mBonusAmountTask = null;
    /**
     * Non-null while a promotion validation is running. validatePromotionsOnServerIfNeeded returns
     * true without starting a second request while it is set.
     */
    private ValidatePromotionTask mValidatePromotionTask = null;
    /**
     * Non-null while an Avalara tax request runs. It is reset to null first thing in the
     * completion listener, so a Retry from the error dialog can start a fresh task.
     */
    private GetAvalaraTaxTask mGetAvalaraTaxTask = null;

    /**
     * Set when the add-items action opens the inventory popup. showDetailFragment dismisses it and
     * sets it back to null.
     */
    protected InventoryPopupFragment mInventoryPopupFragment;
    /**
     * Written only through setOrder. promptForTipsIfNeeded and onTipAmountSelected read the field
     * directly instead of calling getOrder.
     */
    protected DBOrder mOrder;

    /**
     * None means the cashier may charge without asking. DataEntering is set while the customer
     * display reports user activity. DataLoading is set when customer info arrives without a
     * reward amount. Any value other than None makes checkCustomerDisplayActivity ask for
     * confirmation before payment.
     */
    enum CustomerDisplayActivityStatus {
        None,
        DataEntering,
        DataLoading
    }
    /**
     * Set to true for a short time after resuming an on-hold order or an order with a balance.
     * Read through isAddingProductsBlocked.
     */
    private boolean isAddingProductsBlocked = false;
    /**
     * initWithOrder resets it to None for every order loaded into the register.
     */
    private CustomerDisplayActivityStatus mCustomerDisplayActivityStatus = CustomerDisplayActivityStatus.None;

    /**
     * The order-options popup. It is dismissed and cleared when an option is tapped, which also
     * triggers its dismiss listener that saves the order of the options.
     */
    private AlertDialog mOptionsDialog;
    /**
     * At most one disconnected alert exists at a time. The field is null whenever that alert is
     * not showing.
     */
    private AlertDialog mSumUpSdkDisconnectedAlert;
    /**
     * The alert for the current SumUp transaction state. clearSumUpAlert dismisses it, and the
     * dismiss listener sets the field back to null.
     */
    private AlertDialog mSumUpWarningAlert;
    /**
     * Set while the customer display collects a tip. onTipAmountSelected closes it, and its
     * dismiss listener clears the field.
     */
    private WaitingTipsPopupFragment mWaitingTipsPopup;

    /**
     * Clears the sticky entry first so the same state isn't delivered again on the next observe. A
     * connected state dismisses any open alert. A disconnected state shows a single alert whose
     * Connect button calls reconnect. For example, two disconnect broadcasts in a row produce one
     * alert, because the second returns early when mSumUpSdkDisconnectedAlert is already set.
     */
    private final BroadcastReceiver mSumUpSdkStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast("SUMUP_CHANGED_SDK_STATE");
            String stateName = intent.getStringExtra("SUMUP_SDK_STATE_KEY");
            SumUpManager.SDKState state = SumUpManager.SDKState.Companion.fromValue(stateName);
            if (state.isConnected()) {
                if (mSumUpSdkDisconnectedAlert != null) {
                    mSumUpSdkDisconnectedAlert.dismiss();
                    mSumUpSdkDisconnectedAlert = null;
                }
                return;
            }
            if (mSumUpSdkDisconnectedAlert != null) {
                return;
            }
            final DialogInterface.OnClickListener connectClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SumUpManager.reconnect();
                            mSumUpSdkDisconnectedAlert = null;
                        }
                    };
            mSumUpSdkDisconnectedAlert = ICAlertDialog.alert(R.string.app_general_warning,
                        R.string.customer_terminal_disconnected, R.string.app_general_cancel, R.string.app_general_connect,
                        null, null, connectClickListener, null);
            // Compares with the dialog being dismissed, so closing an older alert can't clear the
            // reference to a newer one.
            mSumUpSdkDisconnectedAlert.setOnDismissListener(dialog -> {
                if (mSumUpSdkDisconnectedAlert == dialog) {
                    mSumUpSdkDisconnectedAlert = null;
                }
            });
        }
    };

    /**
     * Any earlier transaction alert is dismissed first. A new alert is then shown only for the
     * ScreenTips and PendingOfflineSelection states; for every other state, only the old alert
     * goes away.
     */
    private final BroadcastReceiver mSumUpTransactionStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra("TRANSACTION_STATE_KEY")) {
                return;
            }
            String transactionStateKey = intent.getStringExtra("TRANSACTION_STATE_KEY");
            SumUpManager.TransactionState transactionState = SumUpManager.TransactionState.fromValue(transactionStateKey);
            clearSumUpAlert();
            if (transactionState == SumUpManager.TransactionState.ScreenTips) {
                DialogInterface.OnClickListener skipClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skip asks the terminal to stop waiting for the customer's tip. The
                            // alert is cleared only after the terminal confirms; on failure a
                            // toast is shown and the alert stays.
                            SumUpManager.skipWaitingForUserAction(new Callback<Object>() {
                                @Override
                                public void onSuccess(Object object) {
                                    clearSumUpAlert();
                                }

                                @Override
                                public void onError(Exception e) {
                                    ICAlertDialog.toastError(R.string.sumup_comunication_error_message);
                                }
                            });
                        }
                    };
                // The Wait button has no listener, so it only closes the alert and leaves the
                // terminal waiting.
                mSumUpWarningAlert = ICAlertDialog.alert(R.string.app_general_warning, R.string.waiting_for_tips,
                                                R.string.wait, R.string.action_skip, null, null, skipClickListener, null);
                mSumUpWarningAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mSumUpWarningAlert == dialog) mSumUpWarningAlert = null;
                    }
                });
            }

            if (transactionState == SumUpManager.TransactionState.PendingOfflineSelection) {
                // Accepting or declining the deferred offline transaction uses an empty callback,
                // so the outcome is not handled here.
                DialogInterface.OnClickListener acceptClickListener =
                    (dialog, which) -> SumUpManager.runAction(SumUpManager.ActionRequest.AcceptDeferredTransaction, new Callback<>());
                DialogInterface.OnClickListener declineClickListener =
                    (dialog, which) -> SumUpManager.runAction(SumUpManager.ActionRequest.DeclineDeferredTransaction, new Callback<>());
                mSumUpWarningAlert = ICAlertDialog.alert(R.string.app_general_warning,
                        R.string.sumup_device_is_offline, null, R.string.app_general_accept,
                        R.string.app_general_decline, null, acceptClickListener, declineClickListener);
                mSumUpWarningAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mSumUpWarningAlert == dialog) mSumUpWarningAlert = null;
                    }
                });
            }
        }
    };

    /**
     * Re-sends the order to customer-facing displays only when the broadcast order has the same
     * temporaryOrderId as the order in the register. Updates about other orders are dropped.
     */
    private BroadcastReceiver mOrderUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder updatedOrder = (DBOrder) intent.getSerializableExtra("ORDER_KEY");

            DBOrder currentOrder = getOrder();

            if (updatedOrder == null || currentOrder == null || !updatedOrder.temporaryOrderId.equals(currentOrder.temporaryOrderId))
                return;

            getShoppingCartFragment().sendUpdatedOrderToCustomerFacingDisplaysIfNeeded();
        }
    };

    /**
     * After another employee signs in on the device, the order's cashier becomes the new user. A
     * full-service restaurant then cancels the open order through onOrderCancelRequested, which
     * asks for a PIN if the order isn't saved. Other business types instead make the new user the
     * order's salesperson.
     */
    private BroadcastReceiver mUserDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getOrder().setCashierId(UserSession.getInstance().getCurrentUserId());

            if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
                onOrderCancelRequested();
            } else {
                getOrder().assignSalesPerson(DBEmployee.getCurrentUser(), true);
            }
        }
    };

    /**
     * Only a "closed" broadcast whose EXTRA_DIALOG_ID matches the hashCode of the current dialog
     * clears it. A late close from an earlier dialog instance leaves the newer dialog registered.
     */
    private BroadcastReceiver mPaymentDialogStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPaymentDialogOpened = intent.getBooleanExtra("EXTRA_IS_OPENED", false);
            int paymentDialogHash = intent.getIntExtra("EXTRA_DIALOG_ID", 0);

            if (!isPaymentDialogOpened && getPaymentsDialog() != null && paymentDialogHash == getPaymentsDialog().hashCode()) {
                setPaymentsDialog(null);
            }
        }
    };

    /**
     * Skipped when the prompt is disabled, when a payment is in progress, or when an offer popup
     * is already attached. Otherwise the report card data is downloaded first and the offer is
     * shown in the callback.
     */
    private BroadcastReceiver mPetHealthOfferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast("BOOKING_REQUEST_FOR_PET_HEALTH_OFFER");

            if (!DBCompany.isPetHealthPromptEnabled() || getPaymentsDialog() != null) return;

            if (getChildFragmentManager().findFragmentByTag(PetHealthOfferPopup.class.getSimpleName()) != null)
                return;

            DBBooking booking = BookingInfoHelper.getBookingFromIntent(intent, "BOOKING_EXTRA");

            if (booking == null) return;

            BookingInfoHelper.downloadPetHealthReportCardData(() -> {
                // Checked again after the download because it finishes asynchronously. By then the
                // fragment may be paused or payment may have started.
                if (!isResumed() || getPaymentsDialog() != null) return;
                BookingInfoHelper.showPetHealthOfferForCheckout(getChildFragmentManager(), booking, getOrder());
            });
        }
    };

    /**
     * Looks up the product by id, then by SKU. If both extras are present, the SKU result replaces
     * the id result. An id of -1 or an empty SKU ends the handling entirely. The advertisement id
     * and item source are written onto the product before it is handed to productToBuyReceived.
     */
    private BroadcastReceiver mCustomerDisplayItemToBuyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Item to buy received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_ITEM_TO_BUY_DID_ARRIVE");

            if (getPaymentsDialog() != null) {
                LogManager.log("Payment dialog is open, order items cannot be changed, ignoring.");
                return;
            }

            DBProductService productService = null;

            if (intent.hasExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY")) {
                int productServiceId = intent.getIntExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY", -1);
                if (productServiceId == -1) return;
                productService = SyncableEntity.findById(DBProductService.class, productServiceId);
            }

            if (intent.hasExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY")) {
                String productServiceSKU = intent.getStringExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY");
                if (TextUtils.isEmpty(productServiceSKU)) return;
                // Runs after the id lookup, so when a SKU is present it decides which product is
                // used.
                productService = DBProductService.findBySku(productServiceSKU, null);
            }

            if (productService == null) return;

            // Written onto the loaded product instance so the order item can record which
            // advertisement or source led to the sale.
            if (intent.hasExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY")) {
                productService.adId = intent.getIntExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY", 0);
            }

            if (intent.hasExtra("CUSTOMER_DISPLAY_SOURCE_OPTION")) {
                productService.itemSource = intent.getIntExtra("CUSTOMER_DISPLAY_SOURCE_OPTION",
                        DBOrderItem.ItemSource.Register.getValue());
            }

            productToBuyReceived(productService);
        }
    };

    /**
     * Ignored while a payment is in progress. The discount is looked up by id and, if found, added
     * to the order through selectedDiscountReceived.
     */
    private final BroadcastReceiver mCustomerDisplaySelectedDiscountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Selected discount received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_SELECTED_DISCOUNT_DID_ARRIVE");

            if (getPaymentsDialog() != null) {
                LogManager.log("Payment dialog is open, order items cannot be changed, ignoring.");
                return;
            }

            DBDiscount discount = getReceivedDiscount(intent);

            if (discount != null) {
                selectedDiscountReceived(discount);
            }
        }
    };

    /**
     * Mirror of the selected-discount receiver. A discount found by id is removed from the order
     * through unSelectedDiscountReceived.
     */
    private final BroadcastReceiver mCustomerDisplayUnSelectedDiscountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Unselected discount received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_UNSELECTED_DISCOUNT_DID_ARRIVE");

            if (getPaymentsDialog() != null) {
                LogManager.log("Payment dialog is open, order items cannot be changed, ignoring.");
                return;
            }

            DBDiscount discount = getReceivedDiscount(intent);

            if (discount != null) {
                unSelectedDiscountReceived(discount);
            }
        }
    };

    /**
     * The SumUp key is cleared here. The customer display receiver then clears its own key and
     * applies the same payment-dialog guard and lookup.
     */
    private final BroadcastReceiver mSumupSelectedDiscountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("SumUp", "Selected discounts received");
            BroadcastManager.clearStickyBroadcast("SUMUP_SELECTED_DISCOUNT_DID_ARRIVE");
            // process the same as discounts coming from Customer Display
            mCustomerDisplaySelectedDiscountReceiver.onReceive(context, intent);
        }
    };

    /**
     * Builds one DiscountInfo per JSON entry and matches its uid to a local discount by external
     * id; the name stays empty when there is no match. A parse failure ends the handling without a
     * popup. Accepting records the id in the order's applied set, stores the name and broadcasts
     * the discount if it matches a local one. Skipping only clears the stored name.
     */
    private final BroadcastReceiver mSumupSelectedUnmatchedDiscountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast("SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE");
            String selectedDiscountId = intent.getStringExtra("SUMUP_SELECTED_UNMATCHED_DISCOUNT_ID");
            String selectedDiscountName = intent.getStringExtra("SUMUP_SELECTED_UNMATCHED_DISCOUNT_NAME");
            String availableDiscountsRawJson = intent.getStringExtra("SUMUP_AVAILABLE_UNMATCHED_DISCOUNTS");

            LogManager.logWithPrefix("SumUp", "Selected unmatched discounts received: %s", selectedDiscountId);

            final List<SumupDiscountConfirmationFragment.DiscountInfo> discountsInfoList = new ArrayList<>();
            try {
                JSONArray availableDiscounts = new JSONArray(availableDiscountsRawJson);
                for (int i = 0; i < availableDiscounts.length(); i++) {
                    JSONObject discountJson = availableDiscounts.getJSONObject(i);
                    String externalId = discountJson.optString("uid");
                    DBDiscount existingDiscount = DBDiscount.findByExternalId(externalId);
                    String matchedName = existingDiscount != null ? existingDiscount.getName() : "";
                    SumupDiscountConfirmationFragment.DiscountInfo info =
                            new SumupDiscountConfirmationFragment.DiscountInfo(
                                    externalId,
                                    discountJson.optString("name"),
                                    discountJson.optString("type"),
                                    discountJson.optInt("pointCost"),
                                    matchedName
                            );
                    discountsInfoList.add(info);
                }
            } catch (JSONException e) {
                LogManager.log("Failed to parse available discounts");
                LogManager.log(e);
                return;
            }

            // The set is read from the order's custom attributes. The accept handler adds to this
            // same set, so the id is recorded on the order and the same discount isn't offered
            // twice.
            final Set<String> sumupAppliedDiscounts = getOrder().getCustomAttributes().sumupAppliedDiscounts;
            if (sumupAppliedDiscounts.contains(selectedDiscountId)) {
                LogManager.logWithPrefix("SumUp", "sumupAppliedDiscounts already contain " + selectedDiscountId);
                return;
            }
            SumupDiscountConfirmationPopup discountConfirmationPopup = new SumupDiscountConfirmationPopup();
            discountConfirmationPopup.setSelectedDiscountId(selectedDiscountId);
            discountConfirmationPopup.setSelectedDiscountName(selectedDiscountName);
            discountConfirmationPopup.setAvailableDiscounts(discountsInfoList);
            discountConfirmationPopup.setEventListener(new SumupDiscountConfirmationFragment.EventListener() {
                @Override
                public void onSkipButtonPressed() {
                    LogManager.logWithPrefix("SumUp", "User chose 'Skip'");
                    SumUpManager.setLastSelectedDiscountName(null);
                    discountConfirmationPopup.dismiss();
                }

                @Override
                public void onAcceptButtonPressed(String externalDiscountId, String discountName) {
                    LogManager.logWithPrefix("SumUp", "User chose 'Accept' for discount %s", externalDiscountId);
                    sumupAppliedDiscounts.add(externalDiscountId);
                    SumUpManager.setLastSelectedDiscountName(discountName);
                    SumUpManager.broadcastDiscountIfMatched(externalDiscountId);
                    discountConfirmationPopup.dismiss();
                }
            });
            discountConfirmationPopup.show(getChildFragmentManager(), "discountConfirmationPopup");
        }
    };

    /**
     * The external user id is stored on the order even while payment is in progress; only the
     * customer change is skipped then. An empty id clears the customer and every SumUp discount
     * applied so far. A customer already set with the same phone ends the handling. Otherwise the
     * phone is looked up locally: a match becomes the order customer, and no match stores the
     * received info on the order.
     */
    private final BroadcastReceiver mSumupCustomerArrivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("SumUp", "Customer info received");
            BroadcastManager.clearStickyBroadcast("SUMUP_CUSTOMER_INFO_DID_ARRIVE");
            Object customerInfoObject = intent.getSerializableExtra("CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY");
            DBOrder.OrderCustomerInfo customerInfo = (DBOrder.OrderCustomerInfo) customerInfoObject;
            DBOrder order = getOrder();
            if (order != null) {
                LogManager.logWithPrefix("SumUp", "Setting externalUserId %s for the order %s", customerInfo.externalUserId, this);
                order.getCustomAttributes().externalUserId = customerInfo.externalUserId;

                if (getPaymentsDialog() != null) {
                    LogManager.logWithPrefix("SumUp", "Payment dialog is open, customer cannot be changed, ignoring.");
                    return;
                }
                // Handling continues after this block. With the customer cleared, the local phone
                // lookup below still runs.
                if (TextUtils.isEmpty(customerInfo.externalUserId)) {
                    clearOrderCustomer();
                    order.getCustomAttributes().sumupAppliedDiscounts.clear();
                }

                DBCustomer customer = order.getCustomer();
                if (customer != null && !TextUtils.isEmpty(customerInfo.cellPhone) && Objects.equals(customer.cellPhone, customerInfo.cellPhone)) {
                    LogManager.logWithPrefix("SumUp", "Customer with phone %s has been already set for the order, ignoring", customerInfo.cellPhone);
                    return;
                }
                customer = DBCustomer.findByCellPhone(customerInfo.cellPhone);
                if (customer == null) {
                    order.setCustomerInfo(customerInfo);
                } else {
                    // The terminal's point balance replaces the local one, or 0 when the terminal
                    // sent none.
                    customer.points = customerInfo.pointsBalance != null ? customerInfo.pointsBalance.intValue() : 0;
                    setOrderCustomer(customer, false);
                }
                invalidateShoppingCart();
            }
        }
    };

    public CustomerDisplayActivityStatus getCustomerDisplayActivityStatus() {
        return mCustomerDisplayActivityStatus;
    }

    /**
     * A repeated value returns early, so only real changes are logged.
     */
    public void setCustomerDisplayActivityStatus(CustomerDisplayActivityStatus customerDisplayActivityStatus) {
        if (mCustomerDisplayActivityStatus == customerDisplayActivityStatus) {
            return;
        }
        mCustomerDisplayActivityStatus = customerDisplayActivityStatus;
        LogManager.log("CD activity status changed to: %s", customerDisplayActivityStatus);
    }

    /**
     * Adds with showDetails true. The EZLinks import uses this form and then adjusts the returned
     * item.
     */
    protected DBOrderItem addProductService(DBProductService productService) throws Exception {
        return addProductService(productService, true);
    }

    public PaymentsFragmentDialog getPaymentsDialog() {
        return mPaymentsDialog;
    }

    /**
     * Calls observeSumupEvents(true) every time. The three SumUp sticky receivers end up
     * registered only while no payments dialog is set; the transaction-state receiver stays
     * registered either way.
     */
    public void setPaymentsDialog(PaymentsFragmentDialog paymentsDialog) {
        mPaymentsDialog = paymentsDialog;
        observeSumupEvents(true);
    }

    /**
     * Deposit orders are loaded first. The cart is then set back to Default, which undoes the
     * Loading state set during the download. Finally a full-screen payments dialog is created,
     * stored and shown in the child fragment manager.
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
     * A download runs only when the order has a previous order and its deposit orders aren't
     * loaded yet. Success or failure both run the action, so a failed download doesn't block
     * payment; deposit orders then stay unset. In every other case the action runs at once.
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
     * One receiver handles both the IN_PROGRESS and CANCELLED actions. The sticky entry is cleared
     * under whichever action arrived. CANCELLED sets the status to None, and any other action sets
     * DataEntering.
     */
    private BroadcastReceiver mCustomerDisplayActivityProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            LogManager.logWithPrefix("FROM CD", "Customer activity notification: %s", action);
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

    /**
     * A reward amount of null means the customer display is still loading rewards, so the status
     * becomes DataLoading. When info already exists, an in-progress message for the same phone, or
     * for the same Thanx user and reward, doesn't replace info that already has a valid reward.
     * For example, existing info with phone 555 and a reward is kept when info for 555 arrives
     * with a null rewardAmount.
     */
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
                    boolean isCDReceivingInProgress = receivedInfo.rewardAmount == null;

                    if (alreadyExistingInfo == null) {
                        // Simply set new data if there is no already set customer info for order
                        orderToEdit.setCustomerInfo(receivedInfo);
                    } else {
                        boolean isTheSamePhoneNumber = !TextUtils.isEmpty(receivedInfo.cellPhone) && receivedInfo.cellPhone.equals(alreadyExistingInfo.cellPhone);
                        boolean isTheSameThanxUserId = DBLoyaltyProgram.isThanx() && alreadyExistingInfo.isThanxUserValid() && Objects.equals(alreadyExistingInfo.thanxUserId, receivedInfo.thanxUserId);
                        boolean isTheSameThanxSelectedRewardId = DBLoyaltyProgram.isThanx() && alreadyExistingInfo.isThanxRewardSelected() && Objects.equals(alreadyExistingInfo.thanxRewardId, receivedInfo.thanxRewardId);
                        // && binds tighter than ||, so the Thanx user and reward checks count only
                        // together. A matching phone alone is enough on the other side.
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
                        // A lookup is needed when the order has no valid customer or that
                        // customer's phone differs from the one just received.
                        boolean shouldLoadCustomerFromDatabase = !DBCustomer.isValidCustomer(orderCustomer) || !Objects.equals(orderCustomer.cellPhone, receivedInfo.cellPhone);
                        if (shouldLoadCustomerFromDatabase) {
                            DBCustomer customer = TextUtils.isEmpty(receivedInfo.cellPhone)
                                    ? null
                                    : DBCustomer.findByCellPhone(receivedInfo.cellPhone);

                            // Replace the order customer if a local customer was found or the order already had a valid one
                            if (customer != null || DBCustomer.isValidCustomer(orderCustomer)) {
                                // The explicit display redraw below is skipped because the order
                                // customer is being replaced here.
                                shouldRedrawOrder = false;
                                clearOrderCustomer();
                                if (customer == null) {
                                    // With no local match, the received info is stored again after
                                    // the previous customer is cleared.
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
                // A customer id of 0 means the legacy message names no customer.
                if (customerId == 0) {
                    return;
                }

                DBCustomer customer = SyncableEntity.load(DBCustomer.class, customerId);
                if (customer == null) {
                    return;
                }

                setOrderCustomer(customer, false);
            }

            // The legacy path always ends with status None. The main path ends with DataLoading
            // while rewards are still loading.
            setCustomerDisplayActivityStatus(status);
            invalidateShoppingCart();
        }
    };

    /**
     * Unlike the other customer-display receivers, the sticky entry is left in place while payment
     * is in progress. After that check, the tip amount goes through the same path as a tip picked
     * on this device.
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

    /**
     * An EZLinks check-in list arrives on the REMOTE_PRODUCTS_DID_ARRIVE broadcast. A null or
     * empty list is ignored by addTeeProCheckInsFromList.
     */
    private BroadcastReceiver mEzTeeProductsDidArriveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<EZLinksSyncManager.EZTeeProCheckIn> checkIns = (List<EZLinksSyncManager.EZTeeProCheckIn>) intent.getSerializableExtra("REMOTE_PRODUCTS_INFO_KEY");
            addTeeProCheckInsFromList(checkIns);
        }
    };

    /**
     * A missing extra defaults to 0. Ids rejected by isValidEntityId return null without a
     * database lookup.
     */
    private DBDiscount getReceivedDiscount(Intent intent) {
        int discountId = intent.getIntExtra("CUSTOMER_DISPLAY_DISCOUNT_ID_KEY", 0);
        if (!SyncableEntity.isValidEntityId(discountId)) {
            return null;
        }
        return SyncableEntity.findById(DBDiscount.class, discountId);
    }

    /**
     * Only dismisses the alert. Its dismiss listener clears the field.
     */
    private void clearSumUpAlert() {
        if (mSumUpWarningAlert != null) {
            mSumUpWarningAlert.dismiss();
        }
    }

    /**
     * Does nothing when no cart fragment is available.
     */
    protected void setShoppingCartState(BaseShoppingCartFragment.State state) {
        BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
        if (shoppingCartFragment != null) {
            shoppingCartFragment.setState(state);
        }
    }

    /**
     * The first refresh after the order gets items marks it started and starts SumUp when SumUp is
     * the payment provider, so SumUp starts once per order. On phones the item-count title is
     * refreshed while the detail view is visible.
     */
    protected void invalidateShoppingCart() {
        LogManager.performanceLog("invalidateShoppingCart START");
        getShoppingCartFragment().invalidateView();
        LogManager.performanceLog("invalidateShoppingCart after getShoppingCartFragment().invalidateView()");
        DBOrder order = this.getOrder();
        if (order != null && !order.getCustomAttributes().orderStarted && !order.getItems().isEmpty()) {
            order.setOrderStarted(true);
            if (SumUpManager.isPaymentProvider()) {
                SumUpManager.start(getActivity().getApplicationContext());
            }
        }

        if (!ICDevice.isTablet() && mDetailContainer != null && mDetailContainer.getVisibility() == View.VISIBLE) {
            showOrderItemsCountTitle();
        }
        LogManager.performanceLog("invalidateShoppingCart END");
    }

    /**
     * Lets the order recompute from its own change hook first, then redraws the cart.
     */
    public void onOrderChanged() {
        DBOrder order = getOrder();
        if (order != null) {
            order.onOrderChanged();
        }
        invalidateShoppingCart();
    }

    /**
     * Registers or unregisters every receiver, depending on the flag. With golf enabled, cached
     * EZLinks check-ins are added to the order first. Sticky keys deliver an entry that was stored
     * before observing began; plain broadcasts don't.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        DBCompany company = DBCompany.currentCompany();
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
        // The sticky SDK state receiver is observed regardless of payment state, unlike the SumUp
        // event receivers.
        BroadcastManager.observeStickyBroadcast(observe, "SUMUP_CHANGED_SDK_STATE", mSumUpSdkStateChangedReceiver);

        BroadcastManager.observeBroadcast(observe, "PAYMENTS_DIALOG_TAG", mPaymentDialogStateReceiver);
        BroadcastManager.observeBroadcast(observe, "USER_DID_SWITCH_ON_DEVICE_EVENT", mUserDidSwitchReceiver);
        BroadcastManager.observeBroadcast(observe, "ORDER_UPDATED", mOrderUpdatedReceiver);
    }

    private void observeSumupEvents(boolean observe) {
        // Customer, discount and unmatched-discount events are observed only when no payments
        // dialog is set. The transaction-state receiver follows the plain flag.
        boolean observeWithoutDialog = observe && getPaymentsDialog() == null;
        observeSumupEvent(observeWithoutDialog, "SUMUP_CUSTOMER_INFO_DID_ARRIVE", mSumupCustomerArrivedReceiver);
        observeSumupEvent(observeWithoutDialog, "SUMUP_SELECTED_DISCOUNT_DID_ARRIVE", mSumupSelectedDiscountReceiver);
        observeSumupEvent(observeWithoutDialog, "SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE", mSumupSelectedUnmatchedDiscountReceiver);
        BroadcastManager.observeBroadcasts(observe, mSumUpTransactionStateChangedReceiver, "SUMUP_CHANGED_TRANSACTION_STATE");
    }

    /**
     * Registration and unregistration both run 500 ms later. When observing, the list returned for
     * the key is cut down to its last intent first, so only the newest SumUp event is delivered.
     * For example, three stored customer-info intents become just the third.
     */
    private void observeSumupEvent(boolean observe, String broadcastKey, BroadcastReceiver receiver) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (observe) {
                    // Keep only the latest sticky broadcast for this key before starting to observe
                    List<Intent> sumupIntents = BroadcastManager.stickyBroadcastIntentsFor(broadcastKey);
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

    /**
     * Unfinished-order recovery runs one second after view creation. Phones also get the add-items
     * action in the module toolbar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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

    /**
     * Refreshes Astro rewards and the loyalty balance every time the module becomes active.
     */
    @Override
    public void onActivated() {
        super.onActivated();
        loadAstroRewardsIfNeeded(getOrder());
        loadBonusAmountIfNeeded();
    }

    /**
     * Saves the current order as on-hold whenever the fragment pauses, so
     * startUnfinishedOrderRecovery can find it after a restart.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveUnfinishedOrder(getOrder());
    }

    /**
     * Runs the action only when the order can be edited; otherwise a warning is shown. The return
     * value tells whether the action ran.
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

    /**
     * Counts as locked when there is no order, when it is disabled, or when changes are
     * disallowed. showPaymentsDialog disallows changes, and initWithOrder does so for EBT payments
     * and LevelUp returns.
     */
    protected boolean isOrderLocked() {
        DBOrder order = getOrder();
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
        // Overlapping calls aren't extended: each posts its own reset. With 500 ms calls at t=0
        // and t=300, adding unblocks at t=500 because the first reset clears the flag.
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

        DBSentToKitchen.deleteForItems(orderItems);
    }

    /**
     * Saving null removes the stored key. The Adyen transaction reference cache is cleared at the
     * same time.
     */
    private void clearUnfinishedOrder() {
        saveUnfinishedOrder(null);
        AdyenManager.seTransactionReferenceCache(null);
    }

    private void saveUnfinishedOrder(DBOrder order) {
        saveUnfinishedOrder(order, false);
    }

    /**
     * A null order, an order with no items, or an order from another company removes the stored
     * key instead. Otherwise the order is locked for local sync, set on hold, saved and its
     * mobileId stored. validateOrderAndShowPaymentDialog passes true for updateTimeStamp; onPause
     * passes false.
     */
    private void saveUnfinishedOrder(DBOrder order, boolean updateTimeStamp) {
        if(order == null || order.getItems().isEmpty() || !order.isFromCurrentCompany()) {
            if(Settings.hasKey("UNFINISHED_ORDER_MID_KEY")) {
                LogManager.log("Unfinished order info is cleared.");
                Settings.removeKey("UNFINISHED_ORDER_MID_KEY");
            }

            return;
        }

        LogManager.log("Unfinished order saved as on-hold.");

        LocalSyncManager.getInstance().setOrderLock(order.mobileId, true, null);

        order.setOnHold(true, updateTimeStamp);
        order.saveWithRelations();

        Settings.putLong("UNFINISHED_ORDER_MID_KEY", order.mobileId);
    }

    /**
     * The order is saved as on-hold and shared before splitting. After a split the register starts
     * a fresh order. In a full-service restaurant that locks out after every sale, closing the
     * popup then signs out, but only if the order was actually split. When every bill is paid, the
     * dismiss listener is removed first so that path completes the order without a sign-out.
     */
    protected void showSplitBill() {
        final DBOrder order = getOrder();
        order.saveAsOnHoldAndNotify();

        final SplitBillPopup splitBillPopup = new SplitBillPopup();
        splitBillPopup.setOrder(order);
        splitBillPopup.setEventListener(new SplitBillPopup.EventListener() {
            @Override
            public void onBillSplit() {
                initWithNewOrder();

                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant && company.shouldLockOutAfterEverySale()) {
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
                splitBillPopup.setDismissListener(null);
                splitBillPopup.dismiss();

                onOrderComplete(order);
            }
        });
        splitBillPopup.show(getFragmentManager(), SplitBillPopup.class.getName());
    }

    /**
     * Uses the absolute item count in the plural string, or 0 when there is no order.
     */
    protected void showOrderItemsCountTitle() {
        RootActivity rootActivity = (RootActivity) getActivity();
        if (rootActivity == null) return;

        int order_items = getOrder() == null ? 0 : getOrder().getItemsAbsCount();

        rootActivity.setModuleTitle(LocalizationManager.getQuantityString(com.velmeren.isskit.R.plurals.items_format, order_items, order_items));
    }

    /**
     * Puts one add-items action on the module bar. Tapping it opens the inventory popup for the
     * current order, with this fragment as its listener.
     */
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
                mInventoryPopupFragment = InventoryPopupFragment.show(getChildFragmentManager(), getOrder(), BaseRegisterFragment.this);
            }
        });

        rootActivity.setModuleActionsViews(getModuleType(), actionsViews);
    }

    /**
     * Dismisses any open inventory popup. The back button then hides the detail view again.
     */
    protected void showDetailFragment() {
        showOrderItemsCountTitle();
        mDetailContainer.setVisibility(View.VISIBLE);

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

    /**
     * Restores the module's own title and removes the back button handler.
     */
    protected void hideDetailFragment() {
        mDetailContainer.setVisibility(View.GONE);

        RootActivity rootActivity = (RootActivity)getActivity();
        rootActivity.setUpBackButton(getModuleType(), null);
        rootActivity.setModuleTitle(rootActivity.getCurrentModule().getTitle());
    }

    /**
     * The key is cleared before anything else, so recovery is tried once per stored id. If that
     * order is already loaded, a new order starts only when the stored copy is gone or deleted.
     * Otherwise an order that exists, isn't deleted, belongs to the current company, is on hold
     * and isn't complete is reopened. It is reopened by broadcasting the register module with its
     * database id, which processInfoForPage passes to processOnHoldOrderResume.
     */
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
        if(unfinishedOrder != null && !unfinishedOrder.isDeleted && unfinishedOrder.isFromCurrentCompany()
                && unfinishedOrder.isOnHold() && !unfinishedOrder.isComplete()) {
            LogManager.log("Unfinished order resuming request: %s", unfinishedOrder);
            DeviceManager.recordAnalyticsEvent("order_recovered");

            IntentBuilder
                    .activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                    .putUserInfo("onHoldOrderModelId", unfinishedOrder.getId())
                    .broadcast();
        } else {
            LogManager.log("Unfinished order is not found or doesn't need to be resumed: %d", unfinishedOrderMobileId);
        }
    }


    /**
     * Does nothing here; a subclass can override it to add the product the customer display
     * picked.
     */
    protected void productToBuyReceived(DBProductService product) {}

    /**
     * A discount already applied is ignored. When stacking is off, loyalty discounts are removed
     * before the new one is added. For example, applied [A (loyalty), B] plus a received C becomes
     * [B, C].
     */
    protected void selectedDiscountReceived(DBDiscount discount) {
        DBOrder order = getOrder();
        DBCompany currentCompany = DBCompany.currentCompany();

        if(order == null || currentCompany == null) {
            return;
        }

        List<DBDiscount> discounts = order.getAppliedDiscounts();
        if(discounts.contains(discount)) {
            return;
        }

        if(!currentCompany.allowDiscountStacking) {
            discounts.removeAll(order.getAppliedLoyaltyDiscounts());
        }

        discounts.add(discount);
        order.applyDiscounts(discounts);

        invalidateShoppingCart();
    }

    /**
     * Only a discount that is currently applied is removed and reapplied as the new list.
     */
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


    /**
     * Saved orders get a save-and-close message and unsaved ones a cancel message. Either way,
     * confirming goes through onOrderCancelRequested.
     */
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

    /**
     * Saved orders are closed directly. An unsaved order needs an employee with the cancel
     * permission to enter a PIN.
     */
    protected void onOrderCancelRequested() {
        DBOrder order = getOrder();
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

    /**
     * Saved orders close with a toast that names the orders or tickets list; the sharing wording
     * is used when local sync is active or a kitchen display runs without live streaming. Disabled
     * orders are deleted with their relations. Other orders only clear the unfinished-order
     * record. A new empty order is loaded last.
     */
    protected void cancelOrder() {
        DBOrder order = getOrder();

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

        if (order.isDisabled()) {
            order.deleteWithRelations();
        } else {
            clearUnfinishedOrder();
        }

        initWithNewOrder();
    }

    /**
     * Forgets the last SumUp discount name, loads an empty order, then shows the location access
     * alert if needed.
     */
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
        // Disabled returns false. Expired forces the close dialog, and Closed forces the open
        // dialog. Any other state returns false, so the caller continues immediately.
        if (DBCashRegister.getCurrentState() == DBCashRegister.State.Disabled) {
            return false;
        }

        final DBCashRegister.State currentRegisterState = DBCashRegister.getCurrentState();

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
        // When the drawer is protected, the current employee must authorize again before the
        // dialog opens.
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

    /**
     * Closing first asks about unadjusted tips. The recursive call passes false so that check
     * isn't repeated. Only onSuccess continues here, which happens when there are no unadjusted
     * tips or the user chooses Proceed. The cash drawer is opened before the dialog is shown, and
     * the dialog is tagged with the type name.
     */
    private void showDrawerDialog(final DrawerDialog.DrawerType type, final Runnable successAction, boolean isTipAdjustCheckNeeded) {
        if (isTipAdjustCheckNeeded && type == DrawerDialog.DrawerType.Close) {
            checkTipAdjustment(new Callback<Object>() {
                @Override
                public void onSuccess(Object data) {
                    showDrawerDialog(type, successAction, false);
                }
            });
            return;
        }

        openCashDrawerOfDefaultPrinter();

        DrawerDialog dialog = new DrawerDialog();
        dialog.setType(type);
        dialog.setSuccessAction(successAction);
        dialog.show(getFragmentManager(), type.toString());
    }

    /**
     * Without a default printer, a toast is shown and a printer refresh is started instead.
     */
    protected void openCashDrawerOfDefaultPrinter() {
        Printer defaultPrinter = DeviceManager.getDefaultPrinter();
        if (defaultPrinter == null) {
            ICAlertDialog.toastError(R.string.no_default_printer);
            DeviceManager.refreshPrinters();
            return;
        }
        defaultPrinter.openCashDrawer();
    }

    /**
     * Returns false only when clock-in is required and there is no current user, or the user can
     * clock in but hasn't. In that case a dialog offers to open the Time Clock module with this
     * employee selected. Employees who can't clock in always pass.
     */
    protected boolean validateClockInForSaleRequirement() {
        DBTimeClockSettings settings = DBTimeClockSettings.currentTimeClockSettings();
        if(settings != null && settings.requireClockInForSale) {
            final DBEmployee currentUser = DBEmployee.getCurrentUser();
            if(currentUser == null) {
                ICAlertDialog.error(R.string.no_current_user);
                return false;
            }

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
                        setCustomerDisplayActivityStatus(CustomerDisplayActivityStatus.None);
                        onChargeButtonPressed();
                    }
                }
        );

        return true;
    }

    /**
     * Proceeding cancels the pending loads and jumps straight to validateOrderAndRunIfValid. The
     * false return tells the caller to stop for now.
     */
    protected boolean validatePendingDataLoading(final Runnable successAction) {
        final BaseShoppingCartFragment shoppingCartFragment = getShoppingCartFragment();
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

    /**
     * Each step may take over. Customer-display activity asks first, tips resume through
     * onTipAmountSelected, and drawer dialogs receive the payment step as their success action.
     * Only when none of them steps in does payment run directly.
     */
    public void onChargeButtonPressed() {
        LogManager.log("Charge button pressed.");

        if(checkCustomerDisplayActivity()) {
            return;
        }

        // Cleared here, so a charge started from this button never carries a rain check request
        // into showPaymentsDialog.
        mRainCheckRefundRequested = false;

        if (promptForTipsIfNeeded()) {
            return;
        }

        final Runnable afterCashRegisterTask = this::validateOrderAndShowPaymentDialog;

        if (showCashRegisterDialogIfNeeded(afterCashRegisterTask)) {
            return;
        }

        afterCashRegisterTask.run();
    }

    /**
     * Prompts only when tips are enabled and none are added yet, the amount to pay is 0, the
     * tip-eligible subtotal is not 0, and no order request is attached. For example, a
     * tip-eligible subtotal of 20 builds TipsInfo(20, 0). The customer display collects the tip
     * when it can; otherwise a local popup does. A true return stops the charge flow.
     */
    protected boolean promptForTipsIfNeeded() {
        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
        boolean tipsEnabled = tipSettings.tipsEnabled;
        boolean tipsAdded = mOrder.tips > 0 || !mOrder.getPaymentsWithTips().isEmpty();
        boolean orderBalanceIsZero = mOrder.getTotalToPay() == 0;
        boolean orderIsNotTippable = mOrder.getTipEligibleSubTotal() == 0;
        boolean orderAttachedToOrderRequest = DBOrderRequest.hasRelatedOrderRequest(mOrder);

        if (tipsEnabled && !tipsAdded && orderBalanceIsZero && !orderIsNotTippable && !orderAttachedToOrderRequest) {
            double tippableSubTotal = mOrder.getTipEligibleSubTotal();
            TipsInfo tipsInfo = new TipsInfo(tippableSubTotal, 0);

            if (DBCustomerDisplay.canPromptForTips()) {
                getCustomerDisplay().setTipsInfo(tipsInfo);
                getCustomerDisplay().pushState(CustomerDisplayServer.State.TIPS);

                mWaitingTipsPopup = WaitingTipsPopupFragment.show(getFragmentManager(), null, this);
                mWaitingTipsPopup.setDismissListener(dialogInterface -> mWaitingTipsPopup = null);
            } else {
                TipsPopupFragment.show(getFragmentManager(), tipsInfo, this);
            }

            return true;
        }

        return false;
    }

    /**
     * Also called by the customer display tips receiver. The new tips are spread among employees
     * and appended to the existing ones, then the flow continues to validation and payment.
     */
    @Override
    public void onTipAmountSelected(double amount) {
        if (mWaitingTipsPopup != null) {
            mWaitingTipsPopup.close();
        }
        getCustomerDisplay().updateTipState(null, amount);
        if (getCustomerDisplay().getState() == CustomerDisplayServer.State.TIPS) {
            getCustomerDisplay().popState();
        }
        // Builds a new list from the existing tips plus the new share and sets it back as the
        // order's tips.
        ArrayList<DBTip> previousTips = new ArrayList<>(mOrder.getTips());
        previousTips.addAll(mOrder.distributeTipsAmongEmployees(amount));
        mOrder.setTips(previousTips);
        validateOrderAndShowPaymentDialog();
    }

    /**
     * Returns the customer display to its previous screen if it is still on the tips screen.
     */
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

    /**
     * Only Synergy loyalty has an action here: a balance check popup that redraws the cart when it
     * closes. Other programs, or no program, do nothing.
     */
    public void onCustomerLongPressed() {
        DBOrder order = getOrder();
        if (order != null && order.isDisabled()) {
            ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
            return;
        }

        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (loyaltyProgram == null) {
            return;
        }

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

    /**
     * With local sync on, connectivity is tested first. If the test fails, the user may still put
     * the order on hold without sending it, or cancel. onComplete is handed to onPutHoldAllowed in
     * every path that proceeds.
     */
    public void onHoldButtonPressed(final Runnable onComplete) {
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

    /**
     * needToCheckRewards becomes the third argument of the four-argument setOrderCustomer;
     * customer display notification is off.
     */
    public void onCustomerSelected(DBCustomer customer, boolean needToCheckRewards) {
        setOrderCustomer(customer, true, needToCheckRewards, false);
    }

    public void onDisableAutomatedDiscountsStateChanged(final boolean disable) {
        // The three toggle handlers below change the order only when performActionOnOrder finds it
        // editable, then redraw the cart.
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

    /**
     * The order gets the parent account, or the customer itself when there is none, while the item
     * keeps the exact customer. The item also gets group 0 and the order's default salesperson,
     * then it is selected.
     */
    protected void selectItemForCustomer(DBOrderItem orderItem, DBCustomer customer) {
        getOrder().setCustomer(customer.getParentOrSelf());
        orderItem.setCustomer(customer);
        orderItem.customerGroupNumber = 0;
        orderItem.setSalesPerson(getOrder().getDefaultSalesperson());
        invalidateShoppingCart();

        if (!ICDevice.isTablet() && mDetailContainer.getVisibility() == View.VISIBLE) {
            showOrderItemsCountTitle();
        }

        onOrderItemSelected(orderItem);
    }

    // region PageFragment info processing

    @Override
    public void processInfoForPage(Map<String, Object> infoForPage) {
        // The unfinished-order record is cleared first. Each key is then handled on its own, so
        // one call can apply several. Resuming an on-hold order or an order with a balance blocks
        // adding items for 500 ms.
        clearUnfinishedOrder();

        if (infoForPage.containsKey("productService")) {
            Object buyAgainCustomerObj = infoForPage.get("buyAgainCustomer");
            if (buyAgainCustomerObj != null) {
                processBuyAgainCustomer(infoForPage.get("buyAgainCustomer"));
            }
            processBuyAgain(infoForPage.get("productService"));
        }

        if (infoForPage.containsKey("orderRequestId")) {
            processOrderRequest(infoForPage.get("orderRequestId"));
        }

        if (infoForPage.containsKey("onHoldOrderModelId")) {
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
            // Boolean.TRUE.equals treats a missing or non-Boolean value as false.
            boolean isPunchhQrCode = Boolean.TRUE.equals(infoForPage.get("isPunchhQrCode"));
            boolean isThanxQrCode = Boolean.TRUE.equals(infoForPage.get("isThanxQrCode"));
            Consumer<String> qrCodeProcessor = getQrCodeProcessor(isThanxQrCode, isPunchhQrCode);
            qrCodeProcessor.accept((String) customerQrCode);
        }

        if (infoForPage.containsKey("bookingWithDeposit")) {
            processDepositOrderCharge(infoForPage.get("bookingWithDeposit"));
        }

        if (infoForPage.containsKey("houseAccountOrderItem") && infoForPage.containsKey("houseAccountCustomer")) {
            processHouseAccountData(infoForPage.get("houseAccountOrderItem"), infoForPage.get("houseAccountCustomer"));
        }

        if (infoForPage.containsKey("bookingForDepositCharge")) {
            processAppointmentDepositCharge(infoForPage.get("bookingForDepositCharge"));
        }
    }

    /**
     * Thanx is checked before Punchh, with the generic scanner as the fallback. Each method
     * reference calls getShoppingCartFragment() once, when the reference is created.
     */
    private Consumer<String> getQrCodeProcessor(boolean isThanxQrCode, boolean isPunchhQrCode) {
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
        // Only a DBOrderItem together with a DBCustomer is handled; other value types are ignored.
        if(!(info instanceof DBOrderItem) || !(customerInfo instanceof DBCustomer)) {
            return;
        }

        selectItemForCustomer((DBOrderItem) info, (DBCustomer) customerInfo);
    }

    /**
     * The campaign id is cast to Integer. A null discount code is passed as an empty string.
     */
    private void processMarketingCampaign(Object campaignId, Object discountCode) {
        Map<Integer, String> promotions = new HashMap<>();
        promotions.put((Integer) campaignId, discountCode == null ? "" : (String) discountCode);
        getShoppingCartFragment().onPromotionsSelected(promotions);
    }

    private void processDiscount(Object info) {
        if(!(info instanceof DBDiscount)) {
            return;
        }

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
        // Values of the wrong type become null lists or false flags. A null item list makes
        // refundOrder list the excluded items in a warning.
        DBOrder order = loadOrder(info);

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

    /**
     * A non-Double amount becomes null. A failed refund is logged, and the cart is redrawn in
     * either case.
     */
    private void processOrderMembershipRefund(Object info, Object amount) {
        if (info instanceof DBMembershipInfo) {
            DBMembershipInfo membershipInfo = (DBMembershipInfo) info;
            Double amountForRefund = amount instanceof Double ? (Double) amount : null;

            try {
                onMembershipRefund(membershipInfo, amountForRefund);
            } catch (Exception e) {
                LogManager.log(e);
            }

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
        // Builds a new order with one tax-exempt, no-discount item priced at the booking's
        // deposit, and links the booking to both the order and the item. Nothing happens without a
        // deposit amount, the SKU product or a valid customer. A failure while building the item
        // is logged, and the order is still loaded.
        if (!(info instanceof DBBooking)) {
            return;
        }

        DBBooking booking = (DBBooking) info;
        DBProductService product = DBProductService.findBySku("002", "");
        if (booking.depositAmount == null || product == null) {
            return;
        }

        DBOrder depositOrder = createEmptyOrder();

        DBCustomer customer = booking.getCustomer();
        DBEmployee employee = booking.getEmployee();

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
            depositItem.setDisableAutomatedDiscounts(true);

            depositOrder.addItem(depositItem, 0, true);

            booking.setOrder(depositOrder);
            booking.setOrderItem(depositItem);
        } catch (Exception e) {
            LogManager.log(e);
        }

        initWithOrder(depositOrder);
    }

    /**
     * All entries go into one new order. Entries whose item isn't on a prepaid gift card account
     * are skipped. The order customer is set once per entry, so the last entry kept decides it.
     * Every part of each appointment is saved pointing at the order and item. The order is loaded
     * even when every entry was skipped.
     */
    private void processAppointmentDepositCharge(Object data) {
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

            depositOrder.setCustomer(customer.getParentOrSelf());
            try {
                orderItem.itemSource = DBOrderItem.ItemSource.BookingDeposit.getValue();
                orderItem.setPrice(depositAmount);
                // keep the gift card amount in sync with the item price
                giftCard.amount = depositAmount;
                // do not add tax to the deposit
                orderItem.setTaxExempt(true);
                orderItem.setDisableAutomatedDiscounts(true);

                depositOrder.addItem(orderItem, 0, true);

                for (DBBooking bookingPart : appointment.getAllParts()) {
                    bookingPart.setDepositOrder(depositOrder);
                    bookingPart.setOrderItem(orderItem);
                    bookingPart.saveWithoutRelations();
                }
            } catch (Exception e) {
                LogManager.log(e);
            }
        }

        initWithOrder(depositOrder);
    }

    // region Order resume

    private DBOrder loadOrder(Object info) {
        // Only a non-zero Long is treated as a database id. Any other value returns null.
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

        invalidateShoppingCart();
    }

    /**
     * The lookup runs after the current order is put on hold through onHoldButtonPressed. A
     * request that already has an order resumes that order. Otherwise the request fills the
     * register's order and sets its customer, or the guest customer, with bonus fetching on.
     */
    private void processOrderRequest(Object info) {
        if (!(info instanceof Integer)) {
            return;
        }
        final DBOrderRequest request = SyncableEntity.findById(DBOrderRequest.class, (Integer) info);
        if (request == null) {
            return;
        }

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

        onHoldButtonPressed(callback);
    }

    // endregion
    // region Payments dialogs

    protected void validateOrderAndShowPaymentDialog() {
        // The reward description is cleared on read, so the birthday notice shows only once. Its
        // dismiss listener re-enters this method, which then finds no description and moves on.
        // The order is saved as on-hold with a new timestamp before any dialog. Standalone refunds
        // need a permission PIN before validation.
        final DBOrder order = getOrder();
        String rewardDescription = null;
        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        if (customerInfo != null && customerInfo.rewardDescription != null) {
            rewardDescription = customerInfo.rewardDescription;
            customerInfo.rewardDescription = null;
        }
        saveUnfinishedOrder(order, true);
        // The match is case-insensitive and on a substring, so any description containing
        // "birthday" triggers the notice.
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
                    // Orders go to the kitchen here only when sending after the charge button is
                    // configured; showOrderFinalizePage covers sending after payment.
                    if (DBSentToKitchen.getTimeToSendAction() == DBSentToKitchen.TimeToSendAction.AfterChargeButton) {
                        sendOrderToKitchen(order);
                    }
                    if (LocationHelper.isEnabled()) {
                        order.setLocationData(LocationHelper.getLastLocation());
                    }
                    showPaymentsDialog();
                }
            };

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

    /**
     * The rain check flag is moved onto the order and reset, and changes are locked. Both happen
     * before the early returns, so they apply even when a dialog is already open or there is no
     * activity.
     */
    protected void showPaymentsDialog() {
        DBOrder order = getOrder();
        LogManager.log("Request to show payments dialog for order: %s", order);

        order.setIsRainCheckRefund(mRainCheckRefundRequested);
        mRainCheckRefundRequested = false;

        order.setChangesAllowed(false);

        if (getPaymentsDialog() != null) {
            LogManager.log("Payment dialog is already open: %s, ignoring...", getPaymentsDialog());
            return;
        }

        if (getActivity() == null) {
            return;
        }

        prepareShowingPaymentsDialog(order, this);
    }

    // endregion


    protected void refundOrderIfPermissible(final DBOrder order,
                                            final List<DBOrderItem> orderItemsForRefund,
                                            final List<DBTip> orderTipsForRefund,
                                            final List<DBOrder> depositOrdersForRefund,
                                            final boolean includeOrderFixedTax,
                                            final boolean includeServiceFee) {
        // After PIN approval a lock is taken on the refund operation id derived from the order's
        // mobileId. A lock failure shows a toast and no refund order is built.
        PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                5,
                R.string.enter_managers_pincode_to_make_refund,
                R.string.user_has_no_permissions_for_refund,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(final DBEmployee approvedBy) {
                        final Long orderRefundOperationId = DBEntityLock.mobileIdForOperation(order.mobileId, 1);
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
     * Only exceptions that carry an order item select it. actionsRequired on that item follows the
     * exception's type before the cart is redrawn.
     */
    protected void selectOrderItemWithError(DBOrder.OrderInvalidException exception) {
        final Object userData = exception.getUserData();
        if (!(userData instanceof DBOrderItem)) { return; }

        DBOrderItem failedItem = (DBOrderItem)userData;
        failedItem.actionsRequired = exception.getType().isActionRequired();

        invalidateShoppingCart();
        onOrderItemSelected(failedItem);
    }

    protected void refundOrder(DBOrder order,
                               List<DBOrderItem> orderItemsForRefund,
                               List<DBTip> orderTipsForRefund,
                               List<DBOrder> depositOrdersForRefund,
                               boolean includeOrderFixedTax,
                               boolean includeServiceFee) {
        // Each original item is matched to a return item that points back to it. Unmatched items
        // are listed, but the warning appears only when no explicit item list was given. For
        // example, items A and B with only A in the return order lists "- B".
        final DBOrder returnOrder = order.createRefundOrder(orderItemsForRefund,
                                                            orderTipsForRefund,
                                                            depositOrdersForRefund,
                                                            includeOrderFixedTax,
                                                            includeServiceFee);
        
        boolean isEveryItemRefundable = true;
        StringBuilder declinedItemNames = new StringBuilder();

        for (final DBOrderItem item : order.getItems()) {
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

        if (orderItemsForRefund != null){
            isEveryItemRefundable = true;
        }

        if (!isEveryItemRefundable){
            final String warningMessage = String.format("%s:\n\n%s", LocalizationManager.getString(R.string.these_items_were_not_included_to_refund), declinedItemNames);
            ICAlertDialog.warning(warningMessage);
        }

        // Return orders with a LevelUp transaction go straight to a payments dialog whose listener
        // finalizes, completes or clears it. Other return orders are loaded into the register to
        // be charged.
        if (returnOrder.isLevelUpTransactionAttached()) {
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
     * Also stores the order's temporary id under CURRENT_TRANSACTION_ID and gives its mobileId to
     * the customer display server. The order must not be null.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        Settings.putString("CURRENT_TRANSACTION_ID", order.temporaryOrderId);
        CustomerDisplayServer.getInstance().setCurrentOrderMobileId(String.valueOf(order.mobileId));
    }

    private void processOnHoldOrderResume(Object info, Object showPaymentDialog, Object bookingInfo) {
        // Non-Long ids and 0 are ignored. A non-null showPaymentDialog is cast to Boolean. A
        // booking id is used only when it is a Long.
        if (!(info instanceof Long)) { return; }
        Long orderModelId = (Long)info;
        Boolean proceedToTakePayment = showPaymentDialog != null ? (Boolean)showPaymentDialog : false;

        if (orderModelId == 0L) {
            return;
        }

        final DBOrder order = SyncableEntity.load(DBOrder.class, orderModelId);
        if (order == null) { return; }

        Long bookingModelId = bookingInfo instanceof Long ? (Long)bookingInfo : null;
        resumeOrder(order, proceedToTakePayment, bookingModelId);
    }

    private void resumeOrder(final DBOrder order) {
        resumeOrder(order, false, null);
    }

    /**
     * Nothing changes until the lock is granted. Then the order resumes, the current user becomes
     * its salesperson and it is loaded. Payment takes precedence over reopening the booking
     * editor, which is requested by a BOOKING_FOR_EDIT broadcast.
     */
    private void resumeOrder(final DBOrder order, final boolean proceedToTakePayment, final Long bookingModelId) {
        LogManager.log("Order resume requested: %s", order.getDebugDescription());

        LocalSyncManager.getInstance().setOrderLock(order.mobileId, true, new Callback() {
            @Override
            public void onSuccess(Object data) {
                order.resume();
                order.assignSalesPerson(DBEmployee.getCurrentUser(), true);

                initWithOrder(order);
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
     * Deleted orders and the order already loaded are rejected with a toast. The previous order is
     * resaved unless it was deleted elsewhere, then unlocked and shared, along with its pay-later
     * and returned orders. The new order is taken out of the cache if saved and marked editable
     * unless it has EBT payments or is a LevelUp return. It becomes the current order, and the
     * cart and SumUp are set up for it.
     */
    protected void initWithOrder(DBOrder order) {
        LogManager.lineSeparator();
        LogManager.log("Register inited with new order: %s", order);

        if (order.isDeleted) {
            LogManager.log("Attempt to resume deleted order, ignoring...");
            ICAlertDialog.toastError(R.string.order_deleted_error);
            return;
        }

        CustomerDisplayServer.getInstance().popToRootState(order);

        DBOrder currentOrder = getOrder();
        if (currentOrder != null) {
            boolean isInitedWithTheSameOrder = order.mobileId.equals(currentOrder.mobileId);
            if (isInitedWithTheSameOrder) {
                LogManager.log("Same order is already in Register, ignoring...");
                ICAlertDialog.toastError(R.string.order_already_resumed_error);
                return;
            }

            currentOrder.removeVirtualPaymentsIfNeeded();

            if (currentOrder.isSaved()) {
                // Reload from the db, since the cached copy may not reflect a deletion made elsewhere
                DBOrder reloadedCurrentOrder = SyncableEntity.findByMobileId(DBOrder.class, currentOrder.mobileId);

                currentOrder.removeFromCacheWithRelations();

                // Skip resaving an order that has been deleted elsewhere
                if (reloadedCurrentOrder != null && reloadedCurrentOrder.isDeleted) {
                    LogManager.log("Previous current order was deleted elsewhere, skipping resave: %s", currentOrder);
                } else {
                    if (!currentOrder.isFinalized()) {
                        currentOrder.prepareTotals();
                    }
                    // Locked against changes before saving, so the closed order is stored as not
                    // editable.
                    currentOrder.setChangesAllowed(false);
                    currentOrder.saveWithRelations();
                }
            }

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
                // The refund lock on the old returned order is released only when the new order
                // doesn't refer to that same returned order.
                if (newReturnedOrder == null || !Objects.equals(newReturnedOrder.mobileId, currentReturnedOrder.mobileId)) {
                    Long orderRefundOperationId = DBEntityLock.mobileIdForOperation(currentReturnedOrder.mobileId, 1);
                    LocalSyncManager.getInstance().setOrderLock(orderRefundOperationId, false, null);
                }
            }
        }

        if (order.isSaved()) {
            order.removeFromCacheWithRelations();
        }

        boolean changesAllowed = !order.hasEbtPayments() && !order.isLevelUpReturn();
        order.setChangesAllowed(changesAllowed);
        // Orders loaded with items already count as started, so invalidateShoppingCart won't start
        // SumUp again for them.
        order.setOrderStarted(!order.getItems().isEmpty());

        setCustomerDisplayActivityStatus(CustomerDisplayActivityStatus.None);

        LogManager.performanceLog("BRF.initWithOrder before setOrder()");
        setOrder(order);
        LogManager.performanceLog("BRF.initWithOrder after setOrder()");

        AstroRewardsSyncManager.clearCache();

        LogManager.performanceLog("BRF.initWithOrder before loadOrderRelatedInfo()");
        getShoppingCartFragment().loadOrderRelatedInfo(order);
        LogManager.performanceLog("BRF.initWithOrder after loadOrderRelatedInfo()");

        resetSumupDeviceIfNeeded();

        LogManager.performanceLog("BRF.initWithOrder END (after resetSumupDeviceIfNeeded)");
    }

    /**
     * A device that isn't idle is reset first, then SumUp is started and asked for its state. The
     * callbacks are empty, so results are not handled here.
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
        // When the change isn't meant for every item and the order already has a different
        // salesperson, nothing changes. The check compares object references.
        if (currentSalesperson != null && currentSalesperson != salesperson && !applyToAllItems) {
            return;
        }

        getOrder().setSalesperson(salesperson, applyToAllItems);
    }

    public void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory taxCategory, boolean applyToAllItems) {
        // With fewer than two items and no all-items request, there is nothing to assign.
        if (getOrder().getItems().size() < 2 && !applyToAllItems) { return; }
        getOrder().assignTaxCategoryToItems(taxCategory, applyToAllItems);
    }

    /**
     * Defaults to the existing reference or the next default number. Input is digits-only when
     * there is no company or the company asks for it. The handler stores whatever text was
     * entered, then runs the callback.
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
        if (prompt != null) {
            ViewsKt.focusAndShowKeyboard(prompt.getCurrentFocus());
        }

    }

    /**
     * The report is reprinted only after an employee with the required permission enters a PIN.
     */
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

    /**
     * The chosen range goes to showZReportDrawerSelection once the user taps Done.
     */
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
        // Closed drawers of this device within the range, newest first. None shows a toast, and
        // one prints directly. Several are listed, each labelled with its closing employee,
        // falling back to the opener, then to an unknown label. The tapped index maps back into
        // closedDrawers because the labels keep the query order.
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

        if (closedDrawers.size() == 1) {
            reprintZReportForDrawer(closedDrawers.get(0));
            return;
        }

        ArrayList<String> drawerList = new ArrayList<>();
        for (DBCashRegister closedDrawer : closedDrawers) {
            final DBEmployee employeeOpened = closedDrawer.getEmployee();
            final DBEmployee employeeClosed = closedDrawer.getCloseEmployee();
            DBEmployee employeeToDisplay;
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

    /**
     * Prints a clone of the active register so the report has its own copy. A toast is shown when
     * there is no active register.
     */
    public void showXReport() {
        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();

        if (cashRegister == null) {
            ICAlertDialog.toastError(R.string.cash_register_not_found_error);
        } else {
            DrawerCloseSummaryPopup.showPrintableReport(cashRegister.clone(), getFragmentManager(), false, null);
        }
    }

    protected void showAgeVerificationDialog() {
        final DBOrder order = getOrder();
        if (order == null) { return; }

        // Uses the highest age restriction among the items. Only success stores the verification;
        // errors are logged.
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
     * True means a popup is showing and the caller must wait for the callback, which runs only
     * after successful verification. False means no verification is needed, or there is no order.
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

    protected void showAstroRewardsDialog() {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        // Full refunds, system orders, guests and open item details all stop before the request.
        if (order.isFullRefund() || order.isSystem()) {
            ICAlertDialog.error(R.string.astro_refund_error);
            return;
        }

        final DBCustomer customer = order.getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) {
            ICAlertDialog.error(R.string.astro_guest_error);
            return;
        }

        if (isItemDetailsOpened()) {
            return;
        }

        ICProgressDialog.loading(R.string.requesting_astro_for_rewards_list);

        // The result is ignored if the fragment has lost its activity. Rewards already on items
        // are filtered out, and an empty list shows an error instead of the popup.
        AstroRewardsSyncManager.requestAstroRewards(customer, new TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, final List<GetAstroRewardsTask.AstroReward> result) {

                ICProgressDialog.dismiss();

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


    /**
     * Drops rewards whose id is already on an order item and keeps rewards with no id. For
     * example, rewards R1 and R2 with R1 on an item leave [R2]. An empty rewards list or an order
     * with no items returns the input unchanged.
     */
    protected List<GetAstroRewardsTask.AstroReward> filterAstroRewards(DBOrder order, List<GetAstroRewardsTask.AstroReward> rewards) {
        final List<DBOrderItem> items = order.getItems();
        if (rewards.isEmpty() || items.isEmpty()) {
            return rewards;
        }

        final List<GetAstroRewardsTask.AstroReward> filteredRewards = new ArrayList<>();

        for (final GetAstroRewardsTask.AstroReward reward : rewards) {
            DBOrderItem associatedItem = null;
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
        if (ezTeeProCheckIns == null || ezTeeProCheckIns.isEmpty()) {
            return;
        }

        TeeSheetCheckIn starterReceiptInfo = new TeeSheetCheckIn();
        boolean isStarterReceiptInfoPrepared = false;

        Set<TeeSheetCustomer> teeSheetCustomerSet = new HashSet<>();
        // Collect product information for the order
        Map<String, List<EZLinksSyncManager.EZTeeProCheckIn>> map = new HashMap<>();
        // More than 8 check-ins are grouped by SKU and amount joined as a string, such as
        // "GF50.0". Fewer are keyed by TTID, which usually gives one check-in per group.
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
            if (checkInList.size() == 0){
                LogManager.log("Empty check-in list in key %s", key);
                continue;
            }

            EZLinksSyncManager.EZTeeProCheckIn firstEzTeeProCheckIn = checkInList.get(0);

            // Find the product information
            DBProductService associatedProduct = DBProductService.findBySku(firstEzTeeProCheckIn.sku, "");
            if (associatedProduct == null) {
                String msg = LocalizationManager.getString(R.string.product_with_sku_not_found_format, firstEzTeeProCheckIn.sku);
                LogManager.log(msg);
                continue;
            }

            List<DBProductService> productsToAdd = new ArrayList<>();

            // Prepare products to add to the order
            if (associatedProduct.isKit) {
                // Kits expand into their parts, with the check-in amount passed as both kit
                // values.
                productsToAdd = associatedProduct.getKitProducts(firstEzTeeProCheckIn.amount, firstEzTeeProCheckIn.amount);
            } else {
                productsToAdd.add(associatedProduct);
            }

            try {
                // Add each product to the order
                for (DBProductService productToAdd : productsToAdd) {
                    DBOrderItem orderItem = addProductService(productToAdd);

                    // If the added item starts at quantity 1, three check-ins of quantity 1 give 1
                    // - 1 + 3 = 3.
                    orderItem.quantity--; // The quantity is rebuilt from the check-ins' quantities
                    StringBuilder notesStringBuilder = new StringBuilder();
                    for (EZLinksSyncManager.EZTeeProCheckIn ezTeeProCheckIn : checkInList) {
                        orderItem.quantity += ezTeeProCheckIn.quantity;
                        notesStringBuilder.append(ezTeeProCheckIn.slotName).append("; ");

                        TeeSheetCustomer teeSheetCustomer = new TeeSheetCustomer();
                        // A contactID that isn't numeric throws here and ends this group inside
                        // the catch below.
                        teeSheetCustomer.customerId = Integer.valueOf(ezTeeProCheckIn.contactID);
                        teeSheetCustomer.firstName = ezTeeProCheckIn.firstName;
                        teeSheetCustomer.lastName = ezTeeProCheckIn.lastName;
                        teeSheetCustomerSet.add(teeSheetCustomer);

                        DBOrderItem.OrderItemCustomAttributes orderItemCustomAttributes = orderItem.getCustomAttributes();

                        if (orderItemCustomAttributes.ezTeeProCheckIns == null) {
                            orderItemCustomAttributes.ezTeeProCheckIns = new ArrayList<>();
                        }
                        orderItemCustomAttributes.ezTeeProCheckIns.add(ezTeeProCheckIn);
                    }

                    orderItem.setNotes(notesStringBuilder.toString());

                    if (associatedProduct.isKit) {
                        productToAdd.clearKitValues();
                    } else {
                        // Kit parts keep their own prices and the product's kit values are
                        // cleared. A single product takes the check-in amount as its price.
                        orderItem.setPrice(firstEzTeeProCheckIn.amount);
                    }

                    orderItem.validateQuantityOnHand(true);
                    orderItem.onItemChanged();
                    orderItem.recalculateTotal();
                }

                // Overwritten by each group that succeeds, so the receipt info comes from the last
                // one processed.
                starterReceiptInfo.courseName = firstEzTeeProCheckIn.courseName;
                starterReceiptInfo.teeTime = SyncableEntity.getReceiveDateFormatter().parse(firstEzTeeProCheckIn.teeTime);
                isStarterReceiptInfoPrepared = true;

            } catch (Exception e) {
                LogManager.log("Failed to add products to cart: %s", e.getMessage());
            }
        }

        final DBOrder order = getOrder();

        // Customers from every group are stored on the order. The first one in the list is then
        // matched to a local customer.
        if (isStarterReceiptInfoPrepared) {
            starterReceiptInfo.customers = new ArrayList<>(teeSheetCustomerSet);
            order.getCustomAttributes().teeSheetCheckinInfo = starterReceiptInfo;

            if (!starterReceiptInfo.customers.isEmpty()) {
                TeeSheetCustomer teeSheetCustomer = starterReceiptInfo.customers.get(0);
                setOrderCustomerFromExternal(teeSheetCustomer);
            }
        }

        order.onOrderChanged();
        invalidateShoppingCart();

        // The cache is cleared so addEZLinksProductsIfNeeded doesn't add the same check-ins again.
        EZLinksSyncManager.clearProductInfoCache();
    }

    /**
     * Skipped when EZTee Pro customer sync is off or the tee sheet customer is a guest. A local
     * external-id mapping is tried first. Otherwise a remote name search runs and the mapping is
     * checked again afterwards. With still no match, a new customer and its mapping are saved. A
     * failed search sets the guest customer.
     */
    private void setOrderCustomerFromExternal(final TeeSheetCustomer teeSheetCustomer) {
        DBCompany currentCompany = DBCompany.currentCompany();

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
        DBCustomer customerFound = findCustomerByEZTeeProContact(externalCustomerId);
        if (customerFound != null) {
            LogManager.log("External customer: match found locally: %s", customerFound);

            getOrder().setCustomer(customerFound);
            return;
        }

        LogManager.log("External customer: remote search for the external customer id: %s...", externalCustomerId);
        String query = String.format("%s %s", teeSheetCustomer.firstName, teeSheetCustomer.lastName);
        Map<String, Object> params = CustomerSearchTask.prepareParams(query, CustomerSearchTask.SearchFilter.Name);
        CustomerSearchSyncManager.performCustomerSearch(params, new Callback() {
            @Override
            public void onSuccess(Object data) {
                DBCustomer orderCustomer = findCustomerByEZTeeProContact(externalCustomerId);
                if (orderCustomer == null) {
                    LogManager.log("External customer: %s was not found remotely, creating a new one...", externalCustomerId);
                    orderCustomer = DBCustomer.createNew();
                    orderCustomer.firstName = teeSheetCustomer.firstName;
                    orderCustomer.lastName = teeSheetCustomer.lastName;
                    DBExternalMapping externalMapping = new DBExternalMapping(orderCustomer.mobileId, externalCustomerId, 5, 2);
                    orderCustomer.saveWithRelations();
                    externalMapping.saveWithRelations();

                } else {
                    LogManager.log("External customer: match found locally: %s", orderCustomer);
                }

                setCustomer(orderCustomer);
            }

            @Override
            public void onError(Exception e) {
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
        // Looks up the customer through the EZTee Pro external id mapping for this contact.
        return DBExternalMapping.customerByExternalId(contactId, 2);
    }

    private void addEZLinksProductsIfNeeded() {
        // Adds check-ins cached before the register started observing, so they aren't lost.
        ArrayList<EZLinksSyncManager.EZTeeProCheckIn> ezTeeProCheckIns = EZLinksSyncManager.getProductInfoCache();
        if (ezTeeProCheckIns.isEmpty()) {
            return;
        }

        addTeeProCheckInsFromList(ezTeeProCheckIns);
    }

    /**
     * The unfinished-order record is cleared only after the finalize page has been shown.
     */
    @Override
    public void onPaymentsPreparingComplete(PaymentsFragmentDialog dialog, DBPayment.ChangeInfo changeInfo) {
        this.showOrderFinalizePage(dialog, changeInfo);

        clearUnfinishedOrder();
    }

    /**
     * Shows a popup if the current order has any redeemed offers
     */
    protected void notifyAboutRedeemedAstroOffersIfNeeded() {
        DBOrder order = getOrder();

        // Shown only when the order has redeemed Astro offers. Its single OK button takes no
        // action.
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
        // Orders go to the kitchen here only when sending after payment is configured.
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
        // Returns false here. When it returns true, showAstroRewardsDialog stops before sending
        // any request.
        return false;
    }

    /**
     * The action always runs: at once when there is nothing to cancel, or after the cancel task
     * whether it succeeded or failed. Success also reverts the free-item flags set by Astro.
     */
    protected void cancelAstroPaymentIfNeeded(Runnable action) {
        DBOrder order = getOrder();
        if (order == null
                || !DBCustomer.isValidCustomer(order.getCustomer())
                || order.getAstroProcessedItems().isEmpty()) {
            action.run();
            return;
        }

        ICProgressDialog.show(
            LocalizationManager.getString(R.string.please_wait),
            LocalizationManager.getString(R.string.cancelling_astro_payment),
            null
        );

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
        // The dialog reference is cleared first, so SumUp observation resumes. For finalized golf
        // orders, the Tee Sheet module takes priority over EZTee Pro.
        setPaymentsDialog(null);

        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.isGolfEnabled() && order.isFinalized()) {
            // Prioritize opening Tee Sheet module when there's TeeSheetCheckinInfo
            if (order.getCustomAttributes().teeSheetCheckinInfo != null) {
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
        // The order is read before the asynchronous Astro cancellation. The redemption adjustment
        // waits for that cancellation, while the notice, obligation adjustment and redraw run
        // immediately.
        LogManager.log("Payments dialog was cancelled: %s", getPaymentsDialog());
        setPaymentsDialog(null);
        DBOrder order = getOrder();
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
     * Returns null without a company. Order notes and shift report are always offered. With the
     * register enabled, Open adds drawer entry, Closed adds drawer open, and every other state
     * adds drawer close and X report. Z report reprint is added whenever the register is enabled.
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

    /**
     * Sorts by localized title ignoring case and numbers the result, then gives saved names their
     * saved index and sorts again. Collections.sort is stable, so ties keep alphabetical order.
     * Example: A,B,C numbered 0,1,2 with saved ["C"] becomes A(0), C(0), B(1). displayOrder lives
     * on the shared enum constants.
     */
    protected void restoreDisplayOrder(List<SubpageType> allSubpageTypes) {
        Collections.sort(allSubpageTypes, (o1, o2) -> o1.toString().compareToIgnoreCase(o2.toString()));

        for (int i = 0; i < allSubpageTypes.size(); i++) {
            allSubpageTypes.get(i).displayOrder = i;
        }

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
                if (!Objects.equals(subPageType.name(), savedSubpageId)) {
                    continue;
                }

                subPageType.displayOrder = i;
                break;
            }
        }

        Collections.sort(allSubpageTypes, (o1, o2) -> Integer.compare(o1.displayOrder, o2.displayOrder));
    }

    private void saveOrderToPreferences(List<SubpageType> subpageTypeList) {
        // Stores the enum names as a JSON array under the same key restoreDisplayOrder reads.
        List<String> orderIds = ListHelper.map(subpageTypeList, Enum::name);

        Gson gson = new Gson();
        String json = gson.toJson(orderIds);

        Settings.putString("SUBPAGE_TYPE_DISPLAY_ORDERS_KEY", json);
    }

    /**
     * Shows the options as a drag-reorderable list, anchored at the menu button's x position and
     * offset by its height. The width is set after showing. Closing the dialog by any means saves
     * the current order of the list.
     */
    public void onShowOrderOptions(View menuButton, int width) {
        final List<SubpageType> subPageTypes = createOrderOptions();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reorderable_list, null);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        final OrderOptionsAdapter adapter = new OrderOptionsAdapter(subPageTypes, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
        if (dlg == null) {
            return;
        }
        WindowManager.LayoutParams wlp = dlg.getAttributes();
        int[] coordinates = new int[2];
        menuButton.getLocationOnScreen(coordinates);
        wlp.x = coordinates[0];
        wlp.y = menuButton.getHeight();
        wlp.gravity = Gravity.START | Gravity.BOTTOM;
        dlg.setAttributes(wlp);
        mOptionsDialog.show();
        mOptionsDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        mOptionsDialog.setOnDismissListener(dialog -> {
            saveOrderToPreferences(adapter.getItems());
        });
    }

    /**
     * Items can be dragged up or down; swipe directions are 0, so swiping is off.
     */
    private static ItemTouchHelper getItemTouchHelper(OrderOptionsAdapter adapter) {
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
                // The adapter moves the item in its list, which is the same list saved when the
                // dialog closes.
                adapter.moveItem(fromPosition, toPosition);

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
        // Asks only when tip adjust is enabled, an orders module exists and some local order has
        // an unadjusted tip. Continue reports onError(null). Proceed marks every order as adjusted
        // and reports onSuccess. Without the condition, onSuccess runs immediately.
        DBCompany currentCompany = DBCompany.currentCompany();
        com.velmeren.Configuration.Module.Type companyOrdersModuleType = com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.ORDERS);
        com.velmeren.Configuration.Module ordersModule = com.velmeren.Configuration.Module.getModuleByType(companyOrdersModuleType);

        if (currentCompany != null && currentCompany.isTipAdjustEnabled() && ordersModule != null && DBOrder.anyLocalWithUnadjustedTip()) {
            String title = LocalizationManager.getString(R.string.app_general_please_confirm);
            String message = LocalizationManager.getString(R.string.some_tips_still_unadjusted, ordersModule.getDescriptionKey());

            LogManager.log("Confirmation requested: '%s'", message);

            ICAlertDialog.confirm(title, message, R.string.continue_to_adjust, R.string.proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogManager.log("User chose 'Continue to adjust'");
                    callback.onError(null);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogManager.log("User chose 'Proceed' (and mark all orders as adjusted)");
                    DBOrder.markAllAsTipAdjusted();
                    callback.onSuccess(null);
                }
            });
            return;
        }

        callback.onSuccess(null);
    }

    /**
     * True means the option was handled here. The drawer dialog type comes from the register's
     * current state, not from which option was tapped. Batch close waits for the tip adjustment
     * check and a confirmation. Force auth shows a waiting dialog only when a device is present.
     */
    protected boolean onOrderOptionSelected(SubpageType type) {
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
                                    } else {
                                        ICProgressDialog.dismiss();
                                        ICAlertDialog.error(LocalizationManager.getString(R.string.pinpad_batch_close_failed));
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
        // Lacking the permission shows an error and returns false. Otherwise the employee
        // authorizes and the shift report is shown; this branch then continues to the checks
        // below.
        if (type == SubpageType.ShiftReport && currentEmployee != null) {

            if (!DBEmployee.hasPermissionForCurrentUser(353)) {
                ICAlertDialog.error(R.string.user_has_no_permissions_to_view_shift_report);
                return false;
            }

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

        return false;
    }

    protected void onOrderSubPageSelected(Class<? extends RegisterSubPageFragment> subPageClass) {
        // Drawer entry needs a permission PIN, then the drawer-protection check. Every other
        // subpage opens at once.
        if (subPageClass == DrawerEntryContainerFragment.class) {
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

    /**
     * The cash drawer opens before the subpage, after authorization when the drawer is protected.
     */
    private void addDrawerEntrySubPage(final Class<? extends RegisterSubPageFragment> subPageClass) {
        boolean isDrawerProtected = DBCompany.protectDrawerWithPinCode();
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

    /**
     * Stops any running balance task before asking for a new one. The factory may return null, and
     * the cart fragment receives that value too.
     */
    protected void checkRewardsAmount(DBCustomer customer) {
        BaseShoppingCartFragment fragment = getShoppingCartFragment();
        if (fragment == null) {
            return;
        }

        if (mBonusAmountTask != null) {
            mBonusAmountTask.stop();
        }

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

    /**
     * Runs only for an order whose customer is valid.
     */
    protected void loadBonusAmountIfNeeded() {
        DBOrder order = getOrder();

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
        // Nothing is scheduled in offline mode or for an invalid customer.
        if (NetworkCommunicationSetup.isInOfflineMode() || !DBCustomer.isValidCustomer(customer)) {
            return;
        }

        SyncManager.getInstance().addSyncScenario(ICSyncScenario.notesSpecialSyncScenario(customer));
    }

    /**
     * A tax-exempt order shows an error. Otherwise the tax is forced to refresh, with validation
     * on and no callback.
     */
    public void refreshAvalaraTaxRequested() {
        if (getOrder().isTaxExempt()) {
            ICAlertDialog.error(R.string.avalara_tax_exempt_refresh_error);
        } else {
            requestAvalaraTaxIfNeeded(true, false, null);
        }
    }

    /**
     * True means a request is running or was just started. False with the callback run means
     * Avalara doesn't apply or the tax is already calculated and no refresh was forced. False
     * without the callback means validation failed. A call made while a task is running gets true
     * and its callback is never run.
     */
    protected boolean requestAvalaraTaxIfNeeded(boolean forceUpdate, boolean skipOrderValidation, final Callback<Void> callback) {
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

    /**
     * The cart shows Loading until the reply. Success stores the per-item taxes, redraws and runs
     * the callback. Failure offers Retry, which calls this again with the same callback;
     * cancelling leaves the callback unrun.
     */
    private void requestAvalaraTax(final Callback<Void> callback) {
        GetAvalaraTaxTask.AvalaraOrderInfo request = GetAvalaraTaxTask.AvalaraOrderInfo.fromOrder(getOrder());

        mGetAvalaraTaxTask = new GetAvalaraTaxTask(request, new GetAvalaraTaxTask.GetAvalaraTaxCompletionListener() {
            @Override
            public void onGetAvalaraTaxCompleted(boolean success, final String errorMessage, final GetAvalaraTaxTask.AvalaraOrderInfo response) {
                mGetAvalaraTaxTask = null;
                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                if (success) {
                    getOrder().setTax(response.items);
                    invalidateShoppingCart();

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    ICAlertDialog.confirm(
                            LocalizationManager.getString(R.string.avalara_error_title),
                            errorMessage,
                            R.string.app_general_retry,
                            null,
                            R.string.app_general_cancel,
                            (dialog, which) -> requestAvalaraTax(callback),
                            null,
                            null
                    );
                }
            }
        });

        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mGetAvalaraTaxTask.execute();
    }

    /**
     * Starts server validation of the order's applied promotion, if it has one.
     * Returns true while a validation is running or has been started.
     */
    protected boolean validatePromotionsOnServerIfNeeded(final Callback<Void> callback) {
        // Same pattern as the tax request: true while a validation runs or has just started. An
        // order without a marketing log id passes straight to the callback.
        if (mValidatePromotionTask != null) {
            return true;
        }

        DBOrder order = getOrder();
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
        // Validates only the order's marketing log id. An invalid promotion removes its codes and
        // may clear that id, then shows an error and withholds the callback. Only when all results
        // are valid does the callback run. If the view is gone by then, the reply is dropped.
        final DBOrder order = getOrder();
        List<Integer> promotionIds = Collections.singletonList(order.marketingLogId);

        mValidatePromotionTask = new ValidatePromotionTask(promotionIds, new TaskWithResultCompletionListener<List<ValidatePromotionTask.PromotionValidationResult>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, List<ValidatePromotionTask.PromotionValidationResult> response) {
                mValidatePromotionTask = null;
                if (getView() == null) {
                    // The view may have been destroyed before the task completed
                    return;
                }

                setShoppingCartState(BaseShoppingCartFragment.State.Default);
                mValidatePromotionTask = null;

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

                    if (promotion.promotionId.equals(order.marketingLogId)) {
                        order.marketingLogId = null;
                    }
                }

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

    /**
     * isValid decides whether there is enough contact data to ask. createTask builds a request
     * that writes loyalty info into customerInfo and then runs invalidateCallback.
     */
    public interface LoyaltyBonusFetcher {
        boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo);
        WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback);
    }

    /**
     * Valid with a phone or email on either the customer or the order info. Failures store
     * INVALID_REWARDS_AMOUNT. Either way the cart's pending request for this task is finished
     * before the redraw.
     */
    public static class PunchhBonusFetcher implements LoyaltyBonusFetcher {
        @Override
        public boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo) {
            return !TextUtils.isEmpty(customer.cellPhone) ||
                    !TextUtils.isEmpty(customerInfo.cellPhone) ||
                    !TextUtils.isEmpty(customer.email) ||
                    !TextUtils.isEmpty(customerInfo.email);
        }

        @Override
        public WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback) {
            TaskWithResultCompletionListener<PunchhManager.BalanceResponse> punchhCallback = (task, success, error, data) -> {
                if (success && data != null && data.loyaltyInfo != null) {
                    customerInfo.setLoyaltyInfo(data.loyaltyInfo);
                } else {
                    customerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                    LogManager.log(new Exception(error));
                }
                BaseShoppingCartFragment shoppingCartFragment = fragment.getShoppingCartFragment();
                if (shoppingCartFragment != null) {
                    shoppingCartFragment.finishDataLoadingRequest(task);
                }
                invalidateCallback.run();
            };
            // The order info's phone and email are used; the factory filled any empty ones from
            // the customer beforehand.
            return new PunchhBalanceTask(null, customer.id, customerInfo.cellPhone, customerInfo.email, punchhCallback);
        }
    }

    /**
     * Same validity rule as Punchh. A reply also stores the Thanx user id and, when present, the
     * selected reward id, which the customer display receiver compares.
     */
    public static class ThanxBonusFetcher implements LoyaltyBonusFetcher {
        @Override
        public boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo) {
            return !TextUtils.isEmpty(customer.cellPhone) ||
                    !TextUtils.isEmpty(customerInfo.cellPhone) ||
                    !TextUtils.isEmpty(customer.email) ||
                    !TextUtils.isEmpty(customerInfo.email);
        }

        @Override
        public WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback) {
            TaskWithResultCompletionListener<ThanxManager.UserResponse> thanxCallback = (task, success, error, data) -> {
                if (success && data != null) {
                    if (data.loyaltyInfo != null) {
                        customerInfo.setLoyaltyInfo(data.loyaltyInfo);
                    }
                    customerInfo.thanxUserId = data.user.id;
                    if (data.selectedReward != null) {
                        customerInfo.thanxRewardId = data.selectedReward.id;
                    }
                } else {
                    customerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                    LogManager.log(new Exception(error));
                }
                BaseShoppingCartFragment shoppingCartFragment = fragment.getShoppingCartFragment();
                if (shoppingCartFragment != null) {
                    shoppingCartFragment.finishDataLoadingRequest(task);
                }
                invalidateCallback.run();
            };
            ThanxManager.UserRequest request = new ThanxManager.UserRequest();
            request.setCustomerId(customer.id);
            request.setCellphone(customerInfo.cellPhone);
            request.setEmail(customerInfo.email);
            return new ThanxUserTask(request, thanxCallback);
        }
    }

    /**
     * Needs a phone on either side. Completes through a plain callback, so no pending cart request
     * is finished here.
     */
    public static class SynergyBonusFetcher implements LoyaltyBonusFetcher {
        @Override
        public boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo) {
            return !TextUtils.isEmpty(customer.cellPhone) || !TextUtils.isEmpty(customerInfo.cellPhone);
        }

        @Override
        public WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback) {
            Callback<CustomerInfo.LoyaltyInfo> synergyCallback = new Callback<CustomerInfo.LoyaltyInfo>() {
                @Override
                public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                    if (loyaltyInfo != null) {
                        customerInfo.setLoyaltyInfo(loyaltyInfo);
                    }
                    invalidateCallback.run();
                }

                @Override
                public void onError(Exception error) {
                    LogManager.log(error);
                    customerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                    invalidateCallback.run();
                }
            };
            return SynergyOperationTask.createAmountRequest(customerInfo.cellPhone, synergyCallback);
        }
    }

    /**
     * Defaults to loyalty points. The factory builds a store-credit instance when the loyalty
     * program isn't used.
     */
    public static class BuiltInBonusFetcher implements LoyaltyBonusFetcher {
        private final DBCustomer.BonusType bonusType;

        public BuiltInBonusFetcher() {
            this.bonusType = DBCustomer.BonusType.Loyalty;
        }

        public BuiltInBonusFetcher(DBCustomer.BonusType bonusType) {
            this.bonusType = bonusType;
        }

        @Override
        public boolean isValid(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo) {
            // The built-in lookup is keyed by customer id, so it needs a customer that has been
            // synced.
            return DBCustomer.isValidSyncedCustomer(customer);
        }

        @Override
        public WebTask createTask(DBCustomer customer, DBOrder order, DBOrder.OrderCustomerInfo customerInfo, BaseRegisterFragment fragment, Runnable invalidateCallback) {
            TaskWithResultCompletionListener<GetBonusAmountTask.Response> listener = (task, success, error, data) -> {
                if (success) {
                    // The built-in program uses the customer's id as the loyalty number.
                    String loyaltyNumber = String.valueOf(customer.id);
                    // Rewards and store credit both come from the response, tagged with this
                    // fetcher's bonus type.
                    CustomerInfo.LoyaltyInfo loyaltyInfo = new CustomerInfo.LoyaltyInfo(loyaltyNumber, data.rewards, data.storeCredit, bonusType);
                    customerInfo.setLoyaltyInfo(loyaltyInfo);
                } else {
                    LogManager.log(new Exception(error));
                    customerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                }
                invalidateCallback.run();
            };
            return new GetBonusAmountTask(customer.id, bonusType, listener);
        }
    }

    /**
     * Returns a new fetcher from the first predicate that matches the given program while
     * iterating the registry, or null when none match.
     */
    public static class LoyaltyBonusFetcherFactory {
        private static final Map<Predicate<DBLoyaltyProgram>, Supplier<LoyaltyBonusFetcher>> registry = new HashMap<>();

        static {
            registry.put(DBLoyaltyProgram::isThanx, ThanxBonusFetcher::new);
            registry.put(DBLoyaltyProgram::isPunchh, PunchhBonusFetcher::new);
            registry.put(DBLoyaltyProgram::isSynergy, SynergyBonusFetcher::new);
            registry.put(DBLoyaltyProgram::isBuiltIn, BuiltInBonusFetcher::new);
        }

        public static LoyaltyBonusFetcher getBonusFetcherForProgram(DBLoyaltyProgram program) {
            for (Map.Entry<Predicate<DBLoyaltyProgram>, Supplier<LoyaltyBonusFetcher>> entry : registry.entrySet()) {
                if (entry.getKey().test(program)) {
                    return entry.getValue().get();
                }
            }
            return null;
        }

        /**
         * Returns null without an order or while customer display clients are connected. Empty
         * name, phone and email fields of the order's customer info are filled from the customer;
         * when the order has no info, a new one is built. The program's fetcher is used only when
         * loyalty is enabled and the bonus type is loyalty; otherwise built-in store credit is
         * used.
         */
        public static WebTask getBonusAmountTask(DBCustomer customer, DBOrder order, BaseRegisterFragment fragment) {
            if (order == null || CustomerDisplayServer.getInstance().hasConnectedClients()) {
                return null;
            }

            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo == null) {
                customerInfo = new DBOrder.OrderCustomerInfo();
            }

            if (TextUtils.isEmpty(customerInfo.firstName)) {
                customerInfo.firstName = customer.firstName;
            }

            if (TextUtils.isEmpty(customerInfo.lastName)) {
                customerInfo.lastName = customer.lastName;
            }

            if (TextUtils.isEmpty(customerInfo.cellPhone)) {
                customerInfo.cellPhone = customer.cellPhone;
            }

            if (TextUtils.isEmpty(customerInfo.email)) {
                customerInfo.email = customer.email;
            }

            DBCompany currentCompany = DBCompany.currentCompany();
            boolean loyaltyRewardsSupported = currentCompany != null && currentCompany.isLoyaltyProgramEnabled();
            LoyaltyBonusFetcher bonusFetcher;

            if (loyaltyRewardsSupported && DBCustomer.BonusType.isLoyalty()) {
                bonusFetcher = LoyaltyBonusFetcherFactory.getBonusFetcherForProgram(DBLoyaltyProgram.currentProgram());
            } else {
                bonusFetcher = new BuiltInBonusFetcher(DBCustomer.BonusType.StoreCredit);
            }

            if (bonusFetcher != null && bonusFetcher.isValid(customer, order, customerInfo)) {
                DBOrder.OrderCustomerInfo finalCustomerInfo = customerInfo;
                // Stores the info on the order, which a newly built info object needs, then
                // redraws the cart.
                Runnable invalidateCallback = () -> {
                    order.setCustomerInfo(finalCustomerInfo);
                    fragment.invalidateShoppingCart();
                };
                return bonusFetcher.createTask(customer, order, customerInfo, fragment, invalidateCallback);
            }

            return null;
        }
    }

    /**
     * Each option has a title, a menu title that defaults to the title, and an optional subpage
     * class. Options with a null class are handled in onOrderOptionSelected.
     */
    public enum SubpageType {
        OrderNotes(R.string.register_order_notes, OrderNotesContainerFragment.class),
        AgeVerification(R.string.age_verification, null),
        Tips(R.string.tips, TipsContainerFragment.class),
        DrawerEntry(R.string.register_subpage_drawer_entry, DrawerEntryContainerFragment.class),
        DrawerOpen(R.string.drawer_open, null),
        DrawerClose(R.string.drawer_close, null),
        ReprintZReport(R.string.reprint_z_report, null),
        PreviewReceipt(R.string.order_preview, null),
        PrintCheck(R.string.order_print_check, null),
        SplitCheck(R.string.order_split_check, null),
        SearchInventory(R.string.register_subpage_search_inventory, SearchInventoryContainerFragment.class),
        Valutec(R.string.register_subpage_valutec, ValutecRegisterSubpage.class),
        Shipping(R.string.register_subpage_shipping, OrderTypeContainerFragment.class),
        PinPadCloseBatch(R.string.pinpad_settings_close_batch, null),
        PinPadForceAuth(R.string.pinpad_settings_force_auth, null),
        Installments(R.string.installments, InstallmentsContainerFragment.class),
        GiftCardBalance(R.string.register_subpage_gift_card, GiftCardBalanceContainerFragment.class),
        CheckRewards(R.string.check_rewards, null),
        OrderType(R.string.restaurant_order_type, R.string.change_order_type_details, OrderTypeContainerFragment.class),
        ShiftReport(R.string.shift_report, null),
        XReport(R.string.x_report, null),
        ProductEdit(R.string.product_edit, null),
        VoidOrder(R.string.void_order, null),
        OrderReference(R.string.edit_order_reference, null),
        AstroRewards(R.string.astro_rewards, null),
        AstroProfile(R.string.astro_profile, null);

        public final int titleId;
        public final int menuOptionResId;
        public Class<? extends RegisterSubPageFragment> subpageClass;

        /**
         * Mutable and shared by every user of the constant. restoreDisplayOrder overwrites it
         * before each sort.
         */
        public int displayOrder = 1;

        SubpageType(int titleId, int menuOptionResId, Class<? extends RegisterSubPageFragment> subPageClass) {
            this.titleId = titleId;
            this.menuOptionResId = menuOptionResId;
            this.subpageClass = subPageClass;
        }

        SubpageType(int titleId, Class<? extends RegisterSubPageFragment> subPageClass) {
            this(titleId, titleId, subPageClass);
        }

        /**
         * Only OrderType changes its title, showing the current order type's name. Every other
         * option uses its menu title.
         */
        public String getMenuOptionTitle(DBOrder order) {
            switch (this) {
                case OrderType:
                    DBOrderType orderType = order != null ? order.getOrderType() : null;
                    if (orderType != null) {
                        return String.format(LocalizationManager.getString(R.string.change_order_type_details_format), orderType.orderTypeName);
                    }
                    break;
            }
            return LocalizationManager.getString(menuOptionResId);
        }

        @Override
        public String toString() {
            // The localized title is used both for sorting in restoreDisplayOrder and as the row
            // text.
            return LocalizationManager.getString(titleId);
        }
    }

    /**
     * Holds the caller's list, not a copy. Drag moves reorder that same list, which is saved when
     * the dialog closes.
     */
    public static class OrderOptionsAdapter extends RecyclerView.Adapter<OrderOptionsAdapter.ViewHolder> {

        private List<SubpageType> mSubPageTypes;

        AdapterView.OnItemClickListener mListener;

        public OrderOptionsAdapter(List<SubpageType> subPageTypes, AdapterView.OnItemClickListener listener) {
            mSubPageTypes = subPageTypes;
            mListener = listener;
        }

        public List<SubpageType> getItems() {
            return mSubPageTypes;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_options_menu, parent, false);
            return new ViewHolder(view);
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            SubpageType subPageType = mSubPageTypes.get(position);
            holder.mTextView.setText(subPageType.toString());
            holder.itemView.setTag(subPageType);
            // The position is captured at bind time, but the click handler reads the option from
            // the view's tag.
            holder.itemView.setOnClickListener(view -> mListener.onItemClick(null, view, position, 0));

        }

        @Override
        public int getItemCount() {
            return mSubPageTypes.size();
        }

        /**
         * Moves an item by swapping it step by step with its neighbours. Example: moving 0 to 2
         * turns [A,B,C,D] into [B,A,C,D], then [B,C,A,D].
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mSubPageTypes, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mSubPageTypes, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder  {

            public TextView mTextView;

            public ViewHolder(View itemView) {
                super(itemView);
                mTextView = itemView.findViewById(android.R.id.text1);
            }

        }
    }


    /**
     * Runs only when the gift card provider supports refunds and the cash-out SKU product exists.
     * A cash-out item of quantity 1 is priced at the amount and its gift card gets the code and
     * amount. A refund item made from it carries the negated card amount. For example, 25.0 gives
     * card amounts 25.0 and -25.0. Only the refund item is explicitly added to the order. Errors
     * are reported.
     */
    public void onGiftCardCashOut(String cardCode, double amount) {
        DBCompany currentCompany = DBCompany.currentCompany();
        boolean canRefundMoneyToGiftCard = currentCompany != null && currentCompany.getGiftCardProvider().isRefundSupported();
        if (!canRefundMoneyToGiftCard) {
            return;
        }

        final String CASH_OUT_SKU = "001";
        DBProductService productService = DBProductService.findBySku(CASH_OUT_SKU, null);
        DBOrder order = getOrder();
        if (order == null || productService == null) {
            return;
        }

        try {
            DBOrderItem cashOutItem = order.addProductService(productService, false);
            cashOutItem.quantity = 1.0;
            cashOutItem.setPrice(amount);
            cashOutItem.setTotal(amount);

            DBGiftCard giftCard = cashOutItem.getGiftCard();
            if (giftCard != null) {
                giftCard.giftCardCode = cardCode;
                giftCard.amount = amount;
                giftCard.remainingAmount = amount;
                cashOutItem.setGiftCard(giftCard);
            }

            DBOrderItem refundItem = cashOutItem.createRefundOrderItem(order);
            giftCard = refundItem.getGiftCard();
            if (giftCard != null) {
                giftCard.amount = -amount;
                refundItem.onItemChanged();
            }

            order.addItem(refundItem);
            order.onOrderChanged();
            invalidateShoppingCart();
        } catch (Exception e) {
            ICAlertDialog.reportException(e);
        }
    }

    @Override
    public void onProductServiceSelected(DBProductService productService, boolean showDetailsForOrderItem) {}

    /**
     * Called with showDetails false by the EZLinks import, which then edits the returned item. It
     * may throw.
     */
    protected abstract DBOrderItem addProductService(DBProductService productService, boolean showDetails) throws Exception;

    public abstract int addRegisterSubPage(Class<? extends ICFragment> subPageClass);

    protected abstract void clearOrderCustomer();

    protected abstract DBOrder createEmptyOrder();

    protected abstract com.velmeren.Configuration.Module.Type getModuleType();

    protected abstract BaseShoppingCartFragment getShoppingCartFragment();

    protected abstract void onBuyAgain(DBProductService productService);

    protected abstract void onMembershipRefund(DBMembershipInfo membershipInfo, Double amount);

    public abstract void onOrderItemSelected(DBOrderItem orderItem);

    /**
     * Receives the onComplete runnable from onHoldButtonPressed, which may be null.
     */
    protected abstract void onPutHoldAllowed(Runnable onAllowed);

    protected abstract void processBuyAgainCustomer(Object customer);

    protected abstract void resumeTicketWithBalance(DBOrder order);

    protected abstract void setOrderCustomer(DBCustomer customer, boolean updateOrder);

    protected abstract void setOrderCustomer(DBCustomer customer, boolean updateOrder, boolean fetchBonuses, boolean notifyCustomerDisplay);

    /**
     * Called with null by requestAvalaraTaxIfNeeded, which uses the returned flag to decide
     * whether to request tax.
     */
    protected abstract boolean validateOrder(Runnable onValid);

    /**
     * Runs onValid only when the order passes validation. It is the last step before the payments
     * dialog and after the pending-loading prompt.
     */
    protected abstract void validateOrderAndRunIfValid(Runnable onValid);
}
