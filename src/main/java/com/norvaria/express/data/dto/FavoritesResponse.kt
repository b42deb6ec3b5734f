/*
 * Decodes a favorites payload's "product_ids" field into integer IDs, defaulting to an empty list
 * when absent.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    @SerialName("product_ids") val productIds: List<Int> = emptyList(),
)
