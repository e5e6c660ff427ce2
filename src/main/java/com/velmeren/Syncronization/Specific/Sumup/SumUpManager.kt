/*
 * Connects the app's orders, customers, discounts and payments to a card terminal driven through
 * TapiSDK. start() creates the SDK and configures it from cached or persisted credentials. It then
 * launches two coroutines that collect the SDK's event and state flows. Each event goes to a
 * handler that updates the shared transaction or device state, posts a broadcast on the main
 * thread, or completes a pending callback. Entry points such as startTransaction, findTransaction,
 * refund, reset and requestFiscalizationInfoFor store their callback in a single slot per request
 * kind before calling the SDK, so a later call replaces an earlier callback that has not yet
 * completed. The nested ManualEntry object keeps its own SDK reference for manual-entry flows.
 */
package com.velmeren.Syncronization.Specific.Sumup

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Pair
import com.google.gson.Gson
import com.velmeren.DB.Models.DBCompany
import com.velmeren.DB.Models.DBCustomer
import com.velmeren.DB.Models.DBDiscount
import com.velmeren.DB.Models.DBLoyaltyProgram
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBOrderDiscount
import com.velmeren.DB.Models.DBPayment
import com.velmeren.DB.Models.DBTax
import com.velmeren.Helpers.ICDevice
import com.velmeren.Helpers.Money
import com.velmeren.Helpers.Settings
import com.velmeren.R
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager
import com.velmeren.Syncronization.Specific.CustomerSearchTask
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.DateUtil
import com.velmeren.isskit.Helpers.ICException
import com.velmeren.isskit.Helpers.ICPhoneNumber
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.Helpers.LogManager
import com.fenvevo.tapi.sdk.core.event.TapiSDKEvent
import com.fenvevo.tapi.sdk.core.state.TapiSDKState
import com.fenvevo.tapi.sdk.data.model.CardModel
import com.fenvevo.tapi.sdk.data.model.DeferOfflineTransactionModel
import com.fenvevo.tapi.sdk.data.model.Employee
import com.fenvevo.tapi.sdk.data.model.Environment
import com.fenvevo.tapi.sdk.data.model.InProgressDiscount
import com.fenvevo.tapi.sdk.data.model.InProgressOrderModel
import com.fenvevo.tapi.sdk.data.model.Item
import com.fenvevo.tapi.sdk.data.model.Modifier
import com.fenvevo.tapi.sdk.domain.model.CheckoutPollingResponseModel
import com.fenvevo.tapi.sdk.domain.model.Customer
import com.fenvevo.tapi.sdk.domain.model.Discount
import com.fenvevo.tapi.sdk.domain.model.TapiAction
import com.fenvevo.tapi.sdk.domain.model.TransactionStatus
import com.fenvevo.tapi.sdk.domain.model.TransactionType
import com.fenvevo.tapi.sdk.domain.model.checkout.Checkout
import com.fenvevo.tapi.sdk.domain.model.checkout.CheckoutModel
import com.fenvevo.tapi.sdk.domain.model.checkout.OrderModel
import com.fenvevo.tapi.sdk.domain.model.fiscalization.responses.FiscalizationRequest
import com.fenvevo.tapi.sdk.manager.TapiSDK
import com.fenvevo.tapi.sdk.manager.TapiSDKParams
import com.fenvevo.tapi.sdk.manager.results.CancelCheckoutStatus
import com.fenvevo.tapi.sdk.manager.results.RefundStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * A singleton, so every field below is process-wide. Event handlers run inside coroutines on
 * Dispatchers.Default, while broadcasts are re-posted to the main looper through
 * sMainQueueHandler.
 */
object SumUpManager {
    /**
     * JSON keys for terminal payloads; within this object only JSON_FIELD_DEVICE and
     * JSON_FIELD_DEVICE_STATE are read, by handleDeviceState.
     */
    const val JSON_FIELD_STATUS = "status"
    const val JSON_FIELD_CUSTOMER = "customer"
    const val JSON_FIELD_DISCOUNTS = "discounts"

    const val JSON_FIELD_UID = "uid"
    const val JSON_FIELD_NAME = "name"
    const val JSON_FIELD_PHONE = "phone"
    const val JSON_FIELD_DEVICE = "device"
    const val JSON_FIELD_EMAIL = "email"
    const val JSON_FIELD_POINTS = "points"

    const val JSON_FIELD_SELECTED = "selected"
    const val JSON_FIELD_DETAILS = "details"
    const val JSON_FIELD_DEVICE_STATE = "device_state_title"

    const val PROVIDER_ID = 30
    /**
     * Prefix passed to LogManager by every log overload here and by the ManualEntry logging calls.
     */
    const val LOG_PREFIX = "SumUp"

    // local broadcast messages
    const val SUMUP_CHANGED_TERMINAL_IDS = "SUMUP_CHANGED_TERMINAL_IDS"
    const val SUMUP_CHANGED_DEVICE_STATE = "SUMUP_CHANGED_DEVICE_STATE"
    const val SUMUP_CHANGED_SDK_STATE = "SUMUP_CHANGED_SDK_STATE"
    /**
     * Customer, discount, device, SDK and transaction updates go out through postStickyIntent, and
     * terminal-id changes through the plain postIntent.
     */
    const val SUMUP_CUSTOMER_INFO_DID_ARRIVE = "SUMUP_CUSTOMER_INFO_DID_ARRIVE"
    const val SUMUP_SELECTED_DISCOUNT_DID_ARRIVE = "SUMUP_SELECTED_DISCOUNT_DID_ARRIVE"
    const val SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE = "SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE"
    const val SUMUP_SELECTED_UNMATCHED_DISCOUNT_NAME = "SUMUP_SELECTED_UNMATCHED_DISCOUNT_NAME"
    const val SUMUP_SELECTED_UNMATCHED_DISCOUNT_ID = "SUMUP_SELECTED_UNMATCHED_DISCOUNT_ID"
    const val SUMUP_AVAILABLE_UNMATCHED_DISCOUNTS = "SUMUP_AVAILABLE_UNMATCHED_DISCOUNTS"
    const val SUMUP_CHANGED_TRANSACTION_STATE = "SUMUP_CHANGED_TRANSACTION_STATE"

    /**
     * Used as the error message of the pending checkout callback when a cancel succeeds, so
     * callers can tell a POS-side cancel apart from other failures by comparing message text.
     */
    const val TRANSACTION_CANCELED = "TRANSACTION_CANCELED"

    const val SUMUP_SOFTWARE_ID_KEY = "SUMUP_SOFTWARE_ID_KEY"
    const val SUMUP_TERMINAL_ID_KEY = "SUMUP_TERMINAL_ID_KEY"
    const val SUMUP_TERMINAL_IDS_KEY = "SUMUP_TERMINAL_IDS_KEY"
    /**
     * Unlike the others, the stored strings for the POS id, transaction state and device state
     * keys lack the SUMUP_ prefix; renaming them would lose persisted values or break receivers
     * that read the extras by these strings.
     */
    const val SUMUP_POS_ID_KEY = "POS_ID_KEY"
    const val SUMUP_SKIP_SIGNIN_KEY = "SUMUP_SKIP_SIGNIN_KEY"
    const val SUMUP_SKIP_REWARD_NOTIFICATION_KEY = "SUMUP_SKIP_REWARD_NOTIFICATION_KEY"
    const val SUMUP_SHOUD_REQUEST_FISCALIZATION_INFO_KEY = "SUMUP_SHOUD_REQUEST_FISCALIZATION_INFO_KEY"
    const val SUMUP_TRANSACTION_STATE_KEY = "TRANSACTION_STATE_KEY"
    const val SUMUP_DEVICE_STATE_KEY = "DEVICE_STATE_KEY"
    const val SUMUP_SDK_STATE_KEY = "SUMUP_SDK_STATE_KEY"

    const val SUMUP_CHECKOUT_NOT_FOUND = "not_found";
    /**
     * Error message findTransaction callers receive when the checkout exists but its status is not
     * Successful.
     */
    const val SUMUP_CHECKOUT_FOUND_NOT_SUCCESSFUL = "SUMUP_CHECKOUT_FOUND_NOT_SUCCESSFUL"
    /**
     * Error message findTransaction returns when the device is connected but not Idle.
     */
    const val SUMUP_GETTING_CHECKOUT_NOT_SUPPORTED = "SUMUP_GETTING_CHECKOUT_NOT_SUPPORTED"
    const val SERVER_TIMEOUT_ERROR = "408"

