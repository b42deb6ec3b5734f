/*
 * Gives ViewModelProvider a ProfileViewModel built from the repository and TokenStore held here.
 */
package com.norvaria.express.ui.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.norvaria.express.data.repository.ProfileRepository
import com.norvaria.express.data.store.TokenStore

class ProfileViewModelFactory(
    private val repo: ProfileRepository,
    private val tokenStore: TokenStore
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never checked, so every request yields a ProfileViewModel cast to T.
        return ProfileViewModel(repo, tokenStore) as T
    }
}
