/*
 * Shows a customer's waivers page in a web popup. When navigation inside the page carries a
 * waiverTermsId, the dialog hands the booking id and that id to a callback and closes. The url and
 * title are built from values given through the setters, so these must be set before showing,
 * since the base onCreateView reads getUrl and getTitle. The listener registered in onViewCreated
 * reacts only to UrlChanged events.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.velmeren.R;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class ViewWaiverDialog extends InfoWebViewDialog {

    public interface WaiverDialogCallback {
        void onSignWaiverOnDemand(Integer appointmentId, Integer waiverid);
    }

    private WaiverDialogCallback mCallback;
    /**
     * Formatted with %s, so a null id appears as the text "null" in the url.
     */
    private Integer customerId;
    private Integer bookingId;
    private boolean onDemand;
    private boolean isSignHistory;

    public void setCallback(WaiverDialogCallback callback) {
        mCallback = callback;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public void setBookingId(Integer bookingId) {
        this.bookingId = bookingId;
    }

    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    public void setSignHistory(boolean isSignHistory) {
        this.isSignHistory = isSignHistory;
    }

    @Override
    protected boolean setSpecificSize(Window dialogWindow) {
        // Skips the base Type-based setLayout and returns false to PopupFragment.
        return false;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.7f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.7f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeInfoWebView();
    }

    private void initializeInfoWebView() {
        InfoWebViewFragment infoWebViewFragment = getInfoWebViewFragment();
        if (infoWebViewFragment != null) {
            infoWebViewFragment.setWebViewClientListener((state, url) -> {
                if (state == InfoWebViewFragment.State.UrlChanged) {
                    onUrlChanged(url);
                }
            });
        }
    }

    @Override
    public String getUrl() {
        // For example, customer 7, booking 15, onDemand true and no history gives
        // "...customer/waivers?customerid=7&appointmentid=15&onDemand=true&platform=4&sessionId=<key>".
        String urlFormat = Webservice.getInstance().getBackOfficeUrl() + "customer/waivers?customerid=%s";
        if (bookingId != null) {
            urlFormat += "&appointmentid=" + bookingId;
        }
        if (onDemand) {
            urlFormat += "&onDemand=true";
        }
        if (isSignHistory) {
            // History mode adds two parameters, which are appended after any booking and on-demand
            // parameters.
            urlFormat += "&appliedTo=All" + "&isSignHistory=true";
        }
        urlFormat += "&platform=4" + "&sessionId=" + Webservice.getSessionKey();
        return String.format(urlFormat, customerId);
    }

    @Override
    public String getTitle() {
        String waiverTitle = LocalizationManager.getString(onDemand ? R.string.waiver_on_demand : R.string.view_waiver);
        // The history title takes precedence over the on-demand and view titles.
        if (isSignHistory) waiverTitle = LocalizationManager.getString(R.string.view_waiver_history);
        return waiverTitle;
    }

    private void onUrlChanged(String url) {
        // Without a callback, every navigation passes through and the dialog stays open.
        if (TextUtils.isEmpty(url) || mCallback == null) {
            return;
        }

        UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(url);
        String waiverTermsId = urlQuerySanitizer.getValue("waiverTermsId");

        // Navigations without this parameter are left to load normally.
        if (TextUtils.isEmpty(waiverTermsId)) {
            return;
        }

        // Integer.valueOf throws NumberFormatException when the value is not an integer; bookingId
        // may be passed on as null.
        mCallback.onSignWaiverOnDemand(bookingId, Integer.valueOf(waiverTermsId));
        dismiss();
    }

}
