/*
 * Builds the discounts view model for a ViewModelProvider, passing it the ApiService this factory
 * was constructed with.
 */
package com.norvaria.express.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.norvaria.express.data.net.ApiService

class DiscountsViewModelFactory(
    private val api: ApiService
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only DiscountsViewModel is built; any other requested class throws.
        if (modelClass.isAssignableFrom(DiscountsViewModel::class.java)) {
            // The cast to T is unchecked at run time; the isAssignableFrom test above is what
            // makes it hold.
            return DiscountsViewModel(api) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
