/*
 * Binds the favorites screen to navigation and passes it the cart state supplied by the caller.
 * Back pops the current entry, and choosing a product opens the product details route with its id.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.FavoritesScreen

internal class FavoritesRoute(
    private val cart: CartState,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // The cart comes from the constructor, not from anything created during composition.
        FavoritesScreen(
            cart = cart,
            onBack = { nav.popBackStack() },
            onOpenProduct = { productId ->
                nav.navigate("product_details?id=$productId")
            },
        )
    }
}
