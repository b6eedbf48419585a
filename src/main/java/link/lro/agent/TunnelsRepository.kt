/*
 * Keeps the app's session state as observable flows: auth phase, lock flag, tunnel and endpoint
 * lists, action and auth errors, and a pending port conflict. These flows are driven both by UI
 * actions and by callbacks from the management socket. configureAndResume must run first, because
 * it derives the web endpoints that ensureConnected, login and autoRelogin need. After that,
 * ensureConnected chooses between reusing a stored token, logging in again with saved credentials,
 * or doing nothing. Once the socket authenticates, onAuthOk triggers refresh. Socket closes
 * schedule jittered reconnects unless a logout is under way or the session is locked. Action
 * failures are turned into user text by errLabel.
 */
package link.lro.agent

import android.content.Context

import java.io.IOException

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import link.lro.core.R

import org.json.JSONObject

/**
 * Installed as ManagementClient's listener from init, so it receives socket callbacks as soon as
 * the object is first touched.
 */
object TunnelsRepository : ManagementClient.Listener {

    /**
     * Must be assigned before any path that reads a string resource (login failure, onClosed,
     * errLabel, createTunnel without an agent id); otherwise lateinit access throws.
     */
    lateinit var appContext: Context

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. Main.immediate runs
     * flow updates on the main thread, without re-dispatching when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * LoggingIn is set only by login. LoggedIn is set by configureAndResume, onAuthOk, a transient
     * autoRelogin failure and onClosed.
     */
    private val _phase = MutableStateFlow<AuthPhase>(AuthPhase.LoggedOut)
    val phase = _phase.asStateFlow()

    private val _tunnels = MutableStateFlow<List<TunnelUi>>(emptyList())
    val tunnels = _tunnels.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _authError = MutableStateFlow<String?>(null)
    val authError = _authError.asStateFlow()

    // Raised when a tunnel action fails.
    private val _actionError = MutableStateFlow<String?>(null)
    val actionError = _actionError.asStateFlow()

    /**
     * Re-exposes the client's connection state; methods here compare it with WsConn.Authed before
     * any request.
     */
    val conn = ManagementClient.conn

    /**
     * Holds the tunnel whose non-forced activation hit listen_port_in_use. It is cleared by
     * confirmTakeover, dismissConflict and logout.
     */
    private val _conflict = MutableStateFlow<PortConflict?>(null)
    val conflict = _conflict.asStateFlow()

    /**
     * Set only to non-blank values by configureAndResume; logout does not clear it.
     */
    @Volatile var deviceAgentId: String? = null
        private set
    /**
     * While null, ensureConnected, login and autoRelogin return without doing anything.
     */
    @Volatile private var webEndpoints: WebEndpoints? = null
    /**
     * Set only by logout, and reset by every path that opens a socket. It silences onClosed and
     * any reconnect already scheduled.
     */
    @Volatile private var loggingOut = false
    /**
     * Counts closes since the last onAuthOk; 0 selects the short first delay.
     */
    private var reconnectAttempt = 0

    private val _endpoints = MutableStateFlow<List<EndpointUi>>(emptyList())
    val endpoints = _endpoints.asStateFlow()

    /**
     * While true, ensureConnected and onClosed do not connect.
     */
    private val _locked = MutableStateFlow(false)
    val locked = _locked.asStateFlow()

    init {
        ManagementClient.listener = this
    }

    // `agentUrl` is the management URL the web endpoints are derived from;
    // `agentId` is this device's agent id, if it has one.
    fun configureAndResume(agentUrl: String, agentId: String?) {
        // Only the first derivation sticks, so a later call with another agentUrl leaves the
        // endpoints unchanged.
        if (webEndpoints == null) webEndpoints = ManagementClient.deriveWeb(agentUrl)
        // A blank or null id keeps the current deviceAgentId rather than clearing it.
        val newAgentId = agentId?.takeIf { it.isNotBlank() }
        if (newAgentId != null) {
            val changed = deviceAgentId != newAgentId
            deviceAgentId = newAgentId
            // A different agent id means the current tunnel list belongs to
            // another device, so re-query it.
            if (changed && ManagementClient.conn.value == WsConn.Authed) refresh()
        }
        // Resumes only from LoggedOut, with either saved credentials or a valid token. It does not
        // connect; unlock() starts the connection.
        if (_phase.value == AuthPhase.LoggedOut && (TokenStore.hasCreds() || TokenStore.isValid())) {
            loggingOut = false; _phase.value = AuthPhase.LoggedIn
            // A resumed session starts locked until unlock() is called.
            _locked.value = true
        }
    }

