package dev.brirenia.sandbox

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The global overseer's chat: its history, then live replies from its stream. A reply's
 * `delta` events are drawn as they come and the `done` event keeps it as a message.
 */
@Composable
fun OverseerChatScreen(cfg: SandboxConfig, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    val api = remember { SandboxApi(cfg) }
    val main = remember { Handler(Looper.getMainLooper()) }
    val msgs = remember { mutableStateListOf<ChatMsg>() }
    val streaming = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try {
            val turns = withContext(Dispatchers.IO) { overseerHistoryFetch(api) }
            // Before anything sent meanwhile.
            msgs.addAll(0, turns.flatMap { t -> listOfNotNull(ChatMsg("user", t.userText), t.overseerText?.let { ChatMsg("overseer", it) }) })
        } catch (e: Exception) { error.value = e.message }
    }
    DisposableEffect(Unit) {
        val call = api.openOverseerStream { o ->
            main.post {
                when (o.optString("type")) {
                    "delta" -> streaming.value = (streaming.value ?: "") + o.optString("text")
                    "done" -> { streaming.value?.let { msgs.add(ChatMsg("overseer", it)) }; streaming.value = null }
                }
            }
        }
        CallCancelOnDispose(call)
    }

    fun send() {
        val text = input.value.trim()
        if (text.isEmpty()) return
        msgs.add(ChatMsg("user", text))
        input.value = ""
        scope.launch {
            try { withContext(Dispatchers.IO) { api.overseerSend(text) } } catch (e: Exception) { error.value = e.message }
        }
    }

    val content = OverseerChatItemContent(msgs)
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("←", color = fg, fontSize = 22.sp, modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
            Spacer(Modifier.width(4.dp))
            Text("Overseer", color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        error.value?.let { Text("⚠ $it", color = Color(0xFFFF8A7A), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(count = msgs.size, contentType = ChatItemsContentTypeAt(NullContentType, msgs)) { i -> content(this, i) }
            streaming.value?.let { t -> item { with(OverseerItemContent(t)) { Content() } } }
        }
        ChatInput(input, onSend = ::send)
    }
}
