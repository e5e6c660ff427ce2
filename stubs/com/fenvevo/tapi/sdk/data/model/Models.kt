// Stand-in for the tap terminal SDK (com.fenvevo.tapi.sdk): the data models the app sends.
package com.fenvevo.tapi.sdk.data.model

enum class Environment { STAGING, PRODUCTION }

enum class DeferOfflineTransactionModel { ACCEPT, DECLINE }

data class CardModel(val last4: String?, val cardType: String?)

data class Customer(val uid: String)

data class Employee(val id: String)

data class InProgressDiscount(
    val discountName: String,
    val awardName: String,
    val awardAmount: Long,
    val baseProductPrice: Long,
    val awardCurrency: String,
    val selected: Boolean
)

data class Modifier(
    val price: Long,
    val name: String,
    val id: String,
    val position: Int,
    val modifiers: List<Modifier>
)

data class Item(
    val itemTitle: String,
    val id: Long,
    val itemAmount: Long,
    val discounts: List<InProgressDiscount>,
    val mappedQuantities: List<String>,
    val mappedModifiers: List<Modifier>,
    val itemSubtotal: Long,
    val baseProductPrice: Long,
    val quantity: Long,
    val selected: Boolean,
    val costPerItem: Long,
    val singleItemAmount: Long,
    val itemTaxAmount: Long,
    val totalItemTaxAmount: Long,
    val taxPercentage: Int
)

data class InProgressOrderModel(
    val createdAt: Long,
    val currency: String,
    val customer: Customer?,
    val orderDiscounts: List<InProgressDiscount>,
    val employee: Employee,
    val items: List<Item>,
    val orderId: String,
    val subtotalAmount: Long,
    val taxAmount: Long,
    val tipAmount: Long,
    val totalAmount: Long,
    val totalDiscountAmount: Long,
    val changeAmount: Long?
)