    /**
     * Set by broadcastDiscountNotification when a selected discount arrives, or directly through
     * setLastSelectedDiscountName.
     */
    private var sLastSelectedDiscountName: String? = null

    /**
     * Evaluated once, when the object is first touched. It picks the credential pair, the base URL
     * host and the SDK environment, so a later change to Settings only takes effect after a
     * process restart.
     */
    private val isSandbox = (!Settings.isProduction() || Settings.appConfigName() == "sumup")
    /**
     * At most one JSON task runs at a time; replaceExecutingTaskWith stops the previous task
     * before starting a new one.
     */
    private var sCurrentTask: SumUpJsonTask? = null
    /**
     * SDK events arrive on Default-dispatcher threads; posting through this handler makes every
     * broadcast go out on the main thread, in the order it was posted.
     */
    private val sMainQueueHandler = Handler(Looper.getMainLooper())

    /**
     * Single-slot pending callbacks. Each handler copies the slot, clears it and only then invokes
     * the callback, so a callback fires at most once per registration and may register a new
     * request from inside itself.
     */
    private var sCurrentCheckoutCallback: Callback<Map<String, Any?>>? = null
    private var sGetCheckoutCallback: Callback<Map<String, Any?>>? = null
    private var sCurrentRefundCallback: Callback<ObjectsMap>? = null
    private var sCurrentCancelTask: SumUpJsonTask? = null
    private var sCurrentCancelCheckoutCallback: Callback<Any>? = null
    private var sCurrentFiscalizationInfoCallback: Callback<Any>? = null
    /**
     * Cached credential values; read them through the properties below, which fall back to
     * Settings when the cache is empty.
     */
    var sPosId: String? = null
    var sSoftwareId: String? = null
    var sTerminalId: String? = null
    var sTerminalIds: List<String>? = null
    /**
     * Lazily filled by the secretKey getter and kept for the rest of the process.
     */
    private var sSecretKey: Pair<String, String>? = null
    /**
     * Changed only through updateTransactionState, which ignores repeats and broadcasts each real
     * change.
     */
    var sTransactionState: TransactionState = TransactionState.Unknown

    /**
     * Writing this property directly skips the broadcast; updateDeviceState is the path that
     * compares against the old value, updates it and notifies receivers.
     */
    @JvmStatic
    var deviceState: DeviceState = DeviceState.Unknown
    /**
     * Null until start() and again after stop(); most calls reach it with ?., so they silently do
     * nothing while it is null.
     */
    private var sTapiSDK: TapiSDK? = null

    /**
     * Collector jobs for the SDK event and state flows; kept so stop() can cancel both.
     */
    private var eventJob: Job? = null
    private var stateJob: Job? = null

    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Kept so a new remote customer search can abort the previous one before starting.
     */
    private var mCustomerSearchSyncManager: CustomerSearchSyncManager? = null

    @JvmStatic
    val fullSecretKey: String
        get() {
            // Returns an "accessId:secret" pair as one colon-separated string, chosen by
            // isSandbox; secretKey splits it.
            return if (isSandbox) {
                "SANDBOX_ACCESS_ID:SANDBOX_SECRET_KEY"  // sandbox
            } else {
                "PRODUCTION_ACCESS_ID:PRODUCTION_SECRET_KEY"  // prod
            }
        }

    val secretKey: Pair<String, String>?
        get() {
            // Computed only on first access; later changes to isSandbox could not alter the cached
            // pair anyway, since isSandbox is fixed at load time.
            if (sSecretKey == null) {
                val key = fullSecretKey
                // Splits on ":" and drops trailing empty parts; "a:b" gives ["a", "b"]. A value
                // without a colon would leave data[1] missing and throw.
                val data = key.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                sSecretKey = Pair(data[0], data[1])
            }
            return sSecretKey
        }

    /**
     * Loosely typed payload map. startTransaction requires its "order" and "checkout" entries to
     * be ObjectsMap instances; a plain HashMap fails the is-check there.
     */
    open class ObjectsMap : HashMap<String, Any?>() {}

    @JvmStatic
    var softwareId: String?
        get() {
            // On an empty cache, a payment-provider setup takes the id from the current company's
            // merchantData and persists it; any other setup reads the persisted value. With no
            // current company the cache stays empty and the next read tries again.
            if (TextUtils.isEmpty(sSoftwareId)) {
                if (isPaymentProvider) {
                    val company = DBCompany.currentCompany()
                    if (company != null) {
                        sSoftwareId = company.merchantData
                        Settings.putString(SUMUP_SOFTWARE_ID_KEY, sSoftwareId)
                    }
                } else {
                    sSoftwareId = Settings.getString(SUMUP_SOFTWARE_ID_KEY)
                }
            }
            return sSoftwareId
        }
        set(softwareId) {
            // Unchanged values are ignored; otherwise the new value is persisted, cached and
            // pushed to the SDK through setupSDK, which returns early if the SDK has not been
            // started.
            if (sSoftwareId == softwareId) return
            Settings.putString(SUMUP_SOFTWARE_ID_KEY, softwareId)
            sSoftwareId = softwareId
            setupSDK()
        }

    @JvmStatic
    val baseUrl: String
        get() {
            // The host depends on isSandbox; the current terminalId is appended as the last path
            // segment, so the URL changes whenever the terminal id does.
            val url = if (isSandbox) {
                "https://edge.nerfstars.com/terminal-api/v1/terminals"  // sandbox
            } else {
                "https://edge.fivestars.com/terminal-api/v1/terminals"  // prod
            }
            return "$url/$terminalId"
        }

    @JvmStatic
    var terminalId: String?
        get() {
            // Fills the cache from Settings on first read, and again whenever the cached value is
            // empty.
            if (TextUtils.isEmpty(sTerminalId)) {
                sTerminalId = Settings.getString(SUMUP_TERMINAL_ID_KEY)
            }
            return sTerminalId
        }
        set(terminalId) {
            if (sTerminalId == terminalId) return
            Settings.putString(SUMUP_TERMINAL_ID_KEY, terminalId)
            sTerminalId = terminalId
            setupSDK()
        }

    @JvmStatic
    val terminalIds: List<String>
        get() {
            // A non-empty cache is returned as is. Otherwise the persisted comma list is parsed,
            // defaulting to the current terminalId when nothing is stored.
            if (sTerminalIds != null && sTerminalIds!!.isNotEmpty()) {
                return sTerminalIds ?: emptyList()
            }
            val value: String = Settings.getString(SUMUP_TERMINAL_IDS_KEY, (terminalId ?: ""))
            // toSet keeps first-occurrence order, so "T1,,T2,T1" becomes [T1, T2]; the empty
            // string is removed by the filter.
            val unique = value.split(",").toSet().toList().filter { it.isNotEmpty() }
            sTerminalIds = unique
            return sTerminalIds ?: emptyList()
        }


    @JvmStatic
    fun clearTerminalIds() {
        Settings.removeKey(SUMUP_TERMINAL_IDS_KEY)
        sTerminalIds = emptyList()
        postIntent(Intent(SUMUP_CHANGED_TERMINAL_IDS))
    }

    @JvmStatic
    var posId: String?
        get() {
            // Falls back to the device id from ICDevice when no POS id has been stored.
            if (TextUtils.isEmpty(sPosId)) {
                sPosId = Settings.getString(SUMUP_POS_ID_KEY, ICDevice.getDeviceId())
            }
            return sPosId
        }
        set(posId) {
            if (sPosId == posId) return
            Settings.putString(SUMUP_POS_ID_KEY, posId)
            sPosId = posId
            setupSDK()
        }

    @JvmStatic
    fun shouldSkipSignIn(): Boolean {
        // Persisted flag only; startTransaction takes its sign-in and reward skip values from the
        // checkout data it receives, not from these flags.
        return Settings.getBool(SUMUP_SKIP_SIGNIN_KEY)
    }

    @JvmStatic
    fun setShouldSkipSignIn(skipSignIn: Boolean) {
        Settings.putBool(SUMUP_SKIP_SIGNIN_KEY, skipSignIn)
    }

    @JvmStatic
    fun shouldSkipRewardNotification(): Boolean {
        return Settings.getBool(SUMUP_SKIP_REWARD_NOTIFICATION_KEY)
    }

    @JvmStatic
    fun setShouldSkipRewardNotification(skipRewardNotification: Boolean) {
        Settings.putBool(SUMUP_SKIP_REWARD_NOTIFICATION_KEY, skipRewardNotification)
    }

