package com.norvaria.express.ui.screens

import com.yandex.mapkit.geometry.Point

/**
 * Each suggestion pairs its display text with a MapKit Point; the listener and the map screen
 * share the class.
 */
internal data class LiveSuggestUi(
    val title: String,
    val subtitle: String,
    val point: Point
)
