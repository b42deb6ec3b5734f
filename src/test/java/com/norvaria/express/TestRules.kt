package com.norvaria.express

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/**
 * Starts the backend stand-in and runs [prepare] before the wrapped rule starts the activity, and
 * [restore] after the test, whether it passed or not.
 */
internal fun backendThen(prepare: (Context) -> Unit, restore: (Context) -> Unit = {}): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            TestBackend.server
            val context: Context = ApplicationProvider.getApplicationContext()
            prepare(context)
            try { base.evaluate() } finally { restore(context) }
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
