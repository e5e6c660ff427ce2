package com.velmeren.Devices;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;

import java.util.Set;

/**
 * What a terminal needs to know about the payment it takes besides the amount: the order and its
 * reference number, the tip already chosen (in cents), the currency and the flags of the payment
 * method.
 */
public class PaymentContext {
    private String mUserTransactionRefNum;
    private DBPayment.PaymentInProgressInfo mPaymentInProgressInfo;
    private String mCurrencyCode;
    private int mTipAmount;
    private DBOrder mOrder;
    private String mOrderId;
    private String mExternalCustomerId;
    private Set<String> mCustomStringSet;
    private boolean mShouldSkipSignIn;
    private boolean mShouldEnableTips;

    public String getUserTransactionRefNum() {
        return mUserTransactionRefNum;
    }

    public void setUserTransactionRefNum(String userTransactionRefNum) {
        mUserTransactionRefNum = userTransactionRefNum;
    }

    public DBPayment.PaymentInProgressInfo getPaymentInProgressInfo() {
        return mPaymentInProgressInfo;
    }

    public void setPaymentInProgressInfo(DBPayment.PaymentInProgressInfo paymentInProgressInfo) {
        mPaymentInProgressInfo = paymentInProgressInfo;
    }

    /** No terminal here reads the flag, so it is not kept. */
    public void setShouldStoreTipsSeparately(boolean shouldStoreTipsSeparately) {
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public int getTipAmount() {
        return mTipAmount;
    }

    public void setTipAmount(int tipAmountInCents) {
        mTipAmount = tipAmountInCents;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getExternalCustomerId() {
        return mExternalCustomerId;
    }

    public void setExternalCustomerId(String externalCustomerId) {
        mExternalCustomerId = externalCustomerId;
    }

    public Set<String> getCustomStringSet() {
        return mCustomStringSet;
    }

    public void setCustomStringSet(Set<String> customStringSet) {
        mCustomStringSet = customStringSet;
    }

    public boolean shouldSkipSignIn() {
        return mShouldSkipSignIn;
    }

    public void setShouldSkipSignIn(boolean shouldSkipSignIn) {
        mShouldSkipSignIn = shouldSkipSignIn;
    }

    public boolean shouldEnableTips() {
        return mShouldEnableTips;
    }

    public void setShouldEnableTips(boolean shouldEnableTips) {
        mShouldEnableTips = shouldEnableTips;
    }

    /** No terminal here reads the flag, so it is not kept. */
    public void setShouldRequestToken(boolean shouldRequestToken) {
    }
}
