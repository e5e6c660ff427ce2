package com.velmeren.Syncronization.Enablers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.NetworkingManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The rules every server call follows (WebTask's global setup): the SessionKey and CompanyId headers of the
 * current location; offline mode while the server answers as down for maintenance; no call without
 * a network, and none but device validation while the server asks for an app update
 * (APP_UPDATE_REQUESTED, lifted by a passed device validation or a new session).
 */
public class NetworkCommunicationSetup implements WebTask.GlobalSetup {

    public static final String OFFLINE_MODE_DID_CHANGE = "OFFLINE_MODE_DID_CHANGE";

    private static volatile boolean sIsInOfflineMode;
    private static volatile boolean sIsUpdateRequired;

    public static boolean isInOfflineMode() {
        return sIsInOfflineMode;
    }

    private final BroadcastReceiver mUpdateRequestedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sIsUpdateRequired = true;
        }
    };

    /** Device validation passed: lifted at once, before the sync starts its next task. */
    public static void onDeviceValidated() {
        sIsUpdateRequired = false;
    }

    /** A new session asks the server anew (device validation) whether the app must be updated. */
    private final BroadcastReceiver mSessionOpenedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sIsUpdateRequired = false;
        }
    };

    public NetworkCommunicationSetup() {
        BroadcastManager.observeBroadcast(true, "APP_UPDATE_REQUESTED", mUpdateRequestedReceiver);
        BroadcastManager.observeBroadcast(true, UserSession.SESSION_OPEN_EVENT, mSessionOpenedReceiver);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        if (companyId != 0) {
            headers.put("CompanyId", String.valueOf(companyId));
        }
        String sessionKey = UserSession.getInstance().getClearSessionKey();
        if (sessionKey != null) {
            headers.put("SessionKey", sessionKey);
        }
        return headers;
    }

    @Override
    public void onOfflineModeChanged(boolean isOffline) {
        if (sIsInOfflineMode == isOffline) {
            return;
        }
        sIsInOfflineMode = isOffline;
        BroadcastManager.sendBroadcast(new Intent(OFFLINE_MODE_DID_CHANGE));
    }

    @Override
    public Exception validateRestrictions() {
        if (!NetworkingManager.isDefaultNetworkAvailable()) {
            return new Exception(LocalizationManager.getString(R.string.network_unavailable));
        }
        if (sIsUpdateRequired) {
            return new Exception("An update of the app is required before it can work with the server.");
        }
        return null;
    }
}
