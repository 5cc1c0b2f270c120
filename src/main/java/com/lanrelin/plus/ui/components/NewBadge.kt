/*
 * Draws three small labels in the theme's primary color with white text and decides from a date
 * string whether content counts as recent. The two "new" labels pass their words through
 * LanguageManager.tr, while the top 10 label uses fixed text. isNewSeasonContent reuses the date
 * check with a six-day window instead of three.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrelin.plus.data.LanguageManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun NewBadge(modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    // The brush fades from solid primary to transparent, left to right. remember keeps it until
    // the primary color changes.
    val gradient = remember(primary) {
        Brush.horizontalGradient(
            listOf(
                primary,
                primary.copy(alpha = 0.85f),
                primary.copy(alpha = 0.45f),
                Color.Transparent
            )
        )
    }

    // Only the top-start and bottom-end corners are rounded. The wide end padding leaves room for
    // the transparent tail so the text sits on the solid part.
    Box(
        modifier = modifier
            .background(
                brush = gradient,
                shape = RoundedCornerShape(topStart = 2.dp, topEnd = 0.dp, bottomStart = 0.dp, bottomEnd = 4.dp)
            )
            .padding(start = 5.dp, top = 2.dp, end = 12.dp, bottom = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text       = LanguageManager.tr("NEW"),
            color      = Color.White,
            fontSize   = 9.5.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.5.sp
        )
    }
}

@Composable
fun NewSeasonBadge(modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .background(primary, RoundedCornerShape(0.dp))
            .padding(horizontal = 4.dp, vertical = 1.5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text       = LanguageManager.tr("New Season"),
            color      = Color.White,
            fontSize   = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * TOP 10 badge — white text on the theme's primary color.
 */
@Composable
fun Top10Badge(modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .background(primary)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A line height equal to the font size stacks the two lines tightly inside the small
            // box.
            Text(
                text       = "TOP",
                color      = Color.White,
                fontSize   = 7.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 7.sp
            )
            Text(
                text       = "10",
                color      = Color.White,
                fontSize   = 11.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 11.sp
            )
        }
    }
}

/**
 * Returns true only when dateStr parses as yyyy-MM-dd and falls between now and days times 24
 * hours ago. Future dates give a negative difference and false.
 */
fun isNewContent(dateStr: String?, days: Int = 3): Boolean {
    // The literal text "null" is treated the same as a missing date.
    if (dateStr.isNullOrBlank() || dateStr == "null") return false
    return try {
        // The date parses as midnight in the device time zone. So a date three days back, checked
        // at 10:00, is 82 hours old, past the 72-hour limit, and returns false.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdf.parse(dateStr) ?: return false
        val calendar = Calendar.getInstance()
        val diff = calendar.timeInMillis - date.time
        // Converting to Long first keeps the product from overflowing Int, which would happen
        // above 24 days.
        val limit = days.toLong() * 24 * 60 * 60 * 1000
        diff in 0..limit
    } catch (e: Exception) {
        // Text that cannot be parsed throws here and counts as not new.
        false
    }
}

fun isNewSeasonContent(dateStr: String?, days: Int = 6) = isNewContent(dateStr, days)
