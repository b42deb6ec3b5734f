/*
 * Request body with the phone number to authenticate and an optional full name, both sent under
 * snake_case JSON keys.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhoneAuthRequest(
    @SerialName("phone_number") val phoneNumber: String,
    @SerialName("full_name") val fullName: String? = null,
)
