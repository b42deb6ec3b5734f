/*
 * Pairs a token with a nullable "device_type" field that defaults to "android", for serialization
 * as a request body.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FcmTokenUpsertRequest(
    val token: String,
    @SerialName("device_type") val deviceType: String? = "android",
)
