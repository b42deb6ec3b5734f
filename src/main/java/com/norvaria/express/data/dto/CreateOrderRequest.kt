/*
 * Serializable order-creation body; geo and comment default to null, so decoding accepts their
 * absence.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderRequest(
    val items: List<CreateOrderItem>,
    val address: String,
    val geo: String? = null,
    @SerialName("payment_method") val paymentMethod: String,
    val comment: String? = null
)
