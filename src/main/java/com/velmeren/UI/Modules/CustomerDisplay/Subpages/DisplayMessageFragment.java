/*
 * Shows the amount being paid, a tip breakdown and a status message on the customer-facing payment
 * screen, driven by an OrderInfo. Both setOrderInfo and onViewCreated call invalidateView, which
 * does nothing until a view and an OrderInfo both exist. The screen therefore fills in whichever
 * of the two arrives last, and it refreshes on each new OrderInfo.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayMessageFragment extends ICFragment {

    private TextView mTotalTextView;
    private TextView mSubTitleTextView;
    private TextView mMessageTextView;
    private OrderInfo mOrderInfo;

    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_payment, container, false);

        mTotalTextView = view.findViewById(R.id.total_text_view);
        mSubTitleTextView = view.findViewById(R.id.subtitle_text_view);
        mMessageTextView = view.findViewById(R.id.message_text_view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    public void invalidateView() {
        // This is reached when the view is not yet inflated or no OrderInfo is set; returning here
        // is why onViewCreated repeats the call.
        if (getView() == null || mOrderInfo == null) {
            return;
        }

        double totalAmount = mOrderInfo.getBalanceDue();
        double orderTip = mOrderInfo.getOrderTipAmount();
        double paymentTip = mOrderInfo.getPaymentTipAmount();

        // The headline adds the payment tip to the balance due: a balance of 20.00 with a payment
        // tip of 3.00 shows the payment method followed by 23.00 in currency format.
        String totalString = String.format("%s: %s", mOrderInfo.getPaymentMethod(), Money.formatCurrency(totalAmount + paymentTip));
        mTotalTextView.setText(totalString);

        String subtitleString = Money.formatCurrency(totalAmount);
        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();

        // With tips disabled the subtitle is just the formatted balance; with tips enabled, a
        // positive order tip selects the three-value extra-tip string, otherwise only the payment
        // tip is appended.
        if (tipSettings.tipsEnabled) {
            if (orderTip > 0) {
                subtitleString = LocalizationManager.getString(R.string.payment_dialog_total_with_extra_tip, subtitleString, Money.formatCurrency(orderTip), Money.formatCurrency(paymentTip));
            } else {
                subtitleString = LocalizationManager.getString(R.string.payment_dialog_total_with_tip, subtitleString, Money.formatCurrency(paymentTip));
            }
        }

        mSubTitleTextView.setText(subtitleString);

        mMessageTextView.setText(mOrderInfo.getMessage());

        // The message takes the warning color only in the PAYMENT_ERROR register state and the
        // selected theme color in every other state.
        boolean isError = mOrderInfo.getRegisterState() == CustomerDisplayServer.State.PAYMENT_ERROR;
        int color = getActivity().getResources().getColor(isError ? R.color.ic_theme_default_warning_color : R.color.ic_theme_selected_color);
        mMessageTextView.setTextColor(color);
    }
}
