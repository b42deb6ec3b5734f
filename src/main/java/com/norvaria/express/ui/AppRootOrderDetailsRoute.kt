/*
 * Opens one order's details, parsing the order id from the route argument and wiring back, cart
 * and product navigation.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.OrderDetailsScreen

internal class AppRootOrderDetailsRoute(
  private val cart: CartState,
  private val nav: NavHostController,
) {
  @Composable
  operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
    // The argument arrives as a string, so a missing or non-numeric value such as "abc" yields id
    // 0 instead of throwing.
    val id = backStack.arguments?.getString("id")?.toIntOrNull() ?: 0
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onCart = remember(nav) { { nav.navigate("cart") } }
    // Each product tap pushes a new entry, so back returns here.
    val onProduct =
      remember(nav) {
        { productId: Int -> nav.navigate("product_details?id=$productId") }
      }
    OrderDetailsScreen(
      id = id,
      cart = cart,
      onBack = onBack,
      onCart = onCart,
      onProduct = onProduct,
    )
  }
}
