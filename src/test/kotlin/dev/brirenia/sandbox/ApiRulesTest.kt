package dev.brirenia.sandbox

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubRule

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    @get:Rule val server = StubRule(cookie = "expired")
    private val cfg = SandboxConfig(ApplicationProvider.getApplicationContext())

    @Test fun aFailedLoginKeepsTheCookieAndReturnsThe401() {
        cfg.pass = "wrong"
        val e = assertThrows(Exception::class.java) { SandboxApi(cfg).listSessions() }
        assertEquals("HTTP 401 on /api/daemon/sessions", e.message)
        assertEquals("expired", cfg.webSession)
    }

    @Test fun aFreshCookieIsKeptAndReused() {
        val api = SandboxApi(cfg)
        api.listSessions()
        val cookie = cfg.webSession
        assertNotEquals("expired", cookie)
        api.listProjects()
        assertEquals(cookie, cfg.webSession)
    }

    @Test fun presenceListsViewersWithTheirCursors() {
        val api = SandboxApi(cfg)
        api.listSessions()
        val seen = java.util.concurrent.LinkedBlockingQueue<List<PresenceUser>>()
        val me = api.openPresence("#6fe0c0") { seen.add(it) }
        cfg.displayName = "Other viewer"
        val other = api.openPresence("#8fb4ff") { }
        other.send("""{"type":"cursor","x":5,"y":6}""")
        var users: List<PresenceUser> = emptyList()
        while (users.none { it.x != null }) users = seen.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals(setOf("Guest", "Other viewer"), users.map { it.name }.toSet())
        val o = users.first { it.name == "Other viewer" }
        assertEquals(listOf("#8fb4ff", 5f, 6f), listOf(o.colorHex, o.x, o.y))
        me.cancel(); other.cancel()
    }

    @Test fun cancellingAStreamEndsItsReader() {
        val readers = java.util.concurrent.LinkedBlockingQueue<Thread>()
        val call = SandboxApi(cfg).openCanvasStream { readers.add(Thread.currentThread()) }
        val reader = readers.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!
        // Cancelled while it waits for a next event that the server never sends.
        while (reader.stackTrace.none { it.methodName == "readUtf8Line" }) Thread.sleep(10)
        call.cancel()
        reader.join(5_000)
        assertFalse(reader.isAlive)
    }

    @Test fun configTrimsTheUrlAndLowercasesTheVoiceLanguage() {
        cfg.baseUrl = "  http://127.0.0.1:9/  "
        assertEquals("http://127.0.0.1:9", cfg.baseUrl)
        ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("sandbox", 0)
            .edit().putString("baseUrl", "http://127.0.0.1:9//").commit()
        assertEquals("http://127.0.0.1:9", cfg.baseUrl)
        cfg.voiceLang = " PT-BR "
        assertEquals("pt-br", cfg.voiceLang)
        cfg.pass = ""
        assertFalse(cfg.configured)
    }
}
