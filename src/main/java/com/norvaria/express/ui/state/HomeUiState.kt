/*
 * Immutable home screen state; isEmpty is true only when nothing is loading, no error is set and
 * sections is empty, whatever isRefreshing holds.
 */
package com.norvaria.express.ui.state

import com.norvaria.express.data.common.ApiError
import com.norvaria.express.ui.model.HomeSectionUi

data class HomeUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: ApiError? = null,

    val sections: List<HomeSectionUi> = emptyList()
) {
    val isEmpty: Boolean
        get() = !isLoading && error == null && sections.isEmpty()
}
