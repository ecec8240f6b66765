// Starts the stand-in Sandbox server (SandboxStub) on a free port of this machine for one run
// and, before the activity starts, points the app's own SandboxConfig at it.
package stubs

import androidx.test.core.app.ApplicationProvider
import dev.brirenia.sandbox.SandboxConfig
import org.junit.rules.ExternalResource

/**
 * A null password leaves SandboxConfig unchanged; the stub still starts, and after() stops it.
 */
class StubRule(private val password: String? = "stub-password", private val cookie: String? = null) : ExternalResource() {
    lateinit var stub: SandboxStub
    lateinit var baseUrl: String

    override fun before() {
        stub = SandboxStub().start()
        baseUrl = "http://127.0.0.1:${stub.port}"
        if (password != null) SandboxConfig(ApplicationProvider.getApplicationContext()).apply {
            baseUrl = this@StubRule.baseUrl + "/"
            user = "sandboxuser"
            pass = password
            webSession = cookie
        }
    }

    override fun after() = stub.stop()
}
