// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.search

import com.yandex.mapkit.GeoObjectCollection

class Response internal constructor(val collection: GeoObjectCollection)
