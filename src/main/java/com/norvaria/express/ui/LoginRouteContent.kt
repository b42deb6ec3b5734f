/*
 * Handles the login route: the entered token is trimmed and saved in the background through the
 * token store, then the app navigates to the route named by the next argument, which defaults to
 * home.
 */
package com.norvaria.express.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.data.store.TokenStore
import com.norvaria.express.ui.screens.LoginScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
@Suppress("UNUSED_PARAMETER")
internal fun LoginRouteContent(
    scope: CoroutineScope,
    tokenStore: TokenStore,
    nav: NavHostController,
    backStack: NavBackStackEntry
) {
    val next = backStack.arguments?.getString("next") ?: "home"
    val onLogin = remember(scope, tokenStore, nav, next) {
        { newToken: String ->
            val t = newToken.trim()
            // A blank or whitespace-only token does nothing, so the user stays on the login
            // screen.
            if (t.isNotBlank()) {
                // The save is launched and not awaited, so the navigation below runs before
                // setToken finishes.
                scope.launch {
                    tokenStore.setToken(t)
                }
                // Go to the requested route and drop the login entry from the back stack
                nav.navigate(next) {
                    launchSingleTop = true
                    popUpTo("login?next={next}") { inclusive = true }
                }
            }
        }
    }
    LoginScreen(onLoggedIn = onLogin)
}
