/*
 * Renders the checkout step of an order flow and sends the cart to the server as one order. The
 * caller passes the map selection (latitude, longitude and an optional address) and the cart; the
 * screen adds a comment and a cash or card choice, then checks that some address can be derived.
 * On a tap, a coroutine calls submitOrder, which posts the order and then empties the cart. On
 * success a full-screen message shows for three seconds before onDone runs; on failure an HTTP or
 * network error is turned into a user message shown above the button.
 */
package com.norvaria.express.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.norvaria.express.data.dto.CreateOrderItem
import com.norvaria.express.data.dto.CreateOrderRequest
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.util.toUiError
import com.norvaria.express.ui.util.userMessageUz

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Sends the cart's lines as one order. A failure is thrown to the caller; the cart is emptied only
 * once the server has taken the order. A blank comment is sent as null.
 */
private suspend fun submitOrder(
    cart: CartState,
    addressInput: String,
    geo: String?,
    paymentMethod: String,
    comment: String
) {
    // Each cart line becomes one CreateOrderItem holding only the product id and quantity, so
    // prices and other product fields are not sent.
    ApiClient.api.createOrder(
        CreateOrderRequest(
            items = cart.all().map { CreateOrderItem(productId = it.product.id, qty = it.qty) },
            address = addressInput,
            geo = geo,
            paymentMethod = paymentMethod,
            comment = comment.ifBlank { null }
        )
    )
    // Because the clear happens here, before CheckoutScreen sets showSuccess, the cart is already
    // empty while the success overlay is visible.
    cart.clear()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutScreen(
    cart: CartState,
    selectedLat: Double?,
    selectedLng: Double?,
    selectedAddress: String?,
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    // Screen-local state that survives recomposition; payment holds the literal "cash" or "card"
    // that is sent unchanged as paymentMethod.
    var comment by remember { mutableStateOf("") }
    var payment by remember { mutableStateOf("cash") }
    var loading by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Once true, this stays true for the rest of this composition, which keeps the button disabled
    // until onDone navigates away.
    var showSuccess by remember { mutableStateOf(false) }

    // The scope is tied to this composition, so leaving the screen cancels a submit still in
    // flight.
    val scope = rememberCoroutineScope()

    // A non-blank address wins, otherwise the coordinates are formatted. For example, "  Main st "
    // gives "Main st", while a null address with lat 41.3 and lng 69.24 gives
    // "41.300000,69.240000". Neither gives "", which the button handler rejects before any
    // request.
    val addressForApi: String = remember(selectedLat, selectedAddress, selectedLng) {
        when {
            !selectedAddress.isNullOrBlank() -> selectedAddress.trim()
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so the
            // comma only separates latitude from longitude.
            selectedLat != null && selectedLng != null ->
                String.format(Locale.US, "%.6f,%.6f", selectedLat, selectedLng)
            else -> ""
        }
    }

    // This is built independently of the address, so an address without both coordinates is sent
    // with geo null.
    val geoForApi: String? = remember(selectedLat, selectedLng) {
        if (selectedLat != null && selectedLng != null)
            String.format(Locale.US, "%.6f,%.6f", selectedLat, selectedLng)
        else null
    }

    // This maps a failure from submitOrder to text for errorText. HTTP errors are read here, and
    // anything else goes through the shared toUiError mapping.
    fun prettyApiError(t: Throwable): String {
        // Retrofit HttpException (404/500 va h.k.)
        if (t is HttpException) {
            // If reading the body throws or the body is absent, raw becomes "" instead of failing
            // the error path.
            val raw = runCatching { t.response()?.errorBody()?.string() }.getOrNull().orEmpty()

            // A body that is not JSON makes JSONObject throw, which turns into null. A JSON body
            // without an "error" key gives "" from optString, which takeIf also turns into null.
            val apiError: String? = runCatching {
                if (raw.isBlank()) null
                else {
                    val obj = JSONObject(raw)
                    obj.optString("error").takeIf { it.isNotBlank() }
                }
            }.getOrNull()

            // Fallback order: the JSON "error" text, then the raw body, then the status. An empty
            // body on a 500 gives "HTTP 500".
            val msg = apiError ?: raw.ifBlank { "HTTP ${t.code()}" }
            val low = msg.lowercase()

            // The stock check comes before the 401 check, so a 401 whose text contains the phrase
            // still gets the stock message.
            return when {
                low.contains("not enough quantity") ->
                    "Mahsulot yetarli emas (omborda qolmagan). Iltimos, miqdorni kamaytiring."
                t.code() == 401 -> "Sessiya tugagan. Qayta login qiling."
                else -> msg
            }
        }

        // Retrofit/OkHttp tarmoq xatolari va boshqalar uchun – yagona xarita
        return t.toUiError("CheckoutScreen").userMessageUz()
    }



    // Chip styling is shared by both payment chips, so the two chips stay visually identical apart
    // from their selection.
    val chipShape = RoundedCornerShape(12.dp)
    val chipSelectedBg = Color(0xFF43A047)
    val chipSelectedText = Color.White
    val chipBg = MaterialTheme.colorScheme.surfaceVariant
    val chipText = MaterialTheme.colorScheme.onSurfaceVariant

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Rasmiylashtirish") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Orqaga")
                    }
                }
            )
        }
    ) { inner ->
        Box(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Izoh (ixtiyoriy)") },
                    placeholder = { Text("Masalan: 2-qavat, domofon ishlamaydi") },
                    minLines = 3
                )

                Spacer(Modifier.height(16.dp))

                Text("To'lov usuli", color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.height(8.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The two chips act as a single-choice group. Each click overwrites payment,
                    // and selection and the 2.dp lift are both derived from that one value.
                    FilterChip(
                        selected = payment == "cash",
                        onClick = { payment = "cash" },
                        label = { Text("Naqd") },
                        shape = chipShape,
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = chipBg,
                            labelColor = chipText,
                            selectedContainerColor = chipSelectedBg,
                            selectedLabelColor = chipSelectedText
                        ),
                        elevation = FilterChipDefaults.filterChipElevation(
                            elevation = if (payment == "cash") 2.dp else 0.dp
                        )
                    )

                    FilterChip(
                        selected = payment == "card",
                        onClick = { payment = "card" },
                        label = { Text("Karta") },
                        shape = chipShape,
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = chipBg,
                            labelColor = chipText,
                            selectedContainerColor = chipSelectedBg,
                            selectedLabelColor = chipSelectedText
                        ),
                        elevation = FilterChipDefaults.filterChipElevation(
                            elevation = if (payment == "card") 2.dp else 0.dp
                        )
                    )
                }

                // The error row appears only while errorText is non-null. Each tap clears it
                // first, so a stale message disappears on retry.
                if (errorText != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = errorText!!,
                        color = MaterialTheme.colorScheme.error,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 4
                    )
                }

                // Inside the full-height Column, this weighted spacer takes the leftover height
                // and pins the button to the bottom.
                Spacer(Modifier.weight(1f))

                Button(
                    onClick = {
                        errorText = null
                        if (addressForApi.isBlank()) {
                            // Validation happens before loading is set, so a missing address never
                            // disables the button or starts a request.
                            errorText = "Manzil tanlanmagan. Xaritadan joy tanlang."
                            return@Button
                        }
                        loading = true
                        scope.launch {
                            try {
                                submitOrder(
                                    cart = cart,
                                    addressInput = addressForApi,
                                    geo = geoForApi,
                                    paymentMethod = payment,
                                    comment = comment
                                )
                                // Success: loading goes off, but showSuccess keeps the button
                                // disabled. The overlay stays for 3000 ms before onDone hands
                                // control back to the caller.
                                loading = false
                                showSuccess = true
                                delay(3000)
                                onDone()
                            } catch (e: Throwable) {
                                // Failure: submitOrder threw before cart.clear(), so the cart is
                                // unchanged and the user can tap again after reading the message.
                                loading = false
                                errorText = prettyApiError(e)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !loading && !showSuccess,
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF43A047),
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFF43A047).copy(alpha = 0.55f),
                        disabledContentColor = Color.White.copy(alpha = 0.75f)
                    )
                ) {
                    // While loading, the label is replaced by an 18.dp spinner plus text. The
                    // button is disabled then, so the explicit white colours override the faded
                    // disabled content colour.
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .height(18.dp)
                                .width(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Text("Yuborilmoqda…", color = Color.White)
                    } else {
                        Text("Buyurtmani yuborish", color = Color.White)
                    }
                }
            }

            // Declared after the Column inside the Box, this layer draws on top of the form. It
            // fades in while scaling up from 0.96.
            AnimatedVisibility(
                visible = showSuccess,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn() + scaleIn(initialScale = 0.96f),
                exit = fadeOut() + scaleOut(targetScale = 0.98f)
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Buyurtma qabul qilindi! Operator hozir bog‘lanadi 📞")
                }
            }
        }
    }
}
