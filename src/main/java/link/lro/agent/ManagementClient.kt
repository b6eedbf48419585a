package link.lro.agent

import android.content.Context
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

enum class WsConn { Closed, Opening, Authed }

data class WebEndpoints(val loginUrl: String, val wsUrl: String)

/**
 * The management server's WebSocket: auth with the session token, requests matched to their reply
 * by req_id, pushes handed to the listener, and the bytes of the frames read and sent.
 */
object ManagementClient {
    interface Listener {
        fun onAuthOk(authOk: JSONObject)
        fun onAuthError(message: String)
        fun onPush(msg: JSONObject)
        fun onClosed()
    }

    @Volatile var listener: Listener? = null
    lateinit var context: Context
    val http: OkHttpClient = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()

    private val _conn = MutableStateFlow(WsConn.Closed)
    val conn = _conn.asStateFlow()

    private val _metrics = MutableStateFlow(Metrics(0, 0))
    val metrics = _metrics.asStateFlow()

    @Volatile private var ws: WebSocket? = null
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val nextReqId = AtomicLong()

    fun setAppContext(ctx: Context) {
        context = ctx
    }

    // ws[s]://host:port/... -> login at http[s]://host:port/api/login, socket at ws[s]://host:port/ws
    fun deriveWeb(url: String): WebEndpoints {
        val base = url.replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http").toHttpUrl().newBuilder().query(null)
        return WebEndpoints(
            base.encodedPath("/api/login").build().toString(),
            base.encodedPath("/ws").build().toString().replaceFirst("http", "ws"),
        )
    }

    // Replaces any current socket; its late events are ignored.
    @Synchronized fun connect(wsUrl: String, token: String) {
        ws?.cancel()
        _conn.value = WsConn.Opening
        ws = http.newWebSocket(Request.Builder().url(wsUrl).build(), Session(token))
    }

    // Closes without telling the listener.
    @Synchronized fun close() {
        val s = ws ?: return
        ws = null
        s.close(1000, null)
        closed()
    }

    /** Sends {type, req_id, ...} and suspends until the reply; an "error" reply throws IOException(code). */
    suspend fun request(type: String, build: JSONObject.() -> Unit): JSONObject {
        val id = nextReqId.incrementAndGet().toString()
        val reply = CompletableDeferred<JSONObject>()
        pending[id] = reply
        try {
            val s = ws
            if (s == null || !send(s, JSONObject().put("type", type).put("req_id", id).apply(build))) throw IOException("not_connected")
            val r = reply.await()
            if (r.optString("type") == "error") throw IOException(r.optString("code"))
            return r
        } finally {
            pending.remove(id)
        }
    }

    private fun send(s: WebSocket, msg: JSONObject): Boolean {
        val text = msg.toString()
        val sent = s.send(text)
        if (sent) _metrics.update { it.copy(bytesOut = it.bytesOut + text.toByteArray().size) }
        return sent
    }

    private fun closed() {
        _conn.value = WsConn.Closed
        pending.values.forEach { it.completeExceptionally(IOException("closed")) }
    }

    private class Session(private val token: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            send(webSocket, JSONObject().put("type", "auth").put("token", token))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== ws) return
            _metrics.update { it.copy(bytesIn = it.bytesIn + text.toByteArray().size) }
            val msg = JSONObject(text)
            val reqId = msg.optString("req_id")
            when {
                reqId.isNotEmpty() -> pending[reqId]?.complete(msg)
                msg.optString("type") == "auth_ok" -> { _conn.value = WsConn.Authed; listener?.onAuthOk(msg) }
                msg.optString("type") == "auth_error" -> listener?.onAuthError(msg.optString("message"))
                else -> listener?.onPush(msg)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ended(webSocket)

        private fun ended(webSocket: WebSocket) {
            synchronized(ManagementClient) {
                if (webSocket !== ws) return
                ws = null
            }
            closed()
            listener?.onClosed()
        }
    }
}
