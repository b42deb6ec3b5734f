// Stand-in for Yandex MapKit (served by no registry), with only the members this app calls.
package com.yandex.mapkit.search

/**
 * formattedAddress is the whole address in one line; components run from the country down to
 * the narrowest part, as in the real SDK.
 */
class Address internal constructor(
    val formattedAddress: String,
    val components: List<Component>,
) {
    class Component internal constructor(val name: String, val kinds: List<Kind>) {
        enum class Kind { COUNTRY, LOCALITY, DISTRICT, STREET, HOUSE, OTHER }
    }
}
