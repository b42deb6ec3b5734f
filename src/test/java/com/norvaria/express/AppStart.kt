/*
 * Launches the whole app once in a Robolectric sandbox and records what its first screen shows, as
 * a picture and as text. It asserts nothing; it fails only if the ready condition is not met
 * within thirty seconds.
 */
package com.norvaria.express

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendServer

/**
 * The app's start here: MainActivity under Robolectric, against the backend at -Dnorvaria.baseUrl
 * or, when none is given, the backend stand-in started in-process. Waits for the catalogue, saves
 * target/start.png and prints the texts on screen. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule is used only to
     * wait on and read its Compose hierarchy.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The property is set before the launch so the app picks up the in-process backend's
        // address.
        if (System.getProperty("norvaria.baseUrl") == null) {
            val backend = BackendServer.start()
            System.setProperty("norvaria.baseUrl", backend.baseUrl)
            println("backend stand-in at ${backend.baseUrl}")
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(30_000) {
                // Ready means Katalog is on screen and no indeterminate progress indicator is
                // left, so every loading spinner has finished.
                rule.onAllNodesWithText("Katalog").fetchSemanticsNodes().isNotEmpty() &&
                    rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
                        .fetchSemanticsNodes().isEmpty()
            }
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Drawing the decor view into a bitmap of its laid-out size gives real pixels
                // because the class runs with native graphics.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("picture: target/start.png")
            // Walks the unmerged semantics tree level by level; generateSequence stops once a
            // level has no children, because ifEmpty then returns null.
            rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                    .flatten()
                    .mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }
                    .flatten()
                    .forEach { println(it) }
            }
        }
    }
}
