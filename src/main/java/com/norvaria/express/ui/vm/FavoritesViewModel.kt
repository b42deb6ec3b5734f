package com.norvaria.express.ui.vm

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvaria.express.data.repository.FavoritesRepository
import com.norvaria.express.data.store.FavoritesState
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FavoritesViewModel(
    private val repo: FavoritesRepository
) : ViewModel() {

    // ✅ barcha global ids
    val idsFlow: StateFlow<Set<Int>> = FavoritesState.idsFlow

    // Toggle paytida bir vaqtda ko‘p bosilsa tartib buzilmasin
    private val favMutex = Mutex()

    fun refresh() {
        viewModelScope.launch {
            // On failure the error is only logged and the current ids stay as they were.
            runCatching {
                val res = repo.getFavorites()
                FavoritesState.setAll(res.productIds)
            }.onFailure {
                Log.e("FAV", "refresh failed", it)
            }
        }
    }

    // ✅ SUPER MUHIM: Optimistic update + failure’da rollback
    // Runs in viewModelScope, so leaving the calling screen does not cut the request short. The
    // result is the new favourite state, or the failure after the rollback.
    suspend fun toggle(productId: Int): Result<Boolean> = viewModelScope.async {
        // The lock makes each toggle finish, including its rollback, before the next one reads
        // the state, so rapid taps on the same product flip it in order.
        favMutex.withLock {
            val currently = FavoritesState.isFavorite(productId)

            Log.d("FAV", "toggle pressed productId=$productId currently=$currently")

            // ✅ 1) UI ni darhol o‘zgartiramiz (optimistic)
            FavoritesState.setOne(productId, !currently)

            // Any failure from the server call restores the value read before the optimistic
            // write, so the UI matches the server again.
            try {
                // ✅ 2) Keyin serverga so‘raymiz
                if (currently) {
                    Log.d("FAV", "calling REMOVE on server productId=$productId")
                    repo.removeFavorite(productId)
                    // success bo‘lsa ham state allaqachon false, xohlasang qayta set qilamiz:
                    FavoritesState.setOne(productId, false)
                    Log.d("FAV", "REMOVE success productId=$productId")
                } else {
                    Log.d("FAV", "calling ADD on server productId=$productId")
                    repo.addFavorite(productId)
                    FavoritesState.setOne(productId, true)
                    Log.d("FAV", "ADD success productId=$productId")
                }
                Result.success(!currently)
            } catch (e: Throwable) {
                // ✅ 3) Xato bo‘lsa — UI ni orqaga qaytaramiz (rollback)
                FavoritesState.setOne(productId, currently)

                Log.e("FAV", "toggle failed: productId=$productId currently=$currently", e)
                Result.failure(e)
            }
        }
    }.await()

    /** Flips the favourite in FavoritesState only, without asking the server. */
    fun toggleLocal(productId: Int) {
        FavoritesState.setOne(productId, !FavoritesState.isFavorite(productId))
    }
}
