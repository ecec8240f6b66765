/*
 * Releases a canvas screen's connections when its Compose effect is disposed, cancelling both HTTP
 * calls before closing the presence socket.
 */
package dev.brirenia.sandbox

import androidx.compose.runtime.DisposableEffectResult
import okhttp3.Call
import okhttp3.WebSocket

private class CanvasScreenDisposable(
    private val content: Call,
    private val runtime: Call,
    private val presence: WebSocket,
) : DisposableEffectResult {
    override fun dispose() {
        content.cancel()
        runtime.cancel()
        // Code 1000 is the WebSocket normal closure, sent with no reason text.
        presence.close(1000, null)
    }
}
