/*
 * Shows store-pickup orders in four status columns (not prepared, preparing, ready to pickup,
 * picked up). Each column is a PickupTicketsFragment wrapped in an embedded NavigationFragment.
 * The host keeps a shared date filter, an "unfulfilled" toggle stored in Settings and a
 * delivery-driver option list, and pushes every change to all children in mTicketFragments. Order
 * data-change broadcasts, the settings dialog and the initial view setup all go through
 * onReloadSearchData, which reloads each column and rebuilds the driver list on a background
 * thread. The nested fragment replaces the SQL for the not-prepared column so that pending order
 * requests are unioned in, and it can print merchant receipts for all listed rows.
 */
package com.velmeren.UI.Modules.Pickup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.activeandroid.ActiveAndroid
import com.velmeren.Configuration.Module
import com.velmeren.DB.Models.DBCompany
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBOrderRequest
import com.velmeren.DB.Models.DBOrderType
import com.velmeren.Devices.Printer.ReceiptSettings
import com.velmeren.Helpers.Extensions.setLink
import com.velmeren.Helpers.Intents.IntentBuilder
import com.velmeren.Helpers.Settings
import com.velmeren.Helpers.Shipping
import com.velmeren.Helpers.ThreadsHelper
import com.velmeren.R
import com.velmeren.Syncronization.Managers.OrdersSyncManager
import com.velmeren.UI.Modules.Orders.Subpages.TicketsFragment
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog
import com.velmeren.UI.Shared.Components.BaseOrdersListFragment.StatusFilter
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment.DateFilter
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment.DateFilterType
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterPopup
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.UI.Shared.Components.ICProgressDialog
import com.velmeren.UI.Shared.Controls.FA6GlyphView
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton
import com.velmeren.UI.Shared.Forms.FormItem
import com.velmeren.UI.Shared.Forms.OptionFormItem
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.DateUtil
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.Helpers.LogManager
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment
import java.util.Date

class PickupFragment : TicketsMasterFragment() {

    companion object {

        /**
         * Settings key read by invalidatePrintButton; when it reads false, every column's right
         * navigation button is cleared instead of showing a print button.
         */
        private const val SHOW_PRINT_BUTTON_KEY = "SHOW_PRINT_BUTTON_FOR_PICKUP_ORDERS"

        private const val UNFULFILLED_FILTER_ENABLED = "UNFULFILLED_FILTER_ENABLED"
        /**
         * If the value was never stored, the default is true for non-restaurant business types and
         * false for restaurants. Once the checkbox listener has written a value through
         * setUnfulfilledFilterEnabled, that stored value always wins.
         */
        fun isUnfulfilledFilterEnabled(): Boolean {
            return Settings.getBool(
                UNFULFILLED_FILTER_ENABLED,
                !DBCompany.getCurrentBusinessType().isRestaurant
            )
        }

        fun setUnfulfilledFilterEnabled(enable: Boolean) {
            Settings.putBool(UNFULFILLED_FILTER_ENABLED, enable)
        }
    }

    private lateinit var mHeaderTextView: TextView
    private lateinit var mShowUnfulfilledCheckBox: CheckBox
    private lateinit var mSettingButton: FA6GlyphView
    private lateinit var mDeliveryDriverFilterItem: OptionFormItem
    private lateinit var mReloadButton: MaterialGlyphButton
    private lateinit var mReloadProgressBar: ProgressBar

    /**
     * Time of the last day check; onResume compares it with the current time so that a fragment
     * resumed on a later day resets its filter to Today.
     */
    private var lastCheckedDate = DateUtil.now()

    /**
     * Shared filter copied into all four children by updateDateFilter and read directly by the
     * driver-list query; it never becomes null because updateDateFilter falls back to Today.
     */
    private var dateFilter: DateFilter = DateFilter(DateFilterType.Today)

    /**
     * Children registered by initializeTicketFragment. Reloads, driver-filter changes and
     * invalidateView all iterate this list, so a child missing from it receives none of them. The
     * contains check keeps each child in the list once.
     */
    private val mTicketFragments: ArrayList<TicketsFragment> = ArrayList()
    /**
     * One instance per status column, created with the host; because these are fields, the same
     * children are reused when onCreateView runs again.
     */
    private val mPickupFragment = PickupTicketsFragment()
    private val mPreparedFragment = PickupTicketsFragment()
    private val mReadyToPickupFragment = PickupTicketsFragment()
    private val mPickedUpFragment = PickupTicketsFragment()

