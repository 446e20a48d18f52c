/*
 * Intercepts each incoming OneSignal push, reads pipe-separated key=value fields from its body,
 * and replaces the push with a notification built locally. When conversationId, characterId and
 * token are all present, an IO coroutine posts to the chat notification endpoint, then fetches the
 * character's name, and shows a notification whose tap deep-links into that chat. Otherwise a
 * generic fallback notification that opens the home screen is shown. Both notification paths
 * create the channel before notifying and use fixed ids, so each new notification replaces the
 * previous one of its kind.
 */
package ai.nextday.mobile.android.spicychat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class ExampleServiceExtension : INotificationServiceExtension {

    /**
     * Shared by both notification builders and createNotificationChannel, so all three must use
     * the same id.
     */
    private val CHANNEL_ID = "spicychat_notifications"
    /**
     * Read from the JVM system property "api.base.url", with the literal as the default; endpoint
     * paths are appended to it directly.
     */
    private val API_BASE_URL = System.getProperty("api.base.url", "https://api.backend.example")
    /**
     * One client is reused for both requests; the 30 second connect and read timeouts bound how
     * long the coroutine can block.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        val context = event.context
        val notification = event.notification

        Log.d("OneSignalService", "Notification received")
        Log.d("OneSignalService", "Notification Title: ${notification.title}")
        Log.d("OneSignalService", "Notification Body: ${notification.body}")

        // === Parse custom fields from body ===
        val parts = (notification.body ?: "").split("|")
        // Example: "conversationId=c1|characterId=k2|token=t3" gives {conversationId=c1,
        // characterId=k2, token=t3}. A part without "=" maps to "", "a=b=c" keeps only "b", and a
        // repeated key keeps its last value.
        val data = parts.associate {
            val keyValue = it.split("=")
            keyValue[0] to keyValue.getOrElse(1) { "" }
        }
        val conversationId = data["conversationId"] ?: ""
        val characterId = data["characterId"] ?: ""
        val token = data["token"] ?: ""

        // All three fields are required, and a blank value counts as missing.
        if (conversationId.isBlank() || characterId.isBlank() || token.isBlank()) {
            Log.w("OneSignalService", "Missing data — showing default fallback notification")
            // Stops OneSignal from displaying the original push, so only the locally built
            // notification appears.
            event.preventDefault()
            showFallbackNotification(context, notification.title ?: "spicychat", notification.body ?: "You have a new message")
            return
        }

        // Suppress original notification
        event.preventDefault()

        val requestBodyJson = JSONObject().apply {
            put("conversation_id", conversationId)
            put("character_id", characterId)
        }.toString()

        // The scope is not tied to any lifecycle. The blocking OkHttp execute calls run on the IO
        // dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d("OneSignalService", "Fetching chat response...")

                val rawApiResponse = fetchChatResponse(token, requestBodyJson)

                // fetchChatResponse reports failure by returning these prefixed strings rather
                // than throwing. On either prefix no notification is shown at all.
                if (rawApiResponse.startsWith("API Error") || rawApiResponse.startsWith("Chat API Error")) {
                    Log.w("OneSignalService", "API returned error. Notification suppressed.")
                    return@launch
                }
                // This runs only after the chat call succeeds, and it never throws, falling back
                // to "Bot".
                val botName = fetchCharacterName(token, characterId)
                Log.d("OneSignalService", "Bot Name: $botName")

                withContext(Dispatchers.Main) {
                    showCustomNotification(context, botName, removeMarkdownAsterisks(rawApiResponse), characterId, conversationId, token)
                }

            } catch (e: Exception) {
                Log.e("OneSignalService", "Exception during API calls", e)
                // This runs on the IO thread, not on Main.
                showFallbackNotification(context, "spicychat", "You have a new message")
            }
        }
    }

    private fun showFallbackNotification(context: Context, title: String, body: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("spicychat://home")).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Android requires a mutability flag here when targeting API 31 or later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        createNotificationChannel(context)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(Color.GRAY)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        ContextCompat.getSystemService(context, NotificationManager::class.java)
            ?.notify(1002, builder.build())
    }

    internal fun showCustomNotification(
        context: Context,
        botName: String,
        message: String,
        characterId: String,
        conversationId: String,
        token: String
    ) {
        // Example: characterId k2 and conversationId c1 give a path ending in /chat/k2/c1.
        val deepLink = Uri.parse("spicychat://chat/$characterId/$conversationId")
        val intent = Intent(Intent.ACTION_VIEW, deepLink).apply {
            // CLEAR_TASK together with NEW_TASK starts the chat in a fresh task. setPackage limits
            // resolution to this app, and the token travels as an extra.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            setPackage(context.packageName)
            putExtra("auth_token", token)
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        createNotificationChannel(context)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(Color.RED)
            .setContentTitle(botName)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Because id 1001 is fixed, each new chat notification replaces the previous one.
        ContextCompat.getSystemService(context, NotificationManager::class.java)
            ?.notify(1001, builder.build())
    }

    /**
     * Example: "**Hi** there *you* " becomes "Hi there you". The two asterisk counts are matched
     * independently, so "**a*" becomes "a". A span containing an asterisk is left as is.
     */
    internal fun removeMarkdownAsterisks(input: String): String {
        val regex = Regex("\\*{1,2}([^*]+)\\*{1,2}") // Matches *text* or **text**
        return input.replace(regex, "$1").trim()
    }

    /**
     * On a 2xx response it returns message.content, or "No Response" when content is absent, and
     * "API Error: <code>" otherwise. Any exception, including unparsable JSON or a missing
     * "message" object, yields "Chat API Error".
     */
    private fun fetchChatResponse(bearerToken: String, requestBody: String): String {
        return try {
            val mediaType = "application/json".toMediaType()
            val body = requestBody.toRequestBody(mediaType)

            val request = Request.Builder()
                .url("$API_BASE_URL//chat/notification?source=push")
                .header("Authorization", "Bearer $bearerToken")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                val rawBody = response.body?.string().orEmpty()
                Log.d("OneSignalService", "Response Code: ${response.code}")
                Log.d("OneSignalService", "Response Body: $rawBody")

                if (response.isSuccessful) {
                    val json = JSONObject(rawBody)
                    json.getJSONObject("message").optString("content", "No Response")
                } else {
                    "API Error: ${response.code}"
                }
            }
        } catch (e: Exception) {
            Log.e("OneSignalService", "Chat API request failed", e)
            "Chat API Error"
        }
    }

    /**
     * Returns the "name" field, or "Bot" for a null body, a non-2xx response, a missing name or
     * any exception.
     */
    private fun fetchCharacterName(bearerToken: String, characterId: String): String {
        return try {
            val request = Request.Builder()
                .url("$API_BASE_URL//v2/characters/$characterId")
                .header("Authorization", "Bearer $bearerToken")
                .header("Accept", "application/json")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                val rawBody = response.body?.string() ?: return "Bot"
                Log.d("OneSignalService", "Character Info Response: $rawBody")

                if (response.isSuccessful) {
                    JSONObject(rawBody).optString("name", "Bot")
                } else {
                    "Bot"
                }
            }
        } catch (e: Exception) {
            Log.e("OneSignalService", "Error fetching character name", e)
            "Bot"
        }
    }

    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only on API 26 and later. Calling this before every
        // notification is harmless, since re-creating an existing channel id does not reset the
        // importance already set for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, "spicychat Notifications", importance).apply {
                description = "Notifications for spicychat app"
            }

            ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }
}
