package com.lanrelin.plus.data

import com.lanrelin.plus.domain.model.Clip
import kotlin.math.absoluteValue

/**
 * Matching ignores case and surrounding whitespace; a matching source or a "custom_"/"lanrelin_"
 * id prefix is enough on its own.
 */
fun isCustomShortDrama(source: String, dramaId: String = ""): Boolean {
    val src = source.lowercase().trim()
    val id = dramaId.lowercase().trim()
    return src == "custom" || src == "beta" || src == "lanrelin" ||
           src.startsWith("custom") || src.startsWith("lanrelin") ||
           id.startsWith("custom_") || id.startsWith("lanrelin_")
}

/**
 * Plays the first episode with a non-blank videoUrl, or an empty string when no episode has one.
 */
fun ShortDramaItem.toClip(): Clip {
    val playUrl = episodes.firstOrNull { !it.videoUrl.isNullOrBlank() }?.videoUrl ?: ""
    // Negative numeric id derived from the drama id hash (never 0)
    val hash = id.hashCode()
    // Int.MIN_VALUE survives both absoluteValue and negation unchanged, so the id still comes out
    // negative.
    return Clip(
        -(if (hash == 0) 1 else hash.absoluteValue),
        id,
        "short_drama",
        playUrl,
        "mp4",
        title,
        description,
        cover,
        cover,
        emptyList(),
        "2026",
        null,
        null,
        chapterCount,
        displayTarget  = "both",
        aspectRatio    = "auto"
    )
}

/**
 * Recursively flatten nested replies into a single-level list.
 */
fun flattenShortDramaComments(replies: List<ShortDramaComment>?): List<ShortDramaComment> {
    if (replies.isNullOrEmpty()) return emptyList()
    val out = mutableListOf<ShortDramaComment>()
    for (r in replies) {
        out.add(r)
        // Depth-first, so each reply comes just before its own descendants; recursion goes as deep
        // as the nesting.
        if (!r.replies.isNullOrEmpty()) out.addAll(flattenShortDramaComments(r.replies))
    }
    return out
}