    // No-op unless a session exists.
    fun lock() {
        // Example: LoggedOut with only a valid token stored and no credentials makes this return
        // without locking.
        if (_phase.value != AuthPhase.LoggedIn && !TokenStore.hasCreds()) return
        _locked.value = true
    }

    fun unlock() {
        _locked.value = false
        // unlock clears the flag even without a session; ensureConnected then stops early if no
        // endpoints were configured.
        ensureConnected()
    }

    /**
     * Checks run in order: locked, no endpoints, already authed (just re-query), valid token
     * (reconnect), saved credentials (log in again). With none of these, nothing happens.
     */
    fun ensureConnected() {
        if (_locked.value) return
        val ep = webEndpoints ?: return
        if (ManagementClient.conn.value == WsConn.Authed) { refresh(); return }
        when {
            // If token() yields null despite isValid(), no connection is attempted.
            TokenStore.isValid() -> { loggingOut = false; TokenStore.token()?.let { ManagementClient.connect(ep.wsUrl, it) } }
            TokenStore.hasCreds() -> autoRelogin()
        }
    }

    /**
     * Both username and password must be stored; if either is missing it returns silently.
     */
    private fun autoRelogin() {
        val ep = webEndpoints ?: return
        val u = TokenStore.username() ?: return
        val p = TokenStore.password() ?: return
        scope.launch {
            // Any exception, not just network errors, is treated as transient.
            val r = try { ApiClient.login(ep, u, p) } catch (e: Exception) { AuthResult.Transient }
            when (r) {
                is AuthResult.Ok -> { TokenStore.save(r.token); loggingOut = false; ManagementClient.connect(ep.wsUrl, r.token) }
                is AuthResult.Invalid -> { TokenStore.clear(); _phase.value = AuthPhase.LoggedOut; _authError.value = r.message }
                // Unlike an interactive login, a transient failure keeps the session logged in and,
                // as no socket opened to close, retries through the close path.
                AuthResult.Transient -> { _phase.value = AuthPhase.LoggedIn; onClosed() }
            }
        }
    }

    // ── actions ──────────────────────────────────────────────────
    fun login(username: String, password: String) {
        val ep = webEndpoints ?: return
        scope.launch {
            // Phase is set before the request, so onClosed can tell a failed first login apart and
            // report the server as unreachable.
            _phase.value = AuthPhase.LoggingIn
            _authError.value = null
            // A transport failure is caught inside the launch so it can't crash the app.
            val r = try { ApiClient.login(ep, username, password) }
                catch (e: Exception) { AuthResult.Transient }
            // On Ok the phase is not set to LoggedIn here; that happens in onAuthOk once the
            // socket authenticates.
            when (r) {
                is AuthResult.Ok -> { TokenStore.save(r.token, username, password); loggingOut = false; ManagementClient.connect(ep.wsUrl, r.token) }
                is AuthResult.Invalid -> { _phase.value = AuthPhase.LoggedOut; _authError.value = r.message }
                AuthResult.Transient -> { _phase.value = AuthPhase.LoggedOut; _authError.value = appContext.getString(R.string.err_unreachable_server) }
            }
        }
    }

    fun logout() {
        // loggingOut is raised before close() so the onClosed callback this triggers returns early
        // instead of scheduling a reconnect.
        loggingOut = true; ManagementClient.close(); TokenStore.clear()
        // deviceAgentId and the endpoint list survive logout.
        _tunnels.value = emptyList(); _authError.value = null; _actionError.value = null; _conflict.value = null; _locked.value = false
        _phase.value = AuthPhase.LoggedOut
    }

