/*
 * Self-ordering gift card payment page that wraps the register's gift card fragment, set up with a
 * self-ordering layout and mode. Each setter updates both this page and the inner fragment, so
 * they share the same order, amount, listener and method. onCreateView embeds the inner fragment,
 * and validation and payment are delegated to it.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.GiftCardPaymentFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.PaymentMethodPageFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SelfOrderingGiftCardPaymentFragment extends PaymentMethodPageFragment {

    /**
     * Created with this page so setters called before the view exists still reach it.
     */
    private final GiftCardPaymentFragment mGiftCardPaymentFragment = createGiftCardFragment();

    private GiftCardPaymentFragment createGiftCardFragment() {
        GiftCardPaymentFragment fragment = new GiftCardPaymentFragment();
        fragment.setLayoutResId(R.layout.fragment_so_gift_card);
        // No default background is set so the inner fragment blends into the self-ordering layout.
        fragment.setSetDefaultBackground(false);
        fragment.setSelfOrderingMode(true);

        return fragment;
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        mGiftCardPaymentFragment.setOrder(order);
    }

    @Override
    public void setRequestedPaymentAmount(double requestedPaymentAmount) {
        super.setRequestedPaymentAmount(requestedPaymentAmount);

        mGiftCardPaymentFragment.setRequestedPaymentAmount(requestedPaymentAmount);
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);

        mGiftCardPaymentFragment.setListener(listener);
    }

    @Override
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        super.setPaymentMethod(paymentMethod);

        mGiftCardPaymentFragment.setPaymentMethod(paymentMethod);
    }

    @Override
    protected boolean showPayButton() {
        // Returning false hides the base page's pay button.
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        // The inner fragment is placed into the container of the popup_container layout.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mGiftCardPaymentFragment)
                .commit();

        return view;
    }

    @Override
    public boolean validateInput() {
        return mGiftCardPaymentFragment.validate();
    }

    @Override
    public void processPayment() {
        mGiftCardPaymentFragment.processPayment();
    }
}
