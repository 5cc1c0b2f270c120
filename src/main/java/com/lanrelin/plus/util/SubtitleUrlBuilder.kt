/*
 * Builds subtitle request and search URLs and maps language names to codes and display names.
 * build assembles the API query; the three search builders each format a title, plus an SxxExx tag
 * for TV, in the way their site expects. isoCodeFor and displayNameFor share the same lowercase,
 * trimmed keys, which may be English names or lowercased entries such as "deutsch".
 * getDefaultLanguageName picks the user's preference or the system language and resolves it
 * through displayNameFor. Every function here is stateless and returns English or "en" when it
 * does not recognise a key.
 */
package com.lanrelin.plus.util

import android.net.Uri
import java.util.Locale

/**
 * Builds subtitle API URL for a given TMDB media.
 * Pattern: {BASE}?tmdb_id={id}&type={movie|tv}&season={s}&episode={e}&lang={language}&offset_ms={offset}
 */
object SubtitleUrlBuilder {
    /**
     * Used only by build; the get.php search builder writes its own full URL with the same host.
     */
    private const val BASE = "https://www.subs-host.example/sub/api.php"

    /**
     * Appends query parameters in a fixed order: tmdb_id, type, then season and episode for TV
     * only, then lang, then offset_ms only when it is non-zero.
     */
    fun build(
        tmdbId: Long,
        isTv: Boolean,
        season: Int? = null,
        episode: Int? = null,
        language: String = "english",
        offsetMs: Long = 0L
    ): String {
        // Normalises the language before it is used. For example, " English " becomes "english",
        // and a blank or whitespace-only value falls back to "english" because the empty check
        // runs after trimming.
        val lang = language.lowercase().trim().ifEmpty { "english" }
        return buildString {
            append(BASE)
            append("?tmdb_id=").append(tmdbId)
            append("&type=").append(if (isTv) "tv" else "movie")
            // Movies carry no season or episode. A TV call with missing values gets 1 for each, so
            // build(42, true) yields "...?tmdb_id=42&type=tv&season=1&episode=1&lang=english".
            if (isTv) {
                append("&season=").append(season ?: 1)
                append("&episode=").append(episode ?: 1)
            }
            // Uri.encode percent-encodes reserved and non-ASCII characters as UTF-8, so a language
            // name with accents or spaces stays a single valid query value.
            append("&lang=").append(Uri.encode(lang))
            // A zero offset is omitted entirely. Negative offsets are appended with their minus
            // sign, for example "&offset_ms=-500".
            if (offsetMs != 0L) append("&offset_ms=").append(offsetMs)
        }
    }

    /** Builds a get.php search URL */
    fun buildSubtitleCatSearchUrl(
        title: String,
        isTv: Boolean,
        season: Int? = null,
        episode: Int? = null
    ): String {
        // The SxxExx tag for TV is built the same way in buildOpenSubtitlesSearchUrl; only the
        // encoding of the final query differs.
        val cleanTitle = title.trim()
        val searchQuery = if (isTv) {
            // %02d pads to at least two digits: season 3 gives "S03" and season 12 gives "S12".
            // Locale.US keeps the digits ASCII whatever the device locale is.
            val sStr = String.format(java.util.Locale.US, "S%02d", season ?: 1)
            val eStr = String.format(java.util.Locale.US, "E%02d", episode ?: 1)
            "$cleanTitle $sStr $eStr"
        } else {
            cleanTitle
        }
        // The '+' signs stand for the spaces and are kept as they are, e.g. "Foo Bar" ends up as "Foo+Bar".
        val encodedQuery = searchQuery.replace(" ", "+")
        // Passing "+" as an allowed character stops Uri.encode from turning the pluses into %2B.
        // Every other reserved character is still escaped. For example, "Foo Bar" season 2,
        // episode 5 gives "search=Foo+Bar+S02+E05".
        return "https://www.subs-host.example/sub/get.php?search=${Uri.encode(encodedQuery, "+")}"
    }

