/*
 * Sends the second LevelUp call, after a propose call has returned a LevelUpResponse. It reuses
 * the propose task's response parsing and listener. It changes only the endpoint and adds that
 * earlier response to the same qrPaymentData, amount and order params.
 */
package com.velmeren.Syncronization.LevelUp

import com.velmeren.DB.Models.DBOrder

import org.json.JSONException
import org.json.JSONObject

/**
 * Calls "pos/payment/levelup/complete" api.
 */
class LevelUpCompleteTask(
        qrCode: String,
        amount: Double,
        order: DBOrder,
        levelUpResponse: LevelUpPaymentProposeTask.LevelUpResponse,
        listener: LevelUpPaymentProposeTask.LevelUpPaymentCompletionListener?
) : LevelUpPaymentProposeTask(
        qrCode = qrCode,
        resource = RESOURCE_URL,
        params = prepareParams(qrCode, amount, order, levelUpResponse),
        listener = listener
) {

    companion object {
        private const val RESOURCE_URL = "pos/payment/levelup/complete"

        @JvmStatic
        protected fun prepareParams(
                qrCode: String,
                amount: Double,
                order: DBOrder,
                levelUpResponse: LevelUpPaymentProposeTask.LevelUpResponse
        ): MutableMap<String, Any> {
            // levelUpResponse.toString() yields JSON through JsonParser. Re-parsing it into a
            // JSONObject nests it as an object rather than a quoted string. If parsing throws, the
            // key is left out and the request is sent without it.
            return LevelUpPaymentProposeTask.prepareParams(qrCode, amount, order).apply {
                try {
                    put("proposedOrderResponse", JSONObject(levelUpResponse.toString()))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
