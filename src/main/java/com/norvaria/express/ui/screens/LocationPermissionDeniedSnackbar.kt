/*
 * Shows one fixed snackbar message through the given host state. show suspends until the snackbar
 * leaves the screen.
 */
package com.norvaria.express.ui.screens

import androidx.compose.material3.SnackbarHostState

internal class LocationPermissionDeniedSnackbar(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun show() {
        snackbarHostState.showSnackbar("Geolokatsiya ruxsati berilmadi")
    }
}
