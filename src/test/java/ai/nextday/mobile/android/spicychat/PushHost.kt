package ai.nextday.mobile.android.spicychat

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.service.notification.StatusBarNotification
import com.onesignal.OneSignal
import com.onesignal.notifications.receivers.FCMBroadcastReceiver
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend
import java.io.File
import java.util.UUID

/** The host's part, shared by the tests and the example: the stubs/ backend, OneSignal, and pushes to its FCM receiver. */
object PushHost {

    val backend by lazy { StubBackend(File(System.getProperty("backend.data", "stubs/backend.json"))) }

    val app: Application by lazy {
        System.setProperty("api.base.url", backend.url)
        RuntimeEnvironment.getApplication().also {
            // As on a device; else WorkManager takes this for a secondary process and never runs OneSignal's work.
            it.applicationInfo.processName = it.packageName
            OneSignal.initWithContext(it, "5b0e3c5a-8f2d-4d8e-9a41-6c7f1e2d3b4a")
        }
    }

    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    /** Delivers a push as Google's service does; waits [until] (the extension posted 1001 or 1002), at most 20 s. */
    fun push(title: String?, body: String, until: () -> Boolean = ::extensionPosted): List<StatusBarNotification> {
        notificationManager.cancelAll()
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("custom", JSONObject().put("i", UUID.randomUUID().toString()).toString())
            .putExtra("alert", body)
        if (title != null) intent.putExtra("title", title)
        FCMBroadcastReceiver().onReceive(app, intent)

        val deadline = System.currentTimeMillis() + 20_000
        while (!until() && System.currentTimeMillis() < deadline) idle()
        repeat(10) { idle() } // what follows at once lands too
        return notificationManager.activeNotifications.toList()
    }

    private fun extensionPosted() = notificationManager.activeNotifications.any { it.id == 1001 || it.id == 1002 }

    private fun idle() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
