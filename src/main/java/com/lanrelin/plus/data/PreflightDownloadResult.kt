/*
 * Holds download-option resolution state, defaulting to not resolving, no options and sources
 * present.
 */
package com.lanrelin.plus.data

data class PreflightDownloadResult(
    val isResolving: Boolean = false,
    val options: List<ResolvedDownloadOption> = emptyList(),
    val isSingleSource: Boolean = false,
    val hasSources: Boolean = true,
    val errorMessage: String? = null
)
