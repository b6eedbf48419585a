/*
 * Login POSTs are routed to login, which records each minted token with its user. Every /ws
 * upgrade gets a Session whose first message must carry a known token before the socket is bound
 * to that user in sessions. Later messages go to handle, whose reply echoes req_id, and each ok
 * reply pushes a tunnels bus_event to all sockets of the same user. The server's monitor guards
 * all the shared maps, so messages from parallel sockets are processed one at a time.
 */
package link.lro.stubs

import java.io.Closeable
import java.net.InetAddress
import java.net.URI
import java.util.Base64
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the management server, for the tests and the start command: POST /api/login and the
 * WebSocket /ws (auth, requests answered by req_id, a bus_event push after each tunnel change) on
 * loopback, at the port of the LRO_GATEWAY_URL setting. Its state is in memory and changed only by
 * the requests; accounts (user -> password) and endpoints (id -> nickname) are given at its start.
 */
class StubServer(private val accounts: Map<String, String>, private val endpoints: Map<String, String>) : Closeable {
    private class Device(val id: String, val user: String, val hardwareId: String, var name: String)
    private class Failure(val code: String) : Exception(code)

    private val server = MockWebServer()
    private val tokens = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<WebSocket, String>()
    private val devices = mutableListOf<Device>()
    private val tunnels = mutableListOf<JSONObject>()

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/api/login" -> login(JSONObject(request.body!!.utf8()))
                "/ws" -> MockResponse.Builder().webSocketUpgrade(Session()).build()
                else -> MockResponse.Builder().code(404).build()
            }
        }
        server.start(InetAddress.getLoopbackAddress(), URI(System.getenv("LRO_GATEWAY_URL")).port)
        return this
    }

    override fun close() {
        dropSessions()
        server.close()
    }

    /** Closes every socket, as a server restart does; with revokeTokens the issued tokens end too. */
    @Synchronized fun dropSessions(revokeTokens: Boolean = false) {
        if (revokeTokens) tokens.clear()
        sessions.keys.forEach { it.close(1001, "going away") }
    }

    // A JWT whose payload holds the user and exp, an hour ahead.
    @Synchronized private fun login(body: JSONObject): MockResponse {
        val user = body.optString("username")
        if (accounts[user] != body.optString("password")) {
            return MockResponse.Builder().code(401).body(JSONObject().put("message", "Wrong password for $user").toString()).build()
        }
        val claims = JSONObject().put("sub", user).put("exp", System.currentTimeMillis() / 1000 + 3600)
        val token = listOf("{\"alg\":\"none\"}", claims.toString(), UUID.randomUUID().toString())
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        tokens[token] = user
        return MockResponse.Builder().body(JSONObject().put("token", token).toString()).build()
    }

    private inner class Session : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StubServer) {
            val msg = JSONObject(text)
            val user = sessions[webSocket]
            if (user == null) {
                val owner = tokens[msg.optString("token")]
                if (owner == null) {
                    webSocket.send(JSONObject().put("type", "auth_error").put("message", "Session expired").toString())
                    webSocket.close(4001, "auth")
                } else {
                    sessions[webSocket] = owner
                    webSocket.send(JSONObject().put("type", "auth_ok").toString())
                }
                return@synchronized
            }
            val reply = try { handle(user, msg) } catch (e: Failure) {
                JSONObject().put("type", "error").put("code", e.code).put("message", e.code.replace('_', ' '))
            }
            webSocket.send(reply.put("req_id", msg.optString("req_id")).toString())
            if (reply.optString("type") != "ok") return@synchronized
            val push = JSONObject().put("type", "bus_event").put("event", JSONObject().put("EntityMutation", JSONObject().put("entity", "tunnels")))
            sessions.filterValues { it == user }.keys.forEach { it.send(push.toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let {}
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = ended(webSocket)
        private fun ended(webSocket: WebSocket) = synchronized(this@StubServer) { sessions.remove(webSocket).let {} }
    }

    private fun handle(user: String, m: JSONObject): JSONObject {
        val mine = tunnels.filter { it.getString("user") == user }
        fun agent(id: String) = devices.find { it.id == id && it.user == user } ?: throw Failure("device_not_agent")
        fun tunnel() = mine.find { it.getString("id") == m.optString("id") } ?: throw Failure("not_found")
        // The active tunnel of t's device that holds t's listen port.
        fun holder(t: JSONObject) = mine.find {
            it !== t && it.getInt("status") == 1 && it.get("device_id") == t.get("device_id") && it.get("listen_port") == t.get("listen_port")
        }
        when (m.optString("type")) {
            "query" -> {
                val rows = when (m.optString("stream")) {
                    "desktop" -> agent(m.optString("device_id")).let { d -> mine.filter { it.get("device_id") == d.id } }
                    "user" -> mine.filter { !it.has("device_id") }
                    "endpoint" -> endpoints.map { (id, nickname) -> JSONObject().put("id", id).put("nickname", nickname) }
                    else -> throw Failure("invalid_input")
                }
                return JSONObject().put("type", "query_result").put("data", JSONArray().put(JSONArray(rows)))
            }
            "register_device" -> {
                val (name, hw) = m.optString("name") to m.optString("hardware_id")
                if (name.isBlank() || hw.isBlank()) throw Failure("invalid_input")
                if (devices.any { it.user == user && it.name == name && it.hardwareId != hw }) throw Failure("client_name_in_use")
                val d = devices.find { it.user == user && it.hardwareId == hw } ?: Device("dev-${UUID.randomUUID()}", user, hw, name).also { devices += it }
                d.name = name
                return JSONObject().put("type", "register_token_status").put("token", JSONObject().put("token", "${d.id}.${UUID.randomUUID()}"))
            }
            "create_tunnel" -> {
                val t = JSONObject().put("id", "tun-${UUID.randomUUID()}").put("user", user).put("device_id", agent(m.optString("device_id")).id)
                for (k in listOf("endpoint_id", "listen_port", "name", "allowed_sources", "support_psk_index", "use_encryption")) t.put(k, m.opt(k))
                if (t.optString("endpoint_id") !in endpoints) throw Failure("not_found")
                if (t.optInt("listen_port") !in 1..65535) throw Failure("invalid_input")
                // Active unless another tunnel of the device holds the port.
                tunnels += t.put("status", if (holder(t) == null) 1 else 2)
            }
            "activate_tunnel" -> {
                val t = tunnel()
                holder(t)?.let { if (m.optBoolean("force")) it.put("status", 2) else throw Failure("listen_port_in_use") }
                t.put("status", 1)
            }
            "deactivate_tunnel" -> tunnel().put("status", 2)
            "close_tunnel" -> tunnels.remove(tunnel())
            "update_tunnel" -> tunnel().let { t -> listOf("name", "allowed_sources", "support_psk_index").forEach { t.put(it, m.opt(it)) } }
            else -> throw Failure("invalid_input")
        }
        return JSONObject().put("type", "ok")
    }
}
