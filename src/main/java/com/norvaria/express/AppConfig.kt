package com.norvaria.express

/**
 * Base address of the backend API, with no trailing slash.
 */
object AppConfig {
    const val BASE_URL = "https://api.delivery-app.example"
}
