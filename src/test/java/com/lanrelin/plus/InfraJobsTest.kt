/*
 * Runs the debrid manager, the extractor registry and the stream manager's preview cache directly
 * against the servers StubServers starts, with no UI. Debrid calls return Result values and
 * extractor lookups return lists, so failures are asserted with isFailure or isEmpty rather than
 * caught. The debrid manager comes from DebridManager.getInstance and the stream manager from
 * LanreLinStreamManager.get.
 */
package com.lanrelin.plus

import com.lanrelin.plus.core.debrid.DebridManager
import com.lanrelin.plus.core.debrid.DebridProviderType
import com.lanrelin.plus.core.extractor.ExtractorRegistry
import com.lanrelin.plus.core.network.DohDns
import com.lanrelin.plus.data.LanreLinStreamManager
import com.lanrelin.plus.stubs.StubServers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The parts nothing in the app calls yet (debrid, the extractor registry, the preview stream
 * cache), each run through its own code against the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class InfraJobsTest {

    /**
     * Runs for each test instance, so the servers are started before any call below reaches them.
     */
    init {
        StubServers.start()
    }

    private val debrid = DebridManager.getInstance()

    @Test
    fun debridAccountsAreVerifiedWithEachProvider() = runBlocking {
        // verifyAccount returns a Result, and getOrThrow fails the test on an unverified key.
        val rd = debrid.verifyAccount(DebridProviderType.REAL_DEBRID, "rd-key-premium").getOrThrow()
        assertEquals("rdviewer" to true, rd.username to rd.isPremium)
        assertTrue(debrid.verifyAccount(DebridProviderType.ALL_DEBRID, "ad-key-premium").getOrThrow().isPremium)
        assertEquals("tbviewer@mail.example", debrid.verifyAccount(DebridProviderType.TORBOX, "tb-key-premium").getOrThrow().username)
        // A key accepted by one provider is refused by another.
        assertTrue(debrid.verifyAccount(DebridProviderType.TORBOX, "rd-key-premium").isFailure)
        assertTrue(debrid.verifyAccount(DebridProviderType.ALL_DEBRID, "wrong").isFailure)
    }

    @Test
    fun aRawInfoHashResolvesToARealDebridStream() = runBlocking {
        val hash = "0123456789abcdef0123456789abcdef01234567"
        // The call passes a resolution label of 720p with quality Auto. The stream reports 720p
        // for both label and quality, so the label takes the place of the unknown quality.
        val stream = debrid.resolveStream(DebridProviderType.REAL_DEBRID, "rd-key-premium", hash, originalResolutionLabel = "720p", originalQuality = "Auto").getOrThrow()
        assertTrue(stream.url, stream.url.startsWith("https://download.real-debrid.com/d/") && stream.url.endsWith("/Torrent.01234567.mkv"))
        assertEquals(listOf("Real-Debrid (real-debrid.com)", "720p", "720p"), listOf(stream.serverName, stream.resolutionLabel, stream.quality))
        // A free account cannot unrestrict, and only Real-Debrid resolves streams.
        assertTrue(debrid.resolveStream(DebridProviderType.REAL_DEBRID, "rd-key-free", "https://www.files.example/get/a.mkv").isFailure)
        assertTrue(debrid.resolveStream(DebridProviderType.TORBOX, "tb-key-premium", hash).isFailure)
    }

    @Test
    fun embedUrlsResolveThroughTheirExtractors() = runBlocking {
        val tape = ExtractorRegistry.resolveUrl("https://streamtape.com/e/Tape42").single()
        assertTrue(tape.url, tape.url.startsWith("https://streamtape.com/get_video?id=Tape42&"))
        // Fetches the resolved URL through the DoH client and expects HTTP 200, so the extracted
        // link must be reachable and not just well formed.
        assertEquals(200, DohDns.createOkHttpClient().newCall(Request.Builder().url(tape.url).build()).execute().use { it.code })
        val moon = ExtractorRegistry.resolveUrl("https://filemoon.sx/e/moon7").single()
        assertTrue(moon.url, moon.isM3u8 && moon.url.startsWith("https://be2.filemoon-cdn.example/hls2/moon7/master.m3u8?t="))
        // A host with no matching extractor gives an empty list.
        assertTrue(ExtractorRegistry.resolveUrl("https://www.files.example/e/x").isEmpty())
    }

    @Test
    fun thePreviewCacheKeepsTheLowestRendition() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val master = ExtractorRegistry.resolveUrl("https://filemoon.sx/e/preview1").single().url
        val manager = LanreLinStreamManager.get(context)
        // The id is passed with surrounding spaces and returned trimmed; the trimmed id is the key
        // used below.
        assertEquals("secret_preview_movie_1", manager.startSecretPreviewCache(" secret_preview_movie_1 ", "Preview", master, null, emptyMap()))
        // Checked as soon as the call returns, so the buffer threshold must be reached by then.
        assertTrue(manager.isBufferThresholdReached("secret_preview_movie_1"))
        val player = manager.createStreamPlayer(context, "secret_preview_movie_1")!!
        // The player must be built on the 360 rendition's playlist rather than the master
        // playlist.
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/hls2/preview1/index_360.m3u8"))
        player.release()
    }
}
