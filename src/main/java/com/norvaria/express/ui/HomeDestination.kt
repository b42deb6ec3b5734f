/*
 * Renders the home screen and turns its user actions into navigation on the shared
 * NavHostController. A remembered HomeRepository over ApiClient.api backs a HomeViewModel, and
 * each callback builds a route string: products for a subcategory, search with an encoded query,
 * or product details for an id. The scroll-to-top signal lives in a MutableIntState owned by the
 * caller, so bumping it elsewhere recomposes this screen with the new value.
 */
package com.norvaria.express.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.repository.HomeRepository
import com.norvaria.express.ui.screens.HomeScreen
import com.norvaria.express.ui.vm.HomeViewModel
import com.norvaria.express.ui.vm.HomeViewModelFactory

class HomeDestination(
    private val nav: NavHostController,
    private val homeScrollToTopSignal: MutableIntState,
) {
    @Composable
    fun render(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered without keys, so one repository is kept while this destination stays in the
        // composition; it is only used when the factory actually creates the view model.
        val repo = remember { HomeRepository(ApiClient.api) }
        val homeVm: HomeViewModel = viewModel(factory = HomeViewModelFactory(repo))

        // Subcategory 7 becomes "products?subcategoryId=7"; remember(nav) keeps the same lambda
        // until the controller changes.
        val onSubcategory = remember(nav) {
            { subId: Long ->
                nav.navigate("products?subcategoryId=$subId")
            }
        }
        val onSearch = remember(nav) {
            { q: String ->
                val text = q.trim()
                // A blank query opens the search screen with an empty query.
                if (text.isNotEmpty()) {
                    // Encoding keeps reserved characters from splitting the route. For example,
                    // "tea & milk" becomes "tea%20%26%20milk", which the route decodes back.
                    val enc = Uri.encode(text)
                    nav.navigate("search?q=$enc")
                } else {
                    nav.navigate("search?q=")
                }
            }
        }
        val onProfile = remember(nav) { { nav.navigate("profile") } }
        val onDiscounts = remember(nav) { { nav.navigate("discounts") } }
        val onCategories = remember(nav) { { nav.navigate("categories") } }
        val onProduct = remember(nav) {
            { id: Int ->
                nav.navigate("product_details?id=$id")
            }
        }

        HomeScreen(
            vm = homeVm,
            onSubcategory = onSubcategory,
            onSearch = onSearch,
            onProfile = onProfile,
            onDiscounts = onDiscounts,
            onCategories = onCategories,
            onProduct = onProduct,
            scrollToTopSignal = homeScrollToTopSignal.intValue,
        )
    }
}
