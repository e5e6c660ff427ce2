/*
 * Turns an order's totals into list rows, showing only the last total while collapsed and all
 * totals once expanded. The list is read from the order only in notifyDataSetChanged, so the owner
 * must call it before any rows appear; until then the count is zero. getView sets the title and
 * formatted value, passes the holder to the listener, then wires controls by total type. The TOTAL
 * row toggles expansion, TAX, DISCOUNT and CDP rows get a switch, DISCOUNT rows an info tooltip,
 * and Avalara tax rows a refresh button, with user actions reported through EventListener.
 */
package com.velmeren.UI.Shared.Components.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.R;

import it.sephiroth.android.library.xtooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

public class OrderTotalsAdapter extends BaseAdapter {
    /**
     * Must match the 0 that getItemViewType returns for TOTAL items, since both the layout choice
     * and the isTotal check compare against it.
     */
    private static final int TOTAL_VIEW_TYPE = 0;
    /**
     * Starts collapsed and is flipped only by the expand button on the TOTAL row.
     */
    private boolean isTotalsExpanded = false;
    /**
     * Empty until notifyDataSetChanged takes the order's list, so getCount is 0 before the first
     * refresh.
     */
    private List<DBOrder.OrderTotal> mTotals = new ArrayList<>();
    private final DBOrder mOrder;
    private EventListener eventListener;
    /**
     * Kept so that toggling expansion can hide a tooltip that is still showing.
     */
    private Tooltip mToolTipView;

    public static class ViewHolder {
        public TextView totalNameTextView;
        public TextView totalSumTextView;
        public Button expandOrderTotalsButton;
        public SwitchCompat toggleSwitch;
        public MaterialGlyphButton infoButton;
        public MaterialGlyphButton refreshButton;
        public ProgressBar chargeButtonProgressBar;
    }
    /**
     * The adapter calls these methods without a null check, so a listener must be set before any
     * row is bound.
     */
    public interface EventListener {
        int getSwitchVisibility(DBOrder.OrderTotal orderTotal);
        void onItemClicked(View view, DBOrder.OrderTotal.Type orderTotalType);
        void onRefreshButtonClicked(DBOrder.OrderTotal.Type orderTotalType);
        void onItemBind(OrderTotalsAdapter.ViewHolder viewHolder, DBOrder.OrderTotal item);
        void onSwitchChecked(DBOrder.OrderTotal.Type orderTotalType, CompoundButton switchButton,boolean isChecked);
    }
    public OrderTotalsAdapter(DBOrder order,EventListener eventListener) {
        mOrder = order;
        setEventListener(eventListener);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rereading here means every refresh picks up the order's current totals, including the
        // refresh triggered by the expand button.
        mTotals = mOrder.getOrderTotals();
        super.notifyDataSetChanged();
    }
    @Override
    public boolean isEnabled(int position) {
        // Rows report as disabled for list selection, so taps are handled by the click listener
        // that getView sets on each row view.
        return false;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public int getItemViewType(int position) {
        // Goes through getItem, so while collapsed every position maps to the last total; that row
        // uses the TOTAL layout only if the last total has type TOTAL.
        return getItem(position).getType() == DBOrder.OrderTotal.Type.TOTAL ? 0 : 1;
    }

    @Override
    public int getCount() {
        // Example: with 4 totals the count is 1 collapsed and 4 expanded; with no totals it is 0
        // either way.
        if (!isTotalsExpanded && mTotals.size() > 0) {
            return 1;
        }
        return mTotals.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public DBOrder.OrderTotal getItem(int position) {
        // When collapsed, only the last entry (the grand total) is shown
        if (!isTotalsExpanded && mTotals.size() > 0) {
            return mTotals.get(mTotals.size() - 1);
        }

        // Returns null for positions beyond the list, which getView would then dereference.
        if (position >= mTotals.size()) {
            return null;
        }

        return mTotals.get(position);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // With two view types reported, a recycled view always comes from a row of the same type,
        // so its tagged holder fits the layout.
        if (convertView == null) {
            convertView = inflateViews(parent, position);
        }

        final OrderTotalsAdapter.ViewHolder viewHolder = (OrderTotalsAdapter.ViewHolder) convertView.getTag();
        DBCompany.currentCompany();
        final DBOrder.OrderTotal item = getItem(position);
        final DBOrder.OrderTotal.Type itemType = item.getType();
        final String itemTitle = item.getTitle();
        final String itemValue = Money.formatCurrency(item.getValue());

        viewHolder.totalNameTextView.setText(itemTitle);
        viewHolder.totalSumTextView.setText(itemValue);

        // Runs before the type-specific setup below, so on non-total rows the visibility of the
        // switch, info and refresh controls is set again afterwards.
        eventListener.onItemBind(viewHolder, item);

        boolean isTotal = getItemViewType(position) == TOTAL_VIEW_TYPE;
        boolean isTaxTotal = itemType == DBOrder.OrderTotal.Type.TAX;
        boolean isDiscountTotal = itemType == DBOrder.OrderTotal.Type.DISCOUNT;
        boolean isAvalaraTax = isTaxTotal && DBCompany.isAvalaraTaxApplicable(getOrder());
        boolean isCdpTotal = itemType == DBOrder.OrderTotal.Type.CDP;

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.onItemClicked(v,itemType);
            }
        });

