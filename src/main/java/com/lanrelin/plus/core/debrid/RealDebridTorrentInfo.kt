/*
 * Torrent details: id, filename, status, files and links; lists default empty.
 */
package com.lanrelin.plus.core.debrid

data class RealDebridTorrentInfo(
    val id: String = "",
    val filename: String = "",
    val status: String = "",
    val files: List<RealDebridTorrentFile> = emptyList(),
    val links: List<String> = emptyList()
)
