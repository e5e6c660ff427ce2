/*
 * Receipt data for one card transaction, which Gson serializes under the @SerializedName keys; the
 * transient signature and success flag are left out. The constructor records terminal and store
 * ids and takes the currency code from the current company. setCVM and setSignature keep the
 * signature-required and signature-present flags in line with the verification method.
 * prepareReceiptText builds plain text containing DISCLAIMER and signature tokens. getHtmlReceipt
 * swaps those tokens for disclaimer text and a signature line or image tag, then turns newlines
 * into <br/>. getTransactionInfo copies the fields into a TransactionInfo, and
 * getTransactionInfoForPayment rebuilds one from a stored Tsys payment.
 */
package com.velmeren.Devices;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.Tsys.TsysReceiptData;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TransactionReceiptData {
    /**
     * prepareReceiptText appends these tokens and getHtmlReceipt replaces them.
     */
    public static final String SIGNATURE_PLACEHOLDER = "SIGNATURE CAPTURED ELECTRONICALLY";
    public static final String MISSING_SIGNATURE_PLACEHOLDER = "SIGNATURE NOT CAPTURED";
    public static final String SIGNATURE_LINE_SYMBOLS = ".....";
    public static final String DISCLAIMER_PLACEHOLDER = "DISCLAIMER";

    private static final String TRANSACTION_TIMESTAMP_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss a";

    protected static final SimpleDateFormat sDisplayDateFormat =
            new SimpleDateFormat(TRANSACTION_TIMESTAMP_DATE_FORMAT, Locale.US);

    @SerializedName("AppCrypt")
    protected String mAppCryptogram;

    @SerializedName("AppCryptType")
    protected String mAppCryptogramType;

    @SerializedName("AppId")
    protected String mApplicationId;

    @SerializedName("AppLabel")
    protected String mApplicationLabel;

    @SerializedName("AuthCode")
    public String mAuthorizationCode;

    @SerializedName("BatchId")
    protected String mBatchId;

    @SerializedName("CardType")
    protected String mCardType;

    @SerializedName("CardholderName")
    protected String mCardholderName;

    @SerializedName("MaskedPan")
    protected String mMaskedCardNumber;

    @SerializedName("RemainingBalance")
    protected Double mRemainingBalance;

    @SerializedName("SurchargeAmount")
    public Double mSurchargeAmount;

    @SerializedName("Token")
    protected String mToken;

    @SerializedName("TransRef")
    public String mTransactionReference;

    @SerializedName("TransStatus")
    protected String mTransactionStatus;

    @SerializedName("Timestamp")
    protected String mTransactionTimestamp;

    @SerializedName("TransType")
    protected String mTransactionType;

    @SerializedName("TSI")
    protected String mTSI;

    @SerializedName("TVR")
    protected String mTVR;

    /**
     * These defaults match setCVM(Signature). A fresh receipt therefore prints the "not captured"
     * token until a signature is set or a CVM without a signature is chosen.
     */
    @SerializedName("SignatureRequired")
    protected Boolean mIsSignatureRequired = true;

    @SerializedName("SignaturePresent")
    protected Boolean mIsSignaturePresent = false;

    @SerializedName("CVM")
    protected ICCardVerificationMethod mCVM = ICCardVerificationMethod.Signature;

    /**
     * Despite the name, the constructor stores the company currency's currencyCode here; it stays
     * "" when none is found.
     */
    @SerializedName("CurrencySymbol")
    protected String mCurrencySymbol = "";

    @SerializedName("Disclaimer")
    private String mDisclaimer;

    @SerializedName("ApprovedAmount")
    public Double mApprovedAmount;

    @SerializedName("isOffline")
    public boolean mIsOffline;

    @SerializedName("TerminalId")
    public String mTerminalId;

    @SerializedName("StoreId")
    private String mStoreId;

    @SerializedName("ExpDate")
    protected String mExpDate;

    @SerializedName("POSEntryMode")
    public String mPOSEntryMode;

    @SerializedName("SeqNumber")
    public String mSequenceNumber;

    /**
     * Transient fields are omitted from Gson output, so neither the signature nor the success flag
     * survives JSON round trips.
     */
    private transient String mSignature;

    public transient Boolean mTransactionSuccessful;

    public enum ICTransactionType {
        Sale,
        Refund,
        Void
    }

    /**
     * Reads the current company at construction time. When there is no company or no currency,
     * mCurrencySymbol keeps its "" default.
     */
    public TransactionReceiptData(String terminalId, String storeId) {
        mTerminalId = terminalId;
        mStoreId = storeId;

        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            DBCurrency currency = company.getCurrency();
            if (currency != null) {
                mCurrencySymbol = currency.currencyCode;
            }
        }
    }

    public void setTransactionType(String transactionType) {
        mTransactionType = transactionType;
    }

    public void setTransactionType(ICTransactionType transactionType) {
        // For example Refund is stored as "REFUND".
        mTransactionType = transactionType.name().toUpperCase();
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String value) {
        mSignature = value;
        // A null or empty value counts as absent.
        mIsSignaturePresent = !TextUtils.isEmpty(value);

        // if a signature is provided but no CVM is set, fall back to the signature CVM
        if ((mCVM == ICCardVerificationMethod.None || mCVM == ICCardVerificationMethod.Unknown) &&
                mIsSignaturePresent)
        {
            setCVM(ICCardVerificationMethod.Signature);
        }
    }

    /**
     * Always returns null in this class.
     */
    public DBCustomer getCustomer() {
        return null;
    }

    public void setCVM(ICCardVerificationMethod cvmValue) {
        mCVM = cvmValue;
        // Only Signature and PinAndSignature require a signature; for example Pin sets the flag to
        // false.
        mIsSignatureRequired = mCVM == ICCardVerificationMethod.Signature || mCVM == ICCardVerificationMethod.PinAndSignature;
    }

    /**
     * Emits the card line, auth code and reference, then the disclaimer token, then one signature
     * token. Example: "411111******1111" becomes "411111xxxxxx1111", is masked to
     * "xxxxxxxxxxxx1111" and prints as "************1111".
     */
    protected String prepareReceiptText(boolean isMerchantCopy) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(mMaskedCardNumber)) {
            String pan = factaCompliantMaskedCardNumber(formattedMaskedPan(mMaskedCardNumber));
            sb.append("Card: ").append(pan.replace("x", "*")).append("\n");
        }
        if (!TextUtils.isEmpty(mAuthorizationCode)) {
            sb.append("Auth Code: ").append(mAuthorizationCode).append("\n");
        }

        sb.append(getFormattedTransactionReference(isMerchantCopy));

        // The placeholder is replaced with the disclaimer text in getHtmlReceipt
        if(mCVM.isDisclaimerRequired()) {
            sb.append(DISCLAIMER_PLACEHOLDER);
        }

        // The token follows the previous line with no separator; getHtmlReceipt supplies the line
        // breaks when it replaces the token.
        if (mIsSignatureRequired || mIsSignaturePresent) {
            sb.append(mIsSignaturePresent ? SIGNATURE_PLACEHOLDER : MISSING_SIGNATURE_PLACEHOLDER);
        }

        return sb.toString();
    }

    protected String getFormattedTransactionReference(boolean isMerchantCopy) {
        if (TextUtils.isEmpty(mTransactionReference)) {
            return "";
        }

        String reference = mTransactionReference;
        // Only the customer copy is cut to 16 characters, so a 20-character reference shows its
        // first 16 there while the merchant copy shows all 20.
        if (reference.length() > 16 && !isMerchantCopy) {
            reference = reference.substring(0, 16);
        }

        return "Ref: " + reference + "\n";
    }

    public String getPreformattedHtmlReceipt(boolean isMerchantCopy) {
        return getHtmlReceipt(isMerchantCopy);
    }

    protected String getHtmlReceipt(boolean isMerchantCopy) {
        String text = prepareReceiptText(isMerchantCopy);

        if (TextUtils.isEmpty(text)) {
            return "";
        }

        String replaceDisclaimerWith = "";
        // Checked up front; signature tokens are replaced first, and neither signature token
        // contains the disclaimer token.
        boolean isDisclaimerPresent = text.contains(DISCLAIMER_PLACEHOLDER);

        try {
            boolean isSignatureNeeded = mIsSignatureRequired || mIsSignaturePresent;
            if (isSignatureNeeded) {
                String signatureText = mIsSignaturePresent
                        ? SIGNATURE_PLACEHOLDER
                        : MISSING_SIGNATURE_PLACEHOLDER;

                String replaceSignatureWith = "";
                // On the customer copy the replacement stays "", so the signature token is simply
                // removed.
                if (isMerchantCopy) {
                    String labelText = LocalizationManager.getString(R.string.cc_payment_signature_line_default_text);
                    String line = getSignatureLineWithText(labelText);
                    // The merchant image tag uses SIGNATURE_PLACEHOLDER as its src. String.replace
                    // does not rescan inserted text, so that token remains in the HTML.
                    replaceSignatureWith = mIsSignaturePresent
                            ? String.format("<img src=\"%s\">", SIGNATURE_PLACEHOLDER) + line
                            : "\n\n" + line;
                }

                text = text.replace(signatureText, replaceSignatureWith);
            }

            if (isDisclaimerPresent) {
                // The merchant copy gets the long agreement text, while the customer copy gets the
                // short upper-cased one, for example "PIN VERIFIED" for Pin.
                replaceDisclaimerWith = mCVM == null ? "" : mCVM.getDisclaimerText(isMerchantCopy) + "\n\n";
                text = text.replace(DISCLAIMER_PLACEHOLDER, replaceDisclaimerWith);
            }
        } catch (Exception e) {
            // Any failure is only printed, and whatever replacements already happened are kept in
            // the returned HTML.
            e.printStackTrace();
        }

        // Done last, so the newlines inside the inserted disclaimer and signature line also become
        // <br/>.
        text = text.replace("\n", "<br/>");

        return "<html><body>" + text + "</body></html>";
    }

    private static String getSignatureLineWithText(String text) {
        // Layout: a leading newline, a dotted rule, the label, then a blank line.
        return "\n" +
                "................................................\n" +
                text + "\n\n";
    }

    /**
     * Empty input yields 16 x's. Otherwise dashes are dropped and '*' becomes 'x', so
     * "4111-11**-****-1111" becomes "411111xxxxxx1111" and then "xxxxxxxxxxxx1111".
     */
    public static String factaCompliantMaskedCardNumber(String original) {
        if (TextUtils.isEmpty(original)) {
            return "xxxxxxxxxxxxxxxx";
        }

        String clean = original.toLowerCase().replace("-", "").replace("*", "x");

        // show last four digits; ensure we have at least 16 symbols
        return maskedString(clean, "x", 4, 16);
    }

    /**
     * Left-pads with one symbol per missing character up to padToLength, then replaces all but the
     * last visibleLength characters. Example: ("1234", "x", 4, 16) gives twelve x's followed by
     * "1234". Values longer than padToLength keep their length, a null symbol becomes "*", and
     * visibleLength of at least the length leaves everything visible.
     */
    public static String maskedString(String value, String symbol, int visibleLength, int padToLength) {
        value = TextUtils.isEmpty(value) ? "" : value;
        symbol = symbol == null ? "*" : symbol;

        StringBuilder sb = new StringBuilder();

        if (value.length() < padToLength) {
            for (int i = 0; i < padToLength - value.length(); i++) {
                sb.insert(0, symbol);
            }
        }

        for (int i = 0; i < value.length(); i++) {
            if (i < value.length() - visibleLength) {
                sb.append(symbol);
            } else {
                sb.append(value.charAt(i));
            }
        }

        return sb.toString();
    }

    public static String formattedMaskedPan(String pan) {
        if (TextUtils.isEmpty(pan)) {
            return "";
        }

        pan = pan.replace('*', 'x').toLowerCase();
        // Only values shorter than 10 characters are padded and masked, so "1111" becomes
        // "xxxxxxxxxxxx1111"; longer PANs only get lowercase and '*' turned into 'x'.
        if (pan.length() < 10) {
            pan = TransactionReceiptData.maskedString(pan, "x", 4, 16);
        }

        return pan;
    }

    /**
     * Converts this receipt data into a TransactionInfo object
     * @return TransactionInfo object
     */
    public TransactionInfo getTransactionInfo() {
        TransactionInfo transaction = new TransactionInfo();
        // Stores this object itself, so later changes to it are visible through the returned
        // TransactionInfo.
        transaction.setReceiptData(this);
        transaction.setSignature(mSignature);

        // When the flag is unset, mIsSuccessful keeps its false default; likewise mApprovedAmount
        // stays 0 when no amount is present.
        if (mTransactionSuccessful != null) {
            transaction.mIsSuccessful = mTransactionSuccessful;
        }

        // The transaction reference doubles as the transaction id.
        transaction.mTransactionId = mTransactionReference;
        transaction.mAuthorizationCode = mAuthorizationCode;
        transaction.mMaskedPan = formattedMaskedPan(mMaskedCardNumber);
        transaction.mCardType = mCardType;
        transaction.mCardHolderName = mCardholderName;
        if (mApprovedAmount != null) {
            transaction.mApprovedAmount = mApprovedAmount;
        }
        transaction.mToken = mToken;
        transaction.mExpDate = mExpDate;
        transaction.mTransactionTimestamp = mTransactionTimestamp;
        transaction.mTerminalId = mTerminalId;

        return transaction;
    }

    /**
     * Returns null for non-credit-card payments and for unknown or unhandled providers. Only Tsys
     * is decoded, from the payment's stored externalTransactionData. The payment itself must be
     * non-null because its methods are called directly.
     */
    public static TransactionInfo getTransactionInfoForPayment(DBPayment payment) {
        PaymentMethod.Type paymentType = payment.getPaymentType();
        DBCompany.MerchantType merchantType = DBCompany.MerchantType.fromId(payment.creditCardProviderId);

        if (merchantType == DBCompany.MerchantType.Unknown ||
                paymentType != PaymentMethod.Type.CreditCard) {
            return null;
        }

        switch (merchantType) {
            case Tsys:
                TsysReceiptData tsysData = new TsysReceiptData();
                tsysData.setTsysTransactionDetails(payment.externalTransactionData);
                return tsysData.getTransactionInfo();
            default:
                return null;
        }
    }

    /**
     * Credit card verification method
     */
    public enum ICCardVerificationMethod {
        /**
         * Arguments are the display value, the merchant disclaimer and the customer disclaimer;
         * the customer text is upper-cased when read.
         */
        Unknown("Unknown", "CVM unknown", "CVM unknown"),
        None("None", "CVM not required", "CVM not required"),
        Pin("PIN", "By entering a verified PIN, \n" +
                "cardholder agrees to pay issuer \n" +
                "the above amount according to \n" +
                "the the card issuer agreement", "PIN verified"),
        Signature("Signature", "I agree to pay the above \n" +
                "total amount according to \n" +
                "the card issuer agreement", "Signature verified"),
        PinAndSignature("PIN and Signature", "By entering a verified PIN and \n" +
                "signing below, I agree to pay \n" +
                "the above amount according to \n" +
                "the card issuer agreement", "PIN and Signature verified"),
        PinBypassed("PIN Bypassed", "PIN not provided", "PIN not provided");

        private String mDisplayValue;
        private String mMerchantDisclaimerText;
        private String mCustomerDisclaimerText;

        ICCardVerificationMethod(String value, String merchantDisclaimerText, String customerDisclaimerText) {
            mDisplayValue = value;
            mMerchantDisclaimerText = merchantDisclaimerText;
            mCustomerDisclaimerText = customerDisclaimerText;
        }

        public boolean isDisclaimerRequired() {
            return this != Unknown && this != None;
        }

        public String getDisplayValue() {
            return mDisplayValue;
        }

        public String getDisclaimerText(boolean isMerchantCopy) {
            if (isMerchantCopy) {
                return mMerchantDisclaimerText;
            }

            // For example Signature gives "SIGNATURE VERIFIED".
            return mCustomerDisclaimerText.toUpperCase();
        }
    }
}
