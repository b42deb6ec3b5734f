// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.search

import android.os.Handler
import android.os.Looper

/**
 * One search request. Its answer reaches the listener later on the main thread, unless the
 * session was cancelled first.
 */
class Session internal constructor(private val listener: SearchListener) {
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    internal fun deliver(answer: () -> Response) {
        Handler(Looper.getMainLooper()).post {
            if (cancelled) return@post
            val response = try {
                answer()
            } catch (e: Exception) {
                listener.onSearchError(SearchError(e.toString()))
                return@post
            }
            listener.onSearchResponse(response)
        }
    }

    interface SearchListener {
        fun onSearchResponse(response: Response)

        fun onSearchError(error: com.yandex.runtime.Error)
    }
}

internal class SearchError(private val message: String) : com.yandex.runtime.Error {
    override fun isValid(): Boolean = true

    override fun toString(): String = "SearchError($message)"
}
