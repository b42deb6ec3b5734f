// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.search

class SearchOptions {
    // Every place of the stand-in is a toponym, so the types asked for change nothing.
    fun setSearchTypes(searchTypes: Int): SearchOptions = this
}
