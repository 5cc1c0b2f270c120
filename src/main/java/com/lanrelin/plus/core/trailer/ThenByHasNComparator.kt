/*
 * Breaks ties of the previous comparator by hasN, putting candidates without hasN before those
 * with it.
 */
package com.lanrelin.plus.core.trailer

private class ThenByHasNComparator(
    private val previous: Comparator<StreamCandidate>
) : Comparator<StreamCandidate> {
    override fun compare(a: StreamCandidate, b: StreamCandidate): Int {
        val base = previous.compare(a, b)
        return if (base != 0) base else compareValues(if (a.hasN) 1 else 0, if (b.hasN) 1 else 0)
    }
}
