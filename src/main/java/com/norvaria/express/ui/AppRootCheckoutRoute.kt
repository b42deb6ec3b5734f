/*
 * Renders the checkout destination by reading the latitude, longitude and address from three
 * shared mutable states and passing them, with the cart, to the checkout screen. After an order
 * completes, it clears those states and opens the orders list.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.CheckoutScreen

internal class AppRootCheckoutRoute(
  private val cart: CartState,
  private val nav: NavHostController,
  private val selectedLat: MutableState<Double?>,
  private val selectedLng: MutableState<Double?>,
  private val selectedAddress: MutableState<String?>,
) {
  @Composable
  operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
    val lat = selectedLat.value
    val lng = selectedLng.value
    val address = selectedAddress.value
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // Keyed only on nav, which is safe because the lambda holds the state objects, not snapshot
    // values, so it always clears the current selection.
    val onOrdered = remember(nav) {
      {
        selectedLat.value = null
        selectedLng.value = null
        selectedAddress.value = null
        // popUpTo("home") removes every entry above home, so back from orders lands on home.
        nav.navigate("orders") { popUpTo("home") }
      }
    }
    CheckoutScreen(
      cart = cart,
      selectedLat = lat,
      selectedLng = lng,
      selectedAddress = address,
      onBack = onBack,
      onDone = onOrdered,
    )
  }
}
