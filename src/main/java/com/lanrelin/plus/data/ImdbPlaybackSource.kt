/*
 * Builds the list of playback sources by appending one generated source per user-entered custom
 * server to the sources from ImdbServerLoader. Each custom domain is reduced to a bare host and
 * turned into a display label. It also gets movie and TV URL builders plus fallback candidate
 * URLs. Every builder passes the id through formatStrictKey, so the embedded key always starts
 * with "tt".
 */
package com.lanrelin.plus.data

import java.util.Locale

val imdbPlayerSources: List<PlaybackSource>
    get() {
        val baseSources = ImdbServerLoader.currentSources
        val customDomains = UserDataStore.userCustomServers.toList()
        // The getter runs again on every read, and with no custom servers it returns the loader's
        // list directly.
        if (customDomains.isEmpty()) return baseSources

        val customSources = mutableListOf<PlaybackSource>()
        customDomains.forEach { userDomain ->
            val rawDomain = userDomain.trim()
                .removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("www.")
                .trimEnd('/')

            // Suffixes are removed in sequence, so "x.org" becomes "x" but "x.com.org" keeps
            // ".com" because ".com" is checked first.
            var generatedName = rawDomain
                .removeSuffix(".com")
                .removeSuffix(".org")
                .removeSuffix(".ws")
                .removeSuffix(".xyz")

            generatedName = generatedName.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
            }

            customSources.add(
                PlaybackSource(
                    contentType = PlaybackContentType.MOVIE_TV,
                    id = "user_custom_$rawDomain",
                    label = "Custom ($generatedName)",
                    movieUrl = { id -> "https://$rawDomain/embed/movie/${formatStrictKey(id)}" },
                    movieUrlCandidates = listOf(
                        { id -> "https://$rawDomain/embed/movie/${formatStrictKey(id)}" },
                        { id -> "https://$rawDomain/movie/${formatStrictKey(id)}" },
                        { id -> "https://$rawDomain/v/${formatStrictKey(id)}" }
                    ),
                    tvUrl = { id, season, episode ->
                        "https://$rawDomain/embed/tv/${formatStrictKey(id)}/$season/$episode"
                    },
                    tvUrlCandidates = listOf(
                        { id, season, episode ->
                            "https://$rawDomain/embed/tv/${formatStrictKey(id)}/$season/$episode"
                        },
                        { id, season, episode ->
                            "https://$rawDomain/tv/${formatStrictKey(id)}/$season/$episode"
                        }
                    )
                )
            )
        }

        return baseSources + customSources
    }

private fun formatStrictKey(id: String): String {
    // "tt123" is kept as is, while "123" becomes "tt123".
    return if (id.startsWith("tt")) id else "tt$id"
}
