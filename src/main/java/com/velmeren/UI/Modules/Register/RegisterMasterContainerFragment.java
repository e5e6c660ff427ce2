/*
 * Shows the register's shopping cart: the order's lines, a collapsible totals list, the customer
 * header and the charge button. It also starts background downloads of customer sales, prepaid
 * packages and memberships for the order's customer. setOrder stores the order and its amount to
 * pay, rebuilds both list adapters and calls invalidateView, which refreshes every widget from the
 * order; broadcast receivers registered in observeBroadcasts re-enter the same refresh paths when
 * customers, the company, packages or items change. OrderItemsAdapter arranges rows through
 * ReceiptBuilder, can regroup them by booking with an action row per booking, and renders per
 * ReceiptSettings render mode, including print modes through PrintableAdapter. OrderTotalsAdapter
 * reads the fragment's mTotals, and user actions go to the EventListener from getListener.
 */
package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBCartRestriction;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Devices.Printer.PrintableAdapter;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.Helpers.ViewHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.GetDiscountSalesTask;
import com.velmeren.Syncronization.Specific.Membership.GetMembershipsTask;
import com.velmeren.Syncronization.Specific.PrepaidPackages.GetPrepaidPackageItemsTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Images.ViewImagesDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import it.sephiroth.android.library.xtooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Widgets bound in onCreateView stay null until the view exists, so methods that can run earlier
 * either check them for null or return when getView() or the order is null.
 */
public class RegisterMasterContainerFragment extends BaseShoppingCartFragment {

    /**
     * Broadcast action sent after an order item linked to a booking has been selected, both from a
     * BOOKING_FOR_EDIT broadcast and from tapping a group action row; it is sent with no extras.
     */
    public static final String ORDER_ITEM_EDIT_APPOINTMENT = "ORDER_ITEM_EDIT_APPOINTMENT";

    private TextView mTotalSumTextView;
    private LinearLayout mCustomerButton;
    private TextView mCustomerTextView;
    private TextView mRewardsTextView;
    private TextView mPackagesTextView;
    private ProgressBar mDataLoadingProgressBar;
    private ListView mOrderItemsListView;
    private Button mExpandOrderTotalsButton;
    private Button mClearCustomerButton;
    private Button mRainCheckRefundButton;

    private ProgressBar mChargeButtonProgressBar;

    private TextViewFormItem mShippingOptionItem;

    /**
     * Tooltip opened by a totals row info button; it is kept here so setExpanded can hide it when
     * the totals list is expanded or collapsed and the anchor row may no longer be shown.
     */
    private Tooltip mToolTipView;

    /**
     * Non-null while a discount confirmation dialog is open; confirmPendingDiscounts opens a new
     * one only when this is null, and both dialog buttons reset it before refreshing so the next
     * pending discount can be asked about.
     */
    private AlertDialog mDiscountConfirmationAlertDialog;

    /**
     * Amount to pay, copied from the order in setOrder and invalidateView;
     * invalidateChargeButtonText formats this stored value rather than reading the order again, so
     * it must be updated before the button text is refreshed.
     */
    private double mChargeTotal = 0.00;
    /**
     * Order total rows, replaced on each invalidateTotals call; OrderTotalsAdapter reads this list
     * directly, so it has to be refreshed before that adapter is notified, which invalidateView
     * does in that order.
     */
    private List<DBOrder.OrderTotal> mTotals = new ArrayList<>();

    public RegisterMasterContainerFragment() { }

