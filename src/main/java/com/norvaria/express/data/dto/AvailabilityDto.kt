/*
 * Says whether an order can be placed; only canOrder is required, and all other fields default to
 * null when absent.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityDto(
    val canOrder: Boolean,
    val reason: String? = null,
    val message: String? = null,
    val workingStatus: String? = null,
    val technicalIssue: String? = null
)
