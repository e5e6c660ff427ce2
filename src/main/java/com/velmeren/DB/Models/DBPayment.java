/*
 * A payment row stored through ActiveAndroid and attached to an order, plus the logic that turns
 * its stored data into amounts, descriptions and receipt text. Two JSON strings stand behind most
 * of the work. externalTransactionData holds provider and cash details and is mirrored by a lazily
 * parsed HashMap. customAttributes holds compact extra settings, is parsed on first use and is
 * written back only by saveWithRelations. Setters that change the map or the transaction info also
 * rewrite the JSON string, so both stay in step. Nested types supply the status and card enums,
 * the custom attribute schema and the cash change and rounding arithmetic used by
 * calculateChangeAmount.
 */
package com.velmeren.DB.Models;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Configuration.PaymentMethods.CreditCardPaymentMethod;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Devices.Adyen.AdyenReceiptData;
import com.velmeren.Devices.ETS.EMoneyReceiptData;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Devices.Tsys.TsysReceiptData;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.CancelWebPaymentTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows live in the DBPayment table keyed by the _id column; the id, mobileId and getOrder used
 * below come from OrderChildObject, and several private fields are caches that are not columns and
 * are rebuilt on demand.
 */
@Table(id = "_id", name = "DBPayment")
public class DBPayment extends OrderChildObject {
    public static final double MAX_PRICE = 999999.0;

    /**
     * Key names looked up inside the externalTransactionData JSON; the ones placed in fieldsNeeded
     * by getPaymentDetails decide which provider values appear as detail lines.
     */
    public static final String AUTHORIZATION_CODE = "AuthorizationCode";
    public static final String APPROVED = "Approved";
    public static final String POINTS_NEEDED = "PointsNeeded";
    public static final String TOTAL_VISITS = "TotalVisits";
    public static final String SALE_AMOUNT = "SaleAmount";
    public static final String VOIDED_AMOUNT = "VoidedAmount";
    public static final String REWARD_TOTAL_POINTS = "TotalPoints";
    public static final String REWARD_CASH_BALANCE = "RewardCashBalance";
    public static final String WORLD_GIFT_BALANCE_AMOUNT = "GiftCardBalanceAmount";
    public static final String WORLD_GIFT_REMAINING_BALANCE = "RemainingBalance";
    public static final String COUPON = "Coupon";
    public static final String COUPON_AMT = "CouponAmt";
    public static final String NEXT_REWARD = "NextReward";
    public static final String REWARD_POINTS_EARNED = "PointsEarned";
    public static final String PROMO_REWARD_BALANCE = "PromoRewardBalance";
    public static final String COUPON_USED = "CouponUsed";
    public static final String TOTAL_SAVED = "TotalSaved";
    public static final String CUSTOM_RECEIPT_MESSAGES = "CustomReceiptMessages";
    public static final String DESCRIPTION = "Description";
    public static final String CHECK = "Check";
    public static final String CLERK = "Clerk";

    /**
     * Lowercase keys written by other payment flows; extractFieldsDescrFromJson masks any value
     * found under CODE as a card number before showing it.
     */
    public static final String REMAINING_BALANCE = "remainingBalance";
    public static final String CODE = "code";
    public static final String VOIDED_POINTS = "VoidedPoints";
    public static final String RECEIPT_DATA = "ReceiptData";

    public static final String EX_DATA_KEY_WEB_PAYMENT_TYPE = "webPaymentType";

    /**
     * Amount paid beyond paymentAmount; it is added in for the tendered total, the cash refund
     * line and the card refund amount, and setPaymentTransactionInfo adds any receipt surcharge to
     * it.
     */
    @Column
    public double overPaymentAmount;

    /**
     * getSignedPaymentAmount uses only the magnitude of this value, so the sign shown depends on
     * paymentStatusId and not on how the amount was stored.
     */
    @Column
    public double paymentAmount;

    /**
     * Read through getTipAmount, which returns the cached transaction info tip instead whenever
     * that info is present.
     */
    @Column
    public double tipAmount;

    /**
     * Copied from TransactionInfo.getMaskedCardNumber; for CreditLoan payments it is printed as
     * the account number.
     */
    @Column
    public String maskedCardNumber;

    /**
     * Taken from TransactionInfo.mIsOffline by setPaymentTransactionInfo.
     */
    @Column
    public boolean isOffline;

    // Number of the split bill for which the payment was made
    @Column
    public Integer splitBillNumber;

    /**
     * setPaymentMethod overwrites this with the method name; getDetailedDescription falls back to
     * getMethodName when it is empty.
     */
    @Column
    public String paymentDescription;

    /**
     * A PaymentMethod.Type id; it picks which detail blocks getPaymentDetails appends and gates
     * the cash change logic.
     */
    @Column
    public Integer paymentMethodId;

    /**
     * Used both as an index into DBCompany.MerchantType.values() and through MerchantType.fromId;
     * isLevelUp compares it with 30.
     */
    @Column
    public Integer creditCardProviderId;

    /**
     * When set, getPaymentMethod resolves the method through the order instead of by type, and
     * getMethodName can fall back to the DBCustomPaymentMethod row with this id.
     */
    @Column
    public Integer customPaymentMethodId;

    /**
     * Stored as the transaction id of rebuilt TransactionInfo, and printed as the Transaction ID
     * line for CreditLoan payments.
     */
    @Column
    public String authorizationTransactionId;

    /**
     * Becomes mAuthorizationCode when getPaymentTransactionInfo rebuilds the info from columns.
     */
    @Column
    public String authorizationTransactionCode;

    /**
     * Printed as the account reference ID for CreditLoan payments.
     */
    @Column
    public String captureTransactionId;

    // External provider transaction log id
    @Column
    public String transactionLogId;

    /**
     * Copied from TransactionInfo.mCardType; the card type shown in details is read from the
     * CardType key of the JSON map, not from this column.
     */
    @Column
    public String creditCardType;

    // Details of receipt
    @Column
    public String externalTransactionData;

    /**
     * Passed to the EMoney, Tsys and Adyen receipt builders in getReceipt.
     */
    @Column
    public String signature;

    /**
     * For RewardPoints payments a voided row shows only the authorization, approval and voided
     * lines, without balances.
     */
    @Column
    public boolean isVoid = false;

    // Payment's custom attributes. A serialized instance of PaymentCustomAttributes object.
    @Column
    public String customAttributes;

    /**
     * Defaults to the moment the object is constructed.
     */
    @Column
    public Date createdOn = DateUtil.sqlNow();

    /**
     * Defaults to the user signed in to UserSession when the object is constructed.
     */
    @Column
    public Integer salesPersonId = UserSession.getInstance().getCurrentUserId();

    /**
     * Holds a PaymentStatus id; REFUNDED (20) makes isRefund true, and an id matching no status is
     * treated as not refunded.
     */
    @Column
    public Integer paymentStatusId = PaymentStatus.PAID.id;

    // Set if the tip was changed.
    @Column
    public boolean isTipAdjusted;

    /**
     * Amount that was actually approved for the transaction
     */
    @Column
    public Double approvedAmount;

    /**
     * The amount of the charity amount
     */
    @Column
    public Double charityAmount;

    /**
     * Mobile ID of OrderItem which holds charity amount
     */
    @Column
    public Long charityOrderItemMId;

    /**
     * Order number of the original order.
     */
    @Column
    public Integer originalOrderId;

    /**
     * Order MID of the original order.
     */
    @Column
    public Long originalOrderMobileId;

    /**
     * Info about the terminal
     */
    @Column
    public String deviceId = ICDevice.getDeviceId();

    /**
     * Like deviceId, filled from ICDevice when the object is constructed.
     */
    @Column
    public String deviceName = ICDevice.getDeviceName();

