package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Map;

/**
 * Downloads the locations (companies) the user may use. The callback, when given, hears the
 * task's end: onSuccess with the task, or onError.
 */
public class LocationsGetTask extends StandardGetTask {

    private final Callback<WebTask> mCallback;

    public LocationsGetTask(Map<String, Object> params) {
        this(params, null);
    }

    public LocationsGetTask(Map<String, Object> params, Callback<WebTask> callback) {
        super("v1/locations", params, DBCompany.class);
        mCallback = callback;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mCallback != null) {
            mCallback.onSuccess(this);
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
