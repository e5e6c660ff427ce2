/*
 * Collects the customer's signature for an order and shows the payment method with the amount
 * charged. setOrderInfo and onViewCreated both call invalidateView, so the text appears whichever
 * of them runs last. When the SignatureView submits, the base64 signature is sent with the order
 * through CustomerDisplayClient, and then the listener's onSignatureSend is called.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Shared.Signature.SignatureView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplaySignatureFragment extends ICFragment implements SignatureView.EventListener {

    private SignatureView mSignatureView;
    private TextView mTotalTextView;

    private OrderInfo mOrderInfo;

    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_signature, container, false);

        mSignatureView = (SignatureView)view.findViewById(R.id.signature_view);
        mTotalTextView = (TextView)view.findViewById(R.id.total_text_view);

        mSignatureView.setListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) return;
        // Shows "method : amount", where the amount is the total plus the tip, added as plain
        // doubles. For example, 20.00 plus a 3.00 tip shows the formatted 23.00. With no order the
        // text is cleared.
        mTotalTextView.setText(
                mOrderInfo == null ? null
                        : String.format("%s : %s", mOrderInfo.getPaymentMethod(),
                        Money.formatCurrency(mOrderInfo.getTotal() + mOrderInfo.getPaymentTipAmount())));
    }

    // SignatureView.EventListener

    @Override
    public void onSignatureSubmitted(String base64Signature) {
        // The signature is sent first, and then the listener is notified when one is attached.
        CustomerDisplayClient.getInstance().sendSignature(mOrderInfo, base64Signature);

        if (getListener() != null) {
            getListener().onSignatureSend();
        }
    }

    @Override
    public DisplaySignatureFragment.EventListener getListener() {
        return (DisplaySignatureFragment.EventListener)super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onSignatureSend();
    }
}
