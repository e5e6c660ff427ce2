/*
 * Shared base for card payment pages: it keeps the card token used for the order, derives a token
 * from a finished payment's transaction data, builds a reference number for each payment attempt
 * and builds a styled fee reminder. finalizePayment first saves a token, if none is held yet, and
 * only then notifies the listener of the finished payment.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

public abstract class BaseCreditCardPaymentFragment extends PaymentMethodPageFragment {
    private DBCreditCardToken mCreditCardToken;
    protected DBCreditCardToken getCreditCardToken() {
        return mCreditCardToken;
    }

    /**
     * A non-null token is also applied to the order; passing null only clears the field.
     */
    protected void setCreditCardToken(DBCreditCardToken creditCardToken) {
        mCreditCardToken = creditCardToken;

        if (creditCardToken != null) {
            getOrder().applyCreditCardToken(creditCardToken);
        }
    }

    protected void finalizePayment(DBPayment payment) {
        finalizePayment(payment, null);
    }

    protected void finalizePayment(DBPayment payment, @Nullable Integer cardProviderId) {
        // The token is saved before notifying, so the listener already sees the order with the
        // token applied.
        saveCreditCardToken(payment.externalTransactionData, cardProviderId);
        notifyListenerOfFinishedPayment(payment);
    }

    /**
     * Does nothing if a token is already held or there is no current company; the provider comes
     * from the explicit id when given, otherwise from the company's default card provider.
     */
    protected void saveCreditCardToken(String externalTransactionData, @Nullable Integer cardProviderId) {
        if (getCreditCardToken() != null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return;
        }

        DBCompany.MerchantType cardProvider;

        if (cardProviderId != null) {
            cardProvider = DBCompany.MerchantType.fromId(cardProviderId);
        } else {
            cardProvider = company.getCreditCardProvider();
        }

        DBCreditCardToken token = DBCreditCardToken.extract(getOrder(), cardProvider, externalTransactionData);
        setCreditCardToken(token);
    }

    protected String getTransactionRefNumForOrder(DBOrder order) {
        PaymentMethod paymentMethod = getPaymentMethod();
        int paymentAttempt = order.getTransactionAttempt(paymentMethod);
        // For example, mobileId "abc", method id 3 and attempt 2 give "abc_3_2"; Locale.US keeps
        // the digits ASCII whatever the device locale is.
        String paymentRefNumBase = String.format(Locale.US, "%s_%d_%d", order.mobileId, paymentMethod.getId(), paymentAttempt);
        int hash = paymentRefNumBase.hashCode();

        // The reference is the decimal hashCode of that string, so it may start with a minus sign,
        // and a new attempt number yields a different base string.
        return String.valueOf(hash);
    }

    /**
     * Builds the reminder text with its pattern phrase coloured in the warning colour and the
     * token and manual-entry nouns in bold; the colour comes from the isskit R, while the strings
     * come from com.velmeren.R.
     */
    protected SpannableString getCreditCardReminder() {
        ForegroundColorSpan colorStyle = new ForegroundColorSpan(
                ContextCompat.getColor(getContext(), R.color.ic_theme_default_warning_color));

        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

        String reminderText = LocalizationManager.getString(com.velmeren.R.string.fees_reminder_for_token_payments);
        String reminderWithNoun = LocalizationManager.getString(com.velmeren.R.string.fees_reminder_pattern_for_token_payments);

        String tokenNoun = LocalizationManager.getString(com.velmeren.R.string.fees_reminder_for_token);
        String manualEntryNoun = LocalizationManager.getString(com.velmeren.R.string.fees_reminder_for_manual_entry);

        List<Pair<String, Object>> spanWithStyles = Arrays.asList(
                new Pair<>(reminderWithNoun, colorStyle),
                new Pair<>(tokenNoun, boldStyle),
                new Pair<>(manualEntryNoun, boldStyle)
        );

        return SpannableKt.getSpanWithStyles(reminderText, spanWithStyles);
    }
}
