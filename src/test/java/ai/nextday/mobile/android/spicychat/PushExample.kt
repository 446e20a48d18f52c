/*
 * Delivers one push built from system properties through PushHost and prints each notification
 * that results, with its id, title, text, the link it opens and its auth_token extra.
 */
package ai.nextday.mobile.android.spicychat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start command: one push from -Dpush.title and -Dpush.body. Its name keeps it out of `mvn test`. */
@RunWith(RobolectricTestRunner::class)
class PushExample {

    @Test
    fun deliverPush() {
        // A missing push.body becomes an empty body, while a missing push.title sends the push
        // with no title at all.
        val posted = PushHost.push(System.getProperty("push.title"), System.getProperty("push.body").orEmpty())
        if (posted.isEmpty()) println("No notification was posted.")
        for (it in posted) {
            // The link and token come from the Intent saved in the notification's PendingIntent.
            val intent = shadowOf(it.notification.contentIntent).savedIntent
            println("Notification ${it.id}: title=\"${it.notification.extras.getCharSequence("android.title")}\"" +
                " text=\"${it.notification.extras.getCharSequence("android.text")}\"" +
                " opens=${intent.dataString} auth_token=${intent.getStringExtra("auth_token")}")
        }
    }
}
