package link.lro.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** The screen's state and actions, handed on to TunnelsRepository. */
class AgentViewModel : ViewModel() {
    private val repo = TunnelsRepository
    val phase = repo.phase
    val locked = repo.locked
    val authError = repo.authError
    val conn = repo.conn
    val tunnels = repo.tunnels
    val loading = repo.loading
    val endpoints = repo.endpoints
    val actionError = repo.actionError
    val conflict = repo.conflict

    var deviceAgentId by mutableStateOf(repo.deviceAgentId)
        private set
    var registering by mutableStateOf(false)
        private set
    var registerError by mutableStateOf<String?>(null)
        private set

    fun login(username: String, password: String) = repo.login(username, password)
    fun logout() = repo.logout()
    fun unlock() = repo.unlock()
    fun tunnelsLock() = repo.lock()
    fun refresh() = repo.refresh()
    fun fetchEndpoints() = repo.fetchEndpoints()
    fun createTunnel(endpointId: String, listenPort: Int, supportPskIndex: Int?, name: String?, allowedSources: String?) =
        repo.createTunnel(endpointId, listenPort, supportPskIndex != null, supportPskIndex, name, allowedSources)
    fun activate(tunnelId: String) = repo.activate(tunnelId)
    fun deactivate(tunnelId: String) = repo.deactivate(tunnelId)
    fun close(tunnelId: String) = repo.close(tunnelId)
    fun updateTunnel(tunnelId: String, name: String?, allowedSources: String?, supportPskIndex: Int?) =
        repo.updateTunnel(tunnelId, name, allowedSources, supportPskIndex)
    fun confirmTakeover() = repo.confirmTakeover()
    fun dismissConflict() = repo.dismissConflict()
    fun clearActionError() = repo.clearActionError()

    // The server mints a device token, the agent core registers with it and stores
    // credentials.json, and the repository takes the new agent id.
    fun register(name: String) {
        registering = true
        registerError = null
        viewModelScope.launch {
            try {
                val token = repo.mintDeviceToken(name)
                repo.configureAndResume(NativeBridge.nativeDefaultUrl(), NativeBridge.nativeRegister(token))
                deviceAgentId = repo.deviceAgentId
            } catch (e: Exception) {
                registerError = e.message
            }
            registering = false
        }
    }
}
