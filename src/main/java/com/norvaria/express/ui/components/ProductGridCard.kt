/*
 * Draws one product tile for a grid: a 120dp image with an optional struck-through old-price badge
 * and a favorite toggle, then price, name and an optional description, then a cart control at the
 * bottom. The card keeps no state of its own; it derives everything from product, cart and
 * isFavorite on each composition. Taps on the image or text block call onOpenProduct with the
 * product id. The bottom control is one of three private pills, chosen from stock and cart
 * quantity, and only two of them write back through cart.add or cart.setQty. All three pills share
 * one height, corner radius and background, so switching between them keeps the card's height
 * unchanged.
 */
package com.norvaria.express.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norvaria.express.data.dto.ProductDto
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.util.toFullImageUrl

@Composable
fun ProductGridCard(
    product: ProductDto,
    cart: CartState,
    isFavorite: Boolean,
    onToggleFavorite: (Int) -> Unit,
    onOpenProduct: (Int) -> Unit,
) {
    // Read straight from cart, so the shown count only changes when this composable recomposes
    // after the cart changes.
    val qty = cart.qty(product.id)

    // Keyed on imageUrl, so the URL is rebuilt only when that string changes, not on every
    // recomposition.
    val fullImageUrl = remember(product.imageUrl) { product.imageUrl.toFullImageUrl() }

    // Copied to a local val so the null check below lets the following comparison use it as
    // non-null.
    val oldPrice = product.oldPrice
    // A badge needs a strictly higher old price: with oldPrice 120000 and price 99000 it shows,
    // and with an equal or null oldPrice it does not.
    val hasDiscount = oldPrice != null && oldPrice > product.price
    // Both conditions must hold: inStock true with quantity 0 still counts as out of stock and
    // gets the disabled pill.
    val inStock = product.inStock && product.quantity > 0

    val cardShape = RoundedCornerShape(22.dp)

    // Fixed colors instead of theme colors, so the tile stays white with near-black text in any
    // theme.
    val cardBg = Color.White

    val priceBlack = Color(0xFF111111)
    // Same near-black at 72% opacity, used only for the description line.
    val metaGray = priceBlack.copy(alpha = 0.72f)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardBg)
        ) {
            // ===== IMAGE (TOP) =====
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                    .clickable { onOpenProduct(product.id) },
                contentAlignment = Alignment.TopStart
            ) {
                // Crop scales the image to cover the whole 120dp box, trimming edges rather than
                // leaving empty bands.
                AsyncImage(
                    model = fullImageUrl,
                    contentDescription = product.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // Eski narx badge (pastki o‘ng burchakda, ustidan chizilgan)
                if (hasDiscount) {
                    // Drawn after the image inside the same Box, so it sits on top of the picture
                    // in the bottom-right corner.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color(0xFFE53935))
                            .padding(horizontal = 12.dp, vertical = 5.dp)
                    ) {
                        // The !! is reached only inside the hasDiscount branch, which already
                        // required oldPrice to be non-null.
                        Text(
                            text = oldPrice!!.toString(),
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.SemiBold,
                                textDecoration = TextDecoration.LineThrough
                            )
                        )
                    }
                }

                // Favorite toggle - rasm ichida yuqori o‘ng
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.78f),
                    tonalElevation = 1.dp
                ) {
                    // Wrapped in a 78%-opaque circular surface so the button stays visible over
                    // light or dark images.
                    ProductGridCardFavoriteButton(
                        product = product,
                        isFavorite = isFavorite,
                        onToggleFavorite = onToggleFavorite
                    )
                }
            }

            // ===== BODY (WHITE) =====
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardBg)
                    .padding(12.dp)
            ) {
                // Small top offset before the clickable text block.
                Spacer(Modifier.height(2.dp))

                // Narx va nom: bosilsa mahsulot ochiladi
                Column(
                    modifier = Modifier.clickable { onOpenProduct(product.id) }
                ) {
                    // PRICE
                    Text(
                        text = "${product.price} So'm",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = priceBlack,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Separates the price line from the name, which may wrap to two lines.
                    Spacer(Modifier.height(4.dp))

                    // NAME
                    Text(
                        text = product.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = priceBlack,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Tavsif faqat bo‘sh bo‘lmasa ko‘rsatiladi
                    if (!product.description.isNullOrBlank()) {
                        // The spacer sits inside the condition, so no gap is left when the
                        // description is null or blank.
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = product.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = metaGray,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // Fixed gap that keeps the cart pill clear of the text block.
                Spacer(Modifier.height(12.dp))

                // ===== CART PILL (BOTTOM) =====
                when {
                    // Stock is checked first, so an out-of-stock product shows the disabled pill
                    // even when the cart already holds some, and its quantity can't be changed
                    // from here.
                    !inStock -> {
                        // disabled full-width pill
                        DisabledPillLikeCart(modifier = Modifier.fillMaxWidth())
                    }

                    // Also catches negative quantities, showing just the add button.
                    qty <= 0 -> {
                        // qty=0 -> faqat +
                        AddPillPlusOnly(
                            onClick = { cart.add(product) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    else -> {
                        // qty > 0 -> [-] [qty] [+]
                        QtyPillLikeCart(
                            modifier = Modifier.fillMaxWidth(),
                            qty = qty,
                            onMinus = { cart.setQty(product.id, qty - 1) },
                            onPlus = { cart.setQty(product.id, qty + 1) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Both callbacks arrive already bound to the quantity from the card's composition: with qty 3,
 * minus sets 2 and plus sets 4. Minus at qty 1 passes 0 to setQty. The row is 38dp tall. The two
 * buttons take fixed 32dp slots and the count fills the rest through weight, so the number stays
 * centered at any card width.
 */
@Composable
private fun QtyPillLikeCart(
    qty: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Translucent surfaceVariant at 45%, repeated in all three pills so they look alike.
    val pillBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant

    Row(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(pillBg)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // minus
        Box(
            modifier = Modifier.width(32.dp),
            contentAlignment = Alignment.Center
        ) {
            IconButton(
                onClick = onMinus,
                modifier = Modifier.size(32.dp)
            ) {
                // The label is a minus sign character, not a hyphen, so it matches the width of
                // the plus.
                Text(
                    "−",
                    color = textColor,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }

        // qty
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // Shows the raw integer with no upper formatting or truncation.
            Text(
                qty.toString(),
                color = textColor,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
            )
        }

        // plus
        Box(
            modifier = Modifier.width(32.dp),
            contentAlignment = Alignment.Center
        ) {
            IconButton(
                onClick = onPlus,
                modifier = Modifier.size(32.dp)
            ) {
                Text(
                    "+",
                    color = textColor,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }
    }
}

/**
 * Unlike the quantity row, the whole pill is one click target, with the clickable applied after
 * the clip so the ripple follows the rounded shape.
 */
@Composable
private fun AddPillPlusOnly(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val pillBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant

    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(pillBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "+",
            color = textColor,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * Has no clickable modifier, so taps do nothing. Its dimensions match the other pills.
 */
@Composable
private fun DisabledPillLikeCart(modifier: Modifier = Modifier) {
    val pillBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant

    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(pillBg),
        contentAlignment = Alignment.Center
    ) {
        // The label is fixed text, not a string resource, and is not tied to the product.
        Text(
            "Tez orada!",
            color = textColor,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
