/*
 * Hosts one payment method's page for the order's balance inside the kiosk's payment screen and
 * turns the page's callbacks into payment finished or cancelled for its own listener.
 * showPaymentPage configures the page with the order, the method, the amount still due and this
 * fragment as its listener. It then shows the page in the container once this view exists. A Pay
 * button appears only for kiosk pages that ask for it; pressing it runs the page's input check and
 * then its payment. Errors show an alert, and a retry places the same page again.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Shows one payment page of the kiosk for the order's balance and reports its outcome: a
 * finished payment, or a cancelled one. Pages of the kiosk (PaymentMethodPageFragment) get a
 * Pay button here.
 */
public abstract class BasePaymentFragment<T extends com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment>
        extends ICFragment implements com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment.EventListener {

    public interface EventListener extends ICFragment.EventListener {
        void onPaymentFinished(DBPayment payment);

        void onPaymentCancelled(DBPayment payment);
    }

    /**
     * The page in the container; it may be set before or after this view is created.
     */
    private T mPageFragment;
    /**
     * Null until onCreateView; showPageIfNeeded returns before touching it while the view is
     * missing.
     */
    private Button mPayButton;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /** The amount still to pay on the order. */
    static double getBalance(DBOrder order) {
        // Rounded to cents before clamping: charge 20.00 and paid 12.50 give 7.50, while an
        // overpaid order with charge 20.00 and paid 25.00 gives 0.
        return Math.max(0, Money.roundToCents(order.getChargeTotal() - order.getPaidTotal()));
    }

    public void showPaymentPage(DBOrder order, PaymentMethod paymentMethod, T pageFragment) {
        pageFragment.setOrder(order);
        pageFragment.setPaymentMethod(paymentMethod);
        pageFragment.setRequestedPaymentAmount(getBalance(order));
        pageFragment.setListener(this);
        mPageFragment = pageFragment;
        // Before the view exists this does nothing, and onViewCreated shows the page later.
        showPageIfNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_payment, container, false);
        mPayButton = view.findViewById(R.id.pay_button);
        mPayButton.setOnClickListener(v -> {
            // Only kiosk pages have validateInput and processPayment; for other register pages the
            // button does nothing.
            if (mPageFragment instanceof PaymentMethodPageFragment) {
                PaymentMethodPageFragment page = (PaymentMethodPageFragment) mPageFragment;
                // Input that fails its check stops here, so no payment starts.
                if (page.validateInput()) {
                    page.processPayment();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPageIfNeeded();
    }

    private void showPageIfNeeded() {
        if (getView() == null || mPageFragment == null) {
            return;
        }
        // The button shows only for a kiosk page whose showPayButton is true; every other page
        // hides it.
        boolean showPayButton = mPageFragment instanceof PaymentMethodPageFragment
                && ((PaymentMethodPageFragment) mPageFragment).showPayButton();
        mPayButton.setVisibility(showPayButton ? View.VISIBLE : View.GONE);
        // commitAllowingStateLoss lets the swap run even after the activity has saved its state,
        // instead of throwing.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.payment_page_container, mPageFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onTipsReceived(double tipAmount) {
        // A tip or charity amount arriving before any page is set is dropped.
        if (mPageFragment != null) {
            mPageFragment.setTipAmount(tipAmount);
        }
    }

    @Override
    public void onCharityReceived(double amount) {
        if (mPageFragment != null) {
            mPageFragment.setCharityAmount(amount);
        }
    }

    @Override
    public void onPaymentMethodPageCompletedPayments() {
    }

    @Override
    public void onPaymentMethodPageCancelledPayment(DBPayment payment) {
        if (getListener() != null) {
            getListener().onPaymentCancelled(payment);
        }
    }

    @Override
    public void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean confirmed) {
        if (getListener() != null) {
            getListener().onPaymentFinished(payment);
        }
    }

    @Override
    public void onPaymentMethodPagePaymentError(String message) {
        ICAlertDialog.error(message);
    }

    @Override
    public void onPaymentMethodPagePaymentRetry() {
        // Places the same page, with the settings it got in showPaymentPage, in the container
        // again.
        showPageIfNeeded();
    }
}
