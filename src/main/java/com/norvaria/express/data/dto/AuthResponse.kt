package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer to a verified code: the session token and the signed-in user's details.
 */
@Serializable
data class AuthResponse(
    val token: String,
    @SerialName("user_id") val userId: Long,
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("phone_number") val phoneNumber: String? = null,
    @SerialName("additional_phone_number") val additionalPhoneNumber: String? = null,
)
