package com.norvaria.express.account

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norvaria.express.MainActivity
import com.norvaria.express.TestBackend
import com.norvaria.express.backendThen
import com.norvaria.express.data.store.AuthState
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the sign-in screen does not scroll, and Robolectric's default one cuts its button off.
@Config(qualifiers = "w411dp-h891dp")
class SignInTest {
    // The rule's default dispatcher is unconfined: after a request a screen's coroutine would go on on
    // OkHttp's or DataStore's thread, where navigating throws. This one resumes it on the main thread,
    // as the app's own frame dispatcher does on a device.
    private val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(backendThen(TestBackend::signOut)).around(rule)

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun openLoginFromProfile() {
        waitText("Profil")
        rule.onNodeWithText("Profil").performClick()
        waitText("Kirish")
        rule.onNodeWithText("Kirish").performClick()
        waitText("Xush kelibsiz!")
    }

    private fun enterPhone(phone: String) = rule.onNodeWithText("Telefon raqam").performTextReplacement(phone)
    private fun tickTerms() = rule.onNodeWithContentDescription("Foydalanish shartlariga roziman").performClick()
    private fun requestCode() = rule.onNodeWithText("Kod olish").performClick()
    private fun otpLines(phone: String) = TestBackend.server.logLines().count { it.startsWith("OTP for $phone:") }

    /** Phone and code, with a wrong code first; the user lands back on the profile that asked. */
    @Test
    fun signInFromProfileReturnsToProfile() {
        val phone = "+998901234567"
        // What the app's HTTP client writes to the log.
        val logged = StringBuffer()
        val log = object : Handler() {
            override fun publish(record: LogRecord) { logged.appendLine(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        val root = Logger.getLogger("").apply { addHandler(log) }
        openLoginFromProfile()
        TestBackend.advance(61)
        enterPhone(phone)
        tickTerms()
        requestCode()
        waitText("Kodni qayta yuborish")
        val code = TestBackend.lastCode(phone)

        rule.onNodeWithText("Kod").performTextReplacement("%06d".format((code.toInt() + 1) % 1_000_000))
        rule.onNodeWithText("Kirish").performClick()
        waitText("Kod noto'g'ri yoki muddati tugagan. Qayta urinib ko'ring.")

        rule.onNodeWithText("Kod").performTextReplacement(code)
        rule.onNodeWithText("Kirish").performClick()
        waitText("Telefon raqam: $phone")
        // Once the app has taken the new session in, nothing else may move the user away.
        rule.waitUntil(10_000) { AuthState.token.value != null }
        rule.waitForIdle()
        rule.onNodeWithText("Profilni tahrirlash").assertIsDisplayed()
        rule.onNodeWithText("Telefon raqam: $phone").assertIsDisplayed()
        // The code and the issued token stay out of the log.
        root.removeHandler(log)
        assertFalse(code in logged)
        assertFalse(AuthState.token.value!! in logged)
    }

    @Test
    fun codeRequestShowsNotRegisteredDialogBotButtonAndWaitText() {
        openLoginFromProfile()
        enterPhone("+998990000000")
        tickTerms()
        requestCode()
        waitText("Bu telefon raqami topilmadi.", substring = true)
        rule.onNodeWithText("Telegram botga o'tish").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("tg://resolve?domain=sample_shop_helper&start=app", shadowOf(app).nextStartedActivity.dataString)

        // A second request within a minute of the first is refused with the seconds to wait.
        TestBackend.advance(61)
        enterPhone("+998971112233")
        requestCode()
        waitText("Kodni qayta yuborish")
        rule.onNodeWithText("<").performClick()
        requestCode()
        waitText("Iltimos 60 soniya kuting va qayta urinib ko'ring.")
    }

    @Test
    fun phoneAndCodeChecksPolicyPageAndResendAfterCountdown() {
        val phone = "+998333334455"
        openLoginFromProfile()
        enterPhone("+99890123")
        tickTerms()
        requestCode()
        rule.onNodeWithText("Telefon raqam noto'g'ri. Masalan: +998012345678").assertIsDisplayed()

        // The keyboard's Done skips the disabled button but still needs the terms ticked.
        tickTerms()
        enterPhone(phone)
        rule.onNodeWithText("Telefon raqam").performImeAction()
        rule.onNodeWithText("Davom etish uchun foydalanish shartlarini qabul qiling.").assertIsDisplayed()

        rule.onNodeWithText("Foydalanish shartlariga").performClick()
        waitText("Versiya: 1.0")
        rule.onNodeWithText("uchinchi shaxslarga berilmaydi", substring = true).assertIsDisplayed()
        rule.onNodeWithContentDescription("Orqaga").performClick()

        TestBackend.advance(61)
        val sent = otpLines(phone)
        tickTerms()
        requestCode()
        waitText("Kodni qayta yuborish")
        rule.onNodeWithText("Kod").performTextReplacement("123")
        rule.onNodeWithText("Kirish").performClick()
        waitText("Kod noto'g'ri (kamida 4 ta raqam).")

        val resend = rule.onNodeWithText("Kodni qayta yuborish").assertIsNotEnabled()
        rule.mainClock.advanceTimeBy(60_000)
        resend.assertIsEnabled()
        TestBackend.advance(61)
        resend.performClick()
        rule.waitUntil(10_000) { otpLines(phone) == sent + 2 }
        resend.assertIsNotEnabled()
        // Lets the new countdown run out, so the screen is idle when the test ends.
        rule.mainClock.advanceTimeBy(61_000)
    }
}
