package com.velmeren.Configuration.PaymentMethods;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * A card sale on the card terminal (the default payment device). The card type says which cards
 * the tile takes: debit only, credit only, or all.
 */
public class CreditCardPaymentMethod extends PaymentMethod {

    public enum CardType {
        Debit(R.string.register_card_type_debit),
        Credit(R.string.register_card_type_credit),
        All(R.string.payment_method_credit_debit_card);

        private final int mNameResId;

        CardType(int nameResId) {
            mNameResId = nameResId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mNameResId);
        }
    }

    private final CardType mCardType;
    private final boolean mRefundable;

    public CreditCardPaymentMethod(int id, CardType cardType, boolean isRefundSupported) {
        super(id, Type.CreditCard, PinPadPaymentFragment.class, IconType.CreditCard, isRefundSupported);
        mCardType = cardType;
        mRefundable = isRefundSupported;
    }

    public CardType getCardType() {
        return mCardType;
    }

    @Override
    public String getName() {
        return mCardType.toString();
    }

    @Override
    public PaymentMethod copy() {
        return new CreditCardPaymentMethod(getId(), mCardType, mRefundable);
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        return super.isAvailable(order) && isConfigurationValid(order, DBCompany.currentCompany());
    }

    /**
     * Card processing is on and its provider works with a terminal; debit-only and credit-only
     * tiles also need their own payment settings.
     */
    protected boolean isConfigurationValid(DBOrder order, DBCompany company) {
        if (company == null || !type.isEnabled(company) || !company.isPinPadServiceSupported()) {
            return false;
        }
        return mCardType == CardType.All || getPaymentSettings() != null;
    }
}
