/*
 * Runs as a post-payment step that refunds the LevelUp transaction stored on a returned order. The
 * init block shows the same localized rollback text as both the title and the status fragment.
 * onInit calls execute at once, and execute ends with success when there is no order, no returned
 * order or no stored LevelUp transaction. Otherwise it starts a LevelUpPaymentRefundTask. The
 * task's completion listener then reports either an error or success to the callback from
 * getCallback.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing

import com.velmeren.DB.Models.DBPayment
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment
import com.velmeren.R
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentRefundTask
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.Helpers.LogManager

class LevelUpRefundPostProcessing : PostPaymentsProcessing() {
    /**
     * The payment record that a successful refund updates; nothing in this class assigns it.
     */
    var levelUpRefundPayment: DBLevelUpPayment? = null

    init {
        val statusText = LocalizationManager.getString(R.string.level_up_rollback)
        setTitle(statusText)
        val fragment = SimpleStatusPostProcessingFragment()
        fragment.setStatusText(statusText)
        setFragment(fragment)
    }

    override fun onInit() {
        // No user input is awaited, so the refund starts as soon as the step is initialized.
        execute()
    }

    override fun execute() {
        val order = getOrder()
        if (order == null) {
            LogManager.log("No order, skipping")
            notifyCallbackWithSuccess()
            return
        }

        val returnedOrder = order.returnedOrder
        if (returnedOrder == null) {
            LogManager.log("No returned order, skipping")
            notifyCallbackWithSuccess()
            return
        }

        // The custom attributes are asserted non-null, so an order without them throws here
        // instead of skipping. The transaction read here is the one LevelUpPaymentFragment stores
        // after a completed payment.
        val levelUpTransaction = order.getCustomAttributes()!!.levelUpTransaction
        if (levelUpTransaction == null) {
            LogManager.log("No levelUp transaction, skipping")
            notifyCallbackWithSuccess()
            return
        }


        val levelUpRefundTask = LevelUpPaymentRefundTask(
            levelUpTransaction,
            object:LevelUpPaymentRefundTask.LevelUpPaymentRefundCompletionListener{
                override fun onLevelUpPaymentRefundCompleted(
                    success: Boolean,
                    errorMessage: String?,
                    refundTransaction: String?
                ) {
                    // A failed refund is shown and reported as an error, so checkout does not go
                    // on as if the payment was refunded.
                    if (!success) {
                        ICAlertDialog.error(errorMessage)
                        // The dialog and the exception carry the same message; when errorMessage
                        // is null, both get none.
                        getCallback()?.onError(Exception(errorMessage))
                        return
                    }
                    // When the refund succeeds and the transaction total is above zero, levelUpRefundPayment
                    // must be set before the task completes, or the !! throws. That payment is then marked
                    // refunded and keeps the refund transaction data.
                    if (success && levelUpTransaction.totalAmount > 0) {
                        levelUpRefundPayment!!.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id
                        levelUpRefundPayment!!.externalTransactionData = refundTransaction
                    }
                    notifyCallbackWithSuccess()
                }
            })

        levelUpRefundTask.execute()
    }

    /**
     * Every path that is not an error ends here with null data; if there is no callback, the
     * result is dropped.
     */
    private fun notifyCallbackWithSuccess() {
        val callback = getCallback()
        callback?.onSuccess(null)
    }
}
