/*
 * Renders a heart icon button that flips a caller-owned favorite flag at once, then asks
 * FavoritesViewModel to toggle the product in a coroutine on the caller's scope. The icon and its
 * tint are read from that same flag on each recomposition, so other UI sharing the state stays in
 * step.
 */
package com.norvaria.express.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvaria.express.ui.vm.FavoritesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun FavoriteToggleButton(
    scope: CoroutineScope,
    isFav: MutableState<Boolean>,
    favVm: FavoritesViewModel,
    productId: Int
) {
    IconButton(
        onClick = {
            // Optimistic update; flipped back if the toggle fails.
            val prev = isFav.value
            isFav.value = !prev
            scope.launch {
                // getOrThrow rethrows a failed toggle result, so runCatching catches it together
                // with any exception from the call, and the flag is inverted back.
                runCatching { favVm.toggle(productId).getOrThrow() }
                    .onFailure { isFav.value = !isFav.value }
            }
        },
        modifier = Modifier.size(40.dp)
    ) {
        // Filled icon with primary tint while favorite; outlined with onSurfaceVariant otherwise.
        Icon(
            imageVector = if (isFav.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = "Favorite",
            modifier = Modifier.size(18.dp),
            tint = if (isFav.value) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
