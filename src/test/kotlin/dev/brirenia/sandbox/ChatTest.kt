package dev.brirenia.sandbox

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.StubRule

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun openChat() {
        rule.waitForText("api refactor")
        rule.onNodeWithText("api refactor").performClick()
        rule.waitForText("live")
    }

    @After fun quietMic() = ShadowAudioRecord.clearSource()

    @Test fun sendsAndStreamsTheReply() {
        openChat()
        // An empty input sends nothing.
        rule.onNodeWithText("send").performClick()
        rule.onNodeWithText("working…").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("hello there")
        rule.onNodeWithText("send").performClick()
        rule.onNodeWithText("hello there").assertExists()
        rule.onNodeWithText("working…").assertExists()
        rule.waitForText("You said 2 words: hello there")
        rule.waitForText("⚙ count_words")
        rule.waitForNoText("working…")
        server.stub.stop()
        rule.waitUntil(10_000) { listOf("closed", "disconnected").any { rule.onAllNodesWithTextExist(it) } }
        rule.onNodeWithText("←").performClick()
        rule.onNodeWithText("SANDBOX").assertExists()
    }

    @Test fun dictationAsksThenFillsTheInputUntilStopped() {
        openChat()
        rule.onNodeWithText("🎙").performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Stands in for the microphone: 100 ms of silence a read, as a real one paces.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(100); return sizeInBytes
            }
        })
        SandboxConfig(rule.activity).voiceLang = "DE"
        rule.onNodeWithText("🎙").performClick()
        rule.waitForText("bytes (de)", substring = true)
        rule.waitUntil(10_000) { rule.onAllNodesWithTextExist("heard 500 ms") }
        rule.onNodeWithText("■").performClick()
        rule.onNodeWithText("bytes (de)", substring = true).assertDoesNotExist()
        rule.onNode(hasSetTextAction() and hasText("heard 500 ms")).assertExists()
        rule.onNodeWithText("🎙").assertExists()
    }
}

class ParseWsFrameTest {
    @Test fun assistantBlocksBecomeTextAndToolEvents() {
        val frame = """{"type":"assistant","message":{"content":[{"type":"text","text":"hi"},{"type":"text","text":"  "},
            {"type":"tool_use","name":"grep"},{"type":"thinking","thinking":"x"}]}}"""
        assertEquals(listOf(SbEvent.AgentText("hi"), SbEvent.ToolUse("grep")), parseWsFrame(frame))
        assertEquals(emptyList<SbEvent>(), parseWsFrame("""{"type":"assistant"}"""))
    }

    @Test fun resultEndsTheTurnAndOtherFramesAreIgnored() {
        assertEquals(listOf(SbEvent.TurnDone), parseWsFrame("""{"type":"result","subtype":"success"}"""))
        assertTrue(parseWsFrame("""{"type":"system"}""").isEmpty())
        assertTrue(parseWsFrame("not json").isEmpty())
    }
}
