package com.lanrelin.plus.data

/**
 * A user badge as the backend sends it (verify_token, comments, collab members...).
 */
data class Badge(
    val id: Int = 0,
    val name: String = "",
    val color: String = "",
    val icon: String? = null,
) {
    val displayId: String get() = id.toString()
}
