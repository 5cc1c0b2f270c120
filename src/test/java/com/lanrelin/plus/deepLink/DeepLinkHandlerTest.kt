/*
 * Checks how DeepLinkHandler.parse turns livetv URIs into targets, and which inputs give null.
 */
package com.lanrelin.plus.deepLink

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkHandlerTest {

    @Test
    fun parsesSportsLinks() {
        // The id parameter wins over match_id, so 12345 is kept and 9 is dropped.
        assertEquals(
            DeepLinkTarget("sports", "football", "english-premier-league", "12345"),
            DeepLinkHandler.parse(Uri.parse("livetv://sports/football/english-premier-league?id=12345&match_id=9"))
        )
        // With three slashes the host is empty and sports comes from the path; with no id,
        // match_id 9 is used.
        assertEquals(
            DeepLinkTarget("sports", "basketball", "nba", "9"),
            DeepLinkHandler.parse(Uri.parse("livetv:///sports/basketball/nba?match_id=9"))
        )
        // A bare scheme gives a plain sports target, while any other scheme gives null.
        assertEquals(DeepLinkTarget("sports"), DeepLinkHandler.parse(Uri.parse("livetv://")))
        assertNull(DeepLinkHandler.parse(Uri.parse("https://sports/football")))
        assertNull(DeepLinkHandler.parse(null))
    }
}
