/*
 * Shows the saved favourite products as a grid where a swipe removes an item and each card has
 * cart controls. The screen reads the favourite id set from the shared FavoritesState flow. It
 * fetches every product in parallel whenever that set or a retry counter changes. It then shows
 * one of four views: an empty message, a spinner, an error with retry, or the grid. A swipe adds
 * the id to removingIds, which hides the card at once; after a delay the view model un-favourites
 * the id and the card is dropped from the local list.
 */
package com.norvaria.express.ui.screens

import android.util.Log
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.norvaria.express.data.dto.ProductDto
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.repository.FavoritesRepository
import com.norvaria.express.data.store.FavoritesState
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.util.FriendlyErrorView
import com.norvaria.express.ui.util.UiError
import com.norvaria.express.ui.util.toFullImageUrl
import com.norvaria.express.ui.util.toUiError
import com.norvaria.express.ui.util.userMessageUz
import com.norvaria.express.ui.vm.FavoritesViewModel
import com.norvaria.express.ui.vm.FavoritesViewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FavoritesScreen(
    cart: CartState,
    onBack: () -> Unit,
    onOpenProduct: (Int) -> Unit
) {
    // viewModel() keeps one instance per owner across recompositions, so the factory is only asked
    // to build one when no instance exists yet.
    val favVm: FavoritesViewModel = viewModel(
        factory = FavoritesViewModelFactory(FavoritesRepository(ApiClient.api))
    )

    // Every change to the shared set recomposes the screen and restarts the loading effect keyed
    // on it.
    val ids by FavoritesState.idsFlow.collectAsState()

    // loading, error and uiProducts are written by the loading effect; only the swipe handler also
    // trims uiProducts.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<UiError?>(null) }
    var uiProducts by remember { mutableStateOf<List<ProductDto>>(emptyList()) }

    val scope = rememberCoroutineScope()
    // A snapshot list, so adding or removing an id recomposes the row and re-runs its
    // graphicsLayer block. An id stays here from the swipe until the delayed removal finishes.
    val removingIds = remember { mutableStateListOf<Int>() }
    var reloadTrigger by remember { mutableIntStateOf(0) }

    // Bumping the trigger re-runs the loading effect below
    fun retry() {
        reloadTrigger++
    }

    // Runs once per entry into composition. A failed refresh is only logged, so the screen still
    // renders whatever ids FavoritesState already holds.
    LaunchedEffect(Unit) {
        try { favVm.refresh() } catch (t: Throwable) {
            Log.e("FavoritesScreen", "refresh() failed: ${t.message}", t)
        }
    }

    // Compose cancels a running effect and starts a new one whenever ids or reloadTrigger changes,
    // so only the latest fetch writes results. For example, retry() moves the trigger from 0 to 1
    // and fetches the same ids again.
    LaunchedEffect(ids, reloadTrigger) {
        // An empty set resets all three states without a network call, so a list or error from an
        // earlier set cannot linger.
        if (ids.isEmpty()) {
            uiProducts = emptyList()
            error = null
            loading = false
            return@LaunchedEffect
        }
        // Clearing error before the fetch lets the branch below show the spinner instead of the
        // old error.
        loading = true; error = null
        try {
            // coroutineScope gives the helper a child scope whose failure is rethrown here. One
            // failed product therefore lands in the catch, and the whole list is replaced by an
            // error.
            uiProducts = coroutineScope { loadFavoriteProducts(ids) }
        } catch (t: Throwable) {
            error = t.toUiError("FavoritesScreen")
            uiProducts = emptyList()
        } finally {
            loading = false
        }
    }

    // Grid placement moves take 420 ms, while the swipe handler waits 520 ms before dropping an
    // item.
    val placementSpec: FiniteAnimationSpec<IntOffset> = tween(durationMillis = 420, easing = FastOutSlowInEasing)
    val animMs = 520L

    Scaffold(
        topBar = { TopAppBar(title = { Text("Saralangan") }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, null) } }) }
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize().padding(horizontal = 12.dp)) {
            // Branch order matters. An empty id set wins over loading and error, and loading wins
            // over error, so the error view shows only once a fetch has finished.
            when {
                ids.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("❤️", style = MaterialTheme.typography.headlineMedium)
                            Spacer(Modifier.height(8.dp))
                            Text("Sizda saqlangan mahsulotlar\nhozircha yo‘q", style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                        }
                    }
                }
                loading -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                error != null -> {
                    // The retry reference is remembered once; calling it bumps reloadTrigger,
                    // which restarts the loading effect.
                    FriendlyErrorView(message = error!!.userMessageUz(), onRetry = remember { ::retry }, modifier = Modifier.align(Alignment.Center))
                }
                else -> {
                    // Adaptive fits as many columns of at least 150 dp as the width allows. With
                    // 336 dp of width and 12 dp spacing, (336 + 12) / (150 + 12) gives 2 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(150.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 8.dp, bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keying by product id lets the grid keep each item's state and animate
                        // placement when a neighbour is removed. Ids must be unique within
                        // uiProducts.
                        items(uiProducts, key = { it.id }) { p ->
                            key(p.id) {
                                SwipeFavoriteRow(
                                    isRemoving = removingIds.contains(p.id),
                                    onSwipe = {
                                        if (!removingIds.contains(p.id)) {
                                            // The id is added before the coroutine starts, so a
                                            // second swipe callback for the same product fails the
                                            // check above and is ignored.
                                            removingIds.add(p.id)
                                            // The steps run in a set order: wait, un-favourite the
                                            // id through the view model (FavoritesState and the
                                            // server), drop the card locally, and only then clear
                                            // the removing flag. Until that last step the card
                                            // stays hidden.
                                            scope.launch {
                                                // let the slide-out animation finish before dropping the item
                                                delay(animMs)
                                                favVm.toggle(p.id)
                                                // The filter reads uiProducts as it is at this
                                                // moment, not a copy captured at swipe time, so
                                                // removals that finished in the meantime are kept.
                                                uiProducts = uiProducts.filterNot { it.id == p.id }
                                                removingIds.remove(p.id)
                                            }
                                        }
                                    }
                                ) {
                                    // A sale shows only when salePrice is above zero and the
                                    // card's position in uiProducts is a multiple of four, such as
                                    // 0, 4 or 8. A product at position 5 with salePrice 900.0
                                    // shows only its regular price.
                                    val hasSale = (p.salePrice ?: 0.0) > 0.0 &&
                                            uiProducts.indexOfFirst { it.id == p.id } % 4 == 0

                                    Box(
                                        Modifier
                                            .animateItemPlacement(placementSpec)
                                            .graphicsLayer {
                                                // While the id is being removed, the card is fully
                                                // transparent and shifted right by its own width. It
                                                // stays hidden this way until the delayed removal
                                                // drops it from the list.
                                                if (removingIds.contains(p.id)) {
                                                    alpha = 0f
                                                    translationX = size.width
                                                }
                                            }
                                    ) {
                                        // When no sale is shown, the product copy carries
                                        // salePrice 0.0, so the card sees no sale price in that
                                        // case.
                                        FavProductMiniCard(
                                            product = p.copy(salePrice = if (hasSale) (p.salePrice ?: 0.0) else 0.0),
                                            salePrice = p.salePrice ?: 0.0,
                                            showSale = hasSale,
                                            cart = cart,
                                            onOpen = { onOpenProduct(p.id) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches every id in parallel as children of the calling scope, so one failure cancels the rest
 * and fails the whole load. The result follows the order of ids.
 */
private suspend fun CoroutineScope.loadFavoriteProducts(ids: Set<Int>): List<ProductDto> =
    ids.map { id -> async { ApiClient.api.getProduct(id) } }.awaitAll()

/**
 * A swipe in either direction that settles past the threshold calls onSwipe; the row stays
 * dismissed, since the caller drops it from the list. Swiping is off while the row is removed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwipeFavoriteRow(
    isRemoving: Boolean,
    onSwipe: () -> Unit,
    content: @Composable () -> Unit
) {
    // The state starts Settled. Its currentValue changes only when a swipe passes the threshold
    // and settles in one direction.
    val state = rememberSwipeToDismissBoxState()

    // Keyed on currentValue, so onSwipe fires once per change to a dismissed value and not on
    // every recomposition. Nothing here resets the state back to Settled.
    LaunchedEffect(state.currentValue) {
        if (state.currentValue != SwipeToDismissBoxValue.Settled) onSwipe()
    }

    // Gestures are off while the row is being removed, so the card cannot be dragged again during
    // the delay. The delete icon sits on the side the swipe uncovers: at the end for an
    // end-to-start swipe, at the start otherwise.
    SwipeToDismissBox(
        state = state,
        gesturesEnabled = !isRemoving,
        backgroundContent = {
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = 16.dp),
                contentAlignment = if (state.dismissDirection == SwipeToDismissBoxValue.EndToStart) Alignment.CenterEnd else Alignment.CenterStart
            ) {
                Icon(Icons.Filled.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.onErrorContainer)
            }
        }
    ) {
        content()
    }
}

/**
 * A compact card: image, name and price in a row, with the cart control below. Tapping the card
 * opens the product; the cart buttons have their own handlers.
 */
@Composable
private fun FavProductMiniCard(
    product: ProductDto,
    salePrice: Double,
    showSale: Boolean,
    cart: CartState,
    onOpen: () -> Unit
) {
    // The quantity read here decides which of the three cart controls is shown below.
    val qty = cart.qty(product.id)
    // Remembered by imageUrl, so the full URL is rebuilt only when the product's image path
    // changes.
    val fullImageUrl = remember(product.imageUrl) { product.imageUrl.toFullImageUrl() }
    // A product counts as in stock only when the flag is set and quantity is above zero. Quantity
    // 0 with the flag true still shows the coming-soon text.
    val inStock = product.inStock && product.quantity > 0

    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = fullImageUrl,
                    contentDescription = product.name,
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = product.name,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // With a sale the sale price leads and the regular price is crossed out.
                    if (showSale) {
                        // toInt() drops the fraction, so a sale price of 12999.9 prints as 12999.
                        Text(
                            text = "${salePrice.toInt()} So'm",
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                            color = Color(0xFFE53935)
                        )
                        Text(
                            text = "${product.price} So'm",
                            style = MaterialTheme.typography.bodySmall.copy(textDecoration = TextDecoration.LineThrough),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        Text(
                            text = "${product.price} So'm",
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // Same order as ProductGridCard: out of stock first, then add, then the stepper.
            when {
                !inStock -> Text(
                    "Tez orada!",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // With a quantity of zero or less, the add button puts the product in through
                // cart.add instead of showing the stepper.
                qty <= 0 -> IconButton(onClick = { cart.add(product) }) {
                    Icon(Icons.Default.Add, contentDescription = "Savatchaga qo'shish")
                }
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // At quantity 1 this asks CartState for 0; what happens to the cart line at
                    // zero is decided inside setQty.
                    IconButton(onClick = { cart.setQty(product.id, qty - 1) }) {
                        Icon(Icons.Default.Remove, contentDescription = "Kamaytirish")
                    }
                    Text(qty.toString(), style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = { cart.setQty(product.id, qty + 1) }) {
                        Icon(Icons.Default.Add, contentDescription = "Ko‘paytirish")
                    }
                }
            }
        }
    }
}