    /**
     * The register's user-defined name from ICDevice, captured at construction.
     */
    @Column
    public String registerName = ICDevice.getUserDefinedName();

    public double requestedAmount;

    // Cached transaction info
    private TransactionInfo mPaymentTransactionInfo;
    /**
     * Filled once by getCashMachineTransactions and reused by onPermanentIdAssigned.
     */
    private List<DBCashMachineTransaction> mCashMachineTransaction;

    /**
     * Parsed view of externalTransactionData. Entries parsed from JSON are Strings, while entries
     * put by addToExternalTransactionData or TransactionInfo.toHashMap keep their own type until
     * the JSON is parsed again.
     */
    private HashMap<String, Object> mExternalTransactionDataMap;
    /**
     * Set directly by setPaymentMethod or resolved lazily by getPaymentMethod; a null result is
     * not cached.
     */
    private PaymentMethod mPaymentMethod;
    /**
     * Null means the cash JSON has not been read yet; getChange fills it once and setChange
     * overwrites it.
     */
    private Double mChange = null;
    /**
     * Same lazy rule as mChange, filled from the roundingAmount key.
     */
    private Double mRoundingAmount = null;
    /**
     * Only written into the JSON by externalTransactionDataForCashPayment; nothing here reads it
     * back.
     */
    private double mServiceDiscountChange = 0.0;
    /**
     * Cache for getTips, cleared by reloadTips.
     */
    private List<DBTip> mTips;
    /**
     * Dropped after each saveWithRelations so the next read reparses the saved column.
     */
    private PaymentCustomAttributes mParsedCustomAttributes;

    /**
     * Returns an instance of parsed payment's custom attributes.
     * @return the instance of parsed custom attributes
     */
    public PaymentCustomAttributes getCustomAttributes() {
        // PaymentCustomAttributes.fromJson never returns null, so callers may chain field access
        // without checks; edits to the returned object reach the column only on the next
        // saveWithRelations.
        if (mParsedCustomAttributes == null) {
            mParsedCustomAttributes = PaymentCustomAttributes.fromJson(customAttributes);
        }

        return mParsedCustomAttributes;
    }

    public double getSignedPaymentAmount() {
        // Example: a stored 12.50 or -12.50 becomes 12.50 for a PAID row and -12.50 for a REFUNDED
        // row.
        double result = paymentAmount;
        result = Money.roundToCents(Math.abs(result));
        if (isRefund()) {
            result = Money.roundToCents(-1.0 * result);
        }

        return result;
    }

    public double getChange() {
        // Only cash payments that carry JSON have a change value. A missing key caches 0, while a
        // parse failure leaves mChange null, so the next call tries again and this call returns 0.
        if (mChange == null && paymentMethodId != null && paymentMethodId == PaymentMethod.Type.Cash.getId() && externalTransactionData != null) {
            try {
                String changeStr = (String)getExternalTransactionDataMap().get("change");
                mChange = Money.roundToCents(changeStr != null ? Double.parseDouble(changeStr) : 0);
            } catch (Exception ex) {
                LogManager.log(ex);
            }
        }

        return mChange != null ? mChange : 0;
    }

    public double getRoundingAmount() {
        // Same rules as getChange, applied to the roundingAmount key written by
        // externalTransactionDataForCashPayment.
        if (mRoundingAmount == null && paymentMethodId != null && paymentMethodId == PaymentMethod.Type.Cash.getId() && externalTransactionData != null) {
            try {
                String roundingAmountStr = (String)getExternalTransactionDataMap().get("roundingAmount");
                mRoundingAmount = Money.roundToCents(roundingAmountStr != null ? Double.parseDouble(roundingAmountStr) : 0);
            } catch (Exception ex) {
                LogManager.log(ex);
            }
        }

        return mRoundingAmount != null ? mRoundingAmount : 0;
    }

    public boolean isAccountReceivable() {
        // False for any payment whose attributes never set the flag, since a fresh attribute
        // object defaults to false.
        return getCustomAttributes().accountReceivable;
    }

    public boolean isLinkedToPayment(String paymentCode) {
        // A null paymentCode matches a payment that has no originalPaymentCode.
        return Objects.equals(getCustomAttributes().originalPaymentCode, paymentCode);
    }

    public boolean isTipAdjustable() {
        PaymentMethod.Type paymentType = getPaymentType();
        // False when paymentMethodId maps to no known type.
        return paymentType != null && paymentType.isTipAdjustable();
    }

    public boolean isTerminalBased() {
        PaymentMethod paymentMethod = getPaymentMethod();
        // True for integrated card types and for the method whose id is 8; a payment whose method
        // cannot be resolved counts as not terminal based.
        return paymentMethod != null && (paymentMethod.type.isIntegratedCard() || paymentMethod.getId() == 8);
    }

    public void setAccountReceivable(boolean accountReceivable) {
        // Like the fee setters below, this edits the parsed attributes only; the change is written
        // into customAttributes by saveWithRelations.
        getCustomAttributes().accountReceivable = accountReceivable;
    }

    public void setDiscountFeeAmount(double discountFeeAmount) {
        getCustomAttributes().discountFeeAmount = discountFeeAmount;
    }

    public void setFixedFeeAmount(int fixedFeeAmount) {
        // Fixed and variable fees are kept as whole numbers; setPaymentTransactionInfo fills them
        // only for the Adyen provider.
        getCustomAttributes().fixedFeeAmount = fixedFeeAmount;
    }

    public void setVariableFeeAmount(int variableFeeAmount) {
        getCustomAttributes().variableFeeAmount = variableFeeAmount;
    }

    public double getDiscountedFeeAmount() {
        return getCustomAttributes().discountFeeAmount;
    }

    public void setExternalTransactionDataMap(HashMap<String, Object> map) {
        // Replaces only the cache and leaves externalTransactionData unchanged; passing null
        // forces the next getExternalTransactionDataMap call to reparse the JSON string.
        mExternalTransactionDataMap = map;
    }

    public void setChange(double value) {
        // Rewrites the JSON at once; the cash, change and roundingAmount keys are refreshed only
        // when the payment type is Cash.
        mChange = value;
        externalTransactionData = externalTransactionDataForCashPayment();
    }

    public void setRoundingAmount(double value) {
        mRoundingAmount = value;
        externalTransactionData = externalTransactionDataForCashPayment();
    }

    public void setServiceDiscountChange(double serviceDiscountChange) {
        // Written into the JSON for every payment type, not just cash.
        mServiceDiscountChange = serviceDiscountChange;
        externalTransactionData = externalTransactionDataForCashPayment();
    }

    public void calculateChangeAmount(double requestedAmount, double restToPay) {
        // When change or rounding exists, paymentAmount is set to the exact amount due before the
        // setters run, because the cash key is computed from paymentAmount. Example: requested
        // 20.00 against 17.50 with rounding off gives paymentAmount 17.50, change 2.50 and cash
        // 20.00.
        ChangeInfo info = ChangeInfo.buildInfo(requestedAmount, restToPay);
        // Example of an underpayment with auto rounding: 9.98 against 10.00 gives rounding -0.02,
        // paymentAmount 10.00 and cash 9.98; when the amounts are equal, paymentAmount is kept and
        // both values are stored as 0.
        if (info.hasDifference()) {
            paymentAmount = restToPay;
        }

        setChange(info.change);
        setRoundingAmount(info.rounding);
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        String result = String.format(Locale.US, "%s %.2f", paymentDescription, paymentAmount);
        return super.toString() + ":" + result;
    }

    public double getCharityAmount() {
        // A missing charity amount reads as 0.
        return charityAmount == null ? 0 : charityAmount;
    }

    public void setCharityAmount(Double charityAmount) {
        // The amount is rounded to cents before it is stored.
        this.charityAmount = Money.roundToCents(charityAmount);
    }

