@file:JvmName("ColorKt")

package com.lanrelin.plus.ui.theme

import androidx.compose.ui.graphics.Color

// LanreLin brand colors
val LanreLinPrimary = Color(0xFF098999)    // Teal
/**
 * Values are ARGB, and the leading FF makes each color fully opaque.
 */
val LanreLinPurple = Color(0xFFA855F7)     // Purple
val LanreLinIndigo = Color(0xFF6366F1)     // Indigo
val LanreLinGreen = Color(0xFF22C55E)      // Green

// UI color palette
val ScreenBackground = Color(0xFF050508)   // Deepest dark background
val CardBackground = Color(0xFF12121A)     // Slightly lighter card surface
/**
 * SurfaceDark sits between ScreenBackground and CardBackground in lightness, giving three distinct
 * dark layers.
 */
val SurfaceDark = Color(0xFF0C0C14)        // Dark surface
val TextPrimary = Color(0xFFFFFFFF)        // White headings
val TextSecondary = Color(0xFFD9D9D9)      // Light grey body text
val TextTertiary = Color(0xFF5A5A6E)       // Subtle labels / hints
val AccentRed = Color(0xFFEF4444)
val AccentYellow = Color(0xFFFBBF24)
val AccentTeal = Color(0xFF14B8A6)

// Template defaults
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)
/**
 * The 40 tones are darker versions of the three 80 hues above.
 */
val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
