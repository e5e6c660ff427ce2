/*
 * Copies the returned order's web payments that are due for voiding into a work list and cancels
 * them one at a time. The next cancel starts only after the previous one reports back. A failure
 * is toasted and skipped, so every payment gets a cancel attempt, and the step ends with onSuccess
 * once the list is empty.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * On a refund, voids the Synergy payments of the returned order, one after another.
 */
public class SynergyVoidProcessing extends PostPaymentsProcessing {

    private final DBOrder mReturnedOrder;
    private List<DBPayment> mPaymentsToVoid;

    public SynergyVoidProcessing(DBOrder returnedOrder) {
        mReturnedOrder = returnedOrder;
    }

    @Override
    public void execute() {
        // This is a copy, so removing items from the work list leaves the order's own collection
        // unchanged.
        mPaymentsToVoid = new ArrayList<>(mReturnedOrder.getWebPaymentsToVoidOnRefund());
        voidNext();
    }

    private void voidNext() {
        if (mPaymentsToVoid.isEmpty()) {
            onSuccess();
            return;
        }
        DBPayment payment = mPaymentsToVoid.remove(0);
        payment.cancel(new Callback() {
            @Override
            public void onSuccess(Object data) {
                voidNext();
            }

            @Override
            public void onError(Exception e) {
                ICAlertDialog.toastError(e != null ? e.getMessage() : null);
                voidNext();
            }
        });
    }
}
