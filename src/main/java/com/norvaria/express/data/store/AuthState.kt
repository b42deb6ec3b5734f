/*
 * Holds the signed-in token as a process-wide observable value and broadcasts a logout signal when
 * a request is reported unauthorized.
 */
package com.norvaria.express.data.store

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object AuthState {
    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token.asStateFlow()

    fun setToken(value: String?) { _token.value = value }


    /**
     * The one-slot buffer lets non-suspending tryEmit succeed while a collector is busy; further
     * signals are dropped.
     */
    private val _logoutEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val logoutEvents = _logoutEvents.asSharedFlow()
    fun notifyUnauthorized() { _logoutEvents.tryEmit(Unit) }
}
