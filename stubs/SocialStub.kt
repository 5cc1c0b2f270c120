// Stand-in for the backend's social endpoints (admin messages, comments, likes, moderation, my activity).
// BackendStub hands it the requests it does not answer itself, with the signed-in user's record.
// State is in memory, seeded from backend.json.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// notify(userId, fields) puts an item in that user's notifications inbox (kept by BackendStub).
class SocialStub(private val seed: JsonObject, private val notify: (Int, Map<String, Any?>) -> Unit) {
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun now() = LocalDateTime.now().format(time)

    // Admin messages go to everyone; who has read which is kept per user.
    private val messages = seed.getAsJsonArray("messages")?.mapIndexed { i, m ->
        m.asJsonObject.deepCopy().apply { addProperty("id", i + 1); addProperty("created_at", now()) }
    }.orEmpty()
    private val messagesRead = mutableMapOf<Int, MutableSet<Int>>()

    /** Null when the endpoint is not one of these. */
    fun handle(r: StubRequest, endpoint: String, user: JsonObject?): StubReply? {
        // Short-drama comments are the short-drama stand-in's: their hide and unhide go there; their reports are kept here with the others.
        if (r.params["comment_table"] == "short_drama_comments" && endpoint != "report_comment.php") return null
        val unauthorized = json(401, mapOf("error" to "Unauthorized"))
        return when (endpoint) {
            "messages.php" -> user?.let { messages(r, it["id"].asInt) } ?: unauthorized
            "comments.php" -> if (r.method == "GET") json(200, mapOf("comments" to thread(r, user))) else user?.let { comment(r, it) } ?: unauthorized
            "likes.php" -> user?.let { like(r, it) } ?: unauthorized
            "report_comment.php" -> user?.let { report(r, it) } ?: unauthorized
            "hide_comment.php", "unhide_comment.php", "reported_comments.php", "user_ban.php" ->
                if (user?.get("is_admin")?.asInt != 1) json(403, mapOf("error" to "Admins only")) else admin(r, endpoint)
            "myactivity.php" -> user?.let { myActivity(r, it["id"].asInt) } ?: unauthorized
            "helper/giphy.php" -> gifs(r)
            "search_users.php" -> user?.let { searchUsers(r) } ?: unauthorized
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

    // Comments on titles, with their likes (user ids), reports and who is banned.
    private val users = seed.getAsJsonArray("users").map { it.asJsonObject }
    private val comments = mutableListOf<MutableMap<String, Any?>>()
    private val likes = mutableMapOf<Int, MutableMap<Int, String>>()
    private val reports = mutableListOf<MutableMap<String, Any?>>()
    private val banned = mutableSetOf<Int>()
    private var nextId = 1

    private fun view(c: Map<String, Any?>, me: Int?): Map<String, Any?> {
        val id = c["id"] as Int
        val replies = comments.filter { it["parent_id"] == id && it["hidden"] != true }
        return c.filterKeys { it != "hidden" } + mapOf(
            "like_count" to (likes[id]?.size ?: 0), "liked_by_me" to (me != null && likes[id]?.containsKey(me) == true),
            "reply_count" to replies.size, "replies" to replies.map { view(it, me) },
        )
    }

    private fun thread(r: StubRequest, user: JsonObject?) = comments
        .filter { it["media_id"] == r.params["media_id"] && it["media_type"] == r.params["media_type"] && it["parent_id"] == null && it["hidden"] != true }
        .reversed().map { view(it, user?.get("id")?.asInt) }

    private fun comment(r: StubRequest, user: JsonObject): StubReply {
        val me = user["id"].asInt
        if (me in banned) return json(403, mapOf("error" to "Your account is banned from commenting"))
        val text = r.params["comment_text"].orEmpty().trim()
        val target = r.params["comment_id"]?.toIntOrNull()?.let { id -> comments.firstOrNull { it["id"] == id } }
        return when (r.method) {
            "POST" -> {
                val parent = r.params["parent_id"]?.toIntOrNull()
                val image = r.params["image_url"]?.ifBlank { null }
                if (text.isEmpty() && image == null) return json(400, mapOf("error" to "Comment is empty"))
                if (r.params["media_id"].isNullOrBlank()) return json(400, mapOf("error" to "media_id is required"))
                if (parent != null && comments.none { it["id"] == parent }) return json(404, mapOf("error" to "Parent comment not found"))
                val c = mutableMapOf<String, Any?>(
                    "id" to nextId++, "user_id" to me, "username" to user["username"].asString, "display_name" to user["display_name"].asString,
                    "avatar_url" to null, "media_id" to r.params["media_id"], "media_type" to r.params["media_type"], "comment_text" to text,
                    "parent_id" to parent, "image_url" to image, "attachment_type" to r.params["attachment_type"], "created_at" to now(),
                )
                comments += c
                json(200, mapOf("success" to true, "comment" to view(c, me)))
            }
            "PUT", "DELETE" -> when {
                target == null -> json(404, mapOf("error" to "Comment not found"))
                target["user_id"] != me && !(r.method == "DELETE" && user["is_admin"].asInt == 1) -> json(403, mapOf("error" to "Not your comment"))
                r.method == "PUT" && text.isEmpty() -> json(400, mapOf("error" to "Comment is empty"))
                r.method == "PUT" -> { target["comment_text"] = text; json(200, mapOf("success" to true)) }
                else -> { comments.removeAll { it == target || it["parent_id"] == target["id"] }; json(200, mapOf("success" to true)) }
            }
            else -> json(405, mapOf("error" to "Method not allowed"))
        }
    }

    private fun like(r: StubRequest, user: JsonObject): StubReply {
        val id = r.params["comment_id"]?.toIntOrNull()
        if (comments.none { it["id"] == id }) return json(404, mapOf("error" to "Comment not found"))
        val set = likes.getOrPut(id!!) { mutableMapOf() }
        when (r.method) {
            "POST" -> set[user["id"].asInt] = now()
            "DELETE" -> set.remove(user["id"].asInt)
            else -> return json(405, mapOf("error" to "Method not allowed"))
        }
        return json(200, mapOf("success" to true, "like_count" to set.size))
    }

    private fun report(r: StubRequest, user: JsonObject): StubReply {
        val id = r.params["comment_id"]?.toIntOrNull()
        val table = r.params["comment_table"] ?: "comments"
        // A drama comment's drama stands in for the title it was written on.
        val c = (if (table == "short_drama_comments") StubServers.shortDrama.comment(id)?.let { it + mapOf("media_id" to it["drama_id"], "media_type" to "short_drama") }
            else comments.firstOrNull { it["id"] == id }) ?: return json(404, mapOf("error" to "Comment not found"))
        if (reports.any { it["comment_id"] == id && it["comment_table"] == table && it["reporter_id"] == user["id"].asInt && it["status"] == "pending" }) {
            return json(409, mapOf("error" to "You already reported this comment"))
        }
        reports += mutableMapOf("id" to reports.size + 1, "comment_id" to id, "comment_table" to table,
            "reason" to r.params["reason"], "status" to "pending", "comment_text" to c["comment_text"], "username" to c["username"],
            "reporter_id" to user["id"].asInt, "reporter_username" to user["username"].asString, "created_at" to now())
        // Each admin is told of the report in their inbox; its item opens the moderation queue.
        users.filter { it["is_admin"]?.asInt == 1 }.forEach { admin ->
            notify(admin["id"].asInt, mapOf("type" to "comment_report", "comment_id" to id, "media_id" to c["media_id"], "media_type" to c["media_type"],
                "from_username" to user["username"].asString, "from_user_display_name" to user["display_name"].asString,
                "title" to c["comment_text"], "body" to r.params["reason"]))
        }
        return json(200, mapOf("success" to true))
    }

    private fun admin(r: StubRequest, endpoint: String): StubReply {
        val comment = r.params["comment_id"]?.toIntOrNull()?.let { id -> comments.firstOrNull { it["id"] == id } }
        return when (endpoint) {
            "hide_comment.php", "unhide_comment.php" -> {
                comment ?: return json(404, mapOf("error" to "Comment not found"))
                comment["hidden"] = endpoint == "hide_comment.php"
                json(200, mapOf("success" to true))
            }
            "user_ban.php" -> {
                val target = users.firstOrNull { u -> u["id"].asString == r.params["user_id"] || u["username"].asString.equals(r.params["user"], true) }
                    ?: return json(404, mapOf("error" to "User not found"))
                if (r.params["ban"] == "0") banned -= target["id"].asInt else banned += target["id"].asInt
                json(200, mapOf("success" to true, "user_id" to target["id"].asInt, "banned" to (target["id"].asInt in banned)))
            }
            else -> if (r.method == "POST") {
                val report = reports.firstOrNull { it["id"] == r.params["report_id"]?.toIntOrNull() } ?: return json(404, mapOf("error" to "Report not found"))
                when (r.params["action"]) {
                    "hide" -> {
                        if (report["comment_table"] == "short_drama_comments") StubServers.shortDrama.hide(report["comment_id"] as Int)
                        else comments.firstOrNull { it["id"] == report["comment_id"] }?.set("hidden", true)
                        report["status"] = "resolved"
                    }
                    "dismiss" -> report["status"] = "dismissed"
                    else -> return json(400, mapOf("error" to "Unknown action"))
                }
                json(200, mapOf("success" to true))
            } else {
                val pending = reports.count { it["status"] == "pending" }
                if (r.params["count_only"] == "1") json(200, mapOf("pending_count" to pending))
                else json(200, mapOf("reports" to reports.filter { it["status"] == (r.params["status"] ?: "pending") }
                    .drop(r.params["offset"]?.toIntOrNull() ?: 0).take(r.params["limit"]?.toIntOrNull() ?: 20), "pending_count" to pending))
            }
        }
    }

    private fun myActivity(r: StubRequest, me: Int): StubReply {
        val limit = r.params["limit"]?.toIntOrNull() ?: 50
        return if (r.params["mode"] == "likes") json(200, mapOf("likes" to likes.flatMap { (id, who) ->
            val c = comments.firstOrNull { it["id"] == id }
            if (c == null || !who.containsKey(me)) emptyList() else listOf(mapOf(
                "like_id" to id * 1000 + me, "comment_id" to id, "source" to "comments", "media_id" to c["media_id"], "media_type" to c["media_type"],
                "comment_text" to c["comment_text"], "created_at" to c["created_at"], "liked_at" to who[me], "like_count" to who.size,
                "author_username" to c["username"], "author_display" to c["display_name"], "author_avatar" to null,
            ))
        }.take(limit)))
        else json(200, mapOf("comments" to (comments.filter { it["user_id"] == me }.reversed().map { c ->
            val parent = comments.firstOrNull { it["id"] == c["parent_id"] }
            mapOf("id" to c["id"], "source" to "comments", "media_id" to c["media_id"], "media_type" to c["media_type"], "comment_text" to c["comment_text"],
                "like_count" to (likes[c["id"]]?.size ?: 0), "reply_count" to comments.count { it["parent_id"] == c["id"] }, "parent_id" to c["parent_id"],
                "parent_author_username" to parent?.get("username"), "parent_author_display" to parent?.get("display_name"), "created_at" to c["created_at"])
        } + StubServers.shortDrama.myComments(me)).sortedByDescending { it["created_at"] as String }.take(limit)))
    }

    // GIFs for comments: trending is the whole list, a search keeps the titles holding every word.
    private val gifList = StubServers.data("social.json").getAsJsonArray("gifs").map { it.asJsonObject }

    private fun gifs(r: StubRequest): StubReply {
        val words = r.params["q"].orEmpty().lowercase().split(" ").filter { it.isNotBlank() }
        val found = when (r.params["action"]) {
            "trending" -> gifList
            "search" -> gifList.filter { g -> words.all { it in g["title"].asString.lowercase() } }
            else -> return json(400, mapOf("error" to "Unknown action"))
        }
        val page = found.drop(r.params["offset"]?.toIntOrNull() ?: 0).take(r.params["limit"]?.toIntOrNull() ?: 20)
        return json(200, mapOf("data" to page, "pagination" to mapOf("total_count" to found.size, "count" to page.size)))
    }

    // Users whose username or display name starts with the typed text, for @mentions; banned users are left out.
    private fun searchUsers(r: StubRequest): StubReply {
        val q = r.params["q"].orEmpty().trim().removePrefix("@")
        if (q.isEmpty()) return json(200, mapOf("users" to emptyList<Any>()))
        val found = users.filter { u ->
            u["id"].asInt !in banned && (u["username"].asString.startsWith(q, true) || u["display_name"].asString.startsWith(q, true))
        }.take(r.params["limit"]?.toIntOrNull() ?: 8)
        return json(200, mapOf("users" to found.map { u ->
            mapOf("id" to u["id"].asInt, "username" to u["username"].asString, "display_name" to u["display_name"].asString, "avatar_url" to u["avatar_url"]?.takeIf { !it.isJsonNull }?.asString)
        }))
    }
}
