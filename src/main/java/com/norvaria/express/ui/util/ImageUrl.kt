/*
 * Resolves image paths into absolute URLs under the configured base URL, turning null or blank
 * input into null.
 */
package com.norvaria.express.ui.util

fun String?.toFullImageUrl(): String? {
    val input = (this ?: "").trim()
    if (input.isBlank()) return null

    val baseUrl = com.norvaria.express.AppConfig.BASE_URL.trim().removeSuffix("/")
    return when {
        input.startsWith("http://", ignoreCase = true) || input.startsWith("https://", ignoreCase = true) -> input
        // The base lost its trailing slash above, so "/a.png" and "a.png" both join with exactly
        // one slash.
        input.startsWith("/") -> "$baseUrl$input"
        else -> "$baseUrl/$input"
    }
}

fun buildImageUrl(imageUrl: String?): String? = imageUrl.toFullImageUrl()
