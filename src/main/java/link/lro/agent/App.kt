package link.lro.agent

import android.app.Application
import android.provider.Settings
import java.io.File
import org.json.JSONObject

/** Process-wide setup run from Application.onCreate. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Crash reporting: init before anything else so early crashes are caught.
        CrashReporting.init(
            this,
            BuildConfig.SENTRY_DSN,
            "${BuildConfig.APPLICATION_ID}@${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}",
            BuildConfig.SENTRY_ENVIRONMENT,
            BuildConfig.DEBUG,
        )
        // ANDROID_ID may be null, so nativeInit always receives a non-null string.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        NativeBridge.nativeInit(androidId, filesDir.absolutePath)
        TokenStore.init(this)
        ManagementClient.setAppContext(applicationContext)

        // Must come before configureAndResume at the end, which uses this repository.
        TunnelsRepository.appContext = applicationContext

        // Agent id from stored credentials, if any; null when absent, blank or unreadable.
        val agentId = try {
            val f = File(filesDir, "credentials.json")
            // optString yields an empty string for a missing agent_id, which ifBlank turns into
            // null.
            if (f.exists()) JSONObject(f.readText()).optString("agent_id").ifBlank { null }
            else null
        } catch (e: Throwable) { null }
        // nativeInit already ran above, so nativeDefaultUrl() is safe to call.
        val gwUrl = runCatching { NativeBridge.nativeDefaultUrl() }
            .getOrNull()?.ifBlank { null } ?: "ws://gw.agent.example/"
        // gwUrl falls back to the fixed URL when the native call throws or returns blank; agentId
        // may be null.
        TunnelsRepository.configureAndResume(gwUrl, agentId)
    }
}
