// Stand-in for the tap terminal SDK (com.fenvevo.tapi.sdk): what the terminal answers and the actions it takes.
package com.fenvevo.tapi.sdk.domain.model

import com.fenvevo.tapi.sdk.data.model.DeferOfflineTransactionModel
import com.fenvevo.tapi.sdk.data.model.InProgressOrderModel

enum class TransactionStatus { TRANSACTION_STARTED, SUCCESSFUL, DEFERRED, ERROR, CANCELED_BY_CUSTOMER, CANCELED_BY_POS }

sealed class TransactionType {
    object CREDIT : TransactionType()
    object CASH : TransactionType()
    object OTHER : TransactionType()
}

data class CheckoutPollingResponseModel(
    val status: TransactionStatus,
    val checkoutReference: String?,
    val last4: String?,
    val cardType: String?,
    val amount: Long,
    val tip: Long
)

data class Discount(val uid: String?, val name: String?, val selected: Boolean?)

data class Customer(
    val uid: String?,
    val name: String?,
    val phone: String?,
    val email: String?,
    val points: Long?,
    val discounts: List<Discount>?
)

sealed class TapiAction(val name: String) {
    object GetState : TapiAction("GetState")
    object PaySkipUserAction : TapiAction("PaySkipUserAction")
    data class ToggleScreensaver(val value: Boolean) : TapiAction("ToggleScreensaver")
    data class DeferOfflineTransaction(val model: DeferOfflineTransactionModel) : TapiAction("DeferOfflineTransaction")
    data class SendInProgressOrder(val order: InProgressOrderModel?) : TapiAction("SendInProgressOrder")
}
