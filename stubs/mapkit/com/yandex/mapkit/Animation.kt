// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit

/**
 * The stand-in map has nothing to animate: a move with an animation lands at once.
 */
class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH }
}