    /**
     * Any DBOrder data change delivered while observing reloads all columns and rebuilds the
     * driver options.
     */
    private val mOrderChangeReceiver: UiThreadBroadcastReceiver = object : UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context?, intent: Intent?) {
            onReloadSearchData()
        }
    }

    /**
     * Adds the DBOrder data-change event to whatever the base class observes, and uses the same
     * isObserving flag for both subscribing and unsubscribing.
     */
    override fun observeBroadcasts(isObserving: Boolean) {
        super.observeBroadcasts(isObserving)

        BroadcastManager.observeBroadcasts(
            isObserving,
            mOrderChangeReceiver,
            SyncableEntity.getDataDidChangeEventName(DBOrder::class.java)
        )
    }

    /////////////////////////////
    // region LIFECYCLE
    /////////////////////////////
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // View binding and listener setup run only while there is no view yet; a later call reuses
        // the existing view and only repeats the child setup and reload below.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pickup_module, container, false)

            mHeaderTextView = view.findViewById(R.id.header_text_view)
            mShowUnfulfilledCheckBox = view.findViewById(R.id.show_unfulfilled_check_box)
            mSettingButton = view.findViewById(R.id.gear_setting_view)
            mDeliveryDriverFilterItem = view.findViewById(R.id.delivery_driver_option_item)
            mReloadButton = view.findViewById(R.id.reload_button)
            mReloadProgressBar = view.findViewById(R.id.reloadProgressBar)

            mReloadButton.setOnClickListener {
                fetchOrdersFromServer()
            }

            // The checkbox state is restored before its listener is attached, so this assignment
            // neither writes the setting back nor reloads any children.
            mShowUnfulfilledCheckBox.isChecked = isUnfulfilledFilterEnabled()

            mSettingButton.setOnClickListener {
                val settingsDialog = PickupSettingsDialog()
                settingsDialog.setListener { onReloadSearchData() }
                settingsDialog.show(fragmentManager ?: return@setOnClickListener, settingsDialog.tag)
            }

            // Toggling saves the choice, rebuilds the driver options for the new scope, and turns
            // the date filter off for the three open columns when checked. The picked-up column
            // always keeps its date filter. Each setShouldApplyDateFilter call reloads its own
            // column.
            mShowUnfulfilledCheckBox.setOnCheckedChangeListener { _, checked ->
                setUnfulfilledFilterEnabled(checked)

                updateDeliveryDriverFilter()

                mPickupFragment.setShouldApplyDateFilter(!checked)
                mPreparedFragment.setShouldApplyDateFilter(!checked)
                mReadyToPickupFragment.setShouldApplyDateFilter(!checked)
            }

        }

        // initializeTicketFragment reads mDeliveryDriverFilterItem and the checkbox, so these
        // fields must be bound first. Each call is skipped when its container already holds a
        // fragment.
        initializeTicketFragment(mPickupFragment, StatusFilter.NotPrepared, R.id.pickup_container)
        initializeTicketFragment(mPreparedFragment, StatusFilter.Preparing, R.id.prepared_container)
        initializeTicketFragment(mReadyToPickupFragment, StatusFilter.ReadyToPickup, R.id.ready_to_pickup_container)
        initializeTicketFragment(mPickedUpFragment, StatusFilter.PickedUp, R.id.picked_up_container)

        // The reload runs after the children are registered, so every column gets its first query
        // and the driver list is built from the current filters.
        onReloadSearchData()
        invalidateView()

        return view
    }

    /**
     * Refreshes the header and the visibility of the driver filter. For each column it also
     * refreshes the print button and list mode, and sets a title formatted with the row count of
     * the current cursor. The count is 0 when the cursor is still null.
     */
    private fun invalidateView() {
        updateHeaderTitle()
        mDeliveryDriverFilterItem.isVisible = Shipping.DeliveryProvider.isDeliveryDriverFilterEnabled()

        for (fragment in mTicketFragments) {
            val count = fragment.cursor?.count ?: 0

            invalidatePrintButton(fragment)
            fragment.invalidateListMode()
            fragment.navigationItem.title = LocalizationManager.getString(
                fragment.statusFilter!!.titleResourceId,
                count
            )
        }
    }


    override fun onActivated() {
        super.onActivated()

        // Resets the module badge count to 0 when the module is activated; the count is broadcast
        // with IS_INCREMENTAL set to false.
        IntentBuilder.moduleBadgeCountDidChange(Module.Type.DELIVERY_PICKUP_ORDERS, 0)
            .putExtra("IS_INCREMENTAL", false)
            .broadcast()
    }

    private fun updateHeaderTitle() {
        // The formatted date is inserted into the header string and also made a link by setLink,
        // so tapping the date text opens the date filter popup.
        val date = dateFilter.formattedFilterDate
        val linkColor = ContextCompat.getColor(mHeaderTextView.context, com.velmeren.isskit.R.color.ic_theme_selected_color)
        mHeaderTextView.text = LocalizationManager.getString(R.string.pickup_header_format, date)
        mHeaderTextView.setLink(date, linkColor, View.OnClickListener { showDateFilterPopup() })
    }

    private fun showDateFilterPopup() {
        val popupFragment = DateFilterPopup()
        // The popup starts from the current filter, and the chosen filter comes back through the
        // listener into updateDateFilter.
        popupFragment.setListener { updateDateFilter(it) }
        popupFragment.setShowDoneButton(true)
        popupFragment.setDateFilter(dateFilter)
        popupFragment.show(childFragmentManager, "orderListSettings")
    }

    private fun updateDateFilter(filter: DateFilter?) {
        // A null filter resets to Today. The driver list is rebuilt because its query uses this
        // date range whenever the unfulfilled box is unchecked.
        dateFilter = filter ?: DateFilter(DateFilterType.Today)

        updateDeliveryDriverFilter()

        mPickupFragment.setDateFilter(dateFilter, false)
        mPreparedFragment.setDateFilter(dateFilter, false)
        mReadyToPickupFragment.setDateFilter(dateFilter, false)
        mPickedUpFragment.setDateFilter(dateFilter, false)
    }

    /////////////////////////////
    // region CHILD FRAGMENTS
    /////////////////////////////
    private fun initializeTicketFragment(
        fragment: PickupTicketsFragment,
        mode: StatusFilter,
        containerId: Int
    ) {
        // A container that already holds a fragment is left as it is. The child is then not
        // reconfigured or registered here, so repeated onCreateView calls add no duplicate
        // transactions.
        if (childFragmentManager.findFragmentById(containerId) != null) {
            return
        }

        fragment.setListener(this@PickupFragment)
        fragment.statusFilter = mode
        fragment.setDeliveryDriverFilter(mDeliveryDriverFilterItem.value?.toString())
        // The picked-up column always filters by date; the other three do so only while "show
        // unfulfilled" is unchecked, the same rule the checkbox listener applies.
        fragment.applyDateFilter = mode == StatusFilter.PickedUp || !mShowUnfulfilledCheckBox.isChecked

        if (!mTicketFragments.contains(fragment)) {
            mTicketFragments.add(fragment)
        }

        // Embedding each column in its own NavigationFragment gives it a navigationItem, whose
        // title and right button invalidateView sets.
        val navigationFragment = NavigationFragment()
        navigationFragment.type = NavigationFragment.NavigationType.EMBEDDED
        navigationFragment.pushFragmentAnimated(fragment, false)

        childFragmentManager
            .beginTransaction()
            .replace(containerId, navigationFragment)
            .commit()
    }

    /**
     * With the setting off, any print button set earlier is removed. With it on, only
     * PickupTicketsFragment columns get a button that prints that column's orders; without a
     * context nothing changes.
     */
    private fun invalidatePrintButton(fragment: TicketsFragment) {
        if (!Settings.getBool(SHOW_PRINT_BUTTON_KEY)) {
            fragment.navigationItem.setRightButton(null)
            return
        }

        if (fragment is PickupTicketsFragment) {
            val printButton = MaterialGlyphButton(
                context ?: return,
                null,
                com.velmeren.isskit.R.attr.ic_theme_overdue_button_style
            )
            printButton.setText(com.velmeren.isskit.R.string.ic_print)
            printButton.setOnClickListener { fragment.printOrders() }
            fragment.navigationItem.setRightButton(printButton)
        }
    }

    ////////////////////////////
    // region LIFECYCLE
    ////////////////////////////
    override fun onResume() {
        super.onResume()

        // Only a change of day does any work. Example: last checked at 23:50 and resumed at 00:10
        // the next day, so the days differ, the filter resets to Today and the view is refreshed.
        val now = DateUtil.now()
        if (DateUtil.isOnTheSameDay(lastCheckedDate, now)) {
            return
        }

        lastCheckedDate = now

        updateDateFilter(DateFilter(DateFilterType.Today))

        invalidateView()
    }

    ////////////////////////////
    // region DELIVERY DRIVER
    ////////////////////////////
    private fun updateDeliveryDriverFilter() {
        // The query runs on a background thread; the result and every change to the form item are
        // handed back through runOnUiThread.
        ThreadsHelper.runOnBackground {
            // With the driver filter disabled, the selection is cleared and the children drop the
            // filter without reloading.
            if (!Shipping.DeliveryProvider.isDeliveryDriverFilterEnabled()) {
                ThreadsHelper.runOnUiThread {
                    mDeliveryDriverFilterItem.value = null
                    setDeliveryDriverFilterToChild(null, false)
                }
                return@runOnBackground
            }

            val company = DBCompany.currentCompany()
            val args = ArrayList<String>()
            // Collects the distinct full names of employees set as delivery employee on
            // non-deleted orders. Conditions appended below add their ? arguments to args in the
            // same order as their placeholders.
            var query = "SELECT DISTINCT DBEmployee.fullName AS deliveryEmployeeName FROM DBEmployee INNER JOIN DBOrder ON DBEmployee.id = DBOrder.deliveryEmployeeId WHERE DBOrder.isDeleted = 0"

            // Limits the query to the current company unless cross refund is enabled; with no
            // current company there is no company limit.
            query += if (company != null && !company.isCrossRefundEnabled) {
                args.add(company.id.toString())
                " AND DBOrder.companyId = ?"
            } else {
                ""
            }

            // With the unfulfilled box checked there is no date limit. Otherwise the filter range
            // is widened to whole days, a missing end falls back to today's start or end, and both
            // bounds are exclusive millisecond timestamps.
            query += if (mShowUnfulfilledCheckBox.isChecked) {
                ""
            } else {
                val dateRange = dateFilter.dateRange
                val startDate = dateRange.first?.let { DateUtil.beginningOfDay(it) } ?: DateUtil.beginningOfDay()
                val endDate = dateRange.second?.let { DateUtil.endOfDay(it) } ?: DateUtil.endOfDay()

                args.add(startDate.time.toString())
                args.add(endDate.time.toString())

                " AND DBOrder.shippingDate > ? AND DBOrder.shippingDate < ?"
            }

            // Only orders whose shipping option is an enabled Shipping.Type entry and whose
            // shipping status is delivery-related count. Both ID lists are written into the SQL as
            // comma-separated numbers rather than bound as arguments.
            val enabledTypes = Shipping.Type.getEnabledTypes()
            val shippingOptionFilter = Shipping.Type.entries.filter { it.isEnabled(enabledTypes) }.joinToString(",") { it.id.toString() }
            val statusFilter = Shipping.Status.getDeliveryRelated().joinToString(",") { it.id.toString() }
            query += " AND DBOrder.shippingOptionId IN ($shippingOptionFilter) AND DBOrder.shippingStatusId IN ($statusFilter)"

            val deliveryEmployees: MutableList<String> = mutableListOf()

            // A failing query is logged and leaves the list empty or partial, and the options
            // below are still replaced with whatever was read.
            try {
                ActiveAndroid.rawQuery(query, args.toTypedArray()).use { cursor ->
                    while (cursor.moveToNext()) {
                        val columnIndex = cursor.getColumnIndex("deliveryEmployeeName")
                        if (columnIndex != -1) {
                            deliveryEmployees.add(cursor.getString(columnIndex))
                        }
                    }
                }
            } catch (e: Exception) {
                LogManager.log(e)
            }

            ThreadsHelper.runOnUiThread {
                val driverName = mDeliveryDriverFilterItem.value
                var selectedEmployeeName: Any? = null

                // The current selection is kept only if its name is still returned. Example: "A"
                // is selected and the new list is ["B"], so the value becomes null and every child
                // drops the driver filter and reloads.
                if (driverName == null || deliveryEmployees.contains(driverName)) {
                    selectedEmployeeName = driverName
                }

                mDeliveryDriverFilterItem.setOptionsModels(deliveryEmployees)
                mDeliveryDriverFilterItem.value = selectedEmployeeName

                if (driverName != null && driverName != selectedEmployeeName) {
                    setDeliveryDriverFilterToChild(null)
                }

                // The listener is attached again on every rebuild; a changed value is passed as a
                // string, or null for none, to every child, and each child then reloads.
                mDeliveryDriverFilterItem.setListener(object : FormItem.EventListener {
                    override fun onFormItemStartEditing(item: FormItem<*>) {}

                    override fun onFormItemValueChanged(item: FormItem<*>, newValue: Any?) {
                        val selectedOrderFilter = newValue?.toString()

                        setDeliveryDriverFilterToChild(selectedOrderFilter)
                    }

                    override fun onFormItemEndEditing(item: FormItem<*>) {}
                    override fun onFormItemVisibilityChanged(item: FormItem<*>, isVisible: Boolean) {}
                })
            }
        }
    }


    ////////////////////////////
    // region EVENT LISTENERS
    ////////////////////////////
    override fun onDataDidChange(ticketsFragment: TicketsFragment) {
        // A data change in any one column refreshes the titles, counts and buttons of all columns.
        invalidateView()
    }

    override fun onOrderSelected(order: DBOrder?) {
        //no need
    }

    /**
     * Reloads every registered column first and then starts the background rebuild of the driver
     * options.
     */
    override fun onReloadSearchData() {
        for (fragment in mTicketFragments) {
            fragment.reloadSearchResults()
        }
        updateDeliveryDriverFilter()
    }

    ////////////////////////////
    // region UTILITIES
    ////////////////////////////
    private fun setDeliveryDriverFilterToChild(filter: String?, reload: Boolean = true) {
        for (fragment in mTicketFragments) {
            fragment.setDeliveryDriverFilter(filter)

            if (reload) {
                fragment.reloadSearchResults()
            }

        }
    }

    /**
     * May be called from any thread because the visibility swap is always posted to the UI thread;
     * INVISIBLE keeps the button's space while the progress bar shows.
     */
    private fun setLoadingState(isLoading: Boolean) {
        ThreadsHelper.runOnUiThread {
            if (isLoading) {
                mReloadButton.visibility = View.INVISIBLE
                mReloadProgressBar.visibility = View.VISIBLE
            } else {
                mReloadButton.visibility = View.VISIBLE
                mReloadProgressBar.visibility = View.GONE
            }
        }
    }

    /**
     * The loading state is reset both on success and on error. Success also runs invalidateView,
     * and an error shows a dialog only when an exception object is given.
     */
    private fun fetchOrdersFromServer() {
        setLoadingState(true)

        OrdersSyncManager.refreshOrders(object : Callback<Void?>() {
            override fun onSuccess(data: Void?) {
                ThreadsHelper.runOnUiThread {
                    setLoadingState(false)
                    invalidateView()
                }
            }

            override fun onError(e: Exception?) {
                ThreadsHelper.runOnUiThread {
                    setLoadingState(false)

                    if (e != null) {
                        ICAlertDialog.error(e.message)
                    }
                }
            }
        })
    }

    /////////////////////////////////////////////
    // region PICKUP TICKET FRAGMENT
    /////////////////////////////////////////////
    class PickupTicketsFragment : TicketsFragment() {

        /**
         * Reported through shouldApplyDateFilter. Assigning it directly, as
         * initializeTicketFragment does, does not reload; setShouldApplyDateFilter does.
         */
        var applyDateFilter = true

        fun setShouldApplyDateFilter(value: Boolean) {
            this.applyDateFilter = value

            reloadSearchResults()
        }

        override fun shouldApplyDeliveryDriverFilter(): Boolean {
            return Shipping.DeliveryProvider.isDeliveryDriverFilterEnabled()
        }

        /**
         * True when the inherited driver clause is non-empty; the SQL overrides below then fall
         * back to the base queries.
         */
        private fun hasDeliveryDriverFilter(): Boolean {
            return deliveryDriverClause.isNotEmpty()
        }

        /**
         * The default order type limits the list to the store-pickup shipping type.
         */
        override fun getDefaultOrderTypeFilter(): DBOrderType {
            return DBOrderType.withShippingType(Shipping.Type.StorePickup)
        }

        override fun showDeliveryProvider(): Boolean {
            return true
        }

        override fun shouldApplyDateFilter(): Boolean {
            return applyDateFilter
        }

        override fun getDateFilterSettingsKey(): String? {
            return null
        }

        override fun getSelectedOrderStatus(): DBOrder.OrderStatus {
            return DBOrder.OrderStatus.Unfulfilled
        }

        override fun isListMode(): Boolean {
            return false
        }

        /**
         * Never returns null: without a filter from the base class, Today is used.
         */
        override fun getDateFilter(): DateFilter {
            return super.getDateFilter() ?: DateFilter(DateFilterType.Today)
        }

        /**
         * Only the NotPrepared column without a driver filter uses this custom select. Its column
         * list lines up with getUnionSelectSql so that orders and requests share one cursor, and
         * sourceType tells them apart. The INNER JOIN drops orders with no matching customer, and
         * a missing company name becomes "CID: " followed by the company id.
         */
        override fun getBaseSelectSql(): String {
            if (statusFilter != StatusFilter.NotPrepared || hasDeliveryDriverFilter()) {
                return super.getBaseSelectSql()
            }

            var queryString =
                "SELECT DBOrder._id AS _id, DBOrder.id AS id, DBOrder.mobileId AS mobileId, DBOrder.companyId AS companyId, " +
                    "DBOrder.total AS total, DBOrder.shippingDate AS shippingDate, DBOrder.processingStartDate AS processingStartDate, DBOrder.lastPutOnHoldDate AS lastPutOnHoldDate, " +
                    "DBOrder.isOnHold AS isOnHold, DBOrder.createdOn AS createdOn, DBOrder.tableNumber AS tableNumber, " +
                    "DBCustomer.firstName AS firstName, DBCustomer.lastName AS lastName, DBCustomer.cellPhone AS cellPhone, " +
                    "DBCustomer.isGuest AS isGuest, DBEmployee.fullName AS deliveryEmployeeName, DBOrder.deliveryProviderId AS deliveryProviderId, DBOrder.externalDeliveryProvider AS externalDeliveryProvider, " +
                    "DBOrder.shippingOptionId AS shippingOptionId, DBOrder.shippingStatusId AS shippingStatusId, DBOrder.hasOfflinePayments AS hasOfflinePayments, DBOrder.finalizedDate AS finalizedDate, " +
                    "DBOrder.isReturn AS isReturn, DBOrder.balance AS balance, DBOrder.orderSourceId AS orderSourceId, " +
                    "NULL AS orderRequestData, " +
                    "IFNULL(DBCompany.name, 'CID: ' || DBOrder.companyId) AS companyName, " +
                    "'DBOrder' AS sourceType " +
                    "FROM DBOrder " +
                    "INNER JOIN DBCustomer ON (DBOrder.customerId = DBCustomer.id OR DBOrder.customerMobileId = DBCustomer.mobileId) " +
                    "LEFT JOIN DBCompany ON DBOrder.companyId = DBCompany.id " +
                    "LEFT JOIN DBEmployee ON DBOrder.deliveryEmployeeId = DBEmployee.id"

            return queryString
        }

        /**
         * Selects pending, non-deleted order requests. Order-only columns are filled with NULL or
         * 0, and the request payload goes into orderRequestData. The column count and order must
         * match getBaseSelectSql, or the UNION fails.
         */
        override fun getUnionSelectSql(): String {
            if (statusFilter != StatusFilter.NotPrepared || hasDeliveryDriverFilter()) {
                return super.getUnionSelectSql()
            }

            var queryString =
                "SELECT DBOrderRequest._id AS _id, DBOrderRequest.id AS id, DBOrderRequest.mobileId AS mobileId, DBOrderRequest.companyId AS companyId, " +
                    "DBOrderRequest.total AS total, DBOrderRequest.shippingDate AS shippingDate, NULL AS processingStartDate, NULL AS lastPutOnHoldDate, " +
                    "0 AS isOnHold, NULL AS createdOn, NULL AS tableNumber, " +
                    "DBCustomer.firstName AS firstName, DBCustomer.lastName AS lastName, DBCustomer.cellPhone AS cellPhone, " +
                    "IFNULL(DBCustomer.isGuest, 1) AS isGuest, NULL AS deliveryEmployeeName, NULL AS deliveryProviderId, NULL AS externalDeliveryProvider, " +
                    "DBOrderRequest.shippingOptionId AS shippingOptionId, NULL AS shippingStatusId, 0 AS hasOfflinePayments, NULL AS finalizedDate, " +
                    "0 AS isReturn, 0 AS balance, NULL AS orderSourceId, " +
                    "DBOrderRequest.data AS orderRequestData, " +
                    "IFNULL(DBCompany.name, 'CID: ' || DBOrderRequest.companyId) AS companyName, " +
                    "'DBOrderRequest' AS sourceType " +
                    "FROM DBOrderRequest " +
                    "LEFT JOIN DBCustomer ON DBOrderRequest.customerId = DBCustomer.id " +
                    "LEFT JOIN DBCompany ON DBOrderRequest.companyId = DBCompany.id " +
                    "WHERE DBOrderRequest.isDeleted = 0"
            
            queryString += " AND status = ${DBOrderRequest.Status.Pending.id}"
            
            // Limits requests to the current company unless orders from other companies are
            // allowed; with no current company there is no limit.
            if (!areOrdersFromOtherCompaniesAllowed()) {
                val company = DBCompany.currentCompany()
                if (company != null) queryString += " AND DBOrderRequest.companyId = ${company.id}"
            }

            val dateFilter = getDateFilter()

            var startDate = DateUtil.beginningOfDay()
            var endDate = DateUtil.endOfDay()

            // Requests are limited by date only when this column applies the date filter. A
            // missing range end falls back to today's bounds, and both bounds are exclusive,
            // compared as quoted millisecond values.
            if (shouldApplyDateFilter()){
                val dateRange = dateFilter.dateRange

                startDate = dateRange.first?.let { DateUtil.beginningOfDay(it) } ?: startDate
                endDate = dateRange.second?.let { DateUtil.endOfDay(it) } ?: endDate

                queryString += " AND DBOrderRequest.shippingDate > '${startDate.time}' AND DBOrderRequest.shippingDate < '${endDate.time}'"
            }

            // The leading " UNION " lets the caller append this text directly after the base
            // select.
            return " UNION $queryString"
        }

        /**
         * Walks the column's current cursor and resolves each row to a DBOrder: requests through
         * their sampleOrder, orders by id or mobile id. Rows that do not resolve are skipped, and
         * a merchant-copy receipt is printed for each remaining order. The loading dialog appears
         * only after the cursor checks pass and is dismissed once all print calls have been made.
         */
        fun printOrders() {
            val cursor = cursor ?: return

            if (cursor.count < 1) return

            val sourceIndex = cursor.getColumnIndex("sourceType")
            val orderIdColumnIndex = cursor.getColumnIndex("id")
            val orderMobileIdColumnIndex = cursor.getColumnIndex("mobileId")

            if (!cursor.moveToFirst()) return

            ICProgressDialog.loading()

            val orders = ArrayList<DBOrder>()

            do {
                val isOrderRequest =
                    sourceIndex != -1 && cursor.getString(sourceIndex) == "DBOrderRequest"
                val orderId = cursor.getInt(orderIdColumnIndex)
                val orderMobileId = cursor.getLong(orderMobileIdColumnIndex)

                // Inside a do-while loop, continue jumps to the moveToNext condition, so the
                // cursor still advances past rows whose ids are both zero.
                if (orderId == 0 && orderMobileId == 0L) {
                    continue
                }

                val order = if (isOrderRequest) {
                    val request = SyncableEntity.findById(DBOrderRequest::class.java, orderId)
                    request?.sampleOrder
                } else {
                    SyncableEntity.findByIdOrMobileId(DBOrder::class.java, orderId, orderMobileId)
                }

                if (order != null) {
                    orders.add(order)
                }
            } while (cursor.moveToNext())

            for (order in orders) {
                val printSettings = ReceiptSettings(
                    ReceiptSettings.RenderMode.RECEIPT_PRINT,
                    ReceiptSettings.ReceiptType.MERCHANT_COPY
                )

                OrderDetailsDialog.printReceiptForOrder(order, printSettings, childFragmentManager)
            }

            ICProgressDialog.dismiss()
        }
    }
}
