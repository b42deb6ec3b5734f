/*
 * Holds one subcategory decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties; a missing emoji or image_url becomes null.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubcategoryDto(
    val id: Int,
    val name: String,
    @SerialName("category_id") val categoryId: Int,
    @SerialName("sort_order") val sortOrder: Int,
    val emoji: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
)
