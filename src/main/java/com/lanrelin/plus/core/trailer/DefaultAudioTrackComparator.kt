/*
 * Sorts candidates flagged as the default audio track before all others, and returns 0 when both
 * flags match.
 */
package com.lanrelin.plus.core.trailer

private class DefaultAudioTrackComparator : Comparator<StreamCandidate> {
    override fun compare(a: StreamCandidate, b: StreamCandidate): Int {
        return compareValues(
            if (a.isDefaultAudioTrack) 0 else 1,
            if (b.isDefaultAudioTrack) 0 else 1
        )
    }
}
