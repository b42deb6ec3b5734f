/*
 * Order summary as serializable data, with snake_case JSON keys mapped to camelCase properties.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing.
 */
@Serializable
data class OrderShortDto(
    val id: Int,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
    @SerialName("total_price") val totalPrice: String,
    @SerialName("created_at") val createdAt: String,
)
