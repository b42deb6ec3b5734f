/*
 * Update body with a nullable full name and courier phone number, serialized under the snake_case
 * keys full_name and courier_phone_number.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateMeRequest(
    @SerialName("full_name")
    val fullName: String?,
    @SerialName("courier_phone_number")
    val courierPhoneNumber: String?
)
