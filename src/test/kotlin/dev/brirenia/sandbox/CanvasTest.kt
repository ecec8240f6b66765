package dev.brirenia.sandbox

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubRule

@RunWith(RobolectricTestRunner::class)
class CanvasTest {
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun tapWorld(v: CanvasView, x: Float, y: Float) {
        val size = rule.onRoot().fetchSemanticsNode().size
        val (s, o) = fitToContent(v, size.width.toFloat(), size.height.toFloat())!!
        rule.onRoot().performTouchInput { click(Offset(x * s + o.x, y * s + o.y)) }
    }

    @Test fun drawsTheCanvasLiveAndActsOnTaps() {
        val api = SandboxApi(SandboxConfig(rule.activity))
        rule.onNodeWithText("Canvas").performClick()
        rule.waitForText("Team canvas")
        rule.waitForText("live")
        rule.drawOnce()
        val v = api.fetchCanvas()
        // A runtime note shows when a session ends a turn.
        api.sendMessage("a1b2c3d4e5f6", "hi")
        rule.waitForText("api refactor finished a turn")
        // A bubble's answer goes to the overseer.
        tapWorld(v, 150f, 357f)
        rule.onNodeWithText("Merge the API branch?").assertExists()
        rule.onNodeWithText("Yes").performClick()
        rule.waitUntil(5_000) { api.overseerHistory().lastOrNull()?.userText == "[User chose: yes] for: Merge the API branch?" }
        // A panel with a session opens its chat.
        tapWorld(v, 190f, 140f)
        rule.onNodeWithText("open session chat →").performClick()
        rule.waitForText("live")
        rule.onNodeWithText("agent").assertExists()
    }
}

class CanvasRulesTest {
    private val layouts = JSONObject("""{
        "index": {"activeId": "b", "canvases": [{"id": "a", "name": "First"}, {"id": "b", "name": "Second"}]},
        "layouts": {"a": {}, "b": {
            "openPanels": {"agent-1": {"x": 10, "y": 20}, "42": {"x": 1, "y": 2}},
            "panelSettings": {"agent-1": {"sessionId": "s1"}, "42": {"sessionId": "null"}},
            "canvasSections": [{"x": 3, "y": 4, "label": "Zone"}],
            "overseerCards": [{"title": "Card", "column": "", "x": 5, "y": 6}],
            "canvasCards": [{"cardId": 7, "x": 8, "y": 9}],
            "thoughtBubbles": [{"x": 11, "y": 12, "message": "Go?", "actions": [{"label": "Yes", "value": "yes"}]}],
            "worldMindmapNodes": [{"id": "n", "x": 13, "y": 14, "label": "Node", "parentId": "null", "color": null}]}}}""")

    @Test fun readsTheActiveLayoutAndEachKind() {
        val v = parseCanvas(layouts)
        assertEquals("Second", v.name)
        assertEquals(listOf(CvPanel("agent-1", 10f, 20f, "agent", "s1"), CvPanel("42", 1f, 2f, "panel", null)), v.panels)
        assertEquals(listOf(CvSection(3f, 4f, 300f, 200f, "Zone")), v.sections)
        assertEquals(listOf(CvOverseerCard("Card", null, 5f, 6f)), v.overseerCards)
        assertEquals(listOf(CvCardPin(7, 8f, 9f)), v.cardPins)
        assertEquals(listOf(CvBubble(11f, 12f, "Go?", listOf(CvBubbleAction("Yes", "yes")))), v.bubbles)
        assertEquals(listOf(CvNode("n", 13f, 14f, "Node", null, null)), v.nodes)
    }

    @Test fun unknownActiveIdFallsBackToTheFirstLayout() {
        layouts.getJSONObject("index").put("activeId", "gone")
        val v = parseCanvas(layouts)
        assertEquals("First", v.name)
        assertEquals(emptyList<CvPanel>(), v.panels)
        assertEquals("canvas", parseCanvas(JSONObject()).name)
    }

    @Test fun hitTestPrefersPanelsThenCardsThenBubblesThenNodes() {
        val panel = CvPanel("p", 0f, 0f, "agent", null)
        val card = CvOverseerCard("c", null, 0f, 0f)
        val bubble = CvBubble(0f, 0f, "b", emptyList())
        val node = CvNode("n", 10f, 10f, "n", null, null)
        val all = CanvasView("c", listOf(panel), emptyList(), listOf(card), emptyList(), listOf(bubble), listOf(node))
        val at = Offset(20f, 20f)
        assertEquals(CvHit.Panel(panel), hitTest(all, at))
        assertEquals(CvHit.OCard(card), hitTest(all.copy(panels = emptyList()), at))
        assertEquals(CvHit.Bubble(bubble), hitTest(all.copy(panels = emptyList(), overseerCards = emptyList()), at))
        assertEquals(CvHit.Node(node), hitTest(all.copy(panels = emptyList(), overseerCards = emptyList(), bubbles = emptyList()), at))
        assertNull(hitTest(all, Offset(2000f, 2000f)))
        assertNull(hitTest(null, at))
    }

    @Test fun fitCentresTheContentOrLeavesAnEmptyCanvas() {
        val one = CanvasView("c", listOf(CvPanel("p", 0f, 0f, "agent", null)), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        assertEquals(1.2f to Offset(320f, 264f), fitToContent(one, 1000f, 720f))
        assertNull(fitToContent(one.copy(panels = emptyList()), 1000f, 720f))
    }
}
