package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductDto(
    val id: Int,
    val name: String,
    val price: Int,
    val description: String? = null,
    @SerialName("in_stock") val inStock: Boolean,
    @SerialName("subcategory_id") val subcategoryId: Int,
    val quantity: Int,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("old_price") val oldPrice: Int? = null,
    @SerialName("discount_percent") val discountPercent: Int? = null,
    // Not sent by the server; FavoritesScreen sets it on its own copies to show a sale price.
    val salePrice: Double? = null
)
