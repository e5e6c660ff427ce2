/*
 * Lists the current user's delivery orders from a raw SQL cursor and binds each row to an order
 * card with a status button, a navigate button, a notification badge and route markers. A
 * two-option status filter decides which shipping status IDs the WHERE clause uses. Changing the
 * filter reloads the data and, on tablets, clears the selected order. After each data change, the
 * first and last route positions among Delivering orders are looked up so bindView can hide the
 * route line above the first stop and below the last. The filter value is saved in onDestroyView
 * and restored when the view is rebuilt.
 */
package com.velmeren.UI.Modules.Delivery

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView

import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Select
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBOrderDeliveryInfo
import com.velmeren.Helpers.getLong
import com.velmeren.Helpers.optInt
import com.velmeren.Helpers.Extensions.setVisibleText
import com.velmeren.Helpers.ICDevice
import com.velmeren.Helpers.NameFormatter
import com.velmeren.Helpers.NotificationManager
import com.velmeren.Helpers.Shipping
import com.velmeren.R
import com.velmeren.UI.Shared.Forms.FormItem
import com.velmeren.UI.Shared.Forms.OptionFormItem
import com.velmeren.UserSession
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.CursorFragment
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

/**
 * Fragment that displays a list of orders for Delivery
 */
class DeliveryOrdersFragment : CursorFragment() {
    /* Private Properties */
    private lateinit var listView: ListView
    /**
     * Null until onCreateView runs, so every use goes through a null-safe call.
     */
    private var statusFilterItem: OptionFormItem? = null

    /**
     * Lowest and highest routePosition among Delivering orders, refreshed in onDataDidChange. Both
     * stay null when no Delivering order has delivery info, and then no row is treated as an end.
     */
    var startRoutePosition: Int? = null
    var endRoutePosition: Int? = null

    /**
     * Carries the filter choice across view recreation: it is written in onDestroyView and read in
     * onCreateView. Null selects the first option.
     */
    private var selectedFilter: Any? = null // selected status ("Not delivered" or "Completed")

    // Any option other than the first one ("Not delivered") shows delivered orders
    private val showDeliveredOrders: Boolean
        get() = statusFilterItem?.let { item ->
            item.optionModels?.indexOf(item.value) != 0
        } ?: false

    /**
     * Shown by the "Completed" option. bindView treats these two statuses as final and hides the
     * status button for them.
     */
    private val deliveredStatusIds = arrayOf(
        Shipping.Status.Delivered.id,
        Shipping.Status.Undeliverable.id,
    )

    /**
     * Shown by the "Not delivered" option: orders still moving through the delivery flow.
     */
    private val notDeliveredStatusIds = arrayOf(
        Shipping.Status.ReadyToDeliver.id,
        Shipping.Status.Delivering.id,
        Shipping.Status.EnRoute.id,
    )

    /**
     * showDeliveredOrders is false only when the filter item is missing or the first option is
     * chosen. A value missing from the options gives index -1, and a null option list gives null;
     * both are not 0, so either case selects delivered statuses.
     */
    val selectedDeliveryStatusIds: Array<Int>
        get() = if (showDeliveredOrders) deliveredStatusIds else notDeliveredStatusIds

