/*
 * Serves as the result of a Compose disposable effect: on dispose it removes the given camera
 * listener from the map view's map.
 */
package com.norvaria.express.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.mapview.MapView

class CameraListenerDisposable(
    private val mapView: MapView,
    private val listener: CameraListener,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.mapWindow.map.removeCameraListener(listener)
    }
}
