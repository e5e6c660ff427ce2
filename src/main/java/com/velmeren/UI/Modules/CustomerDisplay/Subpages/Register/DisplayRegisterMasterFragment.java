/*
 * Splits the customer display into two child panes. A DisplayRegisterFragment fills the order
 * side. The other side shows either the payment-methods message or the related-products carousel,
 * depending on the order's register state. The register fragment is created once in the
 * constructor and owns the current OrderInfo; setOrderInfo hands the order to it and then rebuilds
 * the other pane. Loyalty events raised by the register fragment are passed on to this fragment's
 * own listener.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayRegisterMasterFragment  extends ICFragment implements DisplayRegisterFragment.EventListener {

    private DisplayRegisterFragment mRegisterFragment;

    public DisplayRegisterMasterFragment() {
        super();
        // Built in the constructor rather than in onCreateView, so the same instance, and the
        // order it holds, outlives view recreation and is what getOrderInfo reads.
        mRegisterFragment = new DisplayRegisterFragment();
    }

    public void resetCustomerInfo() {
        mRegisterFragment.resetCustomerInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_customer_display_register_master, container,
                false);

        // Each new view puts the same register fragment instance back into its container; commit
        // is queued, while the listener below is set on the instance at once.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.order_info_container, mRegisterFragment)
                .commit();

        mRegisterFragment.setListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    private void invalidateView() {
        // setOrderInfo can run before this fragment is attached; it returns early here, and the
        // order, already stored in the register fragment, is drawn when onViewCreated calls this
        // again.
        if (getActivity() == null) {
            return;
        }

        OrderInfo orderInfo = getOrderInfo();
        if (orderInfo == null) {
            return;
        }

        // In the payment-methods state, every call replaces the pane with a new message fragment.
        // Otherwise an existing related-products fragment is updated in place with no transaction,
        // and a new one is made only when the pane holds nothing or the message fragment.
        if (orderInfo.getRegisterState() == CustomerDisplayServer.State.PAYMENT_METHODS) {
            DisplayPaymentMethodsMessageFragment paymentMethodsMessageFragment = new DisplayPaymentMethodsMessageFragment();
            paymentMethodsMessageFragment.setOrderInfo(orderInfo);
            showFragment(paymentMethodsMessageFragment);
        }
        else {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.related_products_container);
            if (fragment instanceof DisplayRelatedProductsFragment) {
                ((DisplayRelatedProductsFragment) fragment).setOrderInfo(orderInfo);
            } else {
                DisplayRelatedProductsFragment relatedProductsFragment = new DisplayRelatedProductsFragment();
                relatedProductsFragment.setOrderInfo(orderInfo);
                showFragment(relatedProductsFragment);
            }
        }
    }

    private void showFragment(ICFragment rightSideFragment) {
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state; a change made then can be lost if that state is restored.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.related_products_container, rightSideFragment)
                .commitAllowingStateLoss();
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        mRegisterFragment.setOrderInfo(orderInfo);
        invalidateView();
    }

    public OrderInfo getOrderInfo() {
        return mRegisterFragment.getOrderInfo();
    }

    // region - Interaction

    public interface EventListener extends ICFragment.EventListener {
        void onEnterLoyaltyNumberPressed();
        void onLoyaltyInfoRequestStarted();
        void onLoyaltyInfoRequestCompleted(CustomerInfo customerInfo);
    }

    /**
     * Each forwarding method does nothing when no listener is set, so events raised before one is
     * attached are dropped.
     */
    @Override
    public void onEnterLoyaltyNumberPressed() {
        if (getListener() != null) {
            getListener().onEnterLoyaltyNumberPressed();
        }
    }

    @Override
    public void onLoyaltyInfoRequestStarted() {
        if (getListener() != null) {
            getListener().onLoyaltyInfoRequestStarted();
        }
    }

    @Override
    public void onLoyaltyInfoRequestCompleted(CustomerInfo customerInfo) {
        if (getListener() != null) {
            getListener().onLoyaltyInfoRequestCompleted(customerInfo);
        }
    }

    /**
     * The cast assumes the listener that was set implements this EventListener; any other type
     * makes these calls throw ClassCastException.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    // endregion
}
