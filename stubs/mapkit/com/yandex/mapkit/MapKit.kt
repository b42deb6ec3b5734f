// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit

/**
 * The stand-in has no rendering or network to start or stop, so both calls do nothing.
 */
class MapKit internal constructor() {
    fun onStart() {
    }

    fun onStop() {
    }
}
