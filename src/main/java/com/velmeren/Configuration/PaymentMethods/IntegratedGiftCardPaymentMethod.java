/*
 * Serves as the base for integrated gift-card payment methods, fixing their type to GiftCard and
 * hiding them while the device is offline. It also reports whether processing is terminal-driven:
 * this needs a current company whose gift-card provider is terminal-based and the gift-card
 * support setting to be enabled.
 */
package com.velmeren.Configuration.PaymentMethods;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;

public class IntegratedGiftCardPaymentMethod extends PaymentMethod {
    protected IntegratedGiftCardPaymentMethod(int code,
                                              Class<? extends PaymentMethodPageFragment> paymentFragmentClass,
                                              IconType iconType, boolean supportsRefund) {
        super(code, Type.GiftCard, paymentFragmentClass, iconType, supportsRefund);
    }

    protected boolean isTerminalDriven() {
        DBCompany company = DBCompany.currentCompany();
        if(company == null) return false;

        return isTerminalBasedProvider() && isTerminalProcessingEnabled();
    }

    protected boolean isTerminalBasedProvider() {
        DBCompany company = DBCompany.currentCompany();

        return company != null && company.getGiftCardProvider().isTerminalBased();
    }

    protected boolean isTerminalProcessingEnabled() {
        // The setting defaults to false, so terminal processing is off until the setting is saved
        // as true.
        return Settings.getBool("GIFT_CARD_SUPPORT_KEY", false);
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        // Availability needs both the base rules and an online connection.
        return super.isAvailable(order) && !NetworkCommunicationSetup.isInOfflineMode();
    }
}
