/*
 * Holds a decoded announcements reply: a success flag, the announcement list and a total count.
 */
package com.lanrelin.plus.data

data class AnnouncementsResponse(
    val success: Boolean,
    val data: List<Announcement>,
    val total: Int
)
