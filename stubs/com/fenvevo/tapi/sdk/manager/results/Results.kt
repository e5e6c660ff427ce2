// Stand-in for the tap terminal SDK (com.fenvevo.tapi.sdk): results of a cancel and of a refund.
package com.fenvevo.tapi.sdk.manager.results

enum class CancelCheckoutStatus { TRANSACTION_CANCELED, NOTHING_TO_CANCEL }

enum class RefundStatus { REFUND_SUCCESS, REFUND_FAILED }
