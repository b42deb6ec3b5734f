package com.norvaria.express.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvaria.express.data.dto.ProductDto
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.repository.FavoritesRepository
import com.norvaria.express.data.store.FavoritesState
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.components.ProductGridCard
import com.norvaria.express.ui.util.LoadedList
import com.norvaria.express.ui.vm.FavoritesViewModel
import com.norvaria.express.ui.vm.FavoritesViewModelFactory
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductsScreen(
    subcategoryId: Int,
    cart: CartState,
    onBack: () -> Unit,
    onCart: () -> Unit,
    onProduct: (Int) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mahsulotlar") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Orqaga")
                    }
                },
                actions = {
                    IconButton(onClick = onCart) {
                        Icon(Icons.Outlined.ShoppingCart, contentDescription = "Savatcha")
                    }
                }
            )
        }
    ) { pad ->
        LoadedList(
            key = subcategoryId,
            tag = "ProductsScreen",
            emptyText = "Bu bo‘limda hozircha mahsulot yo‘q",
            modifier = Modifier.fillMaxSize().padding(pad),
            load = { ApiClient.api.getProducts(subcategoryId) }
        ) { products ->
            ProductsGrid(
                products = products,
                cart = cart,
                onProduct = onProduct,
                modifier = Modifier.fillMaxSize().padding(pad)
            )
        }
    }
}

/**
 * Product cards two a row; the heart follows FavoritesState and a tap toggles it through the
 * shared FavoritesViewModel.
 */
@Composable
internal fun ProductsGrid(
    products: List<ProductDto>,
    cart: CartState,
    onProduct: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val favVm: FavoritesViewModel = viewModel(
        factory = FavoritesViewModelFactory(FavoritesRepository(ApiClient.api))
    )
    val favIds by FavoritesState.idsFlow.collectAsState()
    val scope = rememberCoroutineScope()

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Lazy grid keys must be unique, so a duplicate product id would throw.
        items(products, key = { it.id }) { p ->
            ProductGridCard(
                product = p,
                cart = cart,
                isFavorite = p.id in favIds,
                onToggleFavorite = { id -> scope.launch { favVm.toggle(id) } },
                onOpenProduct = onProduct
            )
        }
    }
}
