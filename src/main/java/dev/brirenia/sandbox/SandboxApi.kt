package dev.brirenia.sandbox

import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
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
            val x = p.optDouble("x", 0.0).toFloat()
            val y = p.optDouble("y", 0.0).toFloat()
            val sid = s?.optString("sessionId")?.takeIf { it.isNotEmpty() && it != "null" }
            panels += CvPanel(id, x, y, type, sid)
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

/**
 * Thin, blocking (call off the main thread) client for the Sandbox daemon. Basic-auth over
 * HTTP(S); reads are `GET`s of JSON endpoints, writes send a JSON body. [openSocket] returns the
 * live `ws/daemon/<id>` WebSocket the UI streams from.
 */
class SandboxApi(private val cfg: SandboxConfig) {
    private val jsonType = "application/json".toMediaType()

    /**
     * These timeouts apply to REST calls. SSE clients are derived from this one with no read
     * timeout, and pingInterval keeps WebSockets alive.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS).addInterceptor { chain ->
            val original = chain.request()
            val response = chain.proceed(authed(original))
            // A 401 from the login endpoint itself is returned unchanged, so a failed login never
            // triggers another login.
            if (response.code != 401 || original.url.encodedPath.endsWith("/auth/login")) {
                response
            } else {
                // Our cached session cookie expired. Close this attempt, log in to get a fresh
                // one, and retry the request.
                response.close()
                val login = Request.Builder()
                    .url(cfg.baseUrl + "/auth/login")
                    .header(
                        "Authorization",
                        Credentials.basic(cfg.user, cfg.pass)
                    )
                    .post(
                        JSONObject().put("username", cfg.user).put("password", cfg.pass).toString()
                            .toRequestBody(jsonType)
                    )
                    .build()
                // A failed login (non-200, or no session cookie) leaves cfg.webSession as it was;
                // the retry below still runs once and its response, even a second 401, goes back
                // to the caller.
                chain.proceed(login).use { lr ->
                    if (lr.code == 200) {
                        // Only the first matching Set-Cookie is used, and its value runs up to the
                        // first ';', e.g. "sandbox_session=abc123; Path=/; HttpOnly" gives
                        // "abc123".
                        lr.headers("Set-Cookie").firstOrNull {
                            it.startsWith("sandbox_session=")
                        }
                            ?.let { cookie ->
                                cfg.webSession =
                                    cookie.substringAfter("sandbox_session=").substringBefore(';')
                            }
                    }
                }
                // The retry goes through authed() again, which re-reads cfg.webSession, so it
                // carries the cookie just stored. There is exactly one retry per request.
                chain.proceed(authed(original))
            }
        }
        .build()

    /**
     * Attaches authentication to every request: Basic credentials plus the cached web session
     * cookie when we have one. The interceptor above re-logs-in if this cookie ever goes stale.
     */
    private fun authed(base: Request): Request {
        // header() replaces any Authorization already on the request rather than adding a second
        // one.
        val b = base.newBuilder()
            .header("Authorization", Credentials.basic(cfg.user, cfg.pass))
        val session = cfg.webSession
        // Without a cached session, only Basic credentials are sent.
        if (session != null) b.header("Cookie", "sandbox_session=$session")
        return b.build()
    }

    /** GET a JSON endpoint, returning the body text, or throwing on a non-2xx response. */
    private fun get(path: String): String =
        client.newCall(Request.Builder().url(cfg.baseUrl + path).build()).execute().use { r ->
            if (!r.isSuccessful) throw Exception("HTTP ${r.code} on $path")
            // A missing body yields "", which the JSONObject/JSONArray callers then fail to parse.
            r.body?.string().orEmpty()
        }

