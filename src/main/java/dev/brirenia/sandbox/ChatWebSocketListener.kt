/*
 * Receives socket callbacks on OkHttp's threads and posts each state change to the given handler,
 * so the Compose states are written only on that handler's thread. Open, failure and close each
 * set the status text. Each text frame is parsed into events, and every event in it is applied in
 * order inside one posted block.
 */
package dev.brirenia.sandbox

import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class ChatWebSocketListener(
    private val main: Handler,
    private val wsStatus: MutableState<String>,
    private val msgs: SnapshotStateList<ChatMsg>,
    private val working: MutableState<Boolean>,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        main.post { setWsStatus(wsStatus, "live") }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val events = parseWsFrame(text)
        // A frame that yields no events posts nothing to the handler.
        if (events.isEmpty()) return
        main.post {
            for (e in events) {
                when (e) {
                    is SbEvent.AgentText -> {
                        msgs.add(ChatMsg("agent", e.text))
                        // Agent text marks the turn as in progress; only a TurnDone event clears
                        // the flag again.
                        setWorking(working, true)
                    }
                    is SbEvent.ToolUse -> {
                        msgs.add(ChatMsg("status", "⚙ ${e.name}"))
                    }
                    SbEvent.TurnDone -> setWorking(working, false)
                }
            }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        main.post { setWsStatus(wsStatus, "disconnected") }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        main.post { setWsStatus(wsStatus, "closed") }
    }
}

internal fun setWsStatus(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setWorking(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
