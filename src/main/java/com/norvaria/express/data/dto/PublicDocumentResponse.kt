/*
 * Carries a public document's text and version in serialized form.
 */
package com.norvaria.express.data.dto

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when one is missing.
 */
@Serializable
data class PublicDocumentResponse(
    val content: String,
    val version: String
)
