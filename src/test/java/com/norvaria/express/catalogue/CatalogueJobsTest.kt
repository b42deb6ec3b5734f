/*
 * End-to-end tests that drive MainActivity against TestBackend's server. Before the activity
 * starts, the backend rule signs out, signs in with a fixed phone number and removes products 8
 * and 9 from that user's favourites, so the favourite taps start from a known state. The tests
 * read back what the app did from two places: the server's request log, counted by
 * categoryRequests, and the favourites the server holds, read by serverFavorites. They cover the
 * home catalogue, the product grid and its steppers, text search, the discounts order and the
 * product details sheet.
 */
package com.norvaria.express.catalogue

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.norvaria.express.MainActivity
import com.norvaria.express.TestBackend
import com.norvaria.express.backendThen
import com.norvaria.express.waitText
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.store.FavoritesState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 2–6 from MainActivity, against the backend stand-in, signed in as Jasur with products 8 (Sut)
 * and 9 (Qatiq) not among his favourites.
 */
@RunWith(RobolectricTestRunner::class)
class CatalogueJobsTest {
    /**
     * The lambda runs before the compose rule launches the activity, because this rule is the
     * outer one in the chain.
     */
    private val backend = backendThen({
        TestBackend.signOut(it)
        TestBackend.signIn(it, "+998333334455")
        // Runs after signIn, so the removals go out with that session; runBlocking is needed
        // because removeFavorite suspends.
        runBlocking { listOf(8, 9).forEach { ApiClient.api.removeFavorite(it) } }
    })
    /**
     * Launched only inside the chain, after the backend lambda above.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backend).around(rule)


    /**
     * Checks that some node exists before isDisplayed, which needs exactly one match; the result
     * is false both for no node and for a node composed but off screen.
     */
    private fun shown(text: String) =
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() && rule.onNodeWithText(text).isDisplayed()

    /**
     * The trailing space in the prefix matches only the bare categories path, not longer paths
     * under it.
     */
    private fun categoryRequests() = TestBackend.server.logLines().count { it.startsWith("GET /api/v1/categories ") }

    /**
     * Asks the server directly, independent of the app's local favourites state.
     */
    private fun serverFavorites() = runBlocking { ApiClient.api.getFavorites().productIds }

    /** Home → the tile of subcategory [name] → its product grid. */
    private fun openSubcategory(name: String) {
        // The home list must be loaded before the scroll can find the tile.
        rule.waitText("Mevalar va sabzavotlar")
        // Scrolls the lazy list until the tile is composed; a click on a node not yet composed
        // would fail.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(name))
        rule.onNodeWithText(name).performClick()
    }

    @Test
    fun homeCatalogue() {
        rule.waitText("Mevalar va sabzavotlar")
        rule.onNodeWithText("Mevalar").assertExists()
        rule.onNodeWithText("Chegirmalar").assertExists()
        rule.onNodeWithText("Mahsulot qidirish").assertExists()

        // Scrolled to the last section, a second tap on the home tab brings the first back.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Shirinliklar"))
        // After scrolling to the last section, the first section's title must be off screen or
        // gone.
        assertFalse(shown("Mevalar va sabzavotlar"))
        // A second tap on the already selected home tab is what scrolls back to the top.
        rule.onNode(hasText("Katalog") and hasClickAction()).performClick()
        rule.waitUntil(5_000) { shown("Mevalar va sabzavotlar") }

        // Pulling the list down loads the catalogue again.
        val before = categoryRequests()
        // endY at three times the node's bottom gives a pull longer than the list itself, enough
        // to trigger refresh.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown(endY = bottom * 3) }
        // A refresh shows up as at least one more categories request in the server log.
        rule.waitUntil(15_000) { categoryRequests() > before }

        // The profile icon is found by its content description; its screen is recognised by the
        // orders entry.
        rule.onNodeWithContentDescription("Profil").performClick()
        rule.waitText("Buyurtmalarim")
    }

