// Stand-in for the tap terminal SDK (com.fenvevo.tapi.sdk): a request for the fiscal code of a sale.
package com.fenvevo.tapi.sdk.domain.model.fiscalization.responses

import com.fenvevo.tapi.sdk.data.model.InProgressOrderModel

data class FiscalizationRequest(
    val paymentType: PaymentType,
    val transactionType: TransactionType,
    val checkoutReference: String,
    val cashRegisterPosId: String,
    val region: Region,
    val inProgressOrderModel: InProgressOrderModel
) {
    enum class PaymentType { CASH, CARD }
    enum class TransactionType { PURCHASE, REFUND }
    enum class Region { PUERTO_RICO }
}
