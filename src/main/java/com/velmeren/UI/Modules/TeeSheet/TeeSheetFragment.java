package com.velmeren.UI.Modules.TeeSheet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Intents.Specific.TeeSheetOrderChangedIntentBuilder;
import com.velmeren.UI.Shared.Components.WebViewBasedModuleDetailFragment;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.BroadcastManager;

/**
 * The web tee sheet of the back office. A tee time checked out on the page comes back as a link
 * with its check-in id: the register opens and rings up that check-in ("teeSheetOrderId"). The
 * page reloads when the register changes an order holding tee times.
 */
public class TeeSheetFragment extends WebViewBasedModuleDetailFragment {

    @Override
    protected String getDefaultUrl() {
        return Webservice.getInstance().getBackOfficeUrl() + "teesheet?sessionId=" + Webservice.getSessionKey();
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Integer checkInId = getCheckInId(url);
        if (checkInId == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        // The Tee sheet's full-screen dialog closes, so the register shows.
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof FullscreenDialogModule.DialogFragment) {
                ((FullscreenDialogModule.DialogFragment) parent).close();
            }
        }
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("teeSheetOrderId", checkInId)
                .broadcast();
        return true;
    }

    /** The check-in id of a check-out link (…?checkinId=N), or null for any other URL. */
    static Integer getCheckInId(String url) {
        Uri uri = Uri.parse(url);
        String value = uri.isHierarchical() ? uri.getQueryParameter("checkinId") : null;
        if (value == null) return null;
        try {
            int id = Integer.parseInt(value);
            return id > 0 ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcasts(observe, mOrderChangedReceiver,
                TeeSheetOrderChangedIntentBuilder.TEE_SHEET_ORDER_DID_CHANGE);
    }

    private final BroadcastReceiver mOrderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadUrl(getDefaultUrl());
        }
    };
}
