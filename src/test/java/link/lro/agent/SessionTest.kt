/*
 * Drives sign-in and session recovery through the UI. The tests check TunnelsRepository's conn and
 * phase and TokenStore after sign-out, failed logins, dropped sockets, revoked tokens and a login
 * made while the server is down.
 */
package link.lro.agent

import link.lro.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AgentTestRunner::class)
class SessionTest : AgentTest() {
    @Test fun signInAndOut() {
        signIn()
        waitForText(text(R.string.cmp_connected))
        click(text(R.string.tun_sign_out))
        waitForText(text(R.string.tun_sign_in))
        assertEquals(WsConn.Closed, TunnelsRepository.conn.value)
        assertFalse(TokenStore.hasCreds())
    }

    @Test fun signInErrorsAreShown() {
        signIn("wrong")
        waitForText("Wrong password for alice")
        // Once the server is closed, the next sign-in cannot connect, so the unreachable-server
        // text is expected instead of the server's 401 message.
        server.close()
        click(text(R.string.tun_sign_in))
        waitForText(text(R.string.err_unreachable_server))
        assertEquals(AuthPhase.LoggedOut, TunnelsRepository.phase.value)
    }

    @Test fun droppedSocketReconnectsWithItsToken() {
        signIn()
        val token = TokenStore.token()
        // Without revokeTokens the issued token stays in the server's map, so the reconnect can
        // authenticate with the same token.
        server.dropSessions()
        waitFor { TunnelsRepository.conn.value != WsConn.Authed }
        waitFor { TunnelsRepository.conn.value == WsConn.Authed }
        assertEquals(token, TokenStore.token())
    }

    @Test fun authErrorWithSavedCredentialsSignsInAgain() {
        signIn()
        val token = TokenStore.token()
        // Revoked tokens make the reconnect's auth fail, so getting back to Authed needs a fresh
        // login, which mints a different token.
        server.dropSessions(revokeTokens = true)
        waitFor { TunnelsRepository.conn.value != WsConn.Authed }
        waitFor { TunnelsRepository.conn.value == WsConn.Authed }
        assertNotEquals(token, TokenStore.token())
        assertEquals(AuthPhase.LoggedIn, TunnelsRepository.phase.value)
    }

    @Test fun reLoginThatCannotReachTheServerTriesAgain() {
        TokenStore.save("expired", "alice", "secret")
        rule.activity.application.onCreate()   // the next start of the app
        server.close()
        click(text(R.string.tun_unlock))
        // The server stays down for a second after unlock, so the first login attempt runs while
        // nothing is listening. The test then passes only if the app tries again.
        val end = System.currentTimeMillis() + 1_000
        waitFor { System.currentTimeMillis() > end }
        startServer()
        waitFor { TunnelsRepository.conn.value == WsConn.Authed }
    }
}
