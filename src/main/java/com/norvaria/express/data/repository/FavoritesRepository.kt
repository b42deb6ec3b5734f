/*
 * Passes favorites calls straight through to ApiService. Each method forwards to the matching
 * endpoint without caching or error handling, so Retrofit exceptions reach the caller.
 */
package com.norvaria.express.data.repository

import com.norvaria.express.data.dto.FavoriteStatusResponse
import com.norvaria.express.data.dto.FavoritesResponse
import com.norvaria.express.data.net.ApiService

class FavoritesRepository(
    private val api: ApiService
) {

    suspend fun getFavorites(): FavoritesResponse {
        return api.getFavorites()
    }

    suspend fun addFavorite(productId: Int): FavoriteStatusResponse {
        return api.addFavorite(productId)
    }

    suspend fun removeFavorite(productId: Int): FavoriteStatusResponse {
        return api.removeFavorite(productId)
    }
}
