/*
 * Request body pairing a Telegram id, serialized as telegram_id, with optional text that defaults
 * to null.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TgTestRequest(
    @SerialName("telegram_id")
    val telegramId: Long,
    val text: String? = null
)
