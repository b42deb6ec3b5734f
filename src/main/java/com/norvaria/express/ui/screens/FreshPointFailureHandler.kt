/*
 * Turns a failed Play services task into a null point for the waiting coroutine.
 */
package com.norvaria.express.ui.screens

import com.google.android.gms.tasks.OnFailureListener
import com.yandex.mapkit.geometry.Point
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class FreshPointFailureHandler(
    private val cont: CancellableContinuation<Point?>,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // Skips a continuation that has already completed, since resuming it twice throws.
        if (cont.isActive) cont.resume(null)
    }
}
