package com.lanrelin.plus.deepLink

import android.net.Uri

/**
 * Parses incoming [Uri]s of the form:
 *
 * `livetv://sports/<sport>/<league>?id=<matchId>`
 *
 * and returns the typed [DeepLinkTarget], or null if the URI does not match.
 *
 * Examples:
 *   livetv://sports/football/english-premier-league?id=12345
 *   livetv://sports/football/english-premier-league
 *   livetv://
 */
object DeepLinkHandler {

    fun parse(uri: Uri?): DeepLinkTarget? {
        if (uri == null || uri.scheme != "livetv") return null

        val segments = uri.pathSegments
        val category = uri.host?.takeIf { it.isNotBlank() } ?: segments.getOrNull(0) ?: "sports"

        // without a host the category is the first path segment, so the rest starts at segment 1
        val sport  = segments.getOrNull(if (uri.host.isNullOrBlank()) 1 else 0)
        val league = segments.getOrNull(if (uri.host.isNullOrBlank()) 2 else 1)
        // "id" wins over "match_id" when both are present, and a null match id means neither was
        // given.
        val matchId = uri.getQueryParameter("id") ?: uri.getQueryParameter("match_id")

        return DeepLinkTarget(category, sport, league, matchId)
    }
}
