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

public abstract class BaseRegisterFragment extends ModuleDetailFragment implements TipsPopupFragment.EventListener,
        InventoryPopupFragment.EventListener, PaymentsFragmentDialog.EventListener, WaitingTipsPopupFragment.EventListener {

    private static final String SUBPAGE_TYPE_DISPLAY_ORDERS_KEY = "SUBPAGE_TYPE_DISPLAY_ORDERS_KEY";

    private PaymentsFragmentDialog mPaymentsDialog;
    protected View mDetailContainer;

    // Flag marking that a refund for a rain check has been requested.
    protected boolean mRainCheckRefundRequested = false;

    private WebTask mBonusAmountTask = null;
    private ValidatePromotionTask mValidatePromotionTask = null;
    private GetAvalaraTaxTask mGetAvalaraTaxTask = null;

    protected InventoryPopupFragment mInventoryPopupFragment;
    protected DBOrder mOrder;

    enum CustomerDisplayActivityStatus {
        None,
        DataEntering,
        DataLoading
    }
    private boolean isAddingProductsBlocked = false;
    private CustomerDisplayActivityStatus mCustomerDisplayActivityStatus = CustomerDisplayActivityStatus.None;

    private AlertDialog mOptionsDialog;
    private AlertDialog mSumUpSdkDisconnectedAlert;
    private AlertDialog mSumUpWarningAlert;
    private WaitingTipsPopupFragment mWaitingTipsPopup;

    private final BroadcastReceiver mSumUpSdkStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the sticky copy first keeps the same SDK state from being delivered again
            // when this receiver is registered anew.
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
            // Only one disconnected alert is kept; a further disconnected state while it is
            // showing does nothing.
            if (mSumUpSdkDisconnectedAlert != null) {
                return;
            }
            final DialogInterface.OnClickListener connectClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The field is reset after the connect tap so that the next
                            // disconnected state can raise a fresh alert.
                            SumUpManager.reconnect();
                            mSumUpSdkDisconnectedAlert = null;
                        }
                    };
            mSumUpSdkDisconnectedAlert = ICAlertDialog.alert(R.string.app_general_warning,
                        R.string.customer_terminal_disconnected, R.string.app_general_cancel, R.string.app_general_connect,
                        null, null, connectClickListener, null);
        }
    };

    private final BroadcastReceiver mSumUpTransactionStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra("TRANSACTION_STATE_KEY")) {
                return;
            }
            String transactionStateKey = intent.getStringExtra("TRANSACTION_STATE_KEY");
            SumUpManager.TransactionState transactionState = SumUpManager.TransactionState.fromValue(transactionStateKey);
            // This runs for every transaction state before either prompt is built, so states other
            // than ScreenTips and PendingOfflineSelection raise no new alert.
            clearSumUpAlert();
            if (transactionState == SumUpManager.TransactionState.ScreenTips) {
                DialogInterface.OnClickListener skipClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                mSumUpWarningAlert = ICAlertDialog.alert(R.string.app_general_warning, R.string.waiting_for_tips,
                                                R.string.wait, R.string.action_skip, null, null, skipClickListener, null);
                // Resetting the field on dismiss means a later clear never acts on a closed
                // dialog, whichever button closed it.
                mSumUpWarningAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSumUpWarningAlert = null;
                    }
                });
            }

            if (transactionState == SumUpManager.TransactionState.PendingOfflineSelection) {
                DialogInterface.OnClickListener acceptClickListener =
                    (dialog, which) -> SumUpManager.runAction(SumUpManager.ActionRequest.AcceptDeferredTransaction, new Callback<>());
                DialogInterface.OnClickListener declineClickListener =
                    (dialog, which) -> SumUpManager.runAction(SumUpManager.ActionRequest.DeclineDeferredTransaction, new Callback<>());
                mSumUpWarningAlert = ICAlertDialog.alert(R.string.app_general_warning,
                        R.string.sumup_device_is_offline, null, R.string.app_general_accept,
                        R.string.app_general_decline, null, acceptClickListener, declineClickListener);
                // Same reset as the tips alert, so only one SumUp warning is tracked at a time.
                mSumUpWarningAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSumUpWarningAlert = null;
                    }
                });
            }
        }
    };

    private BroadcastReceiver mOrderUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder updatedOrder = (DBOrder) intent.getSerializableExtra("ORDER_KEY");

            DBOrder currentOrder = getOrder();

            // Only updates for the order on screen, matched by temporaryOrderId, reach the
            // customer-facing displays; anything else is dropped.
            if (updatedOrder == null || currentOrder == null || !updatedOrder.temporaryOrderId.equals(currentOrder.temporaryOrderId))
                return;

            getShoppingCartFragment().sendUpdatedOrderToCustomerFacingDisplaysIfNeeded();
        }
    };

    private BroadcastReceiver mUserDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a user switch the new user always becomes cashier; a full-service restaurant
            // cancels the order, while other business types keep it and make the new user the
            // sales person.
            getOrder().setCashierId(UserSession.getInstance().getCurrentUserId());

            if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
                onOrderCancelRequested();
            } else {
                getOrder().assignSalesPerson(DBEmployee.getCurrentUser(), true);
            }
        }
    };

    private BroadcastReceiver mPaymentDialogStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPaymentDialogOpened = intent.getBooleanExtra("EXTRA_IS_OPENED", false);
            int paymentDialogHash = intent.getIntExtra("EXTRA_DIALOG_ID", 0);

            // The hash check ensures that a close event from an older payments dialog never clears
            // a newer one.
            if (!isPaymentDialogOpened && getPaymentsDialog() != null && paymentDialogHash == getPaymentsDialog().hashCode()) {
                setPaymentsDialog(null);
            }
        }
    };

    private BroadcastReceiver mPetHealthOfferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast("BOOKING_REQUEST_FOR_PET_HEALTH_OFFER");

            // No pet health offer is shown while paying, and never twice, since an existing popup
            // with the same tag blocks a second one.
            if (!DBCompany.isPetHealthPromptEnabled() || getPaymentsDialog() != null) return;

            if (getChildFragmentManager().findFragmentByTag(PetHealthOfferPopup.class.getSimpleName()) != null)
                return;

            DBBooking booking = BookingInfoHelper.getBookingFromIntent(intent, "BOOKING_EXTRA");

            if (booking == null) return;

            BookingInfoHelper.downloadPetHealthReportCardData(() -> {
                // These are checked again after the download, because the fragment may have paused
                // or a payment may have started in the meantime.
                if (!isResumed() || getPaymentsDialog() != null) return;
                BookingInfoHelper.showPetHealthOfferForCheckout(getChildFragmentManager(), booking, getOrder());
            });
        }
    };

    private BroadcastReceiver mCustomerDisplayItemToBuyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Item to buy received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_ITEM_TO_BUY_DID_ARRIVE");

            // While the payments dialog is open, the order items stay frozen, so items sent from
            // the customer display are dropped, not queued.
            if (getPaymentsDialog() != null) {
                LogManager.log("Payment dialog is open, order items cannot be changed, ignoring.");
                return;
            }

            DBProductService productService = null;

            if (intent.hasExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY")) {
                // -1 marks a missing id; an intent holding both extras is resolved by the SKU
                // lookup below, which replaces the id result.
                int productServiceId = intent.getIntExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY", -1);
                if (productServiceId == -1) return;
                productService = SyncableEntity.findById(DBProductService.class, productServiceId);
            }

            if (intent.hasExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY")) {
                String productServiceSKU = intent.getStringExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY");
                // An empty SKU ends handling even if an id lookup already found a product.
                if (TextUtils.isEmpty(productServiceSKU)) return;
                productService = DBProductService.findBySku(productServiceSKU, null);
            }

            if (productService == null) return;

            // The ad id and source are written onto the found product object itself, and only when
            // the extra is present.
            if (intent.hasExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY")) {
                productService.adId = intent.getIntExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY", 0);
            }

            if (intent.hasExtra("CUSTOMER_DISPLAY_SOURCE_OPTION")) {
                // The fallback source is Register.
                productService.itemSource = intent.getIntExtra("CUSTOMER_DISPLAY_SOURCE_OPTION",
                        DBOrderItem.ItemSource.Register.getValue());
            }

            // Reached only with a non-null product.
            productToBuyReceived(productService);
        }
    };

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

    private final BroadcastReceiver mSumupSelectedDiscountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("SumUp", "Selected discounts received");
            BroadcastManager.clearStickyBroadcast("SUMUP_SELECTED_DISCOUNT_DID_ARRIVE");
            // process the same as discounts coming from Customer Display
            mCustomerDisplaySelectedDiscountReceiver.onReceive(context, intent);
        }
    };

    private final BroadcastReceiver mSumupSelectedUnmatchedDiscountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastManager.clearStickyBroadcast("SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE");
            String selectedDiscountId = intent.getStringExtra("SUMUP_SELECTED_UNMATCHED_DISCOUNT_ID");
            String selectedDiscountName = intent.getStringExtra("SUMUP_SELECTED_UNMATCHED_DISCOUNT_NAME");
            String availableDiscountsRawJson = intent.getStringExtra("SUMUP_AVAILABLE_UNMATCHED_DISCOUNTS");

            LogManager.logWithPrefix("SumUp", "Selected unmatched discounts received: %s", selectedDiscountId);

            // Every offered SumUp discount is listed, each with the name of the local discount
            // that has the same external id, or "" when none exists.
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

            // This set is the order's own, so adding to it on accept changes the order's
            // attributes directly.
            final Set<String> sumupAppliedDiscounts = getOrder().getCustomAttributes().sumupAppliedDiscounts;
            // A discount already accepted for this order is never offered again.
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
                    // Skipping clears the last selected name, so no earlier choice is carried
                    // forward.
                    SumUpManager.setLastSelectedDiscountName(null);
                    discountConfirmationPopup.dismiss();
                }

                @Override
                public void onAcceptButtonPressed(String externalDiscountId, String discountName) {
                    LogManager.logWithPrefix("SumUp", "User chose 'Accept' for discount %s", externalDiscountId);
                    // The id is recorded before the broadcast, so a repeated selection of the same
                    // discount is stopped by the check above.
                    sumupAppliedDiscounts.add(externalDiscountId);
                    SumUpManager.setLastSelectedDiscountName(discountName);
                    SumUpManager.broadcastDiscountIfMatched(externalDiscountId);
                    discountConfirmationPopup.dismiss();
                }
            });
            discountConfirmationPopup.show(getChildFragmentManager(), "discountConfirmationPopup");
        }
    };

    private final BroadcastReceiver mSumupCustomerArrivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("SumUp", "Customer info received");
            BroadcastManager.clearStickyBroadcast("SUMUP_CUSTOMER_INFO_DID_ARRIVE");
            Object customerInfoObject = intent.getSerializableExtra("CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY");
            DBOrder.OrderCustomerInfo customerInfo = (DBOrder.OrderCustomerInfo) customerInfoObject;
            DBOrder order = getOrder();
            if (order != null) {
                // The external user id is stored even while paying; the payments check below only
                // blocks changes to the customer.
                LogManager.logWithPrefix("SumUp", "Setting externalUserId %s for the order %s", customerInfo.externalUserId, this);
                order.getCustomAttributes().externalUserId = customerInfo.externalUserId;

                if (getPaymentsDialog() != null) {
                    LogManager.logWithPrefix("SumUp", "Payment dialog is open, customer cannot be changed, ignoring.");
                    return;
                }
                // An empty external id means the SumUp customer has left; the customer and the
                // SumUp discounts applied for them are removed, and handling goes on to the phone
                // lookup.
                if (TextUtils.isEmpty(customerInfo.externalUserId)) {
                    clearOrderCustomer();
                    order.getCustomAttributes().sumupAppliedDiscounts.clear();
                }

                DBCustomer customer = order.getCustomer();
                // When the customer already on the order has the same non-empty phone, nothing is
                // changed and the cart is not refreshed.
                if (customer != null && !TextUtils.isEmpty(customerInfo.cellPhone) && Objects.equals(customer.cellPhone, customerInfo.cellPhone)) {
                    LogManager.logWithPrefix("SumUp", "Customer with phone %s has been already set for the order, ignoring", customerInfo.cellPhone);
                    return;
                }
                customer = DBCustomer.findByCellPhone(customerInfo.cellPhone);
                // Without a local customer for that phone, only the received info is kept on the
                // order.
                if (customer == null) {
                    order.setCustomerInfo(customerInfo);
                } else {
                    // The local points balance is replaced by the SumUp balance, and a missing
                    // balance becomes 0.
                    customer.points = customerInfo.pointsBalance != null ? customerInfo.pointsBalance.intValue() : 0;
                    setOrderCustomer(customer, false);
                }
                // The cart is refreshed after either branch.
                invalidateShoppingCart();
            }
        }
    };
}
