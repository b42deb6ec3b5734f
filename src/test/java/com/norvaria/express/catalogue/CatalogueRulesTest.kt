/*
 * Tests the catalogue rules without the activity, using FakeApi: an ApiService that answers the
 * catalogue calls from fixed lists and hands every other call to a proxy that throws. onTestMain
 * swaps Dispatchers.Main for an unconfined test dispatcher, so view-model loads run to completion
 * inside the calls that start them and the state can be read right after, then restores Main. The
 * tests check the ordering and filtering of the home sections, which sections are kept on errors,
 * the merging and order of discounts, the mapping from exceptions to UiError, and the HomeScreen
 * and ProductDetailsScreen error texts. The last test uses the real ApiClient against TestBackend
 * instead of the fake.
 */
package com.norvaria.express.catalogue

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.norvaria.express.TestBackend
import com.norvaria.express.data.common.ApiError
import com.norvaria.express.data.dto.CategoryDto
import com.norvaria.express.data.dto.ProductDto
import com.norvaria.express.data.dto.SubcategoryDto
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.net.ApiService
import com.norvaria.express.data.repository.HomeRepository
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.HomeScreen
import com.norvaria.express.ui.screens.ProductDetailsScreen
import com.norvaria.express.ui.util.UiError
import com.norvaria.express.ui.util.toUiError
import com.norvaria.express.ui.vm.DiscountsViewModel
import com.norvaria.express.ui.vm.HomeViewModel
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** Every ApiService call the fakes below do not answer fails the test. */
private val unanswered = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, m, _ ->
    throw UnsupportedOperationException(m.name)
} as ApiService

/** Answers the catalogue calls from lists; getCategories throws [fail] while it is set. */
private class FakeApi(
    val categories: List<CategoryDto>,
    val subcategories: List<SubcategoryDto>,
    val products: Map<Int, List<ProductDto>> = emptyMap(),
    var fail: Throwable? = null,
) : ApiService by unanswered {
    /**
     * Throws the failure while fail is set; otherwise returns the fixed list.
     */
    override suspend fun getCategories() = fail?.let { throw it } ?: categories
    /**
     * Each category gets only its own subcategories, matched by categoryId.
     */
    override suspend fun getSubcategories(categoryId: Int) = subcategories.filter { it.categoryId == categoryId }
    /**
     * Ignores q, limit and offset; an unknown or null subcategory gives an empty list.
     */
    override suspend fun getProducts(subcategoryId: Int?, q: String?, limit: Int?, offset: Int?) =
        products[subcategoryId].orEmpty()
}

/**
 * Short builder: id, name and sort order.
 */
private fun category(id: Int, name: String, sortOrder: Int) = CategoryDto(id, name, sortOrder)
/**
 * Name defaults to "s" plus the id when a test does not care about it.
 */
private fun sub(id: Int, categoryId: Int, sortOrder: Int, name: String = "s$id") =
    SubcategoryDto(id, name, categoryId, sortOrder)
/**
 * Every product is in stock, in subcategory 1, with quantity 5; only the price fields vary between
 * them.
 */
private fun product(id: Int, price: Int, old: Int? = null, percent: Int? = null) =
    ProductDto(id, "p$id", price, inStock = true, subcategoryId = 1, quantity = 5, oldPrice = old, discountPercent = percent)
/**
 * A Retrofit HttpException that carries the given status code and an empty body.
 */
private fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))

@OptIn(ExperimentalCoroutinesApi::class)
private fun onTestMain(block: () -> Unit) {
    // Unconfined, so launched coroutines run at once on the calling thread until they first
    // suspend.
    Dispatchers.setMain(UnconfinedTestDispatcher())
    // resetMain sits in finally so a failed assertion does not leave Main replaced for later
    // tests.
    try { block() } finally { Dispatchers.resetMain() }
}

@RunWith(RobolectricTestRunner::class)
class CatalogueRulesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun homeSectionsFollowSortOrderAndKeepThemOnErrors() = onTestMain {
        val api = FakeApi(
            categories = listOf(category(1, "Ikkinchi", 2), category(2, "Birinchi", 1), category(3, "Bo‘sh", 0)),
            subcategories = listOf(sub(10, 1, 2), sub(11, 1, 1), sub(20, 2, 1)),
        )
        // Loading starts with the view model, and the unconfined Main dispatcher means the
        // assertions below need no waiting.
        val vm = HomeViewModel(HomeRepository(api))
        // Category 3 has no subcategories and is left out.
        assertEquals(listOf("Birinchi", "Ikkinchi"), vm.state.value.sections.map { it.title })
        // Sorted by sortOrder, section 1 is "Ikkinchi" (category 1), whose subcategories 11 (order
        // 1) and 10 (order 2) give [11, 10].
        assertEquals(listOf(11L, 10L), vm.state.value.sections[1].items.map { it.id })

