/*
 * Loads the courier's profile through the repository and copies its full name and courier phone
 * into TokenStore, either on demand or after saving edits. Both calls run on viewModelScope, and
 * failures are caught and passed as a message string to an optional callback. Saving trims the
 * name, sends the update, then reads the profile back, so the store holds the server's values
 * rather than the typed input.
 */
package com.norvaria.express.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvaria.express.data.dto.UpdateMeRequest
import com.norvaria.express.data.repository.ProfileRepository
import com.norvaria.express.data.store.TokenStore
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val repo: ProfileRepository,
    private val tokenStore: TokenStore
) : ViewModel() {

    /** Завантажуємо профіль і синкаємо в TokenStore. */
    fun refreshMe(onError: ((String) -> Unit)? = null) {
        viewModelScope.launch {
            runCatching {
                val me = repo.getMe()
                // зберігаємо ім'я/телефон у TokenStore
                tokenStore.setFullName(me.fullName ?: "")
                tokenStore.setAdditionalPhoneNumber(me.courierPhoneNumber)
            }.onFailure { onError?.invoke(it.message ?: "load_failed") }
        }
    }

    /** Оновлюємо ім'я/телефон, перечитуємо профіль і оновлюємо TokenStore. */
    fun saveProfile(
        newFullName: String,
        newCourierPhone: String?,
        onDone: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        viewModelScope.launch {
            runCatching {
                // If updateMe throws, the re-read and onDone are skipped, and onError gets the
                // exception message or "save_failed"; the phone is sent untrimmed, unlike the
                // name.
                repo.updateMe(
                    UpdateMeRequest(
                        fullName = newFullName.trim(),
                        courierPhoneNumber = newCourierPhone
                    )
                )
                // Після успішного оновлення підтягуємо актуальні дані
                val me = repo.getMe()
                tokenStore.setFullName(me.fullName ?: "")
                tokenStore.setAdditionalPhoneNumber(me.courierPhoneNumber)
                // Runs only after the update, the re-read and both store writes have succeeded.
                onDone?.invoke()
            }.onFailure { onError?.invoke(it.message ?: "save_failed") }
        }
    }
}
