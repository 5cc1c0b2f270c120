package com.lanrelin.plus.ui.components

// A guessed name that is no subtitle file ("downloadfile.bin") becomes "<title>.srt"; a zip is saved
// as the .srt inside it; characters unsafe in a file name become "_".
internal fun String.sanitizeSubFileName(title: String): String {
    val ext = substringAfterLast('.', "").lowercase()
    val name = when (ext) {
        "srt", "vtt", "ass", "ssa" -> this
        "zip" -> substringBeforeLast('.') + ".srt"
        else -> title.ifBlank { "subtitle" } + ".srt"
    }
    return name.replace(Regex("[^A-Za-z0-9._ -]"), "_")
}
