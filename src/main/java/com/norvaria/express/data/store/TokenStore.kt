/*
 * Persists the signed-in session in a Preferences DataStore: a token, a user id, a full name and
 * two phone numbers. saveAuth writes all of them from an AuthResponse in one edit, the setters
 * change single entries, and clear wipes the store. Reads are Flows that emit the current value
 * and then each update. A blank value is never stored; writing one removes its key instead.
 */
package com.norvaria.express.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.norvaria.express.data.dto.AuthResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for the file "auth_store", so every TokenStore
 * instance reads and writes the same data.
 */
private val Context.dataStore by preferencesDataStore(name = "auth_store")

class TokenStore(private val context: Context) {

    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val USER_ID = longPreferencesKey("user_id")
        val FULL_NAME = stringPreferencesKey("full_name")
        val PHONE = stringPreferencesKey("phone_number")
        val ADD_PHONE = stringPreferencesKey("additional_phone_number")
    }

    // A missing token is emitted as an empty string rather than null, unlike the nullable profile
    // flows below.
    fun tokenFlow(): Flow<String> = context.dataStore.data.map { it[Keys.TOKEN] ?: "" }

    suspend fun setToken(token: String) {
        // Trimming first means a whitespace-only token such as "  " becomes blank and deletes the
        // key instead of saving spaces.
        val t = token.trim()
        context.dataStore.edit { prefs ->
            if (t.isBlank()) prefs.remove(Keys.TOKEN) else prefs[Keys.TOKEN] = t
        }
    }

    // --- Name / Phones ---
    fun fullNameFlow(): Flow<String?> = context.dataStore.data.map { it[Keys.FULL_NAME] }
    fun phoneNumberFlow(): Flow<String?> = context.dataStore.data.map { it[Keys.PHONE] }
    fun additionalPhoneNumberFlow(): Flow<String?> = context.dataStore.data.map { it[Keys.ADD_PHONE] }

    suspend fun setFullName(fullName: String?) {
        context.dataStore.edit { p ->
            val v = fullName?.trim().orEmpty()
            if (v.isBlank()) p.remove(Keys.FULL_NAME) else p[Keys.FULL_NAME] = v
        }
    }

    suspend fun setAdditionalPhoneNumber(additionalPhone: String?) {
        context.dataStore.edit { p ->
            val v = additionalPhone?.trim().orEmpty()
            if (v.isBlank()) p.remove(Keys.ADD_PHONE) else p[Keys.ADD_PHONE] = v
        }
    }

    // All writes share one edit, so collectors see the whole new session at once. A null or blank
    // field removes its key, so a value from the previous account is not kept. Names and phones
    // are stored untrimmed here, unlike in setFullName.
    suspend fun saveAuth(res: AuthResponse) {
        context.dataStore.edit { p ->
            val token = res.token.trim()
            if (token.isNotEmpty()) p[Keys.TOKEN] = token else p.remove(Keys.TOKEN)

            // The user id is written on every call, whatever its value, zero included.
            p[Keys.USER_ID] = res.userId

            res.fullName?.takeIf { it.isNotBlank() }?.let { p[Keys.FULL_NAME] = it } ?: p.remove(Keys.FULL_NAME)
            res.phoneNumber?.takeIf { it.isNotBlank() }?.let { p[Keys.PHONE] = it } ?: p.remove(Keys.PHONE)
            res.additionalPhoneNumber?.takeIf { it.isNotBlank() }?.let { p[Keys.ADD_PHONE] = it } ?: p.remove(Keys.ADD_PHONE)
        }
    }

    // Removes every key, the user id included; no other method here removes the user id.
    suspend fun clear() {
        context.dataStore.edit { it.clear() }
    }
}
