package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TvChannel

// Orders channels by numeric id; ids that are not numbers sort last.
class TvChannelIdComparator : Comparator<TvChannel> {
    /**
     * Two non-numeric ids compare equal, and also tie with id 2147483647.
     */
    override fun compare(a: TvChannel, b: TvChannel) = compareValues(
        a.id.toIntOrNull() ?: Int.MAX_VALUE,
        b.id.toIntOrNull() ?: Int.MAX_VALUE
    )
}
