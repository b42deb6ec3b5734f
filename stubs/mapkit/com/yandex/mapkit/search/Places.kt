// Stand-in for Yandex MapKit (served by no registry): the places its search works over.
package com.yandex.mapkit.search

import com.yandex.mapkit.GeoObject
import com.yandex.mapkit.GeoObjectCollection
import com.yandex.mapkit.geometry.Geometry
import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.any.Collection
import org.json.JSONObject
import kotlin.math.cos

internal class Place(
    val name: String,
    val district: String,
    val street: String,
    val house: String,
    val point: Point,
) {
    // From the country down to the place itself, as the real SDK orders them.
    val components: List<Address.Component> = listOf(
        Address.Component("O‘zbekiston", listOf(Address.Component.Kind.COUNTRY)),
        Address.Component("Toshkent", listOf(Address.Component.Kind.LOCALITY)),
        Address.Component(district, listOf(Address.Component.Kind.DISTRICT)),
        Address.Component(street, listOf(Address.Component.Kind.STREET)),
        Address.Component(house, listOf(Address.Component.Kind.HOUSE)),
        Address.Component(name, listOf(Address.Component.Kind.OTHER)),
    ).filter { it.name.isNotBlank() }

    val formattedAddress: String = components.joinToString(", ") { it.name }
}

internal object Places {
    private const val RESOURCE = "mapkit/places.json"

    // Read on first use; a missing file throws, and the session reports it as a search error.
    private val all: List<Place> by lazy { load() }

    fun find(text: String, near: Point?): List<Place> {
        val query = normalize(text.trim())
        if (query.isEmpty()) return emptyList()
        val found = all.filter {
            normalize(it.name).contains(query) || normalize(it.formattedAddress).contains(query)
        }
        return if (near == null) found else found.sortedBy { distance(it.point, near) }
    }

    fun nearest(point: Point): Place? = all.minByOrNull { distance(it.point, point) }

    fun response(places: List<Place>): Response = Response(
        GeoObjectCollection(places.map { GeoObjectCollection.Item(geoObject(it)) })
    )

    private fun geoObject(place: Place): GeoObject = GeoObject(
        geometry = listOf(Geometry.fromPoint(place.point)),
        metadataContainer = Collection(
            listOf(ToponymObjectMetadata(Address(place.formattedAddress, place.components)))
        ),
    )

    // Lower case, and every apostrophe-like sign (o‘, o', oʻ, o`) made the same.
    private fun normalize(s: String): String =
        s.lowercase().replace(Regex("[‘’ʻʼ`']"), "'")

    // Squared distance on a plane scaled for the latitude: enough to order nearby places.
    private fun distance(a: Point, b: Point): Double {
        val dLat = a.latitude - b.latitude
        val dLng = (a.longitude - b.longitude) * cos(Math.toRadians((a.latitude + b.latitude) / 2))
        return dLat * dLat + dLng * dLng
    }

    private fun load(): List<Place> {
        val stream = Places::class.java.classLoader?.getResourceAsStream(RESOURCE)
            ?: error("$RESOURCE not found on the classpath")
        val json = JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() }).getJSONArray("places")
        return (0 until json.length()).map { i ->
            val o = json.getJSONObject(i)
            Place(
                name = o.getString("name"),
                district = o.optString("district"),
                street = o.optString("street"),
                house = o.optString("house"),
                point = Point(o.getDouble("lat"), o.getDouble("lng")),
            )
        }
    }
}
