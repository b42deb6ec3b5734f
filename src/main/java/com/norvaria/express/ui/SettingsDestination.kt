/*
 * Renders the settings screen with a dark-mode switch whose shown value comes from the forceDark
 * state that the caller passes in. Toggling the switch writes the new choice to SettingsStore in a
 * coroutine on the supplied scope, and back pops the navigation stack.
 */
package com.norvaria.express.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvaria.express.data.store.SettingsStore
import com.norvaria.express.ui.screens.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsDestination(
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val settingsStore: SettingsStore,
    private val forceDark: State<Boolean>,
) {
    @Composable
    fun render(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // The write is launched rather than awaited, so the click returns at once; the lambda is
        // rebuilt only if scope or settingsStore changes.
        val onForceDarkChange: (Boolean) -> Unit = remember(scope, settingsStore) {
            { checked -> scope.launch { settingsStore.setForceDark(checked) } }
        }
        SettingsScreen(
            onBack = onBack,
            forceDark = forceDark.value,
            onForceDarkChange = onForceDarkChange,
        )
    }
}