    fun refresh() {
        if (ManagementClient.conn.value != WsConn.Authed) return
        // Without an agent id there are no device tunnels to query.
        val aid = deviceAgentId?.takeIf { it.isNotBlank() } ?: run { _tunnels.value = emptyList(); return }
        scope.launch {
            // loading stays true across both requests and is lowered only after the merged list is
            // published.
            _loading.value = true
            // Device tunnels and the user's own tunnels come from two streams;
            // a stream that fails keeps the rows it produced last time.
            val device = try {
                // Device rows are built with the device flag true, which the fallbacks below use
                // to split the previous list.
                ManagementClient.request("query") { put("stream", "desktop"); put("device_id", aid) }.getJSONArray("data").firstObjectMap().map { TunnelUi(it, true) }
            } catch (e: Exception) {
                // The message "device_not_agent" means the device has no tunnels, so the result is
                // empty instead of the previous rows.
                if (e.message == "device_not_agent") emptyList() else {
                    android.util.Log.w("Link", "query desktop: ${e.message}")
                    // The fallback reads the list at the moment of failure, so the device rows of
                    // the last successful query are kept.
                    _tunnels.value.filter { it.device }
                }
            }
            val user = try {
                ManagementClient.request("query") { put("stream", "user") }.getJSONArray("data").firstObjectMap().map { TunnelUi(it, false) }
            } catch (e: Exception) { _tunnels.value.filterNot { it.device } }
            // Device rows always come before user rows in the published list.
            _tunnels.value = device + user
            _loading.value = false
        }
    }

    /**
     * On failure the previous endpoint list stays and the error is only logged. On success the
     * rows are sorted by nickname.
     */
    fun fetchEndpoints() {
        if (ManagementClient.conn.value != WsConn.Authed) return
        scope.launch {
            try {
                val rows = ManagementClient.request("query") { put("stream", "endpoint") }.getJSONArray("data")
                _endpoints.value = rows.firstObjectMap().map { EndpointUi(it) }.sortedBy { it.nickname }
            } catch (e: Exception) {
                android.util.Log.w("Link", "fetchEndpoints: ${e.message}")
            }
        }
    }

    fun createTunnel(endpointId: String, listenPort: Int, useEncryption: Boolean, supportPskIndex: Int?, name: String?, allowedSources: String?) {
        // With no agent id, the error is raised at once and no request is sent.
        val aid = deviceAgentId ?: run { _actionError.value = appContext.getString(R.string.err_device_not_agent); return }
        scope.launch {
            _actionError.value = null
            try {
                ManagementClient.request("create_tunnel") {
                    put("endpoint_id", endpointId)
                    put("device_id", aid)
                    put("listen_port", listenPort)
                    put("use_encryption", useEncryption)
                    // Null optional arguments are left out of the request entirely, rather than
                    // sent as empty values.
                    supportPskIndex?.let { put("support_psk_index", it) }
                    name?.let { put("name", it) }
                    allowedSources?.let { put("allowed_sources", it) }
                }
                // Success re-queries the whole list instead of inserting the new row locally.
                refresh()
            } catch (e: Exception) {
                // The exception message is used as both code and fallback. "forbidden" maps to
                // err_forbidden, any other text is shown as is, and a null message becomes
                // err_action_failed.
                _actionError.value = errLabel(e.message.orEmpty(), e.message.orEmpty())
            }
        }
    }

    fun activate(tunnelId: String, force: Boolean = false) {
        scope.launch {
            _actionError.value = null
            // On success the row is updated locally to status 1 without a re-query. On failure the
            // list is untouched.
            // A non-forced activation refused for its listen port raises the take-over prompt instead.
            try { ManagementClient.request("activate_tunnel") { put("id", tunnelId); put("force", force) }; _tunnels.value = _tunnels.value.map { if (it.id == tunnelId) it.copy(status = 1) else it } }
            catch (e: Exception) {
                // A forced activation that fails the same way goes to actionError, so the
                // take-over prompt cannot reappear for it.
                if (!force && e.message == "listen_port_in_use") _conflict.value = PortConflict(tunnelId)
                else _actionError.value = errLabel(e.message.orEmpty(), e.message.orEmpty())
            }
        }
    }