    @JvmStatic
    fun shouldRequestFiscalizationInfo(): Boolean = isAvailable && Settings.getBool(SUMUP_SHOUD_REQUEST_FISCALIZATION_INFO_KEY)

    @JvmStatic
    fun setShouldRequestFiscalizationInfo(shouldRequestFiscalizationInfo: Boolean) {
        Settings.putBool(SUMUP_SHOUD_REQUEST_FISCALIZATION_INFO_KEY, shouldRequestFiscalizationInfo)
    }

    @JvmStatic
    fun start(context: Context?) {
        if (context == null) {
            log("Context is null, SDK can't be started")
            return
        }

        if (!isAvailable) {
            log("SumUp SDK is not available, skipping initialization")
            return
        }

        if (sTapiSDK != null) {
            log("SDK is already initialized, skipping initialization")
            return
        }

        // Paired with the false call in stop(), so kiosk order observation follows the SDK's
        // lifetime.
        SumUpKioskManager.observeLocalSyncOrderDidArriveBroadcast(true)
        sTapiSDK = TapiSDK.init(context)

        // setupSDK must follow init, because it returns early while sTapiSDK is null. Clearing the
        // terminal ids afterwards makes each session rebuild the list from terminal live messages.
        this.setupSDK()
        clearTerminalIds()

        // collect handles one event at a time in arrival order, on a Default-dispatcher thread;
        // every handler below therefore runs off the main thread.
        eventJob = scope.launch {
            sTapiSDK?.eventUpdates?.collect { event ->
                when (event) {
                    is TapiSDKEvent.CheckoutStatus -> handleCheckoutsStatus(event)
                    is TapiSDKEvent.CheckoutPollingResponseReceived -> handleCheckoutResponse(event.response)
                    is TapiSDKEvent.GetCheckoutPollingResponse -> handleGetCheckoutResponse(event.response)
                    is TapiSDKEvent.CheckoutError -> handleCheckoutError(event.message)
                    is TapiSDKEvent.Error.FiscalizationInfoError -> handleFiscalizationError(event)
                    is TapiSDKEvent.Error.GetCheckoutError -> handleGetCheckoutError(event)
                    is TapiSDKEvent.Error.TerminalError -> handleGetCheckoutError(event)
                    is TapiSDKEvent.Error.RefundError -> handleRefundError(event)
                    is TapiSDKEvent.RefundResult -> handleRefundResult(event.status)
                    is TapiSDKEvent.CancelCheckoutResult -> handleCancelResult(event.status)
                    is TapiSDKEvent.FiscalizationInfoReceived -> handleFiscalizationInfo(event)
                    is TapiSDKEvent.ActionResult -> handleActionResult(event.success, event.action.name)
                    is TapiSDKEvent.ScreenDismissed -> handleScreenDismissed(event.manuallyClosed)
                    is TapiSDKEvent.CardInfo -> handleCardInfo(event.card)
                    is TapiSDKEvent.TerminalLiveMessage -> handleTerminalLiveMessage(event)
                    is TapiSDKEvent.CustomerResultReceived -> handleCustomerResult(event)
                    is TapiSDKEvent.InProgressOrderUpdateReceived -> { }
                    else -> handleUnknownEvent(event)
                }
            }
        }

        // Each SDK state is mapped to SDKState and broadcast; there is no deduplication here, so
        // every emission is posted.
        stateJob = scope.launch {
            sTapiSDK?.stateUpdates?.collect { state ->
                updateSdkState(state)
            }
        }
    }

    /**
     * Requires a started SDK and non-empty terminal, software and POS ids; otherwise it logs and
     * returns, so setters called earlier only persist their values until start() runs it again.
     */
    private fun setupSDK() {
        val sdk = this.sTapiSDK
        if (sdk == null) {
            log("SDK is not initialized, skipping setup")
            return
        }

        log("Setup TapiSDK [swid=%s], [terminalId=%s], [posId=%s]", softwareId, terminalId, posId)
        if (TextUtils.isEmpty(terminalId) || TextUtils.isEmpty(softwareId) || TextUtils.isEmpty(posId)) {
            log("No needed credentials: stopping")
            return
        }

        // Merchant id and token are the two halves of secretKey; the environment follows isSandbox
        // just like the credentials.
        val params = TapiSDKParams(
            environment = if (isSandbox) Environment.STAGING else Environment.PRODUCTION,
            softwareId = softwareId!!,
            merchantId = secretKey!!.first,
            merchantToken = secretKey!!.second,
            terminalId = terminalId!!,
            posId = posId!!
        )

        sdk.setup(params)
    }

    private fun updateSdkState(sdkState: TapiSDKState) {
        // Stores the SDKState enum name, not the raw SDK state, so receivers should parse it with
        // SDKState.valueOf or compare names.
        val stickyIntent = Intent(SUMUP_CHANGED_SDK_STATE)
            .putExtra(SUMUP_SDK_STATE_KEY, SDKState.fromValue(sdkState).name)

        postStickyIntent(stickyIntent)
    }

    /**
     * A live message that carries a terminal id adds it to the known list; one without an id is
     * only logged.
     */
    private fun handleTerminalLiveMessage(event: TapiSDKEvent.TerminalLiveMessage) {
        val id = event.data.terminalId;
        if(id != null) {
            addTerminalId(id)
        } else {
            log("No terminal id in the terminal live message")
        }
    }

    @JvmStatic
    fun addTerminalId(terminalId: String) {
        // Empty ids and the current terminal id are ignored, as are ids already in the list.
        if (terminalId == "" || terminalId == this.terminalId) return
        val list = this.terminalIds.toMutableSet()
        if (list.contains(terminalId)) {
            return
        }

        log("Adding the new terminal id: %s", terminalId)
        list.add(terminalId)
        // The set keeps insertion order, so the persisted comma string lists ids in the order they
        // were discovered.
        Settings.putString(SUMUP_TERMINAL_IDS_KEY, list.joinToString(","))
        sTerminalIds = ArrayList(list.toList())
        // With no current terminal, the first discovered id is adopted; going through the
        // terminalId setter persists it and reruns setupSDK. For example, with no current id and
        // an empty list, adding "T9" stores "T9", makes it current and configures the SDK.
        if (this.terminalId == null || this.terminalId == "") {
            this.terminalId = terminalId
        }

        postIntent(Intent(SUMUP_CHANGED_TERMINAL_IDS))
    }

    private fun handleFiscalizationError(event: TapiSDKEvent.Error.FiscalizationInfoError) {
        // Clears the slot before failing the caller, so the callback may start a new request right
        // away.
        val callback = sCurrentFiscalizationInfoCallback
        sCurrentFiscalizationInfoCallback = null
        callback?.onError(ICException(event.message))
    }

    private fun handleFiscalizationInfo(event: TapiSDKEvent.FiscalizationInfoReceived) {
        val callback = sCurrentFiscalizationInfoCallback
        // An unrequested fiscalization result, or one arriving after the slot was cleared, is
        // logged and dropped.
        if (callback == null) {
            log("No callback for fiscalization info")
            return
        }

        sCurrentFiscalizationInfoCallback = null

        val fiscalizationRequest = event
        val data = ObjectsMap()
        // The result map carries the SDK's "code" and "receipt_additions" values under these keys.
        data["code"] = fiscalizationRequest.data.code
        data["receipt_additions"] = fiscalizationRequest.data.receiptAdditions

        callback.onSuccess(data)
    }

    @JvmStatic
    fun stop() {
        // Undoes the observation started in start().
        SumUpKioskManager.observeLocalSyncOrderDidArriveBroadcast(false)

        log("Stop listening for SDK events")
        // stop coroutine jobs
        eventJob?.cancel()
        stateJob?.cancel()
        eventJob = null
        stateJob = null

        // Must run before sTapiSDK is nulled, because reset fails immediately when the SDK is
        // null. The cancel is sent, but the collectors were already cancelled above, so its result
        // event is not handled here.
        cancelCurrentTransaction()

        sTapiSDK = null
    }

    private fun handleCustomerResult(event: TapiSDKEvent.CustomerResultReceived) {
        // Device state from the event is applied first, so a customer broadcast is preceded by the
        // matching device-state broadcast.
        val deviceStateName = event.deviceState?.deviceState?.name
        updateDeviceState(DeviceState.fromValue(deviceStateName))
        handleCustomer(event.customer)
    }

