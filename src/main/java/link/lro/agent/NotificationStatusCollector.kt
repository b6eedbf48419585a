/*
 * Turns each emitted pair of connection state and traffic metrics into notification text. It
 * reposts the service's notification under a fixed id, so every emission replaces the previous
 * one.
 */
package link.lro.agent

import kotlinx.coroutines.flow.FlowCollector
import link.lro.core.R

/**
 * Mirrors the service's connection state and traffic metrics into the
 * foreground notification.
 */
class NotificationStatusCollector(
    private val service: AgentService,
) : FlowCollector<Pair<ConnState, Metrics>> {
    override suspend fun emit(value: Pair<ConnState, Metrics>) {
        val (s, m) = value
        val label = service.appLabel()
        val text = when (s) {
            ConnState.Disconnected -> service.getString(R.string.svc_notif_disconnected)
            ConnState.Connecting -> service.getString(R.string.svc_notif_connecting)
            // Only the connected text includes byte counts, formatted by humanBytes; the other
            // states ignore the metrics.
            ConnState.Connected -> service.getString(
                R.string.svc_notif_connected,
                AgentService.humanBytes(m.bytesIn),
                AgentService.humanBytes(m.bytesOut),
            )
        }
        service.notificationManager().notify(1, service.buildNotification(label, text))
    }
}
