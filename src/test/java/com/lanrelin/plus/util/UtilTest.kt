/*
 * Tests the countdown and kickoff labels, the re-encoding of a Latin-1 subtitle file, the
 * sanitizing of error messages and the subtitle URL builders.
 */
package com.lanrelin.plus.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @Test
    fun countdownAndKickoffLabels() {
        val now = 1_700_000_000_000L
        // now is in milliseconds but the target is in seconds: 3725 s is 1 h 2 min 5 s, giving
        // 01:02:05.
        assertEquals("Time left: 01:02:05", TimeFormatter.formatCountdown(now / 1000 + 3725, now))
        // Hours are not rolled into days, so 48 hours shows as 48:00:00.
        assertEquals("Time left: 48:00:00", TimeFormatter.formatCountdown(now / 1000 + 48 * 3600, now))
        assertEquals("Starting soon", TimeFormatter.formatCountdown(now / 1000 - 1, now))
        assertEquals("Time left: 00:00:00", TimeFormatter.formatCountdown(null, now))
        assertEquals("TBD", TimeFormatter.formatKickoff(0L))
        // This uses the real clock: a kickoff a minute away is today, or tomorrow when the test
        // runs just before midnight.
        val inAnHour = System.currentTimeMillis() / 1000 + 60
        val label = TimeFormatter.formatKickoff(inAnHour)
        // Kotlin's assert checks only when the JVM runs with assertions enabled, and the lambda
        // supplies the failure message.
        assert(label.startsWith("Today ") || label.startsWith("Tomorrow ")) { label }
    }

    @Test
    fun aLatin1SubtitleFileKeepsItsAccents() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // In ISO-8859-1 the é is a single byte that is not valid UTF-8.
        val file = java.io.File(app.cacheDir, "cafe.srt").apply { writeBytes("1\n00:00:01,000 --> 00:00:02,000\nCafé\n".toByteArray(Charsets.ISO_8859_1)) }
        val copy = com.lanrelin.plus.repository.copyAndNormalizeSubtitleFile(app, android.net.Uri.fromFile(file))!!
        // readLines decodes UTF-8 by default, so reading Café back shows that the copy was
        // re-encoded.
        assertEquals("Café", copy.readLines().last { it.isNotBlank() })
        val local = com.lanrelin.plus.repository.prepareLocalSubtitleUri(app, android.net.Uri.fromFile(file))
        assertEquals("Café", java.io.File(local.path!!).readLines().last { it.isNotBlank() })
    }

    @Test
    fun connectionErrorsAreHiddenOthersKept() {
        val generic = "Connection problem. Please check your internet connection."
        assertEquals(generic, sanitizeErrorMessage(" "))
        assertEquals(generic, sanitizeErrorMessage("HTTP 503 Service Unavailable"))
        assertEquals(generic, sanitizeErrorMessage(java.net.UnknownHostException("Unable to resolve host x")))
        assertEquals("Wrong PIN", sanitizeErrorMessage("Wrong PIN"))
    }

    @Test
    fun subtitleUrls() {
        // The language is trimmed and lowercased, the season defaults to 1 and the negative offset
        // is kept.
        assertEquals(
            "https://www.subs-host.example/sub/api.php?tmdb_id=7&type=tv&season=1&episode=4&lang=french&offset_ms=-500",
            SubtitleUrlBuilder.build(7, isTv = true, episode = 4, language = " French ", offsetMs = -500)
        )
        // For a movie the season is left out, and an empty language becomes english.
        assertEquals(
            "https://www.subs-host.example/sub/api.php?tmdb_id=7&type=movie&lang=english",
            SubtitleUrlBuilder.build(7, isTv = false, season = 2, language = "")
        )
        // The title is trimmed, spaces become +, and the season and episode are padded to two
        // digits.
        assertEquals(
            "https://www.subs-host.example/sub/get.php?search=Foo+Bar+S03+E12",
            SubtitleUrlBuilder.buildSubtitleCatSearchUrl(" Foo Bar ", true, 3, 12)
        )
        assertEquals("fr", isoCodeFor(" Français "))
        assertEquals("en", isoCodeFor("klingon"))
    }
}
