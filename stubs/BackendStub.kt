// Stand-in for the app's own PHP backend: ApiClient.BASE_URL (api.media-portal.example/s/), the
// DomainManager backend and site domains and the ServerLoader fallbacks (each serves <host>/s/<endpoint>).
// Users, sessions, watchlists, history and notifications are kept in memory, seeded from backend.json.
// Premium is never granted: every premium answer is unpaid.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class BackendStub {
    companion object {
        val HOSTS = listOf(
            "api.media-portal.example", "www.mirror-one.example", "www.mirror-two.example", "www.mirror-three.example",
            "portal.example", "www.app-mirror.example", "www.main-site.example", "www.fallback-mirror.example",
        )
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }

    internal class User(val data: JsonObject) {
        val id = data["id"].asInt
        fun str(key: String): String? = data[key]?.takeIf { !it.isJsonNull }?.asString
        val watchlist = mutableListOf<MutableMap<String, Any?>>()
        val history = mutableListOf<MutableMap<String, Any?>>()
        val notifications = mutableListOf<MutableMap<String, Any?>>()
    }

    private val seed = StubServers.data("backend.json")
    internal val users = seed.getAsJsonArray("users").map { User(it.asJsonObject) }.toMutableList()
    internal val sessions = mutableMapOf<String, User>()
    val account = AccountStub(this)
    private val collab = CollabStub(this)
    private var nextNotificationId = 1
    private val social = SocialStub(seed) { userId, fields ->
        users.firstOrNull { it.id == userId }?.notifications?.add((mapOf("id" to nextNotificationId++, "read_flag" to 0, "created_at" to now()) + fields).toMutableMap())
    }
    val rewards = RewardsStub(seed)

    init {
        for (user in users) user.data.getAsJsonArray("notifications")?.forEach { n ->
            val o = n.asJsonObject
            user.notifications += mutableMapOf(
                "id" to nextNotificationId++, "type" to o["type"].asString, "read_flag" to 0, "created_at" to now(),
                "from_user_display_name" to "LanreLin+", "title" to o["title"]?.asString,
                "body" to o["body"]?.asString, "priority" to o["priority"]?.asString,
            )
        }
    }

    private fun now() = LocalDateTime.now().format(TIME)

    @Synchronized
    fun handle(r: StubRequest): StubReply {
        val user = r.bearer?.let { sessions[it] }
        val unauthorized = json(401, mapOf("error" to "Unauthorized"))
        if (r.path.startsWith("s/avatars/")) return ImageStub.handle(r)
        if (r.path.startsWith("s/comment_media/")) return CommentMediaStub.serve(r)
        return when (r.path.removePrefix("s/").substringBefore("?")) {
            "login.php" -> login(r)
            "verify_token.php" -> if (user == null) json(401, mapOf("valid" to false)) else json(200, profile(user))
            "premium_features.php" -> if (r.bearer != null && user == null) unauthorized else json(200, premium(user))
            "ads.php" -> ads(r)
            "ad_page.php" -> adPage(r)
            "forappplaybacksourceservers.php" -> playbackServers()
            "watchlist.php" -> user?.let { watchlist(r, it) } ?: unauthorized
            "history.php" -> user?.let { history(r, it) } ?: unauthorized
            "notifications.php" -> user?.let { notifications(r, it) } ?: unauthorized
            "payment/status.php" -> json(200, mapOf("status" to "working"))
            "actor_profile.php" -> PersonStub.actorProfile(r)
            "lanrelin_likes.php" -> LikesStub.handle(r, user?.id)
            "api/announcements.php" -> UpdatesStub.announcements(r)
            "status.php" -> UpdatesStub.handle(r)
            "payment/set_badge_color.php" -> user?.let { setBadgeColor(r, it) } ?: unauthorized
            in CommentMediaStub.ENDPOINTS -> if (user == null) unauthorized else CommentMediaStub.upload(r, r.path.removePrefix("s/").substringBefore("?"))
            in RewardsStub.ENDPOINTS -> rewards.handle(r, r.path.removePrefix("s/").substringBefore("?"), user?.data)
            in AccountStub.ENDPOINTS -> account.handle(r, user)
            in CollabStub.ENDPOINTS -> collab.handle(r, r.path.removePrefix("s/").substringBefore("?"), user)
            "media/sample.mp4" -> sampleMedia(r)
            "sub/custom/upload.php", in StubServers.playback.customSubs.keys -> StubServers.playback.customSubtitle(r)
            in PlaybackCleanStub.ENDPOINTS -> PlaybackCleanStub.handle(r, r.path.removePrefix("s/").substringBefore("?"), user?.id)
            "upcoming.php", "custom_content.php", "set_reminder.php", "my_reminders.php" -> DiscoveryStub.handle(r.path.removePrefix("s/"), r, user?.id)
            in LiveTvStub.BACKEND_ENDPOINTS -> LiveTvStub.handle(r, r.path.removePrefix("s/").substringBefore("?"), user?.data)
            else -> social.handle(r, r.path.removePrefix("s/").substringBefore("?"), user?.data) ?: r.path.removePrefix("s/").substringBefore("?").let { e ->
                if (!StubServers.shortDrama.isBackendEndpoint(e)) json(404, mapOf("error" to "Unknown endpoint ${r.path}"))
                else StubServers.shortDrama.handleBackend(e, r, user?.let { ShortDramaStub.Viewer(it.id, it.str("username").orEmpty(), it.str("display_name"), it.data["is_admin"]?.asInt == 1) })
            }
        }
    }

    private fun login(r: StubRequest): StubReply {
        if (r.method != "POST") return json(405, mapOf("success" to false, "error" to "POST only"))
        val login = r.params["login"].orEmpty().trim()
        val user = users.firstOrNull { login.equals(it.str("username"), true) || login.equals(it.str("email"), true) }
        if (user == null || user.str("password") != r.params["password"]) {
            return json(401, mapOf("success" to false, "error" to "Invalid login or password"))
        }
        if (user.data["verified"]?.asBoolean == false) return json(403, mapOf("success" to false, "error" to "Please verify your email first"))
        return loginReplyFor(user)
    }

    internal fun loginReplyFor(user: User): StubReply {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user
        return json(200, mapOf("success" to true, "token" to token, "user" to mapOf(
            "id" to user.id, "username" to user.str("username"), "display_name" to user.str("display_name"),
            "email" to user.str("email"), "avatar_url" to user.str("avatar_url"),
        )))
    }

    private fun profile(user: User) = mapOf(
        "valid" to true, "user_id" to user.id, "username" to user.str("username"), "email" to user.str("email"),
        "display_name" to user.str("display_name"), "avatar_url" to user.str("avatar_url"),
        "is_admin" to (user.data["is_admin"]?.asInt ?: 0), "is_premium" to false,
        "verification_color" to user.str("verification_color"), "subscription_expires_at" to null,
        "is_kid" to (user.data["is_kid"]?.asBoolean ?: false), "has_kids_pin" to (user.str("kids_pin") != null),
        "kids_avatar_url" to user.str("kids_avatar_url"),
        "badges" to (user.data.getAsJsonArray("badges") ?: emptyList<Any>()),
    )

    private fun premium(user: User?) = mapOf(
        "is_premium" to false, "is_admin" to ((user?.data?.get("is_admin")?.asInt ?: 0) == 1), "max_downloads" to 3,
        "can_change_badge_color" to false, "verification_color" to user?.str("verification_color"),
        "subscription_expires_at" to null, "allowed_badge_colors" to emptyList<String>(),
    )

    private fun ads(r: StubRequest): StubReply {
        val ads = seed.getAsJsonObject("ads")
        val links = ads.getAsJsonArray("items").map { it.asJsonObject }.filter { it["active"].asBoolean }
            .map { "https://${r.host}/s/ad_page.php?id=${it["id"].asInt}" }
        // Nobody is premium here (payments answer unpaid), so ads show whenever an active ad exists.
        val show = links.isNotEmpty()
        return json(200, mapOf(
            "show_ads" to show, "enabled" to show, "ad_urls" to emptyList<String>(), "ad_links" to links,
            "settings" to mapOf("cooldown_ms" to ads["cooldown_ms"].asLong),
        ))
    }

    // The page an ad link opens: stands in for the advertiser's page.
    private fun adPage(r: StubRequest): StubReply {
        val ad = seed.getAsJsonObject("ads").getAsJsonArray("items").map { it.asJsonObject }
            .firstOrNull { it["id"].asString == r.params["id"] && it["active"].asBoolean }
            ?: return StubReply(404, "<html><body>No such ad</body></html>", "text/html; charset=utf-8")
        return StubReply(200, "<html><body><h1>${ad["title"].asString}</h1><p>${ad["text"].asString}</p></body></html>", "text/html; charset=utf-8")
    }

    private fun playbackServers(): StubReply {
        val entries = seed.getAsJsonArray("playback_servers").map { it.asJsonObject }.sortedBy { it["priority"].asInt }
        val (enabled, disabled) = entries.partition { it["enabled"].asBoolean }
        return json(200, mapOf(
            "order" to enabled.map { it["id"].asString },
            "disabled" to disabled.map { it["id"].asString },
            "servers" to enabled.filter { it.has("movie_url") }.map { e ->
                e.deepCopy().apply { remove("priority"); remove("enabled") }
            },
        ))
    }

    private fun watchlist(r: StubRequest, user: User): StubReply {
        val id = r.params["media_id"].orEmpty()
        val type = r.params["media_type"].orEmpty()
        return when (r.method) {
            "GET" -> json(200, user.watchlist.reversed())
            "POST", "DELETE" -> {
                if (id.isBlank() || type.isBlank()) return json(400, mapOf("success" to false, "error" to "media_id and media_type are required"))
                val exists = user.watchlist.removeIf { it["media_id"] == id && it["media_type"] == type }
                if (r.method == "POST") user.watchlist += mutableMapOf("media_id" to id, "media_type" to type, "added_at" to now())
                json(200, mapOf("success" to true, "in_watchlist" to (r.method == "POST"), "changed" to (r.method == "POST" || exists)))
            }
            else -> json(405, mapOf("error" to "Method not allowed"))
        }
    }

    private fun history(r: StubRequest, user: User): StubReply = when (r.method) {
        "GET" -> json(200, user.history.reversed().take(r.params["limit"]?.toIntOrNull() ?: 50))
        "POST" -> {
            val id = r.params["media_id"].orEmpty()
            val type = r.params["media_type"].orEmpty()
            if (id.isBlank() || type.isBlank()) json(400, mapOf("success" to false, "error" to "media_id and media_type are required"))
            else {
                user.history.removeIf { it["media_id"] == id && it["media_type"] == type }
                user.history += mutableMapOf(
                    "media_id" to id, "media_type" to type, "season" to r.params["season"]?.toIntOrNull(),
                    "episode" to r.params["episode"]?.toIntOrNull(), "progress" to (r.params["progress"]?.toIntOrNull() ?: 0),
                    "watched_at" to now(),
                )
                json(200, mapOf("success" to true))
            }
        }
        else -> json(405, mapOf("error" to "Method not allowed"))
    }

    private fun notifications(r: StubRequest, user: User): StubReply {
        val id = r.params["notification_id"]?.toIntOrNull()
        val all = r.params["mark_all_read"] == "true" || r.params["clear_all"] == "true"
        val targets = user.notifications.filter { all || it["id"] == id }
        return when (r.method) {
            "GET" -> json(200, user.notifications.reversed()
                .filter { r.params["unread"] != "1" || it["read_flag"] == 0 }
                .take(r.params["limit"]?.toIntOrNull() ?: 20))
            "PUT", "DELETE" -> {
                if (targets.isEmpty() && !all) return json(404, mapOf("success" to false, "error" to "Notification not found"))
                if (r.method == "PUT") targets.forEach { it["read_flag"] = 1 } else user.notifications.removeAll(targets)
                json(200, mapOf("success" to true, "count" to targets.size))
            }
            else -> json(405, mapOf("error" to "Method not allowed"))
        }
    }

    // A small file to download: 8 KB of bytes derived from the requested name.
    private fun sampleMedia(r: StubRequest): StubReply {
        val name = r.params["name"] ?: "sample"
        val body = buildString { while (length < 8 * 1024) append(name).append(' ').append(length).append('\n') }
        return StubReply(200, body.take(8 * 1024), "video/mp4")
    }

    // Only admins (and premium users, never granted here) may pick a badge colour; it is what premium_features.php answers next.
    private fun setBadgeColor(r: StubRequest, user: User): StubReply {
        val color = r.params["color"].orEmpty()
        return when {
            user.data["is_admin"]?.asInt != 1 -> json(403, mapOf("success" to false, "error" to "Premium required"))
            !Regex("#[0-9A-Fa-f]{6}").matches(color) -> json(400, mapOf("success" to false, "error" to "Invalid color"))
            else -> {
                user.data.addProperty("verification_color", color)
                json(200, mapOf("success" to true, "verification_color" to color))
            }
        }
    }

    // AdManager's ad host (ads.streamapp.example): the same feed at api/ads.php, and the pages its links open.
    fun adHost(r: StubRequest): StubReply = when (r.path.substringBefore("?")) {
        "api/ads.php" -> ads(r)
        "s/ad_page.php" -> adPage(r)
        else -> json(404, mapOf("error" to "Unknown endpoint ${r.path}"))
    }
}
