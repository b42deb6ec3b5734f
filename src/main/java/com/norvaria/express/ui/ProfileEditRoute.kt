/*
 * Shows the profile edit screen using name and phone values read from caller-supplied state
 * holders. Saving goes through a view model built on a repository over the shared API client,
 * passing a callback that pops back. Logout clears the token and returns home with a reset back
 * stack.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.repository.ProfileRepository
import com.norvaria.express.data.store.TokenStore
import com.norvaria.express.ui.screens.ProfileEditScreen
import com.norvaria.express.ui.vm.ProfileViewModel
import com.norvaria.express.ui.vm.ProfileViewModelFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileEditRoute(
    private val tokenStore: TokenStore,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val fullName: State<String?>,
    private val phoneNumber: State<String?>,
    private val additionalPhoneNumber: State<String?>,
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // `remember` keeps one repository across recompositions, and `viewModel` reuses the
        // instance already stored for the owner, so the factory only runs when none exists yet.
        val profileRepo = remember { ProfileRepository(api = ApiClient.api) }
        val profileVm: ProfileViewModel = viewModel(factory = ProfileViewModelFactory(profileRepo, tokenStore))

        // Each State is read during composition, so a change recomposes the screen; a null name
        // shows as an empty string.
        ProfileEditScreen(
            fullName = fullName.value ?: "",
            phoneNumber = phoneNumber.value,
            additionalPhoneNumber = additionalPhoneNumber.value,
            onBack = { nav.popBackStack() },
            onSave = { newName, newAdditionalPhone ->
                profileVm.saveProfile(newName, newAdditionalPhone, {
                    nav.popBackStack()
                })
            },
            onLogout = {
                // Clear the stored token, then go home with the whole back stack dropped
                scope.launch {
                    tokenStore.clear()
                    nav.navigate("home") {
                        launchSingleTop = true
                        // Popping inclusively up to the start destination removes every entry, so
                        // a stack of start, profile and edit ends holding only home.
                        popUpTo(nav.graph.findStartDestination().id) { inclusive = true }
                    }
                }
            },
        )
    }
}
