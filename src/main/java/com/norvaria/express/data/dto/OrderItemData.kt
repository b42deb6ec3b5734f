/*
 * One ordered product as serializable data; product_id and image_url map to camelCase properties,
 * and a missing image_url decodes as null.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderItemData(
    @SerialName("product_id") val productId: Int,
    val name: String,
    val price: Int,
    val qty: Int,
    @SerialName("image_url") val imageUrl: String? = null,
)
