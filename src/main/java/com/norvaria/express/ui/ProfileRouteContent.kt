/*
 * Renders the profile route: a ProfileViewModel, built by a factory from a remembered repository
 * and the token store, refreshes once on entry, while the screen shows name and phone values from
 * caller-supplied State holders and turns each action into a navigation call.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.repository.ProfileRepository
import com.norvaria.express.data.store.TokenStore
import com.norvaria.express.ui.screens.ProfileScreen
import com.norvaria.express.ui.vm.ProfileViewModel
import com.norvaria.express.ui.vm.ProfileViewModelFactory

internal class ProfileRouteContent(
    private val tokenStore: TokenStore,
    private val nav: NavHostController,
    private val fullName: State<String?>,
    private val phoneNumber: State<String?>,
    private val additionalPhoneNumber: State<String?>
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        val profileRepo = remember { ProfileRepository(ApiClient.api) }

        // viewModel keys the instance to the current owner, so the factory only matters when no
        // instance exists yet.
        val profileVm: ProfileViewModel = viewModel(
            factory = ProfileViewModelFactory(profileRepo, tokenStore)
        )

        // при входе на профиль подтягиваем актуальные данные с сервера
        LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs once when the route enters composition, not on each
            // recomposition.
            profileVm.refreshMe()
        }

        // Each callback is remembered against nav, keeping the same lambda while the controller is
        // unchanged; a null name shows as empty.
        ProfileScreen(
            fullName = fullName.value ?: "",
            phoneNumber = phoneNumber.value,
            additionalPhoneNumber = additionalPhoneNumber.value,
            onBack = remember(nav) { { nav.popBackStack() } },
            onOrders = remember(nav) { { nav.navigate("orders") } },
            onFavorites = remember(nav) { { nav.navigate("favorites") } },
            onSupport = remember(nav) { { nav.navigate("support") } },
            onSettings = remember(nav) { { nav.navigate("settings") } },
            onEditProfile = remember(nav) { { nav.navigate("profile_edit") } },
            onLogin = remember(nav) { { nav.navigate("login?next=profile") } }
        )
    }
}
