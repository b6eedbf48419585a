/*
 * Checks device registration end to end: a successful one stores the repository's agent id in
 * credentials.json, a name clash leaves no agent id, and an app start reads the id back from that
 * file.
 */
package link.lro.agent

import java.io.File
import kotlinx.coroutines.runBlocking
import link.lro.core.R
import androidx.compose.ui.test.onAllNodesWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AgentTestRunner::class)
class RegisterTest : AgentTest() {
    @Test fun registerThisDevice() {
        register()
        waitFor { rule.onAllNodesWithText(text(R.string.ar_register_this_device)).fetchSemanticsNodes().isEmpty() }
        val stored = JSONObject(File(rule.activity.filesDir, "credentials.json").readText())
        assertEquals(TunnelsRepository.deviceAgentId, stored.getString("agent_id"))
    }

    @Test fun nameHeldByAnotherDeviceFails() {
        signIn()
        // Registering the model name first under the hardware id "another" makes the button's
        // registration fail: the server rejects a name that one user already holds with a
        // different hardware id.
        runBlocking { ManagementClient.request("register_device") { put("name", android.os.Build.MODEL); put("hardware_id", "another") } }
        click(text(R.string.ar_register_this_device_btn))
        waitForText(text(R.string.ar_registration_failed, "client_name_in_use"))
        assertEquals(null, TunnelsRepository.deviceAgentId)
    }

    @Test fun startReadsTheAgentIdBack() {
        File(rule.activity.filesDir, "credentials.json").writeText("{\"agent_id\": \"dev-7\"}")
        rule.activity.application.onCreate()
        assertEquals("dev-7", TunnelsRepository.deviceAgentId)
    }
}
