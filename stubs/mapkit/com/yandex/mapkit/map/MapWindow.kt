// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.map

class MapWindow internal constructor() {
    val map: Map = Map()
}
