package com.velmeren.Syncronization.Specific.Sumup

import com.fenvevo.tapi.sdk.core.event.TapiSDKEvent
import com.fenvevo.tapi.sdk.domain.model.TapiAction
import com.fenvevo.tapi.sdk.manager.TapiSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Manual card entry on the SumUp terminal: forwards the SDK's events to one listener (errors as
 * onError) until stop, and gives the action that skips the terminal's current user step.
 */
object SumUpHelper {

    interface Listener {
        fun onEvent(event: TapiSDKEvent)
        fun onError(message: String?)
    }

    private val scope = CoroutineScope(Dispatchers.Default)
    private var job: Job? = null

    @JvmStatic
    fun getSkipAction(): TapiAction = TapiAction.PaySkipUserAction

    /** Replaces any listener observed before. */
    @JvmStatic
    fun observe(sdk: TapiSDK, listener: Listener) {
        stop()
        job = scope.launch {
            sdk.eventUpdates.collect { event ->
                when (event) {
                    is TapiSDKEvent.CheckoutError -> listener.onError(event.message)
                    is TapiSDKEvent.Error.TerminalError -> listener.onError(event.message)
                    is TapiSDKEvent.Error.GetCheckoutError -> listener.onError(event.message)
                    is TapiSDKEvent.Error.LocalConnectionLost -> listener.onError(null)
                    else -> listener.onEvent(event)
                }
            }
        }
    }

    @JvmStatic
    fun stop() {
        job?.cancel()
        job = null
    }
}
