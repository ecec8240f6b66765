// Stand-in for the Sandbox daemon (no real one can be had here): a small server on one port of
// this machine serving what SandboxApi calls, built on Javalin (HTTP, SSE and WebSockets). Its
// state starts from stubs/stub-data.json and lives in memory. The AI agent behind sessions and the
// overseer, the speech recogniser behind /ws/voice and the update APK are plain stand-ins whose
// answers are computed from what they are sent.
// Run alone: mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.SandboxStubKt -Dexec.args=8765
package stubs

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.UnauthorizedResponse
import io.javalin.http.sse.SseClient
import io.javalin.http.sse.SseHandler
import io.javalin.websocket.WsContext
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class SandboxStub(dataFile: File = File("stubs/stub-data.json")) {
    private val data = JSONObject(dataFile.readText())
    private val user = data.getString("user")
    private val password = data.getString("password")
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val sessions = data.getJSONArray("sessions").objects().toMutableList()
    private val turns = data.getJSONArray("overseerHistory").objects().toMutableList()
    private val canvas = data.getJSONObject("canvas")
    private val working = ConcurrentHashMap.newKeySet<String>()
    private val daemonSockets = ConcurrentHashMap<String, MutableList<WsContext>>()
    private val viewers = ConcurrentHashMap<WsContext, JSONObject>()
    private val canvasClients = CopyOnWriteArrayList<SseClient>()
    private val runtimeClients = CopyOnWriteArrayList<SseClient>()
    private val overseerClients = CopyOnWriteArrayList<SseClient>()
    private val lock = Any()
    private lateinit var app: Javalin

    val port: Int get() = app.port()

    fun start(port: Int = 0): SandboxStub {
        app = Javalin.create { it.showJavalinBanner = false; it.http.disableCompression() }
        app.exception(UnauthorizedResponse::class.java) { _, ctx -> ctx.status(401).result("unauthorized") }
        app.before { ctx ->
            val open = ctx.path() == "/auth/login" || ctx.path().startsWith("/download/") ||
                (ctx.path().startsWith("/view/") && basicOk(ctx))
            if (!open && !cookieOk(ctx)) throw UnauthorizedResponse()
        }
        app.wsBeforeUpgrade { ctx -> if (!cookieOk(ctx)) throw UnauthorizedResponse() }
        app.post("/auth/login") { ctx ->
            val body = runCatching { JSONObject(ctx.body()) }.getOrNull()
            if (!basicOk(ctx) && (body?.optString("username") != user || body.optString("password") != password)) throw UnauthorizedResponse()
            val token = UUID.randomUUID().toString()
            tokens += token
            ctx.header("Set-Cookie", "sandbox_session=$token; Path=/; HttpOnly")
            ctx.jsonText(JSONObject().put("ok", true))
        }
        app.get("/api/daemon/sessions") { ctx -> ctx.jsonText(JSONArray(synchronized(lock) { sessions.toList() })) }
        app.post("/api/daemon/sessions") { ctx ->
            val body = JSONObject(ctx.body())
            val id = UUID.randomUUID().toString().replace("-", "").take(12)
            val s = JSONObject().put("id", id).put("label", body.optString("label")).put("cwd", body.opt("cwd") ?: JSONObject.NULL)
                .put("status", "idle").put("response_state", "idle").put("model", body.optString("model"))
            synchronized(lock) { sessions += s; panels().put("agent-$id", JSONObject().put("x", 40 + 340 * panels().length()).put("y", 420)); settings().put("agent-$id", JSONObject().put("sessionId", id)) }
            canvasChanged()
            ctx.jsonText(JSONObject().put("session_id", id))
        }
        app.delete("/api/daemon/sessions/{id}") { ctx ->
            val id = ctx.pathParam("id")
            val gone = synchronized(lock) {
                panels().keySet().filter { settings().optJSONObject(it)?.optString("sessionId") == id }.forEach { panels().remove(it) }
                sessions.removeIf { it.getString("id") == id }
            }
            if (!gone) ctx.status(404).jsonText(JSONObject().put("error", "no session $id")) else { canvasChanged(); ctx.jsonText(JSONObject().put("ok", true)) }
        }
        app.post("/api/daemon/sessions/{id}/message") { ctx ->
            val id = ctx.pathParam("id")
            val session = synchronized(lock) { sessions.firstOrNull { it.getString("id") == id } }
            if (session == null) { ctx.status(404).jsonText(JSONObject().put("error", "no session $id")); return@post }
            val text = JSONObject(ctx.body()).optString("content")
            Thread { agentTurn(session, text) }.start()
            ctx.jsonText(JSONObject().put("ok", true))
        }
        app.ws("/ws/daemon/{id}") { ws ->
            ws.onConnect { ctx -> daemonSockets.getOrPut(ctx.pathParam("id")) { CopyOnWriteArrayList() } += ctx }
            ws.onClose { ctx -> daemonSockets[ctx.pathParam("id")]?.remove(ctx) }
        }
        app.get("/api/projects/manage") { ctx -> ctx.jsonText(JSONObject().put("projects", data.getJSONArray("projects"))) }
        app.get("/api/views") { ctx -> ctx.jsonText(JSONObject().put("views", data.getJSONArray("views"))) }
        app.get("/view/{id}") { ctx ->
            val v = data.getJSONArray("views").objects().firstOrNull { it.getString("id") == ctx.pathParam("id") }
            if (v == null) { ctx.status(404).result("no view"); return@get }
            val title = v.getString("title")
            ctx.html("<html><body><h1>$title</h1>" +
                "<button onclick=\"SandboxBridge.onAction('open')\">open</button>" +
                "<button onclick=\"SandboxBridge.onAction('toggle:layer')\">toggle layer</button></body></html>")
        }
        app.get("/api/assistant/session-graph") { ctx -> ctx.jsonText(data.getJSONObject("sessionGraph")) }
        app.get("/api/graph") { ctx ->
            val limit = ctx.queryParam("limit")?.toIntOrNull() ?: 100
            val g = data.getJSONObject("graph")
            val nodes = g.getJSONArray("nodes").objects().take(limit)
            val ids = nodes.map { it.get("id").toString() }.toSet()
            val links = g.getJSONArray("links").objects().filter { it.get("source").toString() in ids && it.get("target").toString() in ids }
            ctx.jsonText(JSONObject().put("nodes", JSONArray(nodes)).put("links", JSONArray(links)))
        }
        app.get("/api/canvas-layouts") { ctx -> ctx.jsonText(synchronized(lock) { JSONObject(canvas.toString()) }) }
        sse("/api/canvas/stream") { client -> subscribe(client, canvasClients, canvasFrame()) }
        sse("/api/terminal/stream") { client -> subscribe(client, runtimeClients, runtimeFrame()) }
        app.ws("/ws/presence") { ws ->
            ws.onConnect { ctx ->
                viewers[ctx] = JSONObject().put("id", ctx.sessionId()).put("name", ctx.queryParam("name") ?: "?")
                    .put("color", ctx.queryParam("color") ?: "")
                presenceChanged()
            }
            // A viewer moves its cursor with {type: "cursor", x, y}.
            ws.onMessage { ctx ->
                val m = runCatching { JSONObject(ctx.message()) }.getOrNull() ?: return@onMessage
                if (m.optString("type") == "cursor") {
                    viewers[ctx]?.put("cursor", JSONObject().put("x", m.optDouble("x")).put("y", m.optDouble("y")))
                    presenceChanged()
                }
            }
            ws.onClose { ctx -> viewers.remove(ctx); presenceChanged() }
        }
        // Stand-in recogniser: no speech-to-text here, so it reports how much audio it heard. Each
        // binary frame gets a partial, each half second of 16 kHz 16-bit audio a final.
        app.ws("/ws/voice") { ws ->
            val heard = ConcurrentHashMap<String, Long>()
            ws.onBinaryMessage { ctx ->
                val before = heard[ctx.sessionId()] ?: 0L
                val total = before + ctx.length()
                heard[ctx.sessionId()] = total
                val lang = ctx.queryParam("lang") ?: "multi"
                ctx.send(JSONObject().put("type", "partial").put("text", "hearing $total bytes ($lang)").toString())
                if (total / 16000 > before / 16000) ctx.send(JSONObject().put("type", "final").put("text", "heard ${total / 16000 * 500} ms").toString())
            }
        }
        app.get("/api/overseer/history") { ctx ->
            val limit = ctx.queryParam("limit")?.toIntOrNull() ?: 50
            ctx.jsonText(JSONObject().put("turns", JSONArray(synchronized(lock) { turns.takeLast(limit) })))
        }
        app.post("/api/overseer/message") { ctx ->
            val text = JSONObject(ctx.body()).optString("text")
            Thread { overseerTurn(text) }.start()
            ctx.jsonText(JSONObject().put("ok", true))
        }
        sse("/api/overseer/stream") { client -> subscribe(client, overseerClients, null) }
        // Stand-in update: bytes computed from the file name, with their length, so progress shows.
        app.get("/download/{file}") { ctx ->
            val seed = ctx.pathParam("file").toByteArray()
            ctx.contentType("application/vnd.android.package-archive").result(ByteArray(64 * 1024) { seed[it % seed.size] })
        }
        app.start("127.0.0.1", port)
        return this
    }

    fun stop() { app.stop() }

    private fun cookieOk(ctx: Context) = ctx.cookie("sandbox_session")?.let { it in tokens } == true

    private fun basicOk(ctx: Context) = ctx.basicAuthCredentials()?.let { it.username == user && it.password == password } == true

    private fun Context.jsonText(o: Any) { contentType("application/json").result(o.toString()) }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun layout() = canvas.getJSONObject("layouts").getJSONObject(canvas.getJSONObject("index").getString("activeId"))
    private fun panels() = layout().getJSONObject("openPanels")
    private fun settings() = layout().getJSONObject("panelSettings")

    private fun canvasFrame() = synchronized(lock) { JSONObject().put("payload", JSONObject(canvas.toString())).toString() }

    // Panels whose session is answering count as live.
    private fun runtimeFrame(): String = synchronized(lock) {
        val resolved = JSONObject()
        panels().keySet().forEach { p -> if (settings().optJSONObject(p)?.optString("sessionId") in working) resolved.put(p, JSONObject().put("live", true)) }
        JSONObject().put("type", "canvas_runtime_state").put("resolved", resolved).toString()
    }

    // Javalin's SseHandler answers only requests with "Accept: text/event-stream", which SandboxApi
    // does not send, so it is handed a view of the request that has it.
    private fun sse(path: String, onClient: (SseClient) -> Unit) {
        app.get(path) { ctx ->
            SseHandler(clientConsumer = onClient).handle(object : Context by ctx {
                override fun header(header: String): String? = if (header == "Accept") "text/event-stream" else ctx.header(header)
            })
        }
    }

    private fun subscribe(client: SseClient, clients: MutableList<SseClient>, first: String?) {
        client.keepAlive()
        client.onClose { clients.remove(client) }
        clients += client
        first?.let { client.sendEvent("message", it) }
    }

    private fun broadcast(clients: List<SseClient>, frame: String) = clients.forEach { runCatching { it.sendEvent("message", frame) } }

    private fun canvasChanged() = broadcast(canvasClients, canvasFrame())

    private fun presenceChanged() {
        val frame = JSONObject().put("type", "presence").put("users", JSONArray(viewers.values.toList())).toString()
        viewers.keys.forEach { runCatching { it.send(frame) } }
    }

    // Stand-in agent: answers from the text it was sent, with one tool call, then ends the turn.
    private fun agentTurn(session: JSONObject, text: String) {
        val id = session.getString("id")
        synchronized(lock) { session.put("response_state", "working"); working += id }
        broadcast(runtimeClients, runtimeFrame())
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val reply = JSONObject().put("type", "assistant").put("message", JSONObject().put("content", JSONArray()
            .put(JSONObject().put("type", "text").put("text", "You said ${words.size} words: ${text.trim()}"))
            .put(JSONObject().put("type", "tool_use").put("name", "count_words").put("input", JSONObject().put("text", text)))))
        val sockets = daemonSockets[id].orEmpty()
        Thread.sleep(300)
        sockets.forEach { runCatching { it.send(reply.toString()) } }
        Thread.sleep(300)
        synchronized(lock) { session.put("response_state", "idle"); working -= id }
        sockets.forEach { runCatching { it.send(JSONObject().put("type", "result").put("subtype", "success").toString()) } }
        broadcast(runtimeClients, runtimeFrame())
        broadcast(runtimeClients, JSONObject().put("type", "canvas_runtime_notification").put("message", "${session.optString("label", id)} finished a turn").toString())
    }

    // Stand-in overseer: its reply is computed from the message and streamed a word at a time.
    private fun overseerTurn(text: String) {
        val turn = JSONObject().put("userText", text).put("username", user)
        synchronized(lock) { turns += turn }
        val reply = "Noted (${text.length} chars): ${text.trim()}"
        reply.split(" ").forEachIndexed { i, w ->
            Thread.sleep(50)
            broadcast(overseerClients, JSONObject().put("type", "delta").put("text", if (i == 0) w else " $w").toString())
        }
        synchronized(lock) { turn.put("overseerText", reply) }
        broadcast(overseerClients, JSONObject().put("type", "done").toString())
    }
}

fun main(args: Array<String>) {
    val stub = SandboxStub(File(args.getOrElse(1) { "stubs/stub-data.json" })).start(args.getOrNull(0)?.toInt() ?: 8765)
    println("Sandbox stub on http://127.0.0.1:${stub.port}")
}
