// Stand-in for the tap terminal SDK (com.fenvevo.tapi.sdk): no terminal is reached. Once set up,
// the terminal named in the parameters is online and reports itself; it approves each checkout
// for its total (no tip) with a new checkout reference and a test card, remembers it for
// getCheckout and refund (up to the amount taken), cancels the checkout in progress, answers
// actions and fiscal code requests. A test can make the next checkout fail with
// declineNextCheckout(message). Events are delivered in order to the one collector of eventUpdates.
package com.fenvevo.tapi.sdk.manager

import android.content.Context
import com.fenvevo.tapi.sdk.core.event.TapiSDKEvent
import com.fenvevo.tapi.sdk.core.state.TapiSDKState
import com.fenvevo.tapi.sdk.data.model.Environment
import com.fenvevo.tapi.sdk.domain.model.CheckoutPollingResponseModel
import com.fenvevo.tapi.sdk.domain.model.TapiAction
import com.fenvevo.tapi.sdk.domain.model.TransactionStatus
import com.fenvevo.tapi.sdk.domain.model.TransactionType
import com.fenvevo.tapi.sdk.domain.model.checkout.Checkout
import com.fenvevo.tapi.sdk.domain.model.fiscalization.responses.FiscalizationRequest
import com.fenvevo.tapi.sdk.manager.results.CancelCheckoutStatus
import com.fenvevo.tapi.sdk.manager.results.RefundStatus
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import java.util.UUID

data class TapiSDKParams(
    val environment: Environment,
    val softwareId: String,
    val merchantId: String,
    val merchantToken: String,
    val terminalId: String,
    val posId: String
)

class TapiSDK private constructor() {
    private val events = Channel<TapiSDKEvent>(Channel.UNLIMITED)
    private val state = MutableStateFlow(TapiSDKState.Connecting)
    private var params: TapiSDKParams? = null
    private var currentCheckoutId: String? = null
    private val checkouts = mutableMapOf<String, CheckoutPollingResponseModel>()
    private val refunded = mutableMapOf<String, Long>()

    val eventUpdates: Flow<TapiSDKEvent> = events.receiveAsFlow()
    val stateUpdates: StateFlow<TapiSDKState> = state

    companion object {
        private var instance: TapiSDK? = null
        private var declineMessage: String? = null

        @JvmStatic
        @Synchronized
        fun init(context: Context): TapiSDK = TapiSDK().also { instance = it }

        @JvmStatic
        @Synchronized
        fun get(): TapiSDK? = instance

        @JvmStatic
        @Synchronized
        fun declineNextCheckout(message: String) {
            declineMessage = message
        }

        @Synchronized
        private fun takeDeclineMessage(): String? = declineMessage.also { declineMessage = null }
    }

    private fun send(event: TapiSDKEvent) {
        events.trySend(event)
    }

    fun setup(params: TapiSDKParams) {
        this.params = params
        state.value = TapiSDKState.Online
        send(TapiSDKEvent.TerminalLiveMessage(TapiSDKEvent.TerminalLiveData(params.terminalId)))
    }

    fun isCustomerTerminalConnected(): Boolean = params != null && state.value == TapiSDKState.Online

    fun reconnect() {
        if (params != null) {
            state.value = TapiSDKState.Online
        }
    }

    @Synchronized
    fun checkout(checkout: Checkout, transactionType: TransactionType, discounts: List<String>) {
        val model = checkout.checkout
        currentCheckoutId = model.posCheckoutId
        send(TapiSDKEvent.CheckoutStatus.ScreenApproval)
        val decline = takeDeclineMessage()
        if (decline != null) {
            currentCheckoutId = null
            send(TapiSDKEvent.CheckoutError(decline))
            return
        }
        val response = CheckoutPollingResponseModel(
            status = TransactionStatus.SUCCESSFUL,
            checkoutReference = UUID.randomUUID().toString(),
            last4 = "4242",
            cardType = "VISA",
            amount = model.total,
            tip = 0L
        )
        checkouts[model.posCheckoutId] = response
        currentCheckoutId = null
        send(TapiSDKEvent.CheckoutPollingResponseReceived(response))
    }

    @Synchronized
    fun getCheckout(posCheckoutId: String) {
        val response = checkouts[posCheckoutId]
        if (response != null) {
            send(TapiSDKEvent.GetCheckoutPollingResponse(response))
        } else {
            send(TapiSDKEvent.Error.GetCheckoutError("Checkout $posCheckoutId not found"))
        }
    }

    // The id is the checkout reference (or the pos checkout id) of an approved checkout.
    @Synchronized
    fun refund(amountInCents: Long, checkoutId: String) {
        val response = checkouts.values.firstOrNull { it.checkoutReference == checkoutId } ?: checkouts[checkoutId]
        val reference = response?.checkoutReference
        if (response == null || reference == null) {
            send(TapiSDKEvent.Error.RefundError("Checkout $checkoutId not found"))
            return
        }
        val alreadyRefunded = refunded[reference] ?: 0L
        if (amountInCents <= 0 || alreadyRefunded + amountInCents > response.amount) {
            send(TapiSDKEvent.RefundResult(RefundStatus.REFUND_FAILED))
            return
        }
        refunded[reference] = alreadyRefunded + amountInCents
        send(TapiSDKEvent.RefundResult(RefundStatus.REFUND_SUCCESS))
    }

    @Synchronized
    fun cancelCurrentCheckout() {
        val status = if (currentCheckoutId != null) CancelCheckoutStatus.TRANSACTION_CANCELED else CancelCheckoutStatus.NOTHING_TO_CANCEL
        currentCheckoutId = null
        send(TapiSDKEvent.CancelCheckoutResult(status))
    }

    fun sendAction(action: TapiAction) {
        send(TapiSDKEvent.ActionResult(params != null, action))
    }

    fun transactionFinish(posCheckoutId: String) {
        send(TapiSDKEvent.ScreenDismissed(false))
    }

    fun requestFiscalizationInfo(request: FiscalizationRequest) {
        val order = request.inProgressOrderModel
        send(TapiSDKEvent.FiscalizationInfoReceived(TapiSDKEvent.FiscalizationInfo(
            code = "FC-" + request.checkoutReference.take(8).uppercase(),
            receiptAdditions = "${request.region} ${order.orderId} ${order.totalAmount}"
        )))
    }
}
