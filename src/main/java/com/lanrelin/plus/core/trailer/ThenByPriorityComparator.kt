/*
 * Breaks ties of the previous comparator by priority in ascending order, so a lower priority value
 * sorts earlier.
 */
package com.lanrelin.plus.core.trailer

private class ThenByPriorityComparator(
    private val previous: Comparator<StreamCandidate>
) : Comparator<StreamCandidate> {
    override fun compare(a: StreamCandidate, b: StreamCandidate): Int {
        val base = previous.compare(a, b)
        return if (base != 0) base else compareValues(a.priority, b.priority)
    }
}
