package com.norvaria.express.data.dto

import kotlinx.serialization.Serializable

/** Answer to accepting the privacy policy: { "ok": true }. */
@Serializable
data class AcceptPolicyResponse(val ok: Boolean = true)
