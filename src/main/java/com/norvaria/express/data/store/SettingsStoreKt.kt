@file:JvmName("SettingsStoreKt")

package com.norvaria.express.data.store

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// datastore for app-level settings like theme
internal val Context.settingsDataStore by preferencesDataStore(name = "settings")
