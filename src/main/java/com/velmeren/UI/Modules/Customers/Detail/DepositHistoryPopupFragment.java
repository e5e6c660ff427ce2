/*
 * Shows the deposit entries handed in through setDepositHistory, one row each, and passes the
 * picked entry's order id to the listener. Both setters must run before the view is created,
 * because the rows are built only in onCreateView. The popup stays open after a pick and closes
 * only through its close button.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.DepositHistoryTask;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer's deposits (house account money) from the server: order number, date and amount of
 * each; picking one opens its order.
 */
public class DepositHistoryPopupFragment extends PopupFragment {

    public interface EventListener {
        void onDepositHistoryItemSelected(Integer orderId);
    }

    private List<DepositHistoryTask.DepositHistory> mDepositHistory = new ArrayList<>();
    private EventListener mListener;

    public void setDepositHistory(List<DepositHistoryTask.DepositHistory> depositHistory) {
        // A null list is stored as empty, so the row loop and the click handler never meet null.
        mDepositHistory = depositHistory == null ? new ArrayList<>() : depositHistory;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_booking_list, container, false);
        ((TextView) view.findViewById(R.id.popup_title_text_view)).setText(R.string.customer_deposit_history);
        TextView emptyView = view.findViewById(R.id.popup_empty_text_view);
        emptyView.setText(R.string.customer_deposit_history_empty);
        ListView listView = view.findViewById(R.id.popup_list_view);
        listView.setEmptyView(emptyView);
        List<String> rows = new ArrayList<>();
        for (DepositHistoryTask.DepositHistory deposit : mDepositHistory) {
            // A missing order number or date leaves an empty column. An entry with order number
            // 1042 shows as #1042, then the date, then the amount formatted as currency.
            rows.add(String.format("%s  %s  %s", deposit.orderNumber == null ? "" : "#" + deposit.orderNumber, deposit.date == null ? "" : deposit.date,
                    Money.formatCurrency(deposit.amount)));
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, v, position, id) -> {
            Integer orderId = mDepositHistory.get(position).orderId;
            // Entries without an order id are not passed on, so tapping them does nothing.
            if (mListener != null && orderId != null) {
                mListener.onDepositHistoryItemSelected(orderId);
            }
        });
        view.findViewById(R.id.popup_close_button).setOnClickListener(v -> dismiss());
        return view;
    }
}
