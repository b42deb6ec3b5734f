// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.map

// The stand-in map takes no gestures: every move comes from the application.
enum class CameraUpdateReason { APPLICATION }
