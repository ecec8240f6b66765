/*
 * Opens the Overseer tab and checks that the stub's stored history is shown, that an empty send
 * adds nothing, and that a typed message streams a reply. The reply shows a ▌ cursor while the
 * stub sends deltas and settles as a plain message after the done frame.
 */
package dev.brirenia.sandbox

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubRule

@RunWith(RobolectricTestRunner::class)
class OverseerTest {
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun historyThenAStreamedReply() {
        rule.onNodeWithText("Overseer").performClick()
        rule.waitForText("What is everyone working on?")
        rule.onNodeWithText("Two sessions: api refactor is idle, web is working.").assertExists()
        rule.onNodeWithText("Remind me at five").assertExists()
        rule.onNodeWithText("send").performClick()
        // Still the two history turns, so pressing send with an empty field posted nothing.
        assertEquals(2, SandboxApi(SandboxConfig(rule.activity)).overseerHistory().size)
        rule.onNode(hasSetTextAction()).performTextReplacement("status please")
        rule.onNodeWithText("send").performClick()
        rule.onNodeWithText("status please").assertExists()
        // While it streams the reply has its cursor; then it stays as a message without one.
        rule.waitForText("▌", substring = true)
        // The stub replies "Noted (N chars): text". "status please" is 13 characters, so N is 13.
        rule.waitForText("Noted (13 chars): status please")
        rule.onNodeWithText("▌", substring = true).assertDoesNotExist()
        rule.onNodeWithText("←").performClick()
        rule.onNodeWithText("SANDBOX").assertExists()
    }
}
