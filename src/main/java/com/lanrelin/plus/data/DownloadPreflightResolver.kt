package com.lanrelin.plus.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============================================
// PREFLIGHT DOWNLOAD RESOLVER
// Probes stream sizes via HEAD requests.
// Narrows the flow to a single confirmed option or a fallback picker.
// ============================================

object DownloadPreflightResolver {
    /**
     * Format real file byte lengths dynamically into nice GB / MB / KB descriptors.
     */
    fun formatFileSize(bytes: Long): String {
        // The probe returns 0 for an unknown size, so any non-positive value is shown as "Direct
        // Stream" rather than a size.
        if (bytes <= 0L) return "Direct Stream"
        // Binary units: 1_610_612_736 bytes gives "1.5 GB", 524_288_000 gives "500 MB", and 2048
        // gives "2 KB".
        val kb = bytes.toDouble() / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        return when {
            gb >= 1.0 -> String.format(java.util.Locale.US, "%.1f GB", gb)
            mb >= 1.0 -> String.format(java.util.Locale.US, "%.0f MB", mb)
            else -> String.format(java.util.Locale.US, "%.0f KB", kb)
        }
    }

    /**
     * Executes a lightweight HEAD request to read the stream's Content-Length.
     * Uses 4-second timeouts; returns 0 when the size is unknown or the request fails.
     */
    suspend fun probeStreamSize(url: String, headers: Map<String, String> = emptyMap()): Long = withContext(Dispatchers.IO) {
        // A blank URL is never requested; it reports an unknown size.
        if (url.isBlank()) return@withContext 0L
        try {
            val reqBuilder = okhttp3.Request.Builder()
                .url(url)
                .head()
            headers.forEach { (k, v) ->
                reqBuilder.header(k, v)
            }
            // Each probe builds its own client with 4-second connect and read timeouts, so one
            // slow host adds about 8 seconds at most.
            val probeClient = com.lanrelin.plus.core.network.DohDns.createOkHttpClient(
                connectTimeoutSeconds = 4L,
                readTimeoutSeconds = 4L
            )
            probeClient.newCall(reqBuilder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing, non-numeric, zero or negative Content-Length falls through to 0.
                    val contentLen = response.header("Content-Length")?.toLongOrNull()
                    if (contentLen != null && contentLen > 0L) {
                        return@withContext contentLen
                    }
                }
            }
            0L
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Resolves download options off the main thread (Dispatchers.IO).
     */
    suspend fun resolveDownloadOptions(
        context: Context,
        tmdbId: String,
        imdbId: String?,
        title: String,
        season: Int? = null,
        episode: Int? = null,
        isTv: Boolean = false
    ): PreflightDownloadResult = withContext(Dispatchers.IO) {
        // Without an IMDb id the TMDB id is passed on as it is; the resolver picks servers by the id's form.
        val safeImdbId = imdbId?.takeIf { it.isNotBlank() } ?: tmdbId
        // Null season or episode appear literally, e.g. "preflight_tt123_snull_enull" for a movie.
        val sessionKey = "preflight_${safeImdbId}_s${season}_e${episode}"

        // Step 1: Capture the exact playing destination stream
        val capturedStream = CleanStreamResolver.resolveStreamForPlayer(
            context = context,
            tmdbId = safeImdbId,
            season = season,
            episode = episode,
            isTv = isTv,
            sessionKey = sessionKey
        )

        val candidateSources = mutableListOf<com.lanrelin.plus.core.model.StreamSource>()

        if (capturedStream != null && capturedStream.url.isNotBlank()) {
            candidateSources.add(
                com.lanrelin.plus.core.model.StreamSource(
                    url = capturedStream.url,
                    serverName = "Clean Stream",
                    quality = "HD",
                    resolutionLabel = "Auto HD",
                    headers = capturedStream.requestHeaders ?: emptyMap()
                )
            )
        }

        // Add direct fallback HD destinations if no stream was captured
        if (candidateSources.isEmpty()) {
            // Fallback sources are used only when nothing was captured, and at most three are
            // tried.
            getMovieTvPlayerSources().take(3).forEach { source ->
                val sUrl = if (isTv && season != null && episode != null) {
                    // The TV URL needs season and episode both set; otherwise the movie URL is
                    // used even when isTv is true.
                    source.tvUrl(safeImdbId, season, episode)
                } else {
                    source.movieUrl(safeImdbId)
                }
                if (sUrl.isNotBlank() && sUrl.startsWith("http")) {
                    candidateSources.add(
                        com.lanrelin.plus.core.model.StreamSource(
                            url = sUrl,
                            serverName = source.label,
                            quality = "HD",
                            resolutionLabel = source.label
                        )
                    )
                }
            }
        }

        if (candidateSources.isEmpty()) {
            return@withContext PreflightDownloadResult(
                isResolving = false,
                options = emptyList(),
                hasSources = false,
                errorMessage = "No downloadable video source detected for this title."
            )
        }

        // Step 2: Sequential HEAD requests to determine stream sizes
        val options = mutableListOf<ResolvedDownloadOption>()
        // Probes run one after another, so total time grows with the number of candidates.
        candidateSources.forEach { source ->
            val actualSizeBytes = probeStreamSize(source.url, source.headers)
            val compiledSizeString = formatFileSize(actualSizeBytes)

            options.add(
                ResolvedDownloadOption(
                    qualityLabel = source.resolutionLabel,
                    title = title,
                    streamUrl = source.url,
                    sizeBytes = actualSizeBytes,
                    sizeLabel = compiledSizeString,
                    headers = source.headers
                )
            )
        }

        // Step 3: HD selection resolving criteria
        val distinctSizes = options.map { it.sizeBytes }.filter { it > 0L }.distinct()
        // A captured stream gives exactly one candidate, so that path always auto-resolves.
        val distinctUrls = options.map { it.streamUrl }.distinct()

        // The picker appears only with several URLs and more than one distinct known size. When
        // sizes match or are unknown there is nothing to choose, so the first option is locked.
        val activePreferred = if (distinctUrls.size == 1) {
            // Silent resolve - only 1 distinct URL exists, lock it in
            options.first().copy(qualityLabel = "Full HD", isSingleSource = true)
        } else if (distinctSizes.size > 1 && distinctUrls.size != 1) {
            // Multiple URLs with distinct known sizes: let the user pick
            null
        } else {
            // Default lock
            options.first().copy(qualityLabel = "Full HD", isSingleSource = true)
        }

        // If an option was locked in, return only that one for a single-click confirmation dialog
        if (activePreferred != null) {
            return@withContext PreflightDownloadResult(
                isResolving = false,
                options = listOf(activePreferred),
                isSingleSource = true,
                hasSources = true
            )
        }

        // Otherwise, fallback to a multi-option picker selection
        return@withContext PreflightDownloadResult(
            isResolving = false,
            options = options,
            isSingleSource = false,
            hasSources = true
        )
    }
}