    @Test
    fun browseProductGrid() {
        rule.waitText("Mevalar va sabzavotlar")
        // Opens the category list through its icon rather than through a home tile.
        rule.onNodeWithContentDescription("Kategoriyalar").performClick()
        rule.waitText("Sut mahsulotlari", substring = true)
        rule.onNodeWithText("Sut mahsulotlari", substring = true).performClick()
        rule.waitText("Sut va qatiq")
        rule.onNodeWithText("Sut va qatiq").performClick()
        rule.waitText("Sut 2,5%")
        rule.onNodeWithText("Qatiq").assertExists()
        // Scrolling to the sold-out card checks that it shows its "coming soon" label instead of
        // an add button.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Tez orada!")) // Tvorog is sold out
        // Back to the top, so that index 0 of the "+" nodes is Sut's card again.
        rule.onNode(hasScrollAction()).performScrollToIndex(0)

        // Cards in id order: the first "+" is Sut's, first to add it, then as its stepper's plus.
        rule.onAllNodesWithText("+")[0].performClick()
        // Once added, the card's "+" turns into its stepper's plus, so this tap raises Sut to 2.
        rule.onAllNodesWithText("+")[0].performClick()
        rule.onNodeWithText("2").assertExists()
        // The stepper's minus is the "−" character, not a hyphen, so the text match must use it.
        rule.onNodeWithText("−").performClick()
        rule.onNodeWithText("1").assertExists()

        // The first heart belongs to Sut, product 8.
        rule.onAllNodesWithContentDescription("Favorite")[0].performClick()
        // Polls the server until the favourite arrives, up to 15 s.
        rule.waitUntil(15_000) { 8 in serverFavorites() }
        // The app's own favourites state must agree with the server.
        assertTrue(FavoritesState.isFavorite(8))

        // Tapping the card's name opens the product, recognised by its price.
        rule.onNodeWithText("Sut 2,5%").performClick()
        rule.waitText("11000 so'm")
    }

    @Test
    fun searchByText() {
        rule.waitText("Mevalar va sabzavotlar")
        rule.onNodeWithText("Mahsulot qidirish").performTextInput("olma sharbati")
        rule.onNodeWithContentDescription("Qidirish").performClick()
        // The query finds the juice.
        rule.waitText("Olma sharbati")
        // The exact-text match proves that the plain Olma product is not among the results.
        rule.onNodeWithText("Olma").assertDoesNotExist()

        // A part of a name, searched again on the search screen.
        rule.onNodeWithText("Mahsulot qidirish").performTextReplacement("sharb")
        rule.onNodeWithContentDescription("Qidirish").performClick()
        // A partial word matches both juices.
        rule.waitText("Apelsin sharbati")
        rule.onNodeWithText("Olma sharbati").assertExists()
    }

    @Test
    fun discountsBiggestFirst() {
        rule.waitText("Chegirmalar")
        rule.onNodeWithText("Chegirmalar").performClick()
        rule.waitText("-50%")
        // Qatiq, Bodring, Olma, Gollandiya pishlog‘i, Anor: each badge comes after the one before.
        listOf("-50%", "-25%", "-20%", "-15%", "-10%").zipWithNext().forEachIndexed { i, (a, b) ->
            rule.onNode(hasScrollAction()).performScrollToIndex(i)
            // Each pair is scrolled to its first index so both badges are composed before their
            // positions are read.
            val pa = rule.onNodeWithText(a).fetchSemanticsNode().positionInRoot
            val pb = rule.onNodeWithText(b).fetchSemanticsNode().positionInRoot
            // Reading order in the grid: a higher row comes first, and within a row the left card
            // comes first.
            assertTrue("$a before $b", pa.y < pb.y || (pa.y == pb.y && pa.x < pb.x))
        }
        // Scrolls to the last discounted product so its badge can be checked.
        rule.onNode(hasScrollAction()).performScrollToIndex(4)
        rule.onNodeWithText("-10%").assertExists()
    }

    @Test
    fun productDetailsSheet() {
        // Reaches Qatiq through the home tile, not through the category list.
        openSubcategory("Sut va qatiq")
        rule.waitText("Qatiq")
        rule.onNodeWithText("Qatiq").performClick()
        rule.waitText("7000 so'm")
        // Old price 14000 and new price 7000 give the -50% badge checked next.
        rule.onNodeWithText("14000 so'm").assertExists()
        rule.onNodeWithText("-50%").assertExists()

        // Adding from the sheet swaps the button for a stepper.
        rule.onNodeWithText("Savatchaga qo'shish").performClick()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("2").assertExists()
        // The sheet's minus is the "–" character, unlike the grid's "−".
        rule.onNodeWithText("–").performClick()
        rule.onNodeWithText("1").assertExists()

        rule.onNodeWithContentDescription("Yoqtirganlarga qo‘shish").performClick()
        // The heart's content description flips to the remove label once the favourite is saved.
        rule.waitUntil(15_000) {
            rule.onAllNodesWithContentDescription("Yoqtirganlardan olish").fetchSemanticsNodes().isNotEmpty()
        }
        // Product 9 must now be among the server's favourites.
        assertTrue(9 in serverFavorites())
    }
}