    public Long getCharityOrderItemMId() {
        // Mobile id of the order item that carries the charity amount.
        return charityOrderItemMId;
    }

    public void setCharityOrderItemMId(Long charityOrderItemMId) {
        this.charityOrderItemMId = charityOrderItemMId;
    }

    /**
     * Example: with paymentAmount 50 a SaleAmount of "30" returns 30, while "60" or a missing key
     * returns 50, since only a smaller provider amount replaces the user's amount.
     */
    public double getApprovedAmount() {
        // Use the stored approved amount when it is available.
        if (approvedAmount != null) {
            return approvedAmount;
        }

        Double actualTransactionAmount = null;

        // Parsed map values are Strings, but values put in directly may be Doubles, so both forms
        // are accepted; any other type throws, is logged and falls back to paymentAmount.
        HashMap<String, Object> receiptMap = getExternalTransactionDataMap();
        try {
            Object sale = receiptMap.get(SALE_AMOUNT);
            if (sale != null) {
                actualTransactionAmount = Money.roundToCents(sale instanceof String ?
                        Double.parseDouble((String)sale) : (Double)sale);
            }
        } catch (Exception ex) {
            LogManager.log(ex);
        }

        if (actualTransactionAmount == null || Math.abs(actualTransactionAmount) >= Math.abs(paymentAmount)) {
            // If it is impossible to get the correct transaction amount,
            // user payment amount will be used as an alternative.
            return paymentAmount;
        }

        return actualTransactionAmount;
    }

    public String getDetailedDescription() {
        // The result is the description line, a newline and then the detail lines, which may be
        // empty.
        String description = this.paymentDescription;
        if (TextUtils.isEmpty(description)) {
            description = getMethodName();
        }

        return String.format("%s\n%s", description, getPaymentDetails());
    }

    public Spanned getDisplayDescription() {
        // Builds HTML with the paid-via or refunded-via caption, the method text and, if present,
        // the receipt-mode details in a small font with newlines turned into br tags.
        String caption = LocalizationManager.getString(isRefund() ? R.string.receipt_amount_refunded_via : R.string.receipt_amount_paid_via);

        String description = getPaymentDetails(true).replace("\n", "<br/>");

        String methodDescription = getPaymentDescriptionForReceipt();
        if (TextUtils.isEmpty(methodDescription)) {
            methodDescription = getMethodName();
        }

        methodDescription = String.format("%s %s", caption, methodDescription);
        if (!TextUtils.isEmpty(description)) {
            methodDescription = String.format("%s<br/><small>%s</small>", methodDescription, description);
        }

        return Html.fromHtml(methodDescription);
    }

    public String getMethodName() {
        // Resolution order is the payment method name, with a special label for house-account gift
        // cards, then the custom payment method row, then the localized unknown label.
        PaymentMethod paymentMethod = this.getPaymentMethod();

        if (paymentMethod != null) {
            switch (paymentMethod.type) {
                case GiftCard: {
                    // The gift card kind comes from the type key of the JSON map; any kind other
                    // than houseaccount falls through to the method's own name.
                    String giftCardType = GiftCardPaymentInfo.getType(getExternalTransactionDataMap());
                    if (GiftCardPaymentInfo.GiftCardPaymentType.houseAccount.equals(giftCardType)) {
                        return LocalizationManager.getString(R.string.payment_method_GiftCard_HouseAccount);
                    }
                    break;
                }
            }

            return paymentMethod.getName();
        } else if (customPaymentMethodId != null) {
            // This runs only when no PaymentMethod could be resolved, for example when a custom
            // method's order is missing.
            DBCustomPaymentMethod customPaymentMethod = SyncableEntity.findById(DBCustomPaymentMethod.class, customPaymentMethodId);
            if (customPaymentMethod != null) {
                return customPaymentMethod.name;
            }
        }

        return LocalizationManager.getString(R.string.payment_method_unknown);
    }

    public String getPaymentDescriptionForReceipt() {
        PaymentMethod paymentMethod = this.getPaymentMethod();
        // Credit card methods show the CardType.All label instead of the stored description when
        // DBCompany.isTerminalBasedCdpSupported() is true.
        if (paymentMethod != null
                && paymentMethod.isCreditCardMethod()
                && DBCompany.isTerminalBasedCdpSupported()) {
            return CreditCardPaymentMethod.CardType.All.toString();
        }

        return paymentDescription;
    }

    public String getPaymentDetails() {
        return getPaymentDetails(false);
    }

