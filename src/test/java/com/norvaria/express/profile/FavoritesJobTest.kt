/*
 * Drives MainActivity end to end under Robolectric against the backend reached through ApiClient:
 * heart taps in search results, the details sheet, a sign-out and sign-in, and a swipe on the
 * saved list. Each step is checked on both sides, the app's FavoritesState and the server's
 * favourites list, through waitForIds. The rule chain runs the backend lambdas outside the compose
 * rule, so the sign-in with PHONE and the emptied server list come before the activity starts.
 */
package com.norvaria.express.profile

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.norvaria.express.MainActivity
import com.norvaria.express.TestBackend
import com.norvaria.express.backendThen
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.store.FavoritesState
import com.norvaria.express.data.store.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 14 through MainActivity, signed in as Dilnoza with no favourites on the server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FavoritesJobTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(
        backendThen({ TestBackend.signOut(it); TestBackend.signIn(it, PHONE); clearServer() }) {
            TestBackend.signIn(it, PHONE)
            clearServer()
        }
    ).around(rule)

    /**
     * Deletes each id the server lists with its own removeFavorite call, so the test starts with
     * no favourites on the server.
     */
    private fun clearServer() = runBlocking { serverIds().forEach { ApiClient.api.removeFavorite(it) } }

    private fun serverIds() = runBlocking { ApiClient.api.getFavorites().productIds.toSet() }

    /** Waits, letting the app's main thread run, until both FavoritesState and the server hold [ids]. */
    private fun waitForIds(vararg ids: Int) =
        rule.waitUntil(10_000) {
            // Idling here lets queued main-thread work and recomposition run before each poll;
            // serverIds makes a blocking request on every check.
            rule.waitForIdle()
            FavoritesState.idsFlow.value == ids.toSet() && serverIds() == ids.toSet()
        }

    @Test
    fun heartsSwipeAndSessionChanges() {
        rule.waitUntilAtLeastOneExists(hasText("Mahsulot qidirish"), 10_000)
        rule.onNodeWithText("Mahsulot qidirish").performTextInput("olma")
        rule.onNodeWithContentDescription("Qidirish").performClick()
        // The search must show two hearts; both taps land before the ids 1 and 14 are awaited.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Favorite").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription("Favorite")[0].performClick()
        rule.onAllNodesWithContentDescription("Favorite")[1].performClick()
        waitForIds(1, 14)

        rule.onNodeWithContentDescription("Olma sharbati").performClick()
        rule.waitUntilAtLeastOneExists(hasContentDescription("Yoqtirganlardan olish"), 10_000)
        rule.onNodeWithContentDescription("Yoqtirganlardan olish").performClick()
        // Un-hearting from the details sheet leaves only 1, so the opened product is 14.
        waitForIds(1)
        rule.waitUntilAtLeastOneExists(hasContentDescription("Yoqtirganlarga qo‘shish"), 10_000)

        // Clearing the stored token signs the app out, which must empty FavoritesState; signing in
        // again must reload 1 from the server.
        runBlocking { TokenStore(ctx).clear() }
        rule.waitUntil(10_000) { rule.waitForIdle(); FavoritesState.idsFlow.value.isEmpty() }
        TestBackend.signIn(ctx, PHONE)
        waitForIds(1)

        // Signing in keeps the current route: back from the details sheet to the search results.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntilAtLeastOneExists(hasText("Saqlangan"), 10_000)
        rule.onNodeWithText("Saqlangan").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Olma"), 10_000)
        rule.onNodeWithText("Olma").performTouchInput { swipeLeft() }
        // With no ids, waitForIds waits until both sides are empty.
        waitForIds()
        rule.waitUntilAtLeastOneExists(hasText("Sizda saqlangan mahsulotlar\nhozircha yo‘q"), 10_000)
    }

    private companion object {
        const val PHONE = "+998971112233"
    }
}
