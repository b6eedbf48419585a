package link.lro.agent.ui

import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import link.lro.agent.AgentService
import link.lro.agent.AgentViewModel
import link.lro.agent.AuthPhase
import link.lro.agent.TunnelUi
import link.lro.agent.WsConn
import link.lro.core.R

/** The app's one screen: sign-in, the locked view, or the session with its tunnels. */
@Composable
fun AgentRoot(vm: AgentViewModel) {
    val phase by vm.phase.collectAsState()
    val locked by vm.locked.collectAsState()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(link.lro.agent.R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            when {
                phase != AuthPhase.LoggedIn -> SignIn(vm, phase == AuthPhase.LoggingIn)
                locked -> {
                    Text(stringResource(R.string.tun_tunnels_locked), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.tun_unlock_prompt))
                    Button(vm::unlock) { Text(stringResource(R.string.tun_unlock)) }
                    TextButton(vm::logout) { Text(stringResource(R.string.tun_sign_out)) }
                }
                else -> Session(vm)
            }
        }
    }
}

@Composable
private fun SignIn(vm: AgentViewModel, signingIn: Boolean) {
    val error by vm.authError.collectAsState()
    var user by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    Text(stringResource(R.string.tun_signin_subtitle))
    Field(user, { user = it }, R.string.tun_email_or_username)
    Field(pass, { pass = it }, R.string.tun_password, visual = PasswordVisualTransformation())
    Button({ vm.login(user.trim(), pass) }, enabled = !signingIn && user.isNotBlank() && pass.isNotEmpty()) {
        Text(stringResource(if (signingIn) R.string.tun_signing_in else R.string.tun_sign_in))
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun Session(vm: AgentViewModel) {
    val conn by vm.conn.collectAsState()
    val ctx = LocalContext.current
    var agentRunning by rememberSaveable { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        val state = when (conn) {
            WsConn.Authed -> R.string.cmp_connected
            WsConn.Opening -> R.string.cmp_connecting
            WsConn.Closed -> R.string.cmp_disconnected
        }
        Text(stringResource(state), Modifier.weight(1f))
        TextButton(vm::logout) { Text(stringResource(R.string.tun_sign_out)) }
    }
    Button({
        val service = Intent(ctx, AgentService::class.java)
        if (agentRunning) ctx.stopService(service) else ContextCompat.startForegroundService(ctx, service)
        agentRunning = !agentRunning
    }) { Text(stringResource(if (agentRunning) R.string.sc_stop_agent else R.string.sc_start_agent)) }
    if (vm.deviceAgentId == null) RegisterCard(vm)
    Tunnels(vm)
}

@Composable
private fun RegisterCard(vm: AgentViewModel) = Card {
    var name by rememberSaveable { mutableStateOf(Build.MODEL) }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.ar_register_this_device), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.ar_register_this_device_body))
        Field(name, { name = it }, R.string.ar_device_name)
        Button({ vm.register(name.trim()) }, enabled = !vm.registering && name.isNotBlank()) {
            Text(stringResource(if (vm.registering) R.string.ar_registering else R.string.ar_register_this_device_btn))
        }
        vm.registerError?.let { Text(stringResource(R.string.ar_registration_failed, it), color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun Tunnels(vm: AgentViewModel) {
    val tunnels by vm.tunnels.collectAsState()
    val loading by vm.loading.collectAsState()
    val actionError by vm.actionError.collectAsState()
    val conflict by vm.conflict.collectAsState()
    var creating by rememberSaveable { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.tun_tunnels_overline), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        TextButton(vm::refresh) { Text(stringResource(R.string.tun_refresh)) }
        TextButton({ creating = !creating }) { Text(stringResource(R.string.tun_new_tunnel)) }
    }
    actionError?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            TextButton(vm::clearActionError) { Text(stringResource(R.string.tun_dismiss)) }
        }
    }
    if (creating) Card { TunnelForm(vm, null) { creating = false } }
    if (loading) Text(stringResource(R.string.tun_loading))
    else if (tunnels.isEmpty()) Text(stringResource(R.string.tun_empty_state))
    tunnels.forEach { key(it.id) { TunnelRow(vm, it) } }
    if (conflict != null) AlertDialog(
        onDismissRequest = vm::dismissConflict,
        confirmButton = { TextButton(vm::confirmTakeover) { Text(stringResource(R.string.tun_take_over)) } },
        dismissButton = { TextButton(vm::dismissConflict) { Text(stringResource(R.string.tun_cancel)) } },
        text = { Text(stringResource(R.string.tun_listen_port_in_use)) },
    )
}

@Composable
private fun TunnelRow(vm: AgentViewModel, t: TunnelUi) = Card {
    var editing by rememberSaveable { mutableStateOf(false) }
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(t.name.ifBlank { stringResource(R.string.tun_tunnel_fallback) }, style = MaterialTheme.typography.titleSmall)
            Text(":${t.listenPort}")
        }
        Switch(t.status == 1, { on -> if (on) vm.activate(t.id) else vm.deactivate(t.id) })
    }
    Row {
        TextButton({ editing = !editing }) { Text(stringResource(R.string.tun_edit_tunnel)) }
        TextButton({ vm.close(t.id) }) { Text(stringResource(R.string.tun_close_tunnel)) }
    }
    if (editing) TunnelForm(vm, t) { editing = false }
}

// The new-tunnel form (no tunnel given: endpoint and listen port too) or a tunnel's edit form.
// Encryption is on when a support key slot is given.
@Composable
private fun TunnelForm(vm: AgentViewModel, t: TunnelUi?, done: () -> Unit) = Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    val endpoints by vm.endpoints.collectAsState()
    var endpoint by rememberSaveable { mutableStateOf<String?>(null) }
    var port by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf(t?.name.orEmpty()) }
    var sources by rememberSaveable { mutableStateOf(t?.allowedSources.orEmpty()) }
    var slot by rememberSaveable { mutableStateOf(t?.supportPskIndex?.takeIf { it > 0 }?.toString().orEmpty()) }
    if (t == null) {
        LaunchedEffect(Unit) { vm.fetchEndpoints() }
        Text(stringResource(R.string.tun_select_endpoint))
        endpoints.forEach { e -> FilterChip(endpoint == e.id, { endpoint = e.id }, { Text(e.nickname) }) }
        Field(port, { port = it }, R.string.tun_local_listen_port)
    }
    Field(name, { name = it }, R.string.tun_name_optional)
    Field(sources, { sources = it }, R.string.tun_allowed_sources_optional)
    Field(slot, { slot = it }, R.string.tun_support_key_optional)
    val listenPort = port.toIntOrNull()
    Row {
        Button({
            if (t != null) vm.updateTunnel(t.id, name.trim(), sources.trim(), slot.toIntOrNull())
            else vm.createTunnel(endpoint!!, listenPort!!, slot.toIntOrNull(), name.trim().ifBlank { null }, sources.trim().ifBlank { null })
            done()
        }, enabled = t != null || (endpoint != null && listenPort != null)) {
            Text(stringResource(if (t == null) R.string.tun_create_tunnel else R.string.tun_save))
        }
        TextButton(done) { Text(stringResource(R.string.tun_cancel)) }
    }
}

@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: Int, visual: VisualTransformation = VisualTransformation.None) {
    OutlinedTextField(value, onChange, label = { Text(stringResource(label)) }, singleLine = true, visualTransformation = visual)
}
