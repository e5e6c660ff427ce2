/*
 * Sends an order's payments to SumUp as checkout transactions once payment is done, or, when the
 * refund flag is set, refunds the SumUp payments recorded on the returned order, showing progress
 * in a status fragment. For a sale, payments are grouped by transaction type into tasks and at
 * most two are queued; they run one at a time, each completion calling createSumupTransactions
 * again until none remain. For a refund, recorded amounts are refunded one per callback round and
 * successes are remembered so a retry resumes where it stopped. setIsRefund must be called before
 * onInit, and the fragment's retry and skip buttons lead back here through onRetry and onSkip.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.fenvevo.tapi.sdk.domain.model.TransactionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Post-payment step that is also the listener of its own status fragment.
 */
public class SumupTransactionProcessing
        extends PostPaymentsProcessing
        implements SimpleStatusPostProcessingFragment.EventListener {

    /**
     * Tasks for the sale path in send order, credit first and then cash or other;
     * createSumupDataCreationTasks fills it and createSumupTransactions works through it.
     */
    private final List<SumupDataCreationTask> mSumupDataCreationTasks = new ArrayList<>();

    /**
     * Checkout references already refunded in this step, so a retry after a failed refund does not
     * refund them a second time.
     */
    private final Set<String> mRefundedPaymentIds = new HashSet<>();

    /**
     * Chooses the refund path or the sale path in sendTransactionsIfNeeded; false unless
     * setIsRefund says otherwise.
     */
    private boolean mIsRefund;

    public SumupTransactionProcessing() {
        // The fragment gets this object as listener so its retry and skip presses reach onRetry
        // and onSkip.
        SimpleStatusPostProcessingFragment fragment = new SimpleStatusPostProcessingFragment();
        setFragment(fragment);
        fragment.setListener(this);
    }

    @Override
    public void onInit() {
        // The step starts its work as soon as it is initialised.
        execute();
    }

    @Override
    public void execute() {
        DBOrder order = getOrder();
        // A missing order counts as a finished step, not a failure, so the payment flow carries
        // on.
        if (order == null) {
            log("No order, skipping");
            notifyCallbackWithSuccess();
            return;
        }

        sendTransactionsIfNeeded(order);
    }

    @Override
    public void onStop() throws Exception {
        super.onStop();
        log("Stop transaction");

        // The reset result is given to a fresh callback that this step does not act on, so
        // stopping does not wait for it.
        SumUpManager.reset(new Callback<>()); // Stop the current operation
    }

    private void sendTransactionsIfNeeded(DBOrder order) {
        setTitle(LocalizationManager.getString(R.string.sending_transaction_to_sumup));
        // Retry starts hidden; only a failed refund shows it.
        setRetryButtonVisible(false);

        if (isRefund()) {
            refundSumupTransactions(order);
        } else {
            createSumupDataCreationTasks(order);
        }
    }

    private void createSumupDataCreationTasks(DBOrder order) {
        // Keyed by transaction type: all CreditCard payments share one task, all Cash payments
        // another, and every other payment type shares a third.
        Map<TransactionType, SumupDataCreationTask> sumupDataCreationTaskCandidates = new HashMap<>();

        for (DBPayment payment : order.getPayments()) {
            PaymentMethod.Type paymentType = payment.getPaymentType();
            // Payments without a type are neither summed nor reported to the SDK.
            if (paymentType == null){
                continue;
            }
            if (paymentType == PaymentMethod.Type.CreditCard){
                // Card payments whose stored response carries a SumUp POS checkout id are reported
                // to the SDK as complete.
                notifyTapiSdkAboutOrderCompleteForPayment(payment);
            }

            TransactionType transactionType = SumupDataCreationTask.transactionTypeFrom(paymentType);
            SumupDataCreationTask sumupDataCreationTask = sumupDataCreationTaskCandidates.get(transactionType);
            if (sumupDataCreationTask == null) {
                // The task starts at zero and collects the amounts below; the first payment of a
                // group sets its transaction type and tip flag.
                sumupDataCreationTask = sumupDataCreationTask(paymentType, 0.0);
                sumupDataCreationTaskCandidates.put(transactionType, sumupDataCreationTask);
            }

            // Each payment is rounded to cents on its own before summing, e.g. 12.50 and 7.25 give
            // 1250 + 725 = 1975 cents for that group.
            int paymentAmountInCents = (int) Money.roundToCents(payment.paymentAmount * 100.0);
            sumupDataCreationTask.setAmountInCents(sumupDataCreationTask.getAmountInCents() + paymentAmountInCents);
            // The last payment of the group wins; its authorization code and deferred flag decide
            // in execute whether a new checkout is needed.
            sumupDataCreationTask.setPayment(payment);
        }


        // At most two transactions are sent: the credit one and either the cash or the other one
        // The first transaction is expected to contain the fiscalization info

        SumupDataCreationTask sumupDataCreationTask;

        // Credit is queued first so it gets the fiscalization flag when present; when both cash
        // and other groups exist, the other group is not queued.
        sumupDataCreationTask = sumupDataCreationTaskCandidates.get(TransactionType.CREDIT.INSTANCE);
        if (sumupDataCreationTask != null) {
            mSumupDataCreationTasks.add(sumupDataCreationTask);
        }

        sumupDataCreationTask = sumupDataCreationTaskCandidates.get(TransactionType.CASH.INSTANCE);
        if (sumupDataCreationTask != null) {
            mSumupDataCreationTasks.add(sumupDataCreationTask);
        }
        else {
            sumupDataCreationTask = sumupDataCreationTaskCandidates.get(TransactionType.OTHER.INSTANCE);
            if (sumupDataCreationTask != null) {
                mSumupDataCreationTasks.add(sumupDataCreationTask);
            }
        }

        if (mSumupDataCreationTasks.isEmpty()) {
            // No usable payments: fall back to an empty credit transaction
            sumupDataCreationTask = sumupDataCreationTask(PaymentMethod.Type.CreditCard, 0.0);
            mSumupDataCreationTasks.add(sumupDataCreationTask);
        }

        // Select the task that will contain fiscalization info
        mSumupDataCreationTasks.get(0).isFiscaliationInfoNeeded = true;

        // Starts the chain that sends the queued tasks one after another.
        createSumupTransactions(order);
    }

    /**
     * Reads the stored raw SumUp response from the payment's external transaction data and parses
     * it; a missing or unparsable response gives null, so callers handle bad data like no data.
     */
    private static SumUpManager.ObjectsMap extractSumupResponse(DBPayment payment){
        Object rawResponse= payment.getExternalTransactionDataMap().get("RawResponse");
        if (rawResponse == null){
            return null;
        }
        try{
            return JsonParser.fromJson(rawResponse.toString(), SumUpManager.ObjectsMap.class);
        }
        catch (Exception e){
            return null;
        }
    }

    private void notifyTapiSdkAboutOrderCompleteForPayment(DBPayment payment){
        SumUpManager.ObjectsMap responseMap = extractSumupResponse(payment);
        if (responseMap == null){
            return;
        }

        Object posCheckoutID = responseMap.get("sumupPosCheckoutID");
        // Only a String id triggers the notification; anything else is ignored.
        if (posCheckoutID instanceof String){
            SumUpManager.sendPosOrderCompleteNotification((String)posCheckoutID);
        }
    }

    /**
     * Builds an empty task for a payment type; tips are enabled only when the payment method
     * exists and its settings ask for a tip prompt.
     */
    private static SumupDataCreationTask sumupDataCreationTask(PaymentMethod.Type paymentType, double amount){
        PaymentMethod paymentMethod = PaymentMethod.getPaymentMethodWithType(paymentType);
        DBPaymentSettings paymentSettings = paymentMethod != null ? paymentMethod.getPaymentSettings() : null;

        SumupDataCreationTask sumupDataCreationTask = new SumupDataCreationTask();
        sumupDataCreationTask.setTipEnabled(paymentSettings != null && paymentSettings.isTipPromptNeeded());
        sumupDataCreationTask.setAmount(amount);
        sumupDataCreationTask.setTransactionType(paymentType);
        return sumupDataCreationTask;
    }

    /**
     * Starts the first incomplete task and returns; its callback marks it complete and calls this
     * method again, so tasks run strictly one at a time in list order. A failure also marks the
     * task complete, so it is logged and passed over instead of blocking the rest. Success is
     * reported only when every task is complete.
     */
    private void createSumupTransactions(DBOrder order) {
        for(SumupDataCreationTask sumupDataCreationTask : mSumupDataCreationTasks){
            if(sumupDataCreationTask.isComplete()){
                continue;
            }

            sumupDataCreationTask.execute(order, new Callback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    // A task can be ended early by onProgress and then get its real result later;
                    // this guard makes the later callback a no-op so the queue does not advance
                    // twice.
                    if (sumupDataCreationTask.isComplete()) {
                        return;
                    }
                    sumupDataCreationTask.setComplete(true);
                    createSumupTransactions(order);
                }

                @Override
                public void onProgress(Object value) {
                    // Non-string or empty progress values fall back to the default sending title.
                    String progressMessage = value instanceof String ? value.toString() : null;
                    setTitle(TextUtils.isEmpty(progressMessage)
                            ? LocalizationManager.getString(R.string.sending_transaction_to_sumup)
                            : progressMessage);

                    // A progress update while the manager is in its Error state ends the task at
                    // once through onError, which moves the queue on.
                    if (SumUpManager.getsTransactionState() == SumUpManager.TransactionState.Error) {
                        onError(new ICException("Sumup transaction failed: " + value));
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (sumupDataCreationTask.isComplete()) {
                        return;
                    }
                    log("SumupDataCreationTask failed: %s", e == null ? "Unknown error" : e.getLocalizedMessage());
                    sumupDataCreationTask.setComplete(true);
                    createSumupTransactions(order);
                }
            });
            // Only one task is in flight; the loop is left until its callback calls this method
            // again.
            return;
        }

        notifyCallbackWithSuccess();
    }

    /**
     * Refund amounts come from the returned order's sumupAppliedPayments, the map the sale path
     * fills in createSumupCheckout, keyed by checkout reference.
     */
    private void refundSumupTransactions(DBOrder order) {
        DBOrder returnedOrder = order.getReturnedOrder();

        if (returnedOrder == null){
            // A missing original order is reported as an error, while an empty payments map below
            // ends the step successfully.
            notifyCallbackWithError(new ICException("The original order not found"));
            return;
        }

        Map<String, Double> appliedPaymentsMap = returnedOrder.getCustomAttributes().sumupAppliedPayments;

        refundSumupTransactions(order, appliedPaymentsMap);
    }

    /**
     * Entries with a non-zero amount are refunded one at a time; each success is remembered so a
     * retry skips it, and the step finishes once none remain. Failure shows the message and leaves
     * the step open for retry or skip. The cast to long drops any fractional part of the amount.
     */
    private void refundSumupTransactions(DBOrder order, Map<String, Double> appliedPaymentsMap) {
        if (appliedPaymentsMap.isEmpty()) {
            log("Sumup post processing refund was called but order %s doesn't contain any unprocessed Sumup payment ids", order.mobileId);
            notifyCallbackWithSuccess();
            return;
        }


        for (String paymentId : appliedPaymentsMap.keySet()) {
            Double amount = appliedPaymentsMap.get(paymentId);
            // Zero, null and already refunded entries are skipped; e.g. {A: 1250.0, B: 0.0}
            // refunds only A with 1250, then the rerun finds nothing left and reports success.
            if (amount != null && amount != 0 && !mRefundedPaymentIds.contains(paymentId)) {
                SumUpManager.refund((long) amount.doubleValue(), paymentId, new Callback<SumUpManager.ObjectsMap>() {
                    @Override
                    public void onSuccess(SumUpManager.ObjectsMap result) {
                        mRefundedPaymentIds.add(paymentId);
                        refundSumupTransactions(order, appliedPaymentsMap);
                    }

                    @Override
                    public void onError(Exception e) {
                        log("Sumup post processing refund failed: %s", e == null ? "Unknown error" : e.getLocalizedMessage());
                        String errorMessage = "Sumup transaction failed. ";
                        if (e != null) {
                            errorMessage += e.getMessage();
                        }
                        setTitle(errorMessage);
                        // The step stays open; retry runs execute again, which re-reads the map
                        // and skips refunded ids, and skip ends the step.
                        setRetryButtonVisible(true);
                    }
                });
                // One refund is in flight at a time; its success callback continues with the next
                // entry.
                return;
            }
        }

        notifyCallbackWithSuccess();
    }

    @Override
    public void onRetry() {
        // Retry reruns the whole step from execute.
        execute();
    }

    @Override
    public void onSkip() {
        // A loading dialog covers the wait; either outcome dismisses it and finishes the step
        // successfully, so skipping never fails the flow.
        AlertDialog alert = ICProgressDialog.loading();

        SumUpManager.skipWaitingForUserAction(new Callback<Object>() {
            @Override
            public void onSuccess(Object result) {
                alert.dismiss();
                notifyCallbackWithSuccess();
            }

            @Override
            public void onError(Exception e) {
                alert.dismiss();
                notifyCallbackWithSuccess();
            }
        });
    }

    @Override
    public void setTitle(String title) {
        // Mirrors the title into the fragment's status text and redraws it; with no fragment only
        // the base title is set.
        super.setTitle(title);

        SimpleStatusPostProcessingFragment fragment = (SimpleStatusPostProcessingFragment) getFragment();
        if (fragment == null) {
            return;
        }

        fragment.setStatusText(title);
        fragment.invalidateView();
    }

    /**
     * Shows or hides the fragment's retry button; does nothing when no fragment is attached.
     */
    public void setRetryButtonVisible(boolean retryVisible) {
        SimpleStatusPostProcessingFragment fragment = (SimpleStatusPostProcessingFragment) getFragment();
        if (fragment == null) {
            return;
        }

        fragment.setRetryButtonVisible(retryVisible);
    }

    private void notifyCallbackWithSuccess() {
        // Reports success through the base onSuccess, then drops the callback reference.
        onSuccess();
        setCallback(null);
    }

    private void notifyCallbackWithError(Exception error) {
        // Errors go straight to the callback and are dropped when none is set; the callback is
        // kept, so a later retry can still report.
        Callback callback = getCallback();
        if (callback == null) {
            return;
        }
        callback.onError(error);
    }

    public void setIsRefund(boolean isRefund) {
        // Must be set before onInit, because execute picks the path from it.
        mIsRefund = isRefund;
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    /**
     * One SumUp checkout for a group of same-type payments: amount in cents, tip flag, type and,
     * once known, the checkout reference. Whether it is complete is tracked by the outer queue;
     * execute only reports back.
     */
    private static class SumupDataCreationTask {
        /**
         * Set to true only on the first queued task.
         */
        private boolean isFiscaliationInfoNeeded = false;
        /**
         * Read from the payment's stored response; a deferred payment gets no new checkout.
         */
        private boolean isDeferred = false;
        private boolean isTipEnabled;
        private TransactionType transactionType;
        /**
         * Taken from the payment's authorization code or from the startTransaction result; once it
         * is set, execute skips creating a checkout.
         */
        private String mCheckoutRef;
        private String mFiscalizationInfo;
        private DBPayment mPayment;
        private int amountInCents;
        private boolean mIsComplete = false;

        public SumupDataCreationTask() {
        }

        public boolean isComplete() {
            return mIsComplete;
        }

        public void setComplete(boolean complete) {
            mIsComplete = complete;
        }

        public DBPayment getPayment() {
            return mPayment;
        }

        public void setPayment(DBPayment payment) {
            mPayment = payment;

            if (payment == null) {
                return;
            }

            // Any existing authorization code counts as a checkout reference, so this payment
            // group is not sent again.
            mCheckoutRef = payment.authorizationTransactionCode;

            SumUpManager.ObjectsMap sumupResponse = extractSumupResponse(payment);
            if (sumupResponse == null) {
                return;
            }

            Object isDeferredObject = sumupResponse.get("deferred");
            if (isDeferredObject instanceof Boolean) {
                isDeferred = (boolean) isDeferredObject;
            }
        }

        public void setAmount(double amount) {
            // Converts a currency amount to cents, e.g. 19.75 becomes 1975.
            this.amountInCents = (int) Money.roundToCents(amount * 100.0);
        }

        public int getAmountInCents(){
            return amountInCents;
        }

        public void setAmountInCents(int amountInCents){
            this.amountInCents = amountInCents;
        }

        public void setTransactionType(PaymentMethod.Type paymentType) {
            this.transactionType = transactionTypeFrom(paymentType);
        }

        static TransactionType transactionTypeFrom(PaymentMethod.Type paymentType) {
            // A null type maps to OTHER.
            if (paymentType == null) {
                return TransactionType.OTHER.INSTANCE;
            }

            switch (paymentType) {
                case CreditCard:
                    return TransactionType.CREDIT.INSTANCE;
                case Cash:
                    return TransactionType.CASH.INSTANCE;
                default:
                    return TransactionType.OTHER.INSTANCE;
            }
        }

        public TransactionType getTransactionType(){
            return transactionType;
        }

        public void setTipEnabled(boolean tipEnabled){
            // Once true the flag stays true; passing false never clears it.
            this.isTipEnabled = this.isTipEnabled || tipEnabled; // It should be enabled if the setting is enabled in at least one payment method involved in this payment request
        }


        public void execute(DBOrder order, Callback<Object> callback){
            // A new checkout is created only when there is no reference and the payment is not
            // deferred; otherwise the task reports success at once.
            if (mCheckoutRef == null && !isDeferred){
                createSumupCheckout(order, callback);
            }
            else {
                callback.onSuccess(this);
            }
        }

        private void createSumupCheckout(DBOrder order, Callback<Object> callback) {
            // Currency code is null when there is no current company or it has no currency.
            String customerAccount = order.getExternalCustomerId();
            DBCompany company = DBCompany.currentCompany();
            DBCurrency currency = company == null ? null : company.getCurrency();
            String currencyCode = currency == null ? null : currency.currencyCode;
            // A random POS checkout id, recorded against the order's mobile id through an external
            // mapping before the transaction starts.
            String checkoutID = UUID.randomUUID().toString();


            Set<String> sumupAppliedDiscounts = order.getCustomAttributes().sumupAppliedDiscounts;
            // Copied so ids can be removed while the set is iterated; e.g. applied {d1, d2} with
            // only d1's discount on the order sends [d1]. Ids with no matching discount record are
            // kept.
            List<String> sumupConfirmedDiscounts = new ArrayList<>(sumupAppliedDiscounts);
            DBExternalMapping.createForSumUpOrder(checkoutID, order.mobileId);

            for (String id : sumupAppliedDiscounts) {
                DBDiscount discount = DBDiscount.findByExternalId(id);
                if (discount == null) {
                    continue;
                }

                boolean isAppliedDiscount = CollectionsKt.any(order.getOrderDiscounts(), new Function1<DBOrderDiscount, Boolean>() {
                    @Override
                    public Boolean invoke(DBOrderDiscount orderDiscount) {
                        return Objects.equals(orderDiscount.discountId, discount.id);
                    }
                });

                if (!isAppliedDiscount) {
                    sumupConfirmedDiscounts.remove(id);
                }
            }

            SumUpManager.ObjectsMap checkoutData = new SumUpManager.ObjectsMap() {
                {
                    put("pos_checkout_id", checkoutID);
                    // Type is the mapped TransactionType and total is this task's sum in cents;
                    // skip_tip is the inverse of the tip flag.
                    put("type", getTransactionType());
                    put("total", getAmountInCents());
                    put("customer_account_uid", customerAccount);
                    put("discounts_applied", sumupConfirmedDiscounts);
                    put("skip_signin", SumUpManager.shouldSkipSignIn());
                    put("skip_tip", !isTipEnabled);
                    put("skip_reward_notification", SumUpManager.shouldSkipRewardNotification());
                }
            };

            final String finalCurrencyCode = currencyCode;
            SumUpManager.ObjectsMap orderData = new SumUpManager.ObjectsMap() {
                {
                    put("currency", finalCurrencyCode);
                    put("pos_order_id", order.temporaryOrderId);
                    // Products are sent empty and subtotal equals the task total, while tax is the
                    // whole order's tax in cents, the same for every task.
                    put("products", new ArrayList<>());
                    put("subtotal", getAmountInCents());
                    put("tax", (int) Money.roundToCents(order.getTaxAmount() * 100.0));
                }
            };

            SumUpManager.ObjectsMap transactionData = new SumUpManager.ObjectsMap() {
                {
                    put("checkout", checkoutData);
                    put("order", orderData);
                }
            };

            SumUpManager.startTransaction(transactionData, new Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    // A null result or a non-string reference goes through this callback's
                    // onError, which passes it on to the task callback.
                    if (result == null) {
                        onError(new ICException("No response data"));
                        return;
                    }

                    Object checkoutRef = result.get("checkout_reference");
                    Object refundableAmount = result.get("refundable_amount");

                    if (!(checkoutRef instanceof String)) {
                        onError(new ICException("Checkout reference is not a string"));
                        return;
                    }

                    mCheckoutRef = (String) checkoutRef;

                    // The refundable amount is stored only when it arrives as a Long, keyed by the
                    // new checkout reference; the refund path later casts it back to long
                    // unchanged.
                    if (refundableAmount instanceof Long){
                        Double sumupPaymentAmount = ((Long) refundableAmount).doubleValue();
                        order.getCustomAttributes().sumupAppliedPayments.put(mCheckoutRef, sumupPaymentAmount);
                    }

                    // Applied discounts are cleared after the first successful checkout, so a
                    // second task in the same order sends none.
                    order.getCustomAttributes().sumupAppliedDiscounts.clear();
                    // Here this is the anonymous callback, not the task; the queue's onSuccess
                    // does not use the value.
                    callback.onSuccess(this);
                }

                @Override
                public void onProgress(Object value) {
                    callback.onProgress(value);
                }

                @Override
                public void onError(Exception e) {
                    if (e != null) {
                        e.getMessage();
                    }
                    // Errors, including null, are passed on so the queue logs them and moves on.
                    callback.onError(e);
                }
            });
        }
    }
}
