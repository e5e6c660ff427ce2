/*
 * Shows one order in a compact embedded order-details view, with a navigation-bar title, an
 * overflow action menu, a reload button and a row of pay, resume, print-bill and shipping-progress
 * buttons or a lock message. setOrder stores the order and calls invalidateView, which derives
 * every visibility flag from the order's state, the company's business type and the local-sync
 * lock, then pushes the order into the child fragment. Broadcast receivers reload the order from
 * the store when orders, entity locks or saves change, and stop the reload spinner when syncing
 * ends or fails. Menu selections and button taps are routed to TicketActionHelper, receipt
 * printing, the register module or the host's EventListener.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.OrderReloadingHelper;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.OrderReadyBoardController;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Modules.Orders.TicketActionHelper;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Listeners.OnSingleClickListener;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICActionMenuBuilder;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.joanzapata.iconify.widget.IconButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TicketDetailsFragment extends ICFragment implements ICActionMenuBuilder.ActionMenuListener {

    /**
     * Created once per fragment instance and kept when the view is rebuilt; onCreateView attaches
     * it to the container, invalidateView gives it the order and receipt settings, and
     * onPause/onResume are passed on to it by hand.
     */
    private OrderDetailsFragment mOrderDetailsFragment = new OrderDetailsFragment();

    private View mView;
    private MaterialGlyphButton mActionButton;
    private Button mShippingStatusProgressButton;
    private Button mPrintBillOrderButton;
    private Button mResumeOrderButton;
    private Button mPayButton;

    private TextView mLockedTextView;

    private View mOrderControlsLayout;
    private View mSeparator;
    private DBOrder mOrder;

    /**
     * Holds title-to-action pairs only while the action menu is open: orderActionButtonPressed
     * fills it and the dismiss listener sets it back to null. Titles are the keys, so two actions
     * with the same toString text would leave only the last one reachable.
     */
    private Map<String, DBOrder.Action> mMenuItemsActions = null;

    /**
     * When false, invalidateView hides the overflow action button and the whole controls layout
     * whatever the order's state. The setter only stores the flag, so a change made after the view
     * is drawn shows up only at the next invalidateView.
     */
    private boolean mShowActionElements = true;

    public void setShowActionElements(boolean showActionElements) {
        mShowActionElements = showActionElements;
    }

    /**
     * Requests this fragment leaves to its host. Every call site checks getListener() for null
     * first, so with no listener these taps do nothing; onOrderVoided is sent after both a void
     * and a delete.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOrderVoided(DBOrder order);
        void onOrderRefundRequested(DBOrder order);
        void onShippingProgressRequested(DBOrder order);
        void onShippingStatusUpdateRequested(DBOrder order);
        void onShippingCancelRequested(DBOrder order);
    }

    @Override
    public EventListener getListener() {
        // The cast needs the host's listener to implement this subinterface; a listener of any
        // other type makes it throw ClassCastException.
        return (EventListener) super.getListener();
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        // The spin animation of the old order is stopped before the swap; invalidateReloadView
        // starts it again if the new order's id is still being reloaded.
        if (mReloadButton != null) {
            mReloadButton.clearAnimation();
        }

        mOrder = order;
        invalidateView();
    }

    /**
     * Evicts the cached order and its relations and then looks it up again by mobileId, so the
     * redraw uses freshly loaded data. Whatever the lookup returns becomes the shown order; if it
     * is null, invalidateView hides the view and clears the bar.
     */
    public void refreshOrder() {
        DBOrder order = getOrder();
        if(order!=null) {
            order.removeFromCacheWithRelations();
            DBOrder newOrder = SyncableEntity.findByMobileId(DBOrder.class, order.mobileId);
            setOrder(newOrder);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrderDetailsFragment.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mOrderDetailsFragment.onResume();
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);
        BroadcastManager.observeBroadcasts(enable, mOrderRelatedDataChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBEntityLock.class),
                SyncableEntity.getDataDidChangeEventName(DBOrder.class),
                "ORDER_DID_SAVE");

        BroadcastManager.observeBroadcast(enable, "SEARCHED_ORDER_DETAILS_DID_SYNC",
                mSearchedOrderDataDidSyncListener);


        BroadcastManager.observeBroadcasts(enable, mErrorSyncListener,
                "SYNC_TASK_DID_FAIL",
                "SYNC_DID_STOP");
    }

    /**
     * Fires for any change event of these kinds without checking which order it concerns, so every
     * such event reloads and redraws the shown order.
     */
    private BroadcastReceiver mOrderRelatedDataChangeReceiver =
            new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            refreshOrder();
        }
    };

    /**
     * Does nothing when no order is shown. The spinner stops only once the helper no longer
     * reports this order id as reloading, so a sync that ends while the reload is still running
     * leaves it spinning.
     */
    protected BroadcastReceiver mSearchedOrderDataDidSyncListener =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mOrder == null) {
                        return;
                    }

                    if (!OrderReloadingHelper.isReloading(mOrder.id)) {
                        OrderReloadingHelper.stopAnimation(mReloadButton);
                        return;
                    }
                }
            };

    private final BroadcastReceiver mErrorSyncListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OrderReloadingHelper.stopAnimation(mReloadButton);
        }
    };

    /**
     * True only when both orders are non-null and share a mobileId. The print, resume, pay and
     * menu paths all call it and log and return when it fails.
     */
    private boolean validateOrder(DBOrder order) {
        DBOrder currentOrder = getOrder();
        return order != null && currentOrder != null
                && order.mobileId.equals(currentOrder.mobileId);
    }

    /**
     * Returns before onCreateView has built the view. With no order or no current company, the
     * view turns invisible and the title, right button and title button are all cleared, so no
     * stale bar items remain.
     */
    public void invalidateView() {
        if (mView == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        if (order == null || company == null) {
            mView.setVisibility(View.INVISIBLE);
            getNavigationItem().setTitle(null);
            getNavigationItem().setRightButton(null);
            getNavigationItem().setTitleButton(null);
            return;
        }

        DBCompany.BusinessType businessType = company.getBusinessType();
        Shipping.Type shippingType = order.getShippingOption();
        Shipping.Status shippingStatus = order.getShippingStatus();
        boolean isOnHold = order.isOnHold();
        boolean isOrderFromCurrentCompany = order.isFromCurrentCompany();
        boolean isDebtCovered = order.isDebtCovered();
        // An order counts as locked when local sync reports a non-empty device name for its
        // mobileId; a null or empty name means no other device holds it.
        boolean isLockedByOtherDevice;
        String lockDeviceName = LocalSyncManager.getInstance()
                .getOrderLockDeviceName(order.mobileId);

        isLockedByOtherDevice = !TextUtils.isEmpty(lockDeviceName);

        boolean isQuickRestaurant = businessType == DBCompany.BusinessType.QuickServiceRestaurant;

        // Orders of the current company render in display mode and orders from elsewhere in
        // preview mode.
        mOrderDetailsFragment.setReceiptSettings(
                new ReceiptSettings(order.isFromCurrentCompany()
                        ? ReceiptSettings.RenderMode.RECEIPT_DISPLAY
                        : ReceiptSettings.RenderMode.RECEIPT_PREVIEW)
        );
        mOrderDetailsFragment.setOrder(order);

        // A ShippingNotRequired status makes this false, and then the title has no status suffix.
        boolean hasStatus = shippingStatus != Shipping.Status.ShippingNotRequired;
        boolean isReady = shippingStatus.isAwaitingFulfillment(shippingType);
        // While the order is unlocked, exactly one of these two is true: resume for an on-hold
        // order that isn't complete, and complete otherwise. While it is locked both are false,
        // which hides the action, status, pay, resume and print-bill buttons and leaves only the
        // lock message possible.
        boolean isResumeVisible = !isLockedByOtherDevice && isOnHold && !order.isComplete();
        boolean isCompleteVisible = !isLockedByOtherDevice &&
                (!isOnHold || order.isComplete());

        // Also needs a refundable order or one from the current company, so a non-refundable order
        // from another company gets no overflow button.
        boolean isActionButtonVisible = mShowActionElements && (order.isRefundable()
                || isOrderFromCurrentCompany) && (isCompleteVisible || isResumeVisible);
        boolean isStatusButtonVisible = isCompleteVisible && isReady;

        // The status button wins over pay. For example, a complete order awaiting fulfillment
        // whose debt isn't covered shows the status button and hides pay.
        boolean isPayButtonVisible = !isLockedByOtherDevice && !isStatusButtonVisible
                && (isResumeVisible || !isDebtCovered);

        // A split on-hold order gets pay, which opens the split bill, but no resume button.
        boolean isResumeOrderButtonVisible = isResumeVisible && !order.isSplit;
        // Print bill and the status button never show together, because isReady picks exactly one
        // of them.
        boolean isPrintBillButtonVisible = isCompleteVisible && !isReady;
        // The lock message appears only when the locked order still has something to do: it is on
        // hold or its debt isn't covered.
        boolean isLockedTextVisible = isLockedByOtherDevice && (isOnHold || !isDebtCovered);

        // The layout and separator stay hidden for orders from other companies even when single
        // buttons above are set visible.
        boolean isControlsVisible = mShowActionElements && isOrderFromCurrentCompany && (
                isStatusButtonVisible || isPayButtonVisible || isResumeOrderButtonVisible
                        || isPrintBillButtonVisible || isLockedTextVisible
        );

        String orderNumber;

        // The number shown prefers id, then the order reference for quick service restaurants,
        // then mobileId.
        if (order.id != null) {
            orderNumber = String.valueOf(order.id);
        } else if (isQuickRestaurant && !TextUtils.isEmpty(order.getOrderReference())) {
            orderNumber = String.valueOf(order.getOrderReference());
        } else {
            orderNumber = String.valueOf(order.mobileId);
        }

        // With id 1234 and a shipping status, the title reads "#1234 - " followed by that status
        // text.
        String title = orderNumber;
        if (hasStatus) {
            title += " - " + shippingStatus.toString(shippingType);
        }
        getNavigationItem().setTitle("#" + title);
        getNavigationItem().setRightButton(isActionButtonVisible ? mActionButton : null);

        invalidateReloadView();

        mPayButton.setVisibility(isPayButtonVisible ? View.VISIBLE : View.GONE);
        mShippingStatusProgressButton.setVisibility(isStatusButtonVisible ? View.VISIBLE : View.GONE);

        // The label names the step after the current status, taken from getNext for this shipping
        // type.
        if (isStatusButtonVisible) {
            mShippingStatusProgressButton.setText(shippingStatus.getNext(shippingType).getActionName(shippingType));
        }

        mResumeOrderButton.setVisibility(isResumeOrderButtonVisible ? View.VISIBLE : View.GONE);
        mPrintBillOrderButton.setVisibility(isPrintBillButtonVisible ? View.VISIBLE : View.GONE);

        mView.setVisibility(View.VISIBLE);

        mLockedTextView.setVisibility(isLockedTextVisible ? View.VISIBLE : View.GONE);
        // The message text is formatted even while the view is hidden, using the lock device name
        // as the argument.
        mLockedTextView.setText(String.format(
                LocalizationManager.getString(R.string.order_locked), lockDeviceName));

        mOrderControlsLayout.setVisibility(isControlsVisible ? View.VISIBLE : View.GONE);
        mSeparator.setVisibility(isControlsVisible ? View.VISIBLE : View.GONE);
    }

    private IconButton mReloadButton;

    /**
     * The title button is cleared first, so orders without id get no reload button. The button
     * is created once and reused, and its click reads the order current at click time.
     */
    private void invalidateReloadView() {
        getNavigationItem().setTitleButton(null);
        DBOrder order = getOrder();
        if (order == null || order.id == null) {
            return;
        }

        if (mReloadButton == null) {
            mReloadButton = OrderReloadingHelper.createButton(getActivity(), com.velmeren.isskit.R.color.ic_theme_selected_color);
            mReloadButton.setOnClickListener(this::onReloadOrder);
        }

        getNavigationItem().setTitleButton(mReloadButton);

        // Starts the spinner again when a reload for this id is still running, for example after
        // setOrder cleared the animation on a redraw.
        if (OrderReloadingHelper.isReloading(order.id)) {
            OrderReloadingHelper.starAnimation(mReloadButton);
        }
    }

    /**
     * Ignores taps when the order has no id or a reload for that id is already running, so
     * repeated taps never start a second reload.
     */
    private void onReloadOrder(View view) {
        DBOrder order = getOrder();
        if (order == null || order.id == null) {
            return;
        }

        if (OrderReloadingHelper.isReloading(order.id)) {
            return;
        }

        OrderReloadingHelper.reload(mReloadButton, order.id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Every button that invalidateView touches is looked up here, so the view must exist
        // before it can show anything; the call at the end draws the current order.
        Resources resources = getActivity().getResources();

        mView = inflater.inflate(R.layout.fragment_ticket_details, container, false);
        mOrderControlsLayout = mView.findViewById(R.id.orderControlsLayout);
        mSeparator = mView.findViewById(R.id.separator);


        mLockedTextView = (TextView) mView.findViewById(R.id.lockedMessage);


        // Built in code instead of taken from the layout, because invalidateView places it in the
        // navigation bar and not inside mView.
        mActionButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_actionbutton_style);
        mActionButton.setText(com.velmeren.isskit.R.string.ic_more_vert);
        mActionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.icon_font_size));
        mActionButton.setTextColor(resources.getColor(com.velmeren.isskit.R.color.ic_theme_default_text_color));
        mActionButton.setOnClickListener(this::orderActionButtonPressed);
        // The reload button is made anew too: the last view's bar still holds the old one.
        mReloadButton = null;

        // Compact mode is set before the child is attached; the replace transaction is committed,
        // not run at once, so the child's view appears later.
        OrderDetailsFragment.VisibilitySettings visibilitySettings =
                new OrderDetailsFragment.VisibilitySettings();
        visibilitySettings.showInCompactMode = true;
        mOrderDetailsFragment.setVisibilitySettings(visibilitySettings);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.order_details_container, mOrderDetailsFragment).commit();

        mShippingStatusProgressButton = (Button) mView.findViewById(R.id.status_button);
        // Sends the shown order to the host; nothing happens when no listener is set.
        mShippingStatusProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onShippingProgressRequested(getOrder());
                }
            }
        });


        mPrintBillOrderButton = (Button) mView.findViewById(R.id.print_bill_button);
        mPrintBillOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The print-bill button always prints the customer copy in receipt-print mode.
                printOrderReceipts(getOrder(), ReceiptSettings.ReceiptType.CUSTOMER_COPY);
            }
        });

        mResumeOrderButton = (Button) mView.findViewById(R.id.resume_order_button);
        mResumeOrderButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Resumes without opening the payment dialog; the pay button on an on-hold order
                // resumes with it instead.
                onOrderOnHoldResumeRequested(getOrder(), false);
            }
        });

        mPayButton = (Button) mView.findViewById(R.id.pay_button);
        mPayButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onPayOrderRequested(getOrder());
            }
        });

        invalidateView();
        return mView;
    }

    /**
     * Builds the menu from getApplicableActions and uses each action's toString both as the menu
     * text and as the lookup key, rebuilding the map on every press.
     */
    private void orderActionButtonPressed(View view) {
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();

        if (order == null || company == null) {
            return;
        }

        List<DBOrder.Action> actionList = order.getApplicableActions();
        String[] menuItems = new String[actionList.size()];
        mMenuItemsActions = new HashMap<>(actionList.size());

        for (int i = 0; i < menuItems.length; i++) {
            DBOrder.Action orderAction = actionList.get(i);
            String actionTitle = orderAction.toString();
            menuItems[i] = actionTitle;
            mMenuItemsActions.put(actionTitle, orderAction);
        }

        ICActionMenuBuilder actionMenuBuilder = new ICActionMenuBuilder(getActivity());
        actionMenuBuilder.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mMenuItemsActions = null;
            }
        });
        // This fragment is the menu listener, so a tap arrives at onMenuItemSelected with the
        // tapped title.
        actionMenuBuilder.showActionsMenu(view, menuItems, this);
    }

    @Override
    public void onMenuItemSelected(String title) {
        if (mMenuItemsActions == null) {
            return;
        }

        DBOrder order = getOrder();
        if (!validateOrder(order)) {
            LogManager.log("Menu option selected for invalid order, ignoring");
            return;
        }

        DBOrder.Action action = mMenuItemsActions.get(title);
        if (action == null) {
            return;
        }

        if (action == DBOrder.Action.Email) {
            TicketActionHelper.requestEmailOrPhone(getActivity(), order, true);
        }

        if (action == DBOrder.Action.RemoveFromOrderReadyDisplay) {
            OrderReadyBoardController.getInstance().removeOrderFromBoard(order);
            ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.order_removed_from_order_ready_display));
        }

        // The receipt type starts as the merchant copy and each matching check below overwrites
        // it, so a print action not matched here prints the merchant copy in receipt-print mode.
        if (action.isPrintAction()) {
            ReceiptSettings.ReceiptType receiptType = ReceiptSettings.ReceiptType.MERCHANT_COPY;
            if (action == DBOrder.Action.PrintCustomerCopy) {
                receiptType = ReceiptSettings.ReceiptType.CUSTOMER_COPY;
            }

            if (action == DBOrder.Action.PrintGiftCopy) {
                receiptType = ReceiptSettings.ReceiptType.GIFT_COPY;
            }

            if (action == DBOrder.Action.PrintPreviewCopy) {
                receiptType = ReceiptSettings.ReceiptType.PREVIEW_COPY;
            }

            if (action == DBOrder.Action.PrintStarterCopy) {
                receiptType = ReceiptSettings.ReceiptType.STARTER_COPY;
            }

            if (action == DBOrder.Action.PrintCreditCardSlips) {
                receiptType = ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP;
            }

            if (action == DBOrder.Action.PrintGiftCardSlips) {
                receiptType = ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
            }

            if (action == DBOrder.Action.PrintInvoiceCopy) {
                receiptType = ReceiptSettings.ReceiptType.INVOICE_COPY;
            }

            printOrderReceipts(order, receiptType);
        }

        if (action == DBOrder.Action.SendToKitchen) {
            TicketActionHelper.sendOrderToKitchen(order, getFragmentManager());
        }

        if (action == DBOrder.Action.UpdateRewards) {
            // Once the rewards dialog closes, the order is reloaded so the redraw shows updated
            // data.
            TicketActionHelper.updateSynergyRewards(order, getFragmentManager(), dialog -> refreshOrder());
        }

        if (action == DBOrder.Action.Text) {
            TicketActionHelper.requestEmailOrPhone(getActivity(), order, false);
        }

        if (action == DBOrder.Action.Refund) {
            if(getListener() != null){
                getListener().onOrderRefundRequested(order);
            }
        }

        if (action == DBOrder.Action.ShippingCancel) {
            if (getListener() != null) {
                getListener().onShippingCancelRequested(order);
            }
        }

        if (action == DBOrder.Action.ShippingStatus) {
            if(getListener() != null) {
                getListener().onShippingStatusUpdateRequested(order);
            }
        }

        if(action == DBOrder.Action.Void) {
            // The host hears of the void only through the helper's completion callback, not
            // straight away.
            TicketActionHelper.onVoidOrderRequested(order,
                    getFragmentManager(),
                    () -> {
                        if(getListener() != null){
                            getListener().onOrderVoided(order);
                        }
                    });
        }

        if(action == DBOrder.Action.Delete) {
            // A delete reports through onOrderVoided as well, once the helper's callback succeeds.
            TicketActionHelper.onDeleteOrder(order,
                    getFragmentManager(),
                    new Callback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (getListener() != null) {
                                getListener().onOrderVoided(order);
                            }
                        }
                    });
        }

        if (action == DBOrder.Action.ResendOrder) {
            // Resending only marks the order and its children as inserted through Diagnostics;
            // nothing else happens here.
            Diagnostics.markOrderWithChildrenAsInserted(order);
        }

        if (action == DBOrder.Action.PrintCheck) {
            // A split order opens the split bill instead of a check print and returns, skipping
            // the blocks below.
            if (order.isSplit) {
                showSplitBill(order);
                return;
            }

            // These render modes pass a null receipt type, unlike the receipt-print path.
            printOrderReceipts(order, ReceiptSettings.RenderMode.CHECK_PRINT, null);
        }

        if (action == DBOrder.Action.PrintQRCodeSlips) {
            printOrderReceipts(order, ReceiptSettings.RenderMode.QR_PRINT, null);
        }

        if (action == DBOrder.Action.PrintSummarySlip) {
            printOrderReceipts(order, ReceiptSettings.RenderMode.SUMMARY_PRINT, null);
        }

        if (action == DBOrder.Action.SplitBill) {
            showSplitBill(order);
        }

        if (action == DBOrder.Action.OrderReference) {
            showOrderReferencePrompt(order);
        }

        if (action == DBOrder.Action.AdjustTip) {
            TicketActionHelper.showTipAdjustDialog(order, getFragmentManager());
        }

        if (action == DBOrder.Action.CancelRefund) {
            TicketActionHelper.onCancelRefund(order);
        }

        if (action == DBOrder.Action.OpenCustomerProfile) {
            DBCustomer customer = order.getCustomer();
            // The profile opens only for a customer that DBCustomer.isValidCustomer accepts;
            // otherwise the tap does nothing.
            if (DBCustomer.isValidCustomer(customer)) {
                CustomerDetailPopup.show(getChildFragmentManager(), customer);
            }
        }

        if (action == DBOrder.Action.OpenAppointment) {
            BookingInfoHelper.openRelatedAppointment(order);
        }
    }

    protected void showOrderReferencePrompt(DBOrder order) {
        // After the reference is saved the view is redrawn, which matters for quick service
        // restaurants, whose title uses the reference when the order has no id.
        TicketActionHelper.showOrderReferencePrompt(order, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                invalidateView();
            }
        });
    }

    /**
     * All printing goes through here: the order is checked with validateOrder, then the render
     * mode and receipt type are wrapped in ReceiptSettings and passed to OrderDetailsDialog.
     */
    private void printOrderReceipts(DBOrder order,
                                    ReceiptSettings.RenderMode renderMode,
                                    ReceiptSettings.ReceiptType receiptType) {
        if (!validateOrder(order)) {
            LogManager.log("Request to print receipt for invalid order, ignoring");
            return;
        }

        OrderDetailsDialog.printReceiptForOrder(
                order, new ReceiptSettings(renderMode, receiptType), getFragmentManager());
    }

    private void printOrderReceipts(DBOrder order, ReceiptSettings.ReceiptType specificCopy) {
        printOrderReceipts(order, ReceiptSettings.RenderMode.RECEIPT_PRINT, specificCopy);
    }

    /**
     * In full service restaurants only a company admin or the order's salesperson may resume;
     * others get a warning. Local sync must also allow resuming, and if it doesn't the request
     * ends silently. The resume itself is a broadcast that activates the register module with the
     * order id and the payment-dialog flag.
     */
    protected void onOrderOnHoldResumeRequested(DBOrder order, boolean openPaymentDialog) {
        if (!validateOrder(order)) {
            LogManager.log("Request to resume invalid order, ignoring");
            return;
        }

        if(DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant){

            DBEmployee currentEmployee = DBEmployee.getCurrentUser();

            final boolean isCurrentEmployeeAdmin = currentEmployee != null
                    && currentEmployee.isCompanyAdmin;

            // && binds tighter than ||, so an order with no salesperson passes for anyone, even
            // with no current employee. Otherwise the current employee's id must equal the
            // salesperson's id.
            final boolean isCurrentEmployeeSalespersonOfTheOrder =
                    order.getSalesperson() == null
                    || currentEmployee != null
                    && Objects.equals(order.getSalesperson().id, currentEmployee.id);

            final boolean orderOpenedByCurrentEmployeeOrORHisAdmin =
                    isCurrentEmployeeAdmin || isCurrentEmployeeSalespersonOfTheOrder;

            if(!orderOpenedByCurrentEmployeeOrORHisAdmin) {
                ICAlertDialog.warning(R.string.dont_have_access_to_other_server_order);
                return;
            }
        }

        boolean canBeResumed = LocalSyncManager.getInstance().canResumeOrder(order.mobileId);
        if (canBeResumed) {
            // The register module type is resolved for the current company before the broadcast is
            // built.
            com.velmeren.Configuration.Module.Type moduleType = com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.REGISTER);
            IntentBuilder.activateModule(moduleType)
                    .putUserInfo("onHoldOrderModelId", order.getId())
                    .putUserInfo("showPaymentDialog", openPaymentDialog)
                    .broadcast();
        }
    }

    /**
     * Handles the cases in order: split orders open the split bill, on-hold orders resume with the
     * payment dialog, and a positive balance locks the order through local sync and then opens the
     * register. For example, a finalized, synced order with balance 12.5 is locked and the
     * register opens with its id; the same order, if finalized but not synced, gets a warning
     * instead.
     */
    protected void onPayOrderRequested(final DBOrder order) {
        if (!validateOrder(order)) {
            LogManager.log("Request to pay invalid order, ignoring");
            return;
        }

        if(order.isSplit) {
            showSplitBill(order);
            return;
        }

        if (order.isOnHold) {
            onOrderOnHoldResumeRequested(order, true);
            return;
        }

        // A balance of exactly 0.0 or below counts as fully paid and reaches the error toast.
        if (order.balance > 0.0) {
            if (order.isFinalized() && !order.isSynced()) {
                ICAlertDialog.warning(R.string.pay_later_order_not_synced_yet);
                return;
            }

            // The register is opened only inside the success callback, after the lock is held; a
            // failed lock shows its exception message as a toast and opens nothing.
            LocalSyncManager.getInstance().setOrderLock(order.mobileId, true, new Callback() {
                @Override
                public void onSuccess(Object data) {
                    com.velmeren.Configuration.Module.Type moduleType = com.velmeren.Configuration.Module.getTypeForCompany(com.velmeren.Configuration.Module.Type.REGISTER);
                    IntentBuilder.activateModule(moduleType)
                            .putUserInfo("orderWithBalanceMobileId", order.getId())
                            .broadcast();
                }

                @Override
                public void onError(Exception e) {
                    ICAlertDialog.toastError(e.getMessage());
                }
            });
        } else {
            ICAlertDialog.toastError("This ticket is full paid already");
        }
    }

    private void showSplitBill(DBOrder order) {
        // The split-bill dialog redraws this view through invalidateView when it reports back.
        TicketActionHelper.showSplitBill(order, getFragmentManager(), TicketDetailsFragment.this::invalidateView);
    }
}
