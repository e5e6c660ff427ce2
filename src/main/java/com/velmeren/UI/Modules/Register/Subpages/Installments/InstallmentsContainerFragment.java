/*
 * Shows the order's split number once both the view and the order exist, and writes the entered
 * count back on Done. Cancel closes without touching the order. Done closes only when the value
 * was applied. If setOrder runs before onCreateView, the field is not filled from the order.
 */
package com.velmeren.UI.Modules.Register.Subpages.Installments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;

/**
 * Splits the order's payment into installments: the number of payments (1 = no split).
 */
public class InstallmentsContainerFragment extends RegisterSubPageFragment {

    /**
     * Called after the order's split number was written, before the page asks to close.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onInstallmentsDataDidChange();
    }

    private NumberInputFormItem mNumberOfPaymentsItem;

    public InstallmentsContainerFragment() {
        setTitleResId(com.velmeren.isskit.R.string.ic_event);
    }

    /**
     * Whatever listener is set on this page must implement this EventListener for the cast to
     * succeed.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_installments, container, false);

        mNumberOfPaymentsItem = view.findViewById(R.id.number_of_payments_item);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button doneButton = view.findViewById(R.id.done_button);

        cancelButton.setOnClickListener(v -> notifyListenerOnCloseEvent());
        // A missing order or a refused installment count keeps the page open.
        doneButton.setOnClickListener(v -> {
            if (applyToOrder()) {
                notifyListenerOnCloseEvent();
            }
        });
        return view;
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        // Before the view exists there is no field to fill; a null split number on the order is
        // shown as 1.
        if (mNumberOfPaymentsItem != null && order != null) {
            Integer splitNumber = order.getPaymentSplitNumber();
            mNumberOfPaymentsItem.setValue(splitNumber != null ? splitNumber : 1);
        }
    }

    private boolean applyToOrder() {
        DBOrder order = getOrder();
        if (order == null) {
            return false;
        }
        Number value = mNumberOfPaymentsItem.getValue();
        // An empty field counts as 1. Example: entering 3 on an order whose isInstallmentsAllowed
        // is null or false shows the warning and keeps the old split number, while 1 is always
        // accepted.
        int numberOfPayments = value != null ? value.intValue() : 1;
        if (numberOfPayments > 1 && !Boolean.TRUE.equals(order.isInstallmentsAllowed())) {
            ICAlertDialog.warning(R.string.register_installments_not_allowed);
            return false;
        }
        // The listener is notified only after the order holds the new value, so it reads the
        // updated split number.
        order.setPaymentSplitNumber(numberOfPayments);
        if (getListener() != null) {
            getListener().onInstallmentsDataDidChange();
        }
        return true;
    }
}
