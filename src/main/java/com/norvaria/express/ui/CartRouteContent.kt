/*
 * Wires the cart screen to navigation: each user action becomes a remembered lambda that opens a
 * route, and login state comes from whether the passed token has any non-blank characters.
 */
package com.norvaria.express.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.CartScreen

@Composable
@Suppress("UNUSED_PARAMETER")
internal fun CartRouteContent(
    cart: CartState,
    nav: NavHostController,
    token: String,
    backStack: NavBackStackEntry
) {
    // Appending Unit makes the lambda return Unit instead of the Boolean from popBackStack, and
    // keying on nav keeps one instance across recompositions.
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    val onMap = remember(nav) { { nav.navigate("map_picker") } }
    val onSearch = remember(nav) { { nav.navigate("search?q=") { launchSingleTop = true } } }
    val onProduct = remember(nav) { { productId: Int ->
        nav.navigate("product_details?id=${productId}")
    } }
    val hasToken = token.isNotBlank()
    val onLogin = remember(nav) { { nav.navigate("login?next=cart") } }
    CartScreen(
        cart = cart,
        onBack = onBack,
        onCheckout = onMap,
        onSearch = onSearch,
        onOpenProduct = onProduct,
        isLoggedIn = hasToken,
        onOpenLogin = onLogin
    )
}
