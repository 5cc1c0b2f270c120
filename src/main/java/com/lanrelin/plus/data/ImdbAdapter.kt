/*
 * Converts one IMDb featured item into a TmdbMovie so that IMDb data takes the same shape as TMDB
 * results. normalizeImdbItem builds every field from the item alone and shares no state: it
 * derives a negative id from the IMDb number, picks movie or TV from the type text, and maps genre
 * names through tmdbGenreMap. It also builds cast and crew with synthetic ids, parses the runtime
 * and vote counts, and asks extractYoutubeKey for a trailer key.
 */
package com.lanrelin.plus.data

/**
 * Extracts the 11-character YouTube video id from a YouTube link.
 */
private fun extractYoutubeKey(url: String): String? {
    if (url.isBlank()) return null
    val regex = Regex("(?:youtube\\.com\\/(?:[^\\/]+\\/.+\\/|(?:v|e(?:mbed)?)\\/|.*[?&]v=)|youtu\\.be\\/)([^\"&?\\/ ]{11})")
    // A URL that matches none of these forms gives null, and then no trailer is built.
    return regex.find(url)?.groupValues?.getOrNull(1)
}

/**
 * Converts an IMDb featured item payload into a uniformly hydrated [TmdbMovie] structure.
 */
fun normalizeImdbItem(imdb: ImdbFeaturedItem): TmdbMovie {
    val rawImdbId = imdb.imdbId?.takeIf { it.isNotBlank() } ?: "tt0"
    // Keeps only the digits: "tt0012345" stays "tt0012345", and an id with no digits becomes
    // "tt0".
    val safeImdbId = if (rawImdbId.replace(Regex("[^0-9]"), "").isNotBlank()) {
        "tt${rawImdbId.replace(Regex("[^0-9]"), "")}"
    } else {
        "tt0"
    }
    // Digits "0012345" give 12345. With no digits, or more than a Long can hold, toLongOrNull
    // returns null and the hash of safeImdbId is used instead.
    val numericId = rawImdbId.replace(Regex("[^0-9]"), "").toLongOrNull() ?: safeImdbId.hashCode().toLong()
    // For the example, safeId is -12345. The hash fallback is an Int widened to Long, so Math.abs
    // cannot overflow here.
    val safeId = -Math.abs(numericId) // Stable negative id derived from the IMDb number

    val mediaType = imdb.type?.lowercase() ?: "movie"
    // Substring checks, so "TV Series", "tvSeries" and "show" all count as TV. A null or
    // unrecognised type falls back to movie.
    val isTv = mediaType.contains("tv") || mediaType.contains("series") || mediaType.contains("show")

    // 1. Process Genre mappings
    val genreIds = mutableListOf<Int>()
    val genreModels = mutableListOf<Genre>()
    
    imdb.genres?.takeIf { it.isNotBlank() }?.split(",")?.forEach { rawName ->
        val nameClean = rawName.trim()
        if (nameClean.isNotBlank()) {
            // Reverse lookup by value, ignoring case and scanning the whole map for each genre. A
            // name with no match yields code 0.
            val matchedCode = tmdbGenreMap.entries.find { it.value.equals(nameClean, ignoreCase = true) }?.key ?: 0
            // Unknown genres keep their name but get no id
            if (matchedCode != 0) {
                genreIds.add(matchedCode)
            }
            genreModels.add(Genre(matchedCode, nameClean))
        }
    }

    // 2. Process Cast Members
    val castMembers = mutableListOf<CastMember>()
    if (!imdb.cast.isNullOrEmpty()) {
        @Suppress("UNCHECKED_CAST")
        val list = imdb.cast as? List<Map<String, String>>
        list?.forEachIndexed { index, map ->
            val actorName = map["name"] ?: map["actor"] ?: ""
            val characterName = map["character"] ?: map["role"] ?: "Actor"
            // A nameless entry is skipped but still uses up its index, so cast ids can have gaps
            // such as 1000 and then 1002.
            if (actorName.isNotBlank()) {
                castMembers.add(
                    CastMember(
                        id = index + 1000,
                        name = actorName,
                        character = characterName
                    )
                )
            }
        }
    } else {
        // Fall back to the comma-separated actors string
        imdb.actors?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }?.forEachIndexed { index, actorName ->
            castMembers.add(
                CastMember(
                    id = index + 1000,
                    name = actorName,
                    character = "Actor"
                )
            )
        }
    }

    // 3. Process Crew Members (Directors, Writers)
    val crewMembers = mutableListOf<CrewMember>()
    // Directors start at 2000 and writers at 3000, apart from cast ids at 1000+, unless a list has
    // over 1000 entries.
    imdb.directors?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }?.forEachIndexed { i, directorName ->
        crewMembers.add(CrewMember(id = 2000 + i, name = directorName, job = "Director"))
    }
    imdb.writers?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }?.forEachIndexed { i, writerName ->
        crewMembers.add(CrewMember(id = 3000 + i, name = writerName, job = "Writer"))
    }

    // 4. Parsing Metric data points
    val runtimeVal = imdb.runtime?.replace(Regex("[^0-9]"), "")?.toIntOrNull()
    
    // "1,234,567" becomes 1234567. A missing value, text with no digits, or a count too large for
    // an Int becomes 1000.
    val votesVal = when (val v = imdb.imdbVotes) {
        is Number -> v.toInt()
        is String -> v.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 1000
        else -> 1000
    }

    // 5. Extract video trailers mappings
    val trailerResponse = if (!imdb.trailerUrl.isNullOrBlank()) {
        // A trailer entry is produced only when a YouTube key is found.
        val extractedKey = extractYoutubeKey(imdb.trailerUrl)
        if (extractedKey != null) {
            TmdbVideoResponse(
                results = listOf(
                    TmdbVideo(
                        id = "trailer_1",
                        key = extractedKey,
                        name = "Official Trailer",
                        site = "YouTube",
                        type = "Trailer",
                        official = true
                    )
                )
            )
        } else null
    } else null

    // 6. Resolve Production settings and country origins
    val countriesList = mutableListOf<String>()
    imdb.countries?.takeIf { it.isNotBlank() }?.let {
        // Only Japan is detected, by a case-insensitive substring match on "Japan" or "JP".
        if (it.contains("Japan", ignoreCase = true) || it.contains("JP", ignoreCase = true)) {
            countriesList.add("JP")
        }
    }
    // Gives "ja" for Japan, or when genre id 16 matched and the genre text contains "Animation".
    // Everything else gives "en".
    val originLang = if (countriesList.contains("JP") || (genreModels.any { it.id == 16 } && imdb.genres?.contains("Animation", ignoreCase = true) == true)) "ja" else "en"

    // isTv decides whether the title and date go into title/releaseDate or name/firstAirDate. The
    // date falls back from released to year, and the backdrop falls back to the poster.
    return TmdbMovie(
        tmdbID = safeId,
        title = if (!isTv) imdb.title else null,
        name = if (isTv) imdb.title else null,
        overview = imdb.plot ?: "",
        posterPath = imdb.posterUrl?.takeIf { it.isNotBlank() },
        backdropPath = imdb.backdropUrl?.takeIf { it.isNotBlank() } ?: imdb.posterUrl?.takeIf { it.isNotBlank() },
        releaseDate = if (!isTv) imdb.released?.takeIf { it.isNotBlank() } ?: imdb.year else null,
        firstAirDate = if (isTv) imdb.released?.takeIf { it.isNotBlank() } ?: imdb.year else null,
        voteAverage = imdb.imdbRating?.toDouble() ?: 0.0,
        voteCount = votesVal,
        mediaType = if (isTv) "tv" else "movie",
        genreIds = genreIds,
        genres = genreModels,
        credits = Credits(cast = castMembers, crew = crewMembers),
        videos = trailerResponse,
        externalIds = ExternalIds(imdbId = safeImdbId),
        originalLanguage = originLang,
        runtime = runtimeVal,
        rated = imdb.rated,
        countriesText = imdb.countries,
        languagesText = imdb.languages
    )
}
