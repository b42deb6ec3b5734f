/*
 * Subcategory display data: title, optional image URL and a Compose background color.
 */
package com.norvaria.express.ui.model

import androidx.compose.ui.graphics.Color

data class SubCategoryUi(
    val id: Long,
    val title: String,
    val imageUrl: String?,
    val bgColor: Color
)
