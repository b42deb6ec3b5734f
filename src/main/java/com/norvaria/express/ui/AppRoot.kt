/*
 * Builds the app's root screen. It creates the navigation controller, stores and cart once, and
 * turns the token, profile and settings flows into Compose state. It keeps AuthState and the
 * favorites in step with the stored token, but only after the store's first emission, and it wipes
 * the session on each logout event. Everything is then handed to AppRootContent inside a
 * full-screen Surface.
 */
package com.norvaria.express.ui

import android.util.Log
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.repository.FavoritesRepository
import com.norvaria.express.data.store.AuthState
import com.norvaria.express.data.store.FavoritesState
import com.norvaria.express.data.store.SettingsStore
import com.norvaria.express.data.store.TokenStore
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.vm.FavoritesViewModel
import com.norvaria.express.ui.vm.FavoritesViewModelFactory

@Composable
fun AppRoot() {
    val nav = rememberNavController()
    val ctx = LocalContext.current

    // Wrapped in remember, so the stores and cart are built once and then kept across
    // recompositions of AppRoot.
    val tokenStore = remember { TokenStore(ctx) }
    val settingsStore = remember { SettingsStore(ctx) }
    val cart = remember { CartState() }
    val scope = rememberCoroutineScope()

    // Home scroll-to-top signal
    val homeScrollToTopSignal = remember { mutableIntStateOf(0) }

    // The initial null is what marks "not yet read". Keying on tokenStore restarts collection only
    // if a different store instance is passed.
    val tokenState = produceState<String?>(null, tokenStore) {
        tokenStore.tokenFlow().collect { value = it }
    }
    // The token is known once the store has emitted at least once
    val tokenReady = tokenState.value != null
    // The empty-string fallback is only a placeholder before the first emission. Both token
    // effects check tokenReady first, so this placeholder never clears the token or favorites.
    val token = tokenState.value ?: ""

    // Profile data
    val uiFullName = tokenStore.fullNameFlow().collectAsState(initial = null)
    // Each phone value stays null until its flow emits, the same as the full name.
    val uiPhoneNumber = tokenStore.phoneNumberFlow().collectAsState(initial = null)
    val uiAdditionalPhoneNumber = tokenStore.additionalPhoneNumberFlow().collectAsState(initial = null)

    // Dark mode
    val forceDark = settingsStore.forceDarkFlow().collectAsState(initial = false)

    // Favorites VM
    val favRepo = remember { FavoritesRepository(ApiClient.api) }
    // A fresh factory is made on every recomposition. viewModel() only uses it the first time and
    // afterwards returns the existing FavoritesViewModel.
    val favFactory = FavoritesViewModelFactory(favRepo)
    val favVm: FavoritesViewModel = viewModel(factory = favFactory)

    // Selected location and address
    val selectedLat = remember { mutableStateOf<Double?>(null) }
    // These are held at the root as MutableState so screens below can write a picked location and
    // read it after navigating.
    val selectedLng = remember { mutableStateOf<Double?>(null) }
    val selectedAddress = remember { mutableStateOf<String?>(null) }

    // This reruns whenever readiness or the token changes. A blank token is stored in AuthState as
    // null, and the log line shows only blank or present, never the token itself.
    LaunchedEffect(tokenReady, token) {
        if (!tokenReady) return@LaunchedEffect
        AuthState.setToken(if (token.isBlank()) null else token)
        Log.d("JWT", "token=${if (token.isBlank()) "blank" else "present"}")
    }

    // Keyed on Unit, so a single collector lives as long as AppRoot stays composed. A logout
    // clears the persisted session (token, user and phones), the in-memory token and the favorites.
    LaunchedEffect(Unit) {
        // collect does not return, so this coroutine runs until AppRoot leaves composition.
        AuthState.logoutEvents.collect {
            tokenStore.clear()
            AuthState.setToken(null)
            FavoritesState.clear()
        }
    }

    // When the stored token becomes blank, for example after a logout, this clears the favorites.
    // Otherwise it reloads them for the new token.
    LaunchedEffect(tokenReady, token) {
        if (!tokenReady) return@LaunchedEffect
        if (token.isBlank()) FavoritesState.clear() else favVm.refresh()
    }

    // The theme comes from MainActivity's content around AppRoot, which follows the dark-mode
    // setting; dark mode is off until the settings store emits.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // State holders are passed rather than their values, so the reads happen inside
        // AppRootContent.
        AppRootContent(
            tokenReady = tokenReady,
            token = token,
            nav = nav,
            cart = cart,
            homeScrollToTopSignal = homeScrollToTopSignal,
            scope = scope,
            tokenStore = tokenStore,
            fullName = uiFullName,
            phoneNumber = uiPhoneNumber,
            additionalPhoneNumber = uiAdditionalPhoneNumber,
            forceDark = forceDark,
            settingsStore = settingsStore,
            selectedLat = selectedLat,
            selectedLng = selectedLng,
            selectedAddress = selectedAddress
        )
    }
}
