/*
 * Defines the house-account payment method, which draws on the customer's deposit balance.
 * isAvailable offers it only if the base check passes and the order has a valid customer with a
 * cell phone. There must also be a current company, the device must be online, and deposit
 * redemption and house accounts must both be enabled. On success it also puts the available
 * deposit amount into the method's description.
 */
package com.velmeren.Configuration.PaymentMethods;

import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.UI.Modules.Register.Payments.Subpages.HouseAccountPaymentFragment;

public class AccountPaymentMethod extends PaymentMethod {
    public AccountPaymentMethod() {
        super(9, Type.GiftCard,
                HouseAccountPaymentFragment.class, R.string.payment_method_GiftCard_HouseAccount,
                IconType.Account, false);
    }

    /**
     * Both the payment-settings deposit flag and the company's house-account flag must be set.
     * Missing payment or deposit settings count as disabled.
     */
    protected boolean isAccountPaymentEnabled(DBCompany company) {
        DBPaymentSettings paymentSettings = getPaymentSettings();
        DBPaymentSettings.DepositSettings depositSettings = paymentSettings != null ? paymentSettings.getSettings(DBPaymentSettings.DepositSettings.class) : null;
        if(depositSettings == null || !depositSettings.isRedeemDepositEnabled) {
            return false;
        }

        return company.houseAccountEnabled;
    }

    @Override
    public boolean isServiceFeeSupported(boolean discountApplied) {
        // A service fee is never supported once a discount is applied. Otherwise the base rule is
        // asked as if there were no discount.
        return !discountApplied && super.isServiceFeeSupported(false);
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        if(!super.isAvailable(order)) return false;

        DBCustomer customer = order.getCustomer();
        DBCompany company = DBCompany.currentCompany();
        if(!DBCustomer.isValidCustomer(customer) || TextUtils.isEmpty(customer.cellPhone) || company == null
                || NetworkCommunicationSetup.isInOfflineMode() || !isAccountPaymentEnabled(company)) {
            return false;
        }

        DBOrder previousOrder = order.getReturnedOrder();
        // A return whose original order still has uncovered debt hides this method when the
        // company auto-balances pay-later transactions.
        boolean isPendingClosing = previousOrder != null && !previousOrder.isDebtCovered();
        if(isPendingClosing && company.autoBalancePayLaterTransactions) {
            return false;
        }

        double amount = getAvailableAmount(order);
        // A zero or missing deposit amount leaves the description as it was, but the method is
        // still reported as available.
        if (amount > 0.0) {
            mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(amount));
        }

        return true;
    }

    protected double getAvailableAmount(DBOrder order) {
        Double amount = order.getAvailableDepositAmount();
        return amount == null ? 0.0 : amount;
    }
}
