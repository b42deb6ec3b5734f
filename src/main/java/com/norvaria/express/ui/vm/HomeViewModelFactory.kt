/*
 * Builds the home view model for a ViewModelProvider, passing it the HomeRepository this factory
 * was constructed with.
 */
package com.norvaria.express.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.norvaria.express.data.repository.HomeRepository

class HomeViewModelFactory(
    private val repo: HomeRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only HomeViewModel is built; any other requested class throws.
        if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            // The cast to T is unchecked at run time; the isAssignableFrom test above is what
            // makes it hold.
            return HomeViewModel(repo) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
