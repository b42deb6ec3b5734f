/*
 * Loads the home screen's categories and subcategories from HomeRepository and publishes them as
 * HomeUiState through state. Loading starts as soon as the model is built; refresh and retry rerun
 * the same load and differ only in which progress flag is shown. A successful result replaces the
 * whole state with sorted, grouped sections, while a failure keeps the earlier sections and sets
 * the error.
 */
package com.norvaria.express.ui.vm

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvaria.express.data.common.ApiResult
import com.norvaria.express.data.repository.HomeRepository
import com.norvaria.express.ui.model.HomeSectionUi
import com.norvaria.express.ui.model.SubCategoryUi
import com.norvaria.express.ui.state.HomeUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repo: HomeRepository
) : ViewModel() {

    /**
     * Starts with isLoading true, so the first frame shows progress before the load from init has
     * run.
     */
    private val _state = MutableStateFlow(HomeUiState(isLoading = true))
    val state: StateFlow<HomeUiState> = _state

    init {
        load()
    }

    fun refresh() {
        load(isRefresh = true)
    }

    fun retry() {
        load(isRefresh = false)
    }

    /**
     * Each call launches a new coroutine and none cancels an earlier one, so when calls overlap,
     * whichever finishes last writes the state.
     */
    private fun load(isRefresh: Boolean = false) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoading = !isRefresh,
                isRefreshing = isRefresh,
                error = null
            )

            when (val res = repo.loadHome()) {
                is ApiResult.Ok -> {
                    val (cats, subs) = res.data

                    // Subcategories whose categoryId matches no category are never looked up, so
                    // they are dropped.
                    val grouped = subs.groupBy { it.categoryId }

                    // Categories with no subcategories are filtered out: three categories where
                    // one has no subcategories yield two sections.
                    val sections = cats
                        .sortedBy { it.sortOrder }
                        .map { c ->
                            val items = grouped[c.id].orEmpty()
                                .sortedBy { it.sortOrder }
                                .map { s ->
                                    SubCategoryUi(
                                        id = s.id.toLong(),
                                        title = s.name,
                                        imageUrl = s.imageUrl,
                                        bgColor = Color(0xFFE6F0FF)
                                    )
                                }

                            HomeSectionUi(
                                id = c.id.toLong(),
                                title = c.name,
                                items = items
                            )
                        }
                        .filter { it.items.isNotEmpty() } // bo‘sh bo‘lim chiqmasin

                    _state.value = HomeUiState(
                        isLoading = false,
                        isRefreshing = false,
                        error = null,
                        sections = sections
                    )
                }

                is ApiResult.Err -> {
                    // The copy keeps the previously loaded sections on screen next to the error.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        isRefreshing = false,
                        error = res.error
                    )
                }
            }
        }
    }
}
