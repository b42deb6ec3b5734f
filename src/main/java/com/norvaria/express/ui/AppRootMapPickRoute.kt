/*
 * Hosts the location picker, which stores the picked coordinates and address in the states the
 * checkout route reads and then returns to checkout.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.ui.screens.YandexMapPickScreen

internal class AppRootMapPickRoute(
  private val nav: NavHostController,
  private val selectedLat: MutableState<Double?>,
  private val selectedLng: MutableState<Double?>,
  private val selectedAddress: MutableState<String?>,
) {
  @Composable
  operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onPicked = remember(nav) {
      { lat: Double, lng: Double, address: String ->
        selectedLat.value = lat
        selectedLng.value = lng
        selectedAddress.value = address
        // Inclusive popUpTo drops the picker from the back stack, and launchSingleTop reuses a
        // checkout entry left on top by that pop instead of stacking a second one, so back does
        // not reopen the picker.
        nav.navigate("checkout") {
          launchSingleTop = true
          popUpTo("map_picker") { inclusive = true }
        }
      }
    }
    YandexMapPickScreen(
      onBack = onBack,
      onPicked = onPicked
    )
  }
}
