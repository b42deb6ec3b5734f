/*
 * Builds the app's root screen: an empty placeholder until the token is ready, then a Scaffold
 * holding a bottom navigation bar and the navigation host. An effect keyed on the token moves a
 * signed-in user off the sign-in route to home. The current back-stack route decides whether the
 * bar shows, and the cart count feeds the badge on the cart tab. The same state objects, such as
 * the cart, the selected location and the scroll-to-top counter, are passed to the bar and the
 * host, so both read and write the same values.
 */
package com.norvaria.express.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

import com.norvaria.express.data.store.SettingsStore
import com.norvaria.express.data.store.TokenStore
import com.norvaria.express.domain.CartState

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AppRootContent(
    tokenReady: Boolean,
    token: String,
    nav: NavHostController,
    cart: CartState,
    homeScrollToTopSignal: MutableIntState,
    scope: CoroutineScope,
    tokenStore: TokenStore,
    fullName: State<String?>,
    phoneNumber: State<String?>,
    additionalPhoneNumber: State<String?>,
    forceDark: State<Boolean>,
    settingsStore: SettingsStore,
    selectedLat: MutableState<Double?>,
    selectedLng: MutableState<Double?>,
    selectedAddress: MutableState<String?>
) {
    // Until the token has loaded, only an empty centred Text is drawn and the function returns
    // early. The effect, the back-stack observer and the Scaffold below are therefore not created
    // until a recomposition with tokenReady set to true builds them.
    if (!tokenReady) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("")
        }
        return
    }

    // The start destination is home whatever the token holds.
    val startDestination = "home"
    var bootstrapped by remember { mutableStateOf(false) }
    // Reruns on every token change. A blank token leaves the current route alone; a non-blank one
    // that arrives while the sign-in screen still shows moves to home, and the sign-in route then
    // goes on to the route that asked for it (elsewhere the current route is kept).
    LaunchedEffect(token) {
        // The destination is checked when the effect runs, so a token that arrives on any other
        // route, such as cart, causes no navigation.
        if (token.isNotBlank() && nav.currentDestination?.route?.startsWith(Routes.LOGIN) == true) {
            nav.navigate("home") {
                launchSingleTop = true
                // Only a route exactly equal to "login" is popped. A sign-in route with more text
                // after the prefix stays on the back stack under home.
                if (nav.currentDestination?.route == "login") {
                    popUpTo("login") { inclusive = true }
                }
            }
        }
        // remember keeps this flag across recompositions, so it turns true after the first run of
        // the effect and stays true.
        if (!bootstrapped) bootstrapped = true
    }

    val backStackEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Prefix matching lets a route that starts with "products" and carries arguments still show
    // the bar. A null route, before any back-stack entry exists, gives false, and any route not
    // listed, such as login, hides the bar.
    val showBottomBar = remember(currentRoute) {
        currentRoute?.startsWith("home") == true ||
            currentRoute?.startsWith("categories") == true ||
            currentRoute?.startsWith("subcategories") == true ||
            currentRoute?.startsWith("products") == true ||
            currentRoute?.startsWith("search") == true ||
            currentRoute?.startsWith("cart") == true ||
            currentRoute?.startsWith("profile") == true ||
            currentRoute?.startsWith("favorites") == true ||
            currentRoute?.startsWith("discounts") == true
    }

    val cartCount = cart.count()
    // Keyed on the count so the cart lambda is rebuilt with the new number. With a count of 0 no
    // badge is drawn, and with a count of 3 the badge reads "3".
    val bottomItems = remember(cartCount) {
        listOf(
            BottomItem("home", "Katalog") { Icon(Icons.Filled.Category, contentDescription = null) },
            BottomItem("favorites", "Saqlangan") { Icon(Icons.Filled.Bookmark, contentDescription = null) },
            BottomItem("cart", "Savatcha") {
                // Cart icon carries a badge with the current item count
                BadgedBox(badge = { if (cartCount > 0) Badge { Text(cartCount.toString()) } }) {
                    Icon(Icons.Filled.ShoppingCart, contentDescription = null)
                }
            },
            BottomItem("profile", "Profil") { Icon(Icons.Filled.Person, contentDescription = null) }
        )
    }

    // The bar and the host receive the same homeScrollToTopSignal object, so both see one shared
    // counter.
    Scaffold(
        bottomBar = {
            AppRootBottomBar(
                visible = showBottomBar,
                bottomItems = bottomItems,
                currentRoute = currentRoute,
                nav = nav,
                backStackEntry = backStackEntry,
                homeScrollToTopSignal = homeScrollToTopSignal
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding: PaddingValues ->
        AppRootNavHost(
            nav = nav,
            startDestination = startDestination,
            scope = scope,
            tokenStore = tokenStore,
            fullName = fullName,
            phoneNumber = phoneNumber,
            additionalPhoneNumber = additionalPhoneNumber,
            token = token,
            forceDark = forceDark,
            settingsStore = settingsStore,
            homeScrollToTopSignal = homeScrollToTopSignal,
            cart = cart,
            selectedLat = selectedLat,
            selectedLng = selectedLng,
            selectedAddress = selectedAddress,
            // Keeps the screens above the bottom bar.
            modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding)
        )
    }
}
