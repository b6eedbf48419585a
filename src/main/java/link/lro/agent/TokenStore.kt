package link.lro.agent

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64
import org.json.JSONObject

/** The session token and the saved sign-in, kept in SharedPreferences. */
object TokenStore {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("token_store", Context.MODE_PRIVATE)
    }

    fun token(): String? = prefs.getString("token", null)
    fun username(): String? = prefs.getString("username", null)
    fun password(): String? = prefs.getString("password", null)

    fun hasCreds(): Boolean = username() != null && password() != null

    // A token is valid while the exp (seconds) of its JWT payload lies ahead.
    fun isValid(): Boolean {
        val payload = token()?.split('.')?.getOrNull(1) ?: return false
        val exp = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(payload))).optLong("exp") }.getOrDefault(0L)
        return exp * 1000 > System.currentTimeMillis()
    }

    // Without a user name and password the saved ones stay.
    fun save(token: String, username: String? = null, password: String? = null) {
        val e = prefs.edit().putString("token", token)
        if (username != null && password != null) e.putString("username", username).putString("password", password)
        e.apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
