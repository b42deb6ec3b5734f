/*
 * Compose tests for CartScreen and CheckoutScreen on their own, hosted in a plain
 * ComponentActivity and run against TestBackend through backendRule, which signs a user in when
 * the test carries @SignedIn. Products are fetched from the real server by product(), so the cart
 * holds real stock and price data. The cart test checks the stock check run when the screen opens:
 * sold-out lines are removed, quantities over stock are clamped, a line that cannot be fetched is
 * kept, and the old total is shown only when it is higher. The checkout test steps through the
 * address and geo rules, server errors shown in words, and the order fields stored on success.
 */
package com.norvaria.express.orders

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvaria.express.TestBackend
import com.norvaria.express.waitText
import com.norvaria.express.data.dto.ProductDto
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.domain.CartState
import com.norvaria.express.ui.screens.CartScreen
import com.norvaria.express.ui.screens.CheckoutScreen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cart screen's check and old total, and CheckoutScreen's address/geo and error texts. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CartCheckoutScreensTest {
    // Screen coroutines resume on the main thread, as in CartOrdersFlowTest.
    private val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backendRule()).around(rule)

    /**
     * ApiClient.init runs before each fetch, so product() works before anything else has set the
     * client up.
     */
    private fun product(id: Int) = runBlocking {
        ApiClient.init(context)
        ApiClient.api.getProduct(id)
    }

    @Test
    fun cartCheck_removesSoldOut_clampsOverStock_keepsUnfetched_oldTotalOnlyWhenHigher() {
        // Unknown to the server (404), with an old price that is no markdown.
        val gone = ProductDto(id = 999, name = "Eski", price = 1000, oldPrice = 1000, inStock = true, subcategoryId = 1, quantity = 5)
        // Quantities are picked to hit each rule of the check: sold out, over stock, plain, and
        // unknown to the server.
        val cart = CartState().apply {
            put(product(10), 1) // Tvorog: sold out
            put(product(3), 5) // Anor: 2 in stock
            put(product(2), 1) // Banan: no old price
            put(gone, 1)
        }
        var checkedOut = false
        // The lambda that sets checkedOut records whether the screen handed off to checkout.
        rule.setContent { CartScreen(cart, {}, { checkedOut = true }, {}, {}, isLoggedIn = true, onOpenLogin = {}) }
        // One line removed and one reduced, reported in a single message.
        rule.waitText("🗑️ Olib tashlandi: 1. ➖ Miqdor kamaytirildi: 1.")
        // After the check, Tvorog is gone, Anor is clamped from 5 to 2, and Banan and 999 keep 1
        // each; the list is sorted by id to compare.
        assertEquals(listOf(2 to 1, 3 to 2, 999 to 1), cart.all().map { it.product.id to it.qty }.sortedBy { it.first })
        // The current total and the higher old total are both shown.
        rule.waitText("59000 So'm")
        rule.waitText("63000 So'm")

        // Only the unfetchable line left: the check fails as a whole, the line stays, checkout waits.
        cart.remove(2)
        cart.remove(3)
        // With only 999 left, the check cannot fetch anything.
        rule.onNodeWithText("Buyurtma berish").performClick()
        // The failed check shows the no-internet text.
        rule.waitText("Internet yo‘q. Qayta urinib ko‘ring.")
        // The failed check changes nothing in the cart.
        assertEquals(1, cart.qty(999))
        // Checkout is not entered while the check fails.
        assertFalse(checkedOut)
        // The line's price and the total; no crossed-out total.
        rule.onAllNodesWithText("1000 So'm").assertCountEquals(2)
    }

    /**
     * backendRule reads this annotation and signs the phone number in before the screen starts.
     */
    @SignedIn(JASUR)
    @Test
    fun checkout_addressAndGeo_serverErrorsInWords() {
        val cart = CartState()
        // latitude, longitude and address, held as Compose state so a change recomposes the
        // content.
        var place by mutableStateOf(Triple<Double?, Double?, String?>(null, null, null))
        // key(place) discards and rebuilds CheckoutScreen whenever place changes, so the new
        // values count as its starting ones.
        rule.setContent { key(place) { CheckoutScreen(cart, place.first, place.second, place.third, {}, {}) } }
        // Taps send and waits for the given text, which may be a message from the server.
        fun send(expect: String) {
            rule.onNodeWithText("Buyurtmani yuborish").performClick()
            rule.waitText(expect)
        }
        val success = "Buyurtma qabul qilindi! Operator hozir bog‘lanadi 📞"

        // No address and no coordinates: the screen stops before sending.
        send("Manzil tanlanmagan. Xaritadan joy tanlang.")
        // The surrounding spaces are trimmed before sending, as the stored address shows.
        place = Triple(null, null, " Uy 5 ")
        // The cart is still empty, and the server's own "bad items" text is shown as it is.
        send("bad items")
        // 1000 units exceed the stock.
        cart.put(product(6), 1000)
        send("Mahsulot yetarli emas (omborda qolmagan). Iltimos, miqdorni kamaytiring.")
        // The stock error leaves the quantity as it was.
        assertEquals(1000, cart.qty(6))
        // put sets the quantity rather than adding to it, since 1001 would still be over stock and
        // the next send could not succeed.
        cart.put(product(6), 1)
        send(success)
        // A successful order empties the cart.
        assertEquals(0, cart.count())
        lastOrder().let {
            assertEquals("Uy 5", it.address)
            // Without coordinates no geo is sent; with no comment and no payment choice, the
            // defaults are a null comment and cash.
            assertNull(it.geo)
            assertNull(it.comment)
            assertEquals("cash", it.paymentMethod)
        }

        // A blank address gives way to the coordinates.
        place = Triple(41.3265, 69.2368, " ")
        cart.put(product(13), 1)
        send(success)
        lastOrder().let {
            assertEquals("41.326500,69.236800", it.address)
            assertEquals("41.326500,69.236800", it.geo)
        }

        // Ending the session on the server makes the next send fail.
        TestBackend.signOut(context)
        place = Triple(null, null, "Uy 5")
        cart.put(product(13), 1)
        send("Sessiya tugagan. Qayta login qiling.")
    }
}
