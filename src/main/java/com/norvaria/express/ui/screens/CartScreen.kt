/*
 * Shows the shopping cart as a screen: a top bar, a list of product rows with quantity controls,
 * and a bottom bar with the total and a checkout button. CartScreen reads items, quantities and
 * totals from the passed CartState and writes quantity changes back to it. It keeps local state
 * for a running verification, its status message and two dialogs. When the screen opens, and again
 * before each checkout, it re-fetches every cart product in parallel and trims the cart to what is
 * in stock. Checkout then needs login, a verification that leaves items, and an availability
 * check, in that order, while small helpers build image URLs and turn loosely typed prices into
 * whole numbers.
 */
package com.norvaria.express.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.domain.CartItem
import com.norvaria.express.domain.CartState
import java.math.BigDecimal
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Turns a product image path into a URL for the image loader, and null or blank input gives an
 * empty string. The base URL's trailing slash is dropped first, so with a base ending in B/ both
 * /media/a.jpg and media/a.jpg become B/media/a.jpg without a doubled slash.
 */
private fun buildImageUrl(imageUrl: String?): String {
    if (imageUrl.isNullOrBlank()) return ""

    val root = com.norvaria.express.AppConfig.BASE_URL.removeSuffix("/")

    // agar to'liq absolute URL bo'lsa, o'zini qaytar
    if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
        return imageUrl
    }

    // "/media/..." bo'lsa
    if (imageUrl.startsWith("/")) {
        return root + imageUrl
    }

    // "media/..." yoki "pics/..." kabi holatlar
    return "$root/$imageUrl"
}
/**
 * The caller owns the cart and navigation. This screen changes quantities only through
 * cart.setQty, and it calls onCheckout only after every check passes. onOpenProduct receives the
 * product id of the tapped row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartScreen(
    cart: CartState,
    onBack: () -> Unit,
    onCheckout: () -> Unit,
    onSearch: () -> Unit,
    onOpenProduct: (Int) -> Unit,
    isLoggedIn: Boolean,
    onOpenLogin: () -> Unit
) {
    // Scope tied to this composition, used to run the checkout checks from a click; leaving the
    // screen cancels a check that is still running.
    val scope = rememberCoroutineScope()

    // True while verifyCart runs: it disables the checkout button, shows the progress bar and
    // makes the checkout click do nothing.
    var verifying by remember { mutableStateOf(false) }
    // Status line above the list, cleared at the start of each verification and set only when
    // every fetch fails or some lines were removed or reduced.
    var verifyMsg by remember { mutableStateOf<String?>(null) }

    // Non-null only after the availability check refused an order; OK or dismissal sets it back to
    // null, which hides the dialog.
    var blockDialog by remember { mutableStateOf<Pair<String, String>?>(null) } // title, message
    // Set when a logged-out user taps checkout.
    var showLoginDialog by remember { mutableStateOf(false) }

    // ✅ Nishon: tashqi butun ekran ustida (blokirovka) dialog overlay
    blockDialog?.let { (title, msg) ->
        AlertDialog(
            onDismissRequest = { blockDialog = null },
            confirmButton = { TextButton(onClick = { blockDialog = null }) { Text("OK") } },
            title = { Text(title) },
            text = { Text(msg) }
        )
    }

    // onDismissRequest is empty, so tapping outside does nothing and the dialog closes only
    // through its two buttons; the confirm button hides it before calling onOpenLogin.
    if (showLoginDialog) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLoginDialog = false
                        onOpenLogin()
                    }
                ) { Text("Kirish") }
            },
            dismissButton = {
                TextButton(onClick = { showLoginDialog = false }) { Text("Bekor qilish") }
            },
            title = { Text("Kirish talab qilinadi") },
            text = { Text("Buyurtma berish uchun tizimga kiring.") }
        )
    }

    // Re-checks every cart line against the server and returns whether checkout may go on. An
    // empty cart returns true at once, without touching the verifying flag or the message. It
    // snapshots cart.all() first, and the index lookups below refer to that snapshot.
    suspend fun verifyCart(): Boolean {
        val current = cart.all()
        if (current.isEmpty()) return true

        verifying = true
        verifyMsg = null

        var removed = 0
        var reduced = 0
        try {
            // ✅ TEZ: hamma itemni parallel yuklaymiz
            val results: List<Result<ProductDto>> = coroutineScope {
                current.map { ci ->
                    async {
                        runCatching { ApiClient.api.getProduct(ci.product.id) }
                    }
                }.awaitAll()
            }

            // ✅ AGAR HAMMASI FAIL BO'LSA -> cartni o'chirmaymiz
            if (results.isNotEmpty() && results.all { it.isFailure }) {
                verifyMsg = "Internet yo‘q. Qayta urinib ko‘ring."
                // Returning false stops checkout, and the finally block still clears verifying.
                return false
            }

            for ((idx, r) in results.withIndex()) {
                // results[idx] belongs to current[idx] because map and awaitAll keep the
                // snapshot's order.
                val ci = current[idx]
                val id = ci.product.id

                val fresh = r.getOrNull()
                // ✅ MUHIM: fetch fail bo'lsa cartdan o'chirmaymiz.
                // Bitta timeout butun savatni o'chirib yubormasligi kerak.
                if (fresh != null) {
                    // A product counts as gone when the server reports it out of stock or with a
                    // quantity of zero or less; for example, inStock true with quantity 0 still
                    // sets the line to 0.
                    val isActive = fresh.inStock && (fresh.quantity > 0)
                    if (!isActive) {
                        cart.setQty(id, 0)
                        removed++
                    } else {
                        // miqdor kamaysa, cartdagi qtyni ham moslab qo'yamiz
                        val q = cart.qty(id)
                        // The quantity is read from cart.qty now rather than from the snapshot
                        // line. With 5 in the cart and 3 in stock, the line is set to 3 and
                        // reduced goes up by one.
                        if (q > fresh.quantity) {
                            cart.setQty(id, fresh.quantity)
                            reduced++
                        }
                    }
                }
            }

            // ✅ SAVATCHADA HABAR KO'RSATISH
            if (removed > 0 || reduced > 0) {
                // With 2 removed and 1 reduced, both parts appear in the message. trim drops the
                // trailing space left when only the removal part is written.
                verifyMsg = buildString {
                    if (removed > 0) append("🗑️ Olib tashlandi: $removed. ")
                    if (reduced > 0) append("➖ Miqdor kamaytirildi: $reduced.")
                }.trim()
            }

            // savatchada mahsulot qolgan bo'lsa true, hammasi o'chib ketgan bo'lsa false
            return cart.all().isNotEmpty()
        } finally {
            // Runs on every exit, including the early false return, a thrown exception and
            // cancellation, so the checkout button is enabled again after each run.
            verifying = false
        }
    }

    // Asks the server whether orders are accepted right now. A failed request or a null response
    // counts as allowed, so checkout goes ahead. Only canOrder false blocks it, opening the dialog
    // with a title picked from the reason and the server message or a fallback text.
    suspend fun checkAvailabilityOrShowDialog(): Boolean {
        val availability = runCatching { ApiClient.api.getAvailability() }.getOrNull() ?: return true
        if (availability.canOrder) return true

        val title = when (availability.reason) {
            "technical", "closed" -> "Info!"
            else -> "Xabar"
        }
        blockDialog = title to (availability.message ?: "Keyinroq urinib ko‘ring.")
        return false
    }

    // Keyed on Unit, so it runs once when the screen enters composition and trims stale lines as
    // soon as the cart opens; its result is ignored here.
    LaunchedEffect(Unit) { verifyCart() }

    // Read again on each recomposition; the rows, the bottom bar and the empty state all use this
    // one list.
    val items = cart.all()
    val total = cart.total()

    // Recomputed only when items differs from the previous list. Example: one line at price 9000,
    // old price 12000 and quantity 2 gives 24000, which is shown struck through if it exceeds
    // total.
    val oldTotal = remember(items) { calcOldTotal(items) }

    // Rebuilt when verifying or isLoggedIn changes, so the lambda reads current values of both.
    // The order matters: a logged-out user gets the login dialog with no network call, verifyCart
    // runs before the availability check, and onCheckout is called only when both return true.
    val onCheckoutClick: () -> Unit = remember(verifying, isLoggedIn) {
        {
            if (!verifying) {
                if (!isLoggedIn) {
                    showLoginDialog = true
                } else {
                    scope.launch {
                        // avval savatni tekshiramiz, so'ng buyurtma berish mumkinligini
                        if (!verifyCart()) return@launch
                        if (checkAvailabilityOrShowDialog()) onCheckout()
                    }
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { BackPill(onBack = onBack) },
                actions = {
                    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                        IconButton(onClick = onSearch) {
                            Icon(Icons.Default.Search, contentDescription = "Qidiruv")
                        }
                        // This button only carries the item-count badge, and the badge is left out
                        // when the count is zero.
                        IconButton(onClick = { /* savat ekranining o'zi */ }) {
                            BadgedBox(
                                badge = {
                                    val n = cart.count()
                                    if (n > 0) { Badge { Text(n.toString()) } }
                                }
                            ) { Icon(Icons.Outlined.ShoppingCart, contentDescription = "Savat") }
                        }
                    }
                }
            )
        },

        bottomBar = {
            if (items.isNotEmpty()) {
                // Shown only while the cart has items. oldTotal is passed only when it is above
                // total, and the button is disabled during verification.
                CartBottomBar(
                    total = total,
                    oldTotal = oldTotal?.takeIf { it > total },
                    onCheckout = onCheckoutClick,
                    enabled = !verifying
                )
            }
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .padding(horizontal = 12.dp)
                .padding(top = 4.dp)
        ) {
            // ✅ status xabari
            verifyMsg?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (verifying) {
                Spacer(Modifier.height(10.dp))
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            if (items.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Savatcha bo'sh")
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 10.dp)
                ) {
                    // Rows are keyed by product id, so each row's state stays with its product
                    // when other lines disappear. Minus and plus read cart.qty at click time
                    // rather than the qty passed in, so quick repeated taps build on the latest
                    // value; no lower or upper bound is applied here.
                    items(items, key = { it.product.id }) { item ->
                        CartRow(
                            item = item,
                            qty = cart.qty(item.product.id),
                            onMinus = { cart.setQty(item.product.id, cart.qty(item.product.id) - 1) },
                            onPlus = { cart.setQty(item.product.id, cart.qty(item.product.id) + 1) },
                            onOpen = { onOpenProduct(item.product.id) }
                        )
                    }
                }
            }
        }
    }
}

