/*
 * Exercises tunnel management against the in-memory server: creation through the form, port
 * conflicts and take-over, deactivate versus close, partial edits and error messages. Tunnels come
 * either from the UI or straight from TunnelsRepository.createTunnel. Each step waits on the
 * repository's flows, because replies and the refresh after each change arrive asynchronously.
 */
package link.lro.agent

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import link.lro.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AgentTestRunner::class)
class TunnelsTest : AgentTest() {
    private val repo = TunnelsRepository

    /**
     * Scrolling comes first because a lower row's switch may lie outside the viewport, where a
     * click would not land.
     */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo().performClick()

    @Test fun createAndList() {
        register()
        waitForText(text(R.string.tun_empty_state))
        click(text(R.string.tun_new_tunnel))
        // Waiting for both endpoint nicknames makes sure the endpoint list has loaded before
        // "alpha" is picked.
        waitFor { repo.endpoints.value.map { it.nickname } == listOf("alpha", "zeta") }
        click("alpha")
        type(text(R.string.tun_local_listen_port), "8080")
        type(text(R.string.tun_name_optional), "web")
        type(text(R.string.tun_support_key_optional), "2")
        click(text(R.string.tun_create_tunnel))
        waitFor { repo.tunnels.value.size == 1 }
        // Status 1 is expected because the server makes a new tunnel active when no other tunnel
        // of the device holds its port.
        assertEquals(listOf(TunnelUi(repo.tunnels.value[0].id, "web", 8080, 1, "", 2, true)), repo.tunnels.value)
        rule.onNodeWithText(":8080").assertExists()
        // Another device id that is no agent: no device rows.
        repo.configureAndResume("", "dev-unknown")
        waitFor { repo.tunnels.value.isEmpty() }
    }

    @Test fun activateOnATakenPortAsksToTakeOver() {
        register()
        repo.createTunnel("ep-1", 8080, false, null, "a", null)
        repo.createTunnel("ep-1", 8080, false, null, "b", null)
        // Both tunnels claim port 8080 on the same device, so the server activates "a" and leaves
        // "b" at status 2.
        waitFor { repo.tunnels.value.map { it.status } == listOf(1, 2) }
        switch(1)
        waitForText(text(R.string.tun_listen_port_in_use))
        click(text(R.string.tun_cancel))
        waitFor { repo.conflict.value == null }
        switch(1)
        waitForText(text(R.string.tun_listen_port_in_use))
        click(text(R.string.tun_take_over))
        // After the take-over the statuses are swapped, as a forced activation makes the server
        // set the holder to 2 before the chosen tunnel goes to 1.
        waitFor { repo.tunnels.value.map { it.status } == listOf(2, 1) }
    }

    @Test fun deactivateKeepsTheRowAndCloseRemovesIt() {
        register()
        repo.createTunnel("ep-1", 8080, false, null, "a", null)
        waitFor { repo.tunnels.value.map { it.status } == listOf(1) }
        switch(0)
        waitFor { repo.tunnels.value.map { it.status } == listOf(2) }
        rule.onNodeWithText("a").assertExists()
        click(text(R.string.tun_close_tunnel))
        waitForText(text(R.string.tun_empty_state))
    }

    @Test fun editKeepsWhatIsNotChanged() {
        register()
        // The server's update_tunnel overwrites name, allowed_sources and support_psk_index with
        // whatever arrives and drops absent ones. The values kept at the end therefore prove that
        // the app resent the unchanged fields.
        repo.createTunnel("ep-1", 8080, true, 3, "a", "10.0.0.0/8")
        waitForText("a")
        click(text(R.string.tun_edit_tunnel))
        type(text(R.string.tun_name_optional), "b")
        click(text(R.string.tun_save))
        waitFor { repo.tunnels.value.map { it.name } == listOf("b") }
        assertEquals("10.0.0.0/8" to 3, repo.tunnels.value[0].let { it.allowedSources to it.supportPskIndex })
    }

    @Test fun actionErrorsAreShown() {
        signIn()
        repo.createTunnel("ep-1", 8080, false, null, null, null)
        waitForText(text(R.string.err_device_not_agent))
        click(text(R.string.tun_dismiss))
        click(text(R.string.ar_register_this_device_btn))
        waitFor { repo.deviceAgentId != null }
        // Port 0 falls outside the server's 1..65535 range, so it answers invalid_input.
        repo.createTunnel("ep-1", 0, false, null, null, null)
        waitForText(text(R.string.err_invalid_input))
        // With a device id the server does not know, the test expects the raw device_not_agent
        // code on screen rather than the translated message seen earlier.
        repo.configureAndResume("", "dev-unknown")
        repo.createTunnel("ep-1", 8080, false, null, null, null)
        waitForText("device_not_agent")
    }
}
