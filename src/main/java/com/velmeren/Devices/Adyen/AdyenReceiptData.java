/*
 * Fills the shared receipt fields from a payment's stored JSON and reads what the terminal did
 * with the card's token. Both public methods look through getAdditionalData, so keys are found
 * either in a nested additionalData object or at the top level. setTransactionDetails prefers the
 * top-level keys and falls back to the nested ones for several fields.
 */
package com.velmeren.Devices.Adyen;

import android.text.TextUtils;

import com.velmeren.Devices.TransactionReceiptData;

import org.json.JSONObject;

/**
 * Receipt data of a payment taken on an Adyen terminal, read from the stored transaction data
 * and its additional response fields.
 */
public class AdyenReceiptData extends TransactionReceiptData {

    // What the terminal did with the card's stored token.
    public enum CardOperationType {
        Unknown,
        Created,
        Updated,
        AlreadyExisting
    }

    public AdyenReceiptData() {
        super(null, null);
    }

    /**
     * When there is no nested additionalData object, the top-level object is used in its place, so
     * lookups still have an object to read.
     */
    private static JSONObject getAdditionalData(JSONObject data) {
        JSONObject additional = data.optJSONObject("additionalData");
        return additional != null ? additional : data;
    }

    public static CardOperationType fetchCardOperationType(JSONObject externalTransactionData) {
        if (externalTransactionData == null) {
            return CardOperationType.Unknown;
        }
        // optString gives an empty string for a missing key, which matches no constant, so the
        // result is Unknown; a value of "updated" matches Updated because case is ignored.
        String operation = getAdditionalData(externalTransactionData).optString("tokenization.store.operationType");
        for (CardOperationType type : CardOperationType.values()) {
            if (type.name().equalsIgnoreCase(operation)) {
                return type;
            }
        }
        return CardOperationType.Unknown;
    }

    public void setTransactionDetails(String transactionData) {
        if (TextUtils.isEmpty(transactionData)) {
            return;
        }
        // If the text is not valid JSON, the constructor throws before any field is set, and the
        // receipt keeps its earlier values.
        try {
            JSONObject data = new JSONObject(transactionData);
            JSONObject additional = getAdditionalData(data);
            mTransactionReference = data.optString("TransactionId", null);
            // The top-level key wins; for example, with no AuthorizationCode but an authCode of
            // "A1" in additionalData, the code is "A1", and with neither it is null.
            mAuthorizationCode = data.optString("AuthorizationCode", additional.optString("authCode", null));
            mMaskedCardNumber = data.optString("MaskedPan", additional.optString("cardSummary", null));
            mCardType = data.optString("CardType", additional.optString("paymentMethod", null));
            mCardholderName = additional.optString("cardHolderName", null);
            mApplicationLabel = additional.optString("applicationLabel", null);
            mApplicationId = additional.optString("aid", null);
            mTransactionTimestamp = data.optString("TransactionTimestamp", null);
            mTerminalId = data.optString("TerminalId", null);
            // The has check leaves the approved amount untouched when the key is absent, instead
            // of storing the NaN that optDouble would return.
            if (data.has("ApprovedAmount")) {
                mApprovedAmount = data.optDouble("ApprovedAmount");
            }
        } catch (Exception ignored) {
        }
    }
}
