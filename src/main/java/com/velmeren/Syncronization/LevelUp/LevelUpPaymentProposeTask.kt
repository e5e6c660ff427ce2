/*
 * Posts QR payment data, an amount and the order's map form to a LevelUp endpoint, then turns the
 * reply's "data" object into a LevelUpResponse. Valid replies and errors both end in
 * notifyCompletionListeners, which logs the server response before calling the optional listener.
 * The secondary constructor targets the propose endpoint. Subclasses such as LevelUpCompleteTask
 * use the primary constructor to pass another resource and extended params while keeping this
 * handling.
 */
package com.velmeren.Syncronization.LevelUp

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.velmeren.DB.Models.DBOrder
import com.velmeren.Helpers.JsonParser
import com.velmeren.isskit.Helpers.LogManager
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask

import org.json.JSONObject

/**
 * Calls "pos/payment/levelup/propose" api and returns proposed order data
 */
open class LevelUpPaymentProposeTask(
        val qrCode: String,
        resource: String,
        params: Map<String, Any>,
        val listener: LevelUpPaymentCompletionListener?
) : AuthenticatedJsonTask(1, resource, params) {

    interface LevelUpPaymentCompletionListener {
        fun onLevelUpPaymentCompleted(task: LevelUpPaymentProposeTask, success: Boolean, error: Exception?, response: LevelUpResponse?)
    }

    /**
     * Builds the params before delegating, so the order is converted to its map form at
     * construction time, not when the request is sent.
     */
    constructor(qrCode: String, amount: Double, order: DBOrder, listener: LevelUpPaymentCompletionListener?) : this(
            qrCode = qrCode,
            resource = RESOURCE_URL,
            params = prepareParams(qrCode, amount, order),
            listener = listener
    )

    override fun onReceivedValidJson(json: JSONObject) {
        super.onReceivedValidJson(json)

        // A reply without a "data" object counts as failure, with both error and response null.
        val responseJson = json.optJSONObject("data")
        if (responseJson == null) {
            notifyCompletionListeners(false, null, null)
        } else {
            // fromJson returns null when parsing fails, so listeners can see success true with a
            // null response and must check it.
            val response = LevelUpResponse.Companion.fromJson(responseJson.toString())
            notifyCompletionListeners(true, null, response)
        }
    }

    override fun onError(error: Exception) {
        super.onError(error)
        notifyCompletionListeners(false, error, null)
    }

    private fun notifyCompletionListeners(success: Boolean, error: Exception?, response: LevelUpResponse?) {
        logServerResponse()
        listener?.onLevelUpPaymentCompleted(this, success, error, response)
    }

    class LevelUpResponse(
            @Expose @SerializedName("uuid") val uuid: String,
            @Expose @SerializedName("discount_amount") val discountAmount: Double,
            @Expose @SerializedName("gift_card_total_amount") val giftCardTotalAmount: Double,
            @Expose @SerializedName("gift_card_tip_amount") val giftCardTipAmount: Double,
            @Expose @SerializedName("tip_amount") val tipAmount: Double,
            @Expose @SerializedName("spend_amount") val spendAmount: Double,
            @Expose @SerializedName("total_amount") val totalAmount: Double,
            @Expose @SerializedName("temporaryOrderId") val temporaryOrderId: String
    ) {
        /**
         * This JSON is also the wire format. The refund task sends it as its request body, and the
         * complete task nests it in its params, so changing it changes those requests.
         */
        override fun toString(): String {
            return JsonParser.toJson(this, true)
        }

        companion object {

            /**
             * Null input returns null without parsing. Any parse exception is logged and also
             * yields null, so callers see one failure value.
             */
            fun fromJson(transactionData: String?): LevelUpResponse? {
                if (transactionData == null)
                    return null

                var result: LevelUpResponse? = null

                try {
                    result = JsonParser.fromJson(transactionData, LevelUpResponse::class.java, true)
                } catch (ex: Exception) {
                    LogManager.log("LevelUpResponse deserialization failed $ex")
                }

                return result
            }
        }
    }

    companion object {

        private const val RESOURCE_URL = "pos/payment/levelup/propose"

        @JvmStatic
        protected fun prepareParams(qrCode: String, amount: Double, order: DBOrder): MutableMap<String, Any> {
            // These keys are the request field names. The amount is sent exactly as passed,
            // without rounding here.
            return mutableMapOf(
                    "qrPaymentData" to qrCode,
                    "amount" to amount,
                    "order" to order.toMapRepresentation()
            )
        }
    }
}
