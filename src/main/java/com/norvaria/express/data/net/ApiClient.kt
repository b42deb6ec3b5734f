package com.norvaria.express.data.net

import android.content.Context
import com.norvaria.express.AppConfig
import com.norvaria.express.data.store.TokenStore
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * ApiClient — собирает Retrofit + OkHttp с:
 *  - Authorization interceptor (Bearer <jwt>)
 *  - Logging interceptor (HEADERS, заголовок Authorization скрыт)
 *  - kotlinx.serialization (ignoreUnknownKeys)
 */
object ApiClient {

    /**
     * The trailing slash is stripped here and exactly one is added back in init(), so the base URL
     * never ends up with a double slash.
     */
    val BASE_URL: String
        get() = AppConfig.BASE_URL.removeSuffix("/")

    // Единый Json
    private val json: Json = Json {
        // Fields the server sends that the DTOs don't declare are skipped instead of failing
        // decoding.
        ignoreUnknownKeys = true
    }

    /**
     * Volatile makes the client built inside the lock visible to threads that read it without the
     * lock.
     */
    @Volatile
    private var apiService: ApiService? = null

    /**
     * Вызвать один раз до обращения к ApiClient.api:
     *   ApiClient.init(context)
     */
    fun init(context: Context) {
        // Only the first call builds the client. Later calls, even with another context, return
        // without doing anything.
        if (apiService != null) return
        synchronized(this) {
            // Checked again inside the lock so two threads racing past the first check still build
            // only one client.
            if (apiService == null) {
                val tokenStore = TokenStore(context)

                val logging = HttpLoggingInterceptor().apply {
                    // Headers only: bodies carry one-time codes, tokens and personal data.
                    level = HttpLoggingInterceptor.Level.HEADERS
                    redactHeader("Authorization")
                }

                // Auth runs before logging, so the log shows the Authorization header the
                // interceptor added, masked.
                val okHttp = OkHttpClient.Builder()
                    .addInterceptor(AuthInterceptor(tokenStore))
                    .addInterceptor(logging)
                    .build()

                val retrofit = Retrofit.Builder()
                    .baseUrl("$BASE_URL/")   // Retrofit требует слэш в конце
                    .client(okHttp)
                    .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                    .build()

                apiService = retrofit.create(ApiService::class.java)
            }
        }
    }

    // Доступ к сервису из любого места после init()
    val api: ApiService
        get() = checkNotNull(apiService) {
            "ApiClient not initialized. Call ApiClient.init(context) before using ApiClient.api"
        }
}