    private fun handleCustomer(customer: Customer?) {
        // The order customer info is built synchronously from the terminal data. The DB customer
        // comes later, possibly after a remote search, and is broadcast only on success.
        val customerInfo = createCustomerInfoFrom(customer)

        findOrCreateCustomer(customer, true, object : Callback<DBCustomer>() {
            override fun onSuccess(data: DBCustomer?) {
                broadcastCustomer(data, customerInfo)
            }
        }, lastNameForNewCustomer = null)

        // Discounts are processed whether or not the customer lookup succeeds, and they can be
        // broadcast before the customer when the search is asynchronous.
        customer?.discounts?.let { handleDiscount(it) }
    }

    private fun createCustomerInfoFrom(customer: Customer?): DBOrder.OrderCustomerInfo {
        val customerInfo = DBOrder.OrderCustomerInfo()
        // A null customer yields info with null name, email, id and points; the reward amount is
        // always set to the INVALID sentinel.
        customerInfo.firstName = customer?.name
        customerInfo.cellPhone = ICPhoneNumber(customer?.phone, null).nationalNumber
        customerInfo.email = customer?.email
        customerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT
        customerInfo.externalUserId = customer?.uid
        customerInfo.pointsBalance = customer?.points?.toDouble()
        return customerInfo
    }


    /**
     * Lookup order: a local match by national phone number, then, if isRemoteSearchNeeded is
     * false, an immediate local create; otherwise a remote phone search whose failure also falls
     * back to a local create. The callback gets an error for a null customer, an empty phone, or a
     * created customer without a first name.
     */
    internal fun findOrCreateCustomer(
        customer: Customer?,
        isRemoteSearchNeeded: Boolean,
        callback: Callback<DBCustomer>,
        lastNameForNewCustomer: String? = null
    ) {
        if (customer == null) {
            callback.onError(ICException("No customer"))
            return
        }

        // The phone is normalized to its national number before both the local and the remote
        // searches.
        val customerPhone = ICPhoneNumber(customer.phone, null).nationalNumber
        if (customerPhone.isEmpty()) {
            callback.onError(ICException("External customer doesn't have a phone number"))
            return
        }

        log("External customer: search locally by the external customer phone: %s...", customerPhone)
        var customerFound = DBCustomer.findByCellPhone(customerPhone)
        if (customerFound != null) {
            log(
                "External customer: %s, match found locally by phone(%s) and country code(%s)",
                customerFound,
                customerFound.cellPhone,
                customerFound.phoneCountryTwoLetterIsoCode
            )
            callback.onSuccess(customerFound)
        } else if (!isRemoteSearchNeeded) {
            log("External customer: no need to search remotely, creating a new one with phone: %s...", customerPhone)
            customerFound = createCustomer(customer, lastName = lastNameForNewCustomer)

            // createCustomer copies customer.name into firstName, so a terminal customer without a
            // name is rejected and nothing is saved.
            if (customerFound?.firstName == null) {
                log("External customer: Could not create a customer")
                callback.onError(ICException("External customer: Could not create a customer"))
            } else {
                customerFound.saveWithRelations()
                callback.onSuccess(customerFound)
            }
        } else {
            log("External customer: remote search search by phone: %s...", customerPhone)
            val params = CustomerSearchTask.prepareParams(
                customerPhone,
                CustomerSearchTask.SearchFilter.Phone
            )

            // Only the latest search is kept; the previous manager is aborted before the new one
            // is stored.
            this@SumUpManager.mCustomerSearchSyncManager?.abort()
            this@SumUpManager.mCustomerSearchSyncManager = CustomerSearchSyncManager.performCustomerSearch(
                params,
                object : Callback<List<DBCustomer>>() {
                    override fun onSuccess(data: List<DBCustomer>?) {
                        var customerFound: DBCustomer? = null

                        if (!data.isNullOrEmpty()) {
                            // With several matches the first one is used and a warning is logged.
                            customerFound = data[0]
                            if (data.size > 1) {
                                log("External customer: WARNING! Multiple customers is found by phone: %s", customer.phone)
                            } else {
                                log("One matching external customer found by phone: \"%s\": \"%s\"", customer.phone, customerFound)
                            }
                        }

                        if (customerFound == null) {
                            log("Creating a new external customer with phone: %s", customer.phone)
                            // This remote path creates the customer without a last name;
                            // lastNameForNewCustomer is applied only on the path without a remote
                            // search.
                            customerFound = createCustomer(customer)
                            if (customerFound?.firstName == null) {
                                log("External customer: Could not create a customer")
                                callback.onError(ICException("External customer: Could not create a customer"))
                            } else {
                                customerFound.saveWithRelations()
                                callback.onSuccess(customerFound)
                            }
                        } else {
                            callback.onSuccess(customerFound)
                        }
                    }

                    override fun onError(e: Exception?) {
                        log("Attempt to search external customer by phone: \"%s\" returned an ERROR: %s", customer.phone, e?.message)

                        // A failed remote search still creates and saves a local customer, so the
                        // caller succeeds unless the customer has no name.
                        val customerFound: DBCustomer? = createCustomer(customer)
                        if (customerFound?.firstName == null) {
                            log("External customer: Could not create a customer")
                            callback.onError(ICException("External customer: Could not create a customer"))
                        } else {
                            customerFound.saveWithRelations()
                            callback.onSuccess(customerFound)
                        }
                    }
                })
        }
    }


    /**
     * Builds an unsaved DBCustomer; the callers save it with saveWithRelations only after checking
     * firstName. The raw phone is passed to setCellPhone, not the national number used for
     * searching.
     */
    private fun createCustomer(customer: Customer, lastName: String? = null): DBCustomer? {
        val newCustomer = DBCustomer.createNew()
        newCustomer.firstName = customer.name
        newCustomer.lastName = lastName
        newCustomer.updateFullName()
        newCustomer.setCellPhone(customer.phone)
        newCustomer.email = customer.email

        return newCustomer
    }

    /**
     * Events without a dedicated handler are logged. Error events also fail the pending checkout,
     * except LocalConnectionLost, which leaves that callback in place.
     */
    private fun handleUnknownEvent(event: TapiSDKEvent) {
        log("Unknown event: %s", event)

        if (event is TapiSDKEvent.Error && event !is TapiSDKEvent.Error.LocalConnectionLost) {
            callCurrentCheckoutCallbackError(event.toString())
        }
    }

    private fun handleCheckoutResponse(response: CheckoutPollingResponseModel) {
        val status = response.status
        // Maps the SDK status name onto TransactionState.value; a name without an exact match
        // becomes Unknown.
        val transactionState = TransactionState.fromValue(status.name)
        updateTransactionState(transactionState)

        log("Checkout response: %s", response)

        val callback: Callback<Map<String, Any?>>? = this.sCurrentCheckoutCallback

        // Only Successful and Deferred count as success. Any other state fails the checkout with
        // the enum name as the message; for example, CANCELED_BY_CUSTOMER produces
        // "CanceledByCustomer".
        if (transactionState != TransactionState.Successful && transactionState != TransactionState.Deferred) {
            sCurrentCheckoutCallback = null
            callback?.onError(ICException(transactionState.name))
            return
        }

        // refundable_amount starts equal to amount, and deferred marks a payment the terminal
        // accepted for later processing.
        val checkoutData = mutableMapOf<String, Any?>(
            "checkout_reference" to response.checkoutReference,
            "last_4" to response.last4,
            "card_type" to response.cardType,
            "amount" to response.amount,
            "refundable_amount" to response.amount,
            "tip" to response.tip,
            "response" to response,
            "deferred" to (status == TransactionStatus.DEFERRED),
        )

        // Cleared before onSuccess so the callback can start the next checkout.
        sCurrentCheckoutCallback = null

        callback?.onSuccess(checkoutData)
    }

    /**
     * Unlike a checkout response, this leaves the transaction state unchanged and treats Deferred
     * as failure, reporting the fixed SUMUP_CHECKOUT_FOUND_NOT_SUCCESSFUL message instead of the
     * state name.
     */
    private fun handleGetCheckoutResponse(response: CheckoutPollingResponseModel) {
        val status = response.status
        val transactionState = TransactionState.fromValue(status.name)
        log("GetCheckout response: %s", response)
        val callback: Callback<Map<String, Any?>>? = this.sGetCheckoutCallback
        if (transactionState != TransactionState.Successful) {
            sGetCheckoutCallback = null
            callback?.onError(ICException(SUMUP_CHECKOUT_FOUND_NOT_SUCCESSFUL))
            return
        }
        val checkoutData = mutableMapOf<String, Any?>(
            "checkout_reference" to response.checkoutReference,
            "last_4" to response.last4,
            "card_type" to response.cardType,
            "amount" to response.amount,
            "refundable_amount" to response.amount,
            "tip" to response.tip,
            "response" to response,
        )

        sGetCheckoutCallback = null
        callback?.onSuccess(checkoutData)
    }

