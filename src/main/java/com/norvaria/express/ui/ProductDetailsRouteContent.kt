/*
 * Renders the product details route by reading the "id" argument from the back stack entry and
 * passing it, with the shared cart, to ProductDetailsScreen.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.ProductDetailsScreen

internal class ProductDetailsRouteContent(
    private val cart: CartState,
    private val nav: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        val idRaw = backStack.arguments?.getString("id").orEmpty()
        // An absent or non-numeric argument such as "abc" yields id 0 rather than failing.
        val id = idRaw.toIntOrNull() ?: 0
        ProductDetailsScreen(
            productId = id,
            cart = cart,
            onBack = remember(nav) { { nav.popBackStack() } }
        )
    }
}
