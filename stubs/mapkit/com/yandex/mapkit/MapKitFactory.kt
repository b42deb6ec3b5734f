// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile is served by no registry), with only
// the members this app calls.
package com.yandex.mapkit

import android.content.Context

object MapKitFactory {
    private var apiKey: String? = null
    private val instance = MapKit()

    @JvmStatic
    fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }

    /**
     * The stand-in needs nothing from the context; like the real SDK it wants the key first.
     */
    @JvmStatic
    fun initialize(context: Context) {
        checkNotNull(apiKey) { "MapKitFactory.setApiKey must be called before initialize" }
    }

    @JvmStatic
    fun getInstance(): MapKit = instance
}
