/*
 * Carries a folder's id, name, owner id, invite permission and role.
 */
package com.lanrelin.plus.data

data class CollabFolderDetail(
    val id: Int,
    val name: String,
    val ownerId: Int,
    val invitePermission: String,
    val myRole: String
)
