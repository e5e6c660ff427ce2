/*
 * Shows the restaurant shopping cart for the current order: a pinned-section list of customer
 * headers, order items and discount rows, a totals list, and buttons for hold or charge, clear,
 * print bill and send to kitchen. Taps and toggles become calls on the hosting EventListener,
 * while order-type changes are applied to the order directly and pushed to kitchen displays when
 * live streaming is on. invalidateView is the single refresh point: it rewrites the header texts,
 * rebuilds both lists' data and updates customer-facing displays. The item adapter holds no rows
 * until its notifyDataSetChanged runs, so setupAdapters must be followed by invalidateView before
 * the list shows anything.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.ShoppingCart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Thanx.ThanxManager;
import com.velmeren.UI.Modules.Register.BaseShoppingCartFragment;
import com.velmeren.UI.Modules.Restaurant.OrderType.BaseOrderTypesFragment;
import com.velmeren.UI.Modules.Restaurant.OrderType.OrderTypePopup;
import com.velmeren.UI.Shared.Components.Adapters.OrderTotalsAdapter;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Controls.ICButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Serves as the item list's click and long-click listener and as an order-type listener;
 * onOrderTypeSelected handles both picker choices and the internal fallback to the default type.
 */
public class ShoppingCartFragment extends BaseShoppingCartFragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, BaseOrderTypesFragment.EventListener {

    /**
     * Replaces the order number line with a pending-operations message only for counts above one;
     * with a count of 0 or 1 the current text stays, and invalidateView writes the order reference
     * back on its next run.
     */
    public void setOrderPendingOperations(long pendingOperationsCount) {
        if (this.mOrderNumberTextView != null && pendingOperationsCount > 1) {
            String orderReference = LocalizationManager.getString(R.string.operations_pending_n, pendingOperationsCount);
            this.mOrderNumberTextView.setText(orderReference);
        }
    }

    @Override
    public void setOrder(DBOrder order) {
        // Rebuilds both adapters because each one keeps the order object it was created with; an
        // adapter left from the previous order would go on showing that order.
        super.setOrder(order);
        setupAdapters();
    }

    /**
     * Extends the base cart callbacks with restaurant actions; customerIndex is the group number
     * of the customer section header, as passed by onItemClick and by the header's clear button.
     */
    public interface EventListener extends BaseShoppingCartFragment.EventListener {
        void onPrintBillClicked();
        void onSplitBillClicked();
        void onSendToKitchenClicked();

        void onCustomerSelected(int customerIndex, DBCustomer customer);
        void onCustomerCleared(int customerIndex);
    }

    /**
     * Runs when order types change in storage. If the order's type is missing or no longer in the
     * available list (indexOf, so compared by equals), the default type is applied, then the view
     * is refreshed. With no order, orderType is null, so the default is offered but
     * onOrderTypeSelected returns early.
     */
    private BroadcastReceiver mOrderTypeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder order = getOrder();
            DBOrderType orderType = order != null ? order.getOrderType() : null;

            List<DBOrderType> orderTypes = DBOrderType.getAvailableOrderTypes();
            if (orderType == null || orderTypes.indexOf(orderType) < 0) {
                // Selected order type is no longer available
                onOrderTypeSelected(DBOrderType.getDefaultOrderType());
            }

