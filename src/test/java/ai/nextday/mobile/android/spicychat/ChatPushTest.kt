/*
 * Sends pushes whose body carries conversationId, characterId and token through PushHost and
 * checks the result: a reply posted as id 1001 under the character's name, nothing when the chat
 * call fails, and the title Bot when the name lookup fails. The tests read the shared backend's
 * request log to see which calls were made.
 */
package ai.nextday.mobile.android.spicychat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatPushTest {

    @Test
    fun chatPushPostsTheReplyUnderTheCharactersName() {
        val posted = PushHost.push("Luna", "conversationId=conv-101|characterId=luna|token=demo-token")
        // The original notification is suppressed: the extension's own is the only one.
        val notification = posted.single().also { assertEquals(1001, it.id) }.notification
        assertEquals("Luna", notification.extras.getString("android.title"))
        assertEquals("smiles warmly I missed you! Tell me everything.", notification.extras.getString("android.text"))
        // savedIntent is the Intent the PendingIntent was built from, read through Robolectric's
        // shadow.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("spicychat://chat/luna/conv-101", intent.dataString)
        assertEquals("only this app may receive the token", PushHost.app.packageName, intent.`package`)
        assertEquals("demo-token", intent.getStringExtra("auth_token"))
    }

    @Test
    fun failedChatCallPostsNothing() {
        // The backend is shared by all tests, so the log is cleared first; otherwise the wait
        // below could end on a request left over from an earlier test.
        PushHost.backend.requests.clear()
        // No notification 1001 or 1002 is expected here, so the wait ends as soon as any request
        // has been logged, not after the full 20 seconds.
        val posted = PushHost.push("Luna", "conversationId=conv-101|characterId=luna|token=expired") {
            PushHost.backend.requests.isNotEmpty()
        }
        assertTrue(posted.isEmpty())
        // Only the chat POST appears, so no character lookup follows a failed chat call.
        assertEquals(listOf("POST //chat/notification?source=push"), PushHost.backend.requests)
    }

    @Test
    fun failedNameLookupTitlesBot() {
        val posted = PushHost.push("Retired", "conversationId=conv-303|characterId=retired-bot|token=demo-token")
        // A single with a predicate allows other notifications next to 1001.
        assertEquals("Bot", posted.single { it.id == 1001 }.notification.extras.getString("android.title"))
        assertEquals("GET //v2/characters/retired-bot", PushHost.backend.requests.last())
    }
}
