/*
 * Presents the refundable remainder of an order as a checkable list and collects what the user
 * picks for a refund. A full-list adapter holds the order's still-refundable items, unrefunded
 * tips, an optional fixed order-level tax row and an optional service-fee row, each with its own
 * selection state. Typing or scanning filters items into a second, search adapter that has its own
 * selection. Each toggle there is copied to the full adapter by finding the same item with
 * indexOf, and saveSearchSelect pushes remaining search picks back before results are read. The
 * select-all checkbox mirrors whichever adapter the list currently shows.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.RegisterMasterContainerFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Controls.BarcodeScanner;
import com.velmeren.UI.Shared.Controls.FranposCamera;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.UI.Shared.Controls.ScannerSearchBar;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Callers read the result through getCheckedOrderItems, getTipsForRefund, getOrderTaxesForRefund
 * and isServiceFeeSelected; the last three read the adapter currently set on the list view, so
 * they need the view to exist.
 */
public class RefundFragment extends ICFragment implements FranposCamera.CameraCallback, ScannerSearchBar.ScannerSearchBarListener {
    private DBOrder mOrder;
    private ListView mOrderItemsListView;
    private TextView mNoItemsTextView;
    /**
     * Created on the first search that finds results and reused afterwards; its item list and
     * selection are replaced on every such search.
     */
    private SearchResultAdapter mSearchResultAdapter;
    /**
     * Replaced, dropping all selections, whenever setupAdapter runs with a null mode; the
     * search-mode calls keep it.
     */
    private RefundOrderItemsAdapter mRefundAdapter;
    private ScannerSearchBar mScannerSearchBar;
    private BarcodeScanner mBarcodeScanner;
    private MaterialCheckBox mSelectAllCheckBox;
    private View mSelectAllContainer;

    public DBOrder getOrder() {
        return mOrder;
    }

    public RefundOrderItemsAdapter getRefundAdapter() {
        return mRefundAdapter;
    }

    /**
     * Rebuilding the adapter discards any earlier selection. Before onCreateView the list is null,
     * so setupAdapter does nothing here and onCreateView builds the adapter later.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        setupAdapter();
        invalidateView();
    }

    /*
     * Event Listener
     */

    @Override
    public ICFragment.EventListener getListener() {
        return super.getListener();
    }

    /*
     * Fragment lifecycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_refund_list, container, false);

        mOrderItemsListView = (ListView) rootView.findViewById(R.id.refundListView);
        mNoItemsTextView = (TextView) rootView.findViewById(R.id.noItemsTextView);
        mScannerSearchBar = (ScannerSearchBar) rootView.findViewById(R.id.scannerSearchBar);
        mSelectAllCheckBox = rootView.findViewById(R.id.select_all_check_box);
        mSelectAllContainer = rootView.findViewById(R.id.select_all_container);
        mOrderItemsListView.setOnItemClickListener(mItemsListClickListener);

        mScannerSearchBar.setScannerSearchBarListener(this);
        // Tapping the row around the checkbox toggles it, and the checkbox's change listener set
        // below then runs onSelectAllItems.
        mSelectAllContainer.setOnClickListener(v -> mSelectAllCheckBox.setChecked(!mSelectAllCheckBox.isChecked()));
        mSelectAllCheckBox.setOnCheckedChangeListener((toggleView, isChecked) -> onSelectAllItems(isChecked));

        // Runs with a null mode, so a fresh full-list adapter is built for whatever order is
        // already set.
        setupAdapter();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focuses the search bar, then refreshes the list once both the order and the view exist.
        focusOnSearch(true);
        invalidateView();
    }

    private void onSelectAllItems(boolean isChecked) {
        // SearchResultAdapter is tested first because it extends RefundOrderItemsAdapter and would
        // also pass the second test.
        Adapter adapter = mOrderItemsListView.getAdapter();
        if (adapter instanceof SearchResultAdapter) {
            SearchResultAdapter searchAdapter = (SearchResultAdapter) adapter;
            searchAdapter.setSelectAll(isChecked);
            // Mirrors the toggle onto the matching rows of the full list; setItemsSelected also
            // turns the tax and fee rows on when any item stays checked and off when none does.
            mRefundAdapter.setItemsSelected(isChecked, searchAdapter.getOrderItems());
            searchAdapter.notifyDataSetChanged();
        } else if (adapter instanceof RefundOrderItemsAdapter) {
            RefundOrderItemsAdapter orderItemsAdapter = (RefundOrderItemsAdapter) adapter;
            // On the full list this also sets every tip, the tax row and the fee row.
            orderItemsAdapter.setSelectAll(isChecked);
            orderItemsAdapter.notifyDataSetChanged();
        }
        focusOnSearch(true);
    }

    /*
     * Internal
     */

