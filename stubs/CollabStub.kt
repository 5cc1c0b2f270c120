// Stand-in for the backend's collaborative folder endpoints (folders, invitations, items, members,
// sharing a watchlist as a folder) and search_users.php. BackendStub hands it these requests with the
// signed-in user. State is in memory; item titles come from titles.json.
package com.lanrelin.plus.stubs

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class CollabStub(private val backend: BackendStub) {
    companion object {
        val ENDPOINTS = setOf(
            "collab_folders.php", "collab_invite.php", "collab_items.php", "collab_members.php",
            "collab_share_watchlist.php",
        )
    }

    private class Folder(val id: Int, var name: String, var ownerId: Int, val createdAt: String) {
        var invitePermission = "owner_only"
        val members = linkedMapOf<Int, String>() // user id -> joined at
        val items = mutableListOf<MutableMap<String, Any?>>()
    }

    private class Invite(val id: Int, val folderId: Int, val fromId: Int, val toId: Int, val createdAt: String)

    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private fun now() = LocalDateTime.now().format(time)
    private val titles = StubServers.data("titles.json").getAsJsonArray("titles").map { it.asJsonObject }
    private val folders = linkedMapOf<Int, Folder>()
    private val invites = mutableListOf<Invite>()
    private val blocked = mutableSetOf<Pair<Int, Int>>() // (who blocked, whom)
    private var nextId = 1

    private fun fail(code: Int, error: String) = json(code, mapOf("success" to false, "error" to error))
    private fun ok(vararg pairs: Pair<String, Any?>) = json(200, mapOf("success" to true, *pairs))
    private fun user(id: Int) = backend.users.firstOrNull { it.id == id }
    private fun byName(name: String?) = backend.users.firstOrNull { name != null && name.trim().removePrefix("@").equals(it.str("username"), true) }

    internal fun handle(r: StubRequest, endpoint: String, me: BackendStub.User?): StubReply {
        if (me == null) return json(401, mapOf("error" to "Unauthorized"))
        val folder = r.params["folder_id"]?.toIntOrNull()?.let { folders[it] }
        return when (endpoint) {
            "search_users.php" -> searchUsers(r, me)
            "collab_folders.php" -> if (r.method == "POST") createFolder(r.params["name"], me) else listFolders(me)
            "collab_share_watchlist.php" -> shareWatchlist(r, me)
            "collab_invite.php" -> invite(r, me, folder)
            else -> when {
                folder == null -> fail(404, "Folder not found")
                me.id !in folder.members -> fail(403, "You are not a member of this folder")
                endpoint == "collab_items.php" -> items(r, me, folder)
                else -> members(r, me, folder)
            }
        }
    }

    private fun searchUsers(r: StubRequest, me: BackendStub.User): StubReply {
        val q = r.params["q"].orEmpty().trim().removePrefix("@").lowercase()
        val found = backend.users.filter { it !== me && q.length >= 2 &&
            (it.str("username").orEmpty().lowercase().contains(q) || it.str("display_name").orEmpty().lowercase().contains(q)) }
        return json(200, mapOf("users" to found.take(r.params["limit"]?.toIntOrNull() ?: 8).map {
            mapOf("id" to it.id, "username" to it.str("username"), "display_name" to it.str("display_name"), "avatar_url" to it.str("avatar_url"))
        }))
    }

    private fun header(f: Folder, me: BackendStub.User) = mapOf(
        "id" to f.id, "name" to f.name, "owner_id" to f.ownerId, "invite_permission" to f.invitePermission,
        "my_role" to if (f.ownerId == me.id) "owner" else "member",
    )

    private fun listFolders(me: BackendStub.User): StubReply {
        val mine = folders.values.filter { me.id in it.members }.map { f ->
            header(f, me) + mapOf(
                "owner_username" to user(f.ownerId)?.str("username"), "owner_display_name" to user(f.ownerId)?.str("display_name"),
                "member_count" to f.members.size, "item_count" to f.items.size, "created_at" to f.createdAt,
            )
        }
        val pending = invites.filter { it.toId == me.id }.mapNotNull { i ->
            val f = folders[i.folderId] ?: return@mapNotNull null
            val from = user(i.fromId)
            mapOf(
                "id" to i.id, "folder_id" to f.id, "folder_name" to f.name, "from_user_id" to i.fromId,
                "from_username" to from?.str("username"), "from_display_name" to from?.str("display_name"),
                "from_avatar_url" to from?.str("avatar_url"), "from_badges" to emptyList<Any>(), "created_at" to i.createdAt,
            )
        }
        return json(200, mapOf("folders" to mine, "pending_invitations" to pending))
    }

    private fun newFolder(name: String, me: BackendStub.User): Folder {
        val f = Folder(nextId++, name, me.id, now())
        f.members[me.id] = f.createdAt
        folders[f.id] = f
        return f
    }

    private fun createFolder(name: String?, me: BackendStub.User): StubReply {
        val clean = name?.trim().orEmpty()
        if (clean.isEmpty()) return fail(400, "Folder name is required")
        return ok("folder_id" to newFolder(clean, me).id)
    }

    // Invites [to] to [f] on behalf of [me]; null when it may go ahead, else the error reply.
    private fun sendInvite(f: Folder, me: BackendStub.User, toName: String?): StubReply? {
        val to = byName(toName) ?: return fail(404, "User not found")
        return when {
            me.id !in f.members -> fail(403, "You are not a member of this folder")
            f.ownerId != me.id && f.invitePermission != "all_members" -> fail(403, "Only the owner can invite")
            to === me -> fail(400, "You cannot invite yourself")
            to.id in f.members -> fail(409, "@${to.str("username")} is already a member")
            invites.any { it.folderId == f.id && it.toId == to.id } -> fail(409, "@${to.str("username")} is already invited")
            (to.id to me.id) in blocked -> fail(403, "This user does not accept your invitations")
            else -> { invites += Invite(nextId++, f.id, me.id, to.id, now()); null }
        }
    }

    private fun invite(r: StubRequest, me: BackendStub.User, folder: Folder?): StubReply {
        if (r.method == "POST") return folder?.let { sendInvite(it, me, r.params["username"]) ?: ok() } ?: fail(404, "Folder not found")
        val inv = invites.firstOrNull { it.id == r.params["invitation_id"]?.toIntOrNull() } ?: return fail(404, "Invitation not found")
        if (r.method == "DELETE") {
            if (inv.fromId != me.id) return fail(403, "Not your invitation")
            invites.remove(inv)
            return ok()
        }
        if (r.method != "PUT") return fail(405, "Method not allowed")
        if (inv.toId != me.id) return fail(403, "Not your invitation")
        when (r.params["action"]) {
            "accept" -> (folders[inv.folderId] ?: return fail(404, "Folder not found")).members[me.id] = now()
            "decline" -> {}
            "block" -> blocked += me.id to inv.fromId
            else -> return fail(400, "Unknown action")
        }
        invites.remove(inv)
        if (r.params["action"] == "block") invites.removeAll { it.toId == me.id && it.fromId == inv.fromId }
        return ok()
    }

    private fun shareWatchlist(r: StubRequest, me: BackendStub.User): StubReply {
        if (byName(r.params["username"]) == null) return fail(404, "User not found")
        val name = r.params["folder_name"]?.trim()?.ifEmpty { null } ?: "${me.str("display_name") ?: me.str("username")}'s Watchlist"
        val f = newFolder(name, me)
        me.watchlist.forEach { addItem(f, me, it["media_id"].toString(), it["media_type"].toString()) }
        sendInvite(f, me, r.params["username"])?.let { folders.remove(f.id); return it }
        return ok("folder_id" to f.id)
    }

    private fun addItem(f: Folder, me: BackendStub.User, tmdbId: String, type: String): Boolean {
        if (f.items.any { it["tmdb_id"] == tmdbId && it["media_type"] == type }) return false
        f.items += mutableMapOf("id" to nextId++, "tmdb_id" to tmdbId, "media_type" to type, "added_at" to now(), "added_by" to me.id)
        return true
    }

    private fun items(r: StubRequest, me: BackendStub.User, f: Folder): StubReply {
        val tmdbId = r.params["tmdb_id"].orEmpty()
        val type = r.params["media_type"].orEmpty()
        return when (r.method) {
            "GET" -> json(200, mapOf("folder" to header(f, me), "items" to f.items.reversed().map { item ->
                val t = titles.firstOrNull { it["id"].asString == item["tmdb_id"] && it["media_type"].asString == item["media_type"] }
                val by = user(item["added_by"] as Int)
                mapOf(
                    "id" to item["id"], "tmdb_id" to item["tmdb_id"].toString().toIntOrNull(), "media_type" to item["media_type"],
                    "added_at" to item["added_at"], "title" to (t?.get("title") ?: t?.get("name"))?.asString,
                    "overview" to t?.get("overview")?.asString, "vote_average" to t?.get("vote_average")?.asDouble,
                    "year" to (t?.get("release_date") ?: t?.get("first_air_date"))?.asString?.take(4),
                    "added_by" to mapOf("user_id" to by?.id, "username" to by?.str("username"), "display_name" to by?.str("display_name"),
                        "avatar_url" to by?.str("avatar_url"), "badges" to emptyList<Any>()),
                )
            }))
            "POST", "DELETE" -> when {
                tmdbId.isBlank() || type.isBlank() -> fail(400, "tmdb_id and media_type are required")
                r.method == "POST" -> if (addItem(f, me, tmdbId, type)) ok() else fail(409, "Already in this folder")
                f.items.removeIf { it["tmdb_id"] == tmdbId && it["media_type"] == type } -> ok()
                else -> fail(404, "Item not found")
            }
            else -> fail(405, "Method not allowed")
        }
    }

    private fun members(r: StubRequest, me: BackendStub.User, f: Folder): StubReply = when (r.method) {
        "GET" -> json(200, mapOf("folder" to header(f, me), "members" to f.members.map { (id, joined) ->
            val u = user(id)
            mapOf("user_id" to id, "username" to u?.str("username"), "display_name" to u?.str("display_name"),
                "avatar_url" to u?.str("avatar_url"), "role" to if (id == f.ownerId) "owner" else "member",
                "joined_at" to joined, "badges" to emptyList<Any>(), "is_me" to (id == me.id))
        }))
        "PUT" -> {
            val p = r.params["invite_permission"]
            if (f.ownerId != me.id) fail(403, "Only the owner can change settings")
            else if (p != "owner_only" && p != "all_members") fail(400, "Unknown permission")
            else { f.invitePermission = p; ok() }
        }
        "DELETE" -> r.params["user_id"]?.toIntOrNull()?.let { id ->
            when {
                f.ownerId != me.id -> fail(403, "Only the owner can remove members")
                id == me.id || id !in f.members -> fail(400, "Not a member you can remove")
                else -> { f.members.remove(id); ok("action" to "removed") }
            }
        } ?: leave(r, me, f)
        else -> fail(405, "Method not allowed")
    }

    // A member leaves; the owner hands the folder over, or it is deleted when nobody takes it.
    private fun leave(r: StubRequest, me: BackendStub.User, f: Folder): StubReply {
        if (f.ownerId != me.id) { f.members.remove(me.id); return ok("action" to "left") }
        val next = r.params["transfer_to_user_id"]?.toIntOrNull()
        if (next == null) {
            folders.remove(f.id)
            invites.removeAll { it.folderId == f.id }
            return ok("action" to "folder_deleted")
        }
        if (next !in f.members || next == me.id) return fail(400, "The new owner must be another member")
        f.ownerId = next
        f.members.remove(me.id)
        return ok("action" to "left_transferred_ownership")
    }
}
