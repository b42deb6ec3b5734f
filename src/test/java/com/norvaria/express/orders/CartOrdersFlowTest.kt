/*
 * Shared fixtures for the orders tests, and flows driven through MainActivity as a user would.
 * backendRule signs out, then signs in the phone number from a @SignedIn annotation if the test
 * has one, all before the compose rule launches its activity; lastOrder reads the newest active
 * order back from the server. The flow helpers build on each other: addFruits fills the cart,
 * openCart waits for the stock check, toMapPicker goes on to the address picker, and pickChorsu
 * chooses a suggestion there. The rule uses StandardTestDispatcher so screen coroutines resume on
 * the main thread after network calls.
 */
package com.norvaria.express.orders

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norvaria.express.MainActivity
import com.norvaria.express.TestBackend
import com.norvaria.express.backendThen
import com.norvaria.express.waitFor
import com.norvaria.express.waitText
import com.norvaria.express.data.dto.OrderDetailsDto
import com.norvaria.express.data.net.ApiClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signs [phone] in before the activity starts; without it the test starts signed out. */
@Target(AnnotationTarget.FUNCTION)
annotation class SignedIn(val phone: String)

internal const val AZIZ = "+998901234567"
internal const val DILNOZA = "+998971112233"
internal const val JASUR = "+998333334455"

/**
 * Looked up on each read rather than stored.
 */
internal val context: Context get() = ApplicationProvider.getApplicationContext()

/** Starts the backend stand-in and sets the session before the compose rule starts its activity. */
internal fun backendRule() = TestRule { base, d ->
    backendThen({
        // Always signs out first so no session carries over from another test.
        TestBackend.signOut(it)
        // Signs in only when the test method carries the annotation.
        d.getAnnotation(SignedIn::class.java)?.let { signedIn -> TestBackend.signIn(it, signedIn.phone) }
    }).apply(base, d)
}

/** The newest order of the signed-in user, as the server keeps it. */
internal fun lastOrder(): OrderDetailsDto = runBlocking {
    // The newest order is the one with the highest id; maxOf throws NoSuchElementException when
    // there are no active orders.
    ApiClient.api.getOrder(ApiClient.api.getActiveOrders().maxOf { it.id })
}

