/*
 * Reply to a code request; every field has a default, so absent JSON keys decode without error.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields stay null when the reply omits them.
 */
@Serializable
data class OtpRequestResponse(
    val ok: Boolean = true,
    val sent: Boolean = false,
    @SerialName("need_telegram") val needTelegram: Boolean = false,
    @SerialName("retry_after") val retryAfterSeconds: Int? = null,
    @SerialName("current_version") val currentVersion: String? = null,
    @SerialName("policy_token") val policyToken: String? = null,
)
