// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit

import com.yandex.mapkit.geometry.Geometry
import com.yandex.runtime.any.Collection

class GeoObject internal constructor(
    val geometry: List<Geometry>,
    val metadataContainer: Collection,
)
