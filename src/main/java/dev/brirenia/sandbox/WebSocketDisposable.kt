/*
 * When disposed, closes the wrapped socket with normal-closure code 1000 and no reason.
 */
package dev.brirenia.sandbox

import androidx.compose.runtime.DisposableEffectResult
import okhttp3.WebSocket

internal class WebSocketDisposable(private val ws: WebSocket) : DisposableEffectResult {
    override fun dispose() {
        ws.close(1000, null)
    }
}
