/*
 * Hosts the agent's Compose UI on a shared AgentViewModel. On API 33 and above it asks for
 * notification permission at startup. It locks the tunnels through the view model each time the
 * activity stops.
 */
package link.lro.agent

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import link.lro.agent.ui.AgentRoot
import link.lro.agent.ui.theme.LroTheme

class MainActivity : FragmentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and is
     * the one both AgentRoot and onStop use.
     */
    private val vm: AgentViewModel by viewModels()

    /**
     * Requests POST_NOTIFICATIONS on API 33+ so the foreground service's
     * notification is visible. The result is ignored.
     */
    private val requestNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* noop */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContent, and the permission request is launched without waiting for an
        // answer, so UI setup is not delayed by the dialog.
        maybeRequestNotificationPermission()

        setContent {
            LroTheme {
                AgentRoot(vm)
            }
        }
    }

    /** Locks the tunnels whenever the activity leaves the foreground. */
    override fun onStop() {
        super.onStop()
        vm.tunnelsLock()
    }

    private fun maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