    /* Fragment Overrides */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_delivery_orders, container, false)

        listView = view.findViewById(R.id.listView)
        statusFilterItem = view.findViewById(R.id.order_status_option_item)
        // On tablets a tapped row stays checked; on phones rows keep no choice state.
        listView.choiceMode = if (ICDevice.isTablet) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_NONE

        // The id passed here is the cursor's _id column, which is the local key that DBOrder.load
        // expects.
        listView.setOnItemClickListener { _, _, _, id ->
            val order = DBOrder.load(DBOrder::class.java, id)
            listener?.onOrderSelected(order)
        }

        statusFilterItem?.let { filterItem ->
            val options = arrayListOf(
                LocalizationManager.getString(R.string.not_delivered),
                LocalizationManager.getString(R.string.completed),
            )
            // The options are set before the value, so the value matches an option and its index
            // is 0 or 1 when showDeliveredOrders reads it.
            filterItem.setOptionsModels(options)
            filterItem.setValue(selectedFilter ?: options[0])
            filterItem.setListener(object : FormItem.SimpleListener() {
                override fun onFormItemValueChanged(item: FormItem<*>?, newValue: Any) {
                    // Reloading runs getDataCursor again, and whereClause then reads the new
                    // filter value.
                    this@DeliveryOrdersFragment.reloadData()
                    if (ICDevice.isTablet) {
                        // On tablets the previously selected order may have left the list, so the
                        // host is told that nothing is selected.
                        listener?.onOrderSelected(null)
                    }
                }
            })
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        selectedFilter = statusFilterItem?.value
    }

    /* CursorFragment Overrides */
    override fun getCursorRequest(): CursorRequest? {
        return null
    }

    override fun getAdapterView(): AdapterView<CursorAdapter> {
        // Unchecked cast. The fragment works with the ListView as a cursor-backed AdapterView.
        return listView as AdapterView<CursorAdapter>
    }

    /**
     * Excludes deleted orders and keeps only the selected statuses for the current user.
     * joinToString uses ", ", so with the default filter the clause reads "IN (a, b, c)" for the
     * three not-delivered IDs.
     */
    val whereClause: String
        get() = "DBOrder.isDeleted = 0 AND DBOrder.shippingStatusId IN (${selectedDeliveryStatusIds.joinToString()}) AND DBOrder.deliveryEmployeeId = '${UserSession.getInstance().getCurrentUserId()}'"

    override fun getDataCursor(filter: String?): Cursor? {
        // In SQLite the comparison evaluates to 0 for EnRoute orders and 1 for all others, so
        // EnRoute orders sort first. Rows then sort by route position, with nulls first, and then
        // by shipping date.
        val order = "DBOrder.shippingStatusId != ${Shipping.Status.EnRoute.id}, DBOrderDeliveryInfo.routePosition, DBOrder.shippingDate"

        // The LEFT JOIN keeps orders that have no delivery info; their routePosition is null. A
        // match on either the id pair or the mobileId pair links the info row. The _id column is
        // selected because the cursor adapter and the click listener depend on it.
        val query = "SELECT DBOrder._id, DBOrder.shippingStatusId, DBOrderDeliveryInfo.routePosition FROM DBOrder " +
                "LEFT JOIN DBOrderDeliveryInfo ON (DBOrder.id = DBOrderDeliveryInfo.orderId OR DBOrder.mobileId = DBOrderDeliveryInfo.orderMobileId) " +
                "WHERE $whereClause ORDER BY $order"

        return ActiveAndroid.rawQuery(query, null)
    }

    override fun createItemView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.item_delivery_order_list, parent, false)

        // Stored in the tag so bindView reuses the looked-up child views instead of searching for
        // them on every bind.
        itemView.tag = OrderViewHolder(itemView)

        return itemView
    }

    override fun onDataDidChange() {
        super.onDataDidChange()

        // The join here uses orderId only and has no user or deleted filter, unlike getDataCursor.
        // For example, if Delivering positions are 2, 5 and 7, startRoutePosition becomes 2 and
        // endRoutePosition becomes 7.
        val startInfo = Select()
                .from(DBOrderDeliveryInfo::class.java)
                .leftJoin(DBOrder::class.java).on("DBOrderDeliveryInfo.orderId = DBOrder.id")
                .where("DBOrder.shippingStatusId = ?", Shipping.Status.Delivering.id)
                .orderBy("routePosition")
                .executeSingle<DBOrderDeliveryInfo>()

        startRoutePosition = startInfo?.routePosition

        val endInfo = Select()
                .from(DBOrderDeliveryInfo::class.java)
                .leftJoin(DBOrder::class.java).on("DBOrderDeliveryInfo.orderId = DBOrder.id")
                .where("DBOrder.shippingStatusId = ?", Shipping.Status.Delivering.id)
                .orderBy("routePosition DESC")
                .executeSingle<DBOrderDeliveryInfo>()

        endRoutePosition = endInfo?.routePosition
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Skips binding once the fragment is detached or the cursor has been closed.
        if (activity == null || cursor.isClosed) return

        // Null when the order has no joined delivery info, which hides the route section below.
        val routePos: Int? = cursor.optInt("routePosition")

        val orderLocalId = cursor.getLong("_id")
        // The order may have gone since the query ran; the row is then left with its previous
        // contents.
        val order = DBOrder.load(DBOrder::class.java, orderLocalId) ?: return

        val holder = view.tag as OrderViewHolder
        val shippingInfo = order.shippingInfo
        val oldStatus = order.shippingStatus
        // The next status in the Deliver flow. Its action name labels the button, and it is the
        // value sent when the button is tapped.
        val newStatus = oldStatus.getNext(Shipping.Type.Deliver)

        // Set order ID
        val orderId = if((order.id ?: 0) > 0) order.id else order.mobileId
        holder.orderIdTextView.text = LocalizationManager.ellipsize("#$orderId", 9)

        // Set order date and time
        val dateVisibility: Int
        if(shippingInfo.date != null) {
            val dateString = LocalizationManager.formatDate(shippingInfo.date, dateFormatFlags)
            val timeString = LocalizationManager.formatDate(shippingInfo.date, timeFormatFlags)
            // The trailing comma lets the date and time views read as one line, for example
            // "3/4/2024, 10:30".
            holder.orderDateTextView.text = "$dateString, "
            holder.orderTimeTextView.text = timeString
            dateVisibility = View.VISIBLE
        }
        else {
            dateVisibility = View.GONE
        }

        // The date and time views are shown or hidden together.
        holder.orderDateTextView.visibility = dateVisibility
        holder.orderTimeTextView.visibility = dateVisibility

        // Set order address
        val address = if(TextUtils.isEmpty(shippingInfo.address2)) // check if there is 2nd line of address
            shippingInfo.address
        else
            shippingInfo.address + " \n " + shippingInfo.address2

        setVisibleText(holder.orderAddressTextView, address)

        setVisibleText(holder.customerNameTextView, NameFormatter.formatFirstNameWithLastInitial(shippingInfo.firstName, shippingInfo.lastName))
        setVisibleText(holder.customerPhoneTextView, LocalizationManager.formatPhoneNumber(shippingInfo.phone))

        // Init shipping status button
        val statusButton = holder.oderShippingStatusButton
        statusButton.text = newStatus.getActionName(Shipping.Type.Deliver)
        // Each bind replaces the listener, so a recycled row always reports its current order and
        // status.
        statusButton.setOnClickListener { listener?.onOrderShippingStatusChange(order, newStatus) }

        val finalStatus = (oldStatus == Shipping.Status.Delivered || oldStatus == Shipping.Status.Undeliverable)
        // INVISIBLE rather than GONE keeps the row layout stable for final statuses.
        statusButton.visibility = if (finalStatus) View.INVISIBLE else View.VISIBLE

        val enRoute = oldStatus == Shipping.Status.EnRoute
        // Navigation is offered only for orders that are currently EnRoute.
        holder.navigateButton.visibility = if (enRoute) View.VISIBLE else View.INVISIBLE
        holder.navigateButton.setOnClickListener {
            listener?.onRouteTo(shippingInfo)
        }

        // Set the selected state background color based on current status.
        val selectedBackgroundRes = when(oldStatus) {
            Shipping.Status.EnRoute -> R.drawable.delivery_enroute_selected_background_color
            Shipping.Status.Undeliverable -> R.drawable.delivery_undeliverable_selected_background_color
            else -> R.drawable.selected_background_color
        }
        // Set on every bind because recycled rows would otherwise keep the background of a
        // previous status.
        holder.itemView.setBackgroundResource(selectedBackgroundRes)

        // Order notification badge: 1 - new, 2 - updated
        val badgeVisibility = when (NotificationManager.getOrderNotificationState(order)) {
            1 -> {
                holder.newBadge.text = LocalizationManager.getString(R.string.app_general_new)
                holder.badgeLayout.setBackgroundResource(R.drawable.badge_circle_warning)
                View.VISIBLE
            }
            2 -> {
                holder.newBadge.text = LocalizationManager.getString(R.string.app_general_updated)
                holder.badgeLayout.setBackgroundResource(R.drawable.badge_circle_attention)
                View.VISIBLE
            }
            else -> View.INVISIBLE
        }
        // The state is reset to 0 at the end of bindView, so a badge appears only on the first
        // bind after the notification.
        holder.badgeLayout.visibility = badgeVisibility

        // With ends 2 and 7, row 2 hides its top line, row 7 hides its bottom line, and row 5
        // shows both.
        if (routePos != null) {
            val isStartPosition = routePos == startRoutePosition
            val isEndPosition = routePos == endRoutePosition

            holder.routeTopLine.visibility = if (isStartPosition) View.INVISIBLE else View.VISIBLE
            holder.routeBottomLine.visibility = if (isEndPosition) View.INVISIBLE else View.VISIBLE
            // Positions are stored starting at 0, so position 2 is shown as "3".
            holder.routePositionTextView.text = (routePos + 1).toString()
        }

        // Route markers are shown only for Delivering rows that have a position. Other rows may
        // keep stale marker values from recycling, but the whole section is invisible.
        holder.routeInfoLayout.visibility = if (routePos == null || order.shippingStatus != Shipping.Status.Delivering) View.INVISIBLE else View.VISIBLE

        // Remove notification
        NotificationManager.setOrderNotificationState(order, 0)
    }

    /* Nested Classes */
    interface EventListener : ICFragment.EventListener {
        /**
         * Receives null when a tablet's filter change clears the selection.
         */
        fun onOrderSelected(order: DBOrder?)
        fun onOrderShippingStatusChange(order: DBOrder, newStatus: Shipping.Status)

        /**
         * Called from the navigate button, which is visible only for EnRoute orders.
         */
        fun onRouteTo(shippingInfo: Shipping.Info)
    }

    /**
     * Holds every child view bindView updates; it is created once per inflated row.
     */
    class OrderViewHolder(val itemView: View) {
        val orderIdTextView = itemView.findViewById<TextView>(R.id.order_id)
        val customerNameTextView = itemView.findViewById<TextView>(R.id.customer_name_text_view)
        val customerPhoneTextView = itemView.findViewById<TextView>(R.id.customer_phone_text_view)
        val orderDateTextView = itemView.findViewById<TextView>(R.id.order_date)
        val orderTimeTextView = itemView.findViewById<TextView>(R.id.order_time)
        val orderAddressTextView = itemView.findViewById<TextView>(R.id.order_address_text_view)
        val oderShippingStatusButton = itemView.findViewById<Button>(R.id.order_shipping_status_button)
        val navigateButton = itemView.findViewById<View>(R.id.order_navigate_button)

        val badgeLayout = itemView.findViewById<View>(R.id.badge_layout)
        val newBadge = itemView.findViewById<TextView>(R.id.new_badge)

        val routeInfoLayout = itemView.findViewById<ViewGroup>(R.id.route_info_layout)
        val routePositionTextView: TextView = itemView.findViewById(R.id.route_position_text_view)
        val routeTopLine: View = itemView.findViewById(R.id.route_line_top)
        val routeBottomLine: View = itemView.findViewById(R.id.route_line_bottom)
    }

    /* Properties */
    override fun getListener(): EventListener? = super.getListener() as EventListener?

    /* Constants */
    private val dateFormatFlags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE
    /**
     * Used for the time half of the date line; dateFormatFlags gives the numeric date half.
     */
    private val timeFormatFlags = DateUtils.FORMAT_SHOW_TIME
}
