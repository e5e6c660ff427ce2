package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Map;

/**
 * Asks the server about gift cards (POST pos/giftcard/balance): the balance of a card by
 * {"code"}, or the remaining amounts of cards by {"giftCards":[ids]}. Callers read the reply in
 * onReceivedValidJson.
 */
public class GiftCardOperationTask extends AuthenticatedJsonTask {

    public GiftCardOperationTask(Map<String, Object> params) {
        super(Method.POST, "pos/giftcard/balance", params);
    }
}
