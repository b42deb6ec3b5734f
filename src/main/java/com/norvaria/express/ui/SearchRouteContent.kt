/*
 * Renders the search route: the "q" argument from the back stack entry becomes the screen's query,
 * and an absent argument gives an empty string.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.SearchProductsScreen

internal class SearchRouteContent(
    private val cart: CartState,
    private val nav: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        val q = backStack.arguments?.getString("q").orEmpty()
        // Tapping a product navigates to the details route with its id as a query argument, e.g.
        // id 42 gives "product_details?id=42".
        SearchProductsScreen(
            query = q,
            cart = cart,
            onBack = remember(nav) { { nav.popBackStack() } },
            onProductClick = remember(nav) { { id -> nav.navigate("product_details?id=$id") } }
        )
    }
}