    /**
     * On TRANSACTION_CANCELED the pending checkout is failed with TRANSACTION_CANCELED first, then
     * the cancel callback succeeds. Any other status fails only the cancel callback and leaves the
     * checkout callback pending.
     */
    private fun handleCancelResult(status: CancelCheckoutStatus) {
        val callback: Callback<Any>? = this.sCurrentCancelCheckoutCallback
        sCurrentCancelCheckoutCallback = null

        if (status === CancelCheckoutStatus.TRANSACTION_CANCELED) {
            callCurrentCheckoutCallbackError(TRANSACTION_CANCELED)
            callback?.onSuccess(null)
        } else {
            callback?.onError(ICException(status.name))
        }
    }

    /**
     * Forwards progress to the pending checkout without clearing it, so later progress or results
     * still reach the same callback.
     */
    fun reportCheckoutProgress(message: String) {
        callCurrentCheckoutCallbackProgress(message)
    }

    /**
     * Sets the Error state and fails both the pending checkout and the pending getCheckout with
     * the same message.
     */
    fun handleCheckoutError(message: String) {
        updateTransactionState(TransactionState.Error)
        callCurrentCheckoutCallbackError(message)
        handleGetCheckoutError(message)
    }

    /**
     * Both GetCheckoutError and TerminalError events funnel into the string overload below.
     */
    private fun handleGetCheckoutError(event: TapiSDKEvent.Error.GetCheckoutError) {
        handleGetCheckoutError(event.message)
    }
    private fun handleGetCheckoutError(event: TapiSDKEvent.Error.TerminalError) {
        handleGetCheckoutError(event.message)
    }

    /**
     * Clears the getCheckout slot whether or not a callback was registered.
     */
    private fun handleGetCheckoutError(errorMessage: String?) {
        val callback: Callback<Map<String, Any?>>? = this.sGetCheckoutCallback
        this.sGetCheckoutCallback = null
        callback?.onError(ICException(errorMessage))
    }

    private fun callCurrentCheckoutCallbackProgress(message: String) {
        this.sCurrentCheckoutCallback?.onProgress(message)
    }

    private fun callCurrentCheckoutCallbackError(message: String?) {
        val callback = sCurrentCheckoutCallback
        sCurrentCheckoutCallback = null
        callback?.onError(ICException(message))
    }

    private fun handleActionResult(success: Boolean, action: String?) {}

    /**
     * Only REFUND_SUCCESS counts as success, and it carries an empty ObjectsMap; every other
     * status fails with its enum name.
     */
    private fun handleRefundResult(status: RefundStatus) {
        val callback: Callback<ObjectsMap>? = this.sCurrentRefundCallback
        this.sCurrentRefundCallback = null
        if (status === RefundStatus.REFUND_SUCCESS) {
            callback?.onSuccess(ObjectsMap())
        } else {
            callback?.onError(ICException(status.name))
        }
    }

    private fun handleRefundError(error: TapiSDKEvent.Error.RefundError) {
        val callback: Callback<ObjectsMap>? = this.sCurrentRefundCallback
        this.sCurrentRefundCallback = null
        callback?.onError(ICException(error.message))
    }

    private fun handleCardInfo(card: CardModel?) {}

    /**
     * ScreenApproval changes the device state rather than the transaction state, and a
     * reward-notification screen is treated as a successful transaction. Any other subtype resets
     * the transaction state to Unknown.
     */
    private fun handleCheckoutsStatus(status: TapiSDKEvent.CheckoutStatus) {
        when (status) {
            is TapiSDKEvent.CheckoutStatus.ScreenApproval -> {
                updateDeviceState(DeviceState.AwaitingPayment)
            }

            is TapiSDKEvent.CheckoutStatus.ScreenTips -> {
                updateTransactionState(TransactionState.ScreenTips)
            }

            is TapiSDKEvent.CheckoutStatus.ScreenRewardNotification -> {
                updateTransactionState(TransactionState.Successful)
            }

            is TapiSDKEvent.CheckoutStatus.PendingOfflineSelectionNotification -> {
                updateTransactionState(TransactionState.PendingOfflineSelection)
            }

            else -> {
                updateTransactionState(TransactionState.Unknown)
            }
        }
    }

    private fun handleScreenDismissed(manuallyClosed: Boolean) {}

    /**
     * Running the same instance twice is refused; a different task stops the current one before it
     * is stored and executed.
     */
    private fun replaceExecutingTaskWith(task: SumUpJsonTask) {
        if (sCurrentTask == task) {
            log("Attempt to execute the same task twice")
            return
        }

        stopCurrentTaskIfNeeded()
        sCurrentTask = task
        sCurrentTask!!.execute()
    }

    fun stopCurrentTaskIfNeeded() {
        if (sCurrentTask != null) {
            sCurrentTask!!.stop()
        }
    }

    /**
     * Repeated states are ignored. Entering Idle first resets the transaction state to Unknown, so
     * its broadcast is posted before the device-state broadcast, and the main looper delivers them
     * in that order.
     */
    fun updateDeviceState(state: DeviceState) {
        if (this.deviceState == state) {
            return
        }

        this.deviceState = state

        if (this.deviceState == DeviceState.Idle) {
            updateTransactionState(TransactionState.Unknown)
        }

        broadcastDeviceState()
    }

    /**
     * Only real changes are stored and broadcast, so receivers see each state once per transition.
     */
    private fun updateTransactionState(transactionState: TransactionState) {
        if (sTransactionState == transactionState) {
            return
        }

        sTransactionState = transactionState
        broadcastTransactionState()
    }




    /**
     * Accessor for Java callers; broadcastTransactionState reads the state through it too.
     */
    @JvmStatic
    fun getsTransactionState(): TransactionState {
        return sTransactionState
    }




    /**
     * Reads device.device_state_title from the JSON; a title without an exact DeviceState value
     * maps to Unknown.
     */
    private fun handleDeviceState(json: JSONObject) {
        val rawDeviceState = json.optJSONObject(JSON_FIELD_DEVICE).optString(JSON_FIELD_DEVICE_STATE)
        val deviceState = DeviceState.fromValue(rawDeviceState)
        updateDeviceState(deviceState)
    }

    /**
     * A null message is logged as the text "null".
     */
    fun log(message: String?) {
        LogManager.logWithPrefix(LOG_PREFIX, message ?: "null")
    }

    fun log(format: String, vararg formatArgs: Any?) {
        LogManager.logWithPrefix(LOG_PREFIX, format, *formatArgs)
    }

    fun log(exception: Throwable?) {
        LogManager.log(exception, LOG_PREFIX)
    }

    /**
     * An empty list posts nothing; other lists go to broadcastDiscountNotification, which posts
     * only when a discount is selected.
     */
    private fun handleDiscount(discounts: List<Discount>) {
        if (discounts.isEmpty()) return
        broadcastDiscountNotification(discounts)
    }

    @JvmStatic
    fun broadcastDiscountIfMatched(externalId: String) {
        DBDiscount.findByExternalId(externalId)?.let {

            log("Broadcasting discount %s", it)
            broadcastDiscounts(it)
        } ?: log("No matching discount found")
    }

    /**
     * The customer id extra is added only when the customer has a mobileId, and the info extra
     * only when info is given; the intent is posted even when it carries neither.
     */
    fun broadcastCustomer(customer: DBCustomer?, orderCustomerInfo: DBOrder.OrderCustomerInfo?) {
        val stickyIntent = Intent(SUMUP_CUSTOMER_INFO_DID_ARRIVE)

        customer?.mobileId?.let {
            stickyIntent.putExtra("CUSTOMER_DISPLAY_CUSTOMER_ID_KEY", customer.id)
        }
        orderCustomerInfo?.let {
            stickyIntent.putExtra("CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY", it)
        }
        postStickyIntent(stickyIntent)
    }

    @JvmStatic
    fun broadcastDiscounts(discount: DBDiscount) {
        if (!SyncableEntity.isValidEntityId(discount.id)) {
            return
        }

        val stickyIntent = Intent(SUMUP_SELECTED_DISCOUNT_DID_ARRIVE)
            .putExtra("CUSTOMER_DISPLAY_DISCOUNT_ID_KEY", discount.id)
        postStickyIntent(stickyIntent)
    }