    // Re-issues the pending activation with force.
    fun confirmTakeover() {
        val pending = _conflict.value ?: return
        // The conflict is cleared before the forced retry, so the prompt closes even while the
        // request is still in flight.
        _conflict.value = null
        activate(pending.tunnelId, true)
    }

    fun dismissConflict() { _conflict.value = null }

    // Update name / allowed sources / PSK index of an existing tunnel; a
    // missing name is taken from the tunnel's current record.
    fun updateTunnel(tunnelId: String, name: String?, allowedSources: String?, supportPskIndex: Int?) {
        scope.launch {
            _actionError.value = null
            try {
                // If the name is null and the tunnel is not in the list, an empty name is sent.
                val resolvedName = name ?: _tunnels.value.find { it.id == tunnelId }?.name.orEmpty()
                ManagementClient.request("update_tunnel") {
                    put("id", tunnelId)
                    put("name", resolvedName)
                    // Null values are sent as "" and 0, so every update carries all three fields.
                    // Success changes no local state; the row updates only on a later refresh,
                    // such as one triggered by onPush.
                    put("allowed_sources", allowedSources ?: "")
                    put("support_psk_index", supportPskIndex ?: 0)
                }
            } catch (e: Exception) {
                _actionError.value = errLabel(e.message.orEmpty(), e.message.orEmpty())
            }
        }
    }

    suspend fun mintDeviceToken(name: String): String {
        // The result is classified by the response's type field, not by an exception. Failures
        // reach the caller as IOException, since this is a suspend call with no catch.
        val resp = ManagementClient.request("register_device") { put("name", name); put("hardware_id", NativeBridge.nativeHwId()) }
        return when (resp.optString("type")) {
            "register_token_status" -> resp.optJSONObject("token")?.optString("token")?.ifBlank { null } ?: throw IOException("Server returned no token")
            "error" -> {
                val code = resp.optString("code"); val msg = resp.optString("message")
                // Unlike the action handlers, the real code and message are passed separately, so
                // an unknown code shows the server message, or the code if the message is blank.
                throw IOException(errLabel(code, msg))
            }
            else -> throw IOException("Unexpected response")
        }
    }

    fun close(tunnelId: String) {
        scope.launch {
            _actionError.value = null
            // On success the row is removed locally and no re-query is made.
            try { ManagementClient.request("close_tunnel") { put("id", tunnelId) }; _tunnels.value = _tunnels.value.filterNot { it.id == tunnelId } }
            catch (e: Exception) { _actionError.value = errLabel(e.message.orEmpty(), e.message.orEmpty()) }
        }
    }

    // Pause a live tunnel but keep its record, so the row shows as suspended
    // rather than vanishing.
    fun deactivate(tunnelId: String) {
        scope.launch {
            _actionError.value = null
            // Status 2 marks the row as suspended locally, in the same way activate sets status 1.
            try { ManagementClient.request("deactivate_tunnel") { put("id", tunnelId) }; _tunnels.value = _tunnels.value.map { if (it.id == tunnelId) it.copy(status = 2) else it } }
            catch (e: Exception) { _actionError.value = errLabel(e.message.orEmpty(), e.message.orEmpty()) }
        }
    }

    fun clearActionError() { _actionError.value = null }

    // First retry after about a second, later ones after about five, with jitter.
    private fun reconnectDelayMs(attempt: Int): Long =
        if (attempt == 0) Random.nextLong(-500L, 501L) + 1000L
        else Random.nextLong(-2000L, 2001L) + 5000L

