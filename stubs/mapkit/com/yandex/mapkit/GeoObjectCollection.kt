// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit

class GeoObjectCollection internal constructor(
    val children: List<Item>,
) {
    class Item internal constructor(val obj: GeoObject?)
}
