/*
 * Sends one order's tax request and hands the answer back through a single listener. A caller
 * builds AvalaraOrderInfo with fromOrder, and the task serializes it through JsonParser as the
 * POST body. onReceivedValidJson reads the reply's data back into the same type. The listener
 * hears either success with the parsed info or failure with a message, and stop detaches it so
 * nothing is reported afterwards.
 */
package com.velmeren.Syncronization.Specific;

import com.google.gson.annotations.Expose;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Asks for the tax of each line of a shipped order (Avalara, through the server: POST
 * pos/avalara/tax with the order's ship-to address and lines, answered with the same order info,
 * each line with its tax).
 */
public class GetAvalaraTaxTask extends AuthenticatedJsonTask {

    /**
     * success is true only with a parsed response whose items list is present. On failure,
     * errorMessage may be null.
     */
    public interface GetAvalaraTaxCompletionListener {
        void onGetAvalaraTaxCompleted(boolean success, String errorMessage, AvalaraOrderInfo response);
    }

    /**
     * A line as both sent and returned. id carries the order line's mobile id, and getId and
     * getTax expose the returned values through ItemTaxProvider.
     */
    public static class AvalaraItem implements DBOrderItem.ItemTaxProvider, Serializable {
        @Expose public Long id;
        @Expose public Integer productId;
        @Expose public String sku;
        @Expose public double quantity;
        @Expose public double amount;
        /**
         * Left null in the request and filled from the reply.
         */
        @Expose public Double tax;

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Double getTax() {
            return tax;
        }
    }

    public static class AvalaraOrderInfo implements Serializable {
        @Expose public Long orderMobileId;
        @Expose public Integer customerId;
        @Expose public String address;
        @Expose public String city;
        @Expose public String state;
        @Expose public String zip;
        @Expose public String country;
        /**
         * Starts empty so fromOrder can add lines to it directly.
         */
        @Expose public ArrayList<AvalaraItem> items = new ArrayList<>();

        /** The order's ship-to address and its lines (by mobile id, with the amount after discounts). */
        public static AvalaraOrderInfo fromOrder(DBOrder order) {
            AvalaraOrderInfo info = new AvalaraOrderInfo();
            info.orderMobileId = order.mobileId;
            info.customerId = order.customerId;
            Shipping.Info shippingInfo = order.getShippingInfo();
            if (shippingInfo != null) {
                info.address = shippingInfo.address;
                info.city = shippingInfo.city;
                // The state goes by its abbreviation and the country by its name, and either stays
                // null when missing. All address fields stay null when the order has no shipping
                // info.
                info.state = shippingInfo.state != null ? shippingInfo.state.abbreviation : null;
                info.zip = shippingInfo.zip;
                info.country = shippingInfo.country != null ? shippingInfo.country.name : null;
            }
            for (DBOrderItem orderItem : order.getItems()) {
                AvalaraItem item = new AvalaraItem();
                item.id = orderItem.mobileId;
                item.productId = orderItem.productId;
                item.sku = orderItem.getMatchingSku();
                item.quantity = orderItem.quantity;
                // Uses getSubTotal rather than a unit price, so the tax is figured on the line's
                // total.
                item.amount = orderItem.getSubTotal();
                info.items.add(item);
            }
            return info;
        }
    }

    private final AvalaraOrderInfo mRequest;
    private GetAvalaraTaxCompletionListener mListener;

    public GetAvalaraTaxTask(AvalaraOrderInfo request, GetAvalaraTaxCompletionListener listener) {
        // No params are passed; the body comes from getRequestBody instead.
        super(Method.POST, "pos/avalara/tax", null);
        mRequest = request;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequest);
    }

    @Override
    public void stop() {
        // Dropping the listener first means a reply or error still arriving finds it null and
        // reports nothing.
        mListener = null;
        super.stop();
    }

    @Override
    protected void onError(Exception exception) {
        // A failed request is reported with the exception's message and no response.
        notifyCompletionListener(false, exception.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // A missing data object gives a null response.
        AvalaraOrderInfo response = data != null ? JsonParser.fromJson(data.toString(), AvalaraOrderInfo.class) : null;
        // Without a response or its items, the call fails with the reply's message, or with null
        // when the reply has none.
        if (response == null || response.items == null) {
            notifyCompletionListener(false, json.optString("message", null), null);
            return;
        }
        notifyCompletionListener(true, null, response);
    }

    /**
     * Every outcome passes through here, so a stopped task stays silent.
     */
    private void notifyCompletionListener(boolean success, String errorMessage, AvalaraOrderInfo response) {
        if (mListener != null) {
            mListener.onGetAvalaraTaxCompleted(success, errorMessage, response);
        }
    }
}
