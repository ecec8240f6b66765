package dev.brirenia.sandbox

import org.json.JSONObject

// Parse one CC renderer frame into SbEvents. We only care about assistant blocks.
fun parseWsFrame(raw: String): List<SbEvent> {
    return try {
        val o = JSONObject(raw)
        when (o.optString("type")) {
            "assistant" -> {
                val content = o.optJSONObject("message")?.optJSONArray("content") ?: return emptyList()
                buildList {
                    for (i in 0 until content.length()) {
                        val b = content.getJSONObject(i)
                        when (b.optString("type")) {
                            "text" -> b.optString("text").takeIf { it.isNotBlank() }?.let { add(SbEvent.AgentText(it)) }
                            "tool_use" -> add(SbEvent.ToolUse(b.optString("name")))
                        }
                    }
                }
            }
            "result" -> listOf(SbEvent.TurnDone)
            else -> emptyList() // any other frame type — ignore
        }
    } catch (_: Exception) { emptyList() }
}

// Map the current canvas to the renderable model. Canvas data is at
// root.layouts[activeId].
fun parseCanvas(root: JSONObject): CanvasView {
    val index = root.optJSONObject("index")
    val activeId = index?.optString("activeId").orEmpty()
    val layouts = root.optJSONObject("layouts") ?: JSONObject()
    // Prefer the active canvas; fall back to the first layout present.
    val activeKey = if (layouts.optJSONObject(activeId) != null) activeId else layouts.keys().let { if (it.hasNext()) it.next() else activeId }
    val layout = layouts.optJSONObject(activeKey) ?: JSONObject()
    val name = index?.optJSONArray("canvases")?.let { arr ->
        (0 until arr.length()).map { arr.optJSONObject(it) }
            .lastOrNull { it?.optString("id") == activeKey }?.optString("name", "canvas")
    } ?: "canvas"

    val settings = layout.optJSONObject("panelSettings") ?: JSONObject()
    val panels = mutableListOf<CvPanel>()
    layout.optJSONObject("openPanels")?.let { op ->
        op.keys().forEach { id ->
            val p = op.optJSONObject(id) ?: return@forEach
            val s = settings.optJSONObject(id)
            val type = id.takeWhile { it.isLetter() }.ifEmpty { "panel" }
            val r = p.optDouble("x", 0.0).toFloat()
            val c = p.optDouble("y", 0.0).toFloat()
            val sid = s?.optString("sessionId")?.takeIf { it.isNotEmpty() && it != "null" }
            panels += CvPanel(id, r, c, type, sid)
        }
    }
    val sections = mutableListOf<CvSection>()
    layout.optJSONArray("canvasSections")?.let { arr ->
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { s ->
            sections += CvSection(
                s.optDouble("x", 0.0).toFloat(), s.optDouble("y", 0.0).toFloat(),
                s.optDouble("width", 300.0).toFloat(), s.optDouble("height", 200.0).toFloat(),
                s.optString("label", "section")
            )
        }
    }
    val ocards = mutableListOf<CvOverseerCard>()
    layout.optJSONArray("overseerCards")?.let { arr ->
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { c ->
            ocards += CvOverseerCard(
                c.optString("title", "card"),
                c.optString("column").takeIf { it.isNotEmpty() },
                c.optDouble("x", 0.0).toFloat(), c.optDouble("y", 0.0).toFloat()
            )
        }
    }
    val pins = mutableListOf<CvCardPin>()
    layout.optJSONArray("canvasCards")?.let { arr ->
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { c ->
            pins += CvCardPin(c.optInt("cardId"), c.optDouble("x", 0.0).toFloat(), c.optDouble("y", 0.0).toFloat())
        }
    }
    val bubbles = mutableListOf<CvBubble>()
    layout.optJSONArray("thoughtBubbles")?.let { arr ->
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { b ->
            val acts = mutableListOf<CvBubbleAction>()
            b.optJSONArray("actions")?.let { aa ->
                for (j in 0 until aa.length()) aa.optJSONObject(j)?.let {
                    acts += CvBubbleAction(it.optString("label", ""), it.optString("value", ""))
                }
            }
            bubbles += CvBubble(b.optDouble("x", 0.0).toFloat(), b.optDouble("y", 0.0).toFloat(), b.optString("message"), acts)
        }
    }
    val nodes = mutableListOf<CvNode>()
    layout.optJSONArray("worldMindmapNodes")?.let { arr ->
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { n ->
            nodes += CvNode(
                n.optString("id"), n.optDouble("x", 0.0).toFloat(), n.optDouble("y", 0.0).toFloat(),
                n.optString("label", ""),
                n.optString("parentId").takeIf { it.isNotEmpty() && it != "null" },
                n.optString("color").takeIf { it.isNotEmpty() && it != "null" }
            )
        }
    }
    return CanvasView(name, panels, sections, ocards, pins, bubbles, nodes)
}

/** What one daemon frame means to the chat: agent text, a tool call, or the end of a turn. */
sealed class SbEvent {
    data class AgentText(val text: String) : SbEvent()
    data class ToolUse(val name: String) : SbEvent()
    object TurnDone : SbEvent()
}
