package dev.brirenia.sandbox

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** JavaScript bridge for the WebView. The page calls `onAction(name)`;
 *  the action is reported to the overseer on the IO dispatcher. */
class ActionBridge(
    private val scope: CoroutineScope,
    private val api: SandboxApi,
    private val title: String,
) {
    /**
     * Only methods with this annotation are reachable from page JavaScript.
     */
    @JavascriptInterface
    fun onAction(action: String) {
        // Returns at once so the page does not wait on the send.
        scope.launch(Dispatchers.IO) { reportAction(api, action, title) }
    }
}
