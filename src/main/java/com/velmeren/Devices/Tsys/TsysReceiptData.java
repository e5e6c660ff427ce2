/*
 * Fills TSYS receipt fields from the JSON transaction response stored with a payment. The text is
 * parsed into a response object, and each field is read from it as a string, with the pass status
 * and the amount converted along the way. Unparsable input leaves every field as it was.
 */
package com.velmeren.Devices.Tsys;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.Devices.TransactionReceiptData;

import java.util.Map;

/**
 * Receipt data of a TSYS payment, read from the transaction response stored with the payment.
 */
public class TsysReceiptData extends TransactionReceiptData {

    public TsysReceiptData() {
        super(null, null);
    }

    // The response object itself, or the one it wraps ({"SaleResponse": {...}}); null when the
    // text is not JSON.
    public static JsonObject parseTransactionData(String transactionData) {
        // Null or empty text returns null without parsing.
        if (TextUtils.isEmpty(transactionData)) {
            return null;
        }
        try {
            // Valid JSON that is not an object also makes getAsJsonObject throw, which the catch
            // below turns into null.
            JsonObject root = JsonParser.parseString(transactionData).getAsJsonObject();
            if (root.has("status") || root.has("maskedCardNumber")) {
                return root;
            }
            // Without the marker keys, the first member whose value is an object is taken as the
            // wrapped response, so {"id":5,"Sale":{...}} gives the Sale object; with no such
            // member, the root itself is returned.
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    return entry.getValue().getAsJsonObject();
                }
            }
            return root;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getString(JsonObject data, String key) {
        JsonElement element = data.get(key);
        // A missing key and an explicit JSON null both give null.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public void setTsysTransactionDetails(String transactionData) {
        JsonObject data = parseTransactionData(transactionData);
        if (data == null) {
            return;
        }
        mTransactionReference = getString(data, "transactionID");
        mAuthorizationCode = getString(data, "authCode");
        mMaskedCardNumber = getString(data, "maskedCardNumber");
        mCardType = getString(data, "cardType");
        mCardholderName = getString(data, "customerName");
        mToken = getString(data, "token");
        mExpDate = getString(data, "expirationDate");
        mTransactionTimestamp = getString(data, "transactionTimestamp");
        mTransactionType = getString(data, "transactionType");
        mTransactionStatus = getString(data, "responseMessage");
        String status = getString(data, "status");
        // Null when the response has no status; otherwise true only for "PASS" in any letter case,
        // so "Pass" gives true and "FAIL" gives false.
        mTransactionSuccessful = status != null ? "PASS".equalsIgnoreCase(status) : null;
        String amount = getString(data, "transactionAmount");
        if (!TextUtils.isEmpty(amount)) {
            try {
                // A blank or unparsable amount leaves the approved amount unchanged.
                mApprovedAmount = Double.parseDouble(amount);
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
