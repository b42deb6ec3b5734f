// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import com.yandex.mapkit.map.MapWindow

/**
 * A plain view with a flat background in place of the map: no tiles are drawn. The camera lives
 * in mapWindow.map.
 */
class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    val mapWindow: MapWindow = MapWindow()

    init {
        setBackgroundColor(Color.rgb(0xE9, 0xE5, 0xDC))
    }

    // Nothing is rendered, so the view's start and stop do nothing.
    fun onStart() {
    }

    fun onStop() {
    }
}
