package com.lanrelin.plus.deepLink

/**
 * Represents a deep-link target after parsing a `livetv://` URI.
 *
 * Examples:
 *   livetv://sports/football/english-premier-league?id=12345
 *   livetv://sports/basketball/nba
 *   livetv://home
 */
data class DeepLinkTarget(
    val category: String,          // e.g. "sports"
    val sport: String? = null,     // e.g. "football"
    val league: String? = null,    // e.g. "english-premier-league"
    val matchId: String? = null    // match id as string
)