            invalidateView();
        }
    };

    @Override
    public ShoppingCartFragment.EventListener getListener() {
        // Narrows the base listener to this fragment's interface; the cast assumes the host
        // registered a ShoppingCartFragment.EventListener, and callers here still check for null
        // before using it.
        return (ShoppingCartFragment.EventListener) super.getListener();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Registers or unregisters the order-type receiver together with the base class's
        // broadcasts, so both follow the same observe flag.
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBOrderType.class), mOrderTypeDataDidChangeReceiver);
    }

    /**
     * Restaurant-only buttons; both are also returned by getControlsToDisableOnChargeAction.
     */
    private Button mSendToKitchenButton;
    private Button mPrintBillButton;

    /**
     * Shows the order type's name, or a prompt when none is set; tapping it opens the order-type
     * picker.
     */
    private TextViewFormItem mOrderTypeItem;
    private PinnedSectionListView mListView;

    @Override
    protected void onDataLoadingStateChanged(State oldState) {
        // Redraws the visible rows so that section headers can show or hide their spinner, which
        // getView reads from getDataLoadingState.
        this.mListView.invalidateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shoping_cart, container, false);

        // Several of these fields are inherited; the listeners, setupAdapters and invalidateView
        // below read them, so they are assigned first.
        this.mAdditionalOrderSubpagesButton = (Button)view.findViewById(R.id.additionalOrderSubpagesButton);
        this.mOrderDiscountButton = (Button) view.findViewById(R.id.orderDiscountButton);
        this.mSendToKitchenButton = (Button) view.findViewById(R.id.sendOrderToKitchenButton);
        this.mPrintBillButton = (Button) view.findViewById(R.id.printBillButton);

        this.mListView = (PinnedSectionListView) view.findViewById(R.id.list_view);
        this.mOrderTotalsListView = (ListView) view.findViewById(R.id.orderTotalsListView);
        this.mOrderNumberTextView = (TextView) view.findViewById(R.id.dailyOrderNumber);

        this.mClearOrderButton = (Button) view.findViewById(R.id.clearOrderButton);
        this.mOrderTypeItem = (TextViewFormItem) view.findViewById(R.id.orderTypeItem);
        this.mPutOrderOnHoldButton = (ICButton) view.findViewById(R.id.putOrderOnHoldButton);

        // The secondary button shares the charge path; performChargeButtonAction tells hold from
        // charge by comparing the clicked view with this button.
        this.mPutOrderOnHoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performChargeButtonAction(view);
            }
        });

        this.mAdditionalOrderSubpagesButton.setOnClickListener(mAdditionalSubpagesButtonClickListener);
        this.mOrderDiscountButton.setOnClickListener(mOrderDiscountButtonClickListener);

        this.mClearOrderButton.setOnClickListener(mOrderControlClickListener);
        this.mPrintBillButton.setOnClickListener(mOrderControlClickListener);
        this.mSendToKitchenButton.setOnClickListener(mOrderControlClickListener);

        // Button layout depends on business type: full-service shows print bill and send to
        // kitchen and hides the secondary hold or charge button; quick-service keeps send to
        // kitchen INVISIBLE so it still takes space; any other type, or no company, hides both
        // restaurant buttons and shows the hold or charge button.
        DBCompany company = DBCompany.currentCompany();
        final boolean isFSR = company != null && company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        final boolean isQSR = company != null && company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant;

        this.mPrintBillButton.setVisibility(isFSR ? View.VISIBLE : View.GONE);
        this.mSendToKitchenButton.setVisibility(isFSR ? View.VISIBLE : isQSR ? View.INVISIBLE : View.GONE);
        this.mPutOrderOnHoldButton.setVisibility(isFSR ? View.GONE : View.VISIBLE);

        this.mOrderTypeItem.showTitle(false);
        this.mOrderTypeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null callback: picking a type only updates the order and the view.
                showOrderTypePopup((Runnable)null);
            }
        });

        // A new view applies the default order type only when the current order has no type yet.
        // If no order is set yet, onOrderTypeSelected returns without doing anything.
        DBOrder currentOrder = getOrder();
        if (currentOrder == null || currentOrder.getOrderType() == null) {
            onOrderTypeSelected(DBOrderType.getDefaultOrderType());
        }

        // The adapters set up here start with no rows; the invalidateView call right after fills
        // the item rows and refreshes the header texts.
        this.mListView.setOnItemClickListener(this);
        this.mListView.setOnItemLongClickListener(this);
        setupAdapters();
        invalidateView();

        return view;
    }

    /**
     * Wraps the base charge action with a runnable that maps the pressed view to a listener call.
     * The mapping flips with the company's charge button action: normally the secondary button
     * holds and the total row charges, but with PutOnHold the total row holds and the secondary
     * button charges. Example: action PutOnHold and the secondary button pressed gives
     * onChargeButtonPressed.
     */
    private void performChargeButtonAction(final View view) {
        performChargeButtonAction(view, new Runnable() {
            @Override
            public void run() {
                boolean isHoldButtonPressed = view == mPutOrderOnHoldButton;
                DBCompany.ChargeButtonAction chargeButtonAction = DBCompany.getChargeButtonAction();

                switch (chargeButtonAction) {
                    case PutOnHold:
                        if (isHoldButtonPressed) {
                            getListener().onChargeButtonPressed();
                        } else {
                            getListener().onHoldButtonPressed();
                        }

                        break;

                    default:
                        if (isHoldButtonPressed) {
                            getListener().onHoldButtonPressed();
                        } else {
                            getListener().onChargeButtonPressed();
                        }
                }
            }
        });
    }

    /**
     * Dispatches by comparing the clicked view with each stored button; the three checks are
     * separate ifs, and nothing happens at all when no listener is set.
     */
    private View.OnClickListener mOrderControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() == null) {
                return;
            }

            if (v == mSendToKitchenButton) {
                getListener().onSendToKitchenClicked();
            }

            if(v == mPrintBillButton){
                getListener().onPrintBillClicked();
            }

            if (v == mClearOrderButton) {
                getListener().onClearButtonPressed();
            }
        }
    };

    /**
     * Requires onCreateView to have run, since mListView is only assigned there.
     */
    public void scrollToTop() {
        mListView.smoothScrollToPosition(0);
    }

    /**
     * Opens the order-type picker with the order's current type preselected, or null when there is
     * no order. The chosen type goes through this fragment's onOrderTypeSelected before the
     * optional callback runs, so the callback sees the updated order.
     */
    public void showOrderTypePopup(final Runnable callback) {
        OrderTypePopup orderTypePopup = new OrderTypePopup();
        orderTypePopup.setListener(new BaseOrderTypesFragment.EventListener() {
            @Override
            public void onOrderTypeSelected(DBOrderType orderType) {
                ShoppingCartFragment.this.onOrderTypeSelected(orderType);

                if (callback != null) {
                    callback.run();
                }
            }
        });

        DBOrder order = getOrder();
        orderTypePopup.setSelectedOrderType(order == null ? null : order.getOrderType());
        orderTypePopup.show(getFragmentManager(), "OrderType");
    }

    @Override
    protected ArrayList<View> getControlsToDisableOnChargeAction() {
        ArrayList<View> views = super.getControlsToDisableOnChargeAction();
        views.add(mPrintBillButton);
        views.add(mSendToKitchenButton);
        return views;
    }

    /**
     * Creates fresh adapters bound to the current order. Does nothing without an order, and each
     * list is skipped while its view is still null, so a call before onCreateView does nothing
     * harmful.
     */
    public void setupAdapters() {
        final DBOrder order = getOrder();

        if (order == null) {
            return;
        }

        if (mListView != null) {
            mListView.setAdapter(new OrderItemsAdapter(order));
        }

        if (mOrderTotalsListView != null) {
            mOrderTotalsListView.setAdapter(new OrderTotalsAdapter(order, new OrderTotalsAdapter.EventListener() {
                @Override
                public int getSwitchVisibility(DBOrder.OrderTotal item) {
                    DBOrder.OrderTotal.Type orderTotalType = item.getType();
                    DBEmployee currentUser = DBEmployee.getCurrentUser();

                    boolean canEditCdp = currentUser != null && currentUser.hasPermission(1075);
                    boolean isCdpToggleNeeded = orderTotalType == DBOrder.OrderTotal.Type.CDP && canEditCdp && item.isEnabled();

                    return orderTotalType == DBOrder.OrderTotal.Type.TAX ||
                            orderTotalType == DBOrder.OrderTotal.Type.DISCOUNT ||
                            isCdpToggleNeeded ? View.VISIBLE : View.GONE;
                }

                @Override
                public void onSwitchChecked(DBOrder.OrderTotal.Type type, CompoundButton switchView, boolean checked) {
                    // Routes the toggle to the inherited listener for that total type, then
                    // refreshes so the totals reflect the change.
                    if (type == DBOrder.OrderTotal.Type.TAX) {
                        mTaxExemptStateChangeListener.onCheckedChanged(switchView, checked);
                    }

                    if (type == DBOrder.OrderTotal.Type.DISCOUNT) {
                        mDisableAutomatedDiscountsStateChangeListener.onCheckedChanged(switchView, checked);
                    }

                    if (type == DBOrder.OrderTotal.Type.CDP) {
                        mCdpStateChangeListener.onCheckedChanged(switchView, checked);
                    }

                    invalidateView();
                }

                @Override
                public void onRefreshButtonClicked(DBOrder.OrderTotal.Type type) {
                    if (getListener() != null) {
                        getListener().refreshAvalaraTaxRequested();
                    }
                }

                @Override
                public void onItemClicked(View view, DBOrder.OrderTotal.Type type) {
                    if (type == DBOrder.OrderTotal.Type.TOTAL) {
                        performChargeButtonAction(view);
                    }
                }

                @Override
                public void onItemBind(OrderTotalsAdapter.ViewHolder holder, DBOrder.OrderTotal item) {
                    // Only the total row is customized: with PutOnHold it reads hold; otherwise
                    // its title comes from getChargeButtonTitleRes for the total and order, and a
                    // spinner shows while the state is Loading. The value is cast to Double, so
                    // the total row's value must hold one.
                    boolean isTotal = item.getType() == DBOrder.OrderTotal.Type.TOTAL;

                    if (isTotal) {
                        DBCompany.ChargeButtonAction chargeButtonAction = DBCompany.getChargeButtonAction();
                        switch (chargeButtonAction) {
                            case PutOnHold:
                                holder.totalNameTextView.setText(R.string.hold);
                                break;

                            default:
                                Double total = (Double) item.getValue();
                                boolean loading = getState() == State.Loading;
                                holder.totalNameTextView.setText(getChargeButtonTitleRes(total, order));
                                holder.chargeButtonProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

                                break;
                        }
                    }
                }
            }));
        }
    }

    @Override
    public void onOrderTypeSelected(DBOrderType orderType) {
        DBOrder order = getOrder();

        if (order == null) {
            return;
        }

        DBOrderType oldOrderType = order.getOrderType();
        Integer oldOrderTypeId = oldOrderType == null ? null : oldOrderType.id;
        Integer newOrderTypeId = orderType == null ? null : orderType.id;

        if (!Objects.equals(oldOrderTypeId, newOrderTypeId)) {
            try {
                order.applyDeliveryFee(null);
            } catch (Exception e) {
                LogManager.log(e);
            }
        }

        order.setOrderType(orderType);
        sendUpdatedOrderToKitchenDisplayIfNeeded();

        invalidateView();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
        PinnedSectionListView listView = (PinnedSectionListView)adapterView;
        Adapter orderItemsAdapter = listView.getAdapter();
        int viewType = orderItemsAdapter.getItemViewType(position);

        if (viewType == OrderItemsAdapter.DISCOUNT_TYPE) {
            return;
        }

        DBOrderItem.RestaurantOrderItem restaurantOrderItem = (DBOrderItem.RestaurantOrderItem)orderItemsAdapter.getItem(position);

        if (viewType == DBOrderItem.RestaurantOrderItem.SECTION) {
            // Customer section header was clicked
            DBOrder order = getOrder();
            showThanxInfoDialogIfNeeded(order);

            DBCustomer customer = (DBCustomer)restaurantOrderItem.item;
            if (getListener() != null) {
                if(!isThanxUserValid()) {
                    getListener().onCustomerSelected(restaurantOrderItem.groupNumber, customer);
                }
            }
        } else {
            // Order item was clicked
            DBOrderItem orderItem = (DBOrderItem)restaurantOrderItem.item;

            if (getListener() != null) {
                getListener().onOrderItemSelected(orderItem);
            }
        }
    }

    /**
     * True only when the isThanx program is active and the order's customer info reports a valid
     * user; no order, no customer info or another program all give false.
     */
    private boolean isThanxUserValid() {
        DBOrder order = getOrder();
        if (DBLoyaltyProgram.isThanx() && order != null) {
            DBOrder.OrderCustomerInfo orderCustomerInfo = order.getCustomerInfo();
            if (orderCustomerInfo == null) {
                return false;
            }
            return orderCustomerInfo.isThanxUserValid();
        }
        return false;
    }

    /**
     * Shows an informational dialog only for the isThanx program, when the order has customer info
     * and ThanxManager returns non-empty account text; the OK button just closes it.
     */
    private void showThanxInfoDialogIfNeeded(DBOrder order) {
        if (DBLoyaltyProgram.isThanx() && order != null) {
            DBOrder.OrderCustomerInfo orderCustomerInfo = order.getCustomerInfo();
            if (orderCustomerInfo == null) {
                return;
            }
            String message = ThanxManager.getAccountInfo(orderCustomerInfo.getAccountInfo());
            if (TextUtils.isEmpty(message)) {
                return;
            }
            new CustomDialogBuilder(getContext())
                    .setTitle(LocalizationManager.getString(R.string.thanx_account_info))
                    .setMessage(message)
                    .setPositiveButton(R.string.app_general_ok, (dialog, which) -> {
                    }).show();
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, View view, int position, long id) {
        PinnedSectionListView listView = (PinnedSectionListView)adapterView;
        Adapter orderItemsAdapter = listView.getAdapter();
        int viewType = orderItemsAdapter.getItemViewType(position);

        if (viewType == DBOrderItem.RestaurantOrderItem.SECTION && position == 0) {
            if (getListener() != null) {
                getListener().onCustomerLongPressed();
            }

            return true;
        }

        return false;
    }

    @Override
    public void invalidateView() {
        final DBOrder order = getOrder();
        if(order != null) {
            this.invalidateVisibilityPosAlertsForCustomer(order.getCustomer());
        }

        if (mClearOrderButton != null && order != null) {
            mClearOrderButton.setText(order.isSaved() ? com.velmeren.isskit.R.string.action_close : com.velmeren.isskit.R.string.action_cancel);
        }

        if (mOrderNumberTextView != null && order != null) {
            String dailyOrderNumber = order.getNextOrderReference();
            // With a reference the header reads it together with the item count; without one the
            // header is cleared rather than keeping older text.
            if (!TextUtils.isEmpty(dailyOrderNumber)) {
                // getItemsAbsCount supplies both the plural selector and the number shown.
                int itemsCount = order.getItemsAbsCount();
                String itemsCountDescription = LocalizationManager.getQuantityString(com.velmeren.isskit.R.plurals.items_parenthesis_format, itemsCount, itemsCount);
                dailyOrderNumber = LocalizationManager.getString(R.string.cart_order_reference_format, dailyOrderNumber, itemsCountDescription);
                mOrderNumberTextView.setText(dailyOrderNumber);
            }
            else {
                mOrderNumberTextView.setText("");
            }
        }

        if (mOrderTypeItem != null && order != null) {
            DBOrderType orderType = order.getOrderType();

            String orderTypeTitle = orderType == null
                    ? LocalizationManager.getString(R.string.select_order_type)
                    : orderType.orderTypeName;

            mOrderTypeItem.setValue(orderTypeTitle);
        }

        if (mListView != null && mListView.getAdapter() != null) {
            ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
        }

        if (mOrderTotalsListView != null) {
            BaseAdapter adapter = (BaseAdapter)mOrderTotalsListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (mPutOrderOnHoldButton != null) {
            // The secondary button always offers the opposite of the main action: with Charge as
            // default it reads hold with a pause icon, otherwise charge with a money icon,
            // matching the mapping in performChargeButtonAction.
            boolean isChargeDefaultAction = DBCompany.getChargeButtonAction() == DBCompany.ChargeButtonAction.Charge;

            mPutOrderOnHoldButton.setText(isChargeDefaultAction ? R.string.hold : R.string.charge);
            mPutOrderOnHoldButton.setMaterialIcon(LocalizationManager.getString(isChargeDefaultAction ? com.velmeren.isskit.R.string.ic_pause_circle_filled : com.velmeren.isskit.R.string.ic_attach_money));
        }

        sendUpdatedOrderToCustomerFacingDisplaysIfNeeded();
    }

    /**
     * Flattens the order into rows: the order's restaurant rows (customer sections and items)
     * followed by one row per discount item. The row list is replaced whole in
     * notifyDataSetChanged, so getCount is 0 until that first runs.
     */
    private class OrderItemsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        /**
         * Row type of discount rows; every row type, this one included, must be below
         * getViewTypeCount's 3, as ListView requires for recycling views by type.
         */
        public static final int DISCOUNT_TYPE = 2;
        private List<DBOrderItem.RestaurantOrderItem> restaurantOrderItems = new ArrayList<>();
        private DBOrder mOrder;

        public OrderItemsAdapter(DBOrder order) {
            mOrder = order;
        }

        public DBOrder getOrder() {
            return mOrder;
        }

        @Override
        public void notifyDataSetChanged() {
            // Builds a new list and swaps it in before notifying, so the list never sees a
            // half-built set of rows.
            List<DBOrderItem.RestaurantOrderItem> itemList = new ArrayList<>();
            DBOrder order = getOrder();

            if (order != null) {
                List<DBOrderItem.RestaurantOrderItem> groupItemList = order.getRestaurantOrderItems();
                itemList.addAll(groupItemList);

                for (DBOrderItem discount : order.getDiscountItems()) {
                    itemList.add(new DBOrderItem.RestaurantOrderItem(discount, DISCOUNT_TYPE));
                }
            }

            restaurantOrderItems = itemList;
            super.notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Three row layouts: section header, order item and discount.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return ((DBOrderItem.RestaurantOrderItem)getItem(position)).itemType;
        }

        @Override
        public int getCount() {
            return restaurantOrderItems.size();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions and hasStableIds is false, since the rows are rebuilt on
            // every refresh.
            return position;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Customer section headers stay pinned at the top while their items scroll beneath
            // them.
            return viewType == DBOrderItem.RestaurantOrderItem.SECTION;
        }

        public void showItemValidationStates(List<DBOrderItem> items) {
            // Scrolls to the first given item, then shakes the view of each given item; an empty
            // list does nothing.
            if (items.size() > 0) {
                mListView.setSelection(getPositionOfOrderItem(items.get(0)));

                for (DBOrderItem item : items) {
                    View view = getViewByOrderItem(item);
                    view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
                }
            }
        }

        public int getPositionOfOrderItem(DBOrderItem orderItem) {
            final DBOrderItem finalOrderItem = orderItem;
            // Matches only ITEM rows, and by reference, so an equal but distinct DBOrderItem
            // instance is not found.
            DBOrderItem.RestaurantOrderItem restaurantOrderItem = ListHelper.firstOrDefault(restaurantOrderItems, new ListHelper.ItemDelegate<DBOrderItem.RestaurantOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem.RestaurantOrderItem item) {
                    return item.itemType == DBOrderItem.RestaurantOrderItem.ITEM && item.item == finalOrderItem;
                }
            });

            return restaurantOrderItems.indexOf(restaurantOrderItem);
        }

        public View getViewByOrderItem(DBOrderItem orderItem) {
            int orderItemIndex = getPositionOfOrderItem(orderItem);
            // Example: first visible position 10 and 5 children give a last visible position of
            // 14; index 12 maps to child 2, while index 20 gets a new view from getView with no
            // convertView, not attached to the list.
            int firstListItemPosition = mListView.getFirstVisiblePosition();
            int lastListItemPosition = firstListItemPosition + mListView.getChildCount() - 1;

            if (orderItemIndex < firstListItemPosition || orderItemIndex > lastListItemPosition ) {
                return getView(orderItemIndex, null, mListView);
            } else {
                final int childIndex = orderItemIndex - firstListItemPosition;
                return mListView.getChildAt(childIndex);
            }
        }

        @Override
        public Object getItem(int position) {
            return restaurantOrderItems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is, because ListView only passes a convertView of
            // the same view type, so its ViewHolder has the fields this type needs.
            if (convertView == null) {
                convertView = inflateViews(parent, position);
            }

            boolean isSection = getItemViewType(position) == DBOrderItem.RestaurantOrderItem.SECTION;
            boolean isDiscountType = getItemViewType(position) == DISCOUNT_TYPE;

            final OrderItemsAdapter.ViewHolder holder = (OrderItemsAdapter.ViewHolder) convertView.getTag();
            final DBOrderItem.RestaurantOrderItem currentItem = (DBOrderItem.RestaurantOrderItem) getItem(position);

            // Discount rows show only the name and the formatted total.
            if (isDiscountType) {
                DBOrderItem item = (DBOrderItem) currentItem.item;
                holder.lineItemNameTextView.setText(item.name);
                holder.totalTextView.setText(Money.formatCurrency(item.total));
            }
            else if (isSection) {
                String customerTitle = currentItem.getName();
                String rewardsTitle = null;

                // A non-empty special title overrides the row name, and its second part becomes
                // the rewards line; the title gets one line when rewards show and two otherwise.
                Pair<String, String> titles = getSpecialCustomerTitle();
                if (titles != null) {
                    customerTitle = !TextUtils.isEmpty(titles.first) ? titles.first : customerTitle;
                    rewardsTitle = titles.second;
                }

                final boolean hasRewards = !TextUtils.isEmpty(rewardsTitle);

                holder.titleTextView.setText(customerTitle);
                holder.rewardsTextView.setText(rewardsTitle);
                holder.rewardsTextView.setVisibility(hasRewards ? View.VISIBLE : View.GONE);
                holder.titleTextView.setLines(hasRewards ? 1 : 2);

                // The clear button is hidden only on the shared group's header while that header
                // still shows the customer placeholder title.
                boolean clearButtonVisible = !(currentItem.groupNumber == DBOrderItem.RestaurantOrderItem.SHARED_GROUP_NUMBER && LocaleHelper.CUSTOMER_PLACEHOLDER.equals(customerTitle));
                holder.clearButton.setVisibility(clearButtonVisible ? View.VISIBLE : View.GONE);
                holder.clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getListener() != null) {
                            getListener().onCustomerCleared(currentItem.groupNumber);
                        }
                    }
                });

                // Finds the lowest group number among all rows; only the header with that number
                // may show split bill. Example: groups 1, 2 and 3 put the split control on group
                // 1's header alone.
                int currentMinGroup = currentItem.groupNumber;
                for (DBOrderItem.RestaurantOrderItem item : restaurantOrderItems) {
                    if (item.groupNumber < currentMinGroup) {
                        currentMinGroup = item.groupNumber;
                    }
                }

                DBOrder order = getOrder();

                // Splitting also needs the full-service business type, an order that is not a
                // refund and at least one item.
                boolean canSplit = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant &&
                        order != null && !order.isRefund() && !order.getItems().isEmpty() && currentItem.groupNumber == currentMinGroup;

                holder.splitBillView.setVisibility(canSplit ? View.VISIBLE : View.GONE);
                holder.splitBillView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getListener() != null) {
                            getListener().onSplitBillClicked();
                        }

                        // The split view is disabled briefly after a tap, which limits repeated
                        // taps.
                        disableViewsTemporarily(Collections.singletonList(v));
                    }
                });

                holder.progressBar.setVisibility(getDataLoadingState() == State.Loading ? View.VISIBLE : View.GONE);
            } else {
                // The description joins gift card text, modifiers, discount description and custom
                // receipt text with newlines, skipping empty parts. Example: empty gift card text,
                // modifiers Extra cheese and discount 10% off give two lines, Extra cheese then
                // 10% off.
                ReceiptSettings receiptSettings = new ReceiptSettings();
                final DBOrderItem item = (DBOrderItem) currentItem.item;
                String description = item.getGiftCardDescription(receiptSettings);
                String modifiersList = item.getMenuModifiersDescription(receiptSettings);
                if(!TextUtils.isEmpty(modifiersList)) {
                    description += ((TextUtils.isEmpty(description)) ? "" : "\n") + modifiersList;
                }

                String discountDescription = item.getDiscountDescription();
                if (!TextUtils.isEmpty(discountDescription)) {
                    description += (TextUtils.isEmpty(description) ? "" : "\n") + discountDescription;
                }

                if(!TextUtils.isEmpty(item.getCustomAttributes().receiptText)) {
                    description += (TextUtils.isEmpty(description) ? "" : "\n") + item.getCustomAttributes().receiptText;
                }

                final String productPrice = item.getDisplayPrice();

                holder.lineItemNameTextView.setText(currentItem.getName());
                holder.priceTextView.setText(productPrice);
                holder.quantityTextView.setText(item.getDisplayQuantity());
                // A zero total is recalculated before display; this changes the item itself, not
                // just the row.
                if(item.total == 0){
                    item.recalculateTotal(true);
                }
                holder.totalTextView.setText(Money.formatCurrency(item.getVisibleTotal()));
                holder.descriptionTextView.setText(description);

                holder.descriptionTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE: View.VISIBLE);
                if (item.actionsRequired) {
                    holder.lineItemNameTextView.setTextColor(ICAppearanceManager.WARNING_COLOR);
                } else {
                    holder.lineItemNameTextView.setTextColor(ICAppearanceManager.REGISTER_ITEM_TEXT_COLOR_STATE_LIST);
                }

                // INVISIBLE rather than GONE keeps the row columns aligned whether or not the item
                // was sent.
                holder.sentToKitchenIndicator.setVisibility(item.isSentToKitchen() ? View.VISIBLE : View.INVISIBLE);

                int itemBgColor = ICAppearanceManager.getColor(com.velmeren.isskit.R.color.ic_theme_attention_color);
                // Items with a positive ad id get the attention color; all others are set
                // transparent, which also clears the color left on a recycled view.
                convertView.setBackgroundColor(item.getAdId() != null && item.getAdId() > 0 ? itemBgColor : Color.TRANSPARENT);

                // findViewById returns null when a layout has no such view, hence this check and
                // the one for the modifier label.
                if (holder.waiverTextView != null) {
                    // Waiver states: completed in its own color, otherwise declined or required,
                    // both in the request color.
                    if (item.waiverRequired()) {
                        int textId;
                        int textColorId;

                        if (item.waiverCompleted()) {
                            textId = R.string.waiver_completed;
                            textColorId = R.color.waiver_completed;
                        } else {
                            if (item.getCustomAttributes().waiverDeclined) {
                                textId = R.string.waiver_declined;
                            } else {
                                textId = R.string.waiver_required;
                            }

                            textColorId = R.color.request_waiver;
                        }

                        holder.waiverTextView.setText(LocalizationManager.getString(textId));
                        holder.waiverTextView.setTextColor(ICAppearanceManager.getColor(textColorId));
                        holder.waiverTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.waiverTextView.setVisibility(View.GONE);
                    }
                }

                if (holder.modifierRequiredTextView != null) {
                    holder.modifierRequiredTextView.setVisibility(item.requiresModifiers() ? View.VISIBLE : View.GONE);
                }
            }

            return convertView;
        }

        private View inflateViews(ViewGroup parent, int position) {
            // Picks the layout by row type and stores its child views in a ViewHolder set as the
            // view's tag; only the fields for that type are filled, and the rest stay null.
            OrderItemsAdapter.ViewHolder viewHolder = new ViewHolder();
            View resultView = null;

            int viewType = getItemViewType(position);

            boolean isSection = viewType == DBOrderItem.RestaurantOrderItem.SECTION;
            boolean isDiscountType = getItemViewType(position) == DISCOUNT_TYPE;

            int resourceId;
            if (isSection) {
                resourceId = R.layout.item_section_restaurant_shopping_cart;
            } else if (isDiscountType) {
                resourceId = R.layout.item_of_orders_discount;
            } else {
                resourceId = R.layout.item_of_restaurant_order;
            }

            resultView = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);

            if (isSection) {
                viewHolder.titleTextView = (TextView) resultView.findViewById(R.id.customerTextView);
                viewHolder.rewardsTextView = (TextView) resultView.findViewById(R.id.rewardsTextView);
                viewHolder.clearButton = (Button) resultView.findViewById(R.id.clearCustomerButton);
                viewHolder.splitBillView = resultView.findViewById(R.id.split_bill_view);
                viewHolder.progressBar = (ProgressBar) resultView.findViewById(R.id.packagesProgressBar);
            } else if (isDiscountType) {
                viewHolder.lineItemNameTextView = (TextView) resultView.findViewById(R.id.nameTextView);
                viewHolder.totalTextView = (TextView) resultView.findViewById(R.id.totalTextView);
            } else {
                viewHolder.lineItemNameTextView = (TextView) resultView.findViewById(R.id.productNameTextView);
                viewHolder.priceTextView = (TextView) resultView.findViewById(R.id.priceTextView);
                viewHolder.descriptionTextView = (TextView) resultView.findViewById(R.id.extendedDescriptionTextView);
                viewHolder.quantityTextView = (TextView) resultView.findViewById(R.id.quantityTextView);
                viewHolder.totalTextView = (TextView) resultView.findViewById(R.id.totalTextView);
                viewHolder.multiplyTextView = (TextView) resultView.findViewById(R.id.multiplyTextView);
                viewHolder.sentToKitchenIndicator = (MaterialGlyphView) resultView.findViewById(R.id.sent_to_kitchen_indicator_text_view);
                viewHolder.waiverTextView = (TextView) resultView.findViewById(R.id.waiverTextView);
                viewHolder.modifierRequiredTextView = (TextView) resultView.findViewById(R.id.modifierRequiredTextView);
            }

            resultView.setTag(viewHolder);
            return resultView;
        }

        /**
         * Holds the child views of all three layouts; which fields are set depends on the row type
         * that inflated the view.
         */
        private class ViewHolder {
            public TextView lineItemNameTextView;
            public TextView priceTextView;
            public TextView descriptionTextView;
            public TextView quantityTextView;
            public TextView multiplyTextView;
            public TextView totalTextView;
            public TextView titleTextView;
            public TextView rewardsTextView;
            public View splitBillView;
            public MaterialGlyphView sentToKitchenIndicator;
            public Button clearButton;
            public ProgressBar progressBar;
            public TextView waiverTextView;
            public TextView modifierRequiredTextView;
        }
    }

    /**
     * Requires the list adapter to be an OrderItemsAdapter, which holds once setupAdapters has run
     * with an order.
     */
    public void showItemValidationStates(List<DBOrderItem> orderItems) {
        ((OrderItemsAdapter)this.mListView.getAdapter()).showItemValidationStates(orderItems);
    }

    /**
     * Uses the fragment's current order, which may be null; the overload then returns early.
     */
    private void sendUpdatedOrderToKitchenDisplayIfNeeded() {
        DBOrder order = getOrder();
        sendUpdatedOrderToKitchenDisplayIfNeeded(order);
    }

    /**
     * Pushes the order to kitchen display clients and expeditors only when live streaming is
     * enabled and an order is given. For a preparable shipping option every item is flagged
     * deleted during the notifications and unflagged afterwards, even when a notification throws
     * an Exception. The temporary order is set between the client and expeditor notifications.
     */
    public void sendUpdatedOrderToKitchenDisplayIfNeeded(DBOrder order) {
        if (!DBKitchenDisplay.isLiveStreamingEnabled()) {
            return;
        }

        if (order == null) {
            return;
        }

        boolean isOrderPreparable = order.getShippingOption().isPreparable();

        List<DBOrderItem> orderItems = order.getItems();
        if (isOrderPreparable) {
            for (DBOrderItem item : orderItems) {
                item.isDeleted = true;
            }
        }

        try {
            KitchenDisplayServer.getInstance().notifyClientsAboutUpdate(order);
            KitchenDisplayServer.setTemporaryOrder(order);
            KitchenDisplayServer.getInstance().notifyExpeditorsAboutUpdate(order);
        } catch (Exception e){
            e.printStackTrace();;
        }

        if (isOrderPreparable) {
            for (DBOrderItem item : orderItems) {
                item.isDeleted = false;
            }
        }
    }
}
