/*
 * Shows the order's non-void payments in a ListView through an inner adapter that reads the order
 * whenever it is asked, so it holds no copy of the payments. Clicks, long clicks and delete taps
 * all go to one EventListener. That listener also decides, row by row, whether a payment is in
 * process, which hides its delete button. setOrder and invalidateViews notify the adapter so the
 * rows follow changes to the order, and setMaxHeight caps how tall the list measures.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The payments already added to the order, each with its amount and a delete (void) button; a
 * payment still being voided shows no button.
 */
public class OrderPaymentsListView extends ListView {

    public interface EventListener {
        void onPaymentClick(DBPayment payment, OrderPaymentsListView paymentsListView);
        void onPaymentLongClick(DBPayment payment, OrderPaymentsListView paymentsListView);
        void onPaymentDelete(DBPayment payment, OrderPaymentsListView paymentsListView);
        boolean isPaymentInProcess(DBPayment payment);
        // Whether the list shows the order's own payments (not a copy's, such as a refund's).
        boolean isOriginalMode();
    }

    private EventListener mListener;
    private DBOrder mOrder;
    /**
     * Any value not above zero means no cap; otherwise onMeasure uses it as a pixel limit.
     */
    private int mMaxHeight = -1;
    private final PaymentsAdapter mAdapter = new PaymentsAdapter();

    public OrderPaymentsListView(Context context) {
        this(context, null);
    }

    public OrderPaymentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(mAdapter);
        setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null) {
                mListener.onPaymentClick(mAdapter.getItem(position), this);
            }
        });
        setOnItemLongClickListener((parent, view, position, id) -> {
            if (mListener != null) {
                mListener.onPaymentLongClick(mAdapter.getItem(position), this);
            }
            // Returning true consumes the long press even when there is no listener, so it is not
            // also handled as a click.
            return true;
        });
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
        mAdapter.notifyDataSetChanged();
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    @Override
    public void invalidateViews() {
        // The adapter is notified first, so the redraw uses the order's current payments.
        mAdapter.notifyDataSetChanged();
        super.invalidateViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeight > 0) {
            // AT_MOST lets the list be shorter than the cap. With a 300 px cap and rows needing
            // 120 px it measures 120 px; with more rows it stops at 300 px and scrolls.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Rebuilt on every call, so getCount and getItem reflect the order as it is now. With no order
     * set, the list is empty.
     */
    private List<DBPayment> getPayments() {
        List<DBPayment> payments = new ArrayList<>();
        if (mOrder != null) {
            for (DBPayment payment : mOrder.getPayments()) {
                if (!payment.isVoid()) {
                    payments.add(payment);
                }
            }
        }
        return payments;
    }

    private class PaymentsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getPayments().size();
        }

        @Override
        public DBPayment getItem(int position) {
            return getPayments().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not follow a payment when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_payment, parent, false);
            final DBPayment payment = getItem(position);

            TextView nameTextView = view.findViewById(R.id.title_text_view);
            TextView amountTextView = view.findViewById(R.id.price_text_view);
            View deleteButton = view.findViewById(R.id.delete_button);

            nameTextView.setText(payment.getMethodName());
            amountTextView.setText(Money.formatCurrency(payment.getApprovedAmount()));

            // With no listener, every row shows its delete button.
            boolean inProcess = mListener != null && mListener.isPaymentInProcess(payment);
            deleteButton.setVisibility(inProcess ? View.INVISIBLE : View.VISIBLE);
            // The button follows the list's enabled state, so disabling the list blocks voids. Its
            // click listener is set again on each bind because a recycled row still carries the
            // previous payment's listener.
            deleteButton.setEnabled(OrderPaymentsListView.this.isEnabled());
            deleteButton.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onPaymentDelete(payment, OrderPaymentsListView.this);
                }
            });
            return view;
        }
    }
}