    private void saveSearchSelect() {
        if (mOrderItemsListView == null) {
            return;
        }
        Adapter adapter = mOrderItemsListView.getAdapter();
        // Only search mode needs copying; in full-list mode the selections already live in
        // mRefundAdapter.
        if (adapter instanceof SearchResultAdapter) {
            int index = 0;
            for (DBOrderItem item : mSearchResultAdapter.getOrderItems()) {
                // Checked lists hold row positions, not items, so a search position becomes a
                // full-list position by finding the same item with indexOf. Example: search row 0
                // holding the item at full-list row 4 adds 4 unless it is already there.
                if (mSearchResultAdapter.getCheckedOrderItems().contains(index)) {
                    int indexItem = mRefundAdapter.getOrderItems().indexOf(item);
                    if (indexItem != -1 && !mRefundAdapter.getCheckedOrderItems().contains(indexItem)) {
                        mRefundAdapter.getCheckedOrderItems().add(indexItem);
                    }
                }
                index++;
            }
            // Copying only adds positions; then the list goes back to the full adapter with its
            // selection kept.
            setupAdapter(false);
        }
    }

    /**
     * Merges pending search selections first, which also switches the list back to the full
     * adapter.
     */
    public List<DBOrderItem> getCheckedOrderItems() {
        saveSearchSelect();
        return getOrderItemsForRefund(false);
    }

    /**
     * Validate the product
     */
    private static boolean isProductExists(DBOrderItem orderItem) {
        // An item counts as returnable only when its product or service still matches by id and
        // SKU; rows failing this ignore taps and are skipped by select-all.
        return DBProductService.matchProductService(orderItem.productId, orderItem.sku) != null;
    }

    /**
     * Every remaining refundable item with a matching product, whether checked or not; empty
     * before the adapter exists.
     */
    public List<DBOrderItem> getAllItemsForRefund() {
        List<DBOrderItem> list = new ArrayList<>();
        if (mRefundAdapter == null) {
            return list;
        }

        for (DBOrderItem item : mRefundAdapter.getOrderItems()) {
            if (!isProductExists(item)) {
                continue;
            }
            list.add(item);
        }

        return list;
    }

    public List<DBTip> getAllTipsForRefund() {
        if (mRefundAdapter == null) {
            return new ArrayList<>();
        }

        return mRefundAdapter.getOrderTips();
    }

    /*
     * @param notChecked false - for checked items, true - for not checked
     */
    public List<DBOrderItem> getOrderItemsForRefund(boolean notChecked) {
        List<DBOrderItem> list = new ArrayList<>();

        DBOrder order = this.getOrder();
        // Asking for checked rows when none are checked returns an empty list without scanning.
        if (mRefundAdapter == null || order == null || (!notChecked && mRefundAdapter.getCheckedOrderItems().isEmpty())) {
            return list;
        }

        int index = 0;
        for (DBOrderItem item: mRefundAdapter.getOrderItems()) {
            boolean isChecked = mRefundAdapter.getCheckedOrderItems().contains(index);
            if (notChecked ^ isChecked) {
                list.add(item);
            }
            index++;
        }

        return list;
    }

    public List<DBTip> getTipsForRefund() {
        // Folds search picks into the full adapter and puts it back on the list, so the cast below
        // meets the full-list adapter.
        saveSearchSelect();

        List<DBTip> list = new ArrayList<>();

        RefundFragment.RefundOrderItemsAdapter adapter = (RefundFragment.RefundOrderItemsAdapter) mOrderItemsListView.getAdapter();
        DBOrder order = this.getOrder();
        if (adapter == null || adapter.mCheckedTips.isEmpty() || order ==  null) {
            return list;
        }

        // Tip selections are positions into getOrderTips, taken from the tag of each tip row's
        // checkbox.
        for (Integer index : adapter.mCheckedTips) {
            list.add(adapter.getOrderTips().get(index));
        }

        return list;
    }

    public boolean getOrderTaxesForRefund() {
        RefundFragment.RefundOrderItemsAdapter adapter = (RefundFragment.RefundOrderItemsAdapter) mOrderItemsListView.getAdapter();
        // In search mode this reads the search adapter's own flag rather than the full list's.
        return adapter != null && adapter.mFixedOrderTaxChecked;
    }

