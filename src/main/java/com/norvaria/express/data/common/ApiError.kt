/*
 * Failure kinds: an HTTP status with an optional message, a network failure, or anything else.
 */
package com.norvaria.express.data.common

sealed class ApiError {
    data class Http(val code: Int, val message: String? = null) : ApiError()
    data object Network : ApiError()
    data class Unknown(val message: String? = null) : ApiError()
}
