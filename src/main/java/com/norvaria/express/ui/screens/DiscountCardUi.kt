/*
 * Display data for a discount card; old price and image URL default to null.
 */
package com.norvaria.express.ui.screens

internal data class DiscountCardUi(
    val id: Int,
    val title: String,
    val priceText: String,
    val oldPriceText: String? = null,
    val discountText: String,
    val imageUrl: String? = null
)
