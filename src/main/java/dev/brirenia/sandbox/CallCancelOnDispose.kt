/*
 * Cancels the held OkHttp call when its Compose effect is disposed.
 */
package dev.brirenia.sandbox

import androidx.compose.runtime.DisposableEffectResult
import okhttp3.Call

internal class CallCancelOnDispose(private val call: Call) : DisposableEffectResult {
    override fun dispose() {
        call.cancel()
    }
}
