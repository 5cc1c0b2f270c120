package com.lanrelin.plus.data

/**
 * The app's own UI texts, keyed by their English wording. A language without a table, or a key
 * missing from one, shows the English key itself.
 */
object AppStrings {
    private val translations: Map<String, Map<String, String>> = mapOf(
        "fr" to mapOf(
            "NEW" to "NOUVEAU", "New Season" to "Nouvelle saison", "Retry" to "Réessayer",
            "End of list" to "Fin de la liste", "More to Watch" to "À voir aussi",
            "Continue Watching" to "Reprendre", "Downloading" to "Téléchargement", "EXPLORE" to "EXPLORER"
        ),
        "es" to mapOf(
            "NEW" to "NUEVO", "New Season" to "Nueva temporada", "Retry" to "Reintentar",
            "End of list" to "Fin de la lista", "More to Watch" to "Más para ver",
            "Continue Watching" to "Seguir viendo", "Downloading" to "Descargando", "EXPLORE" to "EXPLORAR"
        )
    )

    fun get(key: String, languageCode: String): String = translations[languageCode]?.get(key) ?: key
}
