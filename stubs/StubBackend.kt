// Stand-in for the app's backend, for the tests and the example only: an HTTP server on 127.0.0.1 that answers
// the extension's chat and character calls from the tokens, characters and conversations in a JSON file.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StubBackend(dataFile: File) {

    private val data = JSONObject(dataFile.readText())
    private val tokens = data.getJSONArray("tokens").let { list -> (0 until list.length()).map { list.getString(it) } }
    private val characters = data.getJSONObject("characters")
    private val conversations = data.getJSONObject("conversations")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each request answered, as "METHOD target". */
    val requests = CopyOnWriteArrayList<String>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val target = exchange.requestURI.toString() // keeps the leading "//" that .path would read as an authority
        val token = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        val (status, answer) = when {
            token !in tokens -> 401 to JSONObject().put("error", "unauthorized")
            exchange.requestMethod == "POST" && target == "//chat/notification?source=push" ->
                chatReply(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            exchange.requestMethod == "GET" && target.startsWith("//v2/characters/") ->
                character(target.removePrefix("//v2/characters/"))
            else -> notFound()
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        requests += "${exchange.requestMethod} $target"
    }

    private fun chatReply(request: JSONObject): Pair<Int, JSONObject> {
        val conversation = conversations.optJSONObject(request.optString("conversation_id")) ?: return notFound()
        if (conversation.getString("character") != request.optString("character_id")) return notFound()
        return 200 to JSONObject().put("message", JSONObject().put("content", conversation.getString("reply")))
    }

    private fun character(id: String): Pair<Int, JSONObject> =
        if (characters.has(id)) 200 to JSONObject().put("name", characters.getString(id)) else notFound()

    private fun notFound() = 404 to JSONObject().put("error", "not found")
}