    /** Write a JSON body with [method] to an endpoint, returning the body text or throwing. */
    private fun send(method: String, path: String, body: JSONObject? = null): String {
        val req = Request.Builder().url(cfg.baseUrl + path)
            .method(method, (body?.toString() ?: "{}").toRequestBody(jsonType)).build()
        return client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw Exception("HTTP ${r.code} on $path"); r.body?.string().orEmpty()
        }
    }

    /** Lightweight view descriptor. */
    data class SbView(
        val id: String,
        val title: String,
        val kind: String,
        val section: String?
    )

    fun listSessions(): List<SbSession> {
        val arr = JSONArray(get("/api/daemon/sessions"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SbSession(
                id = o.getString("id"),
                label = o.optString("label").takeIf { it.isNotEmpty() && it != "null" },
                cwd = o.optString("cwd").takeIf { it.isNotEmpty() && it != "null" },
                status = o.optString("status").takeIf { it.isNotEmpty() },
                responseState = o.optString("response_state").takeIf { it.isNotEmpty() },
                model = o.optString("model").takeIf { it.isNotEmpty() && it != "null" }
            )
        }
    }

    fun listProjects(): List<SbProject> {
        val arr = JSONObject(get("/api/projects/manage")).getJSONArray("projects")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SbProject(
                name = o.getString("project"),
                repoPath = o.optString("repo_path").takeIf { it.isNotEmpty() && it != "null" },
                description = o.optString("description").takeIf { it.isNotEmpty() && it != "null" },
                colorHex = o.optString("color").takeIf { it.isNotEmpty() && it != "null" }
            )
        }
    }

    /** Lists the sidebar views from the REST API. */
    fun listViews(): List<SbView> {
        val arr = JSONObject(get("/api/views")).getJSONArray("views")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SbView(
                id = o.getString("id"),
                title = o.optString("title", o.getString("id")),
                kind = o.optString("kind", "view"),
                section = o.optString("section").takeIf { it.isNotEmpty() && it != "null" }
            )
        }
    }

    /**
     * Fetches a force-graph data set for the mobile [GraphsScreen]: `/api/assistant/session-graph`
     * (`{nodes, edges}`) for `kind = "sessions"`, otherwise `/api/graph` (`{nodes, links}`).
     * Edges whose endpoints aren't known nodes are skipped.
     */
    fun fetchGraph(kind: String): GraphData {
        val nodes = ArrayList<GraphNode>()
        val edges = ArrayList<GraphEdge>()
        // Maps a node id to its position in nodes, because edges store list indices. Ids are
        // compared as strings, so numeric 7 and "7" match. With duplicate ids the last node wins
        // the index, and earlier copies stay in the list with no edges.
        val index = HashMap<String, Int>()
        if (kind == "sessions") {
            val o = JSONObject(get("/api/assistant/session-graph"))
            val narr = o.optJSONArray("nodes") ?: JSONArray()
            for (i in 0 until narr.length()) {
                val n = narr.getJSONObject(i)
                // A missing id becomes the text "null", so all id-less nodes share one index
                // entry.
                val id = n.opt("id").toString()
                val label = n.optString("label", id)
                val user = n.optString("username").takeIf { it.isNotEmpty() && it != "null" }
                index[id] = nodes.size
                nodes.add(
                    GraphNode(
                        id,
                        label,
                        user?.let { "$it: $label" } ?: label,
                        n.optString("kind")
                    )
                )
            }
            val earr = o.optJSONArray("edges") ?: JSONArray()
            for (i in 0 until earr.length()) {
                val e = earr.getJSONObject(i)
                val s = index[e.opt("source").toString()] ?: continue
                val t = index[e.opt("target").toString()] ?: continue
                // A self-loop (source == target) adds 2 to that node's deg.
                nodes[s].deg++; nodes[t].deg++; edges.add(GraphEdge(s, t))
            }
        } else {
            // At most 200 nodes are requested.
            val o = JSONObject(get("/api/graph?limit=200"))
            val narr = o.optJSONArray("nodes") ?: JSONArray()
            for (i in 0 until narr.length()) {
                val n = narr.getJSONObject(i)
                val id = n.opt("id").toString()
                val title = n.optString("title", id)
                // narrative is preferred; without one, subtitle is used, else "".
                val detail = n.optString("narrative").takeIf { it.isNotEmpty() && it != "null" }
                    ?: n.optString("subtitle", "")
                index[id] = nodes.size
                nodes.add(GraphNode(id, title, detail, n.optString("type")))
            }
            val earr = o.optJSONArray("links") ?: JSONArray()
            for (i in 0 until earr.length()) {
                val e = earr.getJSONObject(i)
                val s = index[e.opt("source").toString()] ?: continue
                val t = index[e.opt("target").toString()] ?: continue
                nodes[s].deg++; nodes[t].deg++; edges.add(GraphEdge(s, t))
            }
        }
        return GraphData(nodes, edges)
    }

    /** Creates a new session (POST) and returns its id. */
    fun createSession(cwd: String?, label: String): String {
        // Every session is created with this model and permission mode. Only label and cwd vary.
        val body = JSONObject().put("label", label).put("model", "sonnet")
            .put("permissionMode", "bypassPermissions")
        if (cwd != null) body.put("cwd", cwd)
        // Throws if the response has no session_id.
        return JSONObject(send("POST", "/api/daemon/sessions", body)).getString("session_id")
    }

    /** Sends a user message into a session (fire-and-forget; the reply streams over the socket). */
    fun sendMessage(sessionId: String, text: String) {
        send(
            "POST", "/api/daemon/sessions/$sessionId/message",
            JSONObject().put("content", text).put("userName", cfg.displayName)
        )
    }

    /** Deletes a session (`DELETE /api/daemon/sessions/<id>`). */
    fun deleteSession(sessionId: String) {
        send("DELETE", "/api/daemon/sessions/$sessionId")
    }

    /** GETs the current canvas layout snapshot for the read-only canvas viewer. */
    fun fetchCanvas(): CanvasView = parseCanvas(JSONObject(get("/api/canvas-layouts")))

    /**
     * Opens the web canvas live stream (`GET /api/canvas/stream`, SSE). For each event carrying a
     * `payload` layout snapshot, parses it and hands it to [onUpdate]. Returns the SSE [Call] so
     * the caller can `cancel()` it on stop.
     */
    fun openCanvasStream(onUpdate: (CanvasView) -> Unit): Call = openSse("/api/canvas/stream") { o ->
        val payload = o.optJSONObject("payload")
        if (payload != null) {
            try {
                // Exceptions thrown inside onUpdate are swallowed along with parse errors.
                onUpdate(parseCanvas(payload))
            } catch (_: Exception) { /* malformed layout snapshot — drop the frame */
            }
        }
    }

    /**
     * Opens the canvas runtime stream (`GET /api/terminal/stream`, SSE). Listens for
     * `canvas_runtime_state` frames, extracting the `resolved` map's keys — the runtime ids the
     * server considers live — and `canvas_runtime_notification` messages for [onNote]. Returns the
     * SSE [Call] so the caller can `cancel()` it on stop.
     */
    fun openRuntimeStream(
        onActive: (Set<String>) -> Unit, onNote: (String) -> Unit
    ): Call = openSse("/api/terminal/stream") { o ->
        when (o.optString("type")) {
            "canvas_runtime_state" -> {
                // A state frame without a resolved object is ignored. The return leaves only this
                // lambda, not the stream.
                val resolved = o.optJSONObject("resolved") ?: return@openSse
                onActive(resolved.keys().asSequence().toSet())
            }

            "canvas_runtime_notification" -> onNote(o.optString("message"))
        }
    }

    /**
     * Opens the `/ws/presence` WebSocket — the canvas "who's viewing where" overlay. `name`/`color`
     * are the viewer's identity; incoming frames `{type:'presence', users:[...]}` are decoded into
     * [PresenceUser]s and handed to [onUsers]. Remember to `cancel()` it on stop.
     */
    fun openPresence(colorHex: String, onUsers: (List<PresenceUser>) -> Unit): WebSocket {
        // Form encoding, so spaces become '+'.
        val name = java.net.URLEncoder.encode(cfg.displayName, "UTF-8")
        val color = java.net.URLEncoder.encode(colorHex, "UTF-8")
        val wsUrl =
            cfg.baseUrl.replaceFirst("http", "ws") + "/ws/presence?name=$name&color=$color"
        return client.newWebSocket(Request.Builder().url(wsUrl).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val msg = JSONObject(text)
                    if (msg.optString("type") != "presence") return
                    val arr = msg.optJSONArray("users") ?: return
                    // Entries that aren't JSON objects are dropped rather than failing the whole
                    // frame.
                    val users = (0 until arr.length()).mapNotNull { i ->
                        val u = arr.optJSONObject(i) ?: return@mapNotNull null
                        val cur = u.optJSONObject("cursor")
                        PresenceUser(
                            id = u.optString("id"),
                            name = u.optString("name", "?"),
                            colorHex = u.optString("color").takeIf { it.isNotEmpty() },
                            x = cur?.optDouble("x")?.toFloat(),
                            y = cur?.optDouble("y")?.toFloat()
                        )
                    }
                    onUsers(users)
                } catch (_: Exception) { /* malformed presence frame — drop it */
                }
            }
        })
    }

    /** Opens a GET Server-Sent-Events stream, invoking [onEvent] with each JSON `data:` payload. */
    private fun openSse(path: String, onEvent: (JSONObject) -> Unit): Call {
        // Long-lived read timeout so the streaming connection isn't cut off.
        val sse = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        // The stream being read now; cancelling the handle below cancels it too.
        val inner = java.util.concurrent.atomic.AtomicReference<Call?>()
        // Never executed: only serves as the cancel handle handed back to the caller.
        val call = sse.newBuilder().eventListener(object : okhttp3.EventListener() {
            override fun canceled(call: Call) { inner.get()?.cancel() }
        }).build().newCall(Request.Builder().url(cfg.baseUrl + path).head().build())
        // Reconnect loop: re-open the stream after a short backoff until the caller cancels.
        // Only a cancelled (stopped) call, checked at each frame, ends the loop.
        Thread {
            while (!call.isCanceled()) {
                try {
                    sse.newCall(Request.Builder().url(cfg.baseUrl + path).build())
                        .also { inner.set(it); if (call.isCanceled()) it.cancel() }.execute()
                        .use { r ->
                            val src = r.body?.source() ?: return@use
                            // All data: lines of one event are joined with no separator. event:,
                            // id: and ':' comment lines are ignored.
                            val buf = StringBuilder()
                            while (!call.isCanceled()) {
                                val line = src.readUtf8Line() ?: break
                                when {
                                    line.startsWith("data:") -> buf.append(
                                        line.removePrefix("data:").trim()
                                    )

                                    line.isEmpty() && buf.isNotEmpty() -> {
                                        try {
                                            onEvent(
                                                JSONObject(buf.toString())
                                            )
                                        } catch (_: Exception) { /* keepalive / malformed frame */
                                        }
                                        // The buffer is cleared even when parsing or onEvent
                                        // threw, so one bad event never spills into the next.
                                        buf.setLength(0)
                                    }
                                }
                            }
                        }
                } catch (_: Exception) { /* connection dropped — fall through and reconnect */
                }
                // Cancelling the returned handle also cancels the inner stream, so a blocked read
                // ends at once. The stream reopens 3000 ms after any other end, normal or failed.
                if (!call.isCanceled()) Thread.sleep(3000)
            }
        }.start()
        return call
    }

    fun openVoiceSocket(listener: WebSocketListener): WebSocket {
        // An empty voiceLang omits the query. The value is appended without URL-encoding.
        val lang = cfg.voiceLang.takeIf { it.isNotEmpty() }?.let { "?lang=$it" } ?: ""
        val wsUrl =
            cfg.baseUrl.replaceFirst("http", "ws") + "/ws/voice$lang"
        return client.newWebSocket(Request.Builder().url(wsUrl).build(), listener)
    }

    /** Opens the daemon WebSocket for [sessionId], streaming frames to [listener]. */
    fun openSocket(sessionId: String, listener: WebSocketListener): WebSocket {
        val wsUrl =
            cfg.baseUrl.replaceFirst("http", "ws") + "/ws/daemon/$sessionId"
        return client.newWebSocket(Request.Builder().url(wsUrl).build(), listener)
    }

    /** Past overseer exchanges, in the order the server returns them. */
    fun overseerHistory(limit: Int = 50): List<OverseerTurn> {
        val arr = JSONObject(get("/api/overseer/history?limit=$limit")).getJSONArray("turns")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing userText or username become "".
            OverseerTurn(
                userText = o.optString("userText"),
                overseerText = o.optString("overseerText").takeIf {
                    it.isNotEmpty() && it != "null"
                },
                username = o.optString("username")
            )
        }
    }

    /** Sends a global-overseer message (fire-and-forget; replies stream over [openOverseerStream]). */
    fun overseerSend(text: String) {
        send("POST", "/api/overseer/message", JSONObject().put("text", text))
    }

    /**
     * Opens the global overseer's live SSE feed (`GET /api/overseer/stream`), handing each event's
     * JSON to [onEvent]. Returns the [Call] so the caller can `cancel()` it on stop.
     */
    fun openOverseerStream(onEvent: (JSONObject) -> Unit): Call {
        val sse = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        val call = sse.newCall(Request.Builder().url(cfg.baseUrl + "/api/overseer/stream").build())
        Thread {
            try {
                // Unlike openSse, the returned call is the one executed, so cancel() closes the
                // stream. There is no reconnect, and the thread ends when the stream ends.
                call.execute().use { r ->
                    val src = r.body?.source() ?: return@use
                    val buf = StringBuilder()
                    while (!call.isCanceled()) {
                        val line = src.readUtf8Line() ?: break
                        when {
                            line.startsWith("data:") -> buf.append(
                                line.removePrefix("data:").trim()
                            )

                            line.isEmpty() && buf.isNotEmpty() -> {
                                try {
                                    onEvent(
                                        JSONObject(buf.toString())
                                    )
                                } catch (_: Exception) { /* keepalive / malformed frame */
                                }
                                buf.setLength(0)
                            }
                        }
                    }
                }
            } catch (_: Exception) { /* stream closed or cancelled */
            }
        }.start()
        return call
    }
}

/** A daemon session as listed by `/api/daemon/sessions`. */
data class SbSession(
    val id: String,
    val label: String?,
    val cwd: String?,
    val status: String?,
    val responseState: String?,
    val model: String?,
)

/** A managed project that a session can be started for. */
data class SbProject(
    val name: String,
    val repoPath: String?,
    val description: String?,
    val colorHex: String?,
)
