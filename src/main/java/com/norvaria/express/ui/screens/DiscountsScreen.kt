/*
 * Shows discounted products as a two-column grid of cards driven by DiscountsViewModel's state
 * flow. Each ProductDto is turned into a DiscountCardUi by toDiscountCardUi, which formats the
 * prices and works out the percentage label, and DiscountCard draws that model. Pull-to-refresh,
 * retry and the loading, error and empty views all read from or call the view model; the screen
 * keeps no state of its own. Tapping a card only reports the product id to the caller.
 */
package com.norvaria.express.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norvaria.express.data.dto.ProductDto
import com.norvaria.express.ui.components.PriceBadge
import com.norvaria.express.ui.util.LoadStateContent
import com.norvaria.express.ui.util.toFullImageUrl
import com.norvaria.express.ui.vm.DiscountsViewModel

/**
 * A positive discountPercent wins; otherwise the percentage is derived from the prices and cut
 * toward zero, and a 0 leaves discountText blank so no label is drawn.
 */
private fun ProductDto.toDiscountCardUi(): DiscountCardUi {
    // An old price that is missing or not above the current price is dropped, so the card shows no
    // crossed-out price and no percentage can be derived from it; for example oldPrice 9000 with
    // price 10000 gives null.
    val old = oldPrice?.takeIf { it > price }
    // Example: discountPercent null, oldPrice 12000, price 9000 gives 3000 * 100.0 / 12000 = 25.0,
    // so "-25%"; oldPrice 10000 with price 9999 gives 0.01, cut to 0, so no label. A server
    // percent of 30 is used as it is, even if the prices say otherwise.
    val pct = when {
        (discountPercent ?: 0) > 0 -> discountPercent ?: 0
        old != null -> ((old - price) * 100.0 / old).toInt()
        else -> 0
    }
    // Prices are written as the raw number followed by "so'm", with no grouping of digits.
    return DiscountCardUi(
        id = id,
        title = name,
        priceText = "$price so'm",
        oldPriceText = old?.let { "$it so'm" },
        discountText = if (pct > 0) "-$pct%" else "",
        imageUrl = imageUrl
    )
}

/**
 * Reads everything from the view model's state and rebuilds whenever it changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscountsScreen(
    vm: DiscountsViewModel,
    onBack: () -> Unit,
    onProduct: (Int) -> Unit
) {
    val state by vm.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Chegirmalar") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Orqaga")
                    }
                }
            )
        }
    ) { pad ->
        // A refresh keeps the cards on screen under the pull indicator.
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxSize().padding(pad)
        ) {
            // The view model's ApiError is mapped through the toUiError in HomeScreen.kt, so this
            // screen shows the same messages as the home screen.
            LoadStateContent(
                loading = state.isLoading,
                error = state.error?.toUiError(),
                onRetry = { vm.retry() },
                empty = state.isEmpty,
                emptyText = "Hozircha chegirmali mahsulotlar yo‘q",
                modifier = Modifier.fillMaxSize()
            ) {
                // The view model already sorts the items, biggest discount first.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Cards are keyed by product id, so a repeated id in state.items makes the
                    // grid throw. The card model is rebuilt from the DTO each time an item is
                    // composed.
                    items(state.items, key = { it.id }) { p ->
                        DiscountCard(card = p.toDiscountCardUi(), onClick = { onProduct(p.id) })
                    }
                }
            }
        }
    }
}

/**
 * Draws a white card with a fixed-height image area on top and the price, crossed-out old price
 * and name below.
 */
@Composable
private fun DiscountCard(
    card: DiscountCardUi,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Clipping only the top corners with the card's 22dp radius keeps the cropped image inside
        // the card's rounded top edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
        ) {
            AsyncImage(
                model = card.imageUrl.toFullImageUrl(),
                contentDescription = card.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // A blank discountText means toDiscountCardUi found a percentage of 0, so no badge is
            // drawn.
            if (card.discountText.isNotBlank()) {
                // Modifier order makes the pill: the first padding insets it 8dp from the image
                // corner, clip and background shape the red pill, and the last padding spaces the
                // text inside it.
                Text(
                    text = card.discountText,
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color(0xFFE53935))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }
        Column(Modifier.padding(12.dp)) {
            Text(
                text = card.priceText,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = Color(0xFF111111),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The old price is drawn crossed out by the badge.
            card.oldPriceText?.let {
                Spacer(Modifier.height(4.dp))
                PriceBadge(text = it)
            }
            Spacer(Modifier.height(4.dp))
            // The name is cut to two lines so cards in the same row stay close in height.
            Text(
                text = card.title,
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF111111),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