    /** Builds an opensubtitles.com search URL */
    fun buildOpenSubtitlesSearchUrl(
        title: String,
        isTv: Boolean,
        season: Int? = null,
        episode: Int? = null
    ): String {
        val cleanTitle = title.trim()
        val searchQuery = if (isTv) {
            val sStr = String.format(java.util.Locale.US, "S%02d", season ?: 1)
            val eStr = String.format(java.util.Locale.US, "E%02d", episode ?: 1)
            "$cleanTitle $sStr $eStr"
        } else {
            cleanTitle
        }
        // Here spaces are left for Uri.encode, which writes them as %20. "Foo" season 2, episode 5
        // therefore becomes "q-Foo%20S02%20E05" in the path segment.
        val encodedQuery = Uri.encode(searchQuery)
        return "https://www.opensubtitles.com/en/en/search-all/q-$encodedQuery/hearing_impaired-include/machine_translated-/trusted_sources-"
    }

    /** Builds a subdl search page URL */
    fun buildSubDLSearchUrl(title: String): String {
        // Only the trimmed title is searched here; there is no season or episode tag, even for TV.
        val cleanTitle = title.trim()
        val encodedQuery = Uri.encode(cleanTitle)
        return "https://subdl.com/search/$encodedQuery"
    }
}

/**
 * Display-cased language names for selection. Entries such as "Deutsch" or "Italiano" lowercase to
 * keys that both isoCodeFor and displayNameFor accept.
 */
val ALL_SUPPORTED_SUBTITLE_LANGUAGES = listOf(
    "English", "Español", "Français", "Deutsch", "Italiano", "Português",
    "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "\u65E5\u672C\u8A9E", "\u4E2D\u6587",
    "\uD55C\uAD6D\uC5B4", "Nederlands", "Polski", "T\u00FCrk\u00E7e", "\u0395\u03BB\u03BB\u03B7\u03BD\u03B9\u03BA\u03AC",
    "\u05E2\u05D1\u05E8\u05D9\u05EA", "Svenska", "Rom\u00E2n\u0103", "Ti\u1EBFng Vi\u1EC7t", "Bahasa Indonesia",
    "\u0E44\u0E17\u0E22", "\u0939\u093F\u0928\u094D\u0926\u0940", "\u0BA4\u0BAE\u0BBF\u0BB4\u0BCD", "\u0C24\u0C46\u0C32\u0C41\u0C17\u0C41",
    "\u0641\u0627\u0631\u0633\u06CC", "\u0627\u0631\u062F\u0648", "\u09AC\u09BE\u0982\u09B2\u09BE", "Filipino",
    "\u010Ce\u0161tina", "Magyar", "Dansk", "Suomi", "Norsk", "\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430",
    "Bahasa Melayu", "Hrvatski", "\u0421\u0440\u043F\u0441\u043A\u0438", "Sloven\u010Dina", "\u0411\u044A\u043B\u0433\u0430\u0440\u0441\u043A\u0438",
    "Catal\u00E0", "Euskara", "Galego", "Kiswahili", "\u12A0\u121B\u122D\u129B", "Shqip", "Bosanski", "Eesti", "Latvie\u0161u", "Lietuvi\u0173"
)

/**
 * The key is lowercased and trimmed, so "  Deutsch " matches "deutsch" and returns "de". Aliases
 * share one branch, as with "persian" and "farsi" both giving "fa". Any unrecognised key,
 * including an empty one, returns "en".
 */
