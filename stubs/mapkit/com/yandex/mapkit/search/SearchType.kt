// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.search

enum class SearchType(@JvmField val value: Int) {
    GEO(1),
}
