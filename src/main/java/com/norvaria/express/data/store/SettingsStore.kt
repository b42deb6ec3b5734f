/*
 * Persists app-level settings in a Preferences DataStore. SettingsStore exposes the force-dark
 * flag as a Flow and writes it back through a suspending edit.
 */
package com.norvaria.express.data.store

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// datastore for app-level settings like theme
internal val Context.settingsDataStore by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {

    private object Keys {
        val FORCE_DARK = booleanPreferencesKey("force_dark")
    }

    // Emits false until the key is first written, and emits again whenever any key in the settings
    // store changes.
    fun forceDarkFlow(): Flow<Boolean> = context.settingsDataStore.data
        .map { prefs -> prefs[Keys.FORCE_DARK] ?: false }

    suspend fun setForceDark(value: Boolean) {
        context.settingsDataStore.edit { prefs -> prefs[Keys.FORCE_DARK] = value }
    }
}
