/*
 * Applies the previous comparator first, and only on a tie orders candidates by the extractor's
 * container preference for their ext, smaller values first.
 */
package com.lanrelin.plus.core.trailer

private class ThenByContainerPreferenceComparator(
    private val previous: Comparator<StreamCandidate>,
    private val extractor: InAppYouTubeExtractor
) : Comparator<StreamCandidate> {
    override fun compare(a: StreamCandidate, b: StreamCandidate): Int {
        val base = previous.compare(a, b)
        return if (base != 0) base else compareValues(extractor.containerPreference(a.ext), extractor.containerPreference(b.ext))
    }
}
