/*
 * Unrestrict result describing file by name, size, link, host and download; chunks default one.
 */
package com.lanrelin.plus.core.debrid

data class RealDebridUnrestrictResponse(
    val id: String = "",
    val filename: String = "",
    val filesize: Long = 0,
    val link: String = "",
    val host: String = "",
    val chunks: Int = 1,
    val download: String = "",
    val streamable: Int = 0
)
