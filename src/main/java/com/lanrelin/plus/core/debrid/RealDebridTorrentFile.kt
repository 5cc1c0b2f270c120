/*
 * Describes one torrent file: id, path, byte size and selected.
 */
package com.lanrelin.plus.core.debrid

data class RealDebridTorrentFile(
    val id: Int = 0,
    val path: String = "",
    val bytes: Long = 0,
    val selected: Int = 0
)
