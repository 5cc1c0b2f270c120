/*
 * Immutable value record for a provider, where the fallback icon URL defaults to null.
 */
package com.lanrelin.plus.viewmodel

data class OttProvider(val name: String, val tmdbId: Int, val color: String, val iconUrl: String, val fallbackIconUrl: String? = null)
