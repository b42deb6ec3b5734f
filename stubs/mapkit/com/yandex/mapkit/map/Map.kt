// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.map

import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point

/**
 * The camera of the stand-in map. A move lands at once (animated or not): the position is
 * updated and every camera listener hears it with finished = true.
 */
class Map internal constructor() {
    private val cameraListeners = mutableListOf<CameraListener>()

    var cameraPosition: CameraPosition = CameraPosition(Point(0.0, 0.0), 0f, 0f, 0f)
        private set

    fun move(cameraPosition: CameraPosition) {
        moveTo(cameraPosition)
    }

    fun move(cameraPosition: CameraPosition, animation: Animation, cameraCallback: CameraCallback?) {
        moveTo(cameraPosition)
        cameraCallback?.onMoveFinished(true)
    }

    fun addCameraListener(cameraListener: CameraListener) {
        if (cameraListener !in cameraListeners) cameraListeners += cameraListener
    }

    fun removeCameraListener(cameraListener: CameraListener) {
        cameraListeners -= cameraListener
    }

    private fun moveTo(position: CameraPosition) {
        cameraPosition = position
        // A copy, so a listener may remove itself while it is told.
        for (listener in cameraListeners.toList()) {
            listener.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, true)
        }
    }

    interface CameraCallback {
        fun onMoveFinished(completed: Boolean)
    }
}
