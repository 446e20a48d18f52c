package ai.nextday.mobile.android.spicychat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FallbackPushTest {

    @Test
    fun pushWithoutChatFieldsGetsFallback() {
        // The original notification is suppressed: the fallback is the only one.
        val posted = PushHost.push("New message", "Luna sent you a message").single().also { assertEquals(1002, it.id) }
        assertEquals("New message", posted.notification.extras.getString("android.title"))
        assertEquals("Luna sent you a message", posted.notification.extras.getString("android.text"))
        assertEquals("spicychat://home", shadowOf(posted.notification.contentIntent).savedIntent.dataString)
    }

    @Test
    fun blankTokenGetsFallback() {
        // Every chat field is present, but the token is empty, and that alone sends this push to
        // the fallback.
        val body = "conversationId=conv-101|characterId=luna|token="
        // With no title in the push, the fallback is titled spicychat, and its text is the raw
        // body unchanged.
        val posted = PushHost.push(null, body).single { it.id == 1002 }
        assertEquals("spicychat", posted.notification.extras.getString("android.title"))
        assertEquals(body, posted.notification.extras.getString("android.text"))
    }
}
