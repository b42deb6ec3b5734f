/*
 * Builds FavoritesViewModel instances for ViewModelProvider, each sharing this one
 * FavoritesRepository, and rejects any other requested class with IllegalArgumentException.
 */
package com.norvaria.express.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.norvaria.express.data.repository.FavoritesRepository

class FavoritesViewModelFactory(
    private val repo: FavoritesRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also true when a supertype of FavoritesViewModel is requested.
        if (modelClass.isAssignableFrom(FavoritesViewModel::class.java)) {
            return FavoritesViewModel(repo) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
