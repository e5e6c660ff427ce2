/*
 * Runs the delivery module screen: a navigation stack that holds the order list, plus a side
 * container for order details on tablets. Events from the list and details fragments lead to
 * shipping status changes, order item syncs, map or dialer launches and route optimization. A
 * status change passes through a confirmation or reason dialog, and for EnRoute also through a
 * current-location ETA lookup, before UpdateShippingDetailsTask runs; only on its success is the
 * order saved locally and the views reloaded. Broadcast receivers carry asynchronous results back:
 * order data changes, a finished or failed details sync, and a permission result that resumes a
 * deferred location request through pendingRequestAction. Route optimization deletes every
 * DBOrderDeliveryInfo row and writes new route positions from the order indices the task returns.
 */
package com.velmeren.UI.Modules.Delivery

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat

import com.activeandroid.query.Delete
import com.activeandroid.query.Select
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.velmeren.Configuration.Module
import com.velmeren.DB.Models.DBCompany
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBOrderDeliveryInfo
import com.velmeren.Helpers.AudioManager
import com.velmeren.Helpers.ICDevice
import com.velmeren.Helpers.ProgressCallback
import com.velmeren.Helpers.Settings
import com.velmeren.Helpers.Shipping
import com.velmeren.R
import com.velmeren.Syncronization.ICSyncScenario
import com.velmeren.Syncronization.Specific.DistanceMatrixTask
import com.velmeren.Syncronization.Specific.RouteOptimizationTask
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask
import com.velmeren.UI.Modules.ModuleDetailFragment
import com.velmeren.UI.RootPage.RootActivity
import com.velmeren.UI.Shared.Components.CustomDialogBuilder
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.UI.Shared.Components.ICProgressDialog
import com.velmeren.UI.Shared.Controls.MaterialGlyphView
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem
import com.velmeren.UserSession
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.Synchronization.SyncManager
import com.velmeren.isskit.UI.Components.ICActionMenuBuilder
import com.velmeren.isskit.UI.Components.Navigation.ICFragment
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment

/**
 * Acts as the listener for both child fragments, so every list and details event is routed through
 * the methods below.
 */