    /**
     * Each block adds lines that start with a newline and the final trim removes the leading one.
     * Receipt mode hides the change line when change is 0, and hides the rounding and
     * return-to-customer parts.
     */
    public String getPaymentDetails(boolean isReceiptMode) {
        String details = "";

        PaymentMethod.Type paymentType = getPaymentType();
        if (paymentType != null && paymentType.isIntegratedCard() && creditCardProviderId != null) {
            DBCompany.MerchantType merchantType = null;
            try {
                // The provider id is used as an ordinal index; an id past the end is logged and
                // leaves merchantType null, which sends control to the map-based branch below.
                merchantType = DBCompany.MerchantType.values()[creditCardProviderId];
            } catch (IndexOutOfBoundsException ae) {
                LogManager.log("Merchant type value is not recognized");
                LogManager.log(ae);
            }

            // EMoney card details come from the whole JSON read by EMoneyReceiptData, while other
            // providers use the MaskedPan and CardType keys of the map.
            if (merchantType == DBCompany.MerchantType.Emoney) {
                // Card details of EMoney payments are taken from the EMoney receipt data.
                EMoneyReceiptData emoneyData = new EMoneyReceiptData();
                try {
                    JSONObject transactionDetails = new JSONObject(externalTransactionData);
                    emoneyData.setEMoneyTransactionDetails(transactionDetails);
                    TransactionInfo transactionInfo = emoneyData.getTransactionInfo();
                    String maskedNumber = transactionInfo.mMaskedPan;
                    if (!TextUtils.isEmpty(maskedNumber)) {
                        details += "\n";
                        String cardType = transactionInfo.mCardType;
                        if (!TextUtils.isEmpty(cardType)) {
                            details += cardType.toUpperCase() + " ";
                        }
                        // Only a masked number triggers the line; the card type, uppercased, is
                        // prefixed when present.
                        details += TransactionReceiptData.factaCompliantMaskedCardNumber(maskedNumber);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String maskedNumber = getMaskedPan();
                if (!TextUtils.isEmpty(maskedNumber)) {
                    details += "\n";
                    String cardType = getCardType();
                    if (!TextUtils.isEmpty(cardType)) {
                        details += cardType.toUpperCase() + " ";
                    }
                    details += TransactionReceiptData.factaCompliantMaskedCardNumber(maskedNumber);
                }
            }
        }

        // Charge-to-room payments show the reservation number and client name from the rezNumber
        // and clientName keys, skipping each when empty.
        if (paymentMethodId == PaymentMethod.Type.ChargeToRoom.getId()) {
            String reservationNumber = getReservationNumber();
            String reservationClientName = getReservationClientName();

            if (!TextUtils.isEmpty(reservationNumber)) {
                details += String.format("\nRez #%s", reservationNumber);
            }

            if (!TextUtils.isEmpty(reservationClientName)) {
                details += String.format("\n%s", reservationClientName);
            }
        }

        // Custom payments show their code under the rain check label only when the current
        // company's rain check method is this payment's custom method; otherwise it is labelled as
        // a card code.
        if (paymentMethodId == PaymentMethod.Type.Custom.getId() && !TextUtils.isEmpty(externalTransactionData)) {
            try {
                JSONObject json = new JSONObject(externalTransactionData);
                String paymentDetails = json.optString(CODE, "");

                if (!TextUtils.isEmpty(paymentDetails)) {
                    DBCompany company = DBCompany.currentCompany();
                    if (company != null
                            && company.isRaincheckEnabled
                            && company.raincheckCustomPaymentMethodId != null
                            && company.raincheckCustomPaymentMethodId.equals(customPaymentMethodId)) {
                        details += String.format("\n%s: %s", LocalizationManager.getString(R.string.rain_check_number), paymentDetails);
                    } else {
                        details = String.format("\n%s: %s", LocalizationManager.getString(R.string.card_code), paymentDetails);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // These CreditLoan labels are fixed English text, and null fields print as the text null.
        if (paymentMethodId == PaymentMethod.Type.CreditLoan.getId()) {
            details += String.format("\nAccount number: %s", maskedCardNumber);
            details += String.format("\nAccount reference ID: %s", captureTransactionId);
            details += String.format("\nTransaction ID: %s", authorizationTransactionId);
        }

        boolean isCash = paymentMethodId == PaymentMethod.Type.Cash.getId();
        double change = getChange();
        double roundingAmount = getRoundingAmount();
        // Example: paymentAmount 17.50, no overpayment, change 2.50 and rounding 0 give a change
        // line of 2.50 out of 20.00. In receipt mode a payment with rounding but no change gets no
        // line.
        if (isCash && (change > 0 || roundingAmount != 0) && (!isReceiptMode || change != 0)) {
            // The tendered total is payment plus overpayment plus change plus rounding.
            double townAmount = Money.add(paymentAmount, overPaymentAmount, change, roundingAmount);
            details += String.format("\n%s: %s %s %s",
                    LocalizationManager.getString(R.string.change),
                    Money.formatCurrency(change),
                    LocalizationManager.getString(R.string.change_out_of),
                    Money.formatCurrency(townAmount));

            if (!isReceiptMode && roundingAmount != 0) {
                details += String.format(", %s: %s",
                        LocalizationManager.getString(R.string.rounding),
                        Money.formatCurrency(roundingAmount));
            }
        }

        if (isCash && isRefund() && !isReceiptMode) {
            // The amount shown as returned is payment plus overpayment, rounded toward zero to a
            // 5-cent step when cash rounding is on.
            double amount = Money.add(paymentAmount, overPaymentAmount);
            // Example with rounding on: 7.23 becomes 723 cents, then 720, shown as 7.20.
            amount = ChangeInfo.roundCashDown(amount);
            details += String.format("\n%s: %s",
                    LocalizationManager.getString(R.string.return_to_customer),
                    Money.formatCurrency(amount));
        }

        // Output order follows this list. For gift cards the code and remainingBalance lines are
        // added first unless the card is a house account.
        List<JsonField> fieldsNeeded = new ArrayList<>();
        if (paymentMethodId == PaymentMethod.Type.GiftCard.getId()) {
            String giftCardType = GiftCardPaymentInfo.getType(getExternalTransactionDataMap());
            if (!GiftCardPaymentInfo.GiftCardPaymentType.houseAccount.equals(giftCardType)) {
                fieldsNeeded.add(new JsonField(CODE, R.string.empty));
                fieldsNeeded.add(new JsonField(REMAINING_BALANCE, R.string.payment_remaining, true));
            }
            fieldsNeeded.add(new JsonField(AUTHORIZATION_CODE, R.string.payment_auth_code));
            fieldsNeeded.add(new JsonField(APPROVED, R.string.payment_approved));
            fieldsNeeded.add(new JsonField(WORLD_GIFT_REMAINING_BALANCE, R.string.payment_remaining, true));
            fieldsNeeded.add(new JsonField(WORLD_GIFT_BALANCE_AMOUNT, R.string.gift_card_balance, true));
            fieldsNeeded.add(new JsonField(REWARD_CASH_BALANCE, R.string.payment_reward_cash_balance, true));
            fieldsNeeded.add(new JsonField(CUSTOM_RECEIPT_MESSAGES, R.string.empty));
            fieldsNeeded.add(new JsonField(RECEIPT_DATA, R.string.empty));
        }

        if (paymentMethodId == PaymentMethod.Type.RewardPoints.getId()) {
            fieldsNeeded.add(new JsonField(AUTHORIZATION_CODE, R.string.payment_auth_code));
            fieldsNeeded.add(new JsonField(APPROVED, R.string.payment_approved));
            fieldsNeeded.add(new JsonField(VOIDED_POINTS, R.string.payment_voided_points));
            fieldsNeeded.add(new JsonField(VOIDED_AMOUNT, R.string.payment_voided_amount, true));

            // Balance lines are shown only for reward payments that are not void.
            if (!isVoid) {
                fieldsNeeded.add(new JsonField(REMAINING_BALANCE, R.string.payment_remaining, true));
                fieldsNeeded.add(new JsonField(REWARD_TOTAL_POINTS, R.string.payment_points_balance, false));
                fieldsNeeded.add(new JsonField(REWARD_CASH_BALANCE, R.string.payment_reward_cash_balance, true));
                fieldsNeeded.add(new JsonField(COUPON_USED, R.string.payment_coupon_used));
                fieldsNeeded.add(new JsonField(CUSTOM_RECEIPT_MESSAGES, R.string.empty));
            }
        }

        // Fields missing from the JSON add nothing, so the same list suits providers that send
        // different keys.
        String jsonFieldsDescription = extractFieldsDescrFromJson(fieldsNeeded, externalTransactionData);
        details += jsonFieldsDescription;

        return details.trim();
    }

    /**
     * Provide the necessary formatting of the extracted keys and their values.
     * @param fieldsNeeded - a list of the necessary fields with names, titles and flag isMoney
     * @return a filtered, prettified string of key - value data
     */
    private String extractFieldsDescrFromJson(List<JsonField> fieldsNeeded, String jsonString) {
        // Empty or malformed JSON yields an empty string, so payments without provider data add no
        // lines.
        if (TextUtils.isEmpty(jsonString)) {
            return "";
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            return "";
        }

        StringBuilder resultDetails = new StringBuilder();
        for (JsonField jsonFieldDescription : fieldsNeeded) {
            String fieldName = jsonFieldDescription.fieldName;
            // optString turns a missing key into an empty string and a JSON null into the text
            // null, and both are skipped by the next check.
            String fieldValue = jsonObject.optString(fieldName);

            if (TextUtils.isEmpty(fieldValue) || fieldValue.equals("null")) {
                continue;
            }

            // A value that is itself JSON is searched again with the same field list, so nested
            // provider objects such as ReceiptData can supply the listed keys.
            if (JsonParser.isJson(fieldValue)) {
                String line = extractFieldsDescrFromJson(fieldsNeeded, fieldValue);
                resultDetails.append(line);
            } else {
                String fieldTitle = LocalizationManager.getString(jsonFieldDescription.fieldTitleResId);
                // Fields titled with R.string.empty print only their value, with no colon.
                String separator = TextUtils.isEmpty(fieldTitle) ? "" : ": ";
                // A money value that cannot be parsed is printed as it stands.
                if (jsonFieldDescription.isMoney) {
                    try {
                        double money = Double.parseDouble(fieldValue);
                        fieldValue = Money.formatCurrency(money);
                    } catch (Exception e) {
                    }
                }
                // Example: a gift card JSON of {"code":"...","Approved":"12.00"} yields the masked
                // code line and then an approved line with its title.
                if (fieldName.equals(CODE)) {
                    fieldValue = TransactionReceiptData.factaCompliantMaskedCardNumber(fieldValue);
                }

                String lineFormat = "\n%s%s%s";
                String lineDetails = String.format(lineFormat, fieldTitle, separator, fieldValue);
                resultDetails.append(lineDetails);
            }
        }

        return resultDetails.toString();
    }

    public PaymentMethod.Type getPaymentType() {
        return PaymentMethod.Type.getById(paymentMethodId);
    }

    public PaymentStatus getPaymentStatus() {
        // Returns null for a null id or an id matching neither PAID nor REFUNDED.
        return PaymentStatus.getById(paymentStatusId);
    }

    public boolean isRefund() {
        return getPaymentStatus() != null && (getPaymentStatus() == PaymentStatus.REFUNDED);
    }

    public PaymentMethod getPaymentMethod() {
        // Once resolved, the method is reused even if paymentMethodId or customPaymentMethodId
        // change later, unless setPaymentMethod replaces it.
        if (mPaymentMethod != null) {
            return mPaymentMethod;
        }

        // Custom methods need the owning order; without one this returns null and nothing is
        // cached.
        if (customPaymentMethodId != null) {
            DBOrder order = getOrder();
            if (order == null) {
                return null;
            }
            mPaymentMethod = PaymentMethod.getCustomPaymentMethodWithId(customPaymentMethodId, order);
        } else {
            int dpmid = getCustomAttributes().devicePaymentMethodId;
            // A nonzero device payment method id saved by setPaymentMethod takes priority over
            // resolving by type.
            if (dpmid != 0) {
                mPaymentMethod = PaymentMethod.getPaymentMethodWithId(dpmid);
            } else {
                PaymentMethod.Type paymentMethod = getPaymentType();
                if (paymentMethod == PaymentMethod.Type.CreditCard) {
                    // Only EMoney credit card payments whose JSON has api_payment true use the
                    // token method; a JSON error is logged and resolution continues by type.
                    if (DBCompany.MerchantType.fromId(creditCardProviderId) == DBCompany.MerchantType.Emoney) {
                        try {
                            JSONObject transactionDetails = new JSONObject(externalTransactionData);
                            boolean apiPayment = transactionDetails.optBoolean("api_payment", false);
                            if (apiPayment) {
                                // API payments use a dedicated payment method
                                mPaymentMethod = PaymentMethod.getPaymentMethodWithId(PaymentMethod.CREDITCARD_TOKEN_ID);
                                return mPaymentMethod;
                            }
                        } catch (JSONException e) {
                            LogManager.log(e);
                        }
                    }
                }
                mPaymentMethod = PaymentMethod.getPaymentMethodWithType(paymentMethod);
            }
        }

        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        // Copies the method's name, type id, provider id and custom id into the columns, and its
        // id and original payment code into the custom attributes, which are saved later by
        // saveWithRelations.
        mPaymentMethod = paymentMethod;
        paymentDescription = paymentMethod.getName();
        paymentMethodId = paymentMethod.type.getId();
        creditCardProviderId = paymentMethod.getMerchantProviderId();
        customPaymentMethodId = paymentMethod.getCustomId();
        getCustomAttributes().devicePaymentMethodId = paymentMethod.getId();
        getCustomAttributes().originalPaymentCode = paymentMethod.getOriginalPaymentCode();
    }

    public String getCreditCardReceiptHtml(ReceiptSettings.ReceiptType receiptType) {
        // The customer copy gets the customer receipt and the merchant copy and credit card slip
        // get the merchant receipt, each behind a br tag; any other type returns an empty string.
        String receiptHtml = "";

        if (receiptType == ReceiptSettings.ReceiptType.CUSTOMER_COPY) {
            String customerReceipt = getCustomerReceipt();
            if (!TextUtils.isEmpty(customerReceipt)) {
                receiptHtml += "<br/>" + customerReceipt;
            }
        }

        if (receiptType == ReceiptSettings.ReceiptType.MERCHANT_COPY || receiptType == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            String merchantReceipt = getMerchantReceipt();
            if (!TextUtils.isEmpty(merchantReceipt)) {
                receiptHtml += "<br/>" + merchantReceipt;
            }
        }

        return receiptHtml;
    }

    public TransactionInfo getPaymentTransactionInfo() {
        return getPaymentTransactionInfo(null);
    }

    public TransactionInfo getPaymentTransactionInfo(DBOrder order) {
        // The info is built once from columns and the JSON map, and only for terminal-based
        // payments; otherwise it stays null unless set through setPaymentTransactionInfo.
        if (mPaymentTransactionInfo == null && isTerminalBased()) {
            mPaymentTransactionInfo = new TransactionInfo();
            mPaymentTransactionInfo.mTransactionId = authorizationTransactionId;
            mPaymentTransactionInfo.mAuthorizationCode = authorizationTransactionCode;
            mPaymentTransactionInfo.mMaskedPan = getMaskedPan();
            mPaymentTransactionInfo.mCardType = getCardType();
            mPaymentTransactionInfo.mTransactionTimestamp = getTransactionTimestamp();
            mPaymentTransactionInfo.mTerminalId = getTerminalId();
        }

        // This adjustment runs on every call that passes a refund order and overwrites
        // mApprovedAmount on the cached info. Example: approved 40 plus overpayment 2 minus 30 of
        // card payments gives 12.
        if (AdyenManager.isPaymentProvider() && mPaymentTransactionInfo != null && order != null && order.isRefund()) {
            // Approved amount plus overpayment, minus the total of the order's card payments.
            double totalCardPaymentsAmount = order.getTotalCreditCardPaymentsAmount();
            double refundAmount = Money.add(getApprovedAmount(), overPaymentAmount);
            double approvedAmount = Money.subtract(refundAmount, totalCardPaymentsAmount);
            mPaymentTransactionInfo.mApprovedAmount = approvedAmount;
        }

        return mPaymentTransactionInfo;
    }

    public void setPaymentTransactionInfo(TransactionInfo transactionInfo) {
        // The provider map replaces externalTransactionData as a whole, so any earlier keys such
        // as cash change data are dropped.
        mPaymentTransactionInfo = transactionInfo;
        authorizationTransactionId = transactionInfo.mTransactionId;
        authorizationTransactionCode = transactionInfo.mAuthorizationCode;
        maskedCardNumber = transactionInfo.getMaskedCardNumber();
        externalTransactionData = externalTransactionDataFromTransactionInfo(transactionInfo);
        signature = transactionInfo.getSignature();
        isOffline = transactionInfo.mIsOffline;
        creditCardType = transactionInfo.mCardType;
        if (AdyenManager.isPaymentProvider()) {
            setFixedFeeAmount(transactionInfo.mFixedFeeAmount);
            setVariableFeeAmount(transactionInfo.mVariableFeeAmount);
        }

        // Each call adds the receipt surcharge to overPaymentAmount again, so the info should be
        // applied once per payment.
        Double surchargeAmount = transactionInfo.getReceiptData() != null ? transactionInfo.getReceiptData().mSurchargeAmount : null;
        if (surchargeAmount != null) {
            overPaymentAmount += transactionInfo.getReceiptData().mSurchargeAmount;
        }
    }

    private String getMaskedPan() {
        // These getters return null when the key is absent from the JSON.
        return (String)getExternalTransactionDataMap().get("MaskedPan");
    }

    private String getCardType() {
        return (String)getExternalTransactionDataMap().get("CardType");
    }

    private String getTransactionTimestamp() {
        return (String)getExternalTransactionDataMap().get("TransactionTimestamp");
    }

    private String getTerminalId() {
        return (String)getExternalTransactionDataMap().get("TerminalId");
    }

    private String getCustomerReceipt() {
        return getReceipt(false, "CustomerReceipt");
    }

    private String getMerchantReceipt() {
        return getReceipt(true, "MerchantReceipt");
    }

    private String getReceipt(boolean isMerchantReceipt, String syncReceiptDataKey) {
        // The receipt builder is chosen by the provider's MerchantType; EMoney, Tsys and
        // AdyenTerminal render from the raw JSON plus the stored signature.
        String result = "";

        DBCompany.MerchantType merchantType = DBCompany.MerchantType.fromId(creditCardProviderId);

        switch (merchantType) {
            case Emoney:
                try {
                    EMoneyReceiptData emoneyReceiptData = new EMoneyReceiptData();
                    JSONObject transactionDetails = new JSONObject(externalTransactionData);
                    emoneyReceiptData.setEMoneyTransactionDetails(transactionDetails);
                    emoneyReceiptData.setSignature(signature);
                    result = emoneyReceiptData.getPreformattedHtmlReceipt(isMerchantReceipt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case Tsys:
                TsysReceiptData tsysReceiptData = new TsysReceiptData();
                tsysReceiptData.setTsysTransactionDetails(externalTransactionData);
                tsysReceiptData.setCVM(TransactionReceiptData.ICCardVerificationMethod.None);
                tsysReceiptData.setSignature(signature);
                result = tsysReceiptData.getPreformattedHtmlReceipt(isMerchantReceipt);

                break;
            case AdyenTerminal:
                AdyenReceiptData adyenReceiptData = new AdyenReceiptData();
                adyenReceiptData.setTransactionDetails(externalTransactionData);
                adyenReceiptData.setSignature(signature);
                result = adyenReceiptData.getPreformattedHtmlReceipt(isMerchantReceipt);

                break;
            default:
                // Other providers use a TransactionReceiptData JSON under ReceiptData when there
                // is one. If Gson fails, this returns an empty string without trying the stored
                // receipt.
                Object receiptDataString = getExternalTransactionDataMap().get(RECEIPT_DATA);
                if (receiptDataString != null) {
                    try {
                        Gson gson = new Gson();
                        TransactionReceiptData receiptData = gson.fromJson((String)receiptDataString, TransactionReceiptData.class);
                        if (receiptData != null) {
                            return receiptData.getPreformattedHtmlReceipt(isMerchantReceipt);
                        }
                    } catch (Exception e) {
                        return "";
                    }
                }

                // Fallback is a pre-rendered receipt stored under CustomerReceipt or
                // MerchantReceipt.
                receiptDataString = getExternalTransactionDataMap().get(syncReceiptDataKey);
                if (receiptDataString != null) {
                    result = (String)receiptDataString;
                }
        }

        return result;
    }

    public WebPaymentTask.WebPaymentType getWebPaymentType() {
        // A stored web payment type id wins. Without one, only RewardPoints, split by the device
        // method id, and StoreCredit map to a type, and every other type returns null, which
        // cancel treats as nothing to undo.
        PaymentCustomAttributes customAttributes = getCustomAttributes();
        if (customAttributes.webPaymentTypeId != 0) {
            return WebPaymentTask.WebPaymentType.typeWithValue(customAttributes.webPaymentTypeId);
        }

        PaymentMethod.Type paymentMethod = getPaymentType();
        if (paymentMethod == null) {
            return null;
        }

        switch (paymentMethod) {
            case RewardPoints:
                if (customAttributes.devicePaymentMethodId == PaymentMethod.REWARDPOINTS_SYNERGY_ID) {
                    return WebPaymentTask.WebPaymentType.SynergyRewardPoints;
                }

                return WebPaymentTask.WebPaymentType.RewardPoints;
            case StoreCredit:
                return WebPaymentTask.WebPaymentType.StoreCredit;
            default:
                return null;
        }
    }

    /**
     * Never returns null. The parsed map, even an empty one from null or malformed JSON, stays
     * cached, so assigning externalTransactionData directly is not seen until the cache is set to
     * null.
     */
    public HashMap<String, Object> getExternalTransactionDataMap() {
        if (mExternalTransactionDataMap != null) {
            return mExternalTransactionDataMap;
        }

        mExternalTransactionDataMap = new HashMap<>();

        if (externalTransactionData == null) {
            return mExternalTransactionDataMap;
        }

        JSONObject json;
        try {
            json = new JSONObject(externalTransactionData);
        } catch (JSONException e) {
            return mExternalTransactionDataMap;
        }

        Iterator<String> i = json.keys();
        while (i.hasNext()) {
            String key = i.next();
            // optString stores every value as a String, including nested objects, which become
            // their JSON text.
            String val = json.optString(key);
            mExternalTransactionDataMap.put(key, val);
        }

        return mExternalTransactionDataMap;
    }

    public double getTipAmount() {
        // setTipAmount changes only the column, so while transaction info is cached the value it
        // sets is not returned here.
        if (mPaymentTransactionInfo != null) {
            return mPaymentTransactionInfo.mTipAmount;
        }

        return tipAmount;
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public boolean isVoid() {
        return this.isVoid;
    }

    public void setIsVoid(boolean isVoid) {
        this.isVoid = isVoid;
    }

    @Override
    public boolean saveWithRelations() {
        if (mPaymentTransactionInfo != null) {
            mPaymentTransactionInfo.isVoid = false;
        }

        if (mParsedCustomAttributes != null) {
            customAttributes = mParsedCustomAttributes.toJson();
        }

        mParsedCustomAttributes = null;

        return super.saveWithRelations();
    }

    public void addToExternalTransactionData(String key, Object value) {
        // Existing keys are kept because the map is parsed from the current JSON first. Example:
        // adding rezNumber to {"cash":"5.00"} stores both keys.
        HashMap<String, Object> mapData = getExternalTransactionDataMap();
        mapData.put(key, value);
        setExternalTransactionDataMap(mapData);
        externalTransactionData = new JSONObject(mapData).toString();
    }

    //region Payment details JSONs preparation

    /**
     * Prepare json which holds receipt data for integrated credit cards.
     * @return json string
     */
    private String externalTransactionDataFromTransactionInfo(TransactionInfo transactionInfo) {
        // A null info clears both the map cache and the JSON column.
        if (transactionInfo == null) {
            setExternalTransactionDataMap(null);
            return null;
        }

        HashMap<String, Object> hashMap = transactionInfo.toHashMap();
        setExternalTransactionDataMap(hashMap);

        return new JSONObject(hashMap).toString();
    }

    /**
     * Prepare json which holds details for cash payments.
     * @return json string
     */
    private String externalTransactionDataForCashPayment() {
        // Merges into the existing map rather than replacing it. Example: paymentAmount 17.50,
        // change 2.50 and rounding 0 store cash 20.00, change 2.50 and roundingAmount 0.00.
        HashMap<String, Object> map = getExternalTransactionDataMap();

        if (getPaymentType() == PaymentMethod.Type.Cash) {
            double change = mChange != null ? mChange : 0;
            double roundingAmount = mRoundingAmount != null ? mRoundingAmount : 0;
            map.put("cash", Money.formatDecimal(Money.add(paymentAmount, change, roundingAmount)));
            map.put("change", Money.formatDecimal(change));
            map.put("roundingAmount", Money.formatDecimal(roundingAmount));
        }

        map.put("serviceDiscountChange", Money.formatDecimal(mServiceDiscountChange));

        setExternalTransactionDataMap(map);

        return new JSONObject(map).toString();
    }

    private String getReservationNumber() {
        // Reservation keys used by the charge-to-room detail lines.
        return (String)getExternalTransactionDataMap().get("rezNumber");
    }

    private String getReservationClientName() {
        return (String)getExternalTransactionDataMap().get("clientName");
    }

    //endregion

    public List<DBCashMachineTransaction> getCashMachineTransactions() {
        if (mCashMachineTransaction != null) return mCashMachineTransaction;

        // id is an Integer, so concatenating it adds only digits to the clause. Rows
        // match on either server id or mobile id. The result is cached, never refreshed, and never
        // null.
        String idQuery = "";
        // Without a server id, only the mobile id can match.
        if (id != null) {
            idQuery = "paymentId = " + id.toString() + " OR ";
        }

        mCashMachineTransaction = new Select()
                .from(DBCashMachineTransaction.class).where(idQuery + "paymentMobileId = ?", mobileId)
                .execute();

        if (mCashMachineTransaction == null) {
            mCashMachineTransaction = new ArrayList<>();
        }

        return mCashMachineTransaction;
    }

    public List<DBTip> getTips() {
        // The query matches the mobile id and, once a server id exists, the server id as well; the
        // list is kept until reloadTips clears it.
        if (mTips != null) return mTips;

        From query = new Select().from(DBTip.class).where("paymentMobileId = ?", mobileId);
        if (id != null) {
            query.or("paymentId = ?", id);
        }

        mTips = query.execute();

        return mTips;
    }

    public void reloadTips() {
        mTips = null;
    }

    /**
     * When the server assigns a permanent id, linked cash machine transactions, unlinked drawer
     * entries and tips are given both ids and saved without relations, so they stay tied to this
     * payment.
     */
    @Override
    protected void onPermanentIdAssigned(Integer pid) {
        super.onPermanentIdAssigned(pid);

        List<DBCashMachineTransaction> cashMachineTransactions = getCashMachineTransactions();
        for (DBCashMachineTransaction transaction : cashMachineTransactions) {
            transaction.paymentId = pid;
            transaction.paymentMobileId = mobileId;
            transaction.saveWithoutRelations();
        }

        List<DBDrawerEntry> drawerEntries = DBDrawerEntry.getAllUnlinkedByPayment(this);
        for (DBDrawerEntry entry : drawerEntries) {
            entry.paymentId = pid;
            entry.paymentMobileId = mobileId;
            entry.saveWithoutRelations();
        }

        List<DBTip> tips = getTips();
        for (DBTip tip : tips) {
            tip.paymentId = pid;
            tip.paymentMobileId = mobileId;
            tip.saveWithoutRelations();
        }
    }

    //region Canceling payment
    public void cancel(Callback resultCallback) {
        final DBOrder order = getOrder();
        // With no order the method returns without calling resultCallback at all.
        if (order == null) return;

        final WebPaymentTask.WebPaymentType webPaymentType = getWebPaymentType();
        // Payments with no web payment type have nothing remote to undo and succeed at once with a
        // null response.
        if (webPaymentType == null) {
            resultCallback.onSuccess(null);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("data", externalTransactionData);
        double amount = getApprovedAmount();
        // The two Synergy types are always voided; other types are sent as refunds only when the
        // order total is negative.
        boolean isVoidablePayment = webPaymentType == WebPaymentTask.WebPaymentType.SynergyRewardPoints
                || webPaymentType == WebPaymentTask.WebPaymentType.SynergyGiftCard;
        boolean isRefund = !isVoidablePayment && order.total < 0;
        CancelWebPaymentTask task = new CancelWebPaymentTask(webPaymentType, this, order, amount, isRefund, params, new CancelWebPaymentTask.CancelWebPaymentCompletionListener() {
            @Override
            public void onCancelWebPaymentCompleted(boolean success, String message, DBPayment payment, CancelWebPaymentTask.CancelWebPaymentResponse response) {
                if (success) {
                    // On success the membership balances are restored first, then the cached map
                    // is dropped and the JSON is replaced by the response data, so later reads
                    // parse the new data; the task runs asynchronously through execute.
                    restoreAmountIfNeeded(webPaymentType);

                    setExternalTransactionDataMap(null);
                    externalTransactionData = response.transactionData;
                    resultCallback.onSuccess(response);
                } else {
                    resultCallback.onError(new Exception(message));
                }
            }
        });
        task.execute();
    }

    private void restoreAmountIfNeeded(WebPaymentTask.WebPaymentType webPaymentType) {
        // Only Membership payments restore anything, passing Money::add as the combining
        // operation.
        switch (webPaymentType) {
            case Membership:
                DBMembershipInfo.updateMembershipBalances(externalTransactionData, Money::add);
                break;

        }
    }
    //endregion

    public List<DBPayment> getPaymentsGroup() {
        // A new mutable list holding this payment alone.
        return new ArrayList<>(Collections.singleton(this));
    }

    boolean isLoyaltyEligible() {
        // Payments of unknown type, reward point payments and Astro payments do not count toward
        // loyalty.
        final PaymentMethod.Type paymentMethod = getPaymentType();
        return paymentMethod != null
                && paymentMethod != PaymentMethod.Type.RewardPoints
                && !DBCompany.AstroConfiguration.isAstroPayment(this);
    }

    public boolean isLevelUp() {
        // Objects.equals lets a null provider id return false; 30 is also the id of
        // OutsidePaymentType.LevelUp.
        return Objects.equals(creditCardProviderId, 30);
    }

    /**
     * Stored in the customAttributes column under short JSON names; absent keys keep the Java
     * defaults of false, 0 and null.
     */
    public static class PaymentCustomAttributes {
        @Expose
        @SerializedName("ar")
        public boolean accountReceivable;

        @Expose
        @SerializedName("ffa")
        public int fixedFeeAmount;

        @Expose
        @SerializedName("vfa")
        public int variableFeeAmount;

        @Expose
        @SerializedName("dfa")
        public double discountFeeAmount;

        @Expose
        @SerializedName("wptid")
        public int webPaymentTypeId;

        @Expose
        @SerializedName("dpmid")
        public int devicePaymentMethodId;

        @Expose
        @SerializedName("opc")
        public String originalPaymentCode;

        /**
         * An empty string or a deserialization failure, which is logged, yields a fresh default
         * object instead of null.
         */
        public static PaymentCustomAttributes fromJson(String json) {
            if (!TextUtils.isEmpty(json)) {
                try {
                    return JsonParser.fromJson(json, PaymentCustomAttributes.class, true);
                } catch (Exception ex) {
                    Log.e("PaymentCustomAttributes", "Deserialization failed", ex);
                }
            }

            return new PaymentCustomAttributes();
        }

        public String toJson() {
            return JsonParser.toJson(this, true);
        }
    }

    /**
     * Unlike PaymentCustomAttributes, fromJson here returns null when parsing fails.
     */
    public static class PaymentInProgressInfo {
        public double amount;
        public boolean isVoid;
        public int paymentMethodTypeId;
        public Long originalPaymentMid;

        public static PaymentInProgressInfo fromJson(String json) {
            PaymentInProgressInfo result = null;
            try {
                result = JsonParser.fromJson(json, PaymentInProgressInfo.class);
            } catch (Exception ex) {
                LogManager.log("Failed to create PaymentInProgressInfo from json: %s. Exception: %s", json, ex.getMessage());
            }

            return result;
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }
    }

    /**
     * The ids 10 and 20 are what paymentStatusId stores.
     */
    public enum PaymentStatus {
        PAID (10),
        REFUNDED (20);

        public final int id;

        PaymentStatus(int id) {
            this.id = id;
        }

        public static PaymentStatus getById(Integer id) {
            if (id == null) return null;
            for (PaymentStatus paymentStatus : PaymentStatus.values()) {
                if (paymentStatus.id == id) {
                    return paymentStatus;
                }
            }

            return null;
        }
    }

    /**
     * Titles are resolved through LocalizationManager once, when the enum is first loaded. The ids
     * 1, 6, 7, 14 and 19 match the same card brands in CreditCardType.
     */
    public enum OutsidePaymentType {
        Other       (R.string.outside_payment_other, 0),
        Amex        (R.string.outside_payment_amex, 1),
        Diners      (R.string.outside_payment_dc, 6),
        Discover    (R.string.outside_payment_discover, 7),
        MasterCard  (R.string.outside_payment_mc, 14),
        Visa        (R.string.outside_payment_visa, 19),
        /**
         * LevelUp is marked unavailable, so getAllAvailable leaves it out.
         */
        LevelUp     (R.string.levelup_payment_payment, 30, false);

        public final int id;
        private String mTitle;
        public final boolean isAvailable;

        OutsidePaymentType(int titleRes, int id, boolean isAvailable) {
            this.id = id;
            mTitle = LocalizationManager.getString(titleRes);
            this.isAvailable = isAvailable;
        }

        OutsidePaymentType(int titleRes, int id) {
            this (titleRes, id, true);
        }

        @Override
        public String toString() {
            return mTitle;
        }

        /**
         * Returns null for an id with no entry.
         */
        public static OutsidePaymentType fromId(int id) {
            for (OutsidePaymentType method : values()) {
                if (method.id == id) {
                    return method;
                }
            }

            return null;
        }

        public static List<OutsidePaymentType> getAllAvailable() {
            // Returns every entry whose isAvailable flag is true, in declaration order.
            return ListHelper.filter(Arrays.asList(values()), new ListHelper.ItemDelegate<OutsidePaymentType, Boolean>() {
                @Override
                public Boolean getItem(OutsidePaymentType outsidePaymentType) {
                    return outsidePaymentType.isAvailable;
                }
            });
        }
    }

    /**
     * Types of credit cards which could be used in payments
     */
    public enum CreditCardType {
        /**
         * The ids are the values that CreditCardType.fromId maps back to entries.
         */
        Other                       (0, "Other"),
        AmericanExpress             (1, "American Express"),
        CarteAurore                 (2, "Carte Aurore"),
        CartesBancaires             (3, "Cartes Bancaires"),
        CitibankFinancial           (4, "Citibank Financial"),
        Dankort                     (5, "Dankort"),
        DinersClub                  (6, "Diners Club"),
        Discover                    (7, "Discover"),
        Electron                    (8, "Electron"),
        Finax                       (9, "Finax"),
        JCB                         (10, "JCB"),
        Kopkort                     (11, "Kopkort"),
        LaserCard                   (12, "LaserCard"),
        Maestro                     (13, "Maestro"),
        MasterCard                  (14, "MasterCard"),
        PrivateLabel                (15, "Private Label"),
        RevolutionCard              (16, "Revolution Card"),
        Solo                        (17, "Solo"),
        UnbrandedATM                (18, "Unbranded ATM"),
        Visa                        (19, "Visa");

        public final int id;
        public final String title;

        CreditCardType(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }

        public static CreditCardType fromId(int id) {
            for (CreditCardType method : values()) {
                if (method.id == id) {
                    return method;
                }
            }

            return null;
        }

        /**
         * Matching is exact and case sensitive on the listed uppercase codes. For example, "VISA"
         * and "V" give Visa, but "Visa" gives Other.
         */
        public static CreditCardType fromString(String s) {
            switch (s) {
                case "VISA":
                case "VISAFLEET":
                case "V":
                    return CreditCardType.Visa;
                case "MASTERCARD":
                case "MC":
                case "M":
                    return CreditCardType.MasterCard;
                case "AMERICANEXPRESS":
                case "AMEX":
                case "X":
                    return CreditCardType.AmericanExpress;
                case "DISC":
                case "DISCOVER":
                case "R":
                    return CreditCardType.Discover;
                case "DINERSCLUB":
                    return CreditCardType.DinersClub;
                case "MAESTRO":
                    return CreditCardType.Maestro;

            }

            return CreditCardType.Other;
        }
    }

    /**
     * One field for extractFieldsDescrFromJson: the JSON key, the title string resource and
     * whether to format it as currency, which defaults to false.
     */
    static class JsonField {
        String fieldName;
        int fieldTitleResId;
        boolean isMoney;
        public JsonField(String fieldName, int titleResId) {
            this(fieldName, titleResId, false);
        }

        public JsonField(String fieldName, int titleResId, boolean isMoney) {
            this.fieldName = fieldName;
            this.fieldTitleResId = titleResId;
            this.isMoney = isMoney;
        }
    }

    /**
     * getType reads the type key from a payment's JSON map and returns null when it is absent; the
     * kinds below are compared against it.
     */
    public static class GiftCardPaymentInfo {
        public static final String TYPE_NODE = "type";
        public double remainingBalance;
        public String code;
        public Integer logId;
        public int id;
        public String type;

        public static String getType(HashMap<String, Object> memo) {
            return (String)memo.get(TYPE_NODE);
        }

        public static class GiftCardPaymentType {
            /**
             * iConnect gift card
             */
            public static final String iConnect = "iconnect";

            /**
             * house account
             */
            public static final String houseAccount = "houseaccount";

            /**
             * Givex gift card
             */
            public static final String givex = "givex";

            /**
             * LevelUp gift card
             */
            public static final String levelUp = "levelUp";

            /**
             * External gift card
             */
            public static final String external = "external";
        }
    }

    /**
     * Result of comparing tendered cash with the amount due: change is never negative, and
     * rounding is the amount absorbed by cash rounding.
     */
    public static class ChangeInfo {
        public double change = 0;
        public double rounding = 0;

        public boolean hasDifference() {
            return this.rounding != 0 || this.change != 0;
        }

        /**
         * Zeroes the change while keeping the rounding.
         */
        public void clearChange() {
            this.change = 0;
        }

        /**
         * Underpayments smaller than this many cents may be absorbed as rounding.
         */
        private static final int ROUNDING_CENTS_THRESHOLD = 5;

        public static ChangeInfo buildInfo(double requestedAmount, double restToPay) {
            ChangeInfo info = new ChangeInfo();

            // Equal amounts give a zero result, so hasDifference is false.
            if (requestedAmount == restToPay) {
                return info; // no change to give
            }

            double change = Money.subtract(requestedAmount, restToPay);
            // With cash rounding off, an underpayment gives neither change nor rounding.
            if (!DBCompany.isCashRoundingEnabled()) {
                info.change = change > 0 ? change : 0;
                return info;
            }

            // Example with rounding on and nearest mode: 20.00 against 17.48 gives 252 cents,
            // change 2.50 and rounding 0.02; with always-up rounding the change is 2.55 and the
            // rounding -0.03.
            int changeInCents = (int)Money.multiply(change, 100);
            if (changeInCents > 0) { // Customer paid more than needed
                info.change = roundCash(change);
                info.rounding = Money.subtract(change, info.change);
            } else { // Customer paid less than needed
                // An underpayment of 1 to 4 cents becomes negative rounding only when auto
                // rounding is enabled; larger shortfalls leave the result empty.
                boolean isOverLimit = Math.abs(changeInCents) >= ROUNDING_CENTS_THRESHOLD;
                if (DBCompany.isAutoCashRoundingEnabled() && !isOverLimit) {
                    info.rounding = change;
                }
            }

            return info;
        }

        private static double roundCash(double cashAmount) {
            if (!DBCompany.isCashRoundingEnabled()) {
                return Money.roundToCents(cashAmount);
            }

            // Moves to a 5-cent step. In nearest mode remainders of 1 or 2 cents round down and 3
            // or 4 round up; otherwise any remainder rounds up. Example: 0.03 becomes 0.05.
            int amount = (int) Money.multiply(cashAmount, 100);
            int mod = amount % 5;
            if (mod == 0) {
                return Money.roundToCents(cashAmount);
            }

            amount = (int)Math.floor(amount / 5.0);
            mod = DBCompany.isCashRoundingToNearest() && mod < 3 ? 0 : 5;
            amount = amount * 5 + mod;

            return Money.roundToCents((double)amount / 100.0);
        }

        public static double roundCashDown(double cashAmount) {
            if (!DBCompany.isCashRoundingEnabled()) {
                return Money.roundToCents(cashAmount);
            }

            // Integer division truncates toward zero, so -7.23 becomes -7.20 just as 7.23 becomes
            // 7.20.
            int amount = (int) Money.multiply(cashAmount, 100);
            amount = (amount / 5) * 5;

            return Money.roundToCents((double) amount / 100.0);
        }
    }
}
