package com.lanrelin.plus.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ✨ Euthopiar Glass Design Tokens ✨
 *
 * Cross-component glass modal design system. Defines the visual palette,
 * blur tokens, radii, borders, and typography for modal surfaces.
 */
object EuthopiarGlassTokens {

    // ═══════════════════════════════════════════════════════════════
    // 🎨 Color Palette - Glass Surfaces
    // ═══════════════════════════════════════════════════════════════

    /**
     * Base dark tint for glass surfaces (#0F1219).
     */
    val BaseDark = Color(0xFF0F1219)

    /**
     * Translucent card fill — BaseDark at 54% opacity,
     * or a near-black tint at 60% opacity in AMOLED mode.
     */
    fun cardFill(isAmoled: Boolean = false): Color {
        // AMOLED mode swaps in its own base colour instead of BaseDark, so the two modes differ in
        // both tint and opacity.
        val base = if (isAmoled) Color(0xFF06070A) else BaseDark
        // The alpha is a float fraction; 0.54 corresponds to about 138 of 255 in an 8-bit channel,
        // and 0.6 to about 153.
        val alpha = if (isAmoled) 0.6f else 0.54f
        // copy keeps the base RGB and replaces only the alpha. Both bases are written fully
        // opaque, so the returned alpha is exactly the value chosen above.
        return base.copy(alpha = alpha)
    }

    /**
     * Near-opaque fill (95% opacity) used by the glass card surface.
     */
    fun fallbackFill(isAmoled: Boolean = false): Color {
        // The AMOLED base here is a different constant from the one cardFill uses. Only the base
        // changes with the mode; the alpha stays the same.
        val base = if (isAmoled) Color(0xFF050507) else BaseDark
        // At 0.95 only about 5% of what lies behind shows through. euthopiarGlassCard paints this
        // fill, so cards stay readable whether or not window blur is active.
        return base.copy(alpha = 0.95f)
    }

    /**
     * Global scrim backdrop alpha. Dark overlay that darkens underlying content
     * so the modal card reads clearly.
     */
    const val ScrimAlpha = 0.65f

    // ═══════════════════════════════════════════════════════════════
    // 🔲 Border - Glass highlight edge
    // ═══════════════════════════════════════════════════════════════

    /**
     * Inner hairline border — white at 16% opacity.
     */
    val HairlineBorder = Color.White.copy(alpha = 0.16f)

    /** Divider line between glass rows — white 10% */
    val HairlineDivider = Color.White.copy(alpha = 0.10f)

    /** Hairline border width. */
    val HairlineWidth: Dp = 0.5.dp

    // ═══════════════════════════════════════════════════════════════
    // 📏 Geometry - Radius scale
    // ═══════════════════════════════════════════════════════════════

    /** Modal / dialog root radius */
    val RadiusDialog: Dp = 28.dp

    /** Bottom sheet root radius */
    val RadiusSheet: Dp = 28.dp

    /** Pill button radius */
    val RadiusPill: Dp = 24.dp

    // ═══════════════════════════════════════════════════════════════
    // 🌫️ Blur - Backdrop blur strength
    // ═══════════════════════════════════════════════════════════════

    /**
     * Dialog content blur radius — 24dp.
     */
    val BlurRadius: Dp = 24.dp

    // ═══════════════════════════════════════════════════════════════
    // ✍️ Typography
    // ═══════════════════════════════════════════════════════════════

    /**
     * Header title — bold, large.
     */
    val HeaderTitle = TextStyle(
        color = Color.White.copy(alpha = 0.96f),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        lineHeight = 24.sp
    )

    /**
     * Header subtitle — smaller, lighter.
     */
    val HeaderSubtitle = TextStyle(
        color = Color.White.copy(alpha = 0.54f),
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 17.sp
    )

    /**
     * Section header — bold, mid-size.
     */
    val SectionHeader = TextStyle(
        color = Color.White.copy(alpha = 0.96f),
        fontSize = 16.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        lineHeight = 21.sp
    )

    /**
     * Body text — readable, light.
     */
    val BodyText = TextStyle(
        color = Color.White.copy(alpha = 0.72f),
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 19.sp
    )

    /**
     * Primary button text — semibold, dark.
     */
    val PrimaryButtonText = TextStyle(
        color = Color(0xFF0B0B0F),
        fontSize = 14.5.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Default
    )

    /**
     * Secondary button text — medium.
     */
    val SecondaryButtonText = TextStyle(
        color = Color.White.copy(alpha = 0.72f),
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Default
    )

    // ═══════════════════════════════════════════════════════════════
    // 🎯 Text Colors — muted surface and text tokens
    // ═══════════════════════════════════════════════════════════════

    /** Near-white primary text on glass surfaces */
    val TextWhite96 = Color.White.copy(alpha = 0.96f)

    /** Secondary text — slightly dimmed */
    val TextWhite82 = Color.White.copy(alpha = 0.82f)

    /** Body text on glass */
    val TextWhite72 = Color.White.copy(alpha = 0.72f)

    /** Muted text / labels */
    val TextWhite54 = Color.White.copy(alpha = 0.54f)

    /** Very muted — subtitles, hints */
    val TextWhite42 = Color.White.copy(alpha = 0.42f)

    /** Dark text on bright surfaces (not glass) */
    val TextDark = Color(0xFF0B0B0F)
}
