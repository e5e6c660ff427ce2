/*
 * Shows the current order on a customer-facing display: item and discount rows, a list of totals,
 * an item count, the total sum, and a customer block with loyalty rewards. The owner pushes data
 * through setOrderInfo, which makes both adapters rebuild from the stored OrderInfo and then
 * redraws the views and the customer block. Refreshing the customer block may start one background
 * loyalty or store-credit lookup at a time. Its result comes back through
 * LoyaltyInfoCallbackHandler and is dropped if another order has become active. Otherwise it is
 * cached on the last customer info, drawn, sent back through CustomerDisplayClient and reported to
 * the EventListener.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhBalanceTask;
import com.velmeren.Syncronization.Specific.Sumup.GetSumupBalanceTask;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.Syncronization.Specific.Thanx.ThanxManager;
import com.velmeren.Syncronization.Specific.Thanx.ThanxUserTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.DiscountInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.ItemInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TotalInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.WebTask;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DisplayRegisterFragment extends ICFragment {
    /**
     * Callbacks the host implements. Started and completed bracket each loyalty lookup, and
     * completed may carry null after an error whose message marks the account as not usable.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onEnterLoyaltyNumberPressed();
        void onLoyaltyInfoRequestStarted();
        void onLoyaltyInfoRequestCompleted(CustomerInfo customerInfo);
    }

    private PinnedSectionListView mOrderItemsListView;
    private ListView mOrderTotalsListView;
    private View mCustomerLayout;
    private TextView mCustomerNameTextView;
    private TextView mCustomerRewardsTextView;
    private TextView mCustomerRewardsTextLink;
    private TextView mCustomerRewardsSelectIcon;
    private View mCustomerRewardsLayout;
    private View mLoyaltyProgressLayout;
    private TextView mOrderItemsCountTextView;
    private TextView mOrderTotalSumTextView;
    private View mCustomerTitleView;
    private View mCustomerSelectView;
    /**
     * Order being shown. Both adapters read it on every call, so a new value reaches the lists
     * only after reloadData or notifyDataSetChanged.
     */
    private OrderInfo mOrderInfo;
    /**
     * Customer whose loyalty result was last requested or shown. Callbacks write results into it
     * and the rewards link reports it, so it is reset to null on stop and recreated empty on
     * demand.
     */
    private CustomerInfo mLastCustomerInfo;
    /**
     * Loyalty task in flight, or null. At most one exists, because every new lookup stops the
     * previous task before assigning its own.
     */
    private WebTask mRequestLoyaltyAmountTask;

    public OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        LogManager.performanceLog("DRF.setOrderInfo START");
        mOrderInfo = orderInfo;
        // reloadData runs before invalidateView so the item adapter drops its cached rows before
        // the visible rows are redrawn. In the other order the redraw would use rows built from
        // the previous order.
        reloadData();
        LogManager.performanceLog("DRF.setOrderInfo after reloadData");
        invalidateView();
        LogManager.performanceLog("DRF.setOrderInfo END");
    }

    /**
     * Never returns null: it creates an empty CustomerInfo on first use and stores it, so callers
     * comparing phone numbers or writing results need no null checks.
     */
    private CustomerInfo getLastCustomerInfo() {
        if (mLastCustomerInfo == null) {
            mLastCustomerInfo = new CustomerInfo();
        }
        return mLastCustomerInfo;
    }

    /**
     * Forgets the customer, stops any pending lookup and hides its spinner, then redraws the
     * customer block with null. That shows the phone prompt when loyalty is enabled and hides the
     * block otherwise.
     */
    public void resetCustomerInfo() {
        mLastCustomerInfo = null;
        cancelLoyaltyInfoRequest();
        invalidateCustomerInfoViews(null);
    }

    /**
     * Each adapter is null-checked because this can run before onCreateView has bound the list
     * views. For the item list, notifyDataSetChanged also clears its cached rows.
     */
    public void reloadData() {
        if (mOrderItemsListView != null) {
            BaseAdapter adapter = (BaseAdapter) mOrderItemsListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (mOrderTotalsListView != null) {
            BaseAdapter adapter = (BaseAdapter) mOrderTotalsListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStop() {
        // Resetting before super stops any pending loyalty task, so no late result for a hidden
        // screen is written into the customer state or sent on.
        resetCustomerInfo();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws with any order that was set while the fragment was not started. invalidateView
        // returns early if there is still no view or order.
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view field, wires the two click handlers and attaches both adapters. The
        // other methods assume these fields are set whenever a view exists.
        final View view = inflater.inflate(R.layout.fragment_customer_display_register, container, false);

        mCustomerLayout = view.findViewById(R.id.customer_name_layout);
        mCustomerNameTextView = (TextView) view.findViewById(R.id.customer_name_text_view);
        mOrderItemsListView = (PinnedSectionListView) view.findViewById(R.id.orderItemsListView);
        mOrderTotalsListView = (ListView) view.findViewById(R.id.orderTotalsListView);
        mCustomerRewardsLayout = view.findViewById(R.id.customer_rewards_layout);
        mCustomerTitleView = view.findViewById(R.id.customer_title_text_view);
        mCustomerSelectView = view.findViewById(R.id.customer_select_icon);
        mCustomerRewardsTextView = (TextView) view.findViewById(R.id.customer_rewards_text_view);
        mCustomerRewardsTextLink = (TextView) view.findViewById(R.id.customer_rewards_text_link);
        mCustomerRewardsSelectIcon = (TextView) view.findViewById(R.id.customer_rewards_select_icon);
        mLoyaltyProgressLayout = view.findViewById(R.id.loyalty_progress_layout);
        mOrderItemsCountTextView = (TextView) view.findViewById(R.id.order_items_count_text_view);
        mOrderTotalSumTextView = (TextView) view.findViewById(R.id.order_total_sum_text_view);

        mOrderItemsListView.setSmoothScrollbarEnabled(true);
        mOrderItemsListView.setScrollbarFadingEnabled(false);

        // Tapping the customer name asks the host to open loyalty number entry.
        mCustomerNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onEnterLoyaltyNumberPressed();
                }
            }
        });

        // Tapping the rewards link re-reports the cached customer as a completed result, so the
        // host can act on rewards already loaded without a new lookup. getLastCustomerInfo
        // guarantees a non-null argument.
        mCustomerRewardsTextLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onLoyaltyInfoRequestCompleted(getLastCustomerInfo());
                }
            }
        });

        mOrderItemsListView.setAdapter(new OrderItemsAdapter());
        mOrderTotalsListView.setAdapter(new OrderTotalsAdapter());

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Apply text sizes after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the looper of the thread that created the Handler, which is the main
                // thread for this lifecycle callback, 500 ms after the view is created.
                ICAppearanceManager.updateTextSizes(view);
            }
        }, 500);
    }

    /**
     * Refreshes everything derived from the order and does nothing until both a view and an order
     * exist. The customer block is handled first and may start a loyalty lookup. The visible rows
     * of both lists are redrawn next, and the summary texts are set last.
     */
    public void invalidateView() {
        OrderInfo orderInfo = getOrderInfo();
        if (getView() == null || orderInfo == null) {
            return;
        }

        LogManager.performanceLog("DRF.invalidateView START (itemsCount=%d)", orderInfo.getItemsCount());
        showCustomerInfo(orderInfo.getCustomerInfo());
        LogManager.performanceLog("DRF.invalidateView after showCustomerInfo");

        mOrderItemsListView.invalidateViews();
        LogManager.performanceLog("DRF.invalidateView after mOrderItemsListView.invalidateViews");
        mOrderTotalsListView.invalidateViews();
        LogManager.performanceLog("DRF.invalidateView after mOrderTotalsListView.invalidateViews");

        int itemsCount = orderInfo.getItemsCount();
        // itemsCount is passed twice, once to choose the plural form and once as the format
        // argument. So 1 picks the singular text and 3 the plural one, each showing its number.
        String itemCountString = LocalizationManager.getQuantityString(com.velmeren.isskit.R.plurals.items_parenthesis_format, itemsCount, itemsCount);

        mOrderItemsCountTextView.setText(itemCountString);
        mOrderTotalSumTextView.setText(Money.formatCurrency(orderInfo.getCustomerTotal()));

        LogManager.performanceLog("DRF.invalidateView END");
    }

    /**
     * Draws the customer block first, so the name and any rewards already received appear at once,
     * then decides whether a background lookup is needed.
     */
    private void showCustomerInfo(CustomerInfo customerInfo) {
        invalidateCustomerInfoViews(customerInfo);
        requestLoyaltyInfoIfNeeded(customerInfo);
    }

    /**
     * Returns early when detached, because getString below needs the fragment attached to an
     * activity.
     */
    private void invalidateCustomerInfoViews(CustomerInfo customerInfo) {
        if (getActivity() == null) {
            return;
        }

        boolean isCustomerInfoValid = customerInfo != null;
        OrderInfo orderInfo = getOrderInfo();
        boolean isLoyaltyEnabled = isLoyaltyProgramEnabled();
        boolean isCheckout = orderInfo != null && orderInfo.getRegisterState() == CustomerDisplayServer.State.PAYMENT_METHODS;
        String customerName = isLoyaltyEnabled ? getString(R.string.customer_display_enter_phone) : null;
        boolean isPhone = false;

        if (isCustomerInfoValid) {
            // A customer without a name is shown by redacted phone number, with an empty string
            // used when the phone is null. That text is truncated at the start so its end stays
            // visible.
            isPhone = TextUtils.isEmpty(customerInfo.getCustomerName());
            String customerPhone = customerInfo.getCustomerCellPhone() == null ? "" : customerInfo.getCustomerCellPhone();
            customerName = isPhone ? LocalizationManager.redactPhoneNumber(customerPhone) : customerInfo.getCustomerName();
        }

        mCustomerNameTextView.setEllipsize(isPhone ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);
        mCustomerNameTextView.setText(customerName);
        // With loyalty enabled and no customer, the block shows the phone prompt, the title is
        // INVISIBLE so it keeps its space, and the select icon shows. With loyalty disabled and no
        // customer, the whole block is GONE. With a customer but loyalty disabled, the block and
        // title show without the select icon.
        mCustomerLayout.setVisibility(isLoyaltyEnabled || isCustomerInfoValid ? View.VISIBLE : View.GONE);
        mCustomerTitleView.setVisibility(!isLoyaltyEnabled || isCustomerInfoValid ? View.VISIBLE : View.INVISIBLE);
        mCustomerSelectView.setVisibility(isLoyaltyEnabled ? View.VISIBLE : View.GONE);
        // While the register is in PAYMENT_METHODS, the name can no longer be tapped to change the
        // customer.
        mCustomerLayout.setEnabled(!isCheckout);
        mCustomerNameTextView.setEnabled(!isCheckout);

        // Rewards are hidden by default and shown here only when the incoming info already carries
        // a valid reward. A fetched result is drawn later by showLoyaltyInfo.
        mCustomerRewardsLayout.setVisibility(View.GONE);
        if (isCustomerInfoValid) {
            CustomerInfo.LoyaltyInfo receivedLoyaltyInfo = customerInfo.getLoyaltyInfo();
            if (receivedLoyaltyInfo != null && receivedLoyaltyInfo.hasValidReward()) {
                showLoyaltyInfo(receivedLoyaltyInfo);
            }
        }
    }

    /**
     * Stops the task and hides the spinner before reporting. It also marks the customer's reward
     * check as done, so that flag travels with the object the listener receives.
     */
    private void notifyListenerLoyaltyInfoRequestCompleted(CustomerInfo customerInfo) {
        cancelLoyaltyInfoRequest();

        if (customerInfo != null) {
            customerInfo.setRewardCheckCompleted(true);
        }

        if (getListener() != null) {
            getListener().onLoyaltyInfoRequestCompleted(customerInfo);
        }
    }

    private void notifyListenerLoyaltyInfoRequestStarted() {
        if (getListener() != null) {
            getListener().onLoyaltyInfoRequestStarted();
        }
    }

    /**
     * Works before the view exists and with no task pending. It hides the spinner, then stops and
     * forgets the task.
     */
    private void cancelLoyaltyInfoRequest() {
        if (mLoyaltyProgressLayout != null) {
            mLoyaltyProgressLayout.setVisibility(View.GONE);
        }
        if (mRequestLoyaltyAmountTask != null) {
            mRequestLoyaltyAmountTask.stop();
            mRequestLoyaltyAmountTask = null;
        }
    }

    /**
     * Either skips, as decided by shouldSkipLoyaltyRequest, or starts a new lookup. On the start
     * path the previous task is stopped before the new one is assigned. mLastCustomerInfo is set
     * before execute, so results and a program's own callback write into this customer.
     */
    private void requestLoyaltyInfoIfNeeded(CustomerInfo customerInfo) {
        LogManager.log("CD > Loyalty info requested for customer info: %s", customerInfo);
        LogManager.log("CD > Last loyalty number: %s", mLastCustomerInfo != null ? mLastCustomerInfo.getCustomerCellPhone() : null);

        if (shouldSkipLoyaltyRequest(customerInfo)) {
            // The last customer is replaced even on skip, so the next sameNumber comparison is
            // made against what was shown most recently. A repeat of the same number without
            // valid rewards of its own keeps the last customer and its cached result.
            CustomerInfo.LoyaltyInfo received = customerInfo != null ? customerInfo.getLoyaltyInfo() : null;
            boolean keepLast = mLastCustomerInfo != null && customerInfo != null
                    && !TextUtils.isEmpty(customerInfo.getCustomerCellPhone())
                    && Objects.equals(customerInfo.getCustomerCellPhone(), mLastCustomerInfo.getCustomerCellPhone())
                    && (received == null || !received.hasValidReward());
            if (!keepLast) {
                mLastCustomerInfo = customerInfo;
            }
            return;
        }

        cancelLoyaltyInfoRequest();
        notifyListenerLoyaltyInfoRequestStarted();

        mLastCustomerInfo = customerInfo;
        // The spinner stays visible until showLoyaltyInfo or cancelLoyaltyInfoRequest hides it.
        mLoyaltyProgressLayout.setVisibility(View.VISIBLE);

        // The handler captures the order shown now, so a result that arrives after the order has
        // changed is discarded.
        Callback<CustomerInfo.LoyaltyInfo> callback = new LoyaltyInfoCallbackHandler(getOrderInfo(), this);
        mRequestLoyaltyAmountTask = createLoyaltyTaskForProgram(customerInfo, callback);
        mRequestLoyaltyAmountTask.execute();
    }

    /**
     * Checks in order: a customer unusable for the current program, a register not in SALE,
     * incoming info that already has valid rewards, then the same phone as last time. Each match
     * cancels or reuses instead of requesting. Only a usable customer with a new number on a sale
     * screen returns false.
     */
    private boolean shouldSkipLoyaltyRequest(CustomerInfo customerInfo) {
        if (!isCustomerInfoValidForCurrentProgram(customerInfo)) {
            LogManager.logWithPrefix("CD", "Customer info is invalid, loyalty check skipped");
            cancelLoyaltyInfoRequest();
            return true;
        }

        OrderInfo orderInfo = getOrderInfo();
        if (orderInfo == null || orderInfo.getRegisterState() != CustomerDisplayServer.State.SALE){
            LogManager.logWithPrefix("CD", "Order is in checkout state, loyalty check skipped");
            cancelLoyaltyInfoRequest();
            return true;
        }

        // On the first check this is the empty instance, so the first real number never counts as
        // the same.
        CustomerInfo lastCustomerInfo = getLastCustomerInfo();

        // An empty phone never counts as the same number. So customers identified only by id or
        // e-mail are looked up again each time they pass the earlier checks.
        boolean sameNumber = !TextUtils.isEmpty(customerInfo.getCustomerCellPhone())
                && Objects.equals(customerInfo.getCustomerCellPhone(), lastCustomerInfo.getCustomerCellPhone());

        CustomerInfo.LoyaltyInfo receivedLoyaltyInfo = customerInfo.getLoyaltyInfo();
        if (receivedLoyaltyInfo != null && receivedLoyaltyInfo.hasValidReward()) {
            LogManager.logWithPrefix("CD", "Arrived loyalty info has valid rewards, ignored");
            cancelLoyaltyInfoRequest();

            // When rewards arrive with the customer, completion is reported only for a new number.
            // A repeat of the same number with rewards reports nothing further.
            if (!sameNumber) {
                notifyListenerLoyaltyInfoRequestCompleted(customerInfo);
            }
            return true;
        }

        // Example: the same non-empty phone arrives twice. The second time no lookup is made and
        // the cached loyalty info is redrawn, but only if no task is still running, so the cache
        // cannot replace a pending result.
        if (sameNumber) {
            LogManager.logWithPrefix("CD", "Loyalty number was already checked, ignored");
            CustomerInfo.LoyaltyInfo loyaltyInfo = lastCustomerInfo.getLoyaltyInfo();
            if (loyaltyInfo != null && mRequestLoyaltyAmountTask == null) {
                showLoyaltyInfo(loyaltyInfo);
            }
            return true;
        }

        return false;
    }

    /**
     * Each program needs its own identifier. Built-in and store credit need a customer id, two
     * external programs need a phone, and the remaining ones accept a phone or an e-mail, one of
     * them also requiring isValidCustomer. When no program matches and store credit is not
     * required, no lookup happens.
     */
    private boolean isCustomerInfoValidForCurrentProgram(CustomerInfo customerInfo) {
        if (customerInfo == null) {
            return false;
        }

        if (DBLoyaltyProgram.isBuiltIn()) {
            //built-in loyalty program should have customer id
            return customerInfo.getCustomerId() != null;
        } else if (DBLoyaltyProgram.isSynergy() || DBLoyaltyProgram.isSumup()) {
            return !TextUtils.isEmpty(customerInfo.getCustomerCellPhone());
        } else if (DBLoyaltyProgram.isPunchh()) {
            return customerInfo.isValidCustomer()
                    && (!TextUtils.isEmpty(customerInfo.getCustomerCellPhone())
                    || !TextUtils.isEmpty(customerInfo.getCustomerEmail()));
        } else if (DBLoyaltyProgram.isThanx()) {
            return !TextUtils.isEmpty(customerInfo.getCustomerCellPhone())
                    || !TextUtils.isEmpty(customerInfo.getCustomerEmail());
        } else if (isStoreCreditRequired()) {
            return customerInfo.getCustomerId() != null;
        }

        return false;
    }

    /**
     * Store credit is looked up only when payment settings enable it and either loyalty is off or
     * the bonus type is store credit. Example: enabled with loyalty off gives true; enabled with
     * loyalty on and a loyalty bonus type gives false.
     */
    private boolean isStoreCreditRequired() {
        if (!DBPaymentSettings.isStoreCreditEnabled()) {
            return false;
        }

        return !isLoyaltyProgramEnabled() || DBCustomer.BonusType.isStoreCredit();
    }

    /**
     * Picks the task for the current program, checked in the same order as
     * isCustomerInfoValidForCurrentProgram, with the built-in bonus lookup as the fallback for
     * every other case. Each branch adapts its own result type to the shared LoyaltyInfo callback.
     */
    private WebTask createLoyaltyTaskForProgram(CustomerInfo customerInfo, Callback<CustomerInfo.LoyaltyInfo> callback) {
        if (DBLoyaltyProgram.isSynergy()) {
            return SynergyOperationTask.createAmountRequest(customerInfo.getCustomerCellPhone(), callback);
        } else if (DBLoyaltyProgram.isSumup()) {
            return new GetSumupBalanceTask(customerInfo.getCustomerId(), customerInfo.getCustomerCellPhone(), false, callback);
        } else if (DBLoyaltyProgram.isPunchh()) {
            return new PunchhBalanceTask(customerInfo.getCustomerId(), customerInfo.getCustomerCellPhone(), customerInfo.getCustomerEmail(), callback);
        } else if (DBLoyaltyProgram.isThanx()) {
            // This branch's response also carries a user id and an optional selected reward id.
            // Both are stored on the last customer info before the loyalty info is passed on, and
            // a failure becomes an Exception holding the task message.
            TaskWithResultCompletionListener<ThanxManager.UserResponse> thanxCallback = (task, success, message, response) -> {
                if (success) {
                    CustomerInfo currentCustomerInfo = getLastCustomerInfo();
                    currentCustomerInfo.setThanxUserId(response.user.id);
                    if (response.selectedReward != null) {
                        currentCustomerInfo.setThanxRewardId(response.selectedReward.id);
                    }
                    callback.onSuccess(response.loyaltyInfo);
                } else {
                    callback.onError(new Exception(message));
                }
            };
            ThanxManager.UserRequest userRequest = new ThanxManager.UserRequest();
            userRequest.setCustomerId(customerInfo.getCustomerId());
            userRequest.setCellphone(customerInfo.getCustomerCellPhone());
            userRequest.setEmail(customerInfo.getCustomerEmail());
            return new ThanxUserTask(userRequest, thanxCallback);
        }

        boolean isStoreCreditRequired = isStoreCreditRequired();

        // Builds a bit set of bonus types to fetch by OR-ing their ids: loyalty when the program
        // is enabled, store credit when required, both when both apply. With neither, the mask
        // stays 0.
        int amountsToLoad = 0;
        if (isLoyaltyProgramEnabled()) {
            amountsToLoad |= DBCustomer.BonusType.Loyalty.getId();
        }
        if (isStoreCreditRequired) {
            amountsToLoad |= DBCustomer.BonusType.StoreCredit.getId();
        }

        // The reported type is store credit whenever store credit is required, even when loyalty
        // amounts are loaded too. The loyalty number is the customer id as text.
        DBCustomer.BonusType type = isStoreCreditRequired ? DBCustomer.BonusType.StoreCredit : DBCustomer.BonusType.Loyalty;
        TaskWithResultCompletionListener<GetBonusAmountTask.Response> builtInCallback = (task, success, message, result) -> {
            if (success) {
                String loyaltyNumber = String.valueOf(customerInfo.getCustomerId());
                CustomerInfo.LoyaltyInfo loyaltyInfo = new CustomerInfo.LoyaltyInfo(loyaltyNumber, result.rewards, result.storeCredit, type);
                callback.onSuccess(loyaltyInfo);
            } else {
                callback.onError(new Exception(message));
            }
        };
        return new GetBonusAmountTask(customerInfo.getCustomerId(), amountsToLoad, builtInCallback);
    }

    /**
     * False when there is no current company.
     */
    private boolean isLoyaltyProgramEnabled() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isLoyaltyProgramEnabled();
    }

    /**
     * The shown amount falls back to 0 when there is no current program or the program says the
     * balance cannot be redeemed. Point-based programs show it as a tappable link with a select
     * icon, and others show plain text. The block appears only if a program exists and the display
     * settings allow the balance, and the spinner is hidden in every case.
     */
    private void showLoyaltyInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
        Double redeemableRewards = loyaltyInfo.availableAmount;
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();

        if (loyaltyProgram == null || !loyaltyProgram.isRewardRedeemable(redeemableRewards)) {
            redeemableRewards = 0.0;
        }

        String formattedRewards = DBLoyaltyProgram.formatReward(redeemableRewards, true);

        boolean isPointsToCurrency = DBLoyaltyProgram.isPointBasedDiscount(loyaltyProgram);

        mCustomerRewardsTextLink.setText(formattedRewards);
        mCustomerRewardsTextView.setText(formattedRewards);

        mCustomerRewardsTextLink.setVisibility(isPointsToCurrency ? View.VISIBLE : View.GONE);
        mCustomerRewardsSelectIcon.setVisibility(isPointsToCurrency ? View.VISIBLE : View.GONE);
        mCustomerRewardsTextView.setVisibility(isPointsToCurrency ? View.GONE : View.VISIBLE);

        boolean showRewardsLayout = loyaltyProgram != null && DBCustomerDisplay.shouldShowLoyaltyPointsBalance();
        mCustomerRewardsLayout.setVisibility(showRewardsLayout ? View.VISIBLE : View.GONE);
        mLoyaltyProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Rows come straight from the current OrderInfo on every call, so there is no cache to clear.
     * With no order the count is 0 and getView is never reached.
     */
    private class OrderTotalsAdapter extends BaseAdapter {
        class ViewHolder {
            TextView totalNameTextView;
            TextView totalSumTextView;
        }

        @Override
        public int getCount() {
            OrderInfo orderInfo = getOrderInfo();
            return orderInfo == null ? 0 : orderInfo.getTotalsInfo().size();
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public TotalInfo getItem(int position) {
            OrderInfo orderInfo = getOrderInfo();
            return orderInfo == null ? null : orderInfo.getTotalsInfo().get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder kept in the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            TotalInfo item = getItem(position);
            String itemTitle = item.getTitle();
            String itemValue = item.getValue();

            viewHolder.totalNameTextView.setText(itemTitle);
            viewHolder.totalSumTextView.setText(itemValue);

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_display_order_info, parent, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.totalNameTextView = (TextView) view.findViewById(R.id.orderInfoLabelTextView);
            viewHolder.totalSumTextView = (TextView) view.findViewById(R.id.orderInfoValueTextView);

            view.setTag(viewHolder);

            return view;
        }
    }

    /**
     * Serves a cached flat list with item rows first, then discount rows. Example: 3 items and 1
     * discount give 4 rows; positions 0 to 2 have type 0 and position 3 has type 2.
     * getViewTypeCount returns 3, so both type values are in range. No section is pinned.
     */
    private class OrderItemsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        protected static class ViewHolder {
            public TextView quantityTextView;
            public TextView descriptionTextView;
            public TextView astroProgramProgressTextView;
            public TextView totalTextView;
            TextView productNameTextView;
        }

        private List<DBOrderItem.RestaurantOrderItem> mOrderItems;

        /**
         * Built on the first access after a reset. With no order an empty list is cached, so
         * getCount stays 0 until the next notifyDataSetChanged.
         */
        private List<DBOrderItem.RestaurantOrderItem> getOrderItems() {
            if (mOrderItems != null) {
                return mOrderItems;
            }

            OrderInfo orderInfo = getOrderInfo();
            mOrderItems = new ArrayList<>();

            if (orderInfo == null) {
                return mOrderItems;
            }

            List<DBOrderItem.RestaurantOrderItem> orderItems = ListHelper.select(orderInfo.getItemsInfo(), new ListHelper.ItemDelegate<ItemInfo, DBOrderItem.RestaurantOrderItem>() {
                @Override
                public DBOrderItem.RestaurantOrderItem getItem(ItemInfo item) {
                    return new DBOrderItem.RestaurantOrderItem(item, 0);
                }
            });

            mOrderItems.addAll(orderItems);

            List<DBOrderItem.RestaurantOrderItem> discountItems = ListHelper.select(orderInfo.getDiscountsInfo(), new ListHelper.ItemDelegate<DiscountInfo, DBOrderItem.RestaurantOrderItem>() {
                @Override
                public DBOrderItem.RestaurantOrderItem getItem(DiscountInfo item) {
                    return new DBOrderItem.RestaurantOrderItem(item, 2);
                }
            });

            mOrderItems.addAll(discountItems);

            return mOrderItems;
        }

        @Override
        public void notifyDataSetChanged() {
            // Clearing the cache before super makes the list's following getCount and getItem
            // calls rebuild the rows from the current OrderInfo.
            mOrderItems = null;

            super.notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).itemType;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return false;
        }

        @Override
        public int getCount() {
            return getOrderItems().size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public DBOrderItem.RestaurantOrderItem getItem(int position) {
            return getOrderItems().get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            boolean isDiscount = getItemViewType(position) == DBOrderItem.RestaurantOrderItem.DISCOUNT;
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            DBOrderItem.RestaurantOrderItem orderItem = getItem(position);

            // Discount rows clear the quantity, description and progress texts. Every text is set
            // on both paths, so nothing from a recycled row's earlier use remains.
            if (isDiscount) {
                DiscountInfo discountInfo = (DiscountInfo) orderItem.item;
                viewHolder.productNameTextView.setText(discountInfo.getName());
                viewHolder.totalTextView.setText(Money.formatCurrency(discountInfo.getAmount()));
                viewHolder.quantityTextView.setText(null);
                viewHolder.descriptionTextView.setText(null);
                viewHolder.astroProgramProgressTextView.setText(null);
            } else {
                ItemInfo itemInfo = (ItemInfo) orderItem.item;
                // Product name and price share one text view on two lines.
                viewHolder.productNameTextView.setText(String.format("%s\n%s", itemInfo.getProductName(), itemInfo.getProductPrice()));
                viewHolder.quantityTextView.setText(itemInfo.getQuantity());
                viewHolder.totalTextView.setText(itemInfo.getTotal());
                viewHolder.descriptionTextView.setText(itemInfo.getDescription());
                viewHolder.astroProgramProgressTextView.setText(itemInfo.getAstroProgramProgress());
            }

            // Visibility follows the text just set, so an empty description or progress line takes
            // no space.
            viewHolder.descriptionTextView.setVisibility(viewHolder.descriptionTextView.getText().length() > 0 ? View.VISIBLE : View.GONE);
            viewHolder.astroProgramProgressTextView.setVisibility(viewHolder.astroProgramProgressTextView.getText().length() > 0 ? View.VISIBLE : View.GONE);

            convertView.setBackgroundColor(Color.TRANSPARENT);

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_display_order_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.productNameTextView = (TextView) view.findViewById(R.id.productNameTextView);
            viewHolder.descriptionTextView = (TextView) view.findViewById(R.id.extendedDescriptionTextView);
            viewHolder.astroProgramProgressTextView = (TextView) view.findViewById(R.id.astroProgramProgressTextView);
            viewHolder.quantityTextView = (TextView) view.findViewById(R.id.quantityTextView);
            viewHolder.totalTextView = (TextView) view.findViewById(R.id.totalTextView);

            view.setTag(viewHolder);

            return view;
        }
    }

    /**
     * Casts the base listener, so the host must implement EventListener or this cast fails.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Static, so it reaches the fragment only through the explicit field. It compares the order
     * captured at request time with the one currently active in CustomerDisplayClient and ignores
     * results for any other order.
     */
    private static class LoyaltyInfoCallbackHandler extends Callback<CustomerInfo.LoyaltyInfo> {
        private final OrderInfo mTargetOrderInfo;
        private final DisplayRegisterFragment mFragment;

        public LoyaltyInfoCallbackHandler(OrderInfo targetOrderInfo, DisplayRegisterFragment fragment) {
            mTargetOrderInfo = targetOrderInfo;
            mFragment = fragment;
        }

        /**
         * Compares by order id and logs both ids when they differ.
         */
        private boolean isOrderDifferent() {
            String currentOrderId = CustomerDisplayClient.getInstance().getCurrentOrderMobileId();
            boolean isOrderDifferent = !mTargetOrderInfo.getOrderId().equals(currentOrderId);

            if (isOrderDifferent) {
                LogManager.logWithPrefix("CD", "Loyalty amount was requested for order %s, but now order %s is active, skipped", mTargetOrderInfo.getOrderId(), currentOrderId);
            }

            return isOrderDifferent;
        }

        /**
         * On success the result is cached on the last customer, drawn, and sent with the customer
         * through CustomerDisplayClient for the captured order. It is then reported as completed,
         * which also stops the task and marks the reward check done.
         */
        @Override
        public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
            if (isOrderDifferent()) {
                return;
            }

            CustomerInfo customerInfo = mFragment.getLastCustomerInfo();

            customerInfo.setLoyaltyInfo(loyaltyInfo);
            mFragment.showLoyaltyInfo(loyaltyInfo);

            DBOrder.OrderCustomerInfo orderCustomerInfo = new DBOrder.OrderCustomerInfo(customerInfo);
            CustomerDisplayClient.getInstance().sendCustomerInfo(mTargetOrderInfo, orderCustomerInfo);

            mFragment.notifyListenerLoyaltyInfoRequestCompleted(customerInfo);
        }

        @Override
        public void onError(Exception ex) {
            if (isOrderDifferent()) {
                return;
            }

            CustomerInfo customerInfo = mFragment.getLastCustomerInfo();

            // On failure the cached loyalty info is cleared. The customer is sent with
            // INVALID_REWARDS_AMOUNT in place of a reward amount.
            customerInfo.setLoyaltyInfo(null);

            DBOrder.OrderCustomerInfo orderCustomerInfo = new DBOrder.OrderCustomerInfo(customerInfo);
            orderCustomerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
            CustomerDisplayClient.getInstance().sendCustomerInfo(mTargetOrderInfo, orderCustomerInfo);

            // The message names the formatted phone, and the trimmed exception text is appended in
            // parentheses when present, as in "message (detail)".
            String errorMessage = LocalizationManager.getString(R.string.error_message_request_amount,
                    LocalizationManager.formatPhoneNumber(customerInfo.getCustomerCellPhone()));
            String exMessage = ex != null && ex.getMessage() != null ? ex.getMessage().trim() : null;
            if (!TextUtils.isEmpty(exMessage)) {
                errorMessage = String.format("%s (%s)", errorMessage, exMessage);
            }

            // If the error text contains one of these keywords, the completed event carries null
            // instead of the customer.
            boolean invalidRewardId = exMessage != null && ListHelper.containsKeywordFromList(exMessage,
                    Arrays.asList(
                            "INVALID CARDHOLDER",
                            LocalizationManager.getString(R.string.wrong_account_type_loyalty)
                    ));

            mFragment.notifyListenerLoyaltyInfoRequestCompleted(invalidRewardId ? null : customerInfo);

            // The error toast is skipped for one program; the listener has already been told in
            // every case.
            if (!DBLoyaltyProgram.isThanx()) {
                ICAlertDialog.toastError(errorMessage);
            }
        }
    }

}
