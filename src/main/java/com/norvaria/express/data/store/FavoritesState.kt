/*
 * Keeps an in-memory set of favorited product ids that screens observe through idsFlow; setAll
 * replaces the whole set, and setOne adds or removes one id.
 */
package com.norvaria.express.data.store

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object FavoritesState {
    private val _ids = MutableStateFlow<Set<Int>>(emptySet())
    val idsFlow: StateFlow<Set<Int>> = _ids

    /**
     * Duplicate ids collapse, so [3, 3, 5] becomes {3, 5}.
     */
    fun setAll(productIds: List<Int>) { _ids.value = productIds.toSet() }
    fun setOne(productId: Int, isFavorite: Boolean) {
        val cur = _ids.value
        _ids.value = if (isFavorite) cur + productId else cur - productId
    }
    fun isFavorite(productId: Int): Boolean = _ids.value.contains(productId)
    fun clear() { _ids.value = emptySet() }
}