// The top bar's back button: an arrow in a pill-shaped chip.
@Composable
private fun BackPill(onBack: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent, which gives fully round ends. clip comes before
    // background and clickable, so both the fill and the touch ripple follow the rounded shape.
    Box(
        modifier = Modifier
            .padding(start = 8.dp)
            .size(width = 52.dp, height = 36.dp)
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onBack),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Orqaga",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Draws one cart line: the image and the text both open the product, and the quantity pill sits on
 * the right. qty comes from the caller rather than from item, so the shown count follows the
 * cart's current value.
 */
@Composable
private fun CartRow(item: CartItem, qty: Int, onMinus: () -> Unit, onPlus: () -> Unit, onOpen: () -> Unit) {
    val p = item.product

    // Prices may arrive as numbers or strings, and both become whole units here. The old price
    // appears only when it is positive and above the current price, for example old 12000 over
    // price 9000.
    val price = p.price.toIntPrice()
    val old = p.oldPrice.toIntPriceOrNull()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onOpen),
            contentAlignment = Alignment.Center
        ) {
            // Crop fills the 54dp square, and the parent's clip trims the image to the rounded
            // corners.
            AsyncImage(
                model = buildImageUrl(p.imageUrl),
                contentDescription = p.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        Spacer(Modifier.width(12.dp))

        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onOpen)
        ) {
            Text(
                text = p.name,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
            )

            Spacer(Modifier.height(6.dp))

            Column {
                Text(
                    text = "$price So'm",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                )
                if (old != null && old > price) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "$old So'm",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall.copy(
                            textDecoration = TextDecoration.LineThrough
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        Spacer(Modifier.width(10.dp))
        QtyPill(qty = qty, onMinus = onMinus, onPlus = onPlus)
    }
}

/**
 * Holds no state of its own: it shows qty and passes on the two taps, and the number changes only
 * when the caller passes a new qty.
 */
@Composable
private fun QtyPill(qty: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(
        modifier = Modifier
            .height(38.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onMinus, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Remove, contentDescription = "Kamaytirish", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(
            qty.toString(),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
        )
        IconButton(onClick = onPlus, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Add, contentDescription = "Ko‘paytirish", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Totals are printed with toPlainString, so a BigDecimal such as 1.2E+4 shows as 12000 rather than
 * in exponent form. The old total is compared again with compareTo, which ignores scale, so 100
 * and 100.00 count as equal and the strike-through stays hidden.
 */
@Composable
private fun CartBottomBar(
    total: BigDecimal,
    oldTotal: BigDecimal?,
    onCheckout: () -> Unit,
    enabled: Boolean
) {
    Surface(color = MaterialTheme.colorScheme.background, tonalElevation = 0.dp, shadowElevation = 0.dp) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Column {
                        Text(
                            "${total.toPlainString()} So'm",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                        )
                        if (oldTotal != null && oldTotal.compareTo(total) > 0) {
                            Text(
                                "${oldTotal.toPlainString()} So'm",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    textDecoration = TextDecoration.LineThrough
                                )
                            )
                        }
                    }
                }

                Spacer(Modifier.width(10.dp))

                // The green fill comes from the modifier, so it stays the same when disabled; only
                // the text color fades to half alpha.
                TextButton(
                    onClick = onCheckout,
                    enabled = enabled,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFBFE8CF)),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFF1F2937),
                        disabledContentColor = Color(0xFF1F2937).copy(alpha = 0.5f)
                    ),
                    contentPadding = PaddingValues(horizontal = 28.dp, vertical = 8.dp)
                ) {
                    Text("Buyurtma berish", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Converts a price of any shape to whole units, and unknown types or null give 0. Fractions are
 * truncated, so 9.99 becomes 9. For strings, every character but digits and the decimal point is
 * dropped, so "12 500" becomes 12500 and "12500.50" becomes 12500, and digit-free text gives 0.
 */
private fun Any?.toIntPrice(): Int = when (this) {
    is Int -> this
    is Long -> this.toInt()
    is Double -> this.toInt()
    is Float -> this.toInt()
    is String -> this.filter { it.isDigit() || it == '.' }.toBigDecimalOrNull()?.toInt() ?: 0
    is BigDecimal -> this.toInt()
    else -> 0
}

/**
 * Zero and negative results become null, so a missing, empty or zero old price means no discount.
 * For example, "0" gives null and "15000" gives 15000.
 */
private fun Any?.toIntPriceOrNull(): Int? = toIntPrice().takeIf { it > 0 }

// eski narxlar bo'yicha jami; hech bir mahsulotda eski narx bo'lmasa null
private fun calcOldTotal(items: List<CartItem>): BigDecimal? {
    var sum = BigDecimal.ZERO
    var hasOld = false
    // Each line adds its old price when that is above its current price, otherwise its current
    // price, times ci.qty. Example: lines (price 9000, old 12000, qty 2) and (price 5000, no old
    // price, qty 1) give 24000 + 5000 = 29000.
    for (ci in items) {
        val p = ci.product.price.toIntPrice()
        val old = ci.product.oldPrice.toIntPriceOrNull()
        val used = if (old != null && old > p) {
            hasOld = true
            old
        } else p
        sum = sum.add(used.toBigDecimal().multiply(ci.qty.toBigDecimal()))
    }
    // hasOld is set only when some line's old price is above its current price, so old prices that
    // are equal or lower also give null, and the bottom bar then shows no strike-through.
    return if (hasOld) sum else null
}
