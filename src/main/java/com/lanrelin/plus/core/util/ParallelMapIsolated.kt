package com.lanrelin.plus.core.util

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [transform] on every element at once. Each runs isolated: one that fails or takes longer
 * than [timeoutMs] is left out of the result and does not cancel the others. Order is kept.
 */
suspend fun <T, R> List<T>.parallelMapIsolated(timeoutMs: Long, transform: suspend (T) -> R): List<R> = supervisorScope {
    map { element ->
        async { runCatching { withTimeoutOrNull(timeoutMs) { transform(element) } }.getOrNull() }
    }.awaitAll().filterNotNull()
}
