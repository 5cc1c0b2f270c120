/*
 * Turns epoch-second timestamps into US English display strings for kickoffs, countdowns and news
 * dates, using the device time zone. Each function returns a fixed fallback for null or
 * non-positive input, and the two date formatters also return it on any exception. formatCountdown
 * takes the current time as a parameter, which defaults to the system clock.
 */
package com.lanrelin.plus.util

import android.os.Build
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

object TimeFormatter {

    fun formatKickoff(kickoffEpochSeconds: Long?): String {
        if (kickoffEpochSeconds == null || kickoffEpochSeconds <= 0L) return "TBD"
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val kickoff = Instant.ofEpochSecond(kickoffEpochSeconds).atZone(ZoneId.systemDefault())
                val now = ZonedDateTime.now(ZoneId.systemDefault())
                val today = now.truncatedTo(ChronoUnit.DAYS)
                val matchDay = kickoff.truncatedTo(ChronoUnit.DAYS)
                // Both times are cut to midnight first. A kickoff at 00:10 seen at 23:50 the day
                // before therefore counts as one day away and reads Tomorrow 12:10 AM.
                val diffDays = ChronoUnit.DAYS.between(today, matchDay)
                val clock = kickoff.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
                // Relative labels only within the coming week; past or distant kickoffs get a full date
                when {
                    diffDays == 0L -> "Today $clock"
                    diffDays == 1L -> "Tomorrow $clock"
                    diffDays in 2..6L -> kickoff.format(DateTimeFormatter.ofPattern("EEEE", Locale.US)) + " " + clock
                    else -> kickoff.format(DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US))
                }
            } else {
                // Below API 26 there are no relative labels. Seconds are scaled to milliseconds
                // for Date.
                val date = Date(kickoffEpochSeconds * 1000)
                val formatter = SimpleDateFormat("MMM d, h:mm a", Locale.US)
                formatter.format(date)
            }
        } catch (_: Exception) {
            "TBD"
        }
    }

    fun formatCountdown(kickoffEpochSeconds: Long?, nowMs: Long = System.currentTimeMillis()): String {
        if (kickoffEpochSeconds == null || kickoffEpochSeconds <= 0L) return "Time left: 00:00:00"
        val diff = kickoffEpochSeconds * 1000L - nowMs
        // Any kickoff at or before nowMs reads Starting soon rather than a negative countdown.
        if (diff <= 0L) return "Starting soon"

        // The count uses whole seconds, rounded down. Hours are not capped, so 3725 s gives
        // 01:02:05 and 30 hours prints 30.
        val totalSeconds = diff / 1000L
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return String.format(Locale.US, "Time left: %02d:%02d:%02d", hours, minutes, seconds)
    }

    fun formatNewsDate(epochSeconds: Long?): String {
        if (epochSeconds == null || epochSeconds <= 0L) return ""
        return try {
            val date = Date(epochSeconds * 1000)
            val formatter = SimpleDateFormat("MMM d, yyyy • h:mm a", Locale.US)
            formatter.format(date)
        } catch (_: Exception) {
            ""
        }
    }
}
