/*
 * Shows a list of the sandbox's views and a screen that renders one of them in a WebView.
 * SpaceScreen loads the list off the main thread through SandboxApi, reloads it whenever the
 * canvas stream reports an event or the user taps refresh, and passes the chosen view's id and
 * title to onOpenView. ViewWebScreen then loads that view's page from cfg.baseUrl with Basic
 * credentials and exposes an ActionBridge to the page's scripts. Each screen builds its own
 * SandboxApi from the same config and sends the system back gesture to onBack.
 */
package dev.brirenia.sandbox

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Credentials

@Composable
internal fun SpaceScreen(cfg: SandboxConfig, onOpenView: (String, String) -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one client rather than building a new one each time.
    val api = remember { SandboxApi(cfg) }
    var views by remember { mutableStateOf<List<SandboxApi.SbView>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Holds the most recent load job, so refresh can swap in the new job and get the previous one
    // back in a single getAndSet.
    val loadJob = remember { java.util.concurrent.atomic.AtomicReference<Job?>() }

    // A newer load cancels one still running, so an older answer never overwrites it.
    fun refresh() {
        loadJob.getAndSet(scope.launch {
            // Clears the previous error as each load starts, so the warning only ever describes
            // the latest attempt.
            loading = true; err = null
            // CancellationException is rethrown so that a load replaced by a newer refresh, or
            // ended by leaving the screen, skips both the error text and the loading reset. Any
            // other failure keeps the old list and shows e.message; an exception with a null
            // message shows no warning at all.
            try { views = withContext(Dispatchers.IO) { fetchViews(api) } } catch (e: CancellationException) { throw e } catch (e: Exception) {
                err = e.message
            }
            // Only a load that finishes or fails reaches this line, so a cancelled load leaves the
            // spinner to the job that replaced it.
            loading = false
        })?.cancel()
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition.
    LaunchedEffect(Unit) { refresh() }
    DisposableEffect(Unit) {
        // The callback ignores the event payload, and every event triggers a full reload, which
        // cancels any load still in flight.
        val call = api.openCanvasStream { _ -> refresh() }
        // The block must end in a DisposableEffectResult, and this one ties the stream call's
        // cancellation to the screen leaving composition.
        CallCancelOnDispose(call)
    }

    Column(modifier = Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("←", color = fg, fontSize = 22.sp, modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
            Spacer(Modifier.width(4.dp))
            Text("SPACE", color = fg, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            Spacer(Modifier.weight(1f))
            // The spinner stays visible from the start of a load until that load finishes or
            // fails.
            if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = teal, strokeWidth = 2.dp)
            Text("↻", color = muted, fontSize = 20.sp, modifier = Modifier.clickable { refresh() }.padding(8.dp))
        }
        err?.let { Text("⚠ $it", color = Color(0xFFFF8A7A), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The placeholder appears only while the list is empty, and its text depends on
            // whether a load is running. A failed first load therefore shows the hint text
            // together with the warning line.
            if (views.isEmpty()) item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(top = 48.dp)) {
                        Text("◎", color = muted.copy(alpha = 0.4f), fontSize = 48.sp)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            if (loading) "LOADING…" else "NO VIEWS HERE.\nTELL THE ASSISTANT:\n\"PUT A MAP OF TOKYO IN MY SPACE\"",
                            color = muted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                        )
                    }
                }
            }
            // Each row's key is its view id, so ids must be unique within one list because Compose
            // rejects duplicate keys. Stable keys also let rows keep their state when a reload
            // reorders the list.
            items(views, key = { it.id }) { v ->
                Card(
                    colors = CardDefaults.cardColors(containerColor = CardBg),
                    shape = RoundedCornerShape(6.dp),
                    modifier = Modifier.fillMaxWidth().clickable { onOpenView(v.id, v.title) },
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("◎", color = teal, fontSize = 20.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(v.title, color = fg, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                            // Uses the same /view/ path that ViewWebScreen loads for this id.
                            Text("/view/${v.id}", color = muted, fontSize = 11.sp)
                        }
                        Text("›", color = muted, fontSize = 18.sp)
                    }
                }
            }
        }
    }
}

/**
 * Suppresses the lint warnings raised because the WebView runs JavaScript and exposes a Kotlin
 * object to it.
 */
@android.annotation.SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
internal fun ViewWebScreen(cfg: SandboxConfig, viewId: String, title: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    val api = remember { SandboxApi(cfg) }
    Column(modifier = Modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("←", color = fg, fontSize = 22.sp, modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
            Spacer(Modifier.width(4.dp))
            Text(title, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Box(modifier = Modifier.fillMaxSize()) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript must be enabled for the page to reach the bridge below.
                        settings.javaScriptEnabled = true
                        // With DOM storage off, the page has no localStorage or sessionStorage.
                        settings.domStorageEnabled = false
                        // Registered before loadUrl so the first page load already sees the object
                        // as SandboxBridge. The bridge shares this screen's coroutine scope and
                        // api, so its work is tied to this screen's lifetime.
                        addJavascriptInterface(ActionBridge(scope, api, title), "SandboxBridge")
                        // Basic Authorization header is sent with the top-level document request.
                        loadUrl("${cfg.baseUrl}/view/$viewId", mapOf("Authorization" to Credentials.basic(cfg.user, cfg.pass)))
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
