/*
 * Counts a product as available only when it is flagged in stock and its quantity is above zero.
 */
package com.norvaria.express.ui.util

import com.norvaria.express.data.dto.ProductDto

val ProductDto.isAvailable: Boolean get() = inStock && quantity > 0
