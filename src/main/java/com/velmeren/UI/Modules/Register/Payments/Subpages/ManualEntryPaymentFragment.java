package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.view.View;

/**
 * A card typed in by hand (number, expiry, CVV) and charged through the gateway.
 */
public class ManualEntryPaymentFragment extends CreditCardPaymentFragment {

    @Override
    public void showPaymentForm() {
        super.showPaymentForm();
        if (mForm == null) {
            return;
        }
        mSwipeDataItem.setVisibility(View.GONE);
        mCreditCardPaymentNotes.setVisibility(View.VISIBLE);
    }
}
