package link.lro.agent

import android.content.Context
import io.sentry.android.core.SentryAndroid

/** Crash reporting through Sentry. */
object CrashReporting {
    fun init(ctx: Context, dsn: String, release: String, environment: String, debug: Boolean) {
        SentryAndroid.init(ctx) { options ->
            options.dsn = dsn
            options.release = release
            options.environment = environment
            options.isDebug = debug
        }
    }
}
