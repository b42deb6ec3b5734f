/*
 * Request body pairing a phone number with its one-time code; the policy token and terms fields
 * are optional and default to null, false and "1.0".
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyRequest(
    @SerialName("phone_number") val phoneNumber: String,
    val code: String,
    @SerialName("policy_token") val policyToken: String? = null,
    @SerialName("accepted_terms") val acceptedTerms: Boolean = false,
    @SerialName("terms_version") val termsVersion: String = "1.0",
)
