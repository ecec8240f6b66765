/*
 * Opens the Space tab, picks a view and checks that its WebView loads the view's URL with Basic
 * credentials. Calling the registered JavaScript bridge directly then shows that both kinds of
 * action reach the overseer as user turns.
 */
package dev.brirenia.sandbox

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import okhttp3.Credentials
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubRule

@RunWith(RobolectricTestRunner::class)
class SpaceTest {
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if there
     * is none.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test fun listsViewsAndOpensOneWithItsBridge() {
        rule.onNodeWithText("Space").performClick()
        rule.waitForText("Map of Tokyo")
        rule.onNodeWithText("/view/tokyo-map").assertExists()
        rule.onNodeWithText("Map of Tokyo").performClick()
        rule.waitForIdle()
        val web = shadowOf(rule.activity.window.decorView.webView()!!)
        assertEquals("${server.baseUrl}/view/tokyo-map", web.lastLoadedUrl)
        // The stub serves /view/ pages to a request with matching Basic credentials and no session
        // cookie, so the header has to carry them.
        assertEquals(Credentials.basic("sandboxuser", "stub-password"), web.lastAdditionalHttpHeaders["Authorization"])
        // The page's two kinds of action reach the overseer.
        val bridge = web.getJavascriptInterface("SandboxBridge") as ActionBridge
        bridge.onAction("open")
        bridge.onAction("toggle:layer")
        val api = SandboxApi(SandboxConfig(rule.activity))
        // Polls the server, since actions reach it asynchronously. A plain action is reported with
        // the view's title; a "toggle:" action becomes a toggled turn without it.
        rule.waitUntil(5_000) { api.overseerHistory().map { it.userText }.containsAll(listOf("[User clicked: open] in view: Map of Tokyo", "[User toggled: layer]")) }
        rule.onNodeWithText("←").performClick()
        rule.onNodeWithText("SPACE").assertExists()
    }
}
