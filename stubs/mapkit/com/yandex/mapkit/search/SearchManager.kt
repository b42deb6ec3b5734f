// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.search

import com.yandex.mapkit.geometry.Geometry
import com.yandex.mapkit.geometry.Point

/**
 * A small geocoder over the places in the classpath resource "mapkit/places.json".
 */
class SearchManager internal constructor() {
    /**
     * Places whose name or address contains the text (case-insensitive, any apostrophe sign),
     * nearest to the geometry's point first.
     */
    fun submit(
        text: String,
        geometry: Geometry,
        searchOptions: SearchOptions,
        searchListener: Session.SearchListener,
    ): Session {
        val session = Session(searchListener)
        session.deliver { Places.response(Places.find(text, geometry.point)) }
        return session
    }

    /**
     * Reverse search: the one place nearest to the point. The zoom changes nothing.
     */
    fun submit(
        point: Point,
        zoom: Int?,
        searchOptions: SearchOptions,
        searchListener: Session.SearchListener,
    ): Session {
        val session = Session(searchListener)
        session.deliver { Places.response(listOfNotNull(Places.nearest(point))) }
        return session
    }
}
