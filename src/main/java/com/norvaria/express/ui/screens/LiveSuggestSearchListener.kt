/*
 * Turns a map search response into at most six address suggestions and publishes them into Compose
 * state, clearing the loading flag. A search error publishes an empty list instead and also clears
 * the flag.
 */
package com.norvaria.express.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.yandex.mapkit.search.Response
import com.yandex.mapkit.search.Session
import com.yandex.mapkit.search.ToponymObjectMetadata

class LiveSuggestSearchListener internal constructor(
    private val liveSuggest: MutableState<List<LiveSuggestUi>>,
    private val liveSuggestLoading: MutableState<Boolean>,
) : Session.SearchListener {
    override fun onSearchResponse(response: Response) {
        // Objects with no geometry point, or for which compactAddress gives null, are dropped.
        // Duplicates are entries whose title and subtitle, joined by a bar, match; for example,
        // two hits with the address "A\nB" keep only the first.
        val list = response.collection.children
            .mapNotNull { it.obj }
            .mapNotNull { geo ->
                val pt = geo.geometry.firstOrNull()?.point ?: return@mapNotNull null
                val meta = geo.metadataContainer.getItem(ToponymObjectMetadata::class.java)
                val address = compactAddress(meta) ?: return@mapNotNull null

                // First line is the title, everything after it is the subtitle
                val parts = address.split("\n", limit = 2)
                val title = parts.firstOrNull().orEmpty()
                val subtitle = parts.getOrNull(1).orEmpty()

                LiveSuggestUi(title = title, subtitle = subtitle, point = pt)
            }
            .distinctBy { it.title + "|" + it.subtitle }
            .take(6)

        liveSuggest.value = list
        liveSuggestLoading.value = false
    }

    override fun onSearchError(error: com.yandex.runtime.Error) {
        Log.e("LIVE_SUGGEST", error.toString())
        liveSuggest.value = emptyList()
        liveSuggestLoading.value = false
    }
}
