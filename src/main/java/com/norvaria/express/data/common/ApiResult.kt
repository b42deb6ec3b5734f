/*
 * Either success data or an ApiError; out T lets Err stand for any ApiResult.
 */
package com.norvaria.express.data.common

sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    data class Err(val error: ApiError) : ApiResult<Nothing>()
}
