package com.norvaria.express.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvaria.express.data.dto.CategoryDto
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.ui.util.FriendlyErrorView
import com.norvaria.express.ui.util.UiError
import com.norvaria.express.ui.util.toUiError
import com.norvaria.express.ui.util.userMessageUz
import kotlinx.coroutines.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(
    onBack: () -> Unit,
    onCategoryClick: (Int) -> Unit
) {
    var categories by remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<UiError?>(null) }
    // Bumping the trigger re-runs the loading effect below.
    var reloadTrigger by remember { mutableIntStateOf(0) }

    LaunchedEffect(reloadTrigger) {
        loading = true
        error = null
        try {
            categories = ApiClient.api.getCategories().sortedBy { it.sortOrder }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error = t.toUiError("CategoriesScreen")
            categories = emptyList()
        } finally {
            loading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kategoriyalar") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Orqaga")
                    }
                }
            )
        }
    ) { pad ->
        when {
            loading -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            error != null -> FriendlyErrorView(
                message = error!!.userMessageUz(),
                onRetry = { reloadTrigger++ },
                modifier = Modifier.fillMaxSize().padding(pad)
            )

            categories.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text("Kategoriyalar topilmadi", style = MaterialTheme.typography.bodyLarge)
            }

            else -> LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
                items(categories, key = { it.id }) { c ->
                    Text(
                        // The emoji, when the server sends one, goes before the name.
                        text = listOfNotNull(c.emoji, c.name).joinToString(" "),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onCategoryClick(c.id) }
                            .padding(vertical = 16.dp)
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}
