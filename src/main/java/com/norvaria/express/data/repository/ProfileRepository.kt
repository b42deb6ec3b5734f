/*
 * Forwards profile reads and updates straight to ApiService without catching anything. Network and
 * HTTP failures therefore propagate as exceptions, unlike HomeRepository, which wraps them in
 * ApiResult.
 */
package com.norvaria.express.data.repository

import com.norvaria.express.data.dto.MeResponse
import com.norvaria.express.data.dto.SimpleOkResponse
import com.norvaria.express.data.dto.UpdateMeRequest
import com.norvaria.express.data.net.ApiService

/**
 * ProfileRepository
 * -----------------
 * Репозиторий оборачивает ApiService:
 *  - getMe(): MeResponse                      // GET /users/me
 *  - updateMe(body): SimpleOkResponse         // PATCH /users/me
 */
class ProfileRepository(
    private val api: ApiService
) {
    suspend fun getMe(): MeResponse {
        return api.getMe()
    }

    /**
     * Returns the server's reply unchanged, and a non-2xx status throws instead of returning.
     */
    suspend fun updateMe(body: UpdateMeRequest): SimpleOkResponse {
        return api.patchMe(body)
    }
}
