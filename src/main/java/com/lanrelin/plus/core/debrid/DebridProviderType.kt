/*
 * Enumerates debrid services with display labels; NONE means disabled.
 */
package com.lanrelin.plus.core.debrid

enum class DebridProviderType(val displayName: String) {
    NONE("Disabled"),
    REAL_DEBRID("Real-Debrid"),
    ALL_DEBRID("AllDebrid"),
    TORBOX("TorBox");

    companion object {
        /**
         * Case-insensitive name match ("torbox" gives TORBOX); null or unknown ids yield NONE.
         */
        fun fromId(id: String?): DebridProviderType =
            entries.firstOrNull { it.name.equals(id, ignoreCase = true) } ?: NONE
    }
}
