/*
 * Robolectric tests that start MainActivity at a fixed 411×891 dp size with native drawing, so
 * real pixels can be read back. The chain runs TestBackend::signOut through backendThen before the
 * compose rule launches the activity, so every test starts signed out. screen() renders the window
 * into a bitmap, and two tests compare pixels where semantics cannot help: the cart badge and the
 * theme curtain. The third test reaches private members of MainActivity by reflection to drive the
 * push-token send and to wait for its coroutines.
 */
package com.norvaria.express.account

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowInsetsControllerCompat
import com.google.firebase.FirebaseApp
import com.norvaria.express.MainActivity
import com.norvaria.express.TestBackend
import com.norvaria.express.backendThen
import com.norvaria.express.data.store.SettingsStore
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backendThen(TestBackend::signOut)).around(rule)

    /** What the window shows now. */
    private fun screen(): Bitmap {
        // The decor view covers the whole window, status-bar area included, which the curtain
        // check samples.
        val view = rule.activity.window.decorView
        // Draws the decor view at its current laid-out size into an ARGB_8888 bitmap; it needs a
        // measured view, since a zero width or height makes createBitmap throw.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun startSetsUpAndShowsTheThemedAppWithBottomBarAndCartBadge() {
        val activity = rule.activity
        // Firebase must already be initialised once the activity is up.
        assertTrue(FirebaseApp.getApps(activity).isNotEmpty())
        // The shadow records the last permission request, and POST_NOTIFICATIONS must be among the
        // permissions asked for at start.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // The catalogue comes from the backend through ApiClient.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Mevalar").fetchSemanticsNodes().isNotEmpty() }
        // The app's theme sets the status-bar icons: dark icons on the light theme.
        val dark = runBlocking { SettingsStore(activity).forceDarkFlow().first() }
        // Builds a controller over the live window only to read the flag the app set, not to
        // change it.
        val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // Light status-bar icons are expected exactly when dark mode is not forced.
        assertEquals(!dark, bars.isAppearanceLightStatusBars)
        // Each tab label must sit on a clickable node that is on screen; plain text elsewhere
        // would not match.
        listOf("Katalog", "Saqlangan", "Savatcha", "Profil").forEach { rule.onNode(hasText(it) and hasClickAction()).assertIsDisplayed() }

        // Opens the subcategory so its product cards with "+" buttons appear.
        rule.onNodeWithText("Mevalar").performClick()
        // Waits for at least one add button before any pixels are captured.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("+").fetchSemanticsNodes().isNotEmpty() }
        // Material3 clears the icon's semantics in a labelled tab, so the badge is checked by its pixels.
        fun cartTabPixels(): Bitmap {
            // Lets pending recomposition settle so the captured pixels show the current badge
            // state.
            rule.waitForIdle()
            // The tab's window bounds give the crop rectangle within the full-window bitmap.
            val tab = rule.onNode(hasText("Savatcha") and hasClickAction()).fetchSemanticsNode().boundsInWindow
            // Crops the full-screen capture down to the cart tab only, so changes elsewhere cannot
            // affect the comparison.
            return Bitmap.createBitmap(screen(), tab.left.toInt(), tab.top.toInt(), tab.width.toInt(), tab.height.toInt())
        }
        // Captured before any product is added, as the baseline.
        val before = cartTabPixels()
        rule.onAllNodesWithText("+")[0].performClick()
        // Adding the first product must change the tab's pixels; sameAs compares size, config and
        // every pixel.
        assertFalse(before.sameAs(cartTabPixels()))
    }

    /** Dark switched on and straight back off while the curtain falls: no curtain is left on screen. */
    @Test
    fun themeSwitchedBackWhileTheCurtainFallsLeavesNoCurtain() {
        // Waits for the catalogue first so the curtain is checked over a loaded screen.
        val activity = rule.activity
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Mevalar").fetchSemanticsNodes().isNotEmpty() }
        val store = SettingsStore(activity)
        // The curtain over the light theme, at a point near the top of the screen.
        val curtain = 0xFF0B0F0D.toInt()
        // Samples the horizontal middle at one twentieth of the height, near the top.
        fun topPixel(): Int = screen().let { it.getPixel(it.width / 2, it.height / 20) }
        // With auto-advance off, frames move only when the test advances the clock, so the curtain
        // can be caught mid-animation.
        rule.mainClock.autoAdvance = false
        try {
            runBlocking { store.setForceDark(true) }
            // Advances one frame per poll until the sampled pixel shows the curtain colour, or
            // fails after 5 s.
            rule.waitUntil(5_000) { rule.mainClock.advanceTimeByFrame(); topPixel() == curtain }
            // Switches back while the curtain is still showing.
            runBlocking { store.setForceDark(false) }
            // Two seconds of frames let any animation started by the switch run to its end.
            rule.mainClock.advanceTimeBy(2_000)
            assertNotEquals(curtain, topPixel())
        } finally {
            // Restores auto-advance and the light setting even after a failure, since
            // SettingsStore state outlives this test.
            rule.mainClock.autoAdvance = true
            runBlocking { store.setForceDark(false) }
        }
    }

    /** Firebase gives no token here, so the activity's token callback is driven directly. */
    @Test
    fun pushTokenIsSentOncePerMinuteUnlessItChanges() {
        val activity = rule.activity
        // The private token callback, taking the token string, made callable by reflection.
        val send = MainActivity::class.java.getDeclaredMethod("trySendFcmTokenToBackend", String::class.java)
            .apply { isAccessible = true }
        // Reads the private ioScope and takes its Job; its children are the sends still running.
        val sends = MainActivity::class.java.getDeclaredField("ioScope").apply { isAccessible = true }
            .get(activity).let { (it as CoroutineScope).coroutineContext[Job]!! }
        // Counts how many tokens the server has logged as stored.
        fun stored() = TestBackend.server.logLines().count { it.startsWith("FCM token stored") }
        val before = stored()
        // Sends a token, then waits until the stored count reaches before + expected and no send
        // coroutine is still running.
        fun sendAndWait(token: String, expected: Int) {
            send.invoke(activity, token)
            rule.waitUntil(10_000) { stored() == before + expected && sends.children.none() }
        }

        // The first token is always sent: count 1.
        sendAndWait("token-a", 1)
        // The same token again within the minute starts no coroutine at all, which the next line
        // checks at once.
        send.invoke(activity, "token-a")
        assertFalse(sends.children.any())
        // A different token is sent even within the minute: count 2.
        sendAndWait("token-b", 2)
        // Moves the system clock 61 s ahead, past the one-minute window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // The unchanged token is sent again once the window has passed: count 3.
        sendAndWait("token-b", 3)
        // Confirms that no extra store happened along the way.
        assertEquals(before + 3, stored())
    }
}
