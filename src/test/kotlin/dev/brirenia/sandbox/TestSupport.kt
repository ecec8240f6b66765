/*
 * Helpers shared by the Compose UI tests: waits on text in the unmerged semantics tree, a check
 * for text present right now, and a one-off draw of the activity window into an offscreen bitmap.
 */
package dev.brirenia.sandbox

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

/** Waits until a node shows [text] (or a text containing it). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) = try {
    // On a timeout, the catch prints the whole semantics tree before rethrowing, so a failure
    // shows what was on screen.
    waitUntil(timeout) { onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println(onRoot(useUnmergedTree = true).printToString()); throw e }

/** Waits until no node shows [text]. */
fun ComposeTestRule.waitForNoText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

/** Whether some node shows [text] now. */
fun ComposeTestRule.onAllNodesWithTextExist(text: String) =
    onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Draws the window once, as a display would; the canvases fit their content when first drawn. */
fun AndroidComposeTestRule<*, out androidx.activity.ComponentActivity>.drawOnce() {
    waitForIdle()
    val view = activity.window.decorView
    // A bitmap the size of the decor view. The view must already be laid out, which the
    // waitForIdle above provides.
    val bmp = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
    // Views may only be drawn on the UI thread.
    runOnUiThread { view.draw(android.graphics.Canvas(bmp)) }
    waitForIdle()
}
