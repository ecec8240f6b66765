/*
 * Shows a graph viewer screen. It fetches the graph for the chosen tab, passes it to runLayoutJob,
 * and draws the nodes and edges on a Canvas that can be panned, zoomed and tapped. A tapped node
 * opens a detail sheet. The screen keeps a shared view transform, screen = world × scale + offset.
 * Whenever fitted is false, the next draw refits that transform to the graph's bounds, which
 * happens after a load or when the fit button is pressed.
 */
package dev.brirenia.sandbox

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Several spellings of bugfix map to the same red. "feature" and "fact" share a green, and
 * "turn_assistant" and "decision" share a purple. Any other key falls to the else colour.
 */
private fun graphNodeColor(typeKey: String): Color = when (typeKey) {
    "bugfix", "bug fix", "bug_fix" -> Color(0xFFEF4444)
    "change" -> Color(0xFF9CA3AF)
    "turn_assistant" -> Color(0xFFA855F7)
    "feature" -> Color(0xFF22C55E)
    "refactor" -> Color(0xFFF59E0B)
    "turn_user" -> Color(0xFF6366F1)
    "discovery" -> Color(0xFF38BDF8)
    "fact" -> Color(0xFF22C55E)
    "topic" -> Color(0xFF14B8A6)
    "decision" -> Color(0xFFA855F7)
    else -> Color(0xFF8B5CF6)
}

/**
 * runLayout and the drawing code use a and b as indices into the graph's node list, so they must
 * lie in 0 until nodes.size.
 */
data class GraphEdge(val a: Int, val b: Int)

// Force-directed layout: nodes start on a jittered circle, then repel each other,
// get pulled towards the origin and along edges, with a cooling step size.
internal fun runLayout(g: GraphData) {
    val nodes = g.nodes
    val n = nodes.size
    if (n == 0) return
    nodes.forEachIndexed { i, node ->
        val a = i.toFloat() / max(1, n) * 2f * PI.toFloat()
        // Uses a radius of 300 plus a random shift in [-40, 40) on each axis, so nodes never start
        // perfectly symmetric.
        node.x = cos(a) * 300f + (Math.random().toFloat() - 0.5f) * 80f
        node.y = sin(a) * 300f + (Math.random().toFloat() - 0.5f) * 80f
        // Velocities are reset so momentum from an earlier layout of the same nodes does not carry
        // over.
        node.vx = 0f
        node.vy = 0f
    }
    for (step in 0 until 260) {
        // The step size cools linearly from 0.12 at step 0 and reaches its 0.02 floor around step
        // 217; at step 130 it is 0.06.
        val alpha = max(0.02f, (260 - step) / 260f * 0.12f)
        for (i in 0 until n) {
            val a = nodes[i]
            // Visits each unordered pair once and applies equal and opposite pushes, which costs
            // O(n²) per step.
            for (j in i + 1 until n) {
                val b = nodes[j]
                var dx = b.x - a.x
                var dy = b.y - a.y
                // The floor of 1 prevents division by zero. Coincident nodes still get a zero
                // direction and do not push each other.
                val d2 = max(1f, dx * dx + dy * dy)
                // 360000 is 600², so pairs more than 600 units apart skip repulsion.
                if (d2 < 360000f) {
                    val d = sqrt(d2)
                    // The force equals 25600·alpha/d². For example, with alpha = 0.12 and d = 100
                    // it is about 0.31.
                    val f = 3200f / d2 * alpha * 8f
                    dx /= d
                    dy /= d
                    a.vx -= dx * f
                    a.vy -= dy * f
                    b.vx += dx * f
                    b.vy += dy * f
                }
            }
            // The pull towards the origin grows with distance from it. At alpha = 0.12, a node at
            // x = 300 loses 0.432 from vx.
            a.vx -= a.x * 0.0015f * alpha * 8f
            a.vy -= a.y * 0.0015f * alpha * 8f
        }
        for (e in g.edges) {
            val s = nodes[e.a]
            val t = nodes[e.b]
            val dx = t.x - s.x
            val dy = t.y - s.y
            val d = max(1f, sqrt(dx * dx + dy * dy))
            // Acts as a spring with rest length 130; dividing by d makes dx·f a unit direction
            // times the stretch. For d = 230 at alpha = 0.12, each end moves 1.92 along the edge,
            // and edges shorter than 130 push apart.
            val f = (d - 130f) * 0.02f * alpha * 8f / d
            s.vx += dx * f
            s.vy += dy * f
            t.vx -= dx * f
            t.vy -= dy * f
        }
        // Moves each node by its velocity, then damps the velocity by 0.85 so the motion dies out.
        for (p in nodes) {
            p.x += p.vx
            p.y += p.vy
            p.vx *= 0.85f
            p.vy *= 0.85f
        }
    }
}

