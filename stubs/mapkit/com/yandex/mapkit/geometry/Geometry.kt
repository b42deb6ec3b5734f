// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.geometry

class Geometry private constructor(val point: Point?) {
    companion object {
        @JvmStatic
        fun fromPoint(point: Point): Geometry = Geometry(point)
    }
}
