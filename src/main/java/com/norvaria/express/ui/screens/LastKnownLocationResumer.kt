/*
 * Completes a waiting coroutine with a map point built from the delivered location's latitude and
 * longitude, or with null if no location arrived.
 */
package com.norvaria.express.ui.screens

import android.location.Location
import com.yandex.mapkit.geometry.Point
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class LastKnownLocationResumer(
    private val cont: CancellableContinuation<Point?>,
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        if (!cont.isActive) return
        cont.resume(loc?.let { Point(it.latitude, it.longitude) })
    }
}