    public boolean isServiceFeeSelected() {
        RefundFragment.RefundOrderItemsAdapter adapter = (RefundFragment.RefundOrderItemsAdapter) mOrderItemsListView.getAdapter();
        // Like the tax check, this reads whichever adapter the list currently shows.
        return adapter != null && adapter.mServiceFeeChecked;
    }

    public void setupAdapter() {
        setupAdapter(null);
    }

    /**
     * Null builds a new full-list adapter and shows it, false shows the existing full-list
     * adapter, and true shows the search adapter.
     */
    public void setupAdapter(Boolean isSearchMode) {
        if (mOrderItemsListView == null) {
            return;
        }

        if (isSearchMode == null) {
            // invalidateSelectAllView is passed as the listener, so taps on tip, tax and fee rows
            // keep the select-all checkbox in step.
            mRefundAdapter = new RefundOrderItemsAdapter(this, getOrder(), new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_DISPLAY), this::invalidateSelectAllView);
        }

        if (Boolean.TRUE.equals(isSearchMode)) {
            mOrderItemsListView.setAdapter(mSearchResultAdapter);
        } else {
            mOrderItemsListView.setAdapter(mRefundAdapter);
            mRefundAdapter.notifyDataSetChanged();
        }

        invalidateSelectAllView();
    }

    public void invalidateSelectAllView() {
        // The listener is detached while the state is set from code, so this change doesn't run
        // onSelectAllItems and overwrite the selection; it is reattached afterwards.
        mSelectAllCheckBox.setOnCheckedChangeListener(null);
        Adapter adapter = mOrderItemsListView.getAdapter();
        boolean isAllSelected = false;
        // Also matches SearchResultAdapter, whose own isAllSelected then compares only its
        // results.
        if (adapter instanceof RefundOrderItemsAdapter){
            RefundOrderItemsAdapter itemsAdapter = (RefundOrderItemsAdapter) adapter;
            isAllSelected = itemsAdapter.isAllSelected();
        }
        mSelectAllCheckBox.setChecked(isAllSelected);
        mSelectAllCheckBox.setOnCheckedChangeListener((toggleView, isChecked) -> onSelectAllItems(isChecked));
    }

    public void invalidateView() {
        DBOrder order = this.getOrder();
        if (this.getView() == null || order == null) {
            return;
        }

        if (mOrderItemsListView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mOrderItemsListView.getAdapter()).notifyDataSetChanged();
        }
        invalidateSelectAllView();

        // The empty-state text shows when the current adapter has no rows; in the full list, tip,
        // tax and fee rows count as rows.
        mNoItemsTextView.setVisibility(mOrderItemsListView.getAdapter().getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /*
     * Event listeners
     */
    private final AdapterView.OnItemClickListener mItemsListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter is read from the clicked list so one listener serves both modes; the
            // search test comes first because SearchResultAdapter is also a
            // RefundOrderItemsAdapter.
            Adapter adapter = parent.getAdapter();
            if (adapter instanceof SearchResultAdapter) {
                SearchResultAdapter searchAdapter = (SearchResultAdapter) adapter;
                DBOrderItem orderItem = searchAdapter.getOrderItems().get(position);
                // Rows whose product no longer exists ignore taps.
                if (!RefundFragment.isProductExists(orderItem)) {
                    return;
                }

                // isChecked is the state before this tap; it decides whether both adapters add or
                // remove the row.
                boolean isChecked = searchAdapter.getCheckedOrderItems().contains(position);
                if (isChecked) {
                    searchAdapter.deselectItem(position);
                } else {
                    searchAdapter.getCheckedOrderItems().add(position);
                }

                // The same toggle is mirrored to the full list through the item's position there;
                // items not found there are left alone.
                int indexItem = mRefundAdapter.getOrderItems().indexOf(orderItem);
                if (indexItem != -1) {
                    if (isChecked) {
                        mRefundAdapter.deselectItem(indexItem);
                    } else {
                        mRefundAdapter.getCheckedOrderItems().add(indexItem);
                    }
                }

                // List.equals compares element by element in order, so this holds only when the
                // results are exactly the checked full-list items in full-list order.
                boolean isAllItem = searchAdapter.getOrderItems().equals(getOrderItemsForRefund(false));
                // With more than one result and a selection unlike the results, the search stays
                // open and redraws; otherwise the list returns to the full view and the search
                // text is cleared. Example: toggling the only result brings the full list back at
                // once.
                if (searchAdapter.getCount() != 1 && !isAllItem) {
                    searchAdapter.notifyDataSetChanged();
                    RefundFragment.this.invalidateSelectAllView();
                } else {
                    setupAdapter(false);
                    mScannerSearchBar.clear();
                }
            } else if (adapter instanceof RefundOrderItemsAdapter) {
                RefundOrderItemsAdapter refundAdapter = (RefundOrderItemsAdapter) adapter;
                DBOrderItem orderItem = refundAdapter.getOrderItems().get(position);
                if (!RefundFragment.isProductExists(orderItem)) {
                    return;
                }
                if (refundAdapter.getCheckedOrderItems().contains(position)) {
                    // Boxing the position calls remove(Object), which removes that value;
                    // remove(int) would remove by slot instead.
                    refundAdapter.getCheckedOrderItems().remove((Integer) position);
                } else {
                    refundAdapter.getCheckedOrderItems().add(position);
                }
                refundAdapter.notifyDataSetChanged();
                RefundFragment.this.invalidateSelectAllView();
            }
            focusOnSearch(true);
        }
    };

    /**************************************************************************************************************
     *
     * SearchResultAdapter
     *
     * *************************************************************************************************************
     */
    public static class SearchResultAdapter extends RefundOrderItemsAdapter {
        /**
         * Separate from the full list's checked positions and indexed into this adapter's result
         * list.
         */
        private final List<Integer> mCheckedOrderItems = new ArrayList<>();

        public SearchResultAdapter(ICFragment parent, DBOrder order, ReceiptSettings settings) {
            super(parent, order, settings, null);
        }

        @Override
        public List<Integer> getCheckedOrderItems() {
            return mCheckedOrderItems;
        }

        @Override
        protected void updateOrderItems() {
        }

        public void setOrderItems(List<DBOrderItem> orderItems) {
            this.mOrderItems = orderItems;
            // Old positions pointed into the previous results, so they are dropped.
            this.getCheckedOrderItems().clear();
        }

        @Override
        public boolean isAllSelected() {
            // Counts only item rows; rows with a missing product are never added by select-all, so
            // any such result keeps this false.
            return (getOrderItems().size() == getCheckedOrderItems().size());
        }

        @Override
        public void setSelectAll(boolean selectAll) {
            // Only rows with an existing product change: selecting adds unchecked rows,
            // deselecting removes checked ones.
            for (int i = 0; i < getOrderItems().size(); i++) {
                DBOrderItem orderItem = getOrderItems().get(i);
                if (!RefundFragment.isProductExists(orderItem)) {
                    continue;
                }
                boolean isChecked = getCheckedOrderItems().contains(i);
                if (selectAll && !isChecked) {
                    getCheckedOrderItems().add(i);
                }
                if (!selectAll && isChecked) {
                    deselectItem(i);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row here is an order item row.
            return getOrderItemView(position, convertView, parent);
        }
    }

    /**************************************************************************************************************
     *
     * RefundOrderItemsAdapter
     *
     * *************************************************************************************************************
     */
    public static class RefundOrderItemsAdapter extends RegisterMasterContainerFragment.OrderItemsAdapter {
        /**
         * Unrefunded tips from the order, rebuilt on each updateOrderItems; rows after the items
         * show them in this order.
         */
        protected List<DBTip> mOrderTips = new ArrayList<>();
        /**
         * Positions into getOrderItems of the checked item rows, stored as Integer values.
         */
        private final List<Integer> mCheckedOrderItems = new ArrayList<>();
        private final List<Integer> mCheckedTips = new ArrayList<>();
        /**
         * True when the order has a fixed order-level tax not yet refunded; it adds one row.
         */
        boolean mHasFixedOrderTax = false;
        boolean mFixedOrderTaxChecked = false;
        /**
         * Service fee from the order; a positive amount adds one row.
         */
        double mServiceFeeAmount = 0;
        boolean mServiceFeeChecked = false;
        /**
         * Set by the first tap on the fee row; until then the fee row defaults to checked whenever
         * an item is checked.
         */
        boolean mServiceFeeUserInteracted = false;
        /**
         * Called after a tip, tax or fee row toggles; null for the search adapter.
         */
        EventListener mListener;

        public RefundOrderItemsAdapter(ICFragment parent, DBOrder order, ReceiptSettings settings, EventListener listener) {
            super(parent, order, settings);
            this.mListener = listener;
        }

        public List<Integer> getCheckedOrderItems() {
            return mCheckedOrderItems;
        }

        @Override
        protected int getItemLayoutResId() {
            return R.layout.item_of_refund_order;
        }

        @Override
        protected void updateOrderItems() {
            // The base call must run first so the removal below filters the freshly built item
            // list; checked positions index that filtered list.
            super.updateOrderItems();

            Iterator<DBOrderItem> iter = mOrderItems.iterator();
            while (iter.hasNext()) {
                DBOrderItem orderItem = iter.next();

                // Only items still refundable stay in the list.
                if (orderItem.isRefundable()) {
                    continue;
                }

                iter.remove();
            }

            setupOrderTips();
            setupFixedOrderTax();
            setupServiceFee();
        }

        public void setSelectAll(boolean isChecked) {
            // Starts from nothing, so deselecting empties every list and selecting rebuilds them.
            getCheckedOrderItems().clear();
            mCheckedTips.clear();
            setSelectTax(isChecked);
            setServiceFeeChecked(isChecked);
            if (!isChecked) {
                return;
            }

            // Missing-product rows are skipped, so they stay unchecked even with select-all.
            for (int i = 0; i < getOrderItems().size(); i++) {
                DBOrderItem orderItem = getOrderItems().get(i);
                if (!RefundFragment.isProductExists(orderItem)) {
                    continue;
                }
                getCheckedOrderItems().add(i);
            }

            for (int i = 0; i < getOrderTips().size(); i++) {
                mCheckedTips.add(i);
            }
        }

        /**
         * Maps each given item to its full-list position by indexOf and adds or removes it there;
         * items absent from this list or without a product are skipped.
         */
        public void setItemsSelected(boolean isChecked, List<DBOrderItem> orderItems) {
            for (int i = 0; i < orderItems.size(); i++) {
                DBOrderItem orderItem = orderItems.get(i);
                if (!RefundFragment.isProductExists(orderItem)) {
                    continue;
                }

                int indexItem = getOrderItems().indexOf(orderItem);
                if (indexItem == -1) {
                    continue;
                }
                if (isChecked && !getCheckedOrderItems().contains(indexItem)) {
                    getCheckedOrderItems().add(indexItem);
                }
                if (!isChecked) {
                    deselectItem(indexItem);
                }
            }

            // The tax and fee rows then follow the items: on if any item remains checked, off if
            // none does. Example: deselecting the last two checked items empties the list and
            // clears both flags.
            boolean isAllDeselect = getCheckedOrderItems().isEmpty();
            setSelectTax(!isAllDeselect);
            setServiceFeeChecked(!isAllDeselect);
        }

        protected void deselectItem(int index) {
            // Removes the entry whose value equals index, found with indexOf; nothing happens if
            // that position isn't checked.
            int indexInArray = getCheckedOrderItems().indexOf(index);
            if (indexInArray != -1 && indexInArray < getCheckedOrderItems().size()) {
                getCheckedOrderItems().remove(indexInArray);
            }
        }

        private void setSelectTax(boolean isChecked) {
            // Without a tax row there is nothing to check, so the flag stays unchanged.
            if (this.mHasFixedOrderTax) {
                mFixedOrderTaxChecked = isChecked;
            }
        }

        private void setServiceFeeChecked(boolean isChecked) {
            if (hasServiceFee()) {
                mServiceFeeChecked = isChecked;
            }
        }

        public boolean isAllSelected() {
            // Each part counts as selected when its row is absent or checked. Example: 3 items
            // with one missing product; select-all checks 2, so 2 is not 3 and this returns false.
            boolean isAllOrderItemsSelected = getOrderItems().size() == getCheckedOrderItems().size();
            boolean isAllTipsSelected = getOrderTips().size() == mCheckedTips.size();
            boolean isOrderTaxSelected = (!mHasFixedOrderTax || mFixedOrderTaxChecked);
            boolean isServiceFeeSelected = (!hasServiceFee() || mServiceFeeChecked);
            return (isOrderTaxSelected && isAllOrderItemsSelected && isAllTipsSelected && isServiceFeeSelected);
        }

        private void setupOrderTips() {
            // The reused list is cleared so repeated updates don't duplicate tips.
            if (this.mOrderTips == null) {
                this.mOrderTips = new ArrayList<>();
            } else {
                this.mOrderTips.clear();
            }

            for (DBTip tip: this.getOrder().getTips()) {
                if (tip.isRefunded()) {
                    continue;
                }

                this.mOrderTips.add(tip);
            }
        }

        private void setupFixedOrderTax() {
            // A tax already refunded earlier gets no row.
            mHasFixedOrderTax = getOrder().hasFixedOrderLevelTaxes() && !getOrder().getCustomAttributes().fixedOrderTaxesRefunded;
        }

        private void setupServiceFee() {
            mServiceFeeAmount = getOrder().getServiceFee();
        }

        private boolean hasServiceFee() {
            return mServiceFeeAmount > 0;
        }

        @Override
        protected double getItemQuantity(DBOrderItem orderItem) {
            // Remaining quantity; 5 sold with 2 refunded gives 3.
            return orderItem.quantity - orderItem.getRefundedQuantity();
        }

        @Override
        protected double getItemSubtotal(DBOrderItem orderItem) {
            double returnQty = getItemQuantity(orderItem);
            // Unit price spreads the visible total plus the service discount over the original
            // quantity. Example: total 18, discount 2, quantity 4 gives 5.00; with 1 refunded, 3 ×
            // 5.00 = 15.00.
            double singleItemPrice = (orderItem.getVisibleTotal() + orderItem.getServiceDiscount()) / orderItem.quantity;

            return Money.roundToCents(returnQty * singleItemPrice);
        }

        @Override
        protected void applyFontSizeForRenderMode(View v, ViewHolder holder, ReceiptSettings.RenderMode renderMode) {
        }

        @Override
        public int getCount() {
            // Rows run items, then tips, then the fee and tax rows when present. Example: 3 items,
            // 2 tips, a fee and a tax give 7.
            int count = getOrderItems().size() + getOrderTips().size();
            if (mHasFixedOrderTax) {
                count++;
            }
            if (hasServiceFee()) {
                count++;
            }

            return count;
        }

        @Override
        public DBOrderItem getItem(int position) {
            // Positions past the items return the last order item, since tip, fee and tax rows
            // have no order item.
            return getOrderItems().get(Math.min(position, getOrderItems().size() - 1));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int orderItemsCount = getOrderItems().size();
            int tipsCount = getOrderTips().size();

            // Continuing the example, rows 0–2 are items, 3–4 tips 0–1, 5 the fee and 6 the tax;
            // without a fee the tax takes row 5.
            if (position < orderItemsCount) {
                return getOrderItemView(position, convertView, parent);
            } else if (position < orderItemsCount + tipsCount) {
                return getOrderTipView(position - orderItemsCount, convertView, parent);
            } else if (hasServiceFee() && position == orderItemsCount + tipsCount) {
                return getServiceFeeView(parent);
            } else {
                return getFixedOrderTaxView(parent);
            }
        }

        protected View getOrderItemView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView , parent);

            MaterialCheckBox checkBox = view.findViewById(R.id.check_box);
            TextView extendedDescriptionTextView = view.findViewById(R.id.extendedDescriptionTextView);

            checkBox.setChecked(getCheckedOrderItems().contains(position));
            // The checkbox only shows state; turning off its click and focus lets the tap reach
            // the list's item click listener.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setDuplicateParentStateEnabled(false);

            DBOrderItem orderItem = getOrderItems().get(position);

            // Items whose product can't be matched get the warning colour, an appended reason and
            // a disabled checkbox.
            boolean itemExists = DBProductService.matchProductService(orderItem.productId, orderItem.sku) != null;

            CharSequence extendedDescription = extendedDescriptionTextView.getText();
            int textColorRes = itemExists ? com.velmeren.isskit.R.attr.ic_theme_default_text_color : com.velmeren.isskit.R.attr.ic_theme_warning_color;

            extendedDescription = itemExists ? extendedDescription :
                    extendedDescription + ": " + LocalizationManager.getString(R.string.cant_be_returned_to_this_location);

            extendedDescriptionTextView.setTextColor(ICAppearanceManager.colorFromCurrentTheme(textColorRes));
            extendedDescriptionTextView.setText(extendedDescription);

            checkBox.setEnabled(itemExists);
            // Sets the left padding equal to the right padding.
            view.setPadding(view.getPaddingRight(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

            return view;
        }

        public List<DBTip> getOrderTips() {
            return mOrderTips;
        }

        private View getOrderTipView(int position, View convertView, ViewGroup parent) {
            // The tag set on the checkbox below holds the tip index; getAdditionalView passes that
            // checkbox as v, so row and box taps toggle the same tip.
            View.OnClickListener listener = v -> {
                Object tag = v.getTag();
                if (!(tag instanceof Integer)) {
                    return;
                }

                Integer itemIndex = (Integer) tag;
                if (mCheckedTips.contains(itemIndex)) {
                    // itemIndex is an Integer, so this removes that value, not the slot at that
                    // index.
                    mCheckedTips.remove(itemIndex);
                } else {
                    mCheckedTips.add(itemIndex);
                }

                LogManager.log("~~~ %s, %s", position, mCheckedTips);
            };

            DBTip tip = getOrderTips().get(position);
            DBEmployee employee = tip.getEmployee();
            // With no employee the title is just a question mark.
            String employeeName = employee == null ? "?" : LocalizationManager.getString(R.string.tip_paid_to) + " " + employee.fullName;

            boolean isChecked = mCheckedTips.contains(position);

            View view = getAdditionalView(parent, listener, isChecked, employeeName, tip.amount);
            AdditionalItemViewHolder holder = (AdditionalItemViewHolder) view.getTag();
            holder.checkBox.setTag(position);

            return view;
        }

        private View getAdditionalView(final ViewGroup parent, final View.OnClickListener setter, final boolean isChecked,
                                       final String title, final double value) {
            // A new view is inflated on each call; convertView is not reused for these rows.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_item_employee_tip_input, parent, false);

            AdditionalItemViewHolder holder = new AdditionalItemViewHolder();

            holder.mRootView = view.findViewById(R.id.root_container);
            holder.checkBox = view.findViewById(R.id.check_box);
            holder.mTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
            holder.mValueTextView = (TextView) view.findViewById(R.id.valueTextView);
            view.setTag(holder);

            // The row and its checkbox share this handler: apply the toggle, redraw so the box
            // shows it, then notify the listener.
            View.OnClickListener listener = v -> {
                if (setter != null) {
                    setter.onClick(holder.checkBox);
                }
                RefundOrderItemsAdapter.this.notifyDataSetChanged();

                if (mListener != null) {
                    mListener.onSelectionChanged();
                }
            };
            holder.mRootView.setOnClickListener(listener);
            holder.checkBox.setOnClickListener(listener);

            holder.checkBox.setChecked(isChecked);
            holder.mTitleTextView.setText(title);
            holder.mValueTextView.setText(Money.formatCurrency(value));

            return view;
        }

        private View getFixedOrderTaxView(final ViewGroup parent) {
            // Only flips the flag; the redraw and notification come from the wrapper in
            // getAdditionalView.
            View.OnClickListener listener = v -> mFixedOrderTaxChecked = !mFixedOrderTaxChecked;
            String title = LocalizationManager.getString(R.string.order_level_tax);
            double taxAmount = getOrder().getFixedOrderLevelTaxAmount();

            return getAdditionalView(parent, listener, mFixedOrderTaxChecked, title, taxAmount);
        }

        private View getServiceFeeView(final ViewGroup parent) {
            View.OnClickListener listener = v -> {
                mServiceFeeUserInteracted = true;
                mServiceFeeChecked = !mServiceFeeChecked;
            };
            String title = LocalizationManager.getString(R.string.receipt_cdp_credit_card_surcharge);
            View view = getAdditionalView(parent, listener, mServiceFeeChecked, title, mServiceFeeAmount);

            // Applied after the view is built, so this call's row still shows the earlier state
            // and the default appears on the next redraw.
            if (!mServiceFeeUserInteracted && !getCheckedOrderItems().isEmpty()) {
                // By default, service fee is always checked when any item is selected
                mServiceFeeChecked = true;
            }
            return view;
        }

        protected static class AdditionalItemViewHolder {
            public View mRootView;
            public MaterialCheckBox checkBox;
            public TextView mTitleTextView;
            public TextView mValueTextView;
        }

        @Override
        protected String getDisplayItemDescription(final DBOrderItem orderItem) {
            // Only a SKU line can be added, and only for non-gift-card items outside food
            // businesses when the receipt settings show the SKU.
            DBCompany company = DBCompany.currentCompany();
            boolean isGiftCard = orderItem.getGiftCard() != null;
            boolean isFoodBusiness = company != null && company.getBusinessType().isFoodBusiness();
            boolean showSkuLine = !TextUtils.isEmpty(orderItem.sku) && !isGiftCard && !isFoodBusiness;
            List<String> parts = new ArrayList<>();

            if (showSkuLine && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSku)) {
                String skuText = String.format("Sku: %s", orderItem.sku);
                parts.add(skuText);
            }

            return ListHelper.join(parts, "\n");
        }

        /**
         * Lets the adapter report tip, tax and fee toggles that don't pass through the list's item
         * click.
         */
        public interface EventListener {
            void onSelectionChanged();
        }
    }

    /*
     * ScannerSearchBar implementation
     */

    @Override
    public void onSearchQueryChanged(String searchQuery) {
        // Typing passes false for selectWithoutDialog, so a single match still opens as search
        // results.
        processScannerInput(searchQuery, false, false);
    }

    @Override
    public void reloadData() {
        // Returns to the full list with selections kept; does nothing before the view or adapter
        // exist.
        if (mOrderItemsListView == null || mRefundAdapter == null) {
            return;
        }

        setupAdapter(false);
    }

    @Override
    public void processScannerInput(String barcode, boolean photoMode, boolean selectWithoutDialog) {
        // Blank input ends search mode.
        if (barcode == null || barcode.trim().isEmpty()) {
            reloadData();
            return;
        }

        // Only the text part of the parsed pair is used; the number is ignored here.
        Pair<String, Double> parsedSearchString = ScannerSearchView.parseSearchString(barcode);
        barcode = parsedSearchString.first;

        String lowercaseSearch = barcode.toLowerCase();
        List<DBOrderItem> searchResults = new ArrayList<>();

        for (DBOrderItem orderItem: mRefundAdapter.getOrderItems()) {
            String sku = orderItem.sku != null ? orderItem.sku.toLowerCase() : null;
            String name = orderItem.name != null ? orderItem.name.toLowerCase() : null;

            // Case-insensitive: the SKU must start with the query, while the name may contain it
            // anywhere. Example: "ab" matches SKU "AB12" and name "Slab".
            if ((sku != null && sku.startsWith(lowercaseSearch)) || (name != null && name.contains(lowercaseSearch))) {
                searchResults.add(orderItem);
            }
        }

        // With selectWithoutDialog a single match is checked directly in the full list, if its
        // product exists, and the search is closed.
        if (selectWithoutDialog && searchResults.size() == 1) {
            DBOrderItem orderItem = searchResults.get(0);

            int indexItem = mRefundAdapter.getOrderItems().indexOf(orderItem);
            if (indexItem != -1 && RefundFragment.isProductExists(orderItem)
                    && !mRefundAdapter.getCheckedOrderItems().contains(indexItem)) {
                mRefundAdapter.getCheckedOrderItems().add(indexItem);
            }

            setupAdapter(false);
            mScannerSearchBar.clear();
            focusOnSearch(true);
            return;
        }

        // No match keeps the current list, shows a toast and shakes the search field.
        if (searchResults.isEmpty()) {
            ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.product_with_sku_or_name_not_found_format, barcode));

            mScannerSearchBar.getSearchTextView().startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            focusOnSearch(true);
            return;
        }

        if (mSearchResultAdapter == null) {
            mSearchResultAdapter = new SearchResultAdapter(RefundFragment.this, getOrder(), new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_DISPLAY));
        }

        mSearchResultAdapter.setOrderItems(searchResults);
        // Carries existing full-list selections into the new results by turning each checked
        // full-list position into its position among the results.
        for (int i = 0; i < mRefundAdapter.getCheckedOrderItems().size(); i++) {
            int index = mRefundAdapter.getCheckedOrderItems().get(i);
            DBOrderItem orderItem = mRefundAdapter.getOrderItems().get(index);
            index = searchResults.indexOf(orderItem);
            if (index != -1) {
                mSearchResultAdapter.getCheckedOrderItems().add(index);
            }
        }
        setupAdapter(true);
    }

    public void focusOnSearch(boolean requestFocus) {
        if (mScannerSearchBar != null && getActivity() != null) {
            mScannerSearchBar.focusOnSearch(requestFocus);
        }
    }

    @Override
    public boolean getBarcodeFromCamera() {
        final View rootView = getView();
        // False tells the caller no scan started: there is no view yet or no camera.
        if (rootView == null || !FranposCamera.isAvailable(getActivity())) {
            return false;
        }

        mBarcodeScanner = new BarcodeScanner(rootView.getContext(), this, this);
        // The scan result comes back through onActivityResult, which forwards it to this scanner.
        mBarcodeScanner.scanBarcode(getActivity());

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mBarcodeScanner != null) {
            mBarcodeScanner.handleActivityResult(requestCode, resultCode, data);
        }
    }

    // FranposCamera.CameraCallback

    @Override
    public void onPhotoTaken(Bitmap bitmap, String scannedData) {
        // Camera scans take the same search path, without auto-select.
        processScannerInput(scannedData, true, false);
    }
}
