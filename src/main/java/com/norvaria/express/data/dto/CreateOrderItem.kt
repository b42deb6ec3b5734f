/*
 * Serializable order line: product id, written as "product_id" in JSON, plus quantity.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderItem(
    @SerialName("product_id") val productId: Int,
    val qty: Int
)
