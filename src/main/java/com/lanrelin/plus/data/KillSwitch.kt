/*
 * Decides whether a dotted version string falls below a required minimum.
 */
package com.lanrelin.plus.data

fun isVersionOutdated(currentVersion: String, minVersion: String?): Boolean {
    if (minVersion.isNullOrBlank()) return false

    // Non-numeric parts are dropped and missing parts count as zero, so "1.2" vs "1.2.1" is
    // outdated but "1.2" vs "1.2.0" is not.
    val current = currentVersion.split(".").mapNotNull { it.toIntOrNull() }
    val min = minVersion.split(".").mapNotNull { it.toIntOrNull() }

    val maxLength = maxOf(current.size, min.size)
    for (i in 0 until maxLength) {
        val curPart = current.getOrElse(i) { 0 }
        val minPart = min.getOrElse(i) { 0 }
        if (curPart < minPart) return true
        if (curPart > minPart) return false
    }
    return false
}
