/*
 * Shows one order to a delivery driver. It embeds a compact order-details child fragment and adds
 * controls to move the order to its next shipping status, open a route and call the customer.
 * Assigning `order` passes it to the child and redraws the controls. `onViewCreated` redraws
 * again, because the assignment can happen before any view exists. Button clicks go to the host
 * through the delivery `EventListener`, and the nested footer shows an item count in place of the
 * subtotal.
 */
package com.velmeren.UI.Modules.Delivery

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBOrderItem
import com.velmeren.DB.Models.DBProductService
import com.velmeren.Helpers.Shipping
import com.velmeren.R
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFooter
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFragment
import com.velmeren.UI.RootPage.RootActivity
import com.velmeren.isskit.Helpers.List.ListHelper
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment
import kotlin.math.roundToInt

class DeliveryOrderDetailsFragment : ICFragment() {

    private lateinit var oderShippingStatusButton: Button
    private lateinit var navigateButton: View
    private lateinit var callButton: View
    private lateinit var controlsLayout: View
    /**
     * Created together with this fragment, so the `order` setter can pass data to it even before
     * `onCreateView` has run.
     */
    private val orderDetailsFragment = DeliveryOrderDetails()

    var order: DBOrder? = null
        set(value) {
            field = value
            orderDetailsFragment.order = value
            invalidateView()
        }

    /**
     * Gives null when the host's listener is not the delivery `EventListener`, and the `?.` calls
     * below then ignore clicks.
     */
    override fun getListener(): DeliveryOrderDetailsFragment.EventListener? {
        return super.getListener() as? DeliveryOrderDetailsFragment.EventListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_delivery_order_details, container, false)
        oderShippingStatusButton = view.findViewById(R.id.order_shipping_status_button)
        navigateButton = view.findViewById(R.id.order_navigate_button)
        callButton = view.findViewById(R.id.call_button)
        controlsLayout = view.findViewById(R.id.controls_layout)

        // The child shows a compact layout without company info, and its footer shows only the
        // TOTAL fields.
        val visibilitySettings = OrderDetailsFragment.VisibilitySettings()
        visibilitySettings.showInCompactMode = true
        visibilitySettings.showCompanyInfo = false
        visibilitySettings.fieldsVisibility = OrderDetailsFooter.TOTAL
        orderDetailsFragment.visibilitySettings = visibilitySettings

        // Uses `replace` rather than `add`, so recreating the view does not stack a second copy in
        // the container.
        childFragmentManager.beginTransaction()
            .replace(R.id.order_details_container, orderDetailsFragment)
            .commit()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        invalidateView()
    }

    fun invalidateView() {
        // The `order` setter can run before `onCreateView`, while the lateinit views are still
        // unassigned, so this returns early here.
        if (view == null) {
            return
        }

        // A local val lets Kotlin smart-cast away null and fixes the order that the click lambdas
        // below capture.
        val order = this.order
        if (order == null) {
            controlsLayout.visibility = View.GONE
            return
        }

        controlsLayout.visibility = View.VISIBLE
        (activity as RootActivity).setModuleTitle("#${order.id ?: order.mobileId}")
        val orderShippingStatus = Shipping.Status.withId(order.shippingStatusId)
        // The next status is computed for the Deliver type, and both the button label and its
        // click use that same value.
        val nextStatus = orderShippingStatus.getNext(Shipping.Type.Deliver)

        oderShippingStatusButton.text = nextStatus.getActionName(Shipping.Type.Deliver)
        oderShippingStatusButton.setOnClickListener {
            listener?.onOrderShippingStatusChange(order, nextStatus)
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout once the order is
        // Delivered or Undeliverable.
        oderShippingStatusButton.visibility = if (orderShippingStatus == Shipping.Status.Delivered ||
                orderShippingStatus == Shipping.Status.Undeliverable) View.INVISIBLE else View.VISIBLE

        // Routing is offered only while the status is EnRoute.
        navigateButton.visibility = if (orderShippingStatus == Shipping.Status.EnRoute) View.VISIBLE else View.INVISIBLE
        val shippingInfo = order.shippingInfo
        navigateButton.setOnClickListener {
            listener?.onRouteTo(shippingInfo)
        }

        // The shipping phone is used first, and a null or empty one falls back to the customer's
        // cell phone. If both are null, the call button is removed with GONE.
        val phone = if (TextUtils.isEmpty(shippingInfo.phone)) order.customer?.cellPhone else shippingInfo.phone
        if (phone != null) {
            callButton.setOnClickListener { listener?.onCallNumber(phone) }
            callButton.visibility = View.VISIBLE
        } else {
            callButton.visibility = View.GONE
        }
    }

    interface EventListener : ICFragment.EventListener {
        fun onRouteTo(shippingInfo: Shipping.Info)
        fun onCallNumber(phoneNumber: String)
        fun onOrderShippingStatusChange(order: DBOrder, newStatus: Shipping.Status)
    }

    class DeliveryOrderDetails : OrderDetailsFragment() {
        override fun createFooter(): OrderDetailsFooter {
            return DeliveryOrderFooter(activity)
        }
    }

    /**
     * The `!!` throws if the fragment has no activity when the footer is created.
     */
    class DeliveryOrderFooter(context: Context?) : OrderDetailsFooter(context!!,
        R.layout.view_order_detail_footer_compact) {

        override fun showTotalInfo(orderFooterInfo: OrderFooterInfo) {
            val order: DBOrder = orderFooterInfo.order

            // Items sold by each count by their rounded quantity, any other item counts as one
            val totalItemsCount = ListHelper.sumInt(order.items) { orderProduct: DBOrderItem ->
                if (orderProduct.units == DBProductService.UnitsOfMeasure.EA) {
                    orderProduct.quantity.roundToInt()
                } else {
                    1
                }
            }

            mTotalItem.setValue(
                LocalizationManager.getQuantityString(
                    com.velmeren.isskit.R.plurals.items_format,
                    totalItemsCount,
                    totalItemsCount))

            // The subtotal row is hidden, so the compact footer shows only the item count.
            mSubtotalItem.isHidden = true
        }
    }
}
