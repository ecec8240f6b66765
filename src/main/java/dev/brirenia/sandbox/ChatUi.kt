package dev.brirenia.sandbox

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One session's chat: its live daemon socket, the messages, and an input with dictation. */
@Composable
fun ChatScreen(cfg: SandboxConfig, sessionId: String, sessionTitle: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { SandboxApi(cfg) }
    val main = remember { Handler(Looper.getMainLooper()) }
    val msgs = remember { mutableStateListOf<ChatMsg>() }
    val wsStatus = remember { mutableStateOf("connecting…") }
    val working = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val voice = remember { mutableStateOf<Recorder?>(null) }
    val micOn = remember { mutableStateOf(false) }
    val micPartial = remember { mutableStateOf<String?>(null) }

    DisposableEffect(sessionId, effect = ChatDisposableEffect(api, sessionId, main, wsStatus, msgs, working))
    DisposableEffect(sessionId) { VoiceStopOnDispose(voice, micOn, micPartial) }

    fun startMic() {
        voice.value = Recorder(api, main,
            onPartial = { micPartial.value = it },
            onFinal = { t -> micPartial.value = null; input.value = (input.value + " " + t).trim() },
        ).also { it.start() }
        micOn.value = true
    }
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) startMic() }

    fun send() {
        val text = input.value.trim()
        if (text.isEmpty()) return
        msgs.add(ChatMsg("user", text))
        input.value = ""
        setWorking(working, true)
        scope.launch {
            try { withContext(Dispatchers.IO) { api.sendMessage(sessionId, text) } } catch (e: Exception) {
                msgs.add(ChatMsg("status", "⚠ ${e.message}")); setWorking(working, false)
            }
        }
    }

    val content = ChatItemContent(msgs)
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("←", color = fg, fontSize = 22.sp, modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
            Spacer(Modifier.width(4.dp))
            Column(Modifier.weight(1f)) {
                Text(sessionTitle, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(wsStatus.value, color = if (wsStatus.value == "live") liveGreen else muted, fontSize = 11.sp)
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(count = msgs.size, contentType = ChatItemsContentTypeAt(NullContentType, msgs)) { i -> content(this, i) }
        }
        if (working.value) Text("working…", color = teal, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        micPartial.value?.let { Text("🎙 $it", color = muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        ChatInput(input, onSend = ::send, micOn = micOn.value, onMic = {
            when {
                micOn.value -> stopVoice(voice, micOn, micPartial)
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startMic()
                else -> askMic.launch(Manifest.permission.RECORD_AUDIO)
            }
        })
    }
}

/** A text input with send and, when [onMic] is given, the dictation button. */
@Composable
internal fun ChatInput(input: MutableState<String>, onSend: () -> Unit, micOn: Boolean = false, onMic: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value = input.value, onValueChange = { input.value = it }, placeholder = { Text("message") },
            modifier = Modifier.weight(1f))
        if (onMic != null) {
            Text(if (micOn) "■" else "🎙", color = if (micOn) Color(0xFFFF8A7A) else muted, fontSize = 20.sp,
                modifier = Modifier.clickable(onClick = onMic).padding(10.dp))
        }
        Text("send", color = bg, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 6.dp).background(teal, RoundedCornerShape(18.dp)).clickable(onClick = onSend)
                .padding(horizontal = 14.dp, vertical = 8.dp))
    }
}
