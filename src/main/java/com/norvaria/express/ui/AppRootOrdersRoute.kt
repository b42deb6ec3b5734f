/*
 * Shows the orders list and turns a tap on an order into navigation to its details, passing the id
 * in the route query, which the details route parses back to an Int.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.ui.screens.OrdersScreen

internal class AppRootOrdersRoute(
  private val nav: NavHostController,
) {
  @Composable
  operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onOrderClick =
      remember(nav) {
        { id: Int -> nav.navigate("order_details?id=$id") }
      }
    OrdersScreen(onBack = onBack, onOpen = onOrderClick)
  }
}
