/*
 * Shows the products of one subcategory read from the route arguments, and maps back, cart and
 * product taps to navigation routes.
 */
package com.norvaria.express.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.ProductsScreen

@Composable
@Suppress("UNUSED_PARAMETER")
internal fun ProductsRouteContent(
    cart: CartState,
    nav: NavHostController,
    backStack: NavBackStackEntry
) {
    // A missing or non-numeric argument becomes 0; for example "12" gives 12 and "abc" gives 0.
    val subId = backStack.arguments?.getString("subcategoryId")?.toIntOrNull() ?: 0
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    val onCart = remember(nav) { { nav.navigate("cart") } }
    val onProduct = remember(nav) { { productId: Int ->
        nav.navigate("product_details?id=${productId}")
    } }
    ProductsScreen(
        subcategoryId = subId,
        cart = cart,
        onBack = onBack,
        onCart = onCart,
        onProduct = onProduct
    )
}
