/*
 * Magnet-add result holding an id and uri, each defaulting empty.
 */
package com.lanrelin.plus.core.debrid

data class RealDebridAddMagnetResponse(
    val id: String = "",
    val uri: String = ""
)
