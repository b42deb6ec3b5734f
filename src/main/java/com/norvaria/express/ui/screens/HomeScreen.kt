/*
 * Renders the catalogue home: a search field, a discounts entry and a pull-to-refresh list of
 * sections, each a title followed by rows of three subcategory tiles. Catalogue data comes from
 * HomeViewModel's state flow; the screen itself holds only the search text, the list's scroll
 * state and the last scroll-to-top signal it has handled. All navigation leaves through the
 * callbacks: a tile reports its subcategory id, the search field its text, and the top bar and
 * discounts entry their taps. The bottom bar raises scrollToTopSignal when home is tapped again,
 * and the LaunchedEffect turns each new value into a scroll back to the first item.
 */
package com.norvaria.express.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norvaria.express.data.common.ApiError
import com.norvaria.express.ui.model.SubCategoryUi
import com.norvaria.express.ui.util.LoadStateContent
import com.norvaria.express.ui.util.UiError
import com.norvaria.express.ui.util.toFullImageUrl
import com.norvaria.express.ui.vm.HomeViewModel

/**
 * Maps the view models' ApiError onto the shared UiError, so it gets the same Uzbek message as a
 * failed request caught in a screen.
 */
internal fun ApiError.toUiError(): UiError = when (this) {
    // The when has no else branch, so a new kind of ApiError stops this from compiling until it is
    // mapped here; an HTTP error keeps its status code.
    ApiError.Network -> UiError.NoInternet
    is ApiError.Http -> UiError.Server(code)
    is ApiError.Unknown -> UiError.Unknown
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onSubcategory: (Long) -> Unit,
    onSearch: (String) -> Unit,
    onProfile: () -> Unit,
    onDiscounts: () -> Unit,
    onCategories: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onProduct: (Int) -> Unit,
    scrollToTopSignal: Int,
) {
    val state by vm.state.collectAsState()
    // The typed query is kept in saved state, so it is still there after rotation or after coming
    // back from the search route.
    var searchText by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The last signal already handled is saved with the screen, so coming back to home from
    // another route keeps the scroll position; only a new tap on the home tab scrolls up.
    var handledSignal by rememberSaveable { mutableIntStateOf(scrollToTopSignal) }
    // Example: the screen opens with signal 3, so handledSignal starts at 3 and nothing scrolls; a
    // tap on home raises it to 4, the effect restarts, sees 4 != 3, records 4 and scrolls to item
    // 0.
    LaunchedEffect(scrollToTopSignal) {
        if (scrollToTopSignal != handledSignal) {
            handledSignal = scrollToTopSignal
            listState.animateScrollToItem(0)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Katalog") },
                actions = {
                    IconButton(onClick = onCategories) {
                        Icon(Icons.Outlined.Category, contentDescription = "Kategoriyalar")
                    }
                    IconButton(onClick = onProfile) {
                        Icon(Icons.Outlined.Person, contentDescription = "Profil")
                    }
                }
            )
        }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The trailing icon and the keyboard's search key both send the current text, and an
            // empty query is passed on unchecked.
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                label = { Text("Mahsulot qidirish") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                trailingIcon = {
                    IconButton(onClick = { onSearch(searchText) }) {
                        Icon(Icons.Filled.Search, contentDescription = "Qidirish")
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch(searchText) })
            )

            Spacer(Modifier.height(10.dp))

            // Discounts entry
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(onClick = onDiscounts),
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.LocalOffer, contentDescription = null)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Chegirmalar",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                    )
                }
            }

            // The refresh box below takes the rest of the column's height through weight(1f), so
            // only the list scrolls while the search field and discounts entry stay in place.
            Spacer(Modifier.height(6.dp))

            // A refresh keeps the sections on screen under the pull indicator; only the first load
            // and a retry show the full spinner.
            PullToRefreshBox(
                isRefreshing = state.isRefreshing,
                onRefresh = { vm.refresh() },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // The view model keeps the old sections on error, but the error wins so the retry
                // is always offered.
                LoadStateContent(
                    loading = state.isLoading,
                    error = state.error?.toUiError(),
                    onRetry = { vm.retry() },
                    empty = state.isEmpty,
                    emptyText = "Katalog hozircha bo‘sh",
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The list uses the same listState as the LaunchedEffect above, which is how
                    // the scroll-to-top signal reaches it.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Each section adds a title item keyed "title-<id>" followed by its tile
                        // rows; section ids must be unique or these keys collide, and the rows
                        // themselves have no key and are matched by position.
                        state.sections.forEach { section ->
                            item(key = "title-${section.id}") {
                                Text(
                                    text = section.title,
                                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                                    modifier = Modifier.padding(top = 8.dp)
                                )
                            }
                            // Three tiles a row; a short last row keeps empty slots so tiles keep
                            // their size.
                            items(section.items.chunked(3)) { row ->
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // Every tile gets weight(1f), so the row's width is split
                                    // evenly between three slots.
                                    row.forEach { sub ->
                                        SubCategoryTile(
                                            sub = sub,
                                            onClick = { onSubcategory(sub.id) },
                                            modifier = Modifier.weight(1f)
                                        )
                                    }
                                    // Example: a section with 7 subcategories chunks into rows of
                                    // 3, 3 and 1; the last row adds 2 weighted spacers, so its
                                    // single tile is a third of the width like the others.
                                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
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
 * Draws one subcategory as a square tinted tile holding its image, with the title under it.
 */
@Composable
private fun SubCategoryTile(
    sub: SubCategoryUi,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
    ) {
        // aspectRatio(1f) after fillMaxWidth makes the height equal the width that the row's
        // weight gives the tile, so every tile is square.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(sub.bgColor),
            contentAlignment = Alignment.Center
        ) {
            // Fit with 8dp padding keeps the whole image visible on the tinted background; there
            // is no content description because the title text follows.
            AsyncImage(
                model = sub.imageUrl.toFullImageUrl(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.height(4.dp))
        // The title is cut to two lines so tiles in one row keep similar heights.
        Text(
            text = sub.title,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 2.dp)
        )
    }
}
