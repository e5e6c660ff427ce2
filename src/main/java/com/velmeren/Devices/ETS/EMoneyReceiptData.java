/*
 * Copies the transaction details that were stored with an EMoney payment, under the
 * TransactionInfo keys, into the shared receipt fields. The receipt counts as successful exactly
 * when a transaction id is present.
 */
package com.velmeren.Devices.ETS;

import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;

import org.json.JSONObject;

/**
 * Receipt data of a payment taken on an EMoney (ETS) terminal, read from the transaction details
 * stored with the payment under the TransactionInfo keys.
 */
public class EMoneyReceiptData extends TransactionReceiptData {

    public EMoneyReceiptData() {
        super(null, null);
    }

    public void setEMoneyTransactionDetails(JSONObject details) {
        mTransactionReference = details.optString(TransactionInfo.TRANSACTION_ID_KEY, null);
        mAuthorizationCode = details.optString(TransactionInfo.AUTHORIZATION_CODE_KEY, null);
        mMaskedCardNumber = details.optString(TransactionInfo.MASKED_PAN_KEY, null);
        mCardType = details.optString(TransactionInfo.CARD_TYPE_KEY, null);
        mTransactionTimestamp = details.optString(TransactionInfo.TRANSACTION_TIMESTAMP_KEY, null);
        mTerminalId = details.optString(TransactionInfo.TERMINAL_ID_KEY, null);
        mToken = details.optString(TransactionInfo.TOKEN_KEY, null);
        mExpDate = details.optString(TransactionInfo.EXPDATE_KEY, null);
        // A missing offline flag reads as an online transaction.
        mIsOffline = details.optBoolean(TransactionInfo.IS_OFFLINE_KEY, false);
        // Only a present key sets the approved amount, so a missing one never becomes NaN.
        if (details.has(TransactionInfo.APPROVED_AMOUNT_KEY)) {
            mApprovedAmount = details.optDouble(TransactionInfo.APPROVED_AMOUNT_KEY);
        }
        // Success is inferred from the id alone, so details with a transaction id but nothing else
        // still count as successful, and details without one never do.
        mTransactionSuccessful = mTransactionReference != null;
    }
}
