package link.lro.agent

import android.app.Notification
import link.lro.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AgentTestRunner::class)
class AgentServiceTest : AgentTest() {
    @Test fun notificationFollowsTheSession() {
        register()
        click(text(R.string.sc_start_agent))
        val app = shadowOf(rule.activity.application)
        val started = app.nextStartedService
        assertEquals(AgentService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(AgentService::class.java, started).create().startCommand(0, 1).get()
        fun shown(n: Notification?) = n?.extras?.getString(Notification.EXTRA_TEXT)
        assertEquals(text(R.string.svc_notif_connecting), shown(shadowOf(service).lastForegroundNotification))
        val notifications = shadowOf(service.notificationManager())
        val m = ManagementClient.metrics.value
        val connected = text(R.string.svc_notif_connected, AgentService.humanBytes(m.bytesIn), AgentService.humanBytes(m.bytesOut))
        assertEquals(connected, shown(notifications.getNotification(1)))
        server.dropSessions()
        waitFor { shown(notifications.getNotification(1)) == text(R.string.svc_notif_disconnected) }
        click(text(R.string.sc_stop_agent))
        assertEquals(AgentService::class.java.name, app.nextStoppedService.component?.className)
    }
}
