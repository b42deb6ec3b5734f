/*
 * Closed set of error kinds a screen can show; Server's code may be null.
 */
package com.norvaria.express.ui.screens

sealed class UiError {
    data object NoInternet : UiError()
    data class Server(val code: Int? = null) : UiError()
    data object Timeout : UiError()
    data object Unknown : UiError()
}
