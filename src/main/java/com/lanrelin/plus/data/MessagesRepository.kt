/*
 * Loads inbox messages, the user's own comments and the comments the user has liked, turning the
 * JSON text from the API client into model objects. Each public suspend function moves to
 * Dispatchers.IO, calls one ApiClient method and wraps the outcome in a Result. A null body
 * becomes a failure with "No response", and any exception thrown by the call or by parsing becomes
 * a failure too. Parsing uses org.json opt getters, so missing keys become 0, an empty string or
 * false, while nullable text fields turn null or blank values into null. Badge arrays are handed
 * to Gson, and nothing is kept between calls except the injected api.
 */
package com.lanrelin.plus.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inbox messages and the user's own comments and likes, loaded through [ApiClient].
 */
class MessagesRepository(private val api: ApiClient = ApiClient) {

    /** Loads the message list and the unread count. */
    suspend fun getMessages(unreadOnly: Boolean = false): Result<MessagesState> = withContext(Dispatchers.IO) {
        try {
            // A null body returns straight out of withContext as a failure, before any parsing.
            val body = api.getMessages(unreadOnly = unreadOnly)
                ?: return@withContext Result.failure(Exception("No response"))
            // Malformed text makes the JSONObject constructor throw, which the catch below turns
            // into a failure.
            val json = JSONObject(body)
            Result.success(parseMessages(json))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Marks a single message as read. */
    suspend fun markRead(id: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The return value of this call is not read, so success means only that it did not
            // throw.
            api.markMessageRead(id)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Marks every message as read. */
    suspend fun markAllRead(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            api.markAllMessagesRead()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Loads the current user's own comments. */
    suspend fun getMyComments(): Result<List<MyComment>> = withContext(Dispatchers.IO) {
        try {
            val body = api.getMyComments()
                ?: return@withContext Result.failure(Exception("No response"))
            // A missing or non-array "comments" key yields an empty array, so the result is an
            // empty list rather than a failure.
            val arr = JSONObject(body).optJSONArray("comments") ?: JSONArray()
            val list = mutableListOf<MyComment>()
            val gson = Gson()
            // The anonymous TypeToken subclass keeps the generic List<Badge> type that erasure
            // would drop; it and the Gson instance are reused for every element.
            val badgeType = object : TypeToken<List<Badge>>() {}.type
            for (i in 0 until arr.length()) {
                // A non-object element makes getJSONObject throw, failing the whole load.
                val o = arr.getJSONObject(i)
                // isNull is also true for an absent key, so a missing parent_id gives null.
                // mediaTitle takes a non-blank media_title, else a non-blank title, else null:
                // media_title "" with title "Dune" gives "Dune".
                list += MyComment(
                    id = o.optInt("id"),
                    source = o.optString("source"),
                    mediaId = o.optString("media_id"),
                    mediaType = o.optString("media_type"),
                    commentText = o.optString("comment_text"),
                    likeCount = o.optInt("like_count"),
                    replyCount = o.optInt("reply_count"),
                    parentId = if (o.isNull("parent_id")) null else o.optInt("parent_id"),
                    // optString turns a JSON null (a top-level comment has no parent) into the text "null".
                    parentAuthorUsername = if (o.isNull("parent_author_username")) null else o.optString("parent_author_username").ifBlank { null },
                    parentAuthorDisplay = if (o.isNull("parent_author_display")) null else o.optString("parent_author_display").ifBlank { null },
                    createdAt = o.optString("created_at"),
                    badges = o.optJSONArray("badges")?.let {
                        // The array is printed back to JSON text for Gson, and a missing badges
                        // key gives an empty list.
                        gson.fromJson<List<Badge>>(it.toString(), badgeType)
                    } ?: emptyList(),
                    mediaTitle = (if (o.isNull("media_title")) "" else o.optString("media_title")).ifBlank { if (o.isNull("title")) null else o.optString("title").ifBlank { null } }
                )
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Loads the comments the current user has liked. */
    suspend fun getMyLikes(): Result<List<MyLike>> = withContext(Dispatchers.IO) {
        try {
            val body = api.getMyLikedComments()
                ?: return@withContext Result.failure(Exception("No response"))
            // A missing "likes" key likewise gives an empty list.
            val arr = JSONObject(body).optJSONArray("likes") ?: JSONArray()
            val list = mutableListOf<MyLike>()
            val gson = Gson()
            val badgeType = object : TypeToken<List<Badge>>() {}.type
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // The author fields follow the same rule: null, missing or blank becomes null.
                list += MyLike(
                    likeId = o.optInt("like_id"),
                    commentId = o.optInt("comment_id"),
                    source = o.optString("source"),
                    mediaId = o.optString("media_id"),
                    mediaType = o.optString("media_type"),
                    commentText = o.optString("comment_text"),
                    createdAt = o.optString("created_at"),
                    likedAt = o.optString("liked_at"),
                    likeCount = o.optInt("like_count"),
                    authorUsername = if (o.isNull("author_username")) null else o.optString("author_username").ifBlank { null },
                    authorDisplay = if (o.isNull("author_display")) null else o.optString("author_display").ifBlank { null },
                    authorAvatar = if (o.isNull("author_avatar")) null else o.optString("author_avatar").ifBlank { null },
                    authorBadges = o.optJSONArray("author_badges")?.let {
                        gson.fromJson<List<Badge>>(it.toString(), badgeType)
                    } ?: emptyList()
                )
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * This is called only inside getMessages' try block, so its JSON errors become failures there.
     */
    private fun parseMessages(json: JSONObject): MessagesState {
        val arr = json.optJSONArray("messages") ?: JSONArray()
        val list = mutableListOf<Message>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // First non-blank of the image fields, or null
            val img = listOf("image_url", "poster", "message_image_url")
                .firstNotNullOfOrNull { k -> if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() } }
            // With image_url null, poster "" and message_image_url "a.png", imageUrl is "a.png".
            // priority falls back to "normal" and isRead to false when the key is absent.
            list += Message(
                id = o.optInt("id"),
                title = o.optString("title"),
                body = o.optString("body"),
                imageUrl = img,
                linkUrl = if (o.isNull("link_url")) null else o.optString("link_url").ifBlank { null },
                linkLabel = if (o.isNull("link_label")) null else o.optString("link_label").ifBlank { null },
                priority = o.optString("priority", "normal"),
                isRead = o.optBoolean("is_read", false),
                createdAt = o.optString("created_at")
            )
        }
        // The unread count is read from the response, not counted from the list, and defaults to
        // 0.
        return MessagesState(list, json.optInt("unread_count", 0))
    }
}
