/*
 * Holds one titled section and its ordered list of subcategory items.
 */
package com.norvaria.express.ui.model

data class HomeSectionUi(
    val id: Long,
    val title: String,
    val items: List<SubCategoryUi>
)
