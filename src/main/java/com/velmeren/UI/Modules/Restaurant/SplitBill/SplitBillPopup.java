/*
 * The caller sets the order and the listener. Before a split, the list previews even totals for
 * mBillsCount bills. Splitting stores isSplit and the count on the order and saves it on hold;
 * from then on there is one row per bill, marked paid or due. Tapping an unpaid bill opens the
 * payments dialog for that bill. Each payment change rebuilds the rows and checks whether every
 * bill is now paid. invalidateView is the one place that refreshes the count, the rows and the
 * split button, and it does nothing until the view and the order exist.
 */
package com.velmeren.UI.Modules.Restaurant.SplitBill;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentsFragmentDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an on-hold order evenly into bills and takes the bills' payments one by one. Items not
 * given to one bill are shared by all (DBOrder.createBillInfo); a bill is paid once its payments
 * cover its charge total.
 */
public class SplitBillPopup extends PopupFragment {

    public interface EventListener {
        void onBillSplit();

        void onAllBillsPaid();
    }

    /**
     * Bounds for the count picker; setBillsCount clamps every change to them.
     */
    static final int MIN_BILLS = 2;
    static final int MAX_BILLS = 20;

    private DBOrder mOrder;
    private EventListener mEventListener;
    /**
     * The count shown before splitting. After a split, the order's stored count is displayed
     * instead.
     */
    private int mBillsCount = MIN_BILLS;

    private TextView mBillsCountTextView;
    private ListView mBillsListView;
    private Button mSplitButton;

    public void setOrder(DBOrder order) {
        mOrder = order;
        // A split order brings back its stored count, so the picker starts from it.
        if (order != null && order.isSplit) {
            mBillsCount = order.getCheckSplitCount();
        }
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Compares in cents, so a difference smaller than a cent does not leave a bill due. For
     * example, a paid total of 10.001 against a charge of 9.999 passes when both round to 10.00. A
     * bill with no temporary order has taken no payment and counts as unpaid.
     */
    static boolean isBillPaid(DBOrder.BillInfo billInfo) {
        return billInfo.billTempOrder != null
                && Money.roundToCents(billInfo.billTempOrder.getPaidTotal()) >= Money.roundToCents(billInfo.chargeTotal);
    }

    /**
     * Builds one BillInfo per bill in the order's stored split count, numbered from 0.
     */
    private List<DBOrder.BillInfo> getBills() {
        List<DBOrder.BillInfo> bills = new ArrayList<>();
        for (int billNumber = 0; billNumber < mOrder.getCheckSplitCount(); billNumber++) {
            bills.add(mOrder.createBillInfo(billNumber));
        }
        return bills;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_split_bill, container, false);

        mBillsCountTextView = view.findViewById(R.id.bills_count_text_view);
        mBillsListView = view.findViewById(R.id.list_view);
        mSplitButton = view.findViewById(R.id.split_button);
        Button lessButton = view.findViewById(R.id.less_button);
        Button moreButton = view.findViewById(R.id.more_button);
        Button closeButton = view.findViewById(R.id.close_button);

        lessButton.setOnClickListener(v -> setBillsCount(mBillsCount - 1));
        moreButton.setOnClickListener(v -> setBillsCount(mBillsCount + 1));
        closeButton.setOnClickListener(v -> dismiss());
        mSplitButton.setOnClickListener(v -> splitOrder());
        // A list position equals the bill number, because the split rows are built from getBills
        // in order.
        mBillsListView.setOnItemClickListener((parent, itemView, position, id) -> payBill(position));

        invalidateView();
        return view;
    }

    private void setBillsCount(int billsCount) {
        // The count is fixed once a bill has been paid.
        if (mOrder.isSplit && mOrder.getPaidTotal() > 0) {
            return;
        }
        // Clamps to MIN_BILLS..MAX_BILLS. From 2, "less" stays at 2; from 20, "more" stays at 20.
        mBillsCount = Math.max(MIN_BILLS, Math.min(MAX_BILLS, billsCount));
        // Once the order is split, a new count is stored at once. Before that, it only changes the
        // preview.
        if (mOrder.isSplit) {
            splitOrder();
        } else {
            invalidateView();
        }
    }

    private void splitOrder() {
        // The split is stored and saved on the order before the rows are rebuilt from it, and the
        // listener is told last.
        mOrder.isSplit = true;
        mOrder.setCheckSplitCount(mBillsCount);
        mOrder.saveAsOnHoldAndNotify();
        invalidateView();
        if (mEventListener != null) {
            mEventListener.onBillSplit();
        }
    }

    private void payBill(int billNumber) {
        // Preview rows are not bills yet, so taps do nothing until the split; taps on paid bills
        // are ignored too.
        if (!mOrder.isSplit) {
            return;
        }
        DBOrder.BillInfo billInfo = mOrder.createBillInfo(billNumber);
        if (isBillPaid(billInfo)) {
            return;
        }
        // Cancelling only refreshes the rows. A prepared payment and a completed order both count
        // as changes that may finish every bill.
        PaymentsFragmentDialog dialog = PaymentsFragmentDialog.create(mOrder, new PaymentsFragmentDialog.EventListener() {
            @Override
            public void onPaymentsCancelled() {
                invalidateView();
            }

            @Override
            public void onPaymentsPreparingComplete(PaymentsFragmentDialog paymentsDialog, DBPayment.ChangeInfo changeInfo) {
                onBillPaymentsChanged();
            }

            @Override
            public void onOrderComplete(DBOrder order) {
                onBillPaymentsChanged();
            }
        });
        dialog.setBillInfo(billInfo);
        dialog.show(getChildFragmentManager(), PaymentsFragmentDialog.TAG);
    }

    /**
     * Refreshes the rows first. onAllBillsPaid fires only when no bill is unpaid; the first unpaid
     * bill ends the check.
     */
    private void onBillPaymentsChanged() {
        invalidateView();
        for (DBOrder.BillInfo bill : getBills()) {
            if (!isBillPaid(bill)) {
                return;
            }
        }
        if (mEventListener != null) {
            mEventListener.onAllBillsPaid();
        }
    }

    private void invalidateView() {
        if (getView() == null || mOrder == null) {
            return;
        }
        mBillsCountTextView.setText(String.valueOf(mOrder.isSplit ? mOrder.getCheckSplitCount() : mBillsCount));
        mSplitButton.setVisibility(mOrder.isSplit ? View.GONE : View.VISIBLE);

        List<String> rows = new ArrayList<>();
        if (mOrder.isSplit) {
            for (DBOrder.BillInfo bill : getBills()) {
                // Bills are numbered from 1 on screen, so bill 0 shows as row 1.
                rows.add(LocalizationManager.getString(isBillPaid(bill) ? R.string.split_bill_row_paid : R.string.split_bill_row_due,
                        bill.billNumber + 1, Money.formatCurrency(bill.chargeTotal)));
            }
        } else {
            // getSplitTotals gives the preview totals for the chosen count. rows.size() + 1
            // numbers each row from 1 as it is added.
            for (Double total : mOrder.getSplitTotals(mBillsCount)) {
                rows.add(LocalizationManager.getString(R.string.split_bill_row_due, rows.size() + 1, Money.formatCurrency(total)));
            }
        }
        // A new adapter each time replaces all rows at once.
        mBillsListView.setAdapter(new ArrayAdapter<>(getView().getContext(), android.R.layout.simple_list_item_1, rows));
    }
}