    @JvmStatic
    fun getSumUpApprovedDiscounts(order: DBOrder): List<String> {
        val sumupDiscounts = order.getCustomAttributes().sumupAppliedDiscounts

        val applicableDiscounts = when {
            sumupDiscounts != null && !sumupDiscounts.isEmpty() -> {
                sumupDiscounts.filter { externalId ->
                    val mappedPhonyDiscount = DBDiscount.findByExternalId(externalId)
                    return@filter mappedPhonyDiscount == null
                            || order.orderDiscounts.find { it.discountId == mappedPhonyDiscount.id } != null
                }
            }
            else -> ArrayList<String>()
        }
        return applicableDiscounts
    }

    /**
     * The enum itself goes into the extra as a Serializable, so receivers must read it back as
     * DeviceState.
     */
    private fun broadcastDeviceState() {
        val stickyIntent = Intent(SUMUP_CHANGED_DEVICE_STATE)
            .putExtra(SUMUP_DEVICE_STATE_KEY, this.deviceState)

        postStickyIntent(stickyIntent)
    }

    /**
     * Puts the state's value string, not its enum name; receivers should parse it with
     * TransactionState.fromValue.
     */
    private fun broadcastTransactionState() {
        val stickyIntent = Intent(SUMUP_CHANGED_TRANSACTION_STATE)
            .putExtra(SUMUP_TRANSACTION_STATE_KEY, getsTransactionState().value)

        postStickyIntent(stickyIntent)
    }

    /***
     * Broadcasts the name and id of the selected discount together
     * with the JSON of all received discounts
     */

    @JvmStatic
    fun broadcastDiscountNotification(discounts: List<Discount>) {
        if (discounts.isEmpty()) return

        var discountName: String? = null
        var discountId: String? = null

        for (discount in discounts) {
            if (discount.selected == true) {
                discountName = discount.name
                discountId = discount.uid
                setLastSelectedDiscountName(discount.name)
                break
            }
        }

        if(discountName == null || discountId == null) return

        val stickyIntent = Intent(SUMUP_SELECTED_UNMATCHED_DISCOUNT_DID_ARRIVE)
            .putExtra(SUMUP_SELECTED_UNMATCHED_DISCOUNT_NAME, discountName)
            .putExtra(SUMUP_SELECTED_UNMATCHED_DISCOUNT_ID, discountId)

        val stringifiedDiscounts = mutableMapOf<String, String>()
        for (discount in discounts) {
            val uid = discount.uid
            val name = discount.name
            if (uid != null && name != null) {
                stringifiedDiscounts[uid] = name
            }
        }

        // The extra carries the whole discounts list serialized by Gson, including the ones that
        // were not selected.
        stickyIntent.putExtra(SUMUP_AVAILABLE_UNMATCHED_DISCOUNTS, Gson().toJson(discounts))

        postStickyIntent(stickyIntent)
    }

    /**
     * Null intents are ignored; the send is deferred to the main looper, so it happens after the
     * current event handler returns.
     */
    internal fun postStickyIntent(intent: Intent?) {
        if (intent != null) {
            sMainQueueHandler.post { BroadcastManager.sendStickyBroadcast(intent) }
        }
    }

    internal fun postIntent(intent: Intent?) {
        if (intent != null) {
            sMainQueueHandler.post { BroadcastManager.sendBroadcastOnMainThread(intent) }
        }
    }

    @JvmStatic
    fun setLastSelectedDiscountName(discountName: String?) {
        log("Setting last selected discount: %s", discountName)
        sLastSelectedDiscountName = discountName
    }

    @JvmStatic
    val lastSelectedDiscountName: String?
        get() = sLastSelectedDiscountName

    @JvmStatic
    fun startTransaction(transactionData: ObjectsMap, callback: Callback<Map<String, Any?>>) {
        val order = transactionData["order"]
        val checkoutData = transactionData["checkout"]

        if (order !is ObjectsMap) {
            callback.onError(ICException("No 'order' section in the transaction data"))
            return
        }
        if (checkoutData !is ObjectsMap) {
            callback.onError(ICException("No 'checkout' section in the transaction data"))
            return
        }
        if (!isCustomerTerminalConnected) {
            callback.onError(ICException("Terminal is not connected"))
            return
        }

        sCurrentCheckoutCallback = callback

        // No products are sent, and the Double tax is truncated to Int, so 12.9 becomes 12.
        val orderModel = OrderModel(
            currency = order["currency"] as String,
            subtotal = (order["subtotal"] as Int),
            tax = (order["tax"] as Double).toInt(),
            posOrderId = order["pos_order_id"] as String,
            products = emptyList()
        )
        // A checkout type that is not a TransactionType instance falls back to OTHER.
        val transactionType = if (checkoutData["type"] is TransactionType) {
            checkoutData["type"] as TransactionType
        } else {
            TransactionType.OTHER
        }

        // points_override is truncated from Double to Long, and each discounts_applied element
        // must be a String; a missing list becomes empty.
        val checkoutModel = CheckoutModel(
            posCheckoutId = checkoutData["pos_checkout_id"] as String,
            total = (checkoutData["total"] as Int).toLong(),
            skipTip = checkoutData["skip_tip"] as Boolean,
            skipSignIn = checkoutData["skip_signin"] as Boolean,
            skipRewardNotification = checkoutData["skip_reward_notification"] as Boolean,
            customerAccountUid = checkoutData["customer_account_uid"] as String?,
            pointsOverride = (checkoutData["points_override"] as Double?)?.toLong(),
            discountsApplied = (checkoutData["discounts_applied"] as List<*>?)?.map { it as String } ?: emptyList()
        )

        val checkout = Checkout(checkoutModel = checkoutModel, orderModel = orderModel)

        log("Starting transaction with sdk checkout [checkout=%s], [transactionType=%s]", checkout, transactionType)
        // A null sTapiSDK would make this a no-op, but isCustomerTerminalConnected already returns
        // false in that case, so the method exits earlier.
        sTapiSDK?.checkout(checkout, transactionType, checkout.checkout.discountsApplied)
    }

    @JvmStatic
    fun findTransaction(posCheckoutId: String, callback: Callback<Map<String, Any?>>) {
        log("Fetching transaction with sdk getCheckout [posCheckoutId=%s], [deviceState=%s]", posCheckoutId, deviceState)
        if (!isCustomerTerminalConnected) {
            callback.onError(ICException("Terminal is not connected"))
            return
        }
        if (deviceState != DeviceState.Idle) {
            callback.onError(ICException(SUMUP_GETTING_CHECKOUT_NOT_SUPPORTED))
            return
        }

        sGetCheckoutCallback = callback
        sTapiSDK?.getCheckout(posCheckoutId)
    }

    @JvmStatic
    @JvmOverloads
    fun refund(payments: List<DBPayment>, callback: Callback<Map<DBPayment, Any>>, paymentResultMap: MutableMap<DBPayment, Any> = hashMapOf()) {
        if (payments.isEmpty()) {
            callback.onError(ICException("There are no payments to refund"))
            return
        }

        payments.forEach { payment ->
            if (paymentResultMap[payment] != null) {
                // Already processed a result for this payment
                return@forEach
            }

            val transactionInfo = payment.paymentTransactionInfo
            if (transactionInfo == null) {
                // A payment without transaction info or amount gets an error entry right away, and
                // the scan restarts synchronously with the next payment.
                paymentResultMap[payment] = ICException("Payment doesn't contain transaction info")
                refund(payments, callback, paymentResultMap)
                return
            }

            val amount = payment.approvedAmount
            if (amount == null) {
                paymentResultMap[payment] = ICException("There are no valid amount in payment")
                refund(payments, callback, paymentResultMap)
                return
            }

            // Converts the approved amount in currency units to cents, for example 12.34 to 1234,
            // by multiplying by 100, rounding with Money.roundToCents and converting to Long.
            val convertedAmount = Money.roundToCents(amount * 100).toLong()
            // The payment's authorization code is sent to the SDK as the original checkout id.
            val dbTransactionId = transactionInfo.mAuthorizationCode
            refund(convertedAmount, dbTransactionId, object : Callback<ObjectsMap>() {
                override fun onSuccess(data: ObjectsMap?) {
                    paymentResultMap[payment] = data ?: ICException("No refund result")
                    refund(payments, callback, paymentResultMap)
                }

                override fun onProgress(progressData: Any?) {
                    val progressMessage = progressData as String?
                    log(progressMessage)
                    callback.onProgress(progressMessage)
                }

                override fun onError(e: Exception?) {
                    var err: Exception = e ?: ICException("Refund failed")
                    log(err.localizedMessage)
                    paymentResultMap[payment] = err
                    refund(payments, callback, paymentResultMap)
                }
            })
            // Returns after starting one asynchronous refund; the callback continues the loop, so
            // only one refund is in flight at a time.
            return
        }

        callback.onSuccess(paymentResultMap)
    }

