/*
 * Three download quality tiers, each carrying a user-facing label string.
 */
package com.lanrelin.plus.data

enum class DownloadQuality(val label: String) { DATA_SAVER("Data saver"), STANDARD("Standard"), BEST("Best") }
