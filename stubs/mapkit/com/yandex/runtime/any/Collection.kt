// Stand-in for Yandex MapKit's runtime (served by no registry), with only the members this app
// calls.
package com.yandex.runtime.any

/**
 * A bag of metadata objects, looked up by their class.
 */
class Collection internal constructor(private val items: List<Any>) {
    fun <T> getItem(cls: Class<T>): T? = items.firstOrNull { cls.isInstance(it) }?.let { cls.cast(it) }
}
