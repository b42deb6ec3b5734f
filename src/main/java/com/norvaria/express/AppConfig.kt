package com.norvaria.express

/**
 * Base address of the backend API, with no trailing slash. The JVM system property
 * "norvaria.baseUrl" overrides it, so a run can point the app at a backend on this machine.
 */
object AppConfig {
    val BASE_URL: String
        get() = System.getProperty("norvaria.baseUrl") ?: "https://api.delivery-app.example"
}
