/*
 * Checks an order before the refund dialog opens and shows a warning instead when there is no
 * order or it is not refundable. The booking overload hands the booking's order to the same check,
 * so both entry points share one path.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

/**
 * Opens the refund (return) dialog for an order, or for the order an appointment was paid with.
 */
public class RefundDialogHelper {
    private RefundDialogHelper() {
    }

    public static void showRefundDialogForOrder(FragmentManager fragmentManager, DBOrder order) {
        if (order == null || !order.isRefundable()) {
            ICAlertDialog.warning(R.string.register_order_not_refundable);
            return;
        }
        new RefundDialog().show(fragmentManager, order);
    }

    public static void showRefundDialogForOrder(FragmentManager fragmentManager, DBBooking booking) {
        // A null booking becomes a null order, which ends in the not-refundable warning rather
        // than an exception.
        showRefundDialogForOrder(fragmentManager, booking != null ? booking.getOrder() : null);
    }
}
