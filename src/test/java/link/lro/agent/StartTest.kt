/*
 * Covers app start. The first screen shows the sign-in texts and Sentry has the build's DSN. Saved
 * credentials resume LoggedIn but locked until unlock connects, and stopping the activity locks
 * the tunnels.
 */
package link.lro.agent

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.Lifecycle
import io.sentry.Sentry
import java.io.FileOutputStream
import link.lro.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AgentTestRunner::class)
class StartTest : AgentTest() {
    // The README's start command: the first screen's texts printed, the screen saved as target/screen.png.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        // Waiting for idle lets composition finish, so every text node exists before they are
        // collected.
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println(texts.joinToString("\n", "--- screen ---\n", "\n--------------"))
        // The test's NATIVE graphics mode makes captureToImage draw real pixels. Quality 100 is
        // ignored, because PNG is lossless.
        FileOutputStream("target/screen.png").use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        val expected = listOf(R.string.tun_signin_subtitle, R.string.tun_email_or_username, R.string.tun_password, R.string.tun_sign_in)
        assertTrue(texts.containsAll(expected.map { text(it) }))
        assertEquals(BuildConfig.SENTRY_DSN, Sentry.getCurrentScopes().options.dsn)
    }

    @Test fun savedCredentialsResumeLockedAndUnlockConnects() {
        // The server never issued "expired", so its auth fails and only a login with the saved
        // user and password can reach Authed.
        TokenStore.save("expired", "alice", "secret")
        rule.activity.application.onCreate()   // the next start of the app
        assertEquals(AuthPhase.LoggedIn, TunnelsRepository.phase.value)
        assertTrue(TunnelsRepository.locked.value)
        click(text(R.string.tun_unlock))
        waitFor { TunnelsRepository.conn.value == WsConn.Authed }
        rule.onNodeWithText(text(R.string.cmp_connected)).assertExists()
    }

    @Test fun stopLocksTheTunnels() {
        signIn()
        // CREATED is the state after onStop, so this runs the activity's stop path.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(TunnelsRepository.locked.value)
    }
}
