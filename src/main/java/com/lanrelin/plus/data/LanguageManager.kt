/*
 * Keeps the app's selected language in memory, persists it in shared preferences, and applies it
 * to Android resources and the default Locale. init loads the stored code, and setLanguage changes
 * and saves it. Both call applyLocale. The getters and tr read the same in-memory code, so init
 * should run before they are used.
 */
package com.lanrelin.plus.data

import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.unit.LayoutDirection
import java.util.Locale

object LanguageManager {
    private const val PREFS_NAME = "lanrelin_language_prefs"
    private const val KEY_LANGUAGE_CODE = "selected_language_code"

    /**
     * Only Arabic is flagged right-to-left. The first entry, English, is the fallback for unknown
     * codes.
     */
    val SUPPORTED_LANGUAGES = listOf(
        AppLanguage("en", "en-US", "English"),
        AppLanguage("fr", "fr-FR", "Français"),
        AppLanguage("ar", "ar-SA", "العربية", true),
        AppLanguage("es", "es-ES", "Español"),
        AppLanguage("pt", "pt-BR", "Português"),
        AppLanguage("de", "de-DE", "Deutsch"),
        AppLanguage("it", "it-IT", "Italiano"),
        AppLanguage("tr", "tr-TR", "Türkçe"),
        AppLanguage("hi", "hi-IN", "हिन्दी"),
        AppLanguage("id", "id-ID", "Bahasa Indonesia"),
        AppLanguage("ko", "ko-KR", "한국어"),
        AppLanguage("ja", "ja-JP", "日本語"),
        AppLanguage("zh", "zh-CN", "中文"),
        AppLanguage("ru", "ru-RU", "Русский")
    )

    /**
     * Stays "en" until init or setLanguage runs.
     */
    private var currentLanguageCode = "en"

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Any stored string is taken as is. An unknown code such as "xx" makes the getters fall
        // back to English, but tr still passes "xx" on.
        currentLanguageCode = prefs.getString(KEY_LANGUAGE_CODE, "en") ?: "en"
        applyLocale(context, currentLanguageCode)
    }

    fun getCurrentLanguage(): AppLanguage {
        return SUPPORTED_LANGUAGES.firstOrNull { it.code == currentLanguageCode } ?: SUPPORTED_LANGUAGES.first()
    }

    fun getAppLanguageCode(): String {
        return getCurrentLanguage().code
    }

    fun getTMDBLanguageCode(): String {
        return getCurrentLanguage().tmdbCode
    }

    fun isRtl(): Boolean {
        return getCurrentLanguage().isRtl
    }

    fun getLayoutDirection(): LayoutDirection {
        return if (isRtl()) LayoutDirection.Rtl else LayoutDirection.Ltr
    }

    /**
     * An unsupported code is replaced by English before saving, so only listed codes are stored
     * this way.
     */
    fun setLanguage(context: Context, code: String): AppLanguage {
        val language = SUPPORTED_LANGUAGES.firstOrNull { it.code == code } ?: SUPPORTED_LANGUAGES.first()
        currentLanguageCode = language.code

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LANGUAGE_CODE, language.code).apply()

        applyLocale(context, language.code)
        return language
    }

    fun applyLocale(context: Context, code: String) {
        // "en" and any unmatched code map to Locale.US, and "zh" maps to simplified Chinese.
        val locale = when (code) {
            "zh" -> Locale.SIMPLIFIED_CHINESE
            "ar" -> Locale.forLanguageTag("ar-SA")
            "ru" -> Locale.forLanguageTag("ru-RU")
            "de" -> Locale.forLanguageTag("de-DE")
            "it" -> Locale.forLanguageTag("it-IT")
            "tr" -> Locale.forLanguageTag("tr-TR")
            "hi" -> Locale.forLanguageTag("hi-IN")
            "id" -> Locale.forLanguageTag("id-ID")
            "pt" -> Locale.forLanguageTag("pt-BR")
            "fr" -> Locale.forLanguageTag("fr-FR")
            "es" -> Locale.forLanguageTag("es-ES")
            "ja" -> Locale.forLanguageTag("ja-JP")
            "ko" -> Locale.forLanguageTag("ko-KR")
            else -> Locale.US
        }
        // This changes the JVM-wide default locale, not only this context.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // The layout direction follows the locale, so "ar" produces a right-to-left layout.
        config.setLayoutDirection(locale)
        // Updates the given context's resources in place. Views that are already inflated keep
        // their old strings until they are recreated.
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    /**
     * The lookup is keyed by the raw in-memory code rather than by getCurrentLanguage().
     */
    fun tr(key: String): String {
        return AppStrings.get(key, currentLanguageCode)
    }
}
