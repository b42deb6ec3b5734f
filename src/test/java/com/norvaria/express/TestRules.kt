package com.norvaria.express

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Starts the backend stand-in and runs [prepare] before the wrapped rule starts the activity, and
 * [restore] after the test, whether it passed or not.
 *
 * It also runs what the closed activity left on the main looper. Robolectric clears that queue
 * before the next test, and Compose's AndroidUiDispatcher, which lives as long as the JVM, would
 * lose a dispatch it had posted there and wait for it forever; the next test then never gets idle.
 */
internal fun backendThen(prepare: (Context) -> Unit, restore: (Context) -> Unit = {}): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            TestBackend.server
            val context: Context = ApplicationProvider.getApplicationContext()
            prepare(context)
            try { base.evaluate() } finally {
                shadowOf(Looper.getMainLooper()).idle()
                restore(context)
            }
        }
    }
}

/** Waits for a node; on a timeout prints what is on screen. */
internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeout: Long = 15_000) = try {
    waitUntil(timeout) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println("Not found: ${matcher.description}\n" + onRoot().printToString())
    throw e
}

internal fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    waitFor(hasText(text, substring))