    // ── ManagementClient.Listener ────────────────────────────────
    override fun onAuthOk(authOk: JSONObject) { _phase.value = AuthPhase.LoggedIn; _authError.value = null; reconnectAttempt = 0; refresh() }
    override fun onAuthError(message: String) {
        // With saved credentials, log in again instead of dropping to the
        // login screen.
        if (TokenStore.hasCreds()) { autoRelogin(); return }
        TokenStore.clear(); _phase.value = AuthPhase.LoggedOut; _authError.value = message
    }
    override fun onPush(msg: JSONObject) {
        // Only bus_event pushes are examined. A refresh happens only for an EntityMutation whose
        // entity is "tunnels", compared ignoring case.
        if (msg.optString("type") == "bus_event") {
            val evt = msg.optJSONObject("event")
            val m = evt?.optJSONObject("EntityMutation")
            if (m != null && m.optString("entity").equals("tunnels", true)) refresh()
        }
    }
    override fun onClosed() {
        if (loggingOut) return
        // No creds and a dead token: nothing to reconnect with, so a login in
        // progress reports the server as unreachable. With creds or a valid
        // token, stay logged in and reconnect.
        if (!TokenStore.hasCreds() && !TokenStore.isValid()) {
            // Outside LoggingIn, a close with nothing to reconnect with leaves the phase and
            // errors untouched.
            if (_phase.value == AuthPhase.LoggingIn) { _phase.value = AuthPhase.LoggedOut; _authError.value = appContext.getString(R.string.err_unreachable_server) }
            return
        }
        // This forces LoggedIn even from LoggingIn, because a stored token or credentials can
        // still reconnect.
        if (_phase.value != AuthPhase.LoggedIn) _phase.value = AuthPhase.LoggedIn
        // While locked, unlock() reconnects instead.
        if (_locked.value) return
        // Attempt 0 waits 500–1500 ms; later attempts wait 3000–7000 ms, because nextLong excludes
        // its upper bound (for example -2000..2000 plus 5000).
        val delayMs = reconnectDelayMs(reconnectAttempt)
        // The counter only grows here and is reset only in onAuthOk. Every attempt from 1 on draws
        // from the same range.
        reconnectAttempt++
        scope.launch { delay(delayMs); if (!loggingOut && _phase.value == AuthPhase.LoggedIn && !_locked.value) ensureConnected() }
    }

    /**
     * Known codes map to localized strings. Anything else falls back to the message, then the
     * code, then err_action_failed, so "" and "" gives the generic text.
     */
    private fun errLabel(code: String, message: String): String = when (code) {
        "already_exists" -> appContext.getString(R.string.err_already_exists)
        "forbidden" -> appContext.getString(R.string.err_forbidden)
        "not_found" -> appContext.getString(R.string.err_not_found)
        "invalid_input" -> appContext.getString(R.string.err_invalid_input)
        "email_not_verified" -> appContext.getString(R.string.err_email_not_verified)
        "account_restricted" -> appContext.getString(R.string.err_account_restricted)
        "user_deactivated" -> appContext.getString(R.string.err_user_deactivated)
        "org_deactivated" -> appContext.getString(R.string.err_org_deactivated)
        "psk_index_pair_mismatch" -> appContext.getString(R.string.err_psk_index_pair_mismatch)
        "client_not_paired" -> appContext.getString(R.string.err_client_not_paired)
        "endpoint_grant_target_unverified" -> appContext.getString(R.string.err_endpoint_grant_target_unverified)
        "payment_required_endpoint_grant" -> appContext.getString(R.string.err_payment_required_endpoint_grant)
        "payment_required_org_join" -> appContext.getString(R.string.err_payment_required_org_join)
        "client_name_in_use" -> appContext.getString(R.string.err_client_name_in_use)
        "insufficient_balance" -> appContext.getString(R.string.err_insufficient_balance)
        "endpoint_target_duplicate" -> appContext.getString(R.string.err_endpoint_target_duplicate)
        "agent_offline" -> appContext.getString(R.string.err_agent_offline)
        "mode_locked" -> appContext.getString(R.string.err_mode_locked)
        "mode_switch_timeout" -> appContext.getString(R.string.err_mode_switch_timeout)
        "mode_switch_superseded" -> appContext.getString(R.string.err_mode_switch_superseded)
        "mode_switch_cancelled" -> appContext.getString(R.string.err_mode_switch_cancelled)
        "listen_port_in_use" -> appContext.getString(R.string.err_listen_port_in_use)
        "no_traffic" -> appContext.getString(R.string.err_no_traffic)
        "nothing_to_update" -> appContext.getString(R.string.err_nothing_to_update)
        "tunnel_not_suspended" -> appContext.getString(R.string.err_tunnel_not_suspended)
        else -> message.ifBlank { code.ifBlank { appContext.getString(R.string.err_action_failed) } }
    }
}
