/*
 * Flattens a comment tree depth-first, placing each comment directly before its nested replies.
 */
package com.lanrelin.plus.data

fun flattenComments(replies: List<Comment>?): List<Comment> {
    if (replies.isNullOrEmpty()) return emptyList()

    val flatList = mutableListOf<Comment>()

    replies.forEach { reply ->
        flatList.add(reply)

        // Recursion keeps tree order: [A] where A has reply B, and B has reply C, yields [A, B,
        // C].
        if (!reply.replies.isNullOrEmpty()) {
            flatList.addAll(flattenComments(reply.replies))
        }
    }

    return flatList
}
