// Stand-in for the tap terminal SDK (com.fenvevo.tapi.sdk): a checkout the terminal is asked to take; amounts in cents.
package com.fenvevo.tapi.sdk.domain.model.checkout

data class OrderModel(
    val currency: String,
    val subtotal: Int,
    val tax: Int,
    val posOrderId: String,
    val products: List<Any>
)

data class CheckoutModel(
    val posCheckoutId: String,
    val total: Long,
    val skipTip: Boolean,
    val skipSignIn: Boolean,
    val skipRewardNotification: Boolean,
    val customerAccountUid: String?,
    val pointsOverride: Long?,
    val discountsApplied: List<String>
)

class Checkout(checkoutModel: CheckoutModel, val orderModel: OrderModel) {
    val checkout: CheckoutModel = checkoutModel

    override fun toString(): String = "Checkout(checkout=$checkout, order=$orderModel)"
}
