/*
 * Describes one category; the JSON key sort_order maps to sortOrder, and emoji may be missing.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: Int,
    val name: String,
    @SerialName("sort_order") val sortOrder: Int,
    val emoji: String? = null
)
