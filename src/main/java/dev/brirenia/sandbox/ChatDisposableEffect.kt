/*
 * Ties the chat socket's lifetime to a Compose disposable effect. The class serves as the effect
 * lambda and passes its session, handler and state holders to chatDisposableEffect. That function
 * opens the socket with a ChatWebSocketListener that writes into those same states, then wraps the
 * socket so disposal closes it.
 */
package dev.brirenia.sandbox

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ChatDisposableEffect(
    private val api: SandboxApi,
    private val sessionId: String,
    private val handler: Handler,
    private val wsStatus: MutableState<String>,
    private val msgs: SnapshotStateList<ChatMsg>,
    private val working: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Each call opens a fresh socket, and only disposing the returned result closes it.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = chatDisposableEffect(
        api,
        sessionId,
        handler,
        wsStatus,
        msgs,
        working,
        scope,
    )
}

/** Opens the session's daemon socket; the result closes it when the chat leaves composition. */
internal fun chatDisposableEffect(
    api: SandboxApi,
    sessionId: String,
    handler: Handler,
    wsStatus: MutableState<String>,
    msgs: SnapshotStateList<ChatMsg>,
    working: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult =
    WebSocketDisposable(api.openSocket(sessionId, ChatWebSocketListener(handler, wsStatus, msgs, working)))
