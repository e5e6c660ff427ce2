/*
 * Shows a customer's recurring-charges back-office page in a web popup sized to 90% of the
 * display. The url and title are rebuilt from the customer on every call, overriding the getters
 * that the base onCreateView reads. This means setCustomer must be called before the dialog is
 * shown.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.view.Window;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class ViewSubscriptionDialog extends InfoWebViewDialog {

    /**
     * May be null; the url and title then use an empty string in its place.
     */
    private DBCustomer customer;

    public void setCustomer(DBCustomer customer) {
        this.customer = customer;
    }

    @Override
    protected boolean setSpecificSize(Window dialogWindow) {
        return false;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.9f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.9f;
    }

    @Override
    public String getUrl() {
        // Rebuilt on every call with the current session key. For example, customer id 42 gives
        // ".../customer/RecurringCharges?custid=42&sessionId=<key>". A null customer leaves custid
        // empty.
        String formatCode = Webservice.getInstance().getBackOfficeUrl() + "customer/RecurringCharges?custid=%s&sessionId=" + Webservice.getSessionKey();
        return String.format(formatCode, customer == null ? "" : customer.id);
    }

    @Override
    public String getTitle() {
        // For example, a null customer formats the localized title with an empty name.
        return String.format(LocalizationManager.getString(R.string.subscription_for), customer == null ? "" : customer.getFullName());
    }
}
