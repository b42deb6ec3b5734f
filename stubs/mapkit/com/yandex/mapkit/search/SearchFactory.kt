// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.search

object SearchFactory {
    private val search = Search()

    @JvmStatic
    fun getInstance(): Search = search
}

class Search internal constructor() {
    // Every search manager searches the same places file.
    fun createSearchManager(searchManagerType: SearchManagerType): SearchManager = SearchManager()
}
