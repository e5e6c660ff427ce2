// Stand-in for the tap terminal SDK (com.fenvevo.tapi.sdk): the events the SDK reports.
package com.fenvevo.tapi.sdk.core.event

import com.fenvevo.tapi.sdk.data.model.CardModel
import com.fenvevo.tapi.sdk.domain.model.CheckoutPollingResponseModel
import com.fenvevo.tapi.sdk.domain.model.Customer
import com.fenvevo.tapi.sdk.domain.model.TapiAction
import com.fenvevo.tapi.sdk.manager.results.CancelCheckoutStatus
import com.fenvevo.tapi.sdk.manager.results.RefundStatus

sealed class TapiSDKEvent {
    sealed class CheckoutStatus : TapiSDKEvent() {
        object ScreenApproval : CheckoutStatus()
        object ScreenTips : CheckoutStatus()
        object ScreenRewardNotification : CheckoutStatus()
        object PendingOfflineSelectionNotification : CheckoutStatus()
    }

    data class CheckoutPollingResponseReceived(val response: CheckoutPollingResponseModel) : TapiSDKEvent()
    data class GetCheckoutPollingResponse(val response: CheckoutPollingResponseModel) : TapiSDKEvent()
    data class CheckoutError(val message: String) : TapiSDKEvent()

    sealed class Error : TapiSDKEvent() {
        data class FiscalizationInfoError(val message: String) : Error()
        data class GetCheckoutError(val message: String?) : Error()
        data class TerminalError(val message: String?) : Error()
        data class RefundError(val message: String?) : Error()
        object LocalConnectionLost : Error()
    }

    data class RefundResult(val status: RefundStatus) : TapiSDKEvent()
    data class CancelCheckoutResult(val status: CancelCheckoutStatus) : TapiSDKEvent()

    data class FiscalizationInfo(val code: String, val receiptAdditions: String)
    data class FiscalizationInfoReceived(val data: FiscalizationInfo) : TapiSDKEvent()

    data class ActionResult(val success: Boolean, val action: TapiAction) : TapiSDKEvent()
    data class ScreenDismissed(val manuallyClosed: Boolean) : TapiSDKEvent()
    data class CardInfo(val card: CardModel?) : TapiSDKEvent()

    data class TerminalLiveData(val terminalId: String?)
    data class TerminalLiveMessage(val data: TerminalLiveData) : TapiSDKEvent()

    enum class DeviceStateType { IDLE, CHECKING_IN, SELECTING_DISCOUNT, AWAITING_PAYMENT, AWAITING_CHECKOUT }
    data class DeviceStateModel(val deviceState: DeviceStateType?)
    data class CustomerResultReceived(val customer: Customer?, val deviceState: DeviceStateModel?) : TapiSDKEvent()

    object InProgressOrderUpdateReceived : TapiSDKEvent()
}