/**
 * The radius is 9 plus 2.5 per degree, capped at 26. Degree 3 gives 16.5, and degree 7 or more
 * hits the cap.
 */
private fun nodeRadius(node: GraphNode): Float = min(26f, node.deg * 2.5f + 9f)

@Composable
fun GraphsScreen(cfg: SandboxConfig, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // remember has no key, so a new cfg does not recreate the api object.
    val api = remember { SandboxApi(cfg) }
    val textMeasurer = rememberTextMeasurer()

    // Holds one of the keys used by the tab row below, "knowledge" or "sessions".
    val tab = remember { mutableStateOf("knowledge") }
    val graph = remember { mutableStateOf<GraphData?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<GraphNode?>(null) }

    // graph-local view state
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // When false, the next draw calls fitToContent; it is cleared after loads and by the fit
    // button.
    val fitted = remember { mutableStateOf(false) }

    // Fit the view to the graph's bounds
    fun fitToContent(g: GraphData, w: Float, h: Float) {
        if (g.nodes.isEmpty()) return
        // The 80-unit margin also keeps the span at 160 or more, so a single node never divides by
        // zero.
        val minX = g.nodes.minOf { it.x } - 80f; val maxX = g.nodes.maxOf { it.x } + 80f
        val minY = g.nodes.minOf { it.y } - 80f; val maxY = g.nodes.maxOf { it.y } + 80f
        // For example, a 1000×2000 canvas with an 800×500 span gives min(1.25, 4) = 1.25. The
        // result is clamped to 0.1–2.
        val s = min(w / (maxX - minX), h / (maxY - minY)).coerceIn(0.1f, 2f)
        scale.value = s
        // Places the midpoint of the bounds at the centre of the canvas.
        offset.value = Offset(w / 2f - ((minX + maxX) / 2f) * s, h / 2f - ((minY + maxY) / 2f) * s)
    }

    // Keyed on the tab, so switching tabs cancels the running load and starts a new one.
    LaunchedEffect(tab.value) {
        loading.value = true; error.value = null; selected.value = null
        try {
            val g = fetchGraphJob(api, tab)
            runLayoutJob(g)
            // The earlier graph stays shown until this assignment replaces it.
            graph.value = g; fitted.value = false
            // A cancelled load leaves error and loading to the load that replaced it.
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message }
        loading.value = false
    }

    // Reading the state values inside the draw lambda makes Compose redraw when the graph, scale,
    // offset, fitted flag or selection change.
    val drawGraph: DrawScope.() -> Unit = remember(textMeasurer) {
        {
            // world -> screen transform
            fun toScreen(p: Offset): Offset = p * scale.value + offset.value

            val g = graph.value
            if (g != null) {
                // Fitting happens here because the canvas size is only known while drawing.
                if (!fitted.value) { fitToContent(g, size.width, size.height); fitted.value = true }

                // edges
                for (e in g.edges) {
                    val a = g.nodes[e.a]; val b = g.nodes[e.b]
                    drawLine(Color(0xFF8B5CF6).copy(alpha = 0.25f), toScreen(Offset(a.x, a.y)),
                        toScreen(Offset(b.x, b.y)), strokeWidth = max(0.8f, scale.value * 1.2f))
                }
                // nodes
                for (n in g.nodes) {
                    val c = toScreen(Offset(n.x, n.y))
                    val col = graphNodeColor(n.typeKey)
                    // Selection is compared by identity, so only the exact node object from this
                    // graph gets the halo.
                    if (n === selected.value) drawCircle(col.copy(alpha = 0.3f),
                        radius = (nodeRadius(n) + 10f) * scale.value, center = c)
                    // The 0.3 floor keeps nodes visible when zoomed far out.
                    drawCircle(col.copy(alpha = 0.9f), radius = nodeRadius(n) * max(scale.value, 0.3f), center = c)
                }
                // labels (cheap LOD)
                if (scale.value > 0.5f) {
                    for (n in g.nodes) {
                        val c = toScreen(Offset(n.x, n.y))
                        val txt = n.label.take(26)
                        val layout = textMeasurer.measure(AnnotatedString(txt),
                            TextStyle(color = fg.copy(alpha = 0.8f), fontSize = 10.sp))
                        drawText(layout, topLeft = c + Offset(nodeRadius(n) * scale.value + 4f, -layout.size.height / 2f))
                    }
                }
            }
        }
    }

    Box(Modifier.fillMaxSize().background(bg)) {
        Canvas(
            modifier = Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale.value = (scale.value * zoom).coerceIn(0.05f, 6f)
                        offset.value += pan
                    }
                }
                .pointerInput(graph.value) {
                    detectTapGestures { tap ->
                        val g = graph.value ?: return@detectTapGestures
                        // Inverts the view transform to get world coordinates.
                        val world = (tap - offset.value) / scale.value
                        // lastOrNull picks the node drawn on top. The 24-unit slack is in world
                        // units, so it grows on screen as you zoom in. A miss clears the
                        // selection.
                        val hit = g.nodes.lastOrNull { n -> (world - Offset(n.x, n.y)).getDistance() < nodeRadius(n) + 24f }
                        selected.value = hit
                    }
                },
            onDraw = drawGraph
        )

        // Header
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("←", color = fg, fontSize = 22.sp, modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
            Spacer(Modifier.width(4.dp))
            Column {
                Text("Graphs", color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(graph.value?.let { "${it.nodes.size} nodes · ${it.edges.size} edges" } ?: "loading…",
                    color = muted, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            Text("⟳", color = muted, fontSize = 20.sp,
                modifier = Modifier.clickable {
                    // This runs in the screen's scope rather than the tab effect, so a tab change
                    // does not cancel it.
                    scope.launch { loadGraph(loading, error, api, tab, graph, fitted) }
                }.padding(8.dp))
            Text("⤢", color = muted, fontSize = 20.sp,
                modifier = Modifier.clickable { fitted.value = false }.padding(8.dp))
            if (loading.value) CircularProgressIndicator(Modifier.size(18.dp), color = teal, strokeWidth = 2.dp)
        }

        // Graph tabs
        Row(Modifier.statusBarsPadding().padding(start = 16.dp, top = 52.dp),
            verticalAlignment = Alignment.CenterVertically) {
            for ((key, label) in listOf("knowledge" to "🕸 Knowledge", "sessions" to "🧭 Sessions")) {
                val a = tab.value == key
                Text(label, color = if (a) bg else muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 8.dp).background(
                        if (a) teal else CardBg, RoundedCornerShape(16.dp))
                        .clickable { if (tab.value != key) tab.value = key }
                        .padding(horizontal = 14.dp, vertical = 7.dp))
            }
        }

        // The error text is drawn over any graph still shown from before.
        error.value?.let { e ->
            Text("⚠ $e", color = Color(0xFFFF8A7A), fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center).padding(24.dp))
        }

        // Node detail sheet
        selected.value?.let { n ->
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
                    .navigationBarsPadding()
                    .background(CardBg, RoundedCornerShape(18.dp)).padding(16.dp)) {
                Text(n.typeKey.ifEmpty { "node" }, color = graphNodeColor(n.typeKey),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(4.dp))
                Text(n.label, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The detail text is shown only when it adds something beyond the label, and it is
                // cut to 500 characters.
                if (n.detail.isNotEmpty() && n.detail != n.label) {
                    Spacer(Modifier.size(6.dp))
                    Text(n.detail.take(500), color = muted, fontSize = 12.sp)
                }
                Spacer(Modifier.size(8.dp))
                Text("close", color = muted, fontSize = 12.sp,
                    modifier = Modifier.clickable { selected.value = null }.padding(4.dp))
            }
        }
    }
}