class DeliveryModuleFragment : ModuleDetailFragment(),
    DeliveryOrdersFragment.EventListener,
    DeliveryOrderDetailsFragment.EventListener {
    
    companion object {
        /**
         * Settings key for the last route destination the user confirmed; selectDestination falls
         * back to the company address when nothing is stored.
         */
        const val ROUTE_DESTINATION_KEY = "routeDestinationKey"
        /**
         * Used both when requesting location permissions and when filtering permission broadcasts,
         * so results for any other request code are ignored by permissionGrantedReceiver.
         */
        @JvmStatic
        val LOCATION_PERMISSION_REQUEST_CODE = 1011
    }
    
    /**
     * Assigned in onActivityCreated only when an activity is attached; requestCurrentLocation
     * reads it, and reading it before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    
    /**
     * Set only on tablets, so on phones it stays null and the details transaction, visibility
     * changes and tablet checks skip it.
     */
    private var detailsContainer: View? = null
    
    /**
     * The three fragments are created once per instance and reused when the view is re-created,
     * which is why onCreateView checks the stack before pushing the list.
     */
    private val deliveryNavigationFragment = NavigationFragment()
    val deliveryOrdersFragment = DeliveryOrdersFragment()
    val detailsFragment = DeliveryOrderDetailsFragment()
    
    private var loadingDetailsDialog: ProgressDialog? = null
    /**
     * Order whose items are being synced after selection; the details-sync receiver or the
     * sync-failure receiver, whichever fires first, consumes and clears it.
     */
    private var loadingOrderDetails: DBOrder? = null
    
    /**
     * True only when both fine and coarse location are granted; false when the fragment has no
     * activity.
     */
    private val hasLocationPermission: Boolean
        get() {
            val context = activity ?: return false
            return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
        }
    /**
     * Deferred retry stored while waiting for a permission result; permissionGrantedReceiver takes
     * it and runs it exactly once.
     */
    private var pendingRequestAction: (() -> Unit)? = null
    
    /**
     * Any change to DBOrder data reloads the list and details, re-checks the tablet selection, and
     * plays the notification ringtone.
     */
    private val ordersBroadcastReceiver: ICFragment.UiThreadBroadcastReceiver = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context?, intent: Intent?) {
            invalidateView()
            AudioManager.notificationRingtone()
        }
    }
    
    /**
     * After the order details sync, refreshes the details view and closes the loading dialog; if a
     * selection was waiting, its items are reloaded from the database before it is shown.
     */
    private val ordersChildBroadcastReceiver: ICFragment.UiThreadBroadcastReceiver = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context?, intent: Intent?) {
            detailsFragment.invalidateView()
            loadingDetailsDialog?.dismiss()
            
            loadingOrderDetails?.let { order ->
                loadingOrderDetails = null
                order.reloadItems()
                showOrderDetails(order)
            }
        }
    }
    
    /**
     * Every sync task failure closes the loading dialog, but the error alert appears only when a
     * details load was pending, so unrelated failures stay silent.
     */
    private val syncFailBroadcastReceiver = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context?, intent: Intent?) {
            loadingDetailsDialog?.dismiss()
            
            loadingOrderDetails?.let {
                loadingOrderDetails = null
                ICAlertDialog.error(LocalizationManager.getString(R.string.error_request_order_details))
            }
        }
    }
    
    private val permissionGrantedReceiver = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context?, intent: Intent?) {
            // A null intent stops here; a missing extra reads as 0, which does not match the
            // location code and is ignored.
            val requestCode = intent?.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0) ?: return
            if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
                return
            }
            
            // The sticky result is cleared only after the request code matches, so results meant
            // for other codes remain available to their receivers.
            BroadcastManager.clearStickyBroadcast("RUNTIME_PERMISSION_GRANTED")
            
            // Granted or denied, the pending action runs once. It checks both permissions again
            // through hasLocationPermission.
            val action = pendingRequestAction
            pendingRequestAction = null
            action?.invoke()
        }
    }
    
    /**
     * Registers or unregisters all four receivers together, keyed by isObserving, so they are
     * never left half-attached.
     */
    override fun observeBroadcasts(isObserving: Boolean) {
        BroadcastManager.observeBroadcasts(isObserving, ordersBroadcastReceiver, SyncableEntity.getDataDidChangeEventName(DBOrder::class.java))
        BroadcastManager.observeBroadcasts(isObserving, ordersChildBroadcastReceiver, "SEARCHED_ORDER_DETAILS_DID_SYNC")
        BroadcastManager.observeBroadcasts(isObserving, syncFailBroadcastReceiver, "SYNC_TASK_DID_FAIL")
        BroadcastManager.observeStickyBroadcast(isObserving, "RUNTIME_PERMISSION_GRANTED", permissionGrantedReceiver)
    }
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        val context = activity ?: return
        // Without an attached activity the client is not created, leaving the lateinit field
        // unset.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    }
    
    override fun onResume() {
        super.onResume()
        
        (activity as RootActivity).setModuleTitle(R.string.delivery)
    }
    
    /**
     * Builds the layout, hides the navigation bar, puts the order list at the bottom of the stack,
     * wires both listeners to this fragment and installs the action menu for the no-order state.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_delivery_module, container, false)
        
        if (ICDevice.isTablet()) {
            detailsContainer = view.findViewById(R.id.details_container)
        }
        
        deliveryNavigationFragment.setNavigationBarHiddenAnimated(true, false)
        
        // Prevents a second copy of the order list from being pushed when the view is re-created
        // with an already populated stack.
        if (deliveryNavigationFragment.getFragments().empty()) {
            deliveryNavigationFragment.pushFragmentAnimated(deliveryOrdersFragment, false)
        }
        
        detailsFragment.setListener(this)
        deliveryOrdersFragment.setListener(this)
        
        // Hides the list fragment's own navigation item; this fragment installs its own module
        // actions instead.
        deliveryOrdersFragment.navigationItem.isVisible = false
        
        val transaction = childFragmentManager.beginTransaction().replace(R.id.container, deliveryNavigationFragment)
        // Details get their own container only on tablets; on phones showOrderDetails pushes them
        // onto the navigation stack instead.
        detailsContainer?.let {
            transaction.replace(R.id.details_container, detailsFragment)
        }
        transaction.commit()
        
        invalidateActionsMenu(null)
        
        return view
    }
    
    private fun confirmOrderShippingDetailsUpdate(requestData: UpdateShippingDetailsTask.RequestData) {
        // On confirm, EnRoute compares the order's route position with the list's start position:
        // a start of 0 and an order at 2 reset the route, and so does an order with no position
        // when a start exists. It then adds an ETA; other statuses update directly.
        ICAlertDialog.confirm(R.string.app_general_please_confirm, R.string.delivery_status_change, R.string.app_general_cancel, R.string.app_general_confirm, null) { _, _ ->
            if (requestData.shippingStatusId == Shipping.Status.EnRoute.id) {
                
                val orderPositionInRoute = getOrderRoutePosition(requestData.order)
                if (orderPositionInRoute != deliveryOrdersFragment.startRoutePosition) {
                    resetRouteOptimization()
                }
                
                updateETAAndShippingDetails(requestData)
            } else {
                updateShippingDetails(requestData)
            }
        }
    }
    
    /**
     * Every failure path, whether no location, no permission or a failed distance lookup, falls
     * back to updating the status without an ETA, so an ETA problem never blocks the status
     * change.
     */
    private fun updateETAAndShippingDetails(requestData: UpdateShippingDetailsTask.RequestData) {
        val error: (Exception?) -> Unit = {
            updateShippingDetails(requestData)
        }
        
        val success: (Location) -> Unit = { location ->
            requestETA(location, requestData.order.shippingInfo.address, object : Callback<DistanceMatrixTask.Response>() {
                override fun onSuccess(data: DistanceMatrixTask.Response?) {
                    // estimatedTime is the trip duration in seconds and stays null when the
                    // response is null.
                    requestData.estimatedTime = data?.durationSeconds
                    updateShippingDetails(requestData)
                }
    
                override fun onError(e: Exception?) {
                    error(e)
                }
            })
        }
        
        requestCurrentLocation(success, error)
    }
    
    /**
     * Has three outcomes: providers disabled gives a warning and error(null); missing permission
     * stores a retry and requests permission; otherwise it reads the fused provider's last known
     * location behind a cancelable dialog.
     */
    private fun requestCurrentLocation(success: (Location) -> Unit, error: (Exception?) -> Unit) {
        val context = activity ?: return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Both GPS and network providers must be off for this branch; either one alone is enough
        // to continue.
        if (!gpsEnabled && !networkEnabled) {
            ICAlertDialog.warning(getString(R.string.delivery_location_is_disabled))
            error(null)
            return
        }
        
        if (!hasLocationPermission) {
            // Retry once the permission result broadcast arrives; denied, the error path runs
            pendingRequestAction = {
                pendingRequestAction = null
                if (hasLocationPermission) requestCurrentLocation(success, error) else error(null)
            }
            // The request code ties the result to permissionGrantedReceiver, which runs
            // pendingRequestAction when the result arrives.
            BroadcastManager.requestPermissions(LOCATION_PERMISSION_REQUEST_CODE,
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION)
            // Returns without calling success or error; one of them runs later from
            // pendingRequestAction.
            return
        }
        
        val progressDialog = ICProgressDialog.loading(R.string.access_current_location)
        progressDialog.setCancelable(true)
        
        // The last known location can be null when no fix is cached; that case is turned into an
        // error rather than passed to success.
        val task = fusedLocationClient.lastLocation
        task.addOnSuccessListener { location ->
            progressDialog.dismiss()
            if (location == null) {
                error(Exception(LocalizationManager.getString(R.string.error_request_location)))
            } else {
                success(location)
            }
        }.addOnFailureListener { e ->
            progressDialog.dismiss()
            error(e)
        }.addOnCanceledListener {
            progressDialog.dismiss()
            error(Exception(LocalizationManager.getString(R.string.location_request_canceled)))
        }
    }
    
    /**
     * The local order is updated and saved with its relations only after the server task succeeds,
     * so a failed request leaves local data unchanged.
     */
    private fun updateShippingDetails(requestData: UpdateShippingDetailsTask.RequestData) {
        val dialog = ICProgressDialog.loading(R.string.updating_status)
        val completion = object : ProgressCallback<Unit>(null, dialog) {
            override fun onSuccess(data: Unit?) {
                super.onSuccess(data)
                requestData.order.updateOrderShippingDetails(requestData)
                requestData.order.saveWithRelations()
                invalidateView()
            }
    
            override fun onError(e: Exception?) {
                super.onError(e)
                // An error without a message shows no toast.
                e?.message?.let {
                    ICAlertDialog.toastError(it)
                }
            }
        }
        UpdateShippingDetailsTask(requestData, completion).execute()
    }
    
    /**
     * Public refresh used by the receivers and after status updates: reloads the list and details,
     * then drops a details selection that the list filter no longer shows.
     */
    fun invalidateView() {
        deliveryOrdersFragment.reloadData()
        detailsFragment.invalidateView()
        invalidateDetailsSelection()
    }
    
    /**
     * Tablet only. If the selected order's status is not among the list's selected statuses, the
     * details are cleared and hidden; for example, with only Delivering selected, an order that
     * becomes Delivered disappears from details.
     */
    private fun invalidateDetailsSelection() {
        if (!ICDevice.isTablet()) return
        if (!deliveryOrdersFragment.selectedDeliveryStatusIds.contains(detailsFragment.order?.shippingStatusId)) {
            detailsFragment.order = null
            hideDetails()
        }
    }
    
    /**
     * Deletes the delivery info rows of all orders, not only the current user's, so every stored
     * route position is lost; pass false to skip the list reload.
     */
    private fun resetRouteOptimization(refreshData: Boolean = true) {
        Delete().from(DBOrderDeliveryInfo::class.java).execute<DBOrderDeliveryInfo>()
        if (refreshData) {
            deliveryOrdersFragment.reloadData()
        }
    }
    
    /**
     * Null when the order has no delivery info row, meaning it is not part of an optimized route.
     */
    private fun getOrderRoutePosition(order: DBOrder): Int? {
        val info = DBOrderDeliveryInfo.getOrderChildrenQuery(DBOrderDeliveryInfo::class.java, order).executeSingle<DBOrderDeliveryInfo>()
        return info?.routePosition
    }
    
    //DeliveryOrdersFragment.EventListener
    override fun onOrderShippingStatusChange(order: DBOrder, newStatus: Shipping.Status) {
        // The request starts with only the new status id; notes or an ETA are added on the paths
        // below.
        val requestData = UpdateShippingDetailsTask.RequestData(order).apply {
            shippingStatusId = newStatus.id
        }
        
        when (newStatus) {
            // Undeliverable skips the confirmation dialog: a non-empty reason is required and
            // becomes the notes, and the route is reset first if the order is not at the start
            // position.
            Shipping.Status.Undeliverable -> {
                askForReason { reason ->
                    val orderPositionInRoute = getOrderRoutePosition(order)
                    if (orderPositionInRoute != deliveryOrdersFragment.startRoutePosition) {
                        resetRouteOptimization()
                    }
                    requestData.notes = reason
                    updateShippingDetails(requestData)
                }
            }
            Shipping.Status.EnRoute -> {
                // Only one order per current user may be EnRoute; a second one is refused before
                // any dialog.
                if (hasActiveEnRouteOrder()) {
                    ICAlertDialog.error(R.string.error_only_one_order_en_route)
                } else {
                    confirmOrderShippingDetailsUpdate(requestData)
                }
            }
            else -> confirmOrderShippingDetailsUpdate(requestData)
        }
    }
    
    /**
     * A missing origin or destination reports an error with a null exception and starts no network
     * task.
     */
    private fun requestETA(originLocation: Location?, destinationAddress: String?, callback: Callback<DistanceMatrixTask.Response>) {
        if (originLocation == null || destinationAddress == null) {
            callback.onError(null)
            return
        }
        
        val task = DistanceMatrixTask(locationToRequestAddressForm(originLocation), destinationAddress,
                ProgressCallback(callback, ICProgressDialog.loading()))
        task.execute()
    }
    
    /**
     * Produces latitude then longitude separated by a comma and space, for example 52.5 and 13.4
     * give "52.5, 13.4".
     */
    private fun locationToRequestAddressForm(location: Location): String {
        return "${location.latitude}, ${location.longitude}"
    }
    
    /**
     * The callback receives only non-empty text; an empty reason shows an error toast and the
     * callback is skipped, and Cancel never calls it.
     */
    private fun askForReason(callback: (reason: String) -> Unit) {
        val builder = CustomDialogBuilder(activity)
        val context = activity ?: return
        
        val editText = AppCompatEditText(context).apply {
            setHint(R.string.enter_reason)
        }
        builder.setView(editText)
        builder.setPositiveButton(R.string.app_general_ok) { dialog, _ ->
            val reason = editText.text.toString()
            if (TextUtils.isEmpty(reason)) {
                ICAlertDialog.toastError(R.string.please_specify_reason)
            } else {
                callback(reason)
                dialog.dismiss()
            }
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        
        builder.show()
    }
    
    /**
     * First non-deleted order assigned to the current user with EnRoute status, using bound query
     * parameters.
     */
    private fun getEnRouteOrder(): DBOrder? {
        return Select().from(DBOrder::class.java)
                .where("isDeleted = 0")
                .and("deliveryEmployeeId = ?", UserSession.getInstance().currentUserId)
                .and("shippingStatusId = ?", Shipping.Status.EnRoute.id)
                .executeSingle<DBOrder>()
    }
    
    private fun hasActiveEnRouteOrder(): Boolean {
        return getEnRouteOrder() != null
    }
    
    //DeliveryOrdersFragment.EventListener
    override fun onOrderSelected(order: DBOrder?) {
        // A null selection hides the details panel or pops the details page.
        if (order == null) {
            hideDetails()
            return
        }
        
        // An order without items has not had its details synced yet; it is parked in
        // loadingOrderDetails and a sync is queued, and ordersChildBroadcastReceiver or
        // syncFailBroadcastReceiver finishes the selection.
        if (order.items.isEmpty()) {
            loadingOrderDetails = order
            loadingDetailsDialog = ICProgressDialog.loading()
            val scenario = ICSyncScenario.orderDetailsSyncScenario(listOf(order.id), null)
            SyncManager.getInstance().addSyncScenario(scenario)
            return
        }
        
        showOrderDetails(order)
    }
    
    //DeliveryOrderDetailsFragment.EventListener
    override fun onRouteTo(shippingInfo: Shipping.Info) {
        // Builds a navigation URI from the raw address; if no app can handle it, an error alert is
        // shown instead of crashing.
        val intent = Intent(Intent.ACTION_VIEW)
        val gmmIntentUri = Uri.parse("google.navigation:q=${shippingInfo.address}")
        intent.data = gmmIntentUri
        
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ICAlertDialog.error(R.string.error_no_map_app_found)
        }
    }
    
    //DeliveryOrderDetailsFragment.EventListener
    override fun onCallNumber(phoneNumber: String) {
        // Uses ACTION_VIEW with a tel URI, which opens a dialer rather than placing the call; with
        // no handler an error is shown.
        val callIntent = Intent(Intent.ACTION_VIEW)
        callIntent.data = Uri.parse("tel: $phoneNumber")
        try {
            startActivity(callIntent)
        } catch (e: ActivityNotFoundException) {
            ICAlertDialog.error(R.string.error_no_dial_app_found)
        }
    }
    
    /**
     * The input starts with the stored destination, or the company address; an empty value does
     * nothing, and a non-empty one is saved for next time before action runs.
     */
    private fun selectDestination(action: (destination: String) -> Unit) {
        val destinationInput = AddressAutocompleteFormItem(activity, null).apply {
            shouldRequestPlaceInfo = false
        }
        val companyAddress = DBCompany.currentCompany()?.let { company ->
            LocalizationManager.formatAddress(
                    company.address, company.city, company.state?.name, company.zip, company.country?.name
            )
        }
        destinationInput.value = Settings.getString(ROUTE_DESTINATION_KEY, companyAddress)
        val callback = DialogInterface.OnClickListener { _, _ ->
            val destination = destinationInput.value
            if (destination.isNullOrEmpty()) return@OnClickListener
            
            Settings.putString(ROUTE_DESTINATION_KEY, destination)
            action(destination)
        }
        ICAlertDialog.prompt("Select route destination", destinationInput, callback)
    }
    
    /**
     * The origin is the address of the current EnRoute order when one exists; otherwise the device
     * location is used, and failure to get it only shows a toast.
     */
    private fun optimizeRoute() {
        selectDestination { destination ->
            val originAddress = getEnRouteOrder()?.shippingInfo?.address
            
            if (originAddress != null) {
                requestRouteOptimization(originAddress, destination)
            } else {
                requestCurrentLocation({ location ->
                    requestRouteOptimization(locationToRequestAddressForm(location), destination)
                }, {
                    ICAlertDialog.toastError(R.string.error_request_location)
                })
            }
        }
    }
    
    /**
     * First requires at least one Delivering order of the current user without a route position;
     * then optimizes all of that user's Delivering orders, routed or not, which must number at
     * least two.
     */
    private fun requestRouteOptimization(origin: String, destinationAddress: String) {
        val hasUnrouted = Select().from(DBOrder::class.java)
                .leftJoin(DBOrderDeliveryInfo::class.java)
                .on("DBOrderDeliveryInfo.orderId = DBOrder.id")
                .where("DBOrder.isDeleted = 0")
                .and("DBOrder.shippingStatusId = ${Shipping.Status.Delivering.id}")
                .and("DBOrder.deliveryEmployeeId = '${UserSession.getInstance().currentUserId}'")
                .and("DBOrderDeliveryInfo.routePosition IS NULL")
                .exists()
        if (!hasUnrouted) {
            ICAlertDialog.toastError(R.string.no_orders_to_optimize)
            return
        }
        
        val orders = Select().from(DBOrder::class.java)
                .where("DBOrder.isDeleted = 0")
                .and("DBOrder.shippingStatusId = ${Shipping.Status.Delivering.id}")
                .and("DBOrder.deliveryEmployeeId = '${UserSession.getInstance().currentUserId}'")
                .execute<DBOrder>()
        if (orders.size < 2) {
            ICAlertDialog.toastError(R.string.route_optimization_warning_not_enough_orders)
            return
        }
        
        // Waypoints keep the order of the orders list, so the indices returned by the task refer
        // to positions in that list.
        val waypoints = orders.map { order ->
            val info = order.shippingInfo
            LocalizationManager.formatAddress(info.address, info.city, info.state?.name, info.zip, info.country?.name)
        }.toTypedArray()
        
        val progress = ICProgressDialog.loading(R.string.optimize_route)
        
        val callback = object : Callback<Array<Int>>() {
            // positions[i] is the index in orders of stop i. For example [2, 0, 1] gives orders[2]
            // route position 0, orders[0] position 1 and orders[1] position 2.
            override fun onSuccess(positions: Array<Int>?) {
                progress.dismiss()
                
                // A null result closes the dialog and changes nothing, without any message.
                if (positions == null) return
                
                // A count mismatch means the result cannot be mapped onto the orders, so the
                // stored routes are left untouched.
                if (positions.size != orders.size) {
                    ICAlertDialog.toastError(R.string.route_optimization_orders_not_found)
                    return
                }
                
                // Existing rows are cleared before the new positions are written, so each order
                // ends with one route row.
                resetRouteOptimization()
                positions.forEachIndexed { index, orderPosition ->
                    val order = orders[orderPosition]
                    val deliveryInfo = DBOrderDeliveryInfo().apply {
                        this.order = order
                        routePosition = index
                    }
                    deliveryInfo.saveWithoutRelations()
                }
                deliveryOrdersFragment.reloadData()
                
                ICAlertDialog.toastMessage(R.string.orders_sort_route_optimization)
            }
            
            override fun onError(e: Exception?) {
                progress.dismiss()
                ICAlertDialog.toastError(R.string.route_optimization_error)
            }
        }
        
        val task = RouteOptimizationTask(origin, destinationAddress, callback, *waypoints)
        task.execute()
    }
    
    /**
     * Public because the details-sync receiver also calls it; the action menu is rebuilt for the
     * shown order, so its status toggle applies to that order.
     */
    fun showOrderDetails(selectedOrder: DBOrder) {
        detailsFragment.order = selectedOrder
        
        if (ICDevice.isTablet()) {
            detailsContainer?.visibility = View.VISIBLE
        } else {
            deliveryNavigationFragment.pushFragmentAnimated(detailsFragment, false)
        }
        
        invalidateActionsMenu(selectedOrder)
    }
    
    /**
     * Optimize Route is offered only when the list is visible, which is always on tablets. With an
     * order, one status toggle is added: an Undeliverable order offers Delivered, and any other
     * order offers Undeliverable.
     */
    private fun showMenu(anchorView: View, order: DBOrder?) {
        val actions = HashMap<String, Runnable>()
        
        val isOrdersVisible = if (ICDevice.isTablet()) {
            true
        } else {
            deliveryNavigationFragment.getTopFragment() is DeliveryOrdersFragment
        }
        if (isOrdersVisible) {
            actions[LocalizationManager.getString(R.string.optimize_route)] = Runnable {
                optimizeRoute()
            }
        }
        
        order?.let {
            val status = if (order.shippingStatus == Shipping.Status.Undeliverable) {
                Shipping.Status.Delivered
            } else {
                Shipping.Status.Undeliverable
            }
            actions[status.toString()] = Runnable {
                onOrderShippingStatusChange(order, status)
            }
        }
        
        activity?.let {
            val menuBuilder = ICActionMenuBuilder(it)
            menuBuilder.showActionsMenu(anchorView, actions)
        }
    }
    
    /**
     * Mirrors showOrderDetails: hides the tablet container or pops the phone stack, then restores
     * the no-order menu.
     */
    private fun hideDetails() {
        if (ICDevice.isTablet()) {
            detailsContainer?.visibility = View.GONE
        } else {
            deliveryNavigationFragment.popFragmentAnimated(false)
        }
        invalidateActionsMenu(null)
    }
    
    /**
     * On phones with details on top, the back button hides the details; in every other case it
     * gets no handler. The menu view captures selectedOrder, so it must be rebuilt whenever the
     * selection changes.
     */
    private fun invalidateActionsMenu(selectedOrder: DBOrder?) {
        val activity = activity as RootActivity
        val isDetailsVisible = if (ICDevice.isTablet()) {
            detailsContainer?.visibility == View.VISIBLE
        } else {
            deliveryNavigationFragment.getTopFragment() is DeliveryOrderDetailsFragment
        }
        if (isDetailsVisible && !ICDevice.isTablet()) {
            activity.setUpBackButton(Module.Type.DELIVERY) {
                hideDetails()
            }
        } else {
            activity.setUpBackButton(Module.Type.DELIVERY, null)
        }
        
        val menuView = LayoutInflater.from(activity).inflate(R.layout.view_module_action, null)
        menuView.findViewById<MaterialGlyphView>(R.id.actionView).setText(com.velmeren.isskit.R.string.ic_more_vert)
        menuView.setOnClickListener {
            showMenu(menuView, selectedOrder)
        }
        
        activity.setModuleActionsViews(Module.Type.DELIVERY, listOf(menuView))
        // While details are visible the module title is left as it is, and otherwise it is reset
        // to the delivery title.
        if (!isDetailsVisible) {
            activity.setModuleTitle(Module.Type.DELIVERY.titleId)
        }
    }
}
