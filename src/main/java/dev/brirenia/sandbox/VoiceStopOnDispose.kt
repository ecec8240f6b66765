package dev.brirenia.sandbox

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

internal class VoiceStopOnDispose(
    private val voice: MutableState<Recorder?>,
    private val micOn: MutableState<Boolean>,
    private val micPartial: MutableState<String?>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, stopping the recorder and updating all three
     * states.
     */
    override fun dispose() {
        stopVoice(voice, micOn, micPartial)
    }
}

/** Stops dictation: the recorder and its socket end, and the mic states are cleared. */
internal fun stopVoice(voice: MutableState<Recorder?>, micOn: MutableState<Boolean>, micPartial: MutableState<String?>) {
    voice.value?.stop()
    voice.value = null
    micOn.value = false
    micPartial.value = null
}

/**
 * Records microphone PCM (16 kHz, mono, 16 bit) and streams it as binary frames over the voice
 * socket. The server's text frames `{type: "partial"|"final", text}` go to [onPartial] and
 * [onFinal] on the main thread. Needs RECORD_AUDIO, asked for before [start].
 */
internal class Recorder(
    private val api: SandboxApi,
    private val main: Handler,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
) {
    @Volatile private var running = false
    private var ws: WebSocket? = null

    @SuppressLint("MissingPermission")
    fun start() {
        running = true
        val socket = api.openVoiceSocket(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = try { JSONObject(text) } catch (_: Exception) { return }
                val t = o.optString("text")
                main.post { if (o.optString("type") == "final") onFinal(t) else onPartial(t) }
            }
        })
        ws = socket
        Thread {
            // 100 ms of audio a frame.
            val size = maxOf(3200, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
            val rec = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            val buf = ByteArray(3200)
            try {
                rec.startRecording()
                while (running) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n < 0) break
                    if (n > 0) socket.send(buf.toByteString(0, n))
                }
            } catch (_: Exception) { /* the microphone is gone; the socket stays until stop() */
            } finally { rec.release() }
        }.start()
    }

    fun stop() {
        running = false
        ws?.close(1000, null)
    }

    private companion object { const val RATE = 16000 }
}
