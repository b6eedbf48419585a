package link.lro.agent

import org.json.JSONArray
import org.json.JSONObject

/** A tunnel row; status 1 is active, 2 suspended. `device` marks this device's tunnels. */
data class TunnelUi(
    val id: String,
    val name: String,
    val listenPort: Int,
    val status: Int,
    val allowedSources: String,
    val supportPskIndex: Int,
    val device: Boolean,
) {
    constructor(row: JSONObject, device: Boolean) : this(
        row.optString("id"),
        row.optString("name"),
        row.optInt("listen_port"),
        row.optInt("status"),
        row.optString("allowed_sources"),
        row.optInt("support_psk_index"),
        device,
    )
}

data class EndpointUi(val id: String, val nickname: String) {
    constructor(row: JSONObject) : this(row.optString("id"), row.optString("nickname"))
}

/** An activation refused because another tunnel holds the listen port. */
data class PortConflict(val tunnelId: String)

/** The rows of the first result set of a query's data: [[row, ...], ...]. */
fun JSONArray.firstObjectMap(): List<JSONObject> {
    val rows = optJSONArray(0) ?: return emptyList()
    return (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
}
