// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.search

class ToponymObjectMetadata internal constructor(val address: Address)
