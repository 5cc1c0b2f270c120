package com.lanrelin.plus.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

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

// The screens paint white text on the theme's background, so the light choice is a lighter dark:
// grey layers on which that text still reads.
private val LanreLinLighterColors = LanreLinColors.copy(
    background = Color(0xFF24242E),
    surface = Color(0xFF2C2C38),
    surfaceVariant = Color(0xFF363644)
)

// The accent colours the settings offer (the ACCENT_COLOR preference), by their stored name.
val accentColors = mapOf(
    "LanreLinColor" to LanreLinPrimary, "Purple" to LanreLinPurple, "Indigo" to LanreLinIndigo,
    "Green" to LanreLinGreen, "Teal" to AccentTeal, "Red" to AccentRed, "Yellow" to AccentYellow
)

// themeMode is the THEME_MODE preference: "Light", "Dark", or "System" (the device's own mode).
// The first commit called this with no arguments: the app is dark unless a preference says otherwise.
@Composable
fun lanrelinTheme(themeMode: String = "Dark", accentColor: String = "LanreLinColor", content: @Composable () -> Unit) {
    val accent = accentColors[accentColor] ?: LanreLinPrimary
    val dark = when (themeMode) {
        "Light" -> false
        "System" -> isSystemInDarkTheme()
        else -> true
    }
    val colors = (if (dark) LanreLinColors else LanreLinLighterColors).copy(primary = accent)
    MaterialTheme(colorScheme = colors, content = content)
}
