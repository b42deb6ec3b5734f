package com.norvaria.express.data.dto

import kotlinx.serialization.Serializable

/** Generic response: { "ok": true }. */
@Serializable
data class SimpleOkResponse(val ok: Boolean = true)