    @JvmStatic
    fun refund(amountInCents: Long, originalCheckoutId: String, callback: Callback<ObjectsMap>) {
        log("Refunding checkout ref %s, amount %s", originalCheckoutId, Money.formatCurrency(amountInCents * 0.01))

        if (TextUtils.isEmpty(originalCheckoutId)) {
            callback.onError(ICException("There is no checkout id to refund"))
            return
        }

        callback.onProgress("Refunding " + Money.formatCurrency(amountInCents * 0.01))
        sCurrentRefundCallback = callback
        sTapiSDK?.refund(amountInCents, originalCheckoutId)
    }

    @JvmStatic
    fun cancelCurrentTransaction() {
        reset(Callback())
    }

    @JvmStatic
    fun cancelTransaction(checkoutId: Any, callback: Callback<Any>) {
        reset(callback)
    }

    @JvmStatic
    fun skipWaitingForUserAction(callback: Callback<Any>) {
        runAction(ActionRequest.Skip, callback)
    }

    @JvmStatic
    fun runAction(action: ActionRequest, callback: Callback<Any>) {
        log("Runing action: %s", action.action)
        if (action === ActionRequest.Skip) {
            callback.onProgress("Skipping user action...")
            sTapiSDK?.sendAction(TapiAction.PaySkipUserAction)
            callback.onSuccess(null)
        } else if (action === ActionRequest.GetState) {
            callback.onProgress("Getting device state...")
            sTapiSDK?.sendAction(TapiAction.GetState)
        } else if (action === ActionRequest.AcceptDeferredTransaction) {
            callback.onProgress("Accepting deferred transaction...")
            sTapiSDK?.sendAction(TapiAction.DeferOfflineTransaction(DeferOfflineTransactionModel.ACCEPT))
        } else if (action === ActionRequest.DeclineDeferredTransaction) {
            callback.onProgress("Declining deferred transaction...")
            sTapiSDK?.sendAction(TapiAction.DeferOfflineTransaction(DeferOfflineTransactionModel.DECLINE))
        } else {
            callback.onError(ICException("Unknown action"))
        }
    }

    @JvmStatic
    fun reconnect() {
        log("Reconnecting the SumUp SDK")
        sTapiSDK?.reconnect()
    }

    @JvmStatic
    fun reset(callback: Callback<Any>) {
        log("Resetting the SumUp SDK")
        if (sTapiSDK == null) {
            callback.onError(ICException("SumUp SDK is not initialized"))
            return
        }

        sCurrentCancelCheckoutCallback = callback
        this.cancelCurrentCheckout()
    }

    /**
     * Sends the cancel without registering a callback; the resulting CancelCheckoutResult goes to
     * whatever cancel callback is registered at that moment.
     */
    fun cancelCurrentCheckout() {
        sTapiSDK?.cancelCurrentCheckout()
    }

    @JvmStatic
    fun ping(callback: Callback<Boolean>) {
        val task: SumUpJsonTask = object : SumUpJsonTask(
            0,
            "ping",
            null,
            SumUpJsonTask.RequestTimeout.Short
        ) {
            override fun onReceivedValidJson(json: JSONObject) {
                val isConnected = json.optBoolean("connected")
                callback.onSuccess(isConnected)
            }

            override fun onError(error: Exception) {
                callback.onError(error)
            }
        }

        replaceExecutingTaskWith(task)
    }

    @JvmStatic
    fun requestFiscalizationInfoFor(checkoutReference: String, order: DBOrder, callback: Callback<Any>) {
        val fiscalizationRequest = FiscalizationRequest(
            paymentType = FiscalizationRequest.PaymentType.CASH,
            transactionType = FiscalizationRequest.TransactionType.PURCHASE,
            checkoutReference = checkoutReference,
            cashRegisterPosId = posId ?: "Unknown POS ID",
            region = FiscalizationRequest.Region.PUERTO_RICO,
            inProgressOrderModel = inProgressOrderModelFrom(order)
        )

        log("Sumup fiscalization info request: checkoutRef: %s, order mId: %s, %s", checkoutReference, order.mobileId, fiscalizationRequest)
        sCurrentFiscalizationInfoCallback = callback
        sTapiSDK?.requestFiscalizationInfo(fiscalizationRequest)
    }

    @JvmStatic
    val isCustomerTerminalConnected: Boolean get() = sTapiSDK?.isCustomerTerminalConnected() ?: false

    @JvmStatic
    val isSumUpConfiguration: Boolean get() = isSumupDevice || isAvailable

    @JvmStatic
    val isAvailable: Boolean get() = isPaymentProvider || this.isLoyaltyProvider

    @JvmStatic
    val isSumupDevice: Boolean get() {
        val deviceName = ICDevice.getDeviceName().uppercase(Locale.ROOT);

        return listOf(
            "SUMUP:CUSTOM",
            "KOZEN:D8"
        ).any { substring -> deviceName.contains(substring) }
    }

    @JvmStatic
    val isLoyaltyProvider: Boolean get() = DBLoyaltyProgram.isSumup()

    @JvmStatic
    val isPaymentProvider: Boolean get() {
        val company = DBCompany.currentCompany()
        return company != null && company.getCreditCardProvider() == DBCompany.MerchantType.SumUpTerminal
    }

    @JvmStatic
    val isDeviceAvailable: Boolean get() = isPaymentProvider

    @JvmStatic
    val isManualPaymentAvailable: Boolean get() = isPaymentProvider && sTapiSDK != null

    /**
     * Multiplies through Money.multiply and truncates toward zero, so 2.5 becomes 250.
     */
    private fun toCents(value: Double): Long {
        return Money.multiply(value, 100.0).toLong()
    }

    /**
     * awardName carries the discount id as text, and the discount amount fills both awardAmount
     * and baseProductPrice; currency falls back to "USD" without a current company.
     */
    private fun inProgressDiscount(orderDiscount: DBOrderDiscount): InProgressDiscount {
        return InProgressDiscount(
            discountName = orderDiscount.name ?: "Discount",
            awardName = orderDiscount.discountId.toString(),
            awardAmount = toCents(orderDiscount.amount),
            baseProductPrice = toCents(orderDiscount.amount),
            awardCurrency = DBCompany.currentCompany()?.currency?.currencyCode ?: "USD",
            selected = false,
        )
    }

    @JvmStatic
    fun inProgressOrderModelFrom(order: DBOrder): InProgressOrderModel {
        val customer = order.getCustomAttributes().externalUserId?.let { com.fenvevo.tapi.sdk.data.model.Customer(it) }
        val currency = DBCompany.currentCompany()?.currency

        val orderDiscounts = order.orderDiscounts.filter { !it.isDeleted }
        return InProgressOrderModel(
            createdAt = DateUtil.now().time,
            currency = currency?.currencyCode ?: "USD",
            customer = customer,
            orderDiscounts = orderDiscounts.filter { it.orderItemMobileId == null }.map { inProgressDiscount(it) },
            employee = Employee(id = "1"),
            items = order.items.map { orderItem ->
                val roundedQuantity = Math.ceil(orderItem.quantity).toLong()
                Item(
                    itemTitle = orderItem.name ?: "Item",
                    id = order.items.indexOf(orderItem).toLong(),
                    itemAmount = toCents(orderItem.total),
                    discounts = orderDiscounts.filter { it.orderItemMobileId == orderItem.mobileId }.map { inProgressDiscount(it) },
                    mappedQuantities = (0 until roundedQuantity).map { "${orderItem.sku}" },
                    mappedModifiers = orderItem.menuModifiersItems.values.flatMap { modifiers ->
                        modifiers.map { modifierItem ->
                            Modifier(
                                toCents(modifierItem.price ?: 0.0),
                                modifierItem.modifierName ?: "Modifier",
                                modifierItem.id.toString(),
                                modifiers.indexOf(modifierItem),
                                emptyList()
                            )
                        }
                    },
                    itemSubtotal = toCents(orderItem.subTotal),
                    baseProductPrice = toCents(orderItem.price),
                    quantity = roundedQuantity,
                    selected = false,
                    costPerItem = 0L,
                    singleItemAmount = toCents(orderItem.price),
                    itemTaxAmount = if (roundedQuantity != 0L) toCents(orderItem.taxAmount) / roundedQuantity else 0L,
                    totalItemTaxAmount = toCents(orderItem.taxAmount),
                    taxPercentage = toCents(orderItem.amountByTaxMap.keys.mapNotNull { SyncableEntity.findById(DBTax::class.java, it.toInt()) }.filter { it.isTaxPercentage && it.type == DBTax.Type.Tax }.sumOf { it.rate }).toInt()
                )
            },
            orderId = order.temporaryOrderId ?: "Order Id",
            subtotalAmount = toCents(order.subtotalExclTax),
            taxAmount = toCents(order.taxAmount),
            tipAmount = toCents(order.tipAmount),
            totalAmount = toCents(order.total),
            totalDiscountAmount = toCents(order.discount),
            changeAmount = order.cashTotal?.let { toCents(it) }
        )
    }

