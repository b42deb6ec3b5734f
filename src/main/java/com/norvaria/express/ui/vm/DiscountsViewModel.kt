/*
 * Loads discounted products and publishes them as a single immutable state through a StateFlow.
 * Each load walks the categories, then their subcategories, fetches products per subcategory in
 * batches, keeps only discounted ones and ranks them by discount. Any failure replaces the list
 * with an error and an empty list. The first load starts on construction, and refresh and retry
 * rerun the same steps, differing only in which flag they raise.
 */
package com.norvaria.express.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvaria.express.data.common.ApiError
import com.norvaria.express.data.dto.ProductDto
import com.norvaria.express.data.net.ApiService
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class DiscountsViewModel(
    private val api: ApiService
) : ViewModel() {

    private val _state = MutableStateFlow(DiscountsUiState())
    val state: StateFlow<DiscountsUiState> = _state

    init { load(false) }

    fun refresh() = load(true)
    fun retry() = load(false)

    private fun load(refreshing: Boolean) {
        viewModelScope.launch {
            // A refresh leaves isLoading false, so the current items stay visible until the new
            // list arrives; the previous error is cleared in both cases.
            _state.value = _state.value.copy(
                isLoading = !refreshing,
                isRefreshing = refreshing,
                error = null
            )
            try {
                val categories = api.getCategories()

                // subcategory ids of every category, fetched one category after another
                val subIds = buildList {
                    for (cat in categories) {
                        val subs = api.getSubcategories(cat.id)
                        addAll(subs.map { it.id })
                    }
                }.distinct()

                // load products for each subcategory in parallel, six at a time
                val allProducts = mutableListOf<ProductDto>()
                // All six requests in a batch must finish before the next batch starts, and one
                // failed request makes awaitAll throw, which fails the whole load.
                subIds.chunked(6).forEach { chunk ->
                    val results = chunk.map { id ->
                        async { api.getProducts(id) }
                    }.awaitAll()
                    results.forEach { allProducts.addAll(it) }
                }

                // distinctBy keeps a product's first occurrence when it appears under several
                // subcategories. The sort key prefers discountPercent and otherwise derives a
                // percentage from the prices: oldPrice 200 and price 150 give 25.
                val discounted = allProducts
                    .filter { (it.discountPercent ?: 0) > 0 || (it.oldPrice != null && it.oldPrice > it.price) }
                    .distinctBy { it.id }
                    .sortedByDescending { if ((it.discountPercent ?: 0) > 0) (it.discountPercent ?: 0) else (if (it.oldPrice != null && it.oldPrice > it.price) (((it.oldPrice-it.price)*100.0/it.oldPrice).toInt()) else 0) }

                _state.value = _state.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    items = discounted,
                    error = null
                )
            } catch (t: Throwable) {
                val err = when (t) {
                    is IOException -> ApiError.Network
                    is HttpException -> ApiError.Http(t.code())
                    else -> ApiError.Unknown(t.message)
                }
                _state.value = _state.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    error = err,
                    items = emptyList()
                )
            }
        }
    }
}
