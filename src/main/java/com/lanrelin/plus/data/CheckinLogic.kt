/*
 * Derives check-in screen state from a streak day and the last check-in date, compared as
 * yyyy-MM-dd strings.
 */
package com.lanrelin.plus.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun getCurrentCheckinState(
    streakDay: Int,
    lastCheckinDate: String?,
    todayOverride: String? = null 
): CheckinUIState {
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    
    val today = todayOverride ?: sdf.format(Date())
    
    // Keeps ten characters so a time suffix doesn't break the date match.
    val cleanLastDate = lastCheckinDate?.trim()?.take(10)
    
    if (cleanLastDate == today) {
        // Already claimed today: streak clamps to 1..7, e.g. 0 gives 1, 9 gives 7.
        var safeActiveDay = 7
        if (streakDay in 1..7) {
            safeActiveDay = streakDay
        } else if (streakDay <= 7) {
            safeActiveDay = 1
        }
        
        return CheckinUIState(safeActiveDay, false, "Come back tomorrow!")
    }
    
    val cal = Calendar.getInstance()
    if (todayOverride != null) {
        try {
            val parsedToday = sdf.parse(todayOverride)
            if (parsedToday != null) {
                cal.time = parsedToday
            }
        } catch (e: Exception) {}
    }
    // Yesterday counts back from a parseable override, otherwise from now.
    cal.add(Calendar.DAY_OF_YEAR, -1)
    val yesterday = sdf.format(cal.time)
    
    val nextDayToClaim = if (cleanLastDate == yesterday) {
        // Continuing streak: 3 gives day 4, 7 wraps to 1; any gap restarts at 1.
        if (streakDay >= 7) 1 else streakDay + 1
    } else {
        1
    }
    
    return CheckinUIState(nextDayToClaim, true, "Claim Day $nextDayToClaim")
}
