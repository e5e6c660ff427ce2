package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;

/**
 * Turns the location's online ordering (own web shop, third-party) on or off on the server (POST
 * location/onlineOrdering {onlineOrderingEnabled, isThirdPartyOrdersEnabled}); the callback gets
 * true on success.
 */
public class UpdateOnlineOrderingTask extends AuthenticatedJsonTask {

    private final Callback<Boolean> mCallback;

    public UpdateOnlineOrderingTask(Boolean ecommerceEnabled, Boolean thirdPartyEnabled, Callback<Boolean> callback) {
        super(Method.POST, "location/onlineOrdering", new HashMap<String, Object>());
        mCallback = callback;
        getParams().put("onlineOrderingEnabled", ecommerceEnabled);
        getParams().put("isThirdPartyOrdersEnabled", thirdPartyEnabled);
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mCallback != null) {
            mCallback.onSuccess(true);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }
}
