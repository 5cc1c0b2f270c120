/*
 * One message record; its image, link and link label may each be null.
 */
package com.lanrelin.plus.data

data class Message(
    val id: Int,
    val title: String,
    val body: String,
    val imageUrl: String?,
    val linkUrl: String?,
    val linkLabel: String?,
    val priority: String,
    val isRead: Boolean,
    val createdAt: String,
)