/** Jobs 7–10, driven from MainActivity as a user would. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CartOrdersFlowTest {
    // The rule's default effect dispatcher is unconfined: a screen's coroutine would go on after a
    // network call on OkHttp's thread and navigate from there. A standard one resumes it on the
    // main thread, as on a device.
    private val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backendRule()).around(rule)

    // Home → "Mevalar" tile → grid of Olma, Banan, Anor (the first and the last "+").
    private fun addFruits(olma: Int, anor: Int = 0) {
        // Waits for the home tile before tapping it.
        rule.waitText("Mevalar")
        rule.onNodeWithText("Mevalar").performClick()
        rule.waitText("Olma")
        // Olma's card comes first, so index 0 is its "+", first as the add button, then as its
        // stepper's plus.
        repeat(olma) { rule.onAllNodesWithText("+")[0].performClick() }
        if (anor > 0) {
            // Scrolls the grid to index 2 so Anor's card is composed.
            rule.onNode(hasScrollToNodeAction()).performScrollToIndex(2)
            rule.waitText("Anor")
        }
        // Anor's card is last, so its "+" is the last match.
        repeat(anor) { rule.onAllNodesWithText("+").onLast().performClick() }
    }

    private fun openCart() {
        rule.onNodeWithText("Savatcha").performClick()
        // Waits until the order button is enabled, not only shown, since the button may appear
        // before it can be used.
        rule.waitFor(hasText("Buyurtma berish") and isEnabled())
    }

    private fun toMapPicker(olma: Int) {
        addFruits(olma)
        openCart()
        rule.onNodeWithText("Buyurtma berish").performClick()
        // Ends on the address picker, recognised by its title.
        rule.waitText("Manzilni tanlang")
    }

    private fun pickChorsu() {
        // Typing into the address field brings up matching suggestions.
        rule.onNodeWithText("Manzil").performTextReplacement("bozor")
        rule.waitText("Chorsu bozori")
        // Picking a suggestion moves the point and fills in its address.
        rule.onNodeWithText("Chorsu bozori").performClick()
    }

    @Test
    fun cart_totalsAndStockCheck_signInDialog_closedDialog_thenMapPicker() {
        // Three Anor against 2 in stock, to make the check clamp the line.
        addFruits(olma = 1, anor = 3)
        openCart()
        // Anor has 2 in stock: the line is clamped on entry, with the message.
        rule.waitText("➖ Miqdor kamaytirildi: 1.")
        // Current total, with the higher old total on the next line.
        rule.waitText("48000 So'm")
        rule.waitText("55000 So'm")
        // Raising the first line adds 12000 to the total (48000 → 60000) and 15000 to the old
        // total (55000 → 70000).
        rule.onAllNodesWithContentDescription("Ko‘paytirish")[0].performClick()
        rule.waitText("60000 So'm")
        rule.waitText("70000 So'm")
        // Lowering it again restores 48000.
        rule.onAllNodesWithContentDescription("Kamaytirish")[0].performClick()
        rule.waitText("48000 So'm")

        // Signed out, ordering asks for sign-in first.
        rule.onNodeWithText("Buyurtma berish").performClick()
        rule.waitText("Kirish talab qilinadi")
        rule.onNodeWithText("Kirish").performClick()
        // The login screen is recognised by its phone field.
        rule.waitText("Telefon raqam")

        // Signs in on the server side while the app is on the login screen.
        TestBackend.signIn(context, JASUR)
        // Waits for the bottom bar to show again before reopening the cart.
        rule.waitText("Savatcha")
        openCart()
        try {
            // Hour 3 falls outside the 08:00–23:00 hours shown, so the shop reports closed.
            TestBackend.atHour(3)
            rule.onNodeWithText("Buyurtma berish").performClick()
            rule.waitText("Do‘kon hozir yopiq. Ish vaqti: 08:00–23:00")
            rule.onNodeWithText("OK").performClick()
        } finally {
            // Restores midday even on failure, so other tests can order.
            TestBackend.atHour(12)
        }
        // With the shop open, the same tap reaches the map picker.
        rule.onNodeWithText("Buyurtma berish").performClick()
        rule.waitText("Manzilni tanlang")
    }

    @SignedIn(DILNOZA)
    @Test
    fun mapPicker_suggestionMovesPoint_myLocationSnackbar_confirmOpensCheckout() {
        toMapPicker(olma = 1)
        // The start point's address comes from the reverse search.
        rule.waitFor(hasSetTextAction() and hasText("Amir Temur xiyoboni", substring = true))
        pickChorsu()
        // The chosen suggestion's full address replaces the text in the field.
        rule.waitFor(hasSetTextAction() and hasText("Chorsu bozori, Toshkent, Shayxontohur tumani", substring = true))
        // Other suggestions are gone once one is chosen.
        rule.onNodeWithText("Alay bozori").assertDoesNotExist()

        // The permission is granted on the shadow application, so the button skips the permission
        // prompt.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.onNodeWithContentDescription("Mening joylashuvim").performClick()
        // The test expects the failure snackbar to show, then waits up to 10 s for it to go.
        rule.waitText("Geolokatsiyani yoqib bo‘lmadi")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Geolokatsiyani yoqib bo‘lmadi").fetchSemanticsNodes().isEmpty() }

        // Confirming opens checkout.
        rule.onNodeWithText("Tasdiqlash").performClick()
        rule.waitText("Rasmiylashtirish")
        // Back from checkout returns to the cart.
        rule.onNodeWithContentDescription("Orqaga").performClick()
        rule.waitText("Buyurtma berish")
    }

    @SignedIn(DILNOZA)
    @Test
    fun checkout_commentCard_sends_success_thenActiveOrders() {
        // Two Olma, so the sum shown after ordering is 24000.
        toMapPicker(olma = 2)
        pickChorsu()
        rule.onNodeWithText("Tasdiqlash").performClick()
        rule.waitText("Rasmiylashtirish")
        rule.onNodeWithText("Izoh (ixtiyoriy)").performTextInput("Domofon 7")
        // Chooses card payment, which is stored as "card".
        rule.onNodeWithText("Karta").performClick()
        rule.onNodeWithText("Buyurtmani yuborish").performClick()
        // After success, the order screen shows its sum and status.
        rule.waitText("Buyurtma qabul qilindi! Operator hozir bog‘lanadi 📞")
        rule.waitText("Summa: 24000 So'm")
        rule.waitText("Holat: Buyurtma qabul qilindi")

        val order = lastOrder()
        // The suggestion's full address and its coordinates, with six decimals, are what the
        // server stored.
        assertEquals("Chorsu bozori, Toshkent, Shayxontohur tumani, Tafakkur ko‘chasi, 2", order.address)
        assertEquals("41.326500,69.236800", order.geo)
        assertEquals("card", order.paymentMethod)
        assertEquals("Domofon 7", order.comment)
        // The cart is emptied once the order is taken.
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.waitText("Savatcha")
        rule.onNodeWithText("Savatcha").performClick()
        // The cart shows its empty text after the order.
        rule.waitText("Savatcha bo'sh")
    }

    @SignedIn(AZIZ)
    @Test
    fun orders_history_details_openProduct_reAddToCart() {
        rule.waitText("Profil")
        rule.onNodeWithText("Profil").performClick()
        rule.waitText("Buyurtmalarim")
        rule.onNodeWithText("Buyurtmalarim").performClick()
        // The user's past order number and the history heading must both be listed.
        rule.waitText("№ A-1001")
        rule.waitText("Historiya")
        rule.onNodeWithText("№ A-1001").performClick()
        // Details show status, address and courier.
        rule.waitText("Holat: Buyurtma yetkazildi")
        rule.waitText("Manzil: Toshkent, Amir Temur ko‘chasi, 15")
        rule.waitText("Kuryer: Sardor")

        // A product line in the order opens that product.
        rule.onNodeWithText("Banan").performClick()
        rule.waitText("Ekvador banani, 1 kg")
        // System back is sent through the dispatcher on the UI thread, as a device back press
        // would be.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitText("Savatchaga qayta qo‘shish")
        // Re-adding puts the order's items back into the cart.
        rule.onNodeWithText("Savatchaga qayta qo‘shish").performClick()
        rule.waitText("Sut 2,5%")
        // The cart shows the re-added items and their total.
        rule.waitText("44000 So'm")
    }
}
