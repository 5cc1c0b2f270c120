package com.lanrelin.plus.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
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

@Composable
fun lanrelinTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LanreLinColors, content = content)
}
