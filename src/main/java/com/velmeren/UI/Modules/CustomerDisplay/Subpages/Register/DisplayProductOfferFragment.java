/*
 * Lists the offered products from the order info, one title-and-price row each. A tap sends that
 * product's id to the register through CustomerDisplayClient and shows a confirmation toast. The
 * rows are built only in onCreateView, so setOrderInfo must come first, and a later call shows
 * only after the view is recreated.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.RelatedProductInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The products the register offers the shopper (register state PRODUCT_OFFER); a tap buys one,
 * which the register adds to the order.
 */
public class DisplayProductOfferFragment extends ICFragment {

    private OrderInfo mOrderInfo;

    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_product_offer, container, false);
        ListView listView = view.findViewById(R.id.list_view);

        // Without order info or offers the list is empty, so no row can be tapped and the click
        // handler never sees a null mOrderInfo.
        final List<RelatedProductInfo> products = mOrderInfo != null && mOrderInfo.hasProductOffers()
                ? mOrderInfo.getProductOfferInfo().getProducts() : new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (RelatedProductInfo product : products) {
            rows.add(String.format("%s  %s", product.getProductTitle(), product.getProductPrice()));
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // Only the order info and the product id are passed, with null for the other two
            // arguments; the toast is shown right after the call returns.
            CustomerDisplayClient.getInstance().sendItemToBuy(mOrderInfo, null, products.get(position).getProductId(), null);
            ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.customer_display_product_buy_confirmed));
        });
        return view;
    }
}