        // An IOException must surface as ApiError.Network.
        api.fail = IOException("offline")
        vm.refresh()
        assertEquals(ApiError.Network, vm.state.value.error)
        // The two sections from the earlier load are kept despite the error.
        assertEquals(2, vm.state.value.sections.size)
        // An HTTP 503 arrives through retry as ApiError.Http carrying code 503.
        api.fail = http(503)
        vm.retry()
        assertEquals(503, (vm.state.value.error as ApiError.Http).code)
    }

    @Test
    fun homeScreenShowsErrorAndRetryLoads() {
        // The fake fails from the start, so the first load errors.
        val api = FakeApi(listOf(category(1, "Mevalar", 1)), listOf(sub(1, 1, 1, "Olmalar")), fail = IOException())
        val vm = HomeViewModel(HomeRepository(api))
        rule.setContent {
            // No-op callbacks; scrollToTopSignal 0 requests no scroll.
            HomeScreen(vm = vm, onSubcategory = {}, onSearch = {}, onProfile = {}, onDiscounts = {}, onCategories = {}, onProduct = {}, scrollToTopSignal = 0)
        }
        // An IOException shows the no-internet text.
        rule.onNodeWithText("Internet yo‘q. Qayta urinib ko‘ring.").assertExists()
        // Clearing the failure lets the retry succeed.
        api.fail = null
        rule.onNodeWithText("Qayta urinib ko‘ring").performClick()
        // After the retry, the subcategory tile is shown.
        rule.onNodeWithText("Olmalar").assertExists()
    }

    @Test
    fun discountsKeepEachDiscountedProductOnceBiggestFirst() = onTestMain {
        val api = FakeApi(
            categories = listOf(category(1, "A", 1), category(2, "B", 2)),
            subcategories = listOf(sub(1, 1, 1), sub(2, 2, 1)),
            products = mapOf(
                // 2 has only prices (200 → 150: 25 %); 5's own 30 % wins over its prices' 16 %.
                1 to listOf(product(1, 9000, percent = 10), product(2, 150, old = 200), product(3, 100), product(4, 100, old = 100, percent = 0)),
                2 to listOf(product(5, 50, old = 60, percent = 30), product(2, 150, old = 200)),
            ),
        )
        // 5 keeps its own 30% over the 16% from its prices, 2 gets 25% from 200 → 150 and appears
        // once although listed in both subcategories, 1 has 10%; 3 has no discount and 4 has equal
        // prices and 0%, so both drop out, leaving [5, 2, 1].
        assertEquals(listOf(5, 2, 1), DiscountsViewModel(api).state.value.items.map { it.id })
    }

    @Test
    fun failuresMapToUiErrors() {
        // An unknown host and a refused connection both count as no internet.
        assertEquals(UiError.NoInternet, UnknownHostException().toUiError())
        assertEquals(UiError.NoInternet, ConnectException().toUiError())
        // A timeout gets its own UiError.
        assertEquals(UiError.Timeout, SocketTimeoutException().toUiError())
        // An HTTP error keeps its status code.
        assertEquals(UiError.Server(500), http(500).toUiError())
        // Any other exception maps to Unknown.
        assertEquals(UiError.Unknown, IllegalStateException().toUiError())
    }

    @Test
    fun productDetailsSaysNotFoundOn404() {
        // Touching TestBackend.server initialises the TestBackend object before ApiClient is set
        // up.
        TestBackend.server
        ApiClient.init(ApplicationProvider.getApplicationContext())
        // Product 999 does not exist on the server.
        rule.setContent { ProductDetailsScreen(productId = 999, cart = CartState(), onBack = {}) }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Mahsulot topilmadi").fetchSemanticsNodes().isNotEmpty() }
        // A 404 shows the not-found text and offers no retry button.
        rule.onNodeWithText("Qayta urinib ko‘ring").assertDoesNotExist()
    }
}