fun isoCodeFor(langKey: String): String {
    return when (langKey.lowercase().trim()) {
        "arabic", "\u0627\u0644\u0639\u0631\u0628\u064A\u0629" -> "ar"
        "dutch", "nederlands" -> "nl"
        "english" -> "en"
        "french", "fran\u00E7ais" -> "fr"
        "german", "deutsch" -> "de"
        "indonesian", "bahasa", "bahasa indonesia" -> "id"
        "italian", "italiano" -> "it"
        "japanese", "\u65E5\u672C\u8A9E" -> "ja"
        "korean", "\uD55C\uAD6D\uC5B4" -> "ko"
        "portuguese", "portugu\u00EAs" -> "pt"
        "russian", "\u0440\u0443\u0441\u0441\u043A\u0438\u0439" -> "ru"
        "spanish", "espa\u00F1ol" -> "es"
        "turkish", "t\u00FCrk\u00E7e" -> "tr"
        "vietnamese", "ti\u1EBFng vi\u1EC7t" -> "vi"
        "chinese", "\u4E2D\u6587" -> "zh"
        "thai", "\u0E44\u0E17\u0E22" -> "th"
        "polish", "polski" -> "pl"
        "swedish", "svenska" -> "sv"
        "danish", "dansk" -> "da"
        "finnish", "suomi" -> "fi"
        "norwegian", "norsk" -> "no"
        "greek", "\u03B5\u03BB\u03BB\u03B7\u03BD\u03B9\u03BA\u03AC" -> "el"
        "hebrew", "\u05E2\u05D1\u05E8\u05D9\u05EA" -> "he"
        "romanian", "rom\u00E2n\u0103" -> "ro"
        "hindi", "\u0939\u093F\u0928\u094D\u0926\u0940" -> "hi"
        "tamil", "\u0BA4\u0BAE\u0BBF\u0BB4\u0BCD" -> "ta"
        "telugu", "\u0C24\u0C46\u0C32\u0C41\u0C17\u0C41" -> "te"
        "urdu", "\u0627\u0631\u062F\u0648" -> "ur"
        "persian", "farsi", "\u0641\u0627\u0631\u0633\u06CC" -> "fa"
        "bengali", "\u09AC\u09BE\u0982\u09B2\u09BE" -> "bn"
        "filipino", "tagalog" -> "tl"
        "czech", "\u010De\u0161tina" -> "cs"
        "hungarian", "magyar" -> "hu"
        "serbian", "\u0441\u0440\u043F\u0441\u043A\u0438" -> "sr"
        "croatian", "hrvatski" -> "hr"
        "albanian", "shqip" -> "sq"
        "bosnian", "bosanski" -> "bs"
        "bulgarian", "\u0431\u044A\u043B\u0433\u0430\u0440\u0441\u043A\u0438" -> "bg"
        "slovak", "sloven\u010Dina" -> "sk"
        "ukrainian", "\u0443\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430" -> "uk"
        "kiswahili", "swahili" -> "sw"
        "estonian", "eesti" -> "et"
        "latvian", "latvie\u0161u" -> "lv"
        "lithuanian", "lietuvi\u0173" -> "lt"
        "catalan", "catal\u00E0" -> "ca"
        "galician", "galego" -> "gl"
        "basque", "euskara" -> "eu"
        "malay", "bahasa melayu" -> "ms"
        "amharic", "\u12A0\u121B\u122D\u129B" -> "am"
        else -> "en"
    }
}

/**
 * Accepts the same English and lowercased name keys as isoCodeFor, plus two-letter codes, and
 * returns a display-cased name. Every code that isoCodeFor can return has its own branch here, so
 * displayNameFor(isoCodeFor(x)) always resolves to a listed name. For example, "no" gives "Norsk".
 * Unknown keys give "English".
 */