    @JvmStatic
    fun updateLineItems(order: DBOrder) {
        sTapiSDK?.sendAction(TapiAction.SendInProgressOrder(if(order.items.isEmpty()) null else inProgressOrderModelFrom(order)))
    }

    @JvmStatic
    fun sendPosOrderCompleteNotification(posCheckoutId: String) {
        log("Sending transactionFinish to SumUp SDK with posCheckoutId: %s", posCheckoutId)
        sTapiSDK?.transactionFinish(posCheckoutId)
    }

    /**
     * Within this object the action string is used only for logging; runAction selects the SDK
     * action from the enum constant itself.
     */
    enum class ActionRequest(val action: String) {
        Skip("pay_skip_user_action"),
        GetState("get_state"),
        AcceptDeferredTransaction("accept_deferred_transaction"),
        DeclineDeferredTransaction("decline_deferred_transaction");
    }

    /**
     * Only Online counts as connected.
     */
    enum class SDKState {
        Online,
        Unavailable,
        Unknown;

        fun isConnected(): Boolean {
            return this == Online
        }

        companion object {
            fun fromValue(sdkState: TapiSDKState?): SDKState {
                if (sdkState == null) {
                    return Unknown
                }

                return if (sdkState == TapiSDKState.Online) {
                    Online
                } else if (sdkState == TapiSDKState.Unavailable) {
                    Unavailable
                } else {
                    Unknown
                }
            }
            /**
             * Matches exact, case-sensitive names; anything else, including null, is Unknown.
             */
            fun fromValue(sdkStateName: String?): SDKState {
                if (sdkStateName == null) {
                    return Unknown
                }

                // Try to map from SumUp SDK state name
                return if (sdkStateName == "Online") {
                    Online
                } else if (sdkStateName == "Unavailable") {
                    Unavailable
                } else {
                    Unknown
                }
            }
        }
    }
    /**
     * value must equal the SDK status name for fromValue to match; description is an optional
     * string resource for user-facing text.
     */
    enum class TransactionState(val value: String, val description: Int? = null) {
        CanceledByCustomer("CANCELED_BY_CUSTOMER", R.string.canceled_by_customer),
        CanceledByPos("CANCELED_BY_POS", R.string.canceled_by_pos),
        DuplicateCheckoutId("DUPLICATE_POS_CHECKOUT_ID"),
        CustomerOrDiscountMismatch("CUSTOMER_OR_DISCOUNT_MISMATCH", R.string.sumup_terminal_changes_error),
        Started("TRANSACTION_STARTED"),
        Successful("SUCCESSFUL"),
        ScreenTips("SCREEN_TIPS"),
        Error("ERROR"),
        PendingOfflineSelection("PENDING_OFFLINE_SELECTION"),
        Deferred("DEFERRED"),
        Unknown("UNKNOWN");

        fun isCanceled(): Boolean {
            return this == CanceledByCustomer || this == CanceledByPos
        }

        fun isStarted(): Boolean {
            // A duplicate checkout id also counts as started.
            return this == Started || this == DuplicateCheckoutId
        }

        companion object {
            @JvmStatic
            fun fromValue(value: String?): TransactionState {
                if (value == null) {
                    return Unknown
                }

                for (state in entries) {
                    if (value == state.value) {
                        return state
                    }
                }
                return Unknown
            }
        }
    }

    /**
     * messageId is an optional string resource, present only for the two states in which
     * preventsCheckout returns true.
     */
    enum class DeviceState(val value: String, val messageId: Int? = null) {
        Idle("IDLE"),
        CheckingIn("CHECKING_IN", R.string.sumup_error_message_checking_in),
        SelectingDiscount("SELECTING_DISCOUNT", R.string.sumup_error_message_selecting_discount),
        AwaitingPayment("AWAITING_PAYMENT"),
        AwaitingCheckout("AWAITING_CHECKOUT"),
        Unknown("UNKNOWN");

        fun preventsCheckout(): Boolean {
            return this == CheckingIn || this == SelectingDiscount
        }

        /**
         * True for the states in which the device may receive an update: AwaitingCheckout,
         * SelectingDiscount and Idle.
         */
        fun readyForUpdate(): Boolean {
            return this == AwaitingCheckout || this == SelectingDiscount || this == Idle
        }

        companion object {
            fun fromValue(value: String?): DeviceState {
                if (value == null) {
                    return Unknown
                }

                for (state in entries) {
                    if (value == state.value) {
                        return state
                    }
                }
                return Unknown
            }
        }
    }

    /**
     * Holds its own SDK reference, separate from sTapiSDK. toggleScreensaver, skip and refund
     * dereference it with !!, so they throw if called before initTapiSdk or start has set it.
     */
    object ManualEntry {
        @JvmStatic
        fun toggleScreensaver(value: Boolean) {
            LogManager.logWithPrefix(LOG_PREFIX, "Run action: \"ToggleScreensaver\", [value=%s]", value)
            sTapiSDKForManualEntry!!.sendAction(TapiAction.ToggleScreensaver(value))
        }

        @JvmStatic
        fun skip() {
            LogManager.logWithPrefix(LOG_PREFIX, "Run action: \"PaySkipUserAction\"")
            sTapiSDKForManualEntry!!.sendAction(SumUpHelper.getSkipAction())
        }

        private var sTapiSDKForManualEntry: TapiSDK? = null

        /**
         * Without a context or any of the three credentials this calls ManualEntry.stop and
         * returns. The SDK is created and configured only once, so later credential changes are
         * not applied to it.
         */
        fun initTapiSdk(context: Context?) {
            if (context == null || TextUtils.isEmpty(terminalId) || TextUtils.isEmpty(softwareId) || TextUtils.isEmpty(posId)) {
                stop()
                return
            }

            if (sTapiSDKForManualEntry == null) {
                sTapiSDKForManualEntry = TapiSDK.init(context)
                val params = TapiSDKParams(
                    environment = if (isSandbox) Environment.STAGING else Environment.PRODUCTION,
                    softwareId = softwareId!!,
                    merchantId = secretKey!!.first,
                    merchantToken = secretKey!!.second,
                    terminalId = terminalId!!,
                    posId = posId!!
                )

                log("Initialize TapiSDK [swid=%s], [terminalId=%s], [posId=%s]", softwareId, terminalId, posId)
                sTapiSDKForManualEntry?.setup(params)
            }
        }

        @JvmStatic
        fun start(listener: SumUpHelper.Listener) {
            sTapiSDKForManualEntry = TapiSDK.get()
            if (sTapiSDKForManualEntry == null) {
                listener.onError(LocalizationManager.getString(R.string.error_sumup_sdk_not_initialized))
                return
            }

            log("Start listening for SDK events")
            SumUpHelper.observe(sTapiSDKForManualEntry!!, listener)
        }

        @JvmStatic
        fun stop() {
            log("Stop listening for SDK events")
            SumUpHelper.stop()
        }

        @JvmStatic
        fun checkout(checkout: Checkout, type: TransactionType?) {
            log("Starting manual transaction with sdk checkout [checkout=%s], [transactionType=%s]", checkout, type)
            sTapiSDKForManualEntry?.checkout(checkout, type!!, checkout.checkout.discountsApplied)
        }

        @JvmStatic
        fun cancelCurrentCheckout() {
            LogManager.logWithPrefix(LOG_PREFIX, "Run cancel method for current checkout")
            SumUpManager.cancelCurrentCheckout()
        }

        @JvmStatic
        fun refund(amount: Int, id: String?) {
            LogManager.logWithPrefix(LOG_PREFIX, "Refund by sdk [id=%s], [amount=%d]", id, amount)
            sTapiSDKForManualEntry!!.refund(amount.toLong(), id!!)
        }
    }
}
