/*
 * Request body whose phone number serializes under the JSON key phone_number.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpRequest(
    @SerialName("phone_number") val phoneNumber: String,
)
