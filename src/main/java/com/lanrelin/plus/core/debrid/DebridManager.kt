package com.lanrelin.plus.core.debrid

import com.lanrelin.plus.core.model.StreamSource

/**
 * Core Debrid Manager handling provider account verification and stream resolving.
 */
class DebridManager(
    private val realDebridClient: RealDebridClient = RealDebridClient(),
    private val allDebridClient: AllDebridClient = AllDebridClient(),
    private val torBoxClient: TorBoxClient = TorBoxClient()
) {
    /**
     * Verifies a user's Debrid API key and retrieves plan details.
     */
    suspend fun verifyAccount(providerType: DebridProviderType, apiKey: String): Result<DebridAccountInfo> {
        if (apiKey.isBlank()) {
            return Result.failure(IllegalArgumentException("API key cannot be empty"))
        }

        return when (providerType) {
            DebridProviderType.REAL_DEBRID -> {
                realDebridClient.getUserInfo(apiKey).map { user ->
                    DebridAccountInfo(
                        provider = "Real-Debrid",
                        username = user.username,
                        isPremium = user.isPremium,
                        expirationDate = user.expiration,
                        points = user.points
                    )
                }
            }
            DebridProviderType.ALL_DEBRID -> {
                allDebridClient.getUserInfo(apiKey).map { userInfo ->
                    DebridAccountInfo(
                        provider = "AllDebrid",
                        username = userInfo.username,
                        isPremium = userInfo.isPremium,
                        expirationDate = null
                    )
                }
            }
            // A plan above zero counts as valid, and the email stands in for the username.
            DebridProviderType.TORBOX -> {
                torBoxClient.getUserInfo(apiKey).map { userData ->
                    DebridAccountInfo(
                        provider = "TorBox",
                        username = userData.email,
                        isPremium = userData.plan > 0,
                        expirationDate = null
                    )
                }
            }
            DebridProviderType.NONE -> {
                Result.failure(IllegalArgumentException("Debrid is disabled"))
            }
        }
    }

    /**
     * Resolves a magnet URI or file link into a direct stream source.
     * If the linkOrMagnet is a magnet link or a raw info hash, fileIdx, season and episode are passed
     * to RealDebridClient for file and episode selection.
     * The source stream's resolution/quality metadata is carried over to the resolved stream.
     */
    suspend fun resolveStream(
        providerType: DebridProviderType,
        apiKey: String,
        linkOrMagnet: String,
        fileIdx: Int? = null,
        season: Int? = null,
        episode: Int? = null,
        originalResolutionLabel: String? = null,
        originalQuality: String? = null
    ): Result<StreamSource> {
        if (apiKey.isBlank()) return Result.failure(IllegalArgumentException("API key is blank"))

        return when (providerType) {
            DebridProviderType.REAL_DEBRID -> {
                // Magnet/torrent URI, or a 32/40 character hex info hash
                val isMagnet = linkOrMagnet.startsWith("magnet:", true) || 
                               linkOrMagnet.startsWith("torrent://", true) ||
                               (linkOrMagnet.length == 32 || linkOrMagnet.length == 40) && linkOrMagnet.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }

                // Links already starting with "magnet:" or "torrent://", or containing "http", pass through
                // unchanged; anything else gets the btih prefix, so a 40-char hash becomes
                // "magnet:?xt=urn:btih:" followed by that hash.
                val updatedMagnet = if (linkOrMagnet.startsWith("magnet:", true) || linkOrMagnet.startsWith("torrent://", true) || linkOrMagnet.contains("http")) {
                    linkOrMagnet
                } else {
                    "magnet:?xt=urn:btih:$linkOrMagnet" // Add prefix if it's a raw hash
                }

                // Non-magnet links go to unrestrictLink in their original form, not as
                // updatedMagnet.
                val resultResponse = if (isMagnet) {
                    realDebridClient.unrestrictMagnet(apiKey, updatedMagnet, fileIdx, season, episode)
                } else {
                    realDebridClient.unrestrictLink(apiKey, linkOrMagnet)
                }

                // Failures from the client pass through unchanged; only a success is turned into a
                // StreamSource.
                resultResponse.map { response ->
                    // Resolve resolution and quality labels, filtering out any "Auto" strings
                    val resolutionVal = originalResolutionLabel?.takeIf { it.isNotBlank() && !it.equals("Auto", ignoreCase = true) }
                        ?: "1080p FHD"
                    
                    // Quality falls back to the resolution label before the default. With
                    // originalQuality "Auto" and label "720p", both fields become "720p"; with
                    // both null, they become "1080p FHD" and "1080p".
                    val qualVal = originalQuality?.takeIf { it.isNotBlank() && !it.equals("Auto", ignoreCase = true) }
                        ?: originalResolutionLabel?.takeIf { it.isNotBlank() && !it.equals("Auto", ignoreCase = true) }
                        ?: "1080p"

                    // The url prefers download and falls back to link when download is blank, but
                    // isHls looks only at download.
                    StreamSource(
                        url = if (response.download.isNotBlank()) response.download else response.link,
                        serverName = "Real-Debrid (${if (response.host.isNotBlank()) response.host else "High-Speed CDN"})",
                        resolutionLabel = resolutionVal,
                        quality = qualVal,
                        isM3u8 = response.download.contains(".m3u8"),
                        headers = mapOf("User-Agent" to "LanreLin/1.0")
                    )
                }
            }
            else -> {
                // Only REAL_DEBRID resolves; NONE and every other provider fail here.
                Result.failure(UnsupportedOperationException("Stream resolving for $providerType not yet available"))
            }
        }
    }

    private val activeProviders = mutableListOf<ActiveDebridProvider>()

    data class ActiveDebridProvider(
        val type: DebridProviderType,
        val enabled: Boolean = true
    )

    /**
     * This returns a snapshot copy, so later replacements do not change a list the caller already
     * holds.
     */
    fun getActiveProviders(): List<ActiveDebridProvider> = synchronized(this) { activeProviders.toList() }

    /**
     * Clear and addAll run under one lock, so readers never see the list emptied halfway through a
     * replace.
     */
    fun setActiveProviders(providers: List<ActiveDebridProvider>) = synchronized(this) {
        activeProviders.clear()
        activeProviders.addAll(providers)
    }

    /**
     * An empty list, or one with every provider disabled, gives false.
     */
    fun hasActiveDebrid(): Boolean = synchronized(this) { activeProviders.any { it.enabled } }

    companion object {
        @Volatile
        private var INSTANCE: DebridManager? = null

        fun getInstance(): DebridManager {
            // Double-checked locking: @Volatile lets the unlocked read see a fully built instance.
            // The instance uses the default clients.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DebridManager().also { INSTANCE = it }
            }
        }
    }
}
