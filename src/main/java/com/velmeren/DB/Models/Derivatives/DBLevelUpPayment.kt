/*
 * Models a payment settled through LevelUp, stored in the shared DBPayment table. The LevelUp
 * transaction lives on the owning order's custom attributes, not on the payment. cancel sends that
 * transaction to LevelUpPaymentRefundTask and clears it only once the refund succeeds.
 * getPaymentDetails reads the same attribute to show its uuid. getPaymentsGroup and getMethodName
 * classify payments by provider id and payment type.
 */
package com.velmeren.DB.Models.Derivatives

import com.activeandroid.annotation.Table
import com.velmeren.Configuration.PaymentMethod
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBPayment
import com.velmeren.R
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentRefundTask
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.LocalizationManager

/**
 * Class that represents a LevelUp payment
 */
@Table(name = "DBPayment", id = "_id")
class DBLevelUpPayment : DBPayment() {

    /**
     * Matched against creditCardProviderId in getPaymentsGroup to pick out LevelUp payments among
     * all payments of an order.
     */
    companion object {
        const val PROVIDER_ID = 30
    }

    /**
     * Cancels this payment by refunding its LevelUp transaction. Reports an error to the callback if the refund fails
     */
    override fun cancel(resultCallback: Callback<*>) {
        val order = order ?: run {
            // Without an order there is no stored transaction to refund, so cancelling succeeds at once.
            resultCallback.onSuccess(null)
            return
        }

        // Because the transaction is stored on the order, every LevelUp payment of that order
        // refers to the same transaction, and cancelling any of them refunds it.
        val levelUpTransaction = order.getCustomAttributes().levelUpTransaction
        if (levelUpTransaction == null) {
            resultCallback.onSuccess(null)
        } else {
            val task = LevelUpPaymentRefundTask(levelUpTransaction,
                    object : LevelUpPaymentRefundTask.LevelUpPaymentRefundCompletionListener {
                        override fun onLevelUpPaymentRefundCompleted(success: Boolean, message: String?, refundTransaction: String?) {
                            if (success) {
                                // Clearing happens only on success, so a second cancel finds null
                                // and succeeds without a new request. After a failure the
                                // transaction stays, and a later cancel sends the refund again.
                                order.getCustomAttributes().levelUpTransaction = null
                                resultCallback.onSuccess(null)
                            } else {
                                // The refund task passes a null message when the reply lacks a
                                // "data" object, so this exception can carry a null message.
                                resultCallback.onError(Exception(message))
                            }
                        }
                    })
            // resultCallback is invoked only from the listener above, so the caller learns the
            // outcome whenever the task reports completion, not when cancel returns.
            task.execute()
        }
    }

    /**
     * With no order, the group is just this payment. Otherwise it is filtered from the order's
     * payments, so this payment appears only if it matches the provider and type test itself.
     */
    override fun getPaymentsGroup(): List<DBPayment> {
        val order = order ?: return listOf(this)

        return order.getPayments().filter {
            it.creditCardProviderId == PROVIDER_ID && (
                    it.paymentType == PaymentMethod.Type.GiftCard ||
                            it.paymentType == PaymentMethod.Type.OutsidePayment ||
                            it.paymentType == PaymentMethod.Type.RewardPoints)
        }
    }

    override fun getMethodName(): String {
        var paymentTypeName = ""
        // Any other payment type leaves the name empty, and the format string is then filled with
        // an empty type name.
        when (paymentType) {
            PaymentMethod.Type.GiftCard -> paymentTypeName = LocalizationManager.getString(R.string.levelup_payment_gc)
            PaymentMethod.Type.OutsidePayment -> paymentTypeName = LocalizationManager.getString(R.string.levelup_payment_payment)
            PaymentMethod.Type.RewardPoints -> paymentTypeName = LocalizationManager.getString(R.string.levelup_payment_discount)
            else -> {}
        }

        return LocalizationManager.getString(R.string.payment_level_up_format, paymentTypeName)
    }

    /**
     * Returns the LevelUp reward-points method whatever this payment's paymentType is.
     */
    override fun getPaymentMethod(): PaymentMethod? {
        return PaymentMethod.getPaymentMethodWithId(PaymentMethod.REWARDPOINTS_LEVELUP_ID)
    }

    override fun getPaymentDetails(isReceiptMode: Boolean): String {
        val rewardPointsTypeId = PaymentMethod.Type.RewardPoints.id

        // Only payments whose paymentMethodId equals the reward-points type id get details. All
        // others, including a null id, get an empty string.
        if (paymentMethodId == null || paymentMethodId != rewardPointsTypeId) {
            return ""
        }

        val order = order ?: return ""

        val customAttributes = order.getCustomAttributes() ?: return ""

        // Each missing link in the order, attributes, transaction and uuid chain yields "", so
        // callers never receive null.
        val levelUpTransaction = customAttributes.levelUpTransaction ?: return ""
        return levelUpTransaction.uuid ?: ""
    }
}
