/*
 * Pairs one product with how many units of it the cart holds.
 */
package com.norvaria.express.domain

import com.norvaria.express.data.dto.ProductDto

data class CartItem(
    val product: ProductDto,
    val qty: Int,
)
