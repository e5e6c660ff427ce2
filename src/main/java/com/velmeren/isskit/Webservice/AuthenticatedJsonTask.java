package com.velmeren.isskit.Webservice;

import com.velmeren.isskit.Synchronization.SyncTask;

import java.util.Map;

/**
 * A server call made within the user's session (the SessionKey header) that stores no entities
 * by itself; subclasses read the reply in onReceivedValidJson.
 */
public class AuthenticatedJsonTask extends SyncTask {

    public AuthenticatedJsonTask(int method, String resource, Map<String, Object> params) {
        super(method, resource, params, null);
    }
}
