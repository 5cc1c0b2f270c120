package com.lanrelin.plus.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// The app is dark throughout: brand teal on the deep backgrounds of ColorKt.
private val LanreLinColors = darkColorScheme(
    primary = LanreLinPrimary,
    secondary = LanreLinPurple,
    tertiary = LanreLinIndigo,
    background = ScreenBackground,
    surface = SurfaceDark,
    surfaceVariant = CardBackground,
    onPrimary = TextPrimary,
    onBackground = TextPrimary,
    onSurface = TextPrimary,
    onSurfaceVariant = TextSecondary,
    error = AccentRed
)

// The accent colours the settings offer (the ACCENT_COLOR preference), by their stored name.
val accentColors = mapOf(
    "LanreLinColor" to LanreLinPrimary, "Purple" to LanreLinPurple, "Indigo" to LanreLinIndigo,
    "Green" to LanreLinGreen, "Teal" to AccentTeal, "Red" to AccentRed, "Yellow" to AccentYellow
)

// themeMode is the THEME_MODE preference: "Light", "Dark", or "System" (the device's own mode).
@Composable
fun lanrelinTheme(themeMode: String = "Dark", accentColor: String = "LanreLinColor", content: @Composable () -> Unit) {
    val accent = accentColors[accentColor] ?: LanreLinPrimary
    val dark = when (themeMode) {
        "Light" -> false
        "System" -> isSystemInDarkTheme()
        else -> true
    }
    val colors = if (dark) LanreLinColors.copy(primary = accent)
    else lightColorScheme(primary = accent, secondary = LanreLinPurple, tertiary = LanreLinIndigo, error = AccentRed)
    MaterialTheme(colorScheme = colors, content = content)
}
