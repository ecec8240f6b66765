/*
 * Draws a pannable, zoomable world-space canvas of section zones, a node graph, agent panels,
 * overseer cards, card pins, overseer bubbles and peer markers, with a header and a bottom sheet
 * for the tapped item. Data comes from one initial load off the main thread and from three streams
 * whose callbacks post to a main-looper Handler before writing Compose state. The camera is the
 * pair scale/offset: drawing maps world to screen through w2s, and taps map back with the inverse
 * before hitTest. fitToContent sets the camera once per reset of the fitted flag. Bubble, panel
 * and overseer card sizes are shared between drawing and hit testing.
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// World-space sizes of the drawn items
private val PanelSize = Size(300f, 160f)
/**
 * Each size is used both for drawing and by hitTest, and the panel and overseer card sizes also by
 * fitToContent, so changing one moves the tap area and the fitted bounds along with the drawing.
 */
private val OCardSize = Size(190f, 90f)
private val PinSize = Size(140f, 56f)
private val BubbleSize = Size(220f, 74f)

/** The 2D bubble/panel canvas screen. */
@Composable
fun CanvasScreen(cfg: SandboxConfig, onOpenChat: (sessionId: String, type: String) -> Unit, onBack: () -> Unit) {
    // System back calls the same onBack as the header arrow.
    BackHandler(onBack = onBack)

    // remember keeps one api and one Handler across recompositions, so the streams opened in the
    // effect below stay bound to the same api object.
    val api = remember { SandboxApi(cfg) }
    val main = remember { android.os.Handler(android.os.Looper.getMainLooper()) }
    val textMeasurer = rememberTextMeasurer()
    // Stays null until the first load or stream update arrives; until then the Canvas draws
    // nothing, and the header shows a spinner while error is also null.
    var view by remember { mutableStateOf<CanvasView?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var live by remember { mutableStateOf(false) }
    var activeIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var note by remember { mutableStateOf<String?>(null) }
    var others by remember { mutableStateOf<List<PresenceUser>>(emptyList()) }

    // Camera: world = (screen - offset) / scale
    var scale by remember { mutableStateOf(0.5f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var selected by remember { mutableStateOf<CvHit?>(null) }
    var fitted by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while the screen stays in composition.
    LaunchedEffect(Unit) {
        // An exception with no message shows as its name, so the spinner still stops.
        try { view = withContext(Dispatchers.IO) { loadCanvas(api) } } catch (e: Exception) { error = e.message ?: e.toString() }
    }
    DisposableEffect(Unit) {
        // live turns true only on a stream update, not on the initial load, so the header says
        // "loading…" until the first push.
        val content = api.openCanvasStream { v -> main.post { view = v; live = true; } }
        val runtime = api.openRuntimeStream({ ids -> main.post { activeIds = ids } },
                                       { m -> main.post { note = m } })
        val presence = api.openPresence("#6fe0c0") { u -> main.post { others = u } }
        // Each teardown is wrapped in runCatching, so a failure closing one stream still lets the
        // others close.
        onDispose { runCatching { content.cancel() }; runCatching { runtime.cancel() }; runCatching { presence.close(1000, null) } }
    }

    Box(Modifier.fillMaxSize().background(bg)) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Zoom multiplies scale within 0.03..3 and pan adds screen pixels to offset;
                    // offset is not adjusted for zoom, so content scales about the screen's
                    // top-left corner.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(0.03f, 3f)
                        offset += pan
                    }
                }
                .pointerInput(view) {
                    detectTapGestures { tap ->
                        selected = hitTest(view, (tap - offset) / scale)
                    }
                }
        ) {
            val v = view ?: return@Canvas
            // Fits once the Canvas has a size. If fitToContent returns null for an empty view, the
            // camera is left as is, but fitted is still set so it is not retried each frame.
            if (!fitted) {
                fitToContent(v, size.width, size.height)?.let { (s, o) -> scale = s; offset = o }
                fitted = true
            }
            fun w2s(wx: Float, wy: Float) = Offset(wx * scale + offset.x, wy * scale + offset.y)
            val tm = textMeasurer

            // section zones
            v.sections.forEach { s ->
                val tl = w2s(s.x, s.y)
                // Stroke width never goes below 1 px: at scale 0.5 the computed 0.75 becomes 1.
                drawRoundRect(teal.copy(alpha = 0.25f), topLeft = tl,
                    size = Size(s.w * scale, s.h * scale), cornerRadius = CornerRadius(16f * scale),
                    style = Stroke(width = max(1f, 1.5f * scale)))
                val sl = tm.measure(AnnotatedString(s.label.take(28)), TextStyle(color = muted, fontSize = 11.sp))
                // The label sits above the zone's top edge, lifted by its own height plus 2 px.
                drawText(sl, topLeft = tl + Offset(8f * scale, -sl.size.height - 2f))
            }

            // neural edges (below bubbles)
            val nodeById = v.nodes.associateBy { it.id }
            // Edges are drawn before node circles so the circles cover line ends; a parentId with
            // no matching node draws no edge.
            v.nodes.forEach { n ->
                n.parentId?.let { pid ->
                    nodeById[pid]?.let { p ->
                        drawLine(teal.copy(alpha = 0.14f), w2s(n.x, n.y), w2s(p.x, p.y), strokeWidth = 1.2f)
                    }
                }
            }

            // nodes
            v.nodes.forEach { n ->
                val c = w2s(n.x, n.y)
                // A missing colour uses the default hex, and an unparsable one falls back to teal.
                val col = try { Color(android.graphics.Color.parseColor(n.colorHex ?: "#6fe0c0")) } catch (_: Exception) { teal }
                // The radius has a floor: at scale 0.1 it is 9 × 0.35 = 3.15 px rather than 0.9
                // px.
                drawCircle(col.copy(alpha = 0.85f), radius = 9f * scale.coerceAtLeast(0.35f), center = c)
                // Label text size is fixed in sp and does not scale, so labels are hidden when
                // zoomed out below 0.25.
                if (scale > 0.25f) {
                    val nl = tm.measure(AnnotatedString(n.label.take(18)), TextStyle(color = fg.copy(alpha = 0.85f), fontSize = 10.sp))
                    drawText(nl, topLeft = c + Offset(-nl.size.width / 2f, 12f * scale + 2f))
                }
            }

            // agent panels
            v.panels.forEach { p ->
                val tl = w2s(p.x, p.y)
                val sz = Size(PanelSize.width * scale, PanelSize.height * scale)
                val col = typeColor(p.type)
                // Running panels are those whose id the runtime stream reported; their halo
                // extends 6 screen pixels on each side whatever the zoom.
                val running = p.id in activeIds
                if (running) {
                    drawRoundRect(col.copy(alpha = 0.35f), topLeft = tl - Offset(6f, 6f),
                        size = Size(sz.width + 12f, sz.height + 12f), cornerRadius = CornerRadius(18f * scale))
                }
                drawRoundRect(CardBg, topLeft = tl, size = sz, cornerRadius = CornerRadius(14f * scale))
                drawRoundRect(col.copy(alpha = if (running) 0.9f else 0.45f), topLeft = tl, size = sz,
                    cornerRadius = CornerRadius(14f * scale), style = Stroke(width = max(1f, 2f * scale)))
                drawCircle(col, radius = 5f * scale.coerceAtLeast(0.5f), center = tl + Offset(14f * scale, 14f * scale))
                // Each kind of item has its own zoom threshold below which its text is skipped.
                if (scale > 0.12f) {
                    val tlLabel = tm.measure(AnnotatedString(p.type.take(16)),
                        TextStyle(color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold))
                    drawText(tlLabel, topLeft = tl + Offset(24f * scale, 8f * scale))
                }
            }

            // overseer cards
            v.overseerCards.forEach { c ->
                val tl = w2s(c.x, c.y)
                val sz = Size(OCardSize.width * scale, OCardSize.height * scale)
                drawRoundRect(Color(0xFF2A2313), topLeft = tl, size = sz, cornerRadius = CornerRadius(10f * scale))
                drawRoundRect(Color(0xFFD9A431).copy(alpha = 0.55f), topLeft = tl, size = sz,
                    cornerRadius = CornerRadius(10f * scale), style = Stroke(max(1f, 1.5f * scale)))
                if (scale > 0.2f) {
                    val cl = tm.measure(AnnotatedString(c.title.take(22)), TextStyle(color = fg, fontSize = 10.sp))
                    drawText(cl, topLeft = tl + Offset(6f * scale, 6f * scale))
                }
            }

            // card pins
            v.cardPins.forEach { c ->
                val tl = w2s(c.x, c.y)
                drawRoundRect(Color(0xFF15202B), topLeft = tl, size = Size(PinSize.width * scale, PinSize.height * scale),
                    cornerRadius = CornerRadius(8f * scale))
                if (scale > 0.2f) {
                    val cl = tm.measure(AnnotatedString("card #${c.cardId}"), TextStyle(color = muted, fontSize = 10.sp))
                    drawText(cl, topLeft = tl + Offset(6f * scale, 6f * scale))
                }
            }

            // overseer bubbles
            v.bubbles.forEach { b ->
                val tl = w2s(b.x, b.y)
                val sz = Size(BubbleSize.width * scale, BubbleSize.height * scale)
                drawRoundRect(teal.copy(alpha = 0.12f), topLeft = tl, size = sz,
                    cornerRadius = CornerRadius(20f * scale))
                drawRoundRect(teal.copy(alpha = 0.5f), topLeft = tl, size = sz,
                    cornerRadius = CornerRadius(20f * scale), style = Stroke(max(1f, 1.2f * scale)))
                if (scale > 0.2f) {
                    val bl = tm.measure(AnnotatedString("💬 " + b.message.take(24)),
                        TextStyle(color = fg.copy(alpha = 0.9f), fontSize = 10.sp))
                    drawText(bl, topLeft = tl + Offset(8f * scale, 8f * scale))
                }
            }

            // peers
            others.forEach { u ->
                val ux = u.x ?: return@forEach
                val uy = u.y ?: return@forEach
                val c = w2s(ux, uy)
                val col = try { Color(android.graphics.Color.parseColor(u.colorHex ?: "#8fb4ff")) } catch (_: Exception) { Color(0xFF8FB4FF) }
                drawCircle(col, radius = 7f, center = c)
                drawCircle(Color.White.copy(alpha = 0.7f), radius = 7f, center = c, style = Stroke(1.5f))
                val ul = tm.measure(AnnotatedString(u.name.take(14)), TextStyle(color = col, fontSize = 11.sp, fontWeight = FontWeight.Bold))
                drawText(ul, topLeft = c + Offset(10f, -6f))
            }
        }

        // --- header ---
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("←", color = fg, fontSize = 22.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
            Spacer(Modifier.width(4.dp))
            Column(Modifier) {
                Text(view?.name ?: "canvas", color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Reflects only the live flag, not whether the initial load finished.
                Text(if (live) "live" else "loading…",
                    color = if (live) liveGreen else muted, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            // Clearing fitted makes the next draw pass refit the camera to the content.
            Text("⤢", color = muted, fontSize = 20.sp,
                modifier = Modifier.clickable { fitted = false }.padding(8.dp))
            if (view == null && error == null)
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = teal, strokeWidth = 2.dp)
        }
        error?.let { Text("⚠ $it", color = Color(0xFFFF8A7A), fontSize = 13.sp, modifier = Modifier.align(Alignment.Center).padding(24.dp)) }
        // Runtime notes are cut to 80 characters and placed below the header.
        note?.let { Text(it.take(80), color = teal, fontSize = 11.sp,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 56.dp)) }

        // --- selection sheet ---
        selected?.let { hit ->
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
                    .navigationBarsPadding().background(CardBg, RoundedCornerShape(18.dp)).padding(16.dp)
            ) {
                // Each hit type shows its own fields; the close link below is shared by all of
                // them.
                when (hit) {
                    is CvHit.Panel -> {
                        Text(hit.p.type, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(hit.p.id, color = muted, fontSize = 11.sp)
                        // The chat link appears only for panels with a session id, and it clears
                        // the selection before navigating.
                        hit.p.sessionId?.let { sid ->
                            Spacer(Modifier.size(8.dp))
                            Text("open session chat →", color = teal, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.clickable { selected = null; onOpenChat(sid, hit.p.type) }.padding(4.dp))
                        }
                    }
                    is CvHit.OCard -> {
                        Text(hit.c.title, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        hit.c.column?.let { Text(it, color = muted, fontSize = 12.sp) }
                    }
                    is CvHit.Bubble -> {
                        Text(hit.b.message, color = fg, fontSize = 14.sp)
                        if (hit.b.actions.isNotEmpty()) {
                            Spacer(Modifier.size(10.dp))
                            Row(verticalAlignment = Alignment.Top) {
                                hit.b.actions.forEach { a ->
                                    Text(a.label, color = if (a.value == "dismiss") muted else bg,
                                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                        modifier = Modifier.padding(end = 8.dp)
                                            .background(if (a.value == "dismiss") Color(0xFF232A27) else teal, RoundedCornerShape(18.dp))
                                            .clickable {
                                                // Closes the sheet before acting, for dismiss and
                                                // other values alike.
                                                selected = null
                                                // Only "dismiss" is local. Any other value is sent
                                                // as a message on a separate thread, so the network
                                                // call stays off the main thread, and a send failure
                                                // shows as the screen's error.
                                                if (a.value != "dismiss") {
                                                    // Answer → send into the overseer chat.
                                                    Thread { try { api.overseerSend("[User chose: ${a.value}] for: ${hit.b.message}") } catch (e: Exception) { main.post { error = e.message ?: e.toString() } } }.start()
                                                }
                                            }
                                            .padding(horizontal = 14.dp, vertical = 7.dp))
                                }
                            }
                        }
                    }
                    is CvHit.Node -> Text(hit.n.label, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.size(8.dp))
                Text("close", color = muted, fontSize = 12.sp,
                    modifier = Modifier.clickable { selected = null }.padding(4.dp))
            }
        }
    }
}

/**
 * Picks a colour from an 8-entry palette by the absolute hash of the type string, so equal type
 * strings get equal colours. Example: a hash of 13 gives 13 % 8 = 5, the sixth entry.
 */
private fun typeColor(type: String): Color {
    val palette = listOf(
        Color(0xFF3B6BD6), Color(0xFF8B5CF6), Color(0xFFD9A431), Color(0xFF2BB673),
        Color(0xFFE06A8F), Color(0xFFC8743A), teal, Color(0xFFE23B3B))
    return palette[(type.hashCode().let { if (it < 0) -it else it }) % palette.size]
}

/**
 * Returns a scale and offset that centre all content in a w × h viewport. Panels, sections and
 * overseer cards add both corners; nodes and bubbles add only their anchor point; card pins are
 * not counted. Example: one panel at (0,0) in a 1000 × 2000 view gives x −100..400 and y −100..260
 * after padding, so s = min(2, 5.56) clamped to 1.2, and the offset is (500 − 150 × 1.2, 1000 − 80
 * × 1.2) = (320, 904).
 */
internal fun fitToContent(v: CanvasView, w: Float, h: Float): Pair<Float, Offset>? {
    val xs = mutableListOf<Float>(); val ys = mutableListOf<Float>()
    v.panels.forEach { xs += it.x; xs += it.x + PanelSize.width; ys += it.y; ys += it.y + PanelSize.height }
    v.sections.forEach { xs += it.x; xs += it.x + it.w; ys += it.y; ys += it.y + it.h }
    v.overseerCards.forEach { xs += it.x; xs += it.x + OCardSize.width; ys += it.y; ys += it.y + OCardSize.height }
    v.nodes.forEach { xs += it.x; ys += it.y }
    v.bubbles.forEach { xs += it.x; ys += it.y }
    // An empty view yields null, and the caller keeps its current camera.
    if (xs.isEmpty()) return null
    // Pads the bounds by 100 world units on every side so edge items are not flush with the screen
    // border.
    val minX = xs.min() - 100f; val maxX = xs.max() + 100f
    val minY = ys.min() - 100f; val maxY = ys.max() + 100f
    // The smaller axis ratio keeps everything visible; the clamp keeps sparse content from zooming
    // in beyond 1.2 and huge content from shrinking below 0.05.
    val s = min(w / (maxX - minX), h / (maxY - minY)).coerceIn(0.05f, 1.2f)
    return s to Offset(w / 2f - ((minX + maxX) / 2f) * s, h / 2f - ((minY + maxY) / 2f) * s)
}

/**
 * Takes a point in world coordinates. It checks panels, then overseer cards, then bubbles, then
 * nodes, and returns the first kind that matches. Within a kind, lastOrNull picks the last
 * matching item in the list, which is the one drawn on top. Sections and card pins are never
 * returned.
 */
internal fun hitTest(v: CanvasView?, world: Offset): CvHit? {
    v ?: return null
    v.panels.lastOrNull { Rect(Offset(it.x, it.y), PanelSize).contains(world) }?.let { return CvHit.Panel(it) }
    v.overseerCards.lastOrNull { Rect(Offset(it.x, it.y), OCardSize).contains(world) }?.let { return CvHit.OCard(it) }
    v.bubbles.lastOrNull { Rect(Offset(it.x, it.y), BubbleSize).contains(world) }?.let { return CvHit.Bubble(it) }
    // Nodes match within 46 world units of their centre, a wider area than the drawn circle, so
    // small dots stay tappable.
    v.nodes.lastOrNull { (world - Offset(it.x, it.y)).getDistance() < 46f }?.let { return CvHit.Node(it) }
    return null
}
