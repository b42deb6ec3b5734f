/*
 * Shows the category list as tappable rows and reports the tapped category's id through
 * onCategoryClick. Fetching and the loading, empty and error views are delegated to LoadedList,
 * whose load lambda calls the categories endpoint and sorts the result by sortOrder before the
 * content block receives it. The screen keeps no state of its own and does no navigation itself;
 * the back arrow and row taps only call the caller's lambdas.
 */
package com.norvaria.express.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.ui.util.LoadedList

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(
    onBack: () -> Unit,
    onCategoryClick: (Int) -> Unit
) {
    // The top bar's back arrow only calls onBack.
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
        LoadedList(
            key = Unit,
            tag = "CategoriesScreen",
            emptyText = "Kategoriyalar topilmadi",
            modifier = Modifier.fillMaxSize().padding(pad),
            load = { ApiClient.api.getCategories().sortedBy { it.sortOrder } }
        ) { categories ->
            LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
                // Rows are keyed by category id, so ids must be unique in the response; LazyColumn
                // throws on a repeated key. Keys also keep each row's identity when the sorted
                // order changes between loads.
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
                    // A divider follows every row, the last one included.
                    HorizontalDivider()
                }
            }
        }
    }
}
