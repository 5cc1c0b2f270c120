/*
 * Forces a chosen subtitle look onto a Media3 SubtitleView, overriding styling carried in the
 * subtitle track.
 */
package com.lanrelin.plus.util

import android.graphics.Color
import android.util.TypedValue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView

object SubtitleViewUtils {
    fun applySubtitleStyle(
        subtitleView: SubtitleView,
        fontSizeSp: Float,
        textColor: Int,
        bgColor: Int
    ) {
        // Ignoring embedded styles and font sizes keeps cues from overriding the fixed size and
        // caption style set below.
        subtitleView.setApplyEmbeddedStyles(false)
        subtitleView.setApplyEmbeddedFontSizes(false)
        // Sp units make the size follow the system font scale.
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp)
        subtitleView.setBottomPaddingFraction(SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION)
        subtitleView.setStyle(
            CaptionStyleCompat(
                textColor, bgColor, Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null
            )
        )
    }
}
