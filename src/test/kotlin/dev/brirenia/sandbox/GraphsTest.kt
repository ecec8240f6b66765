/*
 * Exercises the graph screen on top of the stub server: the Knowledge and Sessions tabs, the node
 * detail card, reloads and the error banner. It also checks that a cancelled load stays silent.
 * FetchGraphTest calls SandboxApi.fetchGraph and loadGraph directly and checks how JSON becomes
 * nodes, edges and degrees. RunLayoutTest runs the layout on an empty graph and on a small odd
 * one. The Robolectric classes declare the server rule at order 0, so the stub is up before
 * MainActivity starts its first requests.
 */
package dev.brirenia.sandbox

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubRule

@RunWith(RobolectricTestRunner::class)
class GraphsTest {
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun loadsBothTabsShowsANodeAndReloads() {
        rule.waitForText("api refactor")
        // A tab switch while the first load still waits on the server cancels that load quietly.
        val cfg = SandboxConfig(rule.activity)
        // Port 0 picks a free port and the backlog is 1. The socket accepts a connection but never
        // answers it, so a request sent here hangs. The 10 s soTimeout bounds the accept below.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        cfg.baseUrl = "http://127.0.0.1:${silent.localPort}"
        rule.onNodeWithText("Graphs").performClick()
        rule.waitForIdle()
        // Blocks until the app connects, which proves the Graphs load is in flight. If nothing
        // connects within 10 s, it throws SocketTimeoutException and the test fails.
        val held = silent.accept()
        // Restored before the tab switch, so the Sessions load reaches the stub.
        cfg.baseUrl = server.baseUrl
        rule.onNodeWithText("🧭 Sessions").performClick()
        rule.waitForText("3 nodes · 2 edges")
        // The first load's answer comes only now, after its load was cancelled.
        held.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".toByteArray())
        // Gives a late answer time to surface as a ⚠ banner, if cancellation had let it through.
        Thread.sleep(500)
        rule.onNodeWithText("⚠", substring = true).assertDoesNotExist()
        held.close(); silent.close()
        rule.onNodeWithText("🕸 Knowledge").performClick()
        rule.waitForText("4 nodes · 3 edges")
        rule.onNodeWithText("🧭 Sessions").performClick()
        rule.waitForText("3 nodes · 2 edges")
        // The canvas fits its content only when first drawn, so node positions mean nothing until
        // this runs.
        rule.drawOnce()
        // The layout is random: tap across the canvas, below the header, until a node answers.
        val size = rule.onRoot().fetchSemanticsNode().size
        // A grid of 16 rows (4/20 to 19/20 of the height) by 11 columns (1/12 to 11/12 of the
        // width), 176 points in all. For example, on a root 1000 px tall the first row sits at y =
        // 200, below the header.
        val taps = (4 until 20).flatMap { row -> (1 until 12).map { col -> Offset(size.width * col / 12f, size.height * row / 20f) } }
        // any stops at the first tap that opens a detail card, which is recognised by its "close"
        // button.
        assertTrue(taps.any { p ->
            rule.onRoot().performTouchInput { click(p) }
            rule.onAllNodesWithTextExist("close")
        })
        // The card shows the node's type key, so the tapped node must be a Sessions node.
        assertTrue(listOf("turn_user", "turn_assistant").any { rule.onAllNodesWithTextExist(it) })
        rule.onNodeWithText("close").performClick()
        rule.onNodeWithText("close").assertDoesNotExist()
        server.stub.stop()
        rule.onNodeWithText("⟳").performClick()
        rule.waitForText("⚠", substring = true)
    }
}

@RunWith(RobolectricTestRunner::class)
class FetchGraphTest {
    @get:Rule val server = StubRule()

    /**
     * The test expects edges to hold indexes into nodes. With edges (0,1), (2,3) and (1,3), nodes
     * 1 and 3 touch two edges and nodes 0 and 2 touch one, which gives degrees 1, 2, 1, 2.
     */
    @Test fun knowledgeGraphMatchesIdsAsStringsAndSkipsUnknownEnds() {
        val g = SandboxApi(SandboxConfig(androidx.test.core.app.ApplicationProvider.getApplicationContext())).fetchGraph("knowledge")
        assertEquals(listOf("1", "2", "3", "4"), g.nodes.map { it.id })
        assertEquals(listOf(GraphEdge(0, 1), GraphEdge(2, 3), GraphEdge(1, 3)), g.edges)
        assertEquals(listOf(1, 2, 1, 2), g.nodes.map { it.deg })
        // narrative first, then subtitle, else empty.
        assertEquals(listOf("Cookie SameSite fix", "sandbox_session", ""), g.nodes.take(3).map { it.detail })
    }

    /**
     * yield lets loadGraph start and reach its suspension before it is cancelled. A cancelled load
     * must leave error null and loading true for whichever load replaces it.
     */
    @Test fun aCancelledReloadLeavesErrorAndLoadingToTheNewerLoad() = runBlocking {
        val loading = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val api = SandboxApi(SandboxConfig(androidx.test.core.app.ApplicationProvider.getApplicationContext()))
        val job = launch { loadGraph(loading, error, api, mutableStateOf("knowledge"), mutableStateOf(null), mutableStateOf(false)) }
        yield()
        job.cancelAndJoin()
        assertNull(error.value)
        assertTrue(loading.value)
    }

    /**
     * The first two nodes are a user turn and an assistant turn. Only the user's detail is
     * expected to carry the "mara: " prefix.
     */
    @Test fun sessionGraphPrefixesTheUser() {
        val g = SandboxApi(SandboxConfig(androidx.test.core.app.ApplicationProvider.getApplicationContext())).fetchGraph("sessions")
        assertEquals(listOf("mara: add login", "added /auth/login"), g.nodes.take(2).map { it.detail })
        assertEquals(listOf("turn_user", "turn_assistant"), g.nodes.take(2).map { it.typeKey })
        assertEquals(2, g.edges.size)
    }
}

class RunLayoutTest {
    /**
     * Passes if no exception is thrown, since there is nothing to place.
     */
    @Test fun emptyGraphIsLeftAlone() {
        runLayout(GraphData(emptyList(), emptyList()))
    }

    @Test fun smallGraphEndsFiniteAndApart() {
        // Five nodes with a self-loop (3,3) and an isolated node 4. The layout must still give
        // every node finite coordinates and a position of its own, five distinct points in all.
        val g = GraphData((0 until 5).map { GraphNode("$it", "n$it", "", "") }, listOf(GraphEdge(0, 1), GraphEdge(1, 2), GraphEdge(3, 3)))
        runLayout(g)
        assertTrue(g.nodes.all { it.x.isFinite() && it.y.isFinite() })
        assertEquals(5, g.nodes.map { it.x to it.y }.toSet().size)
    }
}
