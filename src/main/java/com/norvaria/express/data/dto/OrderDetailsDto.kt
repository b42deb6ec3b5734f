/*
 * Holds one order's details decoded with kotlinx.serialization, mapping snake_case keys such as
 * order_number onto Kotlin properties; the total price stays a String as received.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without defaults must be present or decoding fails; geo, comment and the courier fields
 * default to null when absent.
 */
@Serializable
data class OrderDetailsDto(
    val id: Int,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
    val items: List<OrderItemData>,
    @SerialName("total_price") val totalPrice: String,
    @SerialName("payment_method") val paymentMethod: String,
    val address: String,
    val geo: String? = null,
    val comment: String? = null,
    @SerialName("created_at") val createdAt: String,
    // Поля для информации о курьере, могут отсутствовать
    @SerialName("courier_name") val courierName: String? = null,
    @SerialName("courier_phone") val courierPhone: String? = null
)
