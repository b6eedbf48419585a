package link.lro.agent

/** The agent core's native library (libagent.so). Touches no android.* class. */
object NativeBridge {
    init {
        System.loadLibrary("agent")
    }

    /** Hands the core this device's ANDROID_ID (may be empty) and the app's files directory. */
    external fun nativeInit(androidId: String, filesDir: String)

    /** The gateway URL the core is configured with; blank when it has none. */
    external fun nativeDefaultUrl(): String

    /** A stable id of this device's hardware. */
    external fun nativeHwId(): String

    /** Registers with a device token, stores credentials.json and returns the agent id. */
    external fun nativeRegister(token: String): String
}
