package dev.brirenia.sandbox

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class VoiceStopOnDispose(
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
