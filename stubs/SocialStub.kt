// Stand-in for the backend's social endpoints (admin messages, comments, likes, moderation, my activity).
// BackendStub hands it the requests it does not answer itself, with the signed-in user's record.
// State is in memory, seeded from backend.json.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class SocialStub(private val seed: JsonObject) {
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun now() = LocalDateTime.now().format(time)

    // Admin messages go to everyone; who has read which is kept per user.
    private val messages = (seed.getAsJsonArray("messages") ?: null)?.mapIndexed { i, m ->
        m.asJsonObject.deepCopy().apply { addProperty("id", i + 1); addProperty("created_at", now()) }
    }.orEmpty()
    private val messagesRead = mutableMapOf<Int, MutableSet<Int>>()

    /** Null when the endpoint is not one of these. */
    fun handle(r: StubRequest, endpoint: String, user: JsonObject?): StubReply? {
        val unauthorized = json(401, mapOf("error" to "Unauthorized"))
        return when (endpoint) {
            "messages.php" -> user?.let { messages(r, it["id"].asInt) } ?: unauthorized
            else -> null
        }
    }

    private fun messages(r: StubRequest, userId: Int): StubReply {
        val read = messagesRead.getOrPut(userId) { mutableSetOf() }
        return when (r.method) {
            "GET" -> {
                val list = messages.map { m -> m.deepCopy().apply { addProperty("is_read", m["id"].asInt in read) } }
                    .filter { r.params["unread"] != "1" || !it["is_read"].asBoolean }
                    .reversed().take(r.params["limit"]?.toIntOrNull() ?: 50)
                json(200, mapOf("messages" to list, "unread_count" to messages.count { it["id"].asInt !in read }))
            }
            "PUT" -> {
                val id = r.params["message_id"]?.toIntOrNull()
                when {
                    r.params["mark_all_read"] == "true" -> read += messages.map { it["id"].asInt }
                    id != null && messages.any { it["id"].asInt == id } -> read += id
                    else -> return json(404, mapOf("success" to false, "error" to "Message not found"))
                }
                json(200, mapOf("success" to true))
            }
            else -> json(405, mapOf("error" to "Method not allowed"))
        }
    }
}
