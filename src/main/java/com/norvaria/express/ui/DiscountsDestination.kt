/*
 * Shows the discounts screen for one navigation destination, backed by a DiscountsViewModel built
 * from ApiClient.api. Back pops the back stack, and choosing a product opens the product details
 * route with that product's id.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.ui.screens.DiscountsScreen
import com.norvaria.express.ui.vm.DiscountsViewModel
import com.norvaria.express.ui.vm.DiscountsViewModelFactory

class DiscountsDestination(
    private val nav: NavHostController,
) {
    @Composable
    fun render(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory is only used when no DiscountsViewModel exists yet for the current owner, so
        // later recompositions get the same instance back.
        val discountsVm: DiscountsViewModel = viewModel(factory = DiscountsViewModelFactory(ApiClient.api))

        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Keyed on nav, so the lambda keeps its identity across recompositions; product 42 opens
        // "product_details?id=42".
        val onProduct = remember(nav) {
            { id: Int ->
                nav.navigate("product_details?id=$id")
            }
        }

        DiscountsScreen(
            vm = discountsVm,
            onBack = onBack,
            onProduct = onProduct,
        )
    }
}
