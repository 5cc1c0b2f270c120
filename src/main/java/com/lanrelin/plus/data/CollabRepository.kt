/*
 * Turns the ApiClient's raw JSON strings for collaborative folders into typed models wrapped in
 * Result, running every call on Dispatchers.IO. The read methods parse folders, invitations, items
 * and members; getFoldersAndInvites also calls getFolderItems to borrow a poster for any folder
 * that has items but no cover. The write methods all follow one pattern: a null response fails
 * with "No response", a true "success" flag succeeds, and anything else fails with the server's
 * "error" text or a fixed fallback message. Exceptions from the API call or from JSON parsing are
 * caught and returned as failures, not thrown. parseBadges is shared by invite, item and member
 * parsing.
 */
package com.lanrelin.plus.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collaborative Folders repository.
 */
class CollabRepository(private val api: ApiClient = ApiClient) {

    /**
     * Costs one request, plus one getFolderItems request per folder that needs a cover. For
     * example, three folders where two lack a cover and have items means three requests in total.
     */
    suspend fun getFoldersAndInvites(): Result<Pair<List<CollabFolder>, List<CollabInvite>>> = withContext(Dispatchers.IO) {
        try {
            // A null response stops here with a failure. If the text is not valid JSON, the
            // JSONObject constructor throws, and the catch at the end turns that into a failure.
            val raw = api.getCollabFolders() ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)

            val folders = ArrayList<CollabFolder>()
            // optJSONArray gives null when the key is missing or is not an array, so the folder
            // list then stays empty instead of failing.
            val arr = json.optJSONArray("folders")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // getJSONObject throws if an element is not an object, and that fails the
                    // whole call, including the invitations.
                    val o = arr.getJSONObject(i)
                    // optString returns an empty string for missing keys, so ifBlank turns empty
                    // values into null. That lets the cover chain move on to the next key: with
                    // cover_url "" and poster_url set, poster_url wins. invitePermission falls
                    // back to "owner_only".
                    folders.add(CollabFolder(
                        id = o.optInt("id"),
                        name = o.optString("name"),
                        ownerId = o.optInt("owner_id"),
                        ownerUsername = o.optString("owner_username"),
                        ownerDisplayName = o.optString("owner_display_name").ifBlank { null },
                        myRole = o.optString("my_role"),
                        invitePermission = o.optString("invite_permission", "owner_only"),
                        memberCount = o.optInt("member_count"),
                        itemCount = o.optInt("item_count"),
                        createdAt = o.optString("created_at"),
                        coverUrl = o.optString("cover_url").ifBlank { null }
                            ?: o.optString("poster_url").ifBlank { null }
                            ?: o.optString("first_item_poster").ifBlank { null }
                            ?: o.optString("first_poster").ifBlank { null }
                            ?: o.optString("cover").ifBlank { null }
                    ))
                }
            }

            // Fetch first item poster for folders that have items but no cover
            for (i in folders.indices) {
                // Folders are replaced by index, so the list keeps the server's order.
                val folder = folders[i]
                // item_count falls back to 0 when missing, so such folders are never backfilled.
                if (folder.coverUrl == null && folder.itemCount > 0) {
                    try {
                        // A failed item request gives null through getOrNull, so the cover simply
                        // stays null. The second element of the pair is the item list, and its
                        // first entry supplies the poster.
                        val items = getFolderItems(folder.id).getOrNull()?.second
                        val poster = items?.firstOrNull()?.posterUrl
                        if (!poster.isNullOrBlank()) {
                            // The model is rebuilt with copy rather than changed in place.
                            folders[i] = folder.copy(coverUrl = poster)
                        }
                    } catch (_: Exception) {
                        // ignore — leave coverUrl null
                    }
                }
            }

            val invites = ArrayList<CollabInvite>()
            // Invitations are parsed only after the cover backfill, from the same response object.
            val invArr = json.optJSONArray("pending_invitations")
            if (invArr != null) {
                for (i in 0 until invArr.length()) {
                    val o = invArr.getJSONObject(i)
                    // An invitation without from_badges gets an empty badge list from parseBadges.
                    invites.add(CollabInvite(
                        id = o.optInt("id"),
                        folderId = o.optInt("folder_id"),
                        folderName = o.optString("folder_name"),
                        fromUserId = o.optInt("from_user_id"),
                        fromUsername = o.optString("from_username"),
                        fromDisplayName = o.optString("from_display_name").ifBlank { null },
                        fromAvatarUrl = o.optString("from_avatar_url").ifBlank { null },
                        fromBadges = parseBadges(o.optJSONArray("from_badges")),
                        createdAt = o.optString("created_at")
                    ))
                }
            }

            // The folder list returned here already has the backfilled covers.
            Result.success(Pair(folders, invites))
        } catch (e: Exception) {
            // This catches every Exception, including JSON type errors raised by getJSONObject.
            Result.failure(e)
        }
    }

    /**
     * Used both by screens and by getFoldersAndInvites for cover lookup.
     */
    suspend fun getFolderItems(folderId: Int): Result<Pair<CollabFolderDetail, List<CollabItem>>> = withContext(Dispatchers.IO) {
        try {
            val raw = api.getCollabFolderItems(folderId) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            // getJSONObject throws when "folder" is missing, so the whole call fails. A missing
            // "items" array, by contrast, just gives an empty list.
            val f = json.getJSONObject("folder")
            val folder = CollabFolderDetail(
                id = f.optInt("id"),
                name = f.optString("name"),
                ownerId = f.optInt("owner_id"),
                invitePermission = f.optString("invite_permission", "owner_only"),
                myRole = f.optString("my_role")
            )
            val items = ArrayList<CollabItem>()
            val arr = json.optJSONArray("items")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A missing added_by becomes an empty object, so its fields fall back to 0,
                    // null names and URLs, and no badges, instead of throwing.
                    val addedBy = o.optJSONObject("added_by") ?: JSONObject()
                    // voteAverage is null when the key is absent or holds JSON null, which keeps
                    // "no rating" separate from a real 0.0.
                    items.add(CollabItem(
                        id = o.optInt("id"),
                        tmdbId = o.optInt("tmdb_id"),
                        mediaType = o.optString("media_type"),
                        addedAt = o.optString("added_at"),
                        addedByUserId = addedBy.optInt("user_id"),
                        addedByUsername = addedBy.optString("username"),
                        addedByDisplayName = addedBy.optString("display_name").ifBlank { null },
                        addedByAvatarUrl = addedBy.optString("avatar_url").ifBlank { null },
                        addedByBadges = parseBadges(addedBy.optJSONArray("badges")),
                        title = o.optString("title").ifBlank { null },
                        posterUrl = o.optString("poster_url").ifBlank { null },
                        overview = o.optString("overview").ifBlank { null },
                        voteAverage = if (o.has("vote_average") && !o.isNull("vote_average")) o.optDouble("vote_average") else null,
                        year = o.optString("year").ifBlank { null }
                    ))
                }
            }
            Result.success(Pair(folder, items))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Parses the same folder header shape as getFolderItems, so a missing "folder" object fails
     * the call here as well.
     */
    suspend fun getMembers(folderId: Int): Result<Pair<CollabFolderDetail, List<CollabMember>>> = withContext(Dispatchers.IO) {
        try {
            val raw = api.getCollabMembers(folderId) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            val f = json.getJSONObject("folder")
            val folder = CollabFolderDetail(
                id = f.optInt("id"),
                name = f.optString("name"),
                ownerId = f.optInt("owner_id"),
                invitePermission = f.optString("invite_permission", "owner_only"),
                myRole = f.optString("my_role")
            )
            val members = ArrayList<CollabMember>()
            val arr = json.optJSONArray("members")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // isMe is false unless the server sends is_me as true.
                    members.add(CollabMember(
                        userId = o.optInt("user_id"),
                        username = o.optString("username"),
                        displayName = o.optString("display_name").ifBlank { null },
                        avatarUrl = o.optString("avatar_url").ifBlank { null },
                        role = o.optString("role"),
                        joinedAt = o.optString("joined_at"),
                        badges = parseBadges(o.optJSONArray("badges")),
                        isMe = o.optBoolean("is_me", false)
                    ))
                }
            }
            Result.success(Pair(folder, members))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * On success this returns folder_id, which optInt turns into 0 if the key is missing.
     */
    suspend fun createFolder(name: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val raw = api.createCollabFolder(name) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            // optBoolean is false when "success" is absent, so a reply without the flag counts as
            // a failure.
            if (json.optBoolean("success")) {
                Result.success(json.optInt("folder_id"))
            } else {
                Result.failure(Exception(json.optString("error", "Failed to create folder")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The username is sent as given; the server decides whether it exists and whether the caller
     * may invite.
     */
    suspend fun invite(folderId: Int, username: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val raw = api.inviteToCollabFolder(folderId, username) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            if (json.optBoolean("success")) Result.success(Unit)
            else Result.failure(Exception(json.optString("error", "Failed to invite")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * action is passed to the API unchanged; its valid values are decided by the server.
     */
    suspend fun respondToInvite(invitationId: Int, action: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val raw = api.respondToCollabInvite(invitationId, action) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            if (json.optBoolean("success")) Result.success(Unit)
            else Result.failure(Exception(json.optString("error", "Failed to respond")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A null folderName is passed straight through to ApiClient. On success this returns the new
     * folder's id, or 0 if folder_id is missing.
     */
    suspend fun shareWatchlist(username: String, folderName: String? = null): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val raw = api.shareWatchlistAsFolder(username, folderName) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            if (json.optBoolean("success")) Result.success(json.optInt("folder_id"))
            else Result.failure(Exception(json.optString("error", "Failed to share watchlist")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * tmdbId is taken as a String here, while parsed CollabItem ids are Int.
     */
    suspend fun addItem(folderId: Int, tmdbId: String, mediaType: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val raw = api.addCollabFolderItem(folderId, tmdbId, mediaType) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            if (json.optBoolean("success")) Result.success(Unit)
            else Result.failure(Exception(json.optString("error", "Failed to add item")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * removeItem identifies the item by tmdbId and mediaType, the same pair that addItem uses.
     */
    suspend fun removeItem(folderId: Int, tmdbId: String, mediaType: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val raw = api.removeCollabFolderItem(folderId, tmdbId, mediaType) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            if (json.optBoolean("success")) Result.success(Unit)
            else Result.failure(Exception(json.optString("error", "Failed to remove item")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The permission string is sent unchanged; parsing elsewhere treats "owner_only" as the
     * default value.
     */
    suspend fun setPermission(folderId: Int, permission: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val raw = api.setCollabInvitePermission(folderId, permission) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            if (json.optBoolean("success")) Result.success(Unit)
            else Result.failure(Exception(json.optString("error", "Failed to update settings")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * On success this returns the server's "action" string, or "left" if that key is absent.
     * transferToUserId may be null.
     */
    suspend fun leaveFolder(folderId: Int, transferToUserId: Int? = null): Result<String> = withContext(Dispatchers.IO) {
        try {
            val raw = api.leaveCollabFolder(folderId, transferToUserId) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            if (json.optBoolean("success")) Result.success(json.optString("action", "left"))
            else Result.failure(Exception(json.optString("error", "Failed to leave folder")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Removes the given userId from the folder; whether the caller is allowed to is reported
     * through the success flag.
     */
    suspend fun removeMember(folderId: Int, userId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val raw = api.removeCollabMember(folderId, userId) ?: return@withContext Result.failure(Exception("No response"))
            val json = JSONObject(raw)
            if (json.optBoolean("success")) Result.success(Unit)
            else Result.failure(Exception(json.optString("error", "Failed to remove member")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A null array gives an empty list. A non-object element makes getJSONObject throw, and the
     * calling method's catch turns that into a failure of the whole request. A blank icon becomes
     * null.
     */
    private fun parseBadges(arr: JSONArray?): List<Badge> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Badge(
                id = o.optInt("id"),
                name = o.optString("name"),
                color = o.optString("color"),
                icon = o.optString("icon").ifBlank { null }
            )
        }
    }
}
