package com.lanrelin.plus.notifications

import android.content.Context
import android.graphics.Color

/**
 * Dynamically get the notification accent color based on user's settings.
 * Priority:
 * 1. User's custom accent color (if set)
 * 2. User's verification/auth badge color (if set)
 * 3. LanreLin teal (default)
 */
fun getNotificationColor(context: Context): Int {
    // Any failure below, including a stored string that is not a valid color, falls through to the
    // teal fallback, so a notification always gets some accent color.
    try {
        val sharedPref = context.getSharedPreferences("UserDataStore", Context.MODE_PRIVATE)
        
        // Try to get custom accent color first
        val customAccentColor = sharedPref.getString("custom_accent_color", null)
            ?.takeIf { it.isNotBlank() }
        
        // Try to get verification/auth badge color
        val verificationColor = sharedPref.getString("verification_color", null)
            ?.takeIf { it.isNotBlank() }
        
        // Use priority: custom > verification > LanreLin teal
        val colorHex = customAccentColor ?: verificationColor ?: "#098999"
        
        // parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
        // otherwise, which the catch turns into the default.
        return Color.parseColor(colorHex)
    } catch (e: Exception) {
        // Fallback to LanreLin teal if anything fails
        return Color.parseColor("#098999")
    }
}
