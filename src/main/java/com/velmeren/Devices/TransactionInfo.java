/*
 * Holds the outcome of one card transaction: most values sit in public fields that callers fill
 * directly (for example TransactionReceiptData.getTransactionInfo), while the receipt texts,
 * signature and receipt data sit behind accessors. getCardType falls back to deriving a brand from
 * the first two digits of the masked PAN when no type was set. toHashMap flattens selected fields
 * into a string-keyed map under the KEY constants. Most null strings become empty strings there,
 * and the receipt data is turned into JSON with Gson.
 */
package com.velmeren.Devices;

import com.google.gson.Gson;
import com.velmeren.Helpers.Money;

import java.util.HashMap;

public class TransactionInfo {
    /**
     * toHashMap stores each of its entries under one of these keys.
     */
    public static final String TRANSACTION_ID_KEY         = "TransactionId";
    public static final String TRANSACTION_TIMESTAMP_KEY  = "TransactionTimestamp";
    public static final String TERMINAL_ID_KEY            = "TerminalId";
    public static final String AUTHORIZATION_CODE_KEY     = "AuthorizationCode";
    public static final String MASKED_PAN_KEY             = "MaskedPan";
    public static final String CARD_TYPE_KEY              = "CardType";
    public static final String AMOUNT_KEY                 = "Amount";
    public static final String APPROVED_AMOUNT_KEY        = "ApprovedAmount";
    public static final String CUSTOMER_RECEIPT_KEY       = "CustomerReceipt";
    public static final String MERCHANT_RECEIPT_KEY       = "MerchantReceipt";
    public static final String RECEIPT_DATA_KEY           = "ReceiptData";
    public static final String TOKEN_KEY                  = "Token";
    public static final String EXPDATE_KEY                = "ExpDate";
    public static final String CURRENCY_SYMBOL_KEY        = "CurrencySymbol";
    public static final String RAW_RESPONSE_KEY           = "RawResponse";
    public static final String IS_OFFLINE_KEY             = "Offline";

    private String mCustomerReceipt;
    private String mMerchantReceipt;
    private TransactionReceiptData mReceiptData;
    private String mSignature;

    public String mAuthorizationCode;
    public String mTransactionId;
    public String mTransactionTimestamp;
    public String mTerminalId;
    public String mCardType;
    public String mMaskedPan;
    /**
     * Held in major currency units; getApprovedAmountInCents scales it by 100, so 12.34 gives
     * about 1234.0.
     */
    public double mApprovedAmount = 0;
    public double mTipAmount = 0;
    public int mFixedFeeAmount = 0;
    public int mVariableFeeAmount = 0;
    public String mCardHolderName;
    public boolean mIsSuccessful = false;
    public String mResultMessage;
    public String mToken;
    public String mExpDate;
    public String mRawResponse;
    public boolean mIsOffline = false;
    public boolean isVoid = false;

    public String getCardType() {
        // An explicitly set card type wins; otherwise the brand is guessed from the masked PAN's
        // prefix, which yields "" when the PAN is null, too short or non-numeric.
        return mCardType == null ? getCardTypeFromNumber(mMaskedPan) : mCardType;
    }

    public String getMaskedCardNumber() {
        // Example: type "Visa" and PAN "4111xxxxxxxx1111" give "Visa:4111xxxxxxxx1111"; with both
        // fields null the result is just ":".
        return getCardType() + ":" + (mMaskedPan == null ? "" : mMaskedPan);
    }

    public String getCustomerReceipt() {
        // Returns null when no receipt was set; toHashMap substitutes "" in that case.
        if (mCustomerReceipt != null) {
            return mCustomerReceipt;
        }

        return null;
    }

    public void setCustomerReceipt(String mCustomerReceipt) {
        this.mCustomerReceipt = mCustomerReceipt;
    }

    public String getMerchantReceipt() {
        if (mMerchantReceipt != null) {
            return mMerchantReceipt;
        }

        return null;
    }

    public double getApprovedAmountInCents() {
        // The multiplication is delegated to Money.multiply, so 12.5 yields 1250.0 in cents.
        return Money.multiply(mApprovedAmount, 100.0);
    }

    public void setMerchantReceipt(String mMerchantReceipt) {
        this.mMerchantReceipt = mMerchantReceipt;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String mSignature) {
        this.mSignature = mSignature;
    }

    public TransactionReceiptData getReceiptData() {
        return mReceiptData;
    }

    public void setReceiptData(TransactionReceiptData mReceiptData) {
        this.mReceiptData = mReceiptData;
    }

    public String getReceiptDataString() {
        if (mReceiptData != null) {
            try {
                Gson gson = new Gson();
                return gson.toJson(mReceiptData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Parses the first two characters as an integer and maps that prefix to a brand. For example
     * "5412..." gives 54, which maps to MasterCard. A prefix such as "x4" throws
     * NumberFormatException and yields "".
     */
    public static String getCardTypeFromNumber(String cardNumber) {
        int range;
        if (cardNumber != null && cardNumber.length() >= 2) {
            try {
                range = Integer.parseInt(cardNumber.substring(0, 2));
            } catch (NumberFormatException e) {
                return "";
            }

            // Checked in this order: 40-49 Visa, 50-59 MasterCard, 34 or 37 Amex, 60/62/64/65
            // Discover, 35 JCB, 30/36/38/39 DinersClub, and any other prefix gives "".
            return range >= 40 && range <= 49? "Visa":(range >= 50 && range <= 59? "MasterCard":(range != 34 && range != 37? (range != 60 && range != 62 && range != 64 && range != 65? (range == 35? "JCB":(range != 30 && range != 36 && range != 38 && range != 39? "":"DinersClub")):"Discover"):"Amex"));
        } else {
            return "";
        }
    }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> transactionMap = new HashMap<>();

        // Id, timestamp and terminal id are stored as they are, so these entries can hold null
        // values.
        transactionMap.put(TRANSACTION_ID_KEY, this.mTransactionId);
        transactionMap.put(TRANSACTION_TIMESTAMP_KEY, this.mTransactionTimestamp);
        transactionMap.put(TERMINAL_ID_KEY, this.mTerminalId);
        transactionMap.put(AUTHORIZATION_CODE_KEY, this.mAuthorizationCode == null ? "" : this.mAuthorizationCode);
        transactionMap.put(MASKED_PAN_KEY, this.mMaskedPan == null ? "" : this.mMaskedPan);
        transactionMap.put(CARD_TYPE_KEY, this.getCardType());
        // The getters are called twice, and for receipt data this means serializing to JSON twice;
        // null results are replaced by "".
        transactionMap.put(CUSTOMER_RECEIPT_KEY, this.getCustomerReceipt() != null ? this.getCustomerReceipt() : "");
        transactionMap.put(MERCHANT_RECEIPT_KEY, this.getMerchantReceipt() != null ? this.getMerchantReceipt() : "");
        transactionMap.put(RECEIPT_DATA_KEY, this.getReceiptDataString() != null ? this.getReceiptDataString() : "");
        transactionMap.put(TOKEN_KEY, this.mToken == null ? "" : this.mToken);
        transactionMap.put(EXPDATE_KEY, this.mExpDate != null ? this.mExpDate : "");
        // The raw response may be null here, and the offline flag is stored as a boxed Boolean.
        transactionMap.put(RAW_RESPONSE_KEY, this.mRawResponse);
        transactionMap.put(IS_OFFLINE_KEY, this.mIsOffline);

        return transactionMap;
    }
}
