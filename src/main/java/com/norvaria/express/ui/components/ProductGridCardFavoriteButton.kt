/*
 * Draws a small heart button for a product card. Clicking it sends the product's id to the caller.
 * The caller supplies whether the product is already a favorite.
 */
package com.norvaria.express.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvaria.express.data.dto.ProductDto

@Composable
internal fun ProductGridCardFavoriteButton(
    product: ProductDto,
    isFavorite: Boolean,
    onToggleFavorite: (Int) -> Unit
) {
    // The button keeps no state of its own, so the icon changes only when the caller recomposes it
    // with a new isFavorite value.
    IconButton(
        onClick = { onToggleFavorite(product.id) },
        modifier = Modifier.size(32.dp)
    ) {
        // A favorite shows a filled heart tinted primary; otherwise an outlined heart tinted
        // onSurfaceVariant. The content description stays the same in both states.
        Icon(
            imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = "Favorite",
            modifier = Modifier.size(18.dp),
            tint = if (isFavorite) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
