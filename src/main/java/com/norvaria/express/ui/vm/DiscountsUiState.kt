/*
 * Holds the discounts screen's loading flags, error and product list, plus a derived empty check.
 */
package com.norvaria.express.ui.vm

import com.norvaria.express.data.common.ApiError
import com.norvaria.express.data.dto.ProductDto

data class DiscountsUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val error: ApiError? = null,
    val items: List<ProductDto> = emptyList()
) {
    /**
     * False while still loading or after an error.
     */
    val isEmpty: Boolean get() = !isLoading && error == null && items.isEmpty()
}