fun displayNameFor(langKey: String): String {
    return when (langKey.lowercase().trim()) {
        "arabic", "\u0627\u0644\u0639\u0631\u0628\u064A\u0629" -> "\u0627\u0644\u0639\u0631\u0628\u064A\u0629"
        "dutch", "nederlands" -> "Nederlands"
        "english" -> "English"
        "french", "fran\u00E7ais" -> "Fran\u00E7ais"
        "german", "deutsch" -> "Deutsch"
        "indonesian", "bahasa", "bahasa indonesia" -> "Bahasa Indonesia"
        "italian", "italiano" -> "Italiano"
        "japanese", "\u65E5\u672C\u8A9E" -> "\u65E5\u672C\u8A9E"
        "korean", "\uD55C\uAD6D\uC5B4" -> "\uD55C\uAD6D\uC5B4"
        "portuguese", "portugu\u00EAs" -> "Portugu\u00EAs"
        "russian", "\u0440\u0443\u0441\u0441\u043A\u0438\u0439" -> "\u0420\u0443\u0441\u0441\u043A\u0438\u0439"
        "spanish", "espa\u00F1ol" -> "Espa\u00F1ol"
        "turkish", "t\u00FCrk\u00E7e" -> "T\u00FCrk\u00E7e"
        "vietnamese", "ti\u1EBFng vi\u1EC7t" -> "Ti\u1EBFng Vi\u1EC7t"
        "chinese", "\u4E2D\u6587" -> "\u4E2D\u6587"
        "thai", "\u0E44\u0E17\u0E22" -> "\u0E44\u0E17\u0E22"
        "polish", "polski" -> "Polski"
        "swedish", "svenska" -> "Svenska"
        "danish", "dansk" -> "Dansk"
        "finnish", "suomi" -> "Suomi"
        "norwegian", "norsk" -> "Norsk"
        "greek", "\u03B5\u03BB\u03BB\u03B7\u03BD\u03B9\u03BA\u03AC" -> "\u0395\u03BB\u03BB\u03B7\u03BD\u03B9\u03BA\u03AC"
        "hebrew", "\u05E2\u05D1\u05E8\u05D9\u05EA" -> "\u05E2\u05D1\u05E8\u05D9\u05EA"
        "romanian", "rom\u00E2n\u0103" -> "Rom\u00E2n\u0103"
        "hindi", "\u0939\u093F\u0928\u094D\u0926\u0940" -> "\u0939\u093F\u0928\u094D\u0926\u0940"
        "tamil", "\u0BA4\u0BAE\u0BBF\u0BB4\u0BCD" -> "\u0BA4\u0BAE\u0BBF\u0BB4\u0BCD"
        "telugu", "\u0C24\u0C46\u0C32\u0C41\u0C17\u0C41" -> "\u0C24\u0C46\u0C32\u0C41\u0C17\u0C41"
        "urdu", "\u0627\u0631\u062F\u0648" -> "\u0627\u0631\u062F\u0648"
        "persian", "farsi", "\u0641\u0627\u0631\u0633\u06CC" -> "\u0641\u0627\u0631\u0633\u06CC"
        "bengali", "\u09AC\u09BE\u0982\u09B2\u09BE" -> "\u09AC\u09BE\u0982\u09B2\u09BE"
        "filipino", "tagalog" -> "Filipino"
        "czech", "\u010De\u0161tina" -> "\u010Ce\u0161tina"
        "hungarian", "magyar" -> "Magyar"
        "serbian", "\u0441\u0440\u043F\u0441\u043A\u0438" -> "\u0421\u0440\u043F\u0441\u043A\u0438"
        "croatian", "hrvatski" -> "Hrvatski"
        "albanian", "shqip" -> "Shqip"
        "bosnian", "bosanski" -> "Bosanski"
        "bulgarian", "\u0431\u044A\u043B\u0433\u0430\u0440\u0441\u043A\u0438" -> "\u0411\u044A\u043B\u0433\u0430\u0440\u0441\u043A\u0438"
        "slovak", "sloven\u010Dina" -> "Sloven\u010Dina"
        "ukrainian", "\u0443\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430" -> "\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430"
        "kiswahili", "swahili" -> "Kiswahili"
        "estonian", "eesti" -> "Eesti"
        "latvian", "latvie\u0161u" -> "Latvie\u0161u"
        "lithuanian", "lietuvi\u0173" -> "Lietuvi\u0173"
        "catalan", "catal\u00E0" -> "Catal\u00E0"
        "galician", "galego" -> "Galego"
        "basque", "euskara" -> "Euskara"
        "malay", "bahasa melayu" -> "Bahasa Melayu"
        "amharic", "\u12A0\u121B\u122D\u129B" -> "\u12A0\u121B\u122D\u129B"
        "am" -> "\u12A0\u121B\u122D\u129B"
        "ar" -> "\u0627\u0644\u0639\u0631\u0628\u064A\u0629"
        "bg" -> "\u0411\u044A\u043B\u0433\u0430\u0440\u0441\u043A\u0438"
        "bn" -> "\u09AC\u09BE\u0982\u09B2\u09BE"
        "bs" -> "Bosanski"
        "ca" -> "Catal\u00E0"
        "cs" -> "\u010Ce\u0161tina"
        "da" -> "Dansk"
        "de" -> "Deutsch"
        "el" -> "\u0395\u03BB\u03BB\u03B7\u03BD\u03B9\u03BA\u03AC"
        "en" -> "English"
        "es" -> "Espa\u00F1ol"
        "et" -> "Eesti"
        "eu" -> "Euskara"
        "fa" -> "\u0641\u0627\u0631\u0633\u06CC"
        "fi" -> "Suomi"
        "fr" -> "Fran\u00E7ais"
        "gl" -> "Galego"
        "he" -> "\u05E2\u05D1\u05E8\u05D9\u05EA"
        "hi" -> "\u0939\u093F\u0928\u094D\u0926\u0940"
        "hr" -> "Hrvatski"
        "hu" -> "Magyar"
        "id" -> "Bahasa Indonesia"
        "it" -> "Italiano"
        "ja" -> "\u65E5\u672C\u8A9E"
        "ko" -> "\uD55C\uAD6D\uC5B4"
        "lt" -> "Lietuvi\u0173"
        "lv" -> "Latvie\u0161u"
        "ms" -> "Bahasa Melayu"
        "nl" -> "Nederlands"
        "no" -> "Norsk"
        "pl" -> "Polski"
        "pt" -> "Portugu\u00EAs"
        "ro" -> "Rom\u00E2n\u0103"
        "ru" -> "\u0420\u0443\u0441\u0441\u043A\u0438\u0439"
        "sk" -> "Sloven\u010Dina"
        "sq" -> "Shqip"
        "sr" -> "\u0421\u0440\u043F\u0441\u043A\u0438"
        "sv" -> "Svenska"
        "sw" -> "Kiswahili"
        "ta" -> "\u0BA4\u0BAE\u0BBF\u0BB4\u0BCD"
        "te" -> "\u0C24\u0C46\u0C32\u0C41\u0C17\u0C41"
        "th" -> "\u0E44\u0E17\u0E22"
        "tl" -> "Filipino"
        "tr" -> "T\u00FCrk\u00E7e"
        "uk" -> "\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430"
        "ur" -> "\u0627\u0631\u062F\u0648"
        "vi" -> "Ti\u1EBFng Vi\u1EC7t"
        "zh" -> "\u4E2D\u6587"
        else -> "English"
    }
}

/**
 * Resolves the effective default subtitle language name.
 * Null, empty, "default" and "system" preferences fall back to the system language.
 */
fun getDefaultLanguageName(userPref: String?): String {
    // Trimming first means a preference of " de " is treated as "de" and resolves to "Deutsch".
    val pref = userPref?.trim()
    // Any other non-empty preference is resolved directly, without the system fallback. An
    // unrecognised value such as "Klingon" therefore yields "English" rather than the device
    // language.
    if (!pref.isNullOrEmpty() && !pref.equals("Default", ignoreCase = true) && !pref.equals("System", ignoreCase = true)) {
        return displayNameFor(pref)
    }
    // Fall back to the system language; unknown languages resolve to English.
    val systemLang = Locale.getDefault().displayLanguage
    // displayLanguage names the language in the default locale's own language, for example
    // "français" under a French locale. This lowercases to a known key and resolves to "Français";
    // names with no matching key resolve to "English".
    val resolved = displayNameFor(systemLang)
    return if (resolved.isNotBlank()) resolved else "English"
}
