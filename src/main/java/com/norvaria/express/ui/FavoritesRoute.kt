package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.FavoritesScreen

private class FavoritesRoute(
    private val cart: CartState,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        FavoritesScreen(
            cart = cart,
            onBack = { nav.popBackStack() },
            onProductClick = { productId ->
                nav.navigate("product_details?id=$productId")
            },
        )
    }
}
