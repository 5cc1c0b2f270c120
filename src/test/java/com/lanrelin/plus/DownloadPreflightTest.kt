/*
 * Checks the file-size labels of the download modal against exact binary-unit byte counts.
 */
package com.lanrelin.plus

import com.lanrelin.plus.data.DownloadPreflightResolver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The poster download modal's size labels. */
@RunWith(RobolectricTestRunner::class)
class DownloadPreflightTest {

    @Test
    fun sizesShowInBinaryUnitsAndAnUnknownSizeAsADirectStream() {
        // 1,610,612,736 bytes is 1.5 × 1024³, so the label reads 1.5 GB. 524,288,000 is 500 ×
        // 1024², so it reads 500 MB with no decimals.
        assertEquals("1.5 GB", DownloadPreflightResolver.formatFileSize(1_610_612_736))
        assertEquals("500 MB", DownloadPreflightResolver.formatFileSize(524_288_000))
        assertEquals("2 KB", DownloadPreflightResolver.formatFileSize(2048))
        // Zero bytes means the size is unknown, and it is labelled as a direct stream.
        assertEquals("Direct Stream", DownloadPreflightResolver.formatFileSize(0))
    }
}
