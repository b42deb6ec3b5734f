/*
 * Runs four profile journeys through MainActivity under Robolectric against the backend reached
 * through ApiClient: showing server profile data and following the profile links, editing with
 * validation and signing out, keeping the dark theme across an activity recreate, and the support
 * screen's intents and clipboard. The helpers share one pattern: open taps a label and then waits
 * for a sign from the next screen, and settle polls a condition with waitForIdle in between so
 * queued app work can run. The rule chain signs in before the activity starts and restoreServer
 * puts the profile back afterwards.
 */
package com.norvaria.express.profile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowInsetsControllerCompat
import androidx.test.core.app.ApplicationProvider
import com.norvaria.express.MainActivity
import com.norvaria.express.TestBackend
import com.norvaria.express.backendThen
import com.norvaria.express.data.dto.MeResponse
import com.norvaria.express.data.dto.UpdateMeRequest
import com.norvaria.express.data.net.ApiClient
import com.norvaria.express.data.store.AuthState
import com.norvaria.express.data.store.SettingsStore
import com.norvaria.express.data.store.TokenStore
import kotlinx.coroutines.flow.first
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 12, 13, 15 and 16 through MainActivity, signed in as Jasur (his server data is put back).
 * A phone-sized screen: the app draws its screens under the bottom bar, which hides the last
 * profile entries on Robolectric's default 470dp-high screen.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ProfileJobsTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Coroutines launched by the UI's effects run on a StandardTestDispatcher, which queues them
     * rather than running them at once; the waits that idle the rule let them proceed.
     */
    private val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(
        backendThen({ TestBackend.signOut(it); TestBackend.signIn(it, PHONE) }) { restoreServer() }
    ).around(rule)

    /**
     * Signs in first so the patch is made with this user's session, then resets the name and
     * clears the extra phone.
     */
    private fun restoreServer() = runBlocking {
        TestBackend.signIn(ctx, PHONE)
        ApiClient.api.patchMe(UpdateMeRequest("Jasur Toshmatov", null))
    }

    private fun waitFor(sign: String) =
        rule.waitUntilAtLeastOneExists(hasText(sign) or hasContentDescription(sign), 10_000)

    private fun open(text: String, sign: String) {
        waitFor(text)
        rule.onNodeWithText(text).performClick()
        waitFor(sign)
    }

    /** Waits for [condition], letting the app's main thread run in between. */
    private fun settle(condition: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); condition() }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Requiring the set-text action picks an editable field by its label rather than plain text
     * with the same words.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun profileShowsServerDataAndLinks() {
        // Changed on the server before the profile opens, so the screen must show the fresh data;
        // the rule chain restores it afterwards.
        runBlocking { ApiClient.api.patchMe(UpdateMeRequest("Jasur Yangi", "+998901112233")) }
        open("Profil", "Jasur Yangi")
        rule.onNodeWithText("Telefon raqam: +998333334455").assertExists()
        waitFor("Qo‘shimcha telefon raqam: +998901112233")
        // Each link must open a screen showing its sign, and back must return to the profile,
        // since the next open waits for the next link there.
        for ((link, sign) in listOf(
            "Buyurtmalarim" to "Yangilash",
            "Saqlanganlar" to "Saralangan",
            "Yordam" to "Telegramda ochish",
            "Sozlamalar" to "Qorong'ulik mavzusi",
            "Profilni tahrirlash" to "Ism familiya",
        )) {
            open(link, sign)
            back()
        }
        runBlocking { TokenStore(ctx).clear() }
        open("Kirish", "Telefon raqam")
    }

    @Test
    fun profileEditChecksSavesAndSignsOut() {
        open("Profil", "Profilni tahrirlash")
        open("Profilni tahrirlash", "Ism familiya")
        field("Ism familiya").performTextClearance()
        rule.onNodeWithText("Saqlash").performClick()
        rule.onNodeWithText("Ism familiya bo‘sh bo‘lishi mumkin emas.").assertExists()

        field("Ism familiya").performTextInput("Jasur Yangi")
        field("Qo‘shimcha telefon raqam").performTextInput("+998 90 765")
        rule.onNodeWithText("Saqlash").performClick()
        rule.onNodeWithText("Noto‘g‘ri format. Namuna: +998901234567").assertExists()

        // Typed text is appended, giving "+998 90 765-43-21"; the saved value is normalised to
        // "+998907654321", as the server check below confirms.
        field("Qo‘shimcha telefon raqam").performTextInput("-43-21")
        rule.onNodeWithText("Saqlash").performClick()
        waitFor("Qo‘shimcha telefon raqam: +998907654321")
        rule.onNodeWithText("Jasur Yangi").assertExists()
        assertEquals(MeResponse("Jasur Yangi", "+998907654321"), runBlocking { ApiClient.api.getMe() })

        open("Profilni tahrirlash", "Profildan chiqish")
        rule.onNodeWithText("Profildan chiqish").performClick()
        // Signing out takes a second tap on "Chiqish" after the exit entry and lands on the screen
        // with the search field.
        open("Chiqish", "Mahsulot qidirish")
        // The token store holds an empty string after sign-out, while AuthState's in-memory token
        // becomes null.
        assertEquals("", runBlocking { TokenStore(ctx).tokenFlow().first() })
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Katalog").fetchSemanticsNodes(); AuthState.token.value == null }
    }

    @Test
    fun darkThemeIsKeptAcrossStarts() {
        val store = SettingsStore(ctx)
        // The app sets light status-bar icons from the theme it applied: off while dark.
        fun lightBars() =
            rule.activity.window.let { WindowInsetsControllerCompat(it, it.decorView).isAppearanceLightStatusBars }
        try {
            runBlocking { store.setForceDark(false) }
            open("Profil", "Sozlamalar")
            open("Sozlamalar", "Qorong'ulik mavzusi")
            // Starts off because the store was set to false above; the tap must persist true,
            // which settle waits for.
            rule.onNode(isToggleable()).assertIsOff().performClick()
            settle { runBlocking { store.forceDarkFlow().first() } }

            // A new activity instance must read the stored setting: dark status-bar icons and the
            // toggle on.
            rule.activityRule.scenario.recreate()
            settle { !lightBars() }
            waitFor("Yoqilgan")
            rule.onNode(isToggleable()).assertIsOn()

            rule.onNode(isToggleable()).performClick()
            waitFor("(Sistema) mavzusi")
            settle { lightBars() }
            assertFalse(runBlocking { store.forceDarkFlow().first() })
        } finally {
            // Reset whatever the outcome, so the stored setting does not carry into other tests.
            runBlocking { store.setForceDark(false) }
        }
    }

    @Test
    fun supportOpensAndCopiesTelegramAndPhone() {
        open("Profil", "Yordam")
        open("Yordam", "Telegramda ochish")
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Drops activities started earlier, so the next started activity checked below is the one
        // from the tap.
        shadowOf(rule.activity).clearNextStartedActivities()
        // Scrolls the node into view before clicking; index picks among labels that appear twice,
        // such as the two copy buttons.
        fun tap(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

        tap("Telegramda ochish")
        shadowOf(rule.activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://t.me/example_helpdesk", it.dataString)
        }
        tap("Nusxalash")
        assertEquals("https://t.me/example_helpdesk", clipboard.primaryClip!!.getItemAt(0).text.toString())

        tap("Qo'ng'iroq")
        shadowOf(rule.activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:+10000000000", it.dataString)
        }
        tap("Nusxalash", 1)
        assertEquals("+10000000000", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Both launched intents were already taken, so the copy taps started nothing.
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }

    private companion object {
        const val PHONE = "+998333334455"
    }
}
