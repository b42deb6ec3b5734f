/*
 * Builds the app's navigation graph by binding each route to a composable that passes the shared
 * state holders on to that route's content. Routes that take input declare it as an optional query
 * argument made by stringArg, so a destination can be opened with or without the value. The cart,
 * the selected map location and the profile fields are handed to several routes at once, so a
 * value one screen writes into a shared MutableState is what the next screen reads. The caller
 * chooses the start destination and owns the coroutine scope, the stores and all these state
 * holders.
 */
package com.norvaria.express.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.norvaria.express.data.store.SettingsStore
import com.norvaria.express.data.store.TokenStore
import com.norvaria.express.domain.CartState
import kotlinx.coroutines.CoroutineScope

/**
 * Arguments travel as optional query strings; each route piece reads them with getString and
 * handles the null default itself.
 */
private fun stringArg(name: String): NamedNavArgument = navArgument(name) {
    type = NavType.StringType
    // Nullable has to be true for the default to be null; a non-nullable argument with a null
    // default is rejected when the argument is built.
    nullable = true
    defaultValue = null
}

@Composable
internal fun AppRootNavHost(
    nav: NavHostController,
    startDestination: String,
    scope: CoroutineScope,
    tokenStore: TokenStore,
    fullName: State<String?>,
    phoneNumber: State<String?>,
    additionalPhoneNumber: State<String?>,
    token: String,
    forceDark: State<Boolean>,
    settingsStore: SettingsStore,
    homeScrollToTopSignal: MutableIntState,
    cart: CartState,
    selectedLat: MutableState<Double?>,
    selectedLng: MutableState<Double?>,
    selectedAddress: MutableState<String?>,
    modifier: Modifier = Modifier,
) {
    // startDestination has to match one of the route patterns registered below, including the
    // query part for routes that declare one.
    NavHost(navController = nav, startDestination = startDestination, modifier = modifier) {
        composable(Routes.HOME) { HomeDestination(nav, homeScrollToTopSignal).render(this, it) }
        composable(Routes.CATEGORIES) { CategoriesRoute(nav)(this, it) }
        // A caller fills the placeholder in the query string, for example
        // "${Routes.SUBCATEGORIES}?categoryId=5"; the value reaches the route content as a string
        // from the entry's arguments.
        composable("${Routes.SUBCATEGORIES}?categoryId={categoryId}", listOf(stringArg("categoryId"))) {
            SubcategoriesRouteContent(nav, it)
        }
        composable("${Routes.PRODUCTS}?subcategoryId={subcategoryId}", listOf(stringArg("subcategoryId"))) {
            ProductsRouteContent(cart, nav, it)
        }
        composable("${Routes.PRODUCT_DETAILS}?id={id}", listOf(stringArg("id"))) {
            ProductDetailsRouteContent(cart, nav).invoke(this, it)
        }
        composable("${Routes.SEARCH}?q={q}", listOf(stringArg("q"))) {
            SearchRouteContent(cart, nav).invoke(this, it)
        }
        // The cart route is the only one here that gets the session token directly.
        composable(Routes.CART) { CartRouteContent(cart, nav, token, it) }
        composable(Routes.CHECKOUT) {
            // Checkout and the map picker receive the same three MutableState holders for
            // latitude, longitude and address, so whatever one of them stores is visible to the
            // other.
            with(AppRootCheckoutRoute(cart, nav, selectedLat, selectedLng, selectedAddress)) { invoke(it) }
        }
        composable(Routes.MAP_PICKER) {
            with(AppRootMapPickRoute(nav, selectedLat, selectedLng, selectedAddress)) { invoke(it) }
        }
        composable(Routes.ORDERS) { with(AppRootOrdersRoute(nav)) { invoke(it) } }
        composable("${Routes.ORDER_DETAILS}?id={id}", listOf(stringArg("id"))) {
            with(AppRootOrderDetailsRoute(cart, nav)) { invoke(it) }
        }
        // Profile and profile editing share the same fullName and phone states, so an edit shows
        // on the profile without a reload; only the edit route also gets the coroutine scope.
        composable(Routes.PROFILE) {
            ProfileRouteContent(tokenStore, nav, fullName, phoneNumber, additionalPhoneNumber).invoke(this, it)
        }
        composable(Routes.PROFILE_EDIT) {
            ProfileEditRoute(tokenStore, nav, scope, fullName, phoneNumber, additionalPhoneNumber)(this, it)
        }
        // Settings gets the forceDark state together with the store.
        composable(Routes.SETTINGS) { SettingsDestination(nav, scope, settingsStore, forceDark).render(this, it) }
        composable(Routes.SUPPORT) { with(AppRootSupportRoute(nav)) { invoke(it) } }
        composable(Routes.FAVORITES) { FavoritesRoute(cart, nav)(this, it) }
        composable(Routes.DISCOUNTS) { DiscountsDestination(nav).render(this, it) }
        composable("${Routes.LOGIN}?next={next}", listOf(stringArg("next"))) {
            LoginRouteContent(scope, tokenStore, nav, it)
        }
    }
}
