/*
 * Asks the server to refund a stored LevelUp transaction, sending the serialized LevelUpResponse
 * as the raw request body instead of params. A reply with a "data" object is reported as success,
 * with that object as a string. A reply without it, or a request error, is reported as failure,
 * and an error supplies its message.
 */
package com.velmeren.Syncronization.LevelUp

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask

import org.json.JSONObject

/**
 * Calls "pos/payment/levelup/refund" api and reports success if the response contains data
 */
class LevelUpPaymentRefundTask(
        private val transactionData: LevelUpPaymentProposeTask.LevelUpResponse,
        val listener: LevelUpPaymentRefundCompletionListener?
) : AuthenticatedJsonTask(1, RESOURCE_URL, null) {
    companion object {
        private const val RESOURCE_URL = "pos/payment/levelup/refund"
    }

    interface LevelUpPaymentRefundCompletionListener {
        fun onLevelUpPaymentRefundCompleted(success: Boolean, message: String?, refundTransaction: String?)
    }

    /**
     * The whole body comes from transactionData, which is why the constructor passes null params.
     */
    override fun getRequestBody(): String {
        return transactionData.toString()
    }

    override fun onError(error: Exception) {
        super.onError(error)
        notifyCompletionListeners(false, error.message, null)
    }

    override fun onReceivedValidJson(json: JSONObject) {
        super.onReceivedValidJson(json)

        val data = json.optJSONObject("data")

        if (data == null) {
            // No "data" means failure with a null message, which DBLevelUpPayment.cancel wraps in
            // an exception unchanged.
            notifyCompletionListeners(false, null, null)
        } else {
            notifyCompletionListeners(true, null, data.toString())
        }
    }

    private fun notifyCompletionListeners(success: Boolean, message: String?, refundTransaction: String?) {
        logServerResponse()
        listener?.onLevelUpPaymentRefundCompleted(success, message, refundTransaction)
    }
}
