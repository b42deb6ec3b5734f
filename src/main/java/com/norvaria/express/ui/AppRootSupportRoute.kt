/*
 * Shows the support screen with fixed contact values for a messaging link and a phone number, and
 * its only callback pops this entry.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.ui.screens.SupportScreen

internal class AppRootSupportRoute(
  private val nav: NavHostController,
) {
  @Composable
  operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    SupportScreen(
      onBack,
      telegramUrl = "https://t.me/example_helpdesk",
      phoneUrl = "+10000000000",
    )
  }
}
