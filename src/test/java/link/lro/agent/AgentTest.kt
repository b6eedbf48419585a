package link.lro.agent

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import link.lro.core.R
import link.lro.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** App and MainActivity as Android starts them, against the stub server: one account, two endpoints. */
abstract class AgentTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    lateinit var server: StubServer

    @Before fun startServer() {
        server = StubServer(mapOf("alice" to "secret"), linkedMapOf("ep-2" to "zeta", "ep-1" to "alpha")).start()
    }

    // The repository is a process-wide object: a new process starts signed out and without an agent id.
    @After fun reset() {
        TunnelsRepository.logout()
        TunnelsRepository::class.java.getDeclaredField("deviceAgentId").apply { isAccessible = true }.set(null, null)
        server.close()
    }

    fun text(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    // Scrolled into the screen first, where the node is in the scrolling column.
    fun click(label: String) = rule.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performClick()

    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)

    // Runs the main looper (and its clock) until cond holds, while the sockets work on their threads.
    fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
            Thread.sleep(10)
        }
        rule.waitForIdle()
    }

    fun waitForText(s: String) = waitFor { rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

    fun signIn(password: String = "secret") {
        type(text(R.string.tun_email_or_username), "alice")
        type(text(R.string.tun_password), password)
        click(text(R.string.tun_sign_in))
        if (password == "secret") waitFor { TunnelsRepository.conn.value == WsConn.Authed }
    }

    fun register() {
        signIn()
        click(text(R.string.ar_register_this_device_btn))
        waitFor { TunnelsRepository.deviceAgentId != null }
    }
}
