package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in user's profile; keys match UpdateMeRequest's.
 */
@Serializable
data class MeResponse(
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("courier_phone_number") val courierPhoneNumber: String? = null,
)
