package link.lro.agent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.lro.core.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

enum class AuthPhase { LoggedOut, LoggingIn, LoggedIn }

sealed interface AuthResult {
    data class Ok(val token: String) : AuthResult
    data class Invalid(val message: String) : AuthResult
    data object Transient : AuthResult
}

/** HTTP sign-in at the management server's login endpoint. Throws IOException when unreachable. */
object ApiClient {
    suspend fun login(ep: WebEndpoints, username: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("username", username).put("password", password).toString()
        val req = Request.Builder().url(ep.loginUrl).post(body.toRequestBody("application/json".toMediaType())).build()
        ManagementClient.http.newCall(req).execute().use { resp ->
            val json = runCatching { JSONObject(resp.body.string()) }.getOrDefault(JSONObject())
            val ctx = ManagementClient.context
            when (resp.code) {
                in 200..299 -> json.optString("token").ifBlank { null }?.let { AuthResult.Ok(it) } ?: AuthResult.Transient
                429 -> AuthResult.Invalid(ctx.getString(R.string.err_too_many_attempts))
                in 400..499 -> AuthResult.Invalid(json.optString("message").ifBlank { ctx.getString(R.string.err_invalid_credentials) })
                else -> AuthResult.Transient
            }
        }
    }
}