        if (isTotal) {
            viewHolder.expandOrderTotalsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the flip, notifyDataSetChanged makes getCount switch between 1 and the
                    // full list size.
                    isTotalsExpanded = !isTotalsExpanded;

                    // The tooltip is hidden before the rows are rebuilt, so it does not stay on
                    // screen over a row that has changed.
                    if (mToolTipView != null && mToolTipView.isShowing()) {
                        mToolTipView.hide();
                        mToolTipView = null;
                    }
                    notifyDataSetChanged();
                }
            });
            // The glyph reflects the current state; returning here skips the switch, info and
            // refresh setup, which only non-total rows use.
            viewHolder.expandOrderTotalsButton.setText(isTotalsExpanded ? R.string.ic_expand_more : R.string.ic_expand_less);
            return convertView;
        } else {
            if (isTaxTotal) {
                // Checked means tax is applied, so the switch shows the inverse of the exempt
                // flag.
                setupToggleSwitch(!getOrder().isTaxExempt(),itemType, viewHolder.toggleSwitch);
            }

            if (isDiscountTotal) {
                // Checked means automated discounts are on, the inverse of the disable flag.
                setupToggleSwitch(!getOrder().isDisableAutomatedDiscounts(),itemType, viewHolder.toggleSwitch);
                viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mToolTipView = ICAlertDialog.showTooltip(v, "This toggle affects only automated discounts");
                    }
                });
            }

            if (isAvalaraTax) {
                viewHolder.refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventListener.onRefreshButtonClicked(itemType);
                    }
                });
            }

            if (isCdpTotal) {
                setupToggleSwitch(getOrder().cdpEnabled, itemType,viewHolder.toggleSwitch);
            }

            // The listener decides whether the switch shows, so a switch configured above may
            // still be hidden, and one on another row type may be shown.
            viewHolder.toggleSwitch.setVisibility(eventListener.getSwitchVisibility(item));
            viewHolder.infoButton.setVisibility(isDiscountTotal ? View.VISIBLE : View.GONE);
            viewHolder.refreshButton.setVisibility(isAvalaraTax ? View.VISIBLE : View.GONE);
        }

        AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
        convertView.setLayoutParams(params);

        return convertView;
    }

    private void setupToggleSwitch(boolean isChecked, DBOrder.OrderTotal.Type orderTotalType, SwitchCompat switchCompat) {
        // Removing the listener first keeps the programmatic setChecked, including on a recycled
        // row, from reporting a change through onSwitchChecked.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(isChecked);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                eventListener.onSwitchChecked(orderTotalType, compoundButton,checked);
            }
        });
    }

    private View inflateViews(final ViewGroup parent, int position) {
        int viewType = getItemViewType(position);
        // The TOTAL row uses the layout with the expand button; every other row uses the layout
        // with switch, info and refresh controls.
        int layoutId = viewType == TOTAL_VIEW_TYPE ?
                com.velmeren.R.layout.item_order_total :
                com.velmeren.R.layout.item_of_orders_total;
        // Passing the parent without attaching lets the row get layout params from the list, which
        // the list attaches itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        OrderTotalsAdapter.ViewHolder viewHolder = new OrderTotalsAdapter.ViewHolder();
        viewHolder.totalNameTextView = (TextView)view.findViewById(com.velmeren.R.id.totalNameTextView);
        viewHolder.totalSumTextView = (TextView)view.findViewById(com.velmeren.R.id.totalSumTextView);
        viewHolder.expandOrderTotalsButton = (Button)view.findViewById(com.velmeren.R.id.expandOrderTotalsButton);
        viewHolder.toggleSwitch = view.findViewById(com.velmeren.R.id.switch_control);
        viewHolder.infoButton = view.findViewById(com.velmeren.R.id.info_button);
        viewHolder.refreshButton = view.findViewById(com.velmeren.R.id.refresh_control);
        viewHolder.chargeButtonProgressBar = view.findViewById(com.velmeren.R.id.chargeButtonProgressBar);
        view.setTag(viewHolder);
        return view;
    }
}
