/*
 * Serializable holder for one Boolean, mapped to the JSON key "is_favorite".
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteStatusResponse(
    @SerialName("is_favorite") val isFavorite: Boolean
)
