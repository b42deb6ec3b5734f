/*
 * Shows the user's orders in two sections, active and history, fetched through ApiClient. A
 * spinner shows while loading, and a retry panel shows when a fetch fails. OrdersScreen holds four
 * remembered state values. load() launches a coroutine that sets loading, clears the error and
 * requests active then history orders; on any throwable it maps the failure through toUiError and
 * empties both lists. The Scaffold body shows exactly one of spinner, error panel or list, chosen
 * from that state. Row taps pass the order id to onOpen.
 */
package com.norvaria.express.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norvaria.express.data.dto.OrderShortDto
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.domain.OrderStatus
import com.norvaria.express.domain.titleUz
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Every Server error gets the same message; the code it carries is never shown to the user.
 */
private fun UiError.userMessageUz(): String = when (this) {
    UiError.NoInternet -> "Internet yo‘q. Qayta urinib ko‘ring."
    UiError.Timeout -> "Ulanish juda sekin. Qayta urinib ko‘ring."
    is UiError.Server -> "Serverda xatolik. Keyinroq urinib ko‘ring."
    UiError.Unknown -> "Xatolik yuz berdi. Qayta urinib ko‘ring."
}

/**
 * Logs the throwable with its tag before classifying it, so every failure that reaches the screen
 * is recorded. An unresolvable host and a refused connection both become NoInternet. An
 * HttpException with status 404 becomes Server(404). Anything else falls to Unknown, including
 * other exceptions.
 */
private fun Throwable.toUiError(tag: String): UiError {
    Log.e("OrdersScreen", "[$tag] failed", this)
    return when {
        this is UnknownHostException || this is ConnectException -> UiError.NoInternet
        this is SocketTimeoutException -> UiError.Timeout
        this is HttpException -> UiError.Server(code())
        else -> UiError.Unknown
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersScreen(
    onBack: () -> Unit,
    onOpen: (orderId: Int) -> Unit
) {
    // The scope is cancelled when this composable leaves composition; the first load, refresh and
    // retry all launch into it.
    val scope = rememberCoroutineScope()
    var active by remember { mutableStateOf<List<OrderShortDto>>(emptyList()) }
    var history by remember { mutableStateOf<List<OrderShortDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<UiError?>(null) }

    // Each call launches a new coroutine and nothing cancels an earlier one, so two quick
    // refreshes run two loads that write state in whichever order they finish.
    fun load() {
        scope.launch {
            loading = true
            error = null
            try {
                // The two requests run one after the other. If history fails after active
                // succeeded, the catch below still clears both lists and sets the error.
                active = ApiClient.api.getActiveOrders()
                history = ApiClient.api.getHistoryOrders()
            } catch (t: Throwable) {
                error = t.toUiError("load_orders")
                active = emptyList()
                history = emptyList()
            } finally {
                // Runs on success and failure alike, so the when below moves off the spinner to
                // either the error panel or the list.
                loading = false
            }
        }
    }

    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Мои заказы") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    IconButton(onClick = { load() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Yangilash")
                    }
                }
            )
        }
    ) { pad ->
        when {
            // Checked first, so during a refresh the spinner replaces the list; load also clears
            // the error, so an old error never shows under it.
            loading -> Box(
                Modifier.fillMaxSize().padding(pad),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }

            // error is a delegated local property, so Kotlin cannot smart-cast it after the null
            // check; hence the !! on the next line.
            error != null -> FriendlyError(
                message = error!!.userMessageUz(),
                onRetry = { load() },
                modifier = Modifier.fillMaxSize().padding(pad)
            )

            else -> LazyColumn(
                Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)
            ) {
                item { SectionHeader("Aktualnye") }
                if (active.isEmpty()) {
                    item { Text("Aktual buyurtma yo‘q", style = MaterialTheme.typography.bodyMedium) }
                } else {
                    // Keys rows by order id so they keep their identity across refreshes. Both
                    // sections share one LazyColumn, so an id that appears twice, even once in
                    // active and once in history, breaks the rule that keys must be unique.
                    items(active, key = { it.id }) { OrderRow(it, onOpen) }
                }
                item { Spacer(Modifier.height(12.dp)) }
                item { SectionHeader("Historiya") }
                if (history.isEmpty()) {
                    item { Text("Tarix buyurtmalar yo‘q", style = MaterialTheme.typography.bodyMedium) }
                } else {
                    items(history, key = { it.id }) { OrderRow(it, onOpen) }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

@Composable
private fun FriendlyError(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so its fill and scaffold padding apply before the extra
    // 16 dp inset.
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("Повторить") }
    }
}

@Composable
private fun SectionHeader(title: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(vertical = 8.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun OrderRow(o: OrderShortDto, onOpen: (Int) -> Unit) {
    // The raw status string is converted once per row, and the label shown comes from the
    // converted value.
    val st = OrderStatus.from(o.status)
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onOpen(o.id) }
            .padding(vertical = 14.dp)
    ) {
        Text("№ ${o.orderNumber}", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text("Holat: ${st.titleUz()}", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(2.dp))
        // The total is interpolated as-is, with no number formatting.
        Text("Summa: ${o.totalPrice} So'm", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(14.dp))
        HorizontalDivider(thickness = 0.7.dp, color = Color(0xFFE0E0E0))
    }
}
