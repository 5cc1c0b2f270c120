/*
 * Pairs messages with an unread count that is stored separately rather than computed from the
 * list.
 */
package com.lanrelin.plus.data

data class MessagesState(
    val messages: List<Message>,
    val unreadCount: Int,
)
