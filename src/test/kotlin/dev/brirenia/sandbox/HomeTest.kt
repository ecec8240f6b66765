/*
 * Drives the home screen against the stub: the session and project lists, refresh, delete
 * confirmation, starting a session from a project, app update and the header close button. Further
 * classes start the app in other stub states: no saved password, which shows the connection form;
 * a stale cookie; and a wrong password. Each class declares the server rule at order 0, so the
 * stub is configured before MainActivity launches.
 */
package dev.brirenia.sandbox

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubRule

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Built anew on each read, so every use sees what the app has saved by then.
     */
    private val cfg get() = SandboxConfig(rule.activity)

    @Test fun listsSessionsAndProjectsAndReloads() {
        rule.waitForText("api refactor")
        rule.onNodeWithText("api · idle").assertExists()
        // An unlabelled session shows its short id; a working one says so.
        rule.onNodeWithText("f00dfeed").assertExists()
        rule.onNodeWithText("web · working…").assertExists()
        rule.onNodeWithText("REST backend").assertExists()
        // Created through the API rather than the UI, so only the ↻ refresh can make it appear.
        SandboxApi(cfg).createSession("/srv/repos/docs", "docs pass")
        rule.onNodeWithText("↻").performClick()
        rule.waitForText("docs pass")
        // With the server gone, the next refresh must end in a ⚠ banner instead of the old list.
        server.stub.stop()
        rule.onNodeWithText("↻").performClick()
        rule.waitForText("⚠", substring = true)
    }

    @Test fun projectStartsASessionAndOpensItsChat() {
        rule.waitForText("REST backend")
        rule.onNodeWithText("REST backend").performClick()
        rule.waitForText("live")
        rule.onNodeWithText("api").assertExists()
        // The two sessions from the stub data plus the one that clicking the project created.
        assertEquals(3, SandboxApi(cfg).listSessions().size)
    }

    @Test fun deleteAsksFirstAndCancelKeeps() {
        rule.waitForText("api refactor")
        // Index 0 is the header's close button (see headerCloseFinishes), so index 1 is the first
        // session's delete button.
        rule.onAllNodesWithText("✕")[1].performClick()
        rule.onNodeWithText("cancel").performClick()
        rule.onNodeWithText("api refactor").assertExists()
        rule.onAllNodesWithText("✕")[1].performClick()
        rule.onNodeWithText("delete").performClick()
        rule.waitForNoText("api refactor")
        // Checked on the server too, not only on screen: the deleted session is really gone.
        assertEquals(listOf("f00dfeed1234"), SandboxApi(cfg).listSessions().map { it.id })
    }

    @Test fun updateDownloadsAndInstallsOrOpensTheLink() {
        // The Robolectric shadow records the intents the app starts, so the install intent can be
        // inspected without any installer.
        val app = shadowOf(rule.activity.application)
        rule.onNodeWithText("⇩ install the latest app").performClick()
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(rule.activity.cacheDir, "updates/sandbox-update.apk")
        // The stub serves 64 × 1024 bytes for any download name, so this length shows that the
        // whole file was written.
        assertEquals(64 * 1024L, apk.length())
        // Recreating the activity clears the stale APK.
        rule.activityRule.scenario.recreate()
        assertFalse(apk.exists())
        server.stub.stop()
        rule.onNodeWithText("⇩ install the latest app").performClick()
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        // Once the download fails, the app falls back to opening the download URL itself.
        assertEquals("${server.baseUrl}/download/sandbox.apk", app.nextStartedActivity.dataString)
    }

    @Test fun headerCloseFinishes() {
        rule.onAllNodesWithText("✕")[0].performClick()
        assertTrue(rule.activity.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class ConnectionFormTest {
    @get:Rule(order = 0) val server = StubRule(password = null)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Finds the editable node that shows label, whether as its label or as its text.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test fun startsOnTheFormAndSavesTheConnection() {
        rule.onNodeWithText("CONNECT").assertExists()
        // The trailing "/" should be dropped, which the check on baseUrl below confirms.
        field("base URL").performTextReplacement(server.baseUrl + "/")
        field("display name").performTextReplacement("Mara")
        // Expected to be saved trimmed and lower-cased as "de".
        field("voice language").performTextReplacement(" DE ")
        // Without a password the form stays.
        rule.onNodeWithText("save").performClick()
        rule.onNodeWithText("CONNECT").assertExists()
        field("password").performTextReplacement("stub-password")
        rule.onNodeWithText("save").performClick()
        rule.waitForText("api refactor")
        val cfg = SandboxConfig(rule.activity)
        assertEquals(server.baseUrl, cfg.baseUrl)
        assertEquals("Mara", cfg.displayName)
        assertEquals("de", cfg.voiceLang)
        // The user name is never typed, yet it must be saved as "sandboxuser".
        assertEquals("sandboxuser", cfg.user)
    }
}

@RunWith(RobolectricTestRunner::class)
class StaleCookieTest {
    /**
     * The stub's login only adds fresh random tokens, so the cookie "expired" is never accepted
     * and the first request gets 401. The app must log in again and store a new cookie.
     */
    @get:Rule(order = 0) val server = StubRule(cookie = "expired")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun staleCookieLogsInAgain() {
        rule.waitForText("api refactor")
        assertTrue(SandboxConfig(rule.activity).webSession != "expired")
    }
}

@RunWith(RobolectricTestRunner::class)
class WrongPasswordTest {
    @get:Rule(order = 0) val server = StubRule(password = "wrong")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun wrongPasswordShowsThe401() {
        // The banner names the status code and the path of the request that failed.
        rule.waitForText("⚠ HTTP 401 on /api/daemon/sessions")
    }
}
