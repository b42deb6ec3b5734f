package com.norvaria.express.data.net

import com.norvaria.express.data.store.AuthState
import com.norvaria.express.data.store.TokenStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * AuthInterceptor — добавляет Authorization: Bearer <token>,
 * если запрос не содержит собственный заголовок. При 401 сообщает об этом AuthState.
 */
internal class AuthInterceptor(
    private val tokenStore: TokenStore
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original: Request = chain.request()

        // читаем токен блокирующе через tokenFlow()
        val token = runBlocking {
            // Blocks the OkHttp thread until the token flow emits once. A flow that never emits
            // stalls every request.
            tokenStore.tokenFlow().first()
        }

        val requestWithAuth =
            if (!token.isNullOrBlank() && original.header("Authorization").isNullOrBlank()) {
                original.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            } else {
                original
            }

        val response = chain.proceed(requestWithAuth)

        // если сервер вернул 401 — сообщаем AuthState
        if (response.code == 401) {
            AuthState.notifyUnauthorized()
        }

        // The 401 response is still returned, so the suspend call also throws HttpException.
        return response
    }
}
