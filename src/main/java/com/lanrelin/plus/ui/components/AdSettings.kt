/*
 * Holds an optional cooldown in milliseconds, which may be null.
 */
package com.lanrelin.plus.ui.components

data class AdSettings(val cooldown_ms: Long?)
