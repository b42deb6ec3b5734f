/*
 * Loads one order by id and shows its number, status, date, items, total, payment method, address
 * and the optional comment and courier details, with a bottom button that puts the order's items
 * back into the cart. All state lives in remembered locals: load() fetches the order and sets
 * loading and error, while reorder() fetches every product at once and writes into CartState
 * before calling onCart. LaunchedEffect(id) runs load on first composition and again whenever id
 * changes, and the error view's retry calls load directly. The reorder button appears only when an
 * order is loaded and no load is running.
 */
package com.norvaria.express.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvaria.express.data.dto.OrderDetailsDto
import com.norvaria.express.data.dto.OrderItemData
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.domain.CartState
import com.norvaria.express.domain.OrderStatus
import com.norvaria.express.domain.titleUz
import com.norvaria.express.ui.util.FriendlyErrorView
import com.norvaria.express.ui.util.toUiError
import com.norvaria.express.ui.util.userMessageUz
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailsScreen(
    id: Int,
    cart: CartState,
    onBack: () -> Unit,
    onCart: () -> Unit,
    onProduct: (productId: Int) -> Unit
) {
    // This scope belongs to the composition, so leaving the screen cancels a running load or
    // reorder.
    val scope = rememberCoroutineScope()
    var order by remember { mutableStateOf<OrderDetailsDto?>(null) }
    // Starts as true so the first frame shows the spinner before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    var addError by remember { mutableStateOf<String?>(null) }

    // Each call starts a new coroutine; error is cleared first so the spinner, not the old error,
    // shows while fetching.
    fun load() {
        scope.launch {
            loading = true
            error = null
            try {
                order = ApiClient.api.getOrder(id)
            } catch (t: Throwable) {
                error = t.toUiError("OrderDetailsScreen").userMessageUz()
                // Clearing the order on failure sends the screen to the error view instead of
                // showing stale details.
                order = null
            } finally {
                // Runs on success, failure and cancellation, so the spinner never stays up after
                // the request ends.
                loading = false
            }
        }
    }

    // Puts the order's items back into the cart on top of what is there, then opens the cart.
    // Each product is fetched again so the cart holds today's price and stock; the cart's own check
    // then drops a sold-out line or clamps its quantity. A product that fails to load is skipped,
    // and only when every one fails does the screen stay with the error.
    fun reorder(o: OrderDetailsDto) {
        scope.launch {
            adding = true
            addError = null
            // coroutineScope waits for every async child; runCatching inside each one turns a
            // failed fetch into a failed Result, so one failure does not cancel the other fetches.
            val results = coroutineScope {
                o.items.map { item ->
                    async { runCatching { ApiClient.api.getProduct(item.productId) } }
                }.awaitAll()
            }
            // The flag is cleared before the results are checked, so the button is enabled again
            // on the error path too.
            adding = false
            // An order with no items skips this check and goes straight to the cart with nothing
            // added. Example: with 3 items of which 2 fail, no message appears and only the loaded
            // product is added.
            if (results.isNotEmpty() && results.all { it.isFailure }) {
                // Only the first failure's message is shown.
                addError = results.first().exceptionOrNull()!!.toUiError("OrderDetailsScreen").userMessageUz()
                return@launch
            }
            // awaitAll returns results in the order of o.items, so idx pairs each product with the
            // quantity it had in the order.
            for ((idx, r) in results.withIndex()) {
                val p = r.getOrNull() ?: continue
                // The order's quantity is added to what the cart already holds: 2 in the cart and
                // 3 in the order gives put with 5.
                cart.put(p, cart.qty(p.id) + o.items[idx].qty)
            }
            onCart()
        }
    }

    LaunchedEffect(id) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Buyurtma") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Orqaga")
                    }
                }
            )
        },
        bottomBar = {
            val o = order
            if (o != null && !loading) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    addError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                    }
                    Button(
                        onClick = { reorder(o) },
                        enabled = !adding,
                        modifier = Modifier.fillMaxWidth().height(52.dp)
                    ) {
                        Text("Savatchaga qayta qo‘shish")
                    }
                }
            }
        }
    ) { pad ->
        val o = order
        // Loading is checked first, so a retry shows the spinner even while an old error is set;
        // an order that is null with no error still gets the error view with a fallback message.
        when {
            loading -> Box(
                Modifier.fillMaxSize().padding(pad),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }

            error != null || o == null -> FriendlyErrorView(
                message = error ?: "Xatolik yuz berdi. Qayta urinib ko‘ring.",
                onRetry = { load() },
                modifier = Modifier.fillMaxSize().padding(pad)
            )

            else -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                Text("№ ${o.orderNumber}", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))
                // The raw status string is mapped through OrderStatus.from and shown with its
                // Uzbek title.
                Text("Holat: ${OrderStatus.from(o.status).titleUz()}", style = MaterialTheme.typography.bodyMedium)
                Text("Sana: ${o.createdAt}", style = MaterialTheme.typography.bodyMedium)

                Spacer(Modifier.height(16.dp))
                Text("Mahsulotlar", style = MaterialTheme.typography.titleMedium)
                o.items.forEach { item -> OrderItemRow(item, onProduct) }

                Spacer(Modifier.height(12.dp))
                // The total is shown as the server sent it; nothing is summed from the items here.
                Text("Jami: ${o.totalPrice} So'm", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text("To'lov usuli: ${paymentTitleUz(o.paymentMethod)}", style = MaterialTheme.typography.bodyMedium)
                Text("Manzil: ${o.address}", style = MaterialTheme.typography.bodyMedium)
                // The comment and courier lines appear only when their value is present and not
                // blank.
                if (!o.comment.isNullOrBlank()) {
                    Text("Izoh: ${o.comment}", style = MaterialTheme.typography.bodyMedium)
                }
                if (!o.courierName.isNullOrBlank()) {
                    Text("Kuryer: ${o.courierName}", style = MaterialTheme.typography.bodyMedium)
                }
                if (!o.courierPhone.isNullOrBlank()) {
                    Text("Kuryer telefoni: ${o.courierPhone}", style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// The same words as the checkout's payment chips; an unknown value is shown as it came.
private fun paymentTitleUz(method: String): String = when (method) {
    "cash" -> "Naqd"
    "card" -> "Karta"
    else -> method
}

@Composable
private fun OrderItemRow(item: OrderItemData, onProduct: (Int) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onProduct(item.productId) }
            .padding(vertical = 10.dp)
    ) {
        Text(item.name, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(2.dp))
        // Only the unit price and quantity are shown; no line total is computed.
        Text("${item.price} So'm × ${item.qty}", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(thickness = 0.7.dp, color = Color(0xFFE0E0E0))
    }
}
