/*
 * Breaks ties of the previous comparator by score, placing the higher score first.
 */
package com.lanrelin.plus.core.trailer

private class ThenByScoreDescendingComparator(
    private val previous: Comparator<StreamCandidate>
) : Comparator<StreamCandidate> {
    override fun compare(a: StreamCandidate, b: StreamCandidate): Int {
        val base = previous.compare(a, b)
        // The swapped arguments reverse the natural ascending order.
        return if (base != 0) base else compareValues(b.score, a.score)
    }
}
