/*
 * Shows an order as a cart with top-level rows, order subtotal, tax, discount and total, and
 * buttons that forward close, clear, discounts, checkout, row tap and row delete to the host
 * listener. setOrder and onCreateView both call invalidateView. It does nothing until the order
 * and the views both exist, then rewrites the totals and installs a fresh adapter. The adapter
 * filters the order down to meals and items outside any meal group. Each meal's sides are folded
 * into that meal's row, both in its total and as a text list.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class SelfOrderingShoppingCartFragment extends ICFragment implements View.OnClickListener {
    public interface EventListener extends ICFragment.EventListener {
        void onCloseShoppingCart();
        void onClearOrder();
        void onShowDiscounts();
        void onCheckOut(DBOrder order);

        void onClickOrderItem(DBOrderItem orderItem);
        void onDeleteOrderItem(DBOrderItem orderItem);
    }

    /**
     * The adapter is given this same order and reads its items on each data change.
     */
    private DBOrder mOrder;

    private RecyclerView mOrderItemsRecyclerView;

    private TextView mOrderSubtotalTextView;
    private TextView mOrderDiscountLabelTextView;
    private TextView mOrderDiscountTextView;
    private TextView mOrderTaxTextView;
    private TextView mOrderTotalTextView;

    private View mContainerView;
    private View mCloseShoppingCartButton;
    private View mClearOrderButton;
    private View mDiscountsButton;
    private View mCheckOutButton;

    public void setOrder(DBOrder order) {
        mOrder = order;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Worked case: a screen 800dp wide, or any width with compact mode on, gets the compact
        // layout. At 960dp and up without compact mode, the full layout is used.
        int layoutResID = (Settings.isSelfOrderingCartCompactModeEnabled() ||
                getResources().getConfiguration().screenWidthDp < 960) ?
                R.layout.fragment_so_shopping_cart_compact :
                R.layout.fragment_so_shopping_cart;
        View view = inflater.inflate(layoutResID, container, false);

        // On wide screens (>= 960dp) the cart panel gets a fixed width of 592dp.
        View cartPanel = view.findViewById(R.id.cart_panel);
        // Not every layout has a cart panel, hence the null check.
        if (cartPanel != null && getResources().getConfiguration().screenWidthDp >= 960) {
            ViewGroup.LayoutParams lp = cartPanel.getLayoutParams();
            // Converts 592dp to pixels, for example 1184 at density 2.0, truncated by the int
            // cast.
            int target = (int) (592 * getResources().getDisplayMetrics().density);
            lp.width = target;
            cartPanel.setLayoutParams(lp);
        }

        mOrderItemsRecyclerView = view.findViewById(R.id.order_items_recycler_view);

        mOrderSubtotalTextView = view.findViewById(R.id.order_subtotal);
        mOrderDiscountLabelTextView = view.findViewById(R.id.order_discount_label);
        mOrderDiscountTextView = view.findViewById(R.id.order_discount);
        mOrderTaxTextView = view.findViewById(R.id.order_tax);
        mOrderTotalTextView = view.findViewById(R.id.order_total);

        mContainerView = view.findViewById(R.id.container);

        mOrderItemsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        mCloseShoppingCartButton = view.findViewById(R.id.close_button);
        mClearOrderButton = view.findViewById(R.id.clear_order_button);
        mDiscountsButton = view.findViewById(R.id.add_discount_button);
        mCheckOutButton = view.findViewById(R.id.check_out_button);

        mCloseShoppingCartButton.setOnClickListener(this);
        mClearOrderButton.setOnClickListener(this);
        mDiscountsButton.setOnClickListener(this);
        mCheckOutButton.setOnClickListener(this);
        // onClick has no branch for the container, so taps there are taken without sending any
        // event.
        mContainerView.setOnClickListener(this);

        invalidateView();

        return view;
    }

    @Override
    public void onClick(View view) {
        // With no listener attached, every button does nothing.
        if (getListener() == null) {
            return;
        }

        if (view == mCloseShoppingCartButton) {
            getListener().onCloseShoppingCart();
        }
        if (view == mClearOrderButton) {
            getListener().onClearOrder();
        }
        if (view == mDiscountsButton) {
            getListener().onShowDiscounts();
        }
        if (view == mCheckOutButton) {
            getListener().onCheckOut(mOrder);
        }
    }

    public void invalidateView() {
        // A null recycler view means onCreateView has not run yet, and onCreateView calls this
        // again later.
        if (mOrder == null || mOrderItemsRecyclerView == null) {
            return;
        }

        mOrderSubtotalTextView.setText(Money.formatCurrency(mOrder.getSubTotalExclTax()));
        mOrderTaxTextView.setText(Money.formatCurrency(mOrder.getTaxAmount()));
        mOrderDiscountTextView.setText(Money.formatCurrency(mOrder.getDiscount()));
        mOrderTotalTextView.setText(Money.formatCurrency(mOrder.getCustomerTotal()));

        // Discount and its label appear only when the discount is non-zero, and the label copies
        // the value view's visibility.
        mOrderDiscountTextView.setVisibility(mOrder.getDiscount() != 0 ? View.VISIBLE : View.GONE);
        mOrderDiscountLabelTextView.setVisibility(mOrderDiscountTextView.getVisibility());
        // A new adapter each refresh rebuilds the filtered row list when it attaches.
        mOrderItemsRecyclerView.setAdapter(new OrderItemsAdapter(mOrder));
        mDiscountsButton.setVisibility(View.GONE);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * mOrderItems stays null until the data observer first fires. onAttachedToRecyclerView
     * registers the observer and then notifies, so the list is built before getItemCount and
     * onBindViewHolder read it.
     */
    private class OrderItemsAdapter extends RecyclerView.Adapter<OrderItemsAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mItemTitleTextView;
            final TextView mItemQuantityTextView;
            final TextView mItemTotalTextView;
            final NetworkImageView mItemImageView;
            final View mRemoveButton;
            final TextView mModifiersTextView;
            final TextView mMealItemsTextView;

            ViewHolder(View itemView) {
                super(itemView);
                mItemImageView = itemView.findViewById(R.id.order_item_image);
                mItemTitleTextView = itemView.findViewById(R.id.order_item_title);
                mItemQuantityTextView = itemView.findViewById(R.id.order_item_quantity);
                mItemTotalTextView = itemView.findViewById(R.id.order_item_total);
                mRemoveButton = itemView.findViewById(R.id.order_item_remove_button);
                mModifiersTextView = itemView.findViewById(R.id.order_item_modifiers);
                mMealItemsTextView = itemView.findViewById(R.id.meal_items);
            }
        }

        private final DBOrder mOrder;
        /**
         * Display-mode receipt settings are used only to format the modifier descriptions of items
         * and sides.
         */
        private final ReceiptSettings mReceiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.DISPLAY);

        private List<DBOrderItem> mOrderItems;

        /**
         * Only the whole-data-set onChanged callback rebuilds the list. Range notifications leave
         * mOrderItems as it was.
         */
        private final RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mOrderItems = ListHelper.filter(mOrder.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        // Keeps meals and items with no meal group. A side has a group number but
                        // is not a meal, so it is left out and shown under its meal instead.
                        return item.isMeal || item.mealGroupNumber == null;
                    }
                });
            }
        };

        public OrderItemsAdapter(DBOrder order) {
            mOrder = order;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            registerAdapterDataObserver(mDataObserver);
            // The observer is registered before this notify, so the notify triggers the first
            // build of the row list.
            notifyDataSetChanged();
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            unregisterAdapterDataObserver(mDataObserver);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_so_order_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final DBOrderItem item = mOrderItems.get(position);

            holder.mItemTitleTextView.setText(item.getDisplayName());

            holder.mItemImageView.setImageUrl(item.getImageUrl(), ImageLoadingManager.getImageLoader());

            holder.mItemQuantityTextView.setText(item.formatQuantity());

            // A zero total is recalculated before it is shown.
            if (item.total == 0) {
                item.recalculateTotal(true);
            }

            List<DBOrderItem> sideItems = item.isMeal ? mOrder.getMealSidesItems(item.mealGroupNumber) : new ArrayList<>();
            double total = item.getVisibleTotal();
            // A meal row's total is its own visible total plus each of its sides' totals, as in
            // invalidateTotal of the product details form.
            if (item.isMeal) {
                double sidesTotal = ListHelper.sumDouble(sideItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem item) {
                        if (item.total == 0) {
                            item.recalculateTotal(true);
                        }
                        return item.total;
                    }
                });

                total += sidesTotal;
            }

            holder.mItemTotalTextView.setText(Money.formatCurrency(total));

            String modifiersText = item.getMenuModifiersDescription(mReceiptSettings);
            holder.mModifiersTextView.setText(modifiersText);
            holder.mModifiersTextView.setVisibility(TextUtils.isEmpty(modifiersText) ? View.GONE : View.VISIBLE);

            String mealItemsText = "";
            if (item.isMeal) {
                // Each side gets its own line, built as quantity, "x" and spaces, the name,
                // optional modifiers in brackets and an optional price.
                for (DBOrderItem mealSideItem : mOrder.getMealSidesItems(item.mealGroupNumber)) {
                    if (!mealItemsText.isEmpty()) {
                        mealItemsText += "\n";
                    }

                    mealItemsText += String.format("%sx    ", mealSideItem.formatQuantity());
                    mealItemsText += mealSideItem.getDisplayName();

                    String sideModifiersText = mealSideItem.getMenuModifiersDescription(mReceiptSettings);
                    if (!TextUtils.isEmpty(sideModifiersText)) {
                        // Collapses runs of whitespace, newlines included, to single spaces so the
                        // modifiers stay on the side's line. For example "Extra\n  cheese" becomes
                        // "Extra cheese".
                        String cleanedMessage = sideModifiersText.replaceAll("\\s+", " ").trim();
                        mealItemsText += String.format(" (%s)", cleanedMessage);
                    }

                    if (mealSideItem.total == 0) {
                        mealSideItem.recalculateTotal(true);
                    }
                    // Only sides with a positive total after recalculation get a price. A side at
                    // zero shows none.
                    if (mealSideItem.total > 0) {
                        mealItemsText += String.format(" @ %s", Money.formatCurrency(mealSideItem.getVisibleTotal()));
                    }
                }
            }
            holder.mMealItemsTextView.setText(mealItemsText);
            // Rows that are not meals have empty text here, so the view is hidden.
            holder.mMealItemsTextView.setVisibility(TextUtils.isEmpty(mealItemsText) ? View.GONE : View.VISIBLE);

            // Click listeners are set on every bind and capture this row's item, so a recycled
            // holder reports the item it currently shows.
            holder.mRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getListener() != null) {
                        getListener().onDeleteOrderItem(item);
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getListener() != null) {
                        getListener().onClickOrderItem(item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mOrderItems.size();
        }
    }
}