    /**
     * The progress bar is bound in onCreateView, so a state change arriving before the view exists
     * returns early instead of failing; loading shows the bar and any other state removes it from
     * layout.
     */
    @Override
    protected void onDataLoadingStateChanged(State state) {
        if (mDataLoadingProgressBar == null) {
            return;
        }

        mDataLoadingProgressBar.setVisibility(state == State.Loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the packages label from local data first, whether or not anything is pending, so
     * it matches the order's customer; the false argument keeps this from queuing a new server
     * request while requests are being cancelled, and the base class is asked to cancel only when
     * requests are actually pending.
     */
    @Override
    public void cancelAllPendingDataLoadingRequests(DBOrder order) {
        if (order != null && order.getCustomer() != null) {
            checkPrepaidPackages(order.getCustomer(), false);
        }

        if (!hasPendingDataLoadingRequests()) {
            return;
        }

        super.cancelAllPendingDataLoadingRequests(order);
    }

    /**
     * Finds the first order row whose booking matches the target by server id or by mobile id, so
     * a booking without a server id can still match by mobile id. It then tells the listener,
     * highlights the row and broadcasts ORDER_ITEM_EDIT_APPOINTMENT; a null booking, missing
     * adapter, empty list or no match ends without any effect.
     */
    private void selectOrderItemByBooking(@Nullable DBBooking targetBooking) {
        if (targetBooking == null) {
            return;
        }
        OrderItemsAdapter adapter = (OrderItemsAdapter) mOrderItemsListView.getAdapter();
        if (adapter == null) return;

        List<DBOrderItem> orderItems = adapter.getOrderItems();
        if (orderItems == null || orderItems.isEmpty()) {
            return;
        }
        DBOrderItem targetItem = ListHelper.firstOrDefault(orderItems, item -> {
            if (item == null) return false;
            DBBooking booking = item.getBooking();
            if (booking == null) return false;

            // Each id is null-guarded before comparing, so two bookings that both lack a server id
            // do not count as a match on that id; only the mobile id can then link them.
            boolean hasIdMatch = booking.id != null && booking.id.equals(targetBooking.id);
            boolean hasMobileIdMatch = booking.mobileId != null && booking.mobileId.equals(targetBooking.mobileId);

            return hasIdMatch || hasMobileIdMatch;
        });

        if (targetItem == null) return;

        int position = orderItems.indexOf(targetItem);

        // Guards setSelectedItem against an invalid position when the matched item cannot be
        // located in the list.
        if (position == -1) return;

        // The listener hears about the item before the row is highlighted; setSelectedItem calls
        // notifyDataSetChanged, which rebuilds mOrderItems through the overridden method before
        // the list redraws.
        if (getListener() != null) {
            getListener().onOrderItemSelected(targetItem);
        }

        adapter.setSelectedItem(position);
        BroadcastManager.sendBroadcast(new Intent(ORDER_ITEM_EDIT_APPOINTMENT));
    }

    /**
     * super.setOrder runs first so getOrder() already returns the new order when setupAdapters
     * builds adapters from it; order is dereferenced without a null check, so callers must pass a
     * non-null order.
     */
    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        mChargeTotal = order.getTotalToPay();
        // Fresh adapters are created on every call, which also drops the previous row selection
        // and the totals expanded state held by the old adapters.
        setupAdapters();

        invalidateView();
    }

    /**
     * Adds the rain check button to the base set of controls disabled during a charge, so both
     * buttons that run through performChargeButtonAction are disabled together.
     */
    @Override
    protected ArrayList<View> getControlsToDisableOnChargeAction() {
        ArrayList<View> result = super.getControlsToDisableOnChargeAction();
        result.add(mRainCheckRefundButton);
        return result;
    }

    /**
     * Either list may still be null before onCreateView, hence the checks. The items adapter is
     * built with appointment grouping on, and the totals adapter is an inner class reading this
     * fragment's mTotals.
     */
    public void setupAdapters() {
        if (mOrderItemsListView != null) {
            mOrderItemsListView.setAdapter(new OrderItemsAdapter(this, getOrder(), true));
        }

        if (mOrderTotalsListView != null) {
            mOrderTotalsListView.setAdapter(new OrderTotalsAdapter(getOrder()));
        }
    }

    /**
     * Checks locally stored package items only; when none are found and startLoadingFromServer is
     * true, an online check is queued. mOrderPackagesDataDidChangeReceiver calls this again with
     * false whenever package item data changes, which is how the label can change after a
     * download.
     */
    public void checkPrepaidPackages(DBCustomer customer, boolean startLoadingFromServer) {
        if (mPackagesTextView == null) {
            return;
        }

        boolean hasPackages = DBOrderPackageItem.isCustomerHasPackages(customer);
        if (hasPackages) {
            mPackagesTextView.setText(R.string.customer_has_packages);
        } else {
            // An empty text clears any earlier package message, since the same label is reused for
            // every customer the cart shows.
            mPackagesTextView.setText("");
            if (startLoadingFromServer) {
                checkPrepaidPackagesOnline(customer);
            }
        }
    }

    /**
     * After the base work, starts up to three downloads for the order's customer. Each helper
     * checks offline mode and customer validity itself and skips a task type already returned by
     * getCustomerWebTask for that customer id, so repeated calls do not queue the same task twice.
     */
    @Override
    protected void loadOrderRelatedInfo(DBOrder order) {
        super.loadOrderRelatedInfo(order);

        DBCustomer customer = order.getCustomer();
        loadCustomerSalesIfNeeded(customer);
        checkPrepaidPackages(customer, true);
        loadCustomerMembershipsIfNeeded(customer);
    }

    /**
     * Queues a sales download only when online, the customer is a valid synced one, no such task
     * exists for its id, no sales are cached for it, the order is editable and the order has data
     * for some history-based discount. On success the sales are cached under the customer id and
     * the listener is told; on failure an error toast appears.
     */
    public void loadCustomerSalesIfNeeded(DBCustomer customer) {
        if (NetworkCommunicationSetup.isInOfflineMode()) {
            return;
        }

        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        GetDiscountSalesTask customerSalesTask = this.getCustomerWebTask(customer.id, GetDiscountSalesTask.class);
        if (customerSalesTask != null) {
            return;
        }

        // Cached sales stop any request, so sales are fetched once per customer id for as long as
        // the cache holds them.
        if (!DBDiscount.containsCachedSales(customer.id)) {
            DBOrder order = this.getOrder();
            if (order == null || order.isDisabled() || !order.isChangesAllowed()) {
                return;
            }

            // The false argument is passed through unchanged; when no discount in the order
            // depends on sales history, there is nothing to gain from downloading them.
            boolean isThereAnySalesBasedDiscountEligibleForCustomer = order.anyDataForHistoricalBasedDiscounts(false);

            if (!isThereAnySalesBasedDiscountEligibleForCustomer) {
                return;
            }

            GetDiscountSalesTask.GetDiscountSalesCompletionListener completionListener = new GetDiscountSalesTask.GetDiscountSalesCompletionListener() {
                @Override
                public void onGetDiscountSalesCompleted(GetDiscountSalesTask task, boolean success, String errorMessages, Map<String, Map<String, Double>> discountSales) {
                    // The completion is posted to the UI thread before finishing the request,
                    // caching, notifying the listener or showing a toast, since those steps touch
                    // loading state and UI.
                    ThreadsHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The request is finished first on both outcomes, so a failed download
                            // does not stay counted as pending.
                            RegisterMasterContainerFragment.this.finishDataLoadingRequest(task);

                            if (success) {
                                // Uses the customer captured when the task was queued, so the
                                // cache entry is keyed to that customer even if the order's
                                // customer has changed meanwhile.
                                DBDiscount.addCachedSales(customer.id, discountSales);
                                if (getListener() != null) {
                                    getListener().onCustomerSalesDownloaded();
                                }
                            } else {
                                ICAlertDialog.toastError(R.string.getting_customer_sales_error);
                            }
                        }
                    });
                }
            };
            GetDiscountSalesTask getDiscountSalesTask = new GetDiscountSalesTask(customer, completionListener);
            this.queueDataLoadingRequest(getDiscountSalesTask);
        }
    }

    /**
     * Queues a download of the customer's prepaid package items when online and no such task is
     * pending. On success it only finishes the request; the packages label is updated later
     * through the package data change broadcast, and on failure a toast is shown.
     */
    private void checkPrepaidPackagesOnline(DBCustomer customer) {
        if (NetworkCommunicationSetup.isInOfflineMode()) {
            return;
        }

        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            // Passing false here is what keeps this from looping: checkPrepaidPackages with true
            // would call back into this method for the same customer.
            checkPrepaidPackages(customer, false);
            return;
        }

        GetPrepaidPackageItemsTask getPackageTaskTask = this.getCustomerWebTask(customer.id, GetPrepaidPackageItemsTask.class);
        if (getPackageTaskTask != null) {
            return;
        }

        // The task is given both the customer's id and its parentCustomerId; the returned list is
        // not read here.
        GetPrepaidPackageItemsTask getItemsTask = new GetPrepaidPackageItemsTask(customer.id, customer.parentCustomerId, new TaskWithResultCompletionListener<List<DBOrderPackageItem>>() {
            @Override
            public void onCompleted(final ICJsonTask task, final boolean success, String errorMessage, List<DBOrderPackageItem> orderPackageItems) {
                ThreadsHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RegisterMasterContainerFragment.this.finishDataLoadingRequest(task);
                        if (!success) {
                            ICAlertDialog.toastError(R.string.getting_prepaid_packages_error);
                        }
                    }
                });
            }
        });

        this.queueDataLoadingRequest(getItemsTask);
    }

    /**
     * Queues a memberships download only when online, the company exists with memberships enabled,
     * the customer is valid and synced, the order is editable and no memberships task is pending
     * for the customer. The result list is not read here; success notifies the listener and
     * failure shows a toast.
     */
    public void loadCustomerMembershipsIfNeeded(DBCustomer customer) {
        if (NetworkCommunicationSetup.isInOfflineMode()) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        if (company == null || !company.enableMembership) {
            return;
        }

        DBOrder order = this.getOrder();
        // A null order counts as not editable, which also covers calls made before setOrder.
        boolean isOrderEditable = order != null && !order.isDisabled() && order.isChangesAllowed();
        if (!DBCustomer.isValidSyncedCustomer(customer) || !isOrderEditable) {
            return;
        }

        GetMembershipsTask customerSalesTask = this.getCustomerWebTask(customer.id, GetMembershipsTask.class);
        if (customerSalesTask != null) {
            return;
        }

        // As with the other downloads, the callback moves to the UI thread and finishes the
        // request before reacting to the outcome.
        TaskWithResultCompletionListener<List<DBMembershipInfo>> completionListener = new TaskWithResultCompletionListener<List<DBMembershipInfo>>() {
            @Override
            public void onCompleted(final ICJsonTask task, final boolean success, final String errorMessages, List<DBMembershipInfo> result) {
                ThreadsHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RegisterMasterContainerFragment.this.finishDataLoadingRequest(task);

                        if (success) {
                            if (getListener() != null) {
                                getListener().onCustomerMembershipsDownloaded();
                            }
                        } else {
                            ICAlertDialog.toastError(R.string.getting_customer_memberships_error);
                        }
                    }
                });
            }
        };
        GetMembershipsTask getMembershipTask = new GetMembershipsTask(customer.id, completionListener);
        this.queueDataLoadingRequest(getMembershipTask);
    }

    /**
     * Binds every widget, including fields declared in the base class such as the charge button
     * and order number views, creates the adapters and wires the listeners. No refresh happens
     * here, because getView() is still null during this call and invalidateView would return at
     * once; onActivityCreated does the first refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_master, container, false);
        mChargeButton = rootView.findViewById(R.id.chargeButton);
        mTotalSumTextView = rootView.findViewById(R.id.totalSumTextView);
        mOrderNumberTextView = rootView.findViewById(R.id.orderIdTextView);
        mOrderNumberInfoButton = rootView.findViewById(R.id.order_number_info_button);
        mCustomerButton = rootView.findViewById(R.id.customerButton);
        mCustomerTextView = rootView.findViewById(R.id.customerTextView);
        mRewardsTextView = rootView.findViewById(R.id.rewardsTextView);
        mPackagesTextView = rootView.findViewById(R.id.packagesTextView);
        mDataLoadingProgressBar = (ProgressBar)rootView.findViewById(R.id.packagesProgressBar);
        mOrderItemsListView = rootView.findViewById(R.id.orderItemsListView);
        mOrderTotalsListView = rootView.findViewById(R.id.orderTotalsListView);
        mExpandOrderTotalsButton = rootView.findViewById(R.id.expandOrderTotalsButton);
        mAdditionalOrderSubpagesButton = rootView.findViewById(R.id.additionalOrderSubpagesButton);
        mOrderDiscountButton = rootView.findViewById(R.id.orderDiscountButton);
        mPutOrderOnHoldButton = rootView.findViewById(R.id.putOrderOnHoldButton);
        mClearOrderButton = rootView.findViewById(R.id.clearOrderButton);
        mClearCustomerButton = rootView.findViewById(R.id.clearCustomerButton);
        mChargeButtonProgressBar = rootView.findViewById(R.id.chargeButtonProgressBar);
        mRainCheckRefundButton = rootView.findViewById(R.id.rainCheckRefundButton);
        mShippingOptionItem = rootView.findViewById(R.id.shippingOptionItem);
        // The value text takes a color state list, so its color follows the view's pressed and
        // enabled states.
        mShippingOptionItem.getValueTextView().setTextColor(getResources().getColorStateList(com.velmeren.isskit.R.color.button_selector));

        // Adapters are set before the listeners are wired; the item click listener casts the
        // list's adapter to OrderItemsAdapter and relies on it being there.
        setupAdapters();

        mChargeButton.setOnClickListener(mChargeButtonClickListener);
        // Tapping the total amount label runs the same charge action as the charge button.
        mTotalSumTextView.setOnClickListener(mChargeButtonClickListener);
        mCustomerButton.setOnClickListener(mCustomerButtonClickListener);
        mCustomerButton.setOnLongClickListener(mCustomerButtonLongClickListener);
        mClearCustomerButton.setOnClickListener(mClearCustomerButtonClickListener);
        mAdditionalOrderSubpagesButton.setOnClickListener(mAdditionalSubpagesButtonClickListener);
        mOrderDiscountButton.setOnClickListener(mOrderDiscountButtonClickListener);
        mPutOrderOnHoldButton.setOnClickListener(mPutOrderOnHoldButtonClickListener);
        mClearOrderButton.setOnClickListener(mClearOrderButtonClickListener);
        mOrderItemsListView.setOnItemClickListener(mItemsListClickListener);
        mExpandOrderTotalsButton.setOnClickListener(mExpandOrderTotalsListener);
        mRainCheckRefundButton.setOnClickListener(mRainCheckButtonClickListener);
        mPackagesTextView.setOnClickListener(mPackagesTextViewClickListener);
        mShippingOptionItem.setOnClickListener(mShippingOptionClickListener);
        mOrderNumberInfoButton.setOnClickListener(mOrderNumberInfoClickListener);

        return rootView;
    }

    /**
     * First full refresh of the cart, once getView() is available, which invalidateView requires.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        invalidateView();
    }

    /**
     * Refreshes all cart widgets from the current order and does nothing without a view or an
     * order. Totals are rebuilt before the totals list is notified, and the pending discount
     * prompt runs last, after the widgets show the current order; its dialog buttons call this
     * method again.
     */
    public void invalidateView() {
        DBOrder order = this.getOrder();
        if (this.getView() == null || order == null) return;
        // Performance log markers bracket each step, so slow refresh steps can be told apart in
        // the log.
        LogManager.performanceLog("RMCF.invalidateView START (items=%d)", order.getItems().size());

        // A saved order gets a close label and an unsaved one a cancel label on the same button.
        if (this.mClearOrderButton != null) {
            this.mClearOrderButton.setText(order.isSaved() ? com.velmeren.isskit.R.string.action_close : com.velmeren.isskit.R.string.action_cancel);
        }

        if (this.mShippingOptionItem != null) {
            Shipping.Type type = order.getShippingOption();
            // type.toString() is called without a null check, so getShippingOption must not return
            // null for any order shown here.
            this.mShippingOptionItem.setValue(type.toString());
        }

        DBCompany company = DBCompany.currentCompany();
        // Rain check needs both the company flag and a payment method id; with either missing the
        // refund button stays hidden.
        boolean isRainCheckEnabled = (company != null && company.isRaincheckEnabled && company.raincheckCustomPaymentMethodId != null);

        boolean isLoading = (this.getState() == State.Loading);

        // Refreshed here as well as in setOrder, so changes made to the order after it was set
        // show up in the charge button text.
        this.mChargeTotal = order.getTotalToPay();

        // Must run before the totals adapter is notified below, since that adapter reads mTotals.
        this.invalidateTotals();
        LogManager.performanceLog("RMCF.invalidateView after invalidateTotals");
        this.invalidateChargeButtonText();
        this.invalidateCustomer();
        LogManager.performanceLog("RMCF.invalidateView after invalidateCustomer");
        this.invalidateAstroProgramProgress();
        LogManager.performanceLog("RMCF.invalidateView after invalidateAstroProgramProgress");

        // The items adapter overrides notifyDataSetChanged to rebuild its rows from the order
        // first, so this also picks up added, removed or regrouped items.
        if (this.mOrderItemsListView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) this.mOrderItemsListView.getAdapter()).notifyDataSetChanged();
        }

        if (this.mOrderTotalsListView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) this.mOrderTotalsListView.getAdapter()).notifyDataSetChanged();
        }
        LogManager.performanceLog("RMCF.invalidateView after notifyDataSetChanged on both lists");

        // While loading, the spinner takes the charge button's place; INVISIBLE rather than GONE
        // keeps the layout from shifting.
        this.mChargeButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        this.mChargeButtonProgressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);

        // Shown only for a negative total with rain check enabled, for example a total of -12.50
        // shows the button while 0 or any positive total hides it.
        this.mRainCheckRefundButton.setVisibility(isRainCheckEnabled && order.total < 0.0 ? View.VISIBLE : View.INVISIBLE);

        this.sendUpdatedOrderToCustomerFacingDisplaysIfNeeded();
        LogManager.performanceLog("RMCF.invalidateView after sendUpdatedOrderToCustomerFacingDisplaysIfNeeded");
        if (mOrderNumberTextView != null) {
            int itemCount = order.getItemsAbsCount();
            String itemsMessage = LocalizationManager.getQuantityString(com.velmeren.isskit.R.plurals.items_parenthesis_format, itemCount, itemCount);
            // Shows only the first four characters of the mobile id as text; substring throws if
            // that text is shorter than four characters, so a mobileId of 123456789 becomes 1234.
            String orderIdMessage = String.valueOf(order.mobileId).substring(0, 4);
            String orderNumberMessage = LocalizationManager.getString(R.string.cart_order_reference_ellipsis_format, orderIdMessage, itemsMessage);
            mOrderNumberTextView.setText(orderNumberMessage);
        }
        // Runs after every widget is refreshed so any confirmation dialog appears over an
        // up-to-date cart.
        confirmPendingDiscounts();
        LogManager.performanceLog("RMCF.invalidateView END");
    }

    /**
     * Asks about one pending discount at a time, always the first in the list: Yes records Apply,
     * No records Store, and either button clears the dialog field and refreshes. That refresh
     * comes back here, so with two pending discounts the second is asked about right after the
     * first is answered, and once none are pending nothing opens.
     */
    private void confirmPendingDiscounts() {
        final DBOrder order = this.getOrder();
        // While a dialog is open, repeated refreshes return here without stacking further dialogs.
        if (mDiscountConfirmationAlertDialog == null) {
            List<DBDiscount> pendingDiscounts = order.getDecisionPendingDiscounts();
            if (pendingDiscounts.size() > 0) {
                final DBDiscount discount = pendingDiscounts.get(0);

                String title = LocalizationManager.getString(R.string.discount_usage_confirmation);
                // The localized question is a format string receiving the discount's name as its
                // only argument.
                String confirmationQuestion = String.format(LocalizationManager.getString(R.string.discount_usage_confirmation_question_format), discount.getName());
                mDiscountConfirmationAlertDialog = ICAlertDialog.confirm(title, confirmationQuestion, R.string.app_general_yes, R.string.app_general_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                order.setDiscountApplyDecision(discount.id, DBOrder.DiscountApplyDecision.Apply);
                                mDiscountConfirmationAlertDialog = null;
                                invalidateView();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                order.setDiscountApplyDecision(discount.id, DBOrder.DiscountApplyDecision.Store);
                                mDiscountConfirmationAlertDialog = null;
                                invalidateView();
                            }
                        }
                );
            }
        }
    }

    /**
     * Dereferences the order without a check; it is only called from invalidateView after that
     * method's null check.
     */
    private void invalidateTotals() {
        this.mTotals = this.getOrder().getOrderTotals();
    }

    /**
     * Formats the stored mChargeTotal rather than the order's live total, so callers must update
     * mChargeTotal first, as setOrder and invalidateView do. The button title resource is picked
     * by getChargeButtonTitleRes from the same total and the order.
     */
    public void invalidateChargeButtonText() {
        final DBOrder order = this.getOrder();
        if (order == null) return;

        String chargeButtonText = LocalizationManager.getString(getChargeButtonTitleRes(mChargeTotal, order));
        String totalSum = Money.formatCurrency(mChargeTotal);

        this.mChargeButton.setText(chargeButtonText);
        this.mTotalSumTextView.setText(totalSum);
    }

    /**
     * Fills the customer header: a missing customer is replaced by the guest customer, only a
     * valid customer shows its full name and anything else shows the placeholder. A special title
     * can override the name and supplies the rewards line; the clear button is hidden while the
     * placeholder shows and disabled while the order has bookings.
     */
    private void invalidateCustomer() {
        DBOrder order = getOrder();
        if (order == null) return;

        DBCustomer customer = order.getCustomer();

        if (customer == null) {
            customer = DBCustomer.getGuestCustomer();
        }

        String customerName = LocaleHelper.CUSTOMER_PLACEHOLDER;

        if (DBCustomer.isValidCustomer(customer)) {
            customerName = customer.getFullName();
        }

        String rewards = null;

        final Pair<String, String> customerTitle = getSpecialCustomerTitle();
        if (customerTitle != null) {
            // The special title replaces the name only when its first part is non-empty, while its
            // second part always becomes the rewards text, even when null or empty.
            customerName = !TextUtils.isEmpty(customerTitle.first)
                    ? customerTitle.first
                    : customerName;
            rewards = customerTitle.second;
        }

        // Only the local package check runs here, so a view refresh never queues a server request.
        checkPrepaidPackages(customer, false);

        boolean rewardsAreAvailable = !TextUtils.isEmpty(rewards);

        this.mCustomerTextView.setText(customerName);
        this.mRewardsTextView.setText(rewards);

        this.mRewardsTextView.setVisibility(rewardsAreAvailable ? View.VISIBLE : View.GONE);
        // With a rewards line the name is held to one line to leave room; without one the name may
        // use two lines.
        this.mCustomerTextView.setLines(rewardsAreAvailable ? 1 : 2);
        // Visibility is decided from the text actually shown, so a special title reveals the clear
        // button even for a customer that would otherwise show the placeholder.
        this.mClearCustomerButton.setVisibility(LocaleHelper.CUSTOMER_PLACEHOLDER.equals(customerName) ? View.INVISIBLE : View.VISIBLE);
        // Clearing the customer is blocked while the order has bookings, though the button can
        // still be visible.
        this.mClearCustomerButton.setEnabled(!order.hasBookings());

        // POS alerts are evaluated for the guest customer too when the order has no customer,
        // since the substitution above happens first.
        invalidateVisibilityPosAlertsForCustomer(customer);
    }

    /**
     * Casts the base listener to this fragment's listener type; a non-null listener that does not
     * implement this EventListener makes the cast throw.
     */
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Static, so it can be reused with any ICFragment parent and ReceiptSettings, including print
     * settings. Rows live in mOrderItems, rebuilt from the order on every notifyDataSetChanged;
     * each row's view type is its itemType and its id is its mobileId, declared stable.
     */
    public static class OrderItemsAdapter extends BaseAdapter implements PrintableAdapter {

        /**
         * -1 means nothing is selected; the value is a position, so after a rebuild it highlights
         * whatever row now sits at that index.
         */
        private int mSelectedItemPosition = -1;

        protected List<DBOrderItem> mOrderItems = new ArrayList<>();
        /**
         * Maps an order item's mobile id to the booking id it is grouped under; filled by
         * groupItemsByAppointment and read by showGroupIndicator, and it stays empty when grouping
         * is off.
         */
        private final Map<Long, Integer> mOrderItemToBookingMap = new HashMap<>();
        protected final DBOrder mOrder;
        protected final ICFragment mParent;
        /**
         * Not final because the company change receiver in the fragment updates it in place on the
         * live adapter.
         */
        private boolean mCompanyPreparationEnabled;
        protected final ReceiptSettings mSettings;
        /**
         * Set by the grouping constructor only after the delegated constructor has already built
         * the rows, so the first build is ungrouped and grouping takes effect on the next
         * notifyDataSetChanged, which invalidateView triggers.
         */
        private boolean mShouldGroupAppointments;

        /**
         * Holds views for all three row layouts; only the fields found in the inflated layout are
         * set, and the rest stay null.
         */
        public static class ViewHolder {
            public TextView groupActionButton;
            public TextView descriptionTextView;
            public TextView priceTextView;
            public TextView totalTextView;
            public TextView multiplyTextView;
            public TextView quantityTextView;
            public TextView lineItemNameTextView;
            public TextView canceledItemIndicatorTextView;
            public View dividerView;
            public TextView offerAvailableTextView;
            public TextView waiverTextView;
            public TextView stockQuantityAlertTextView;
            public ImageView astroProductImageView;
            public TextView dispositionTextView;
            public RelativeLayout itemContainer;
            public View centerGroupIndicator;
            public View aboveGroupIndicator;
            public View belowGroupIndicator;

            protected ViewHolder() { }
        }

        /**
         * Reads the company's order processing flag once at construction and builds the rows
         * immediately, so getCount is valid as soon as the adapter exists.
         */
        public OrderItemsAdapter(ICFragment parent, DBOrder order, ReceiptSettings settings) {
            mOrder = order;
            mParent = parent;

            DBCompany company = DBCompany.currentCompany();
            mCompanyPreparationEnabled = company != null && company.isOrderProcessingEnabled();

            mSettings = settings;

            updateOrderItems();
        }

        /**
         * Uses default ReceiptSettings, which the cart list relies on for its on-screen rendering.
         */
        public OrderItemsAdapter(ICFragment parent, DBOrder order, boolean shouldGroupAppointments) {
            this(parent, order, new ReceiptSettings());

            mShouldGroupAppointments = shouldGroupAppointments;
        }

        public DBOrder getOrder() {
            return mOrder;
        }

        /**
         * Returns the live list field; a rebuild replaces the field with a new list, so a caller
         * holding the old list will not see later changes.
         */
        public List<DBOrderItem> getOrderItems() {
            return mOrderItems;
        }

        protected int getItemLayoutResId() {
            return R.layout.item_of_order;
        }

        /**
         * Only kitchen print filtering can exclude a row; for kitchen prints an in-range row must
         * pass the item's check for this printer and its check given whether the settings name
         * specific order items. Every other case, including out-of-range positions, reports
         * printable.
         */
        @Override
        public boolean isItemPrintable(int position, Printer printer) {
            if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT && position >= 0 && position < getCount()) {
                DBOrderItem orderItem = getItem(position);
                return orderItem.isPrintableToKitchen(printer) && orderItem.isPrintableToKitchen(mSettings.getOrderItems() != null);
            }

            return true;
        }

        /**
         * Rows are rebuilt before super notifies observers, so the list redraws from the new rows
         * rather than stale ones.
         */
        @Override
        public void notifyDataSetChanged() {
            updateOrderItems();
            super.notifyDataSetChanged();
        }

        /**
         * ReceiptBuilder arranges the rows first, grouping by appointment then runs on that
         * arrangement, and the discount filter runs last so it also sees the added group action
         * rows, which it keeps because they are not discounts.
         */
        protected void updateOrderItems() {
            ReceiptBuilder receiptBuilder = new ReceiptBuilder(mOrder, mSettings);
            mOrderItems = receiptBuilder.getArrangedOrderItems();
            if (mShouldGroupAppointments) {
                groupItemsByAppointment();
            }
            mOrderItems = getFilterDiscountItemsIfNeeded();
        }

        /**
         * Non-discount rows are always kept. A discount row is dropped in print modes when the
         * item discount receipt field is hidden; otherwise it is kept in display modes and on
         * merchant copies, and on any other print receipt only if the item is visible on receipt.
         */
        protected List<DBOrderItem> getFilterDiscountItemsIfNeeded() {
            return ListHelper.filter(mOrderItems, item -> {
                if (item.itemType != DBOrderItem.DISCOUNT) {
                    return true;
                }

                boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
                if (isPrintMode && !mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemDiscount)) {
                    return false;
                }

                // Merchant copies keep every discount row, matching the way getView only excludes
                // coupons from amounts on print receipts other than merchant copies.
                boolean excludeCouponOnMerchantSlip = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.MERCHANT_COPY;

                boolean excludeCoupon = isPrintMode && !excludeCouponOnMerchantSlip;

                return !excludeCoupon || item.isVisibleOnReceipt();
            });
        }

        /**
         * Splits rows into booking-linked ones, in their arranged order, and the rest. A row links
         * by its mobile id matching a booking's orderItemMId, then through an addon, then as a
         * late checkout fee through its booking mobile id. Linked rows come first with an action
         * row after each booking's first run, then all unlinked rows.
         */
        protected void groupItemsByAppointment() {
            DBOrder order = getOrder();
            if (order == null) {
                return;
            }

            List<DBBooking> bookings = order.getBookings();
            // With no bookings the arranged rows are left exactly as ReceiptBuilder produced them.
            if (bookings.isEmpty()) return;

            mOrderItemToBookingMap.clear();
            List<DBOrderItem> bookingItems = new ArrayList<>();
            List<DBOrderItem> otherItems = new ArrayList<>();

            // Booking mobile id to server id, only for bookings that have both; late checkout fees
            // refer to their booking by mobile id and need the server id for grouping.
            Map<Long, Integer> bookingItemMIdToIdMap = new HashMap<>();

            for (DBBooking booking : bookings) {
                if (booking.mobileId != null && booking.id != null) {
                    bookingItemMIdToIdMap.put(booking.mobileId, booking.id);
                }
                if (booking.orderItemMId == null) continue;

                // booking.id may be null here; a null value reads back as not linked in the loop
                // below, so such an item falls through to the other checks.
                mOrderItemToBookingMap.put(booking.orderItemMId, booking.id);
            }

            for (DBOrderItem orderItem : mOrderItems) {
                // The direct booking link is tried first; a match skips the addon and late fee
                // checks.
                Integer bookingId = mOrderItemToBookingMap.get(orderItem.mobileId);
                if (bookingId != null) {
                    bookingItems.add(orderItem);
                    continue;
                }

                // An addon item is grouped with the booking its addon points to
                List<DBBookingAddon> addons = order.getAddons();
                for (DBBookingAddon addon : addons) {
                    // The first addon that names this item and has a booking id decides the group;
                    // later addons are not consulted.
                    if (Objects.equals(orderItem.mobileId, addon.orderItemMId) && addon.bookingId != null) {
                        mOrderItemToBookingMap.put(orderItem.mobileId, addon.bookingId);
                        bookingItems.add(orderItem);
                        bookingId = addon.bookingId;
                        break;
                    }
                }

                // Runs only when neither a direct link nor an addon matched.
                if (bookingId == null && orderItem.isLateCheckoutFee() && orderItem.bookingMId != null) {
                    Integer relatedBookingId = bookingItemMIdToIdMap.get(orderItem.bookingMId);

                    if (relatedBookingId != null) {
                        mOrderItemToBookingMap.put(orderItem.mobileId, relatedBookingId);
                        bookingItems.add(orderItem);
                        bookingId = relatedBookingId;
                    }
                }

                // Any row still without a booking id goes to the unlinked list, keeping its
                // relative order.
                if (bookingId == null) {
                    otherItems.add(orderItem);
                }
            }

            List<DBOrderItem> itemsWithGroupButton = new ArrayList<>();
            Set<Integer> bookingIds = new HashSet<>();

            // A group ends where the next linked row has a different booking id. The action row is
            // added only the first time a booking's run ends: rows A(7), B(7), C(9), D(7) become
            // A, B, action 7, C, action 9, D, with no second action row after D since booking 7 is
            // already in bookingIds.
            for (int i = 0; i < bookingItems.size(); i++) {
                DBOrderItem item = bookingItems.get(i);

                itemsWithGroupButton.add(item);

                Integer currentBookingId = mOrderItemToBookingMap.get(item.mobileId);
                boolean isLastInGroup = (i == bookingItems.size() - 1) ||
                        !Objects.equals(currentBookingId, mOrderItemToBookingMap.get(bookingItems.get(i + 1).mobileId));

                if (currentBookingId != null && isLastInGroup && bookingIds.add(currentBookingId)) {
                    // Item type 4 is the group action button row
                    DBOrderItem dummy = new DBOrderItem(DBOrderItem.GROUP_ACTION);
                    // The dummy row carries the booking id in id, and getView reads it back to
                    // find the booking's customer.
                    dummy.id = currentBookingId;
                    itemsWithGroupButton.add(dummy);
                }
            }

            // Unlinked rows always follow all booking groups.
            itemsWithGroupButton.addAll(otherItems);
            mOrderItems = itemsWithGroupButton;
        }

        /**
         * Subclasses can override this to show a different quantity than the item's own.
         */
        protected double getItemQuantity(DBOrderItem item) {
            return item.quantity;
        }

        protected double getItemSubtotal(DBOrderItem item) {
            return getItemSubtotal(item, false);
        }

        /**
         * Adds the service discount back onto the visible total and rounds to cents, so a visible
         * total of 40.00 with a service discount of 5.00 shows 45.00.
         */
        protected double getItemSubtotal(DBOrderItem item, boolean shouldExcludeCoupon) {
            return Money.roundToCents(item.getVisibleTotal(shouldExcludeCoupon) + item.getServiceDiscount().doubleValue());
        }

        @Override
        public int getCount() {
            return mOrderItems.size();
        }

        @Override
        public DBOrderItem getItem(int position) {
            return mOrderItems.get(position);
        }

        /**
         * Every row's id is its item's mobileId, and hasStableIds promises these stay the same for
         * the same item across rebuilds.
         */
        @Override
        public long getItemId(int position) {
            return this.getItem(position).mobileId;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Android requires each view type to lie between 0 and this count minus one;
         * getItemViewType returns itemType directly, so the extra slot is needed only when
         * grouping can add action rows.
         */
        @Override
        public int getViewTypeCount() {
            int base_count = 4;
            if (mShouldGroupAppointments) {
                base_count = 5;
            }

            return base_count;
        }

        @Override
        public int getItemViewType(int position) {
            DBOrderItem orderItem = this.getItem(position);
            return orderItem.itemType;
        }

        /**
         * A recycled view is reused only when its tag is this ViewHolder. Discount rows and group
         * action rows bind their few views and return early; other rows get full binding whose
         * result depends on the render mode and receipt type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The list recycles views per view type, so a reused view already has the layout for
            // this row's type.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = inflateViews(parent, position);
            }

            boolean isKitchenReceipt = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;
            boolean isDisplayMode = mSettings.getRenderMode() == ReceiptSettings.RenderMode.DISPLAY;

            DBOrderItem orderItem = this.getItem(position);
            int itemType = this.getItemViewType(position);
            boolean isDiscount = itemType == DBOrderItem.DISCOUNT;
            boolean isGroupHeader = itemType == DBOrderItem.GROUP_HEADER;
            boolean isGroupItem = itemType == DBOrderItem.GROUP_ITEM;
            boolean isActionButton = itemType == DBOrderItem.GROUP_ACTION;

            ViewHolder holder = (ViewHolder) convertView.getTag();
            int padding = 0;
            // Grouped child rows are indented by 20, or 30 on kitchen prints; the indent is
            // converted from dp only when bundle names are shown and is zero otherwise.
            if (isGroupItem) {
                padding = isKitchenReceipt ? 30 : 20;
            }

            if (mSettings.shouldDisplayBundleName()) {
                padding = ViewHelper.dpToPx(padding);
            }
            else {
                padding = 0;
            }

            // Layouts with item_container get the indent on that container; rows without it get it
            // on the row view itself.
            if (holder.itemContainer != null) {
                holder.itemContainer.setPadding(padding, 0, 0, 0);
            }
            else {
                convertView.setPadding(convertView.getPaddingRight() + padding, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
            }

            // Discount rows hold only a name, total and divider, so binding stops before fields
            // they lack.
            if (isDiscount) {
                bindAsDiscount(holder, orderItem);
                return convertView;
            }

            String productDescription = null;
            String productName = "";
            String productPrice = "";

            // The action row holder has only groupActionButton. Its dummy item carries the booking
            // id in id, set when grouping.
            if (isActionButton) {
                String customerName = "";
                // The booking id comes from the dummy row; a missing booking or customer leaves
                // the name empty in the button label.
                DBBooking booking = SyncableEntity.findById(DBBooking.class, orderItem.id);
                if (booking != null && booking.getCustomer() != null) {
                    customerName = booking.getCustomer().getFirstNameWithLastInitial();
                }

                holder.groupActionButton.setText(LocalizationManager.getString(R.string.edit_appointment_for, customerName));
                return convertView;
            }

            boolean isInPureDisplayMode = ReceiptSettings.RenderMode.isPureDisplayMode(mSettings.getRenderMode());
            boolean isInDisplayMode = ReceiptSettings.RenderMode.isDisplayMode(mSettings.getRenderMode());
            boolean isGiftCopy = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_COPY;
            boolean isGiftCardSlip = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
            boolean isGiftCard = orderItem.getGiftCard() != null;
            boolean isMultiItemReceipt = ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
            boolean isMerchantSlip = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.MERCHANT_COPY;
            // Coupons are excluded from amounts on print receipts other than merchant copies, the
            // same rule the discount filter uses.
            boolean shouldExcludeCoupon = isMultiItemReceipt && !isMerchantSlip;

            boolean isPrintRenderMode = ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());

            // In print modes the description comes from getPrintedItemDescription, which returns
            // null unless the receipt is a gift copy or kitchen print; a null description falls
            // back to the display description below.
            if (isPrintRenderMode) {
                productDescription = getPrintedItemDescription(orderItem);

                int multiItemViewVisibility = isKitchenReceipt ? View.GONE : View.VISIBLE;
                // Kitchen prints remove price and quantity columns; gift copies and gift card
                // slips hide the total but keep its space.
                int multiItemTotalVisibility = (isKitchenReceipt || isGiftCopy || isGiftCardSlip) ? View.INVISIBLE : View.VISIBLE;

                holder.totalTextView.setVisibility(multiItemTotalVisibility);
                holder.priceTextView.setVisibility(multiItemViewVisibility);
                holder.multiplyTextView.setVisibility(multiItemViewVisibility);
                holder.quantityTextView.setVisibility(multiItemViewVisibility);
            }

            if (productDescription == null) {
                productDescription = getDisplayItemDescription(orderItem, shouldExcludeCoupon);
            }

            applyFontSizeForRenderMode(convertView, holder, mSettings.getRenderMode());

            // Kitchen rows carry the quantity in the name instead, so if formatQuantity gives 2
            // and the kitchen name is Soup, the name reads 2 x Soup and the quantity column is
            // empty.
            String quantity = isKitchenReceipt ? "" : orderItem.getDisplayQuantity(this.getItemQuantity(orderItem));

            if (isKitchenReceipt && !isGroupHeader) {
                productName = String.format("%s x %s", orderItem.formatQuantity(), orderItem.getKitchenName());
            } else {
                productName = orderItem.name;
            }

            // Gift copies hide prices except for gift card items.
            productPrice = !isGiftCopy || isGiftCard ? orderItem.getDisplayPrice(shouldExcludeCoupon) : "";

            holder.lineItemNameTextView.setAllCaps(!isKitchenReceipt);
            holder.lineItemNameTextView.setText(productName);
            holder.priceTextView.setText(productPrice);
            holder.quantityTextView.setText(quantity);

            // A zero total triggers a recalculation before the subtotal is read, so an item whose
            // real total is zero is recalculated on every bind.
            if (orderItem.total == 0) {
                orderItem.recalculateTotal(true);
            }

            double subtotal = getItemSubtotal(orderItem, shouldExcludeCoupon);

            holder.canceledItemIndicatorTextView.setVisibility(isKitchenReceipt && orderItem.isDeleted ? View.VISIBLE : View.GONE);
            holder.totalTextView.setText(Money.formatCurrency(subtotal));
            // Kitchen descriptions are HTML with br line breaks; other descriptions are plain text
            // with membership status words colored by prepareDescription.
            holder.descriptionTextView.setText(isKitchenReceipt ? Html.fromHtml(productDescription) : prepareDescription(productDescription));
            holder.descriptionTextView.setVisibility(TextUtils.isEmpty(productDescription) ? View.GONE : View.VISIBLE);

            List<DBCartRestriction> restrictions = orderItem.getAppliedRestrictions();
            // Warning color appears only in pure display mode, for items with applied
            // restrictions, required actions or a conflicting shipping option.
            if (isInPureDisplayMode && (restrictions.size() > 0 || orderItem.actionsRequired || orderItem.hasConflictingShippingOption())) {
                holder.lineItemNameTextView.setTextColor(ICAppearanceManager.WARNING_COLOR);
            } else {
                holder.lineItemNameTextView.setTextColor(ICAppearanceManager.REGISTER_ITEM_TEXT_COLOR_STATE_LIST);
            }

            // The selection highlight takes precedence over the ad highlight, which only pure
            // display mode shows for a positive ad id.
            if (position == mSelectedItemPosition) {
                convertView.setBackgroundColor(ICAppearanceManager.getColor(com.velmeren.isskit.R.color.ic_theme_colored_background_light_color));
            } else if (orderItem.getAdId() != null && orderItem.getAdId() > 0 && isInPureDisplayMode) {
                convertView.setBackgroundColor(ICAppearanceManager.getColor(com.velmeren.isskit.R.color.ic_theme_attention_color));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            boolean shouldDisplayProductName = isInDisplayMode || mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemName);
            holder.lineItemNameTextView.setVisibility(shouldDisplayProductName ? View.VISIBLE : View.GONE);

            if (holder.astroProductImageView != null) {
                holder.astroProductImageView.setVisibility(isInPureDisplayMode && orderItem.isAstroProduct() ? View.VISIBLE : View.GONE);
            }

            // Both visibility and click listener are set on every bind because rows are recycled
            // between items.
            if (isInPureDisplayMode && holder.offerAvailableTextView != null) {
                holder.offerAvailableTextView.setVisibility(!isGroupHeader && orderItem.isPartOfAutomatedDiscount() ? View.VISIBLE : View.GONE);
                // Opens an image dialog for the item's first available automated discount, showing
                // its image when it has one; Apply closes the dialog and, when the parent is a
                // cart fragment, opens the order discount popup for that discount name.
                holder.offerAvailableTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mParent == null) return;

                        DBDiscount discount = orderItem.getFirstAvailableAutomatedDiscount();

                        if (discount == null) return;

                        ArrayList<String> imageUrls = new ArrayList<>();
                        if (!TextUtils.isEmpty(discount.imageUrl)) {
                            imageUrls.add(discount.imageUrl);
                        }

                        final ViewImagesDialog imageDialog = new ViewImagesDialog();
                        FontRobotoMediumGlyphButton rightButton = new FontRobotoMediumGlyphButton(mParent.getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
                        rightButton.setText(R.string.app_general_apply);
                        rightButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageDialog.dismiss();
                                if (mParent instanceof BaseShoppingCartFragment) {
                                    ((BaseShoppingCartFragment) mParent).showOrderDiscountsPopup(discount.discountName);
                                }
                            }
                        });
                        imageDialog.setRightButton(rightButton);
                        imageDialog.setTitle(discount.discountName);
                        imageDialog.setImages(imageUrls);
                        imageDialog.show(mParent.getChildFragmentManager(), "IMAGE_VIEW_DIALOG");
                    }
                });
            }

            // The waiver label shows when a waiver is required or already marked signed; completed
            // waivers get the completed text and color, others show declined or required with the
            // request color.
            if (holder.waiverTextView != null && (orderItem.waiverRequired() || orderItem.getCustomAttributes().waiverSigned)) {
                int title;
                int color;
                if (orderItem.waiverCompleted()) {
                    title = R.string.waiver_completed;
                    color = R.color.waiver_completed;
                } else {
                    if (orderItem.getCustomAttributes().waiverDeclined) {
                        title = R.string.waiver_declined;
                    } else {
                        title = R.string.waiver_required;
                    }
                    color = R.color.request_waiver;
                }

                holder.waiverTextView.setText(LocalizationManager.getString(title));
                holder.waiverTextView.setTextColor(ICAppearanceManager.getColor(color));
                holder.waiverTextView.setVisibility(View.VISIBLE);
            } else if (holder.waiverTextView != null) {
                holder.waiverTextView.setVisibility(View.GONE);
            }

            if (holder.stockQuantityAlertTextView != null) {
                // Shown only in the exact DISPLAY render mode and only when the item fails the
                // quantity on hand check; without the permission the message omits the stock
                // count.
                if (isDisplayMode && !orderItem.validateQuantityOnHand(false)) {
                    // 1121: permission to see the quantity on hand
                    boolean isPermitted = DBEmployee.hasPermissionForCurrentUser(1121);
                    String title = isPermitted ? LocalizationManager.getString(R.string.qoh_warning_message_with_quantity, orderItem.getStock().intValue()) : LocalizationManager.getString(R.string.qoh_warning_message);

                    holder.stockQuantityAlertTextView.setText(title);
                    holder.stockQuantityAlertTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.stockQuantityAlertTextView.setVisibility(View.GONE);
                }
            }

            if (isInPureDisplayMode && holder.dispositionTextView != null) {
                holder.dispositionTextView.setVisibility(orderItem.refundDetailsRequired() ? View.VISIBLE : View.GONE);
            }

            // Group header rows hide amount, description and cancel views, overriding any
            // visibility set earlier in this method.
            if (isGroupHeader) {
                holder.totalTextView.setVisibility(View.GONE);
                holder.priceTextView.setVisibility(View.GONE);
                holder.multiplyTextView.setVisibility(View.GONE);
                holder.quantityTextView.setVisibility(View.GONE);
                holder.descriptionTextView.setVisibility(View.GONE);
                holder.canceledItemIndicatorTextView.setVisibility(View.GONE);
            }

            // Indicators are drawn only for the grouped cart list; print adapters built without
            // grouping skip them.
            if (mShouldGroupAppointments) {
                showGroupIndicator(holder, position);
            }

            return convertView;
        }

        /**
         * Discount rows show only the name and the stored total, formatted as currency with no
         * recalculation.
         */
        protected void bindAsDiscount(ViewHolder holder, DBOrderItem orderItem) {
            final String couponName = orderItem.name;
            final String discountSum = Money.formatCurrency(orderItem.total);

            holder.lineItemNameTextView.setText(couponName);
            holder.totalTextView.setText(discountSum);
        }

        /**
         * All indicators are reset first because rows are recycled. For a linked row the center
         * and below indicators always show, and the above indicator shows only when the previous
         * row belongs to the same booking, so in A(7), B(7) the first row lacks it and the second
         * has it.
         */
        protected void showGroupIndicator(ViewHolder holder, int position) {
            if (mOrderItemToBookingMap.isEmpty() ||
                    holder.centerGroupIndicator == null ||
                    holder.aboveGroupIndicator == null ||
                    holder.belowGroupIndicator == null) {
                return;
            }

            holder.centerGroupIndicator.setVisibility(View.GONE);
            holder.aboveGroupIndicator.setVisibility(View.GONE);
            holder.belowGroupIndicator.setVisibility(View.GONE);

            DBOrderItem orderItem = getItem(position);

            Integer bookingId = mOrderItemToBookingMap.get(orderItem.mobileId);

            if (bookingId == null) return;

            DBOrderItem previousOrderItem = (position > 0) ? getItem(position - 1) : null;

            boolean hasPrevious = previousOrderItem != null &&
                    Objects.equals(bookingId, mOrderItemToBookingMap.get(previousOrderItem.mobileId));

            holder.aboveGroupIndicator.setVisibility(hasPrevious ? View.VISIBLE : View.GONE);
            holder.centerGroupIndicator.setVisibility(View.VISIBLE);
            holder.belowGroupIndicator.setVisibility(View.VISIBLE);
        }

        /**
         * Returns null for print receipts that are neither gift copies nor kitchen prints, and
         * also for gift copies of prepaid accounts, so the caller falls back to the display
         * description. Gift copies get reward and progress lines, then SKU plus description or
         * description alone; kitchen prints get a bin line and the description as HTML.
         */
        private String getPrintedItemDescription(DBOrderItem orderItem) {
            ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
            boolean isKitchenReceipt = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
            boolean isGiftReceipt = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_COPY;

            boolean isPureDisplayRenderMode = ReceiptSettings.RenderMode.isPureDisplayMode(renderMode);

            DBGiftCard giftCard = orderItem.getGiftCard();
            boolean isGiftCard = giftCard != null;
            boolean isPrepaidAccount = DBGiftCard.isPrepaidAccount(giftCard);
            boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();
            String extendedDescription = orderItem.getOrderItemDescriptionForReceiptSettings(mSettings).trim();
            // SKU lines never appear for gift cards or food businesses, even when the receipt
            // field is visible.
            boolean showSkuForGift = !TextUtils.isEmpty(orderItem.sku) && !isGiftCard && !isFoodBusiness;

            List<String> productDescriptionLines = new ArrayList<>();

            boolean isAstroReward = orderItem.isAstroReward();
            // The reward line is left off kitchen prints.
            if (!isKitchenReceipt && isAstroReward) {
                productDescriptionLines.add(LocalizationManager.getString(R.string.astro_reward));
            }

            String astroProgramProgress = orderItem.getAstroProgramProgress();
            if (!isAstroReward && isPureDisplayRenderMode && !TextUtils.isEmpty(astroProgramProgress)) {
                productDescriptionLines.add(LocalizationManager.getString(R.string.frequent_feeder) + " " + astroProgramProgress);
            }

            if (isGiftReceipt && !isPrepaidAccount) {
                if (showSkuForGift && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSku)) {
                    String sku = orderItem.getItemIdentifierDescription();
                    productDescriptionLines.add(String.format("%s\n%s", sku, extendedDescription));
                } else {
                    productDescriptionLines.add(extendedDescription);
                }

            } else if (isKitchenReceipt) {

                DBProductService service = orderItem.getProductService();
                String binNumber = service != null ? service.binNumber : null;
                // Kitchen prints show the bin line only outside food businesses, when a bin number
                // exists and the row is not a group header.
                if (!isFoodBusiness && !TextUtils.isEmpty(binNumber) && orderItem.itemType != DBOrderItem.GROUP_HEADER) {
                    productDescriptionLines.add(LocalizationManager.getString(R.string.kitchen_receipt_bin_format, binNumber));
                }

                productDescriptionLines.add(extendedDescription);

                // Kitchen output returns here with br separators and any newlines inside lines
                // converted too, since kitchen descriptions are rendered as HTML.
                return ListHelper.join(productDescriptionLines, "<br/>").replace("\n", "<br/>");
            } else {
                return null;
            }

            // Gift copy output is plain text with newline separators.
            return ListHelper.join(productDescriptionLines, "\n");
        }

        /**
         * Colors the first occurrence of the localized active or failed membership word; active is
         * checked first, so when both appear only active is colored, and text with neither comes
         * back unstyled.
         */
        private Spannable prepareDescription(String content) {
            Spannable description = new SpannableString(content);

            String active = LocalizationManager.getString(R.string.membership_active);
            String failed = LocalizationManager.getString(R.string.membership_failed);

            String membershipString = null;
            int color = 0;
            if (content.contains(active)) {
                membershipString = active;
                color = ICAppearanceManager.getColor(R.color.success);
            } else if (content.contains(failed)) {
                membershipString = failed;
                color = ICAppearanceManager.getColor(R.color.status_error);
            }

            if (membershipString != null) {
                // Span bounds come from the found word, so an active word of 6 characters at index
                // 10 colors characters 10 through 15.
                int startIndex = content.indexOf(membershipString);
                int endIndex = startIndex + membershipString.length();

                description.setSpan(new ForegroundColorSpan(color),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return description;
        }

        /**
         * Shorthand that keeps coupons in the amounts, as on screen.
         */
        protected String getDisplayItemDescription(DBOrderItem orderItem) {
            return getDisplayItemDescription(orderItem, false);
        }

        /**
         * Builds plain text lines in a fixed order: EBT, SKU, shipping option, extended
         * description, discount, fee, tax, then questionnaire answers from the item's bookings and
         * check-ins. Receipt field lines always show in display modes and in print modes only when
         * the matching receipt field is visible; several lines are also suppressed in pure display
         * mode or for food businesses.
         */
        protected String getDisplayItemDescription(DBOrderItem orderItem, boolean excludeDiscount) {
            DBCompany company = DBCompany.currentCompany();
            DBProductService productService = orderItem.getProductService();
            DBOrder order = orderItem.getOrder();
            ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
            boolean isPureDisplayRenderMode = ReceiptSettings.RenderMode.isPureDisplayMode(renderMode);
            boolean isDisplayMode = ReceiptSettings.RenderMode.isDisplayMode(renderMode);
            boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(renderMode);

            DBGiftCard giftCard = orderItem.getGiftCard();
            boolean isGiftCard = giftCard != null;
            boolean isPrepaidAccount = DBGiftCard.isPrepaidAccount(giftCard);
            boolean isFoodBusiness = company != null && company.getBusinessType().isFoodBusiness();
            double feeAmount = orderItem.getTaxAmount(DBTax.Type.Fee);
            double taxAmount = orderItem.getTaxAmount(DBTax.Type.Tax);
            String extendedDescription = orderItem.getOrderItemDescriptionForReceiptSettings(mSettings).trim();
            boolean showSku = !TextUtils.isEmpty(orderItem.sku) && !isPureDisplayRenderMode && !isGiftCard && !isFoodBusiness;
            boolean showShippingOption = mCompanyPreparationEnabled && !isPureDisplayRenderMode && !isFoodBusiness && !isPrepaidAccount;

            List<String> productDescriptionLines = new ArrayList<>();

            if (productService != null) {
                // The EBT line needs a qualified product, EBT enabled for the company and an order
                // that has EBT payments.
                boolean ebtPaymentWillBeUsed = productService.ebtQualified && company != null && company.ebtEnabled && order != null && order.hasEbtPayments();
                if (ebtPaymentWillBeUsed) {
                    productDescriptionLines.add("EBT");
                }
            }

            boolean showSkuForReceipt = showSku && (isDisplayMode || mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSku));
            boolean showShippingOptionForReceipt = showShippingOption && (isDisplayMode || mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemShippingOption));
            String discountDescription = orderItem.getDiscountDescription(excludeDiscount);
            boolean showDiscount = !TextUtils.isEmpty(discountDescription) && (isDisplayMode || mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemDiscount));
            boolean showTax = (feeAmount != 0 || taxAmount != 0) && !isPureDisplayRenderMode && !isFoodBusiness && (isDisplayMode || mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemTax));

            if (showSkuForReceipt) {
                // Print modes use the item identifier description; display modes show the raw SKU
                // after a fixed label.
                String sku = isPrintMode ? orderItem.getItemIdentifierDescription() : String.format("Sku: %s", orderItem.sku);
                productDescriptionLines.add(sku);
            }
            if (showShippingOptionForReceipt) {
                String shippingOption = LocalizationManager.getString(R.string.receipt_shipping_option, orderItem.getShippingOption());
                productDescriptionLines.add(shippingOption);
            }
            if (!TextUtils.isEmpty(extendedDescription)) {
                productDescriptionLines.add(extendedDescription);
            }
            if (showDiscount) {
                productDescriptionLines.add(discountDescription);
            }
            if (showTax) {
                if (feeAmount != 0) {
                    productDescriptionLines.add(String.format("%s: %s", LocalizationManager.getString(R.string.product_fee_amount), Money.formatCurrency(feeAmount)));
                }
                // The tax line is skipped when prices include tax, while the fee line still shows
                // whenever the fee is non-zero.
                if (taxAmount != 0 && order != null && !order.isPriceIncludeTax()) {
                    productDescriptionLines.add(String.format("%s: %s", LocalizationManager.getString(R.string.product_tax_amount), Money.formatCurrency(taxAmount)));
                }
            }

            boolean isBookingEnabled = company != null && company.bookingEnabled;
            boolean isWalkInEnabled = company != null && company.enableWalkIn;

            List<DBQuestionnaireAnswer.CustomerAnswer> customerAnswers = new ArrayList<>();

            // Bookings and check-ins are read only when the company has the matching feature
            // enabled, so disabled features add no answer lines.
            List<DBBooking> itemBookings = isBookingEnabled ? orderItem.getBookings() : Collections.<DBBooking>emptyList();
            List<DBWalkInCustomer> itemCheckIns = isWalkInEnabled ? orderItem.getCheckIns() : Collections.<DBWalkInCustomer>emptyList();

            // Only bookings flagged as having answers are queried, and answers are looked up by
            // the booking's service uid.
            for (DBBooking booking : itemBookings) {
                if (!booking.hasCustomerAnswers()) continue;
                customerAnswers.addAll(
                        DBQuestionnaireAnswer.getCustomerAnswers(DBQuestionnaireQuestion.Group.Booking, booking.oneServiceUId, true)
                );
            }

            for (DBWalkInCustomer checkIn : itemCheckIns) {
                if (!checkIn.hasCustomerAnswers()) continue;
                customerAnswers.addAll(
                        DBQuestionnaireAnswer.getCustomerAnswers(DBQuestionnaireQuestion.Group.Walkin, String.valueOf(checkIn.id), true)
                );
            }

            for (DBQuestionnaireAnswer.CustomerAnswer customerAnswer: customerAnswers) {
                productDescriptionLines.add(String.format("%s: %s", customerAnswer.question, customerAnswer.answer));
            }

            return ListHelper.join(productDescriptionLines, "\n");
        }

        /**
         * Picks the layout by row type and fills only the holder fields that layout has; other
         * fields stay null, which is why later binding checks optional views such as the waiver
         * and stock labels for null.
         */
        private View inflateViews(ViewGroup parent, int position) {
            Context context = parent.getContext();
            int itemType = this.getItemViewType(position);
            boolean isDiscount = itemType == DBOrderItem.DISCOUNT;
            boolean isActionButton = this.getItemViewType(position) == DBOrderItem.GROUP_ACTION;

            int resource;

            if (isActionButton) {
                resource = R.layout.item_group_action_button;
            } else if (isDiscount) {
                resource = R.layout.item_of_orders_discount;
            } else {
                resource = getItemLayoutResId();
            }

            View convertView = LayoutInflater.from(context).inflate(resource, parent, false);

            ViewHolder nameViewHolder = new ViewHolder();
            if (isActionButton) {
                nameViewHolder.groupActionButton = convertView.findViewById(R.id.groupActionButton);
            } else if (isDiscount) {
                nameViewHolder.lineItemNameTextView = convertView.findViewById(R.id.nameTextView);
                nameViewHolder.totalTextView = convertView.findViewById(R.id.totalTextView);
                nameViewHolder.dividerView = convertView.findViewById(R.id.divider);
            } else {

                nameViewHolder.canceledItemIndicatorTextView = convertView.findViewById(R.id.canceledItemIdicatorTextView);
                nameViewHolder.lineItemNameTextView = convertView.findViewById(R.id.productNameTextView);
                nameViewHolder.priceTextView = convertView.findViewById(R.id.priceTextView);
                nameViewHolder.descriptionTextView = convertView.findViewById(R.id.extendedDescriptionTextView);
                nameViewHolder.quantityTextView = convertView.findViewById(R.id.quantityTextView);
                nameViewHolder.totalTextView = convertView.findViewById(R.id.totalTextView);
                nameViewHolder.multiplyTextView = convertView.findViewById(R.id.multiplyTextView);
                nameViewHolder.offerAvailableTextView = convertView.findViewById(R.id.offerAvailableTextView);
                nameViewHolder.waiverTextView = convertView.findViewById(R.id.waiverTextView);
                nameViewHolder.stockQuantityAlertTextView = convertView.findViewById(R.id.stockQuantityAlertTextView);
                nameViewHolder.dispositionTextView = convertView.findViewById(R.id.dispositionTextView);
                nameViewHolder.itemContainer = convertView.findViewById(R.id.item_container);
                nameViewHolder.centerGroupIndicator = convertView.findViewById(R.id.center_view);
                nameViewHolder.aboveGroupIndicator = convertView.findViewById(R.id.above_view);
                nameViewHolder.belowGroupIndicator = convertView.findViewById(R.id.below_view);
                nameViewHolder.astroProductImageView = convertView.findViewById(R.id.astroProductImageView);
            }

            convertView.setTag(nameViewHolder);
            return convertView;
        }

        /**
         * Setting the same position is a no-op; any other position, including -1 to clear,
         * rebuilds the rows and redraws.
         */
        public void setSelectedItem(int position) {
            if (mSelectedItemPosition == position) {
                return;
            }

            mSelectedItemPosition = position;
            notifyDataSetChanged();
        }

        /**
         * Any non-negative position counts as selected, even if the list has since shrunk below
         * it.
         */
        public boolean hasSelectedItem() {
            return mSelectedItemPosition >= 0;
        }

        /**
         * Font sizes come from dimension resources in pixels and are divided by the screen density
         * before use. Screen modes apply them as sp, print modes as dp, and non-pure display modes
         * use larger sizes; a 32 px dimension at density 2 becomes 16.
         */
        protected void applyFontSizeForRenderMode(View convertView, ViewHolder holder, ReceiptSettings.RenderMode renderMode) {
            boolean isKitchenReceipt = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;
            Resources resources = convertView.getContext().getResources();
            int unit = TypedValue.COMPLEX_UNIT_SP;

            float lineItemFontSize = resources.getDimension(R.dimen.fixed_medium_font_size);
            float descriptionFontSize = resources.getDimension(R.dimen.fixed_small_font_size);
            float priceFontSize = resources.getDimension(R.dimen.fixed_small_font_size);
            float labelFontSize = resources.getDimension(R.dimen.fixed_medium_font_size);

            if (ReceiptSettings.RenderMode.isPrintMode(renderMode)) {
                unit = TypedValue.COMPLEX_UNIT_DIP;

                lineItemFontSize = resources.getDimension(isKitchenReceipt ? R.dimen.fixed_large_kitchen_receipt_font_size_2 : R.dimen.fixed_large_receipt_font_size);
                descriptionFontSize = resources.getDimension(isKitchenReceipt ? R.dimen.fixed_small_kitchen_receipt_font_size : R.dimen.fixed_small_receipt_font_size);
                priceFontSize = resources.getDimension(R.dimen.fixed_small_receipt_font_size);
                labelFontSize = resources.getDimension(R.dimen.fixed_medium_receipt_font_size);
            }

            // Display modes that are not pure display get larger text, overriding the defaults set
            // above.
            if (ReceiptSettings.RenderMode.isDisplayMode(renderMode) && !ReceiptSettings.RenderMode.isPureDisplayMode(renderMode)) {
                lineItemFontSize = resources.getDimension(R.dimen.fixed_large_font_size);
                descriptionFontSize = resources.getDimension(R.dimen.fixed_medium_font_size_2);
                priceFontSize = resources.getDimension(R.dimen.fixed_medium_font_size);
                labelFontSize = resources.getDimension(R.dimen.fixed_medium_font_size_2);
            }

            float screenDensity = ICDevice.getScreenDensity();

            lineItemFontSize /= screenDensity;
            descriptionFontSize /= screenDensity;
            priceFontSize /= screenDensity;
            labelFontSize /= screenDensity;

            holder.lineItemNameTextView.setTextSize(unit, lineItemFontSize);
            holder.descriptionTextView.setTextSize(unit, descriptionFontSize);
            holder.priceTextView.setTextSize(unit, priceFontSize);

            holder.multiplyTextView.setTextSize(unit, labelFontSize);
            holder.quantityTextView.setTextSize(unit, labelFontSize);
            holder.totalTextView.setTextSize(unit, labelFontSize);
            holder.canceledItemIndicatorTextView.setTextSize(unit, descriptionFontSize);
        }
    }

    /**
     * Inner class reading the fragment's mTotals and calling its listeners. Rows are not
     * clickable, and tax, automated discount and CDP rows get toggle switches wired to listeners
     * from the base class.
     */
    public class OrderTotalsAdapter extends BaseAdapter {
        private final DBOrder mOrder;
        /**
         * Starts collapsed; a new adapter from setupAdapters resets this.
         */
        private boolean isTotalsExpanded = false;

        public OrderTotalsAdapter(DBOrder order) {
            mOrder = order;
        }

        public DBOrder getOrder() {
            return mOrder;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Collapsed with totals gives no rows; expanded gives every total except the last, so 4
         * totals show rows 0 to 2, and an empty list gives 0 in either state.
         */
        @Override
        public int getCount() {
            return !isTotalsExpanded && mTotals.size() > 0
                    ? 0
                    : Math.max(mTotals.size() - 1, 0);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Collapsed, every position maps to the last total; expanded, positions map one to one.
         */
        @Override
        public DBOrder.OrderTotal getItem(int position) {
            return !isTotalsExpanded ? mTotals.get(mTotals.size() - 1) :
                    mTotals.get(position);
        }

        /**
         * All rows share one layout, so any recycled view can be rebound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateViews(parent);
            }
            ViewHolder holder = (ViewHolder)convertView.getTag();

            DBCompany.currentCompany();
            DBOrder.OrderTotal orderTotal = getItem(position);
            String title = orderTotal.getTitle();
            String price = Money.formatCurrency(orderTotal.getValue());

            holder.totalNameTextView.setText(title);
            holder.totalSumTextView.setText(price);

            boolean isTaxTotal = orderTotal.getType() == DBOrder.OrderTotal.Type.TAX;
            // The discount switch shows only when the order has automation disabled or some item
            // carries an automated discount.
            boolean isDiscountTotal = (orderTotal.getType() == DBOrder.OrderTotal.Type.DISCOUNT) && isDiscountToggleEnabled();
            boolean isAvalaraTaxTotal = isTaxTotal && DBCompany.isAvalaraTaxApplicable(
                    getOrder()
            );
            boolean isCdpTotal = orderTotal.getType() == DBOrder.OrderTotal.Type.CDP;

            // The switch reads checked when tax applies, that is when the order is not tax exempt.
            if (isTaxTotal) {
                setupToggleSwitch(!getOrder().isTaxExempt(), holder.toggleSwitch, mTaxExemptStateChangeListener);
            }

            if (isDiscountTotal) {
                setupToggleSwitch(
                        !getOrder().isDisableAutomatedDiscounts(),
                        holder.toggleSwitch,
                        mDisableAutomatedDiscountsStateChangeListener
                );
            }

            if (isAvalaraTaxTotal) {
                holder.refreshButton.setOnClickListener(refreshAvalaraTaxListener);
            }

            if (isCdpTotal) {
                setupToggleSwitch(getOrder().cdpEnabled, holder.toggleSwitch, mCdpStateChangeListener);
            }

            DBEmployee user = DBEmployee.getCurrentUser();
            // 1075: permission to remove the convenience fee
            boolean userHasRemoveRight = user != null && user.hasPermission(1075);
            // The CDP switch is bound for every CDP row but shown only when that total is enabled
            // and the user holds the permission.
            boolean allowDisableCdp = isCdpTotal && orderTotal.isEnabled() && userHasRemoveRight;

            // Visibility is set on every bind so recycled rows do not keep controls from other
            // total types.
            holder.toggleSwitch.setVisibility(isTaxTotal || isDiscountTotal || allowDisableCdp ? View.VISIBLE : View.GONE);
            holder.infoButton.setVisibility(isDiscountTotal ? View.VISIBLE : View.GONE);
            holder.refreshButton.setVisibility(isAvalaraTaxTotal ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private void setupToggleSwitch(boolean isChecked, @NonNull SwitchCompat switchCompat, CompoundButton.OnCheckedChangeListener listener) {
            setupToggleSwitch(isChecked, switchCompat, listener, true);
        }

        /**
         * The listener is detached before setChecked so binding a row does not fire it as if the
         * user had toggled, then reattached.
         */
        private void setupToggleSwitch(boolean isChecked, @NonNull SwitchCompat switchCompat, CompoundButton.OnCheckedChangeListener listener, boolean isEnabled) {
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setChecked(isChecked);
            switchCompat.setOnCheckedChangeListener(listener);

            switchCompat.setEnabled(isEnabled);
        }

        /**
         * Disabled automation keeps the toggle available so automation can be turned back on;
         * otherwise it is available only while some item carries an automated discount.
         */
        private boolean isDiscountToggleEnabled() {
            if (getOrder().isDiscountsAutomationDisabled) {
                return true;
            }

            DBOrderItem itemWithDiscount = ListHelper.firstOrDefault(getOrder().getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.getAutomatedOrderDiscount() != null;
                }
            });

            return itemWithDiscount != null;
        }

        public boolean isExpanded() {
            return isTotalsExpanded;
        }

        /**
         * Hides an open tooltip whose anchor row may disappear, then redraws the totals list.
         */
        private void setExpanded(boolean expanded) {
            isTotalsExpanded = expanded;

            if (mToolTipView != null && mToolTipView.isShowing()) {
                mToolTipView.hide();
                mToolTipView = null;
            }

            if (mOrderTotalsListView.getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) mOrderTotalsListView.getAdapter()).notifyDataSetChanged();
            }
        }

        private View inflateViews(ViewGroup parent) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.item_of_orders_total, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.totalNameTextView = view.findViewById(R.id.totalNameTextView);
            viewHolder.totalSumTextView = view.findViewById(R.id.totalSumTextView);
            viewHolder.toggleSwitch = view.findViewById(R.id.switch_control);
            viewHolder.infoButton = view.findViewById(R.id.info_button);
            viewHolder.refreshButton = view.findViewById(R.id.refresh_control);

            // Set once at inflation; the tooltip is stored on the fragment so it can be hidden
            // later.
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mToolTipView = ICAlertDialog.showTooltip(v, "This toggle affects only automated discounts");
                }
            });

            view.setTag(viewHolder);

            return view;
        }

        protected class ViewHolder {
            public TextView totalNameTextView;
            public TextView totalSumTextView;
            public SwitchCompat toggleSwitch;
            public MaterialGlyphButton infoButton;
            public MaterialGlyphButton refreshButton;
        }
    }

    //region Event Listeners
    private View.OnClickListener mPutOrderOnHoldButtonClickListener = new View.OnClickListener() {
        // Forwards the tap only; putting the order on hold is left to the listener.
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onHoldButtonPressed();
            }
        }
    };

    /**
     * Logs the order before forwarding, so the log records what was in the cart when it was
     * cleared.
     */
    private View.OnClickListener mClearOrderButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.log("Order has been cleared from the cart: %s", getOrder());
            if (getListener() != null) {
                getListener().onClearButtonPressed();
            }
        }
    };

    /**
     * The charge goes through performChargeButtonAction, which is given the final listener call as
     * a runnable; that runnable calls getListener() without a null check.
     */
    private View.OnClickListener mChargeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            performChargeButtonAction(v, new Runnable() {
                @Override
                public void run() {
                    getListener().onChargeButtonPressed();
                }
            });
        }
    };

    /**
     * Same path as the charge button, ending in the rain check callback instead.
     */
    private View.OnClickListener mRainCheckButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performChargeButtonAction(v, new Runnable() {
                @Override
                public void run() {
                    getListener().onRainCheckButtonPressed();
                }
            });
        }
    };

    /**
     * Tapping the packages label hands off to the listener to show the customer's packages.
     */
    private View.OnClickListener mPackagesTextViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onCustomerPackagesButtonPressed();
            }
        }
    };

    /**
     * A disabled order shows a warning and the listener is not told.
     */
    private View.OnClickListener mCustomerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getOrder() != null && getOrder().isDisabled()) {
                ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
                return;
            }
            if (getListener() != null) {
                getListener().onCustomerButtonPressed();
            }
        }
    };

    /**
     * Returning true consumes the long press, so the normal click does not also fire.
     */
    private View.OnLongClickListener mCustomerButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (getListener() != null) {
                getListener().onCustomerLongPressed();
            }

            return true;
        }
    };

    /**
     * Forwards only; clearing the customer is left to the listener.
     */
    private View.OnClickListener mClearCustomerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onCustomerClearButtonPressed();
            }
        }
    };

    /**
     * Skips guest or unsynced customers. With no customer on the order any customer change
     * refreshes the view; otherwise it refreshes only when the changed ids include any of the
     * customer's synced family member ids, and a missing id list refreshes nothing.
     */
    private BroadcastReceiver mCustomerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder order = getOrder();
            if (order == null) return;

            DBCustomer orderCustomer = order.getCustomer();
            if (orderCustomer != null && (orderCustomer.isGuest || !orderCustomer.isSynced())) return;

            ArrayList<Integer> customerIds = intent.getIntegerArrayListExtra("ENTITIES_IDS");

            if (orderCustomer == null || (customerIds != null && ListHelper.containsAny(customerIds, orderCustomer.getSyncedFamilyMembersIds(true)))) {
                invalidateView();
            }
        }
    };

    /**
     * Membership and customer note changes refresh only the POS alerts, and only for a valid
     * synced customer.
     */
    private final BroadcastReceiver mCustomerPosAlertDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder order = getOrder();
            if (order == null) return;

            DBCustomer orderCustomer = order.getCustomer();
            if (!DBCustomer.isValidSyncedCustomer(orderCustomer)) return;

            invalidateVisibilityPosAlertsForCustomer(orderCustomer);
        }
    };

    /**
     * Recheck runs on the UI thread through the activity and uses local data only, so it never
     * queues another download.
     */
    private BroadcastReceiver mOrderPackagesDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getOrder() == null || getOrder().getCustomer() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkPrepaidPackages(getOrder().getCustomer(), false);
                }
            });
        }
    };

    /**
     * Updates the live adapter's processing flag before refreshing, since that flag otherwise is
     * read only at adapter construction.
     */
    private BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OrderItemsAdapter adapter = (OrderItemsAdapter)mOrderItemsListView.getAdapter();
            DBCompany company = DBCompany.currentCompany();
            if (company == null) return;

            if (adapter != null) {
                adapter.mCompanyPreparationEnabled = company.isOrderProcessingEnabled();
            }

            invalidateView();
        }
    };

    /**
     * Acts only when the broadcast's order has the same mobile id as the current order; it scrolls
     * to the top when no row is selected, the order has started and the added item came from the
     * register.
     */
    private final BroadcastReceiver mOrderItemAddedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            OrderItemsAdapter adapter = (OrderItemsAdapter) mOrderItemsListView.getAdapter();
            DBOrder currentOrder = getOrder();
            DBOrder orderExtra = intent.hasExtra("ORDER_EXTRA") ? (DBOrder) intent.getSerializableExtra("ORDER_EXTRA") : null;

            if (orderExtra == null || currentOrder == null || !Objects.equals(orderExtra.mobileId, currentOrder.mobileId)) {
                return;
            }

            boolean isOrderStarted = currentOrder.getCustomAttributes().orderStarted;

            DBOrderItem orderItemExtra = intent.hasExtra("ORDER_ITEM_EXTRA") ? (DBOrderItem) intent.getSerializableExtra("ORDER_ITEM_EXTRA") : null;
            boolean isRegisterItem = orderItemExtra != null && orderItemExtra.getItemSource() == DBOrderItem.ItemSource.Register;

            if (!adapter.hasSelectedItem() && isOrderStarted && isRegisterItem) {
                mOrderItemsListView.smoothScrollToPosition(0);
            }
        }
    };

    /**
     * A missing booking extra reads as 0 and is ignored; otherwise the booking is loaded and its
     * row selected.
     */
    private final BroadcastReceiver mEditAppointmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long bookingId = intent.getLongExtra("BOOKING_EXTRA", 0);
            if (bookingId == 0) {
                return;
            }
            DBBooking booking = SyncableEntity.load(DBBooking.class, bookingId);

            selectOrderItemByBooking(booking);
        }
    };

    /**
     * Discount rows ignore taps. Tapping an action row selects the row just above it, the last
     * item of that booking's group, then broadcasts the edit request; an action row at position 0
     * does nothing.
     */
    private final AdapterView.OnItemClickListener mItemsListClickListener = (parent, v, position, id) -> {
        OrderItemsAdapter adapter = (OrderItemsAdapter) parent.getAdapter();
        int viewType = adapter.getItemViewType(position);

        // 1: discount row
        if (viewType == DBOrderItem.DISCOUNT) return;

        // 4: group action button row
        boolean isActionButton = viewType == DBOrderItem.GROUP_ACTION;

        if (isActionButton) {
            if (position == 0) return;
            position -= 1;
        }

        DBOrderItem orderItem = adapter.getItem(position);
        if (orderItem == null) return;

        if (getListener() != null) {
            getListener().onOrderItemSelected(orderItem);
        }
        // Selection is stored after the listener hears about the item, which rebuilds and redraws
        // the rows.
        adapter.setSelectedItem(position);
        if (isActionButton) {
            BroadcastManager.sendBroadcast(new Intent(ORDER_ITEM_EDIT_APPOINTMENT));
        }
    };

    /**
     * The label is set after toggling, so an expanded list shows the expand more text and a
     * collapsed one expand less.
     */
    private View.OnClickListener mExpandOrderTotalsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderTotalsAdapter adapter =  (OrderTotalsAdapter)mOrderTotalsListView.getAdapter();
            adapter.setExpanded(!adapter.isExpanded());
            mExpandOrderTotalsButton.setText(adapter.isExpanded() ? com.velmeren.isskit.R.string.ic_expand_more : com.velmeren.isskit.R.string.ic_expand_less);
        }
    };

    /**
     * Forwards the tax refresh request from the refresh button on the matching totals row.
     */
    private View.OnClickListener refreshAvalaraTaxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().refreshAvalaraTaxRequested();
            }
        }
    };

    /**
     * Forwards the tap on the shipping option row to the listener.
     */
    private View.OnClickListener mShippingOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventListener listener = getListener();
            if (listener != null) {
                listener.onShippingButtonPressed();
            }
        }
    };

    /**
     * The tooltip shows the full mobile id, while the label shows only its first four characters.
     */
    private View.OnClickListener mOrderNumberInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DBOrder order = getOrder();
            if (order == null) return;

            String message = LocalizationManager.getString(R.string.order_id) + order.mobileId;
            ICAlertDialog.showTooltip(view, message);
        }
    };

    /**
     * Clears the row highlight when the product attributes screen closes; the adapter is used
     * without a null check.
     */
    private BroadcastReceiver mProductAttributesCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OrderItemsAdapter adapter = (OrderItemsAdapter)mOrderItemsListView.getAdapter();
            adapter.setSelectedItem(-1);
        }
    };
    //endregion

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        // Registers receivers when shouldObserve is true and removes them when false; the same
        // calls serve both ways, so any receiver added here is registered and unregistered
        // together.
        super.observeBroadcasts(shouldObserve);

        BroadcastManager.observeBroadcast(shouldObserve, SyncableEntity.getDataDidChangeEventName(DBCustomer.class), mCustomerDataDidChangeReceiver);
        // One receiver listens to both membership and customer note changes, since both affect POS
        // alerts.
        BroadcastManager.observeBroadcasts(shouldObserve, mCustomerPosAlertDataChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBMembershipInfo.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerNote.class)
        );
        BroadcastManager.observeBroadcast(shouldObserve, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(shouldObserve, "PRODUCT_ATTRIBUTES_CLOSE", mProductAttributesCloseReceiver);
        BroadcastManager.observeBroadcast(shouldObserve, SyncableEntity.getDataDidChangeEventName(DBOrderPackageItem.class), mOrderPackagesDataDidChangeReceiver);
        // Item added and booking edit broadcasts use plain action names rather than entity change
        // event names.
        BroadcastManager.observeBroadcasts(shouldObserve, mOrderItemAddedReceiver, "ORDER_ITEM_ADDED");
        BroadcastManager.observeBroadcasts(shouldObserve, mEditAppointmentReceiver, "BOOKING_FOR_EDIT");
    }

    /**
     * Callbacks the host of this cart implements on top of the base cart callbacks; getListener
     * casts to this type.
     */
    public interface EventListener extends BaseShoppingCartFragment.EventListener {
        void onCustomerButtonPressed();
        void onCustomerClearButtonPressed();
        void onCustomerSalesDownloaded();
        void onCustomerPackagesButtonPressed();
        void onCustomerMembershipsDownloaded();
        void onShippingButtonPressed();

        void onRainCheckButtonPressed();
        void onPrintOptionSelected(ReceiptSettings.RenderMode renderMode);
        void onShowOrderOptions(View anchor, int index);
    }
}
