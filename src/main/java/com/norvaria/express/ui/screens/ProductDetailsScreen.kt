/*
 * Shows one product in a full-height modal bottom sheet. It fetches the product by id from
 * ApiClient and renders one of four states: a loading spinner, an error view with retry, a
 * not-found message, or the product with its image, discount badge, prices, description and cart
 * action bar. reload() clears the remembered product, loading and error state before each request,
 * and it runs whenever productId changes and from the error view's retry. The heart reads
 * FavoritesState after each load and is toggled through FavoritesViewModel. Back, the close button
 * and sheet dismissal all end in onBack.
 */
package com.norvaria.express.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailsScreen(
    productId: Int,
    cart: CartState,
    onBack: () -> Unit
) {
    // Tied to this composition, so leaving the screen cancels the load and any favorite toggle
    // still running in it.
    val scope = rememberCoroutineScope()

    // These three values decide which branch the sheet shows; reload() sets them together so the
    // sheet never shows an old product under a new spinner or error.
    var item by remember { mutableStateOf<ProductDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<UiError?>(null) }

    // Favorites
    val favRepo = remember { FavoritesRepository(ApiClient.api) }
    // viewModel() gives back the instance already stored for this owner, so the factory built here
    // only matters the first time.
    val favVm: FavoritesViewModel = viewModel(factory = FavoritesViewModelFactory(favRepo))
    // Keyed on productId, so opening another product starts with an empty heart until the new load
    // reads FavoritesState.
    var isFav by remember(productId) { mutableStateOf(false) }
    // The request in flight; a newer reload cancels it, so a late answer can't replace the product.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    // Callable both from the productId effect and from the retry button; each call replaces any
    // earlier request.
    fun reload() {
        // A non-positive id skips the network entirely and lands in the not-found branch, because
        // loading is false and both item and error are null.
        if (productId <= 0) {
            loading = false
            error = null
            item = null
            isFav = false
            return
        }

        // item is cleared before the request, so a failed reload never leaves the previous product
        // on screen behind the error.
        loading = true
        error = null
        item = null

        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                // isFav is read only after the product arrives, so a failed fetch keeps the heart
                // at its current value.
                item = ApiClient.api.getProduct(productId)
                isFav = FavoritesState.isFavorite(productId)
            } catch (e: Throwable) {
                // The catch takes every Throwable, so a cancelled coroutine is sent back out
                // before it can be shown as an error. The finally block still runs, but leaves
                // loading to the request that replaced it.
                if (e is CancellationException) return@launch
                // A 404 is not treated as an error: with item and error both null the sheet falls
                // through to the not-found text instead of the retry view.
                if (e is HttpException && e.code() == 404) {
                    item = null
                    error = null
                } else {
                    // Any other failure, including network and parse errors, goes to
                    // FriendlyErrorView, whose retry calls reload() again.
                    error = e.toUiError("ProductDetailsScreen")
                }
            } finally {
                if (isActive) loading = false
            }
        }
    }

    // The effect itself finishes at once, because reload() launches into the screen scope; loadJob
    // is what carries the request.
    LaunchedEffect(productId) { reload() }

    // skipPartiallyExpanded makes show() go straight to the expanded height rather than stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Runs once when the screen enters composition, animating the sheet open.
    LaunchedEffect(Unit) { sheetState.show() }

    // Back hides the sheet with its animation first and only then calls onBack, so the sheet
    // slides away instead of vanishing.
    BackHandler(enabled = true) {
        scope.launch {
            sheetState.hide()
            onBack()
        }
    }

    // A swipe or scrim tap has already closed the sheet by the time onDismissRequest fires, so it
    // calls onBack directly.
    ModalBottomSheet(
        onDismissRequest = { onBack() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    ) {
        // The column gets 90% of the height the sheet allows. The weighted scroll area further
        // down takes whatever that leaves, which keeps the action bar at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.90f)
                .navigationBarsPadding()
        ) {

            Box(Modifier.fillMaxWidth()) {
                // Order matters: loading wins over a stale error, and an error wins over a missing
                // item, so retry is offered before the not-found text.
                when {
                    loading -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(320.dp),
                            contentAlignment = Alignment.Center
                        ) { CircularProgressIndicator() }
                    }
                    // error is a delegated var and cannot be smart-cast, hence the !! on the next
                    // line after the null check.
                    error != null -> {
                        FriendlyErrorView(
                            message = error!!.userMessageUz(),
                            onRetry = { reload() },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Reached after a 404 or for a non-positive id.
                    item == null -> {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        ) {
                            Text("Mahsulot topilmadi")
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                    else -> {
                        // Safe only because the branches above have already handled null.
                        val p = item!!
                        // Read on every recomposition; the action bar below picks its layout from
                        // this count.
                        val qty = cart.qty(p.id)

                        // ✅ remember bilan har recomposition’da hisoblanmasin
                        val fullImageUrl = remember(p.imageUrl) { p.imageUrl.toFullImageUrl() }
                        // A server percent wins. For example, discountPercent 15 gives "-15%".
                        // Otherwise the badge is derived from the old price: oldPrice 12000 and
                        // price 9000 gives 3000*100.0/12000 = 25.0, so "-25%". A gap that rounds
                        // down to 0, such as 100000 against 99900 (0.1%), gives null and no badge.
                        val discountText = remember(p.discountPercent, p.oldPrice, p.price) {
                            when {
                                (p.discountPercent ?: 0) > 0 -> "-${p.discountPercent}%"
                                (p.oldPrice ?: 0) > p.price -> {
                                    val old = p.oldPrice ?: 0
                                    val pct = ((old - p.price) * 100.0 / old).toInt()
                                    if (pct > 0) "-$pct%" else null
                                }
                                else -> null
                            }
                        }

                        // Both flags must agree; a product marked in stock with quantity 0 still
                        // shows the placeholder instead of cart buttons.
                        val available = p.inStock && p.quantity > 0

                        // At 600dp or wider the image is fitted whole, with padding, in a wider
                        // 16:10 frame. Narrower screens crop it to fill a 5:4 frame. On a 360dp
                        // phone the frame is 328dp wide after 16dp side padding, and 328 / 1.25 =
                        // 262.4dp tall.
                        val screenWidthDp = LocalConfiguration.current.screenWidthDp
                        val isTablet = screenWidthDp >= 600
                        val imageContentScale = if (isTablet) ContentScale.Fit else ContentScale.Crop
                        val imageInnerPadding = if (isTablet) 14.dp else 0.dp
                        val imageRatio = if (isTablet) 16f / 10f else 5f / 4f

                        Column(modifier = Modifier.fillMaxWidth()) {

                            // CONTENT (scroll)
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .verticalScroll(rememberScrollState())
                                    .padding(horizontal = 16.dp)
                            ) {
                                Spacer(Modifier.height(2.dp))

                                // On tablets widthIn comes before fillMaxWidth, so the frame fills
                                // the width only up to 720dp and is centred beyond that.
                                Box(
                                    modifier = Modifier
                                        .then(
                                            if (isTablet) Modifier.widthIn(max = 720.dp)
                                                .align(Alignment.CenterHorizontally)
                                            else Modifier
                                        )
                                        .fillMaxWidth()
                                        .aspectRatio(imageRatio)
                                        .clip(RoundedCornerShape(22.dp))
                                        .background(MaterialTheme.colorScheme.surfaceVariant)
                                ) {

                                    AsyncImage(
                                        model = fullImageUrl,
                                        contentDescription = p.name,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .padding(imageInnerPadding),
                                        contentScale = imageContentScale
                                    )

                                    // discountText is null whenever no badge should appear, per
                                    // the calculation above.
                                    if (!discountText.isNullOrBlank()) {
                                        // The end padding keeps the rotated badge clear of the
                                        // close button in the same corner. Its zIndex of 1 places
                                        // it above the image but under both buttons, which use 2.
                                        Box(
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .padding(top= 45.dp, end = 75.dp)
                                                .zIndex(1f)
                                                .rotate(-20f)
                                                .clip(RoundedCornerShape(18.dp))
                                                .background(Color(0xFFE53935))
                                                .padding(horizontal = 12.dp, vertical = 6.dp)
                                        ) {
                                            Text(
                                                text = discountText,
                                                color = Color.White,
                                                style = MaterialTheme.typography.labelLarge.copy(
                                                    fontWeight = FontWeight.SemiBold
                                                )
                                            )
                                        }
                                    }

                                    // Hides the sheet before onBack, the same order as the back
                                    // handler.
                                    Surface(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(10.dp)
                                            .zIndex(2f),
                                        shape = CircleShape,
                                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                                        tonalElevation = 3.dp,
                                        shadowElevation = 6.dp
                                    ) {
                                        IconButton(
                                            onClick = {
                                                scope.launch {
                                                    sheetState.hide()
                                                    onBack()
                                                }
                                            }
                                        ) { Icon(Icons.Filled.Close, contentDescription = "Yopish") }
                                    }

                                    // ✅ Favorite button (left)
                                    Row(
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .padding(10.dp)
                                            .zIndex(2f),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Surface(
                                            shape = CircleShape,
                                            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.75f),
                                            tonalElevation = 1.dp,
                                        ) {
                                            // A successful toggle takes the favorite flag from the
                                            // result. On a 401 the toggle happens locally and the
                                            // heart is re-read from FavoritesState, with
                                            // runCatching dropping any failure of that path. Any
                                            // other failure leaves the heart as it was.
                                            IconButton(
                                                onClick = {
                                                    scope.launch {
                                                        val r = favVm.toggle(productId)
                                                        if (r.isSuccess) {
                                                            isFav = r.getOrDefault(isFav)
                                                        } else {
                                                            val e = r.exceptionOrNull()
                                                            if (e is HttpException && e.code() == 401) {
                                                                runCatching {
                                                                    favVm.toggleLocal(productId)
                                                                    isFav = FavoritesState.isFavorite(productId)
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            ) {
                                                // 44dp with 12dp padding on every side leaves a 20dp
                                                // heart inside the button.
                                                Icon(
                                                    modifier = Modifier
                                                        .size(44.dp)
                                                        .padding(12.dp),
                                                    imageVector = if (isFav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                                                    contentDescription = if (isFav) "Yoqtirganlardan olish" else "Yoqtirganlarga qo‘shish",
                                                    tint = if (isFav) Color(0xFFE53935) else MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                            }
                                        }
                                    }
                                }

                                Spacer(Modifier.height(14.dp))

                                // Long names are cut to two lines so the price row keeps its place
                                // under the image.
                                Text(
                                    text = p.name,
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )

                                Spacer(Modifier.height(8.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "${p.price} so'm",
                                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold)
                                    )
                                    // The struck-through old price appears only when it is above
                                    // the current price, the same test the badge uses. A
                                    // discountPercent without a higher oldPrice shows a badge but
                                    // no old price.
                                    if (p.oldPrice != null && p.oldPrice > p.price) {
                                        Spacer(Modifier.width(10.dp))
                                        Text(
                                            text = "${p.oldPrice} so'm",
                                            style = MaterialTheme.typography.bodyLarge.merge(
                                                TextStyle(textDecoration = TextDecoration.LineThrough)
                                            ),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }

                                // Blank or null descriptions drop the text and its spacer
                                // together, so no empty gap is left.
                                if (!p.description.isNullOrBlank()) {
                                    Spacer(Modifier.height(10.dp))
                                    Text(
                                        text = p.description,
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }

                                Spacer(Modifier.height(18.dp))
                            }

                            // Sits outside the scroll area, so the divider and the action bar
                            // below it stay fixed while the product content scrolls.
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                            // ✅ ACTION BAR (pastda)
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            ) {
                                // Availability is checked first, so an unavailable product never
                                // shows cart buttons, even if the cart already holds some of it.
                                when {
                                    !available -> {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(54.dp)
                                                .clip(RoundedCornerShape(18.dp))
                                                .background(
                                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                                                ),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = "Tez orada!",
                                                style = MaterialTheme.typography.bodyLarge.copy(
                                                    fontWeight = FontWeight.SemiBold
                                                ),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    }

                                    // A product not yet in the cart gets a single add button. Once
                                    // the cart reports a count above 0, the stepper replaces it.
                                    qty <= 0 -> {
                                        Button(
                                            onClick = { cart.add(p) },
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(54.dp),
                                            shape = RoundedCornerShape(18.dp)
                                        ) { Text("Savatchaga qo'shish") }
                                    }

                                    else -> {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(54.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                                        ) {
                                            // The new count comes from qty as read at this
                                            // composition. Pressing minus at 1 sends 0, and if the
                                            // cart then reports 0, the add button comes back.
                                            OutlinedButton(
                                                onClick = { cart.setQty(p.id, qty - 1) },
                                                modifier = Modifier.weight(1f),
                                                shape = RoundedCornerShape(18.dp),
                                                contentPadding = PaddingValues(0.dp)
                                            ) { Text("–") }

                                            // Sits between the two weighted buttons with its own
                                            // width, so the buttons split the remaining row space
                                            // evenly.
                                            Text(
                                                text = qty.toString(),
                                                style = MaterialTheme.typography.titleLarge
                                            )

                                            // Adds one to the qty read at this composition and
                                            // passes the result to the cart as an absolute count.
                                            OutlinedButton(
                                                onClick = { cart.setQty(p.id, qty + 1) },
                                                modifier = Modifier.weight(1f),
                                                shape = RoundedCornerShape(18.dp),
                                                contentPadding = PaddingValues(0.dp)
                                            ) { Text("+") }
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
}
