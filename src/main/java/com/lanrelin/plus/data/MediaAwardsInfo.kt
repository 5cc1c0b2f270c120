/*
 * Groups award winners and nominees. For example, 2 winners and 1 nominee give a totalCount of 3,
 * so hasAwards is true.
 */
package com.lanrelin.plus.data

data class MediaAwardsInfo(
    val winners: List<WikidataAwardItem> = emptyList(),
    val nominees: List<WikidataAwardItem> = emptyList()
) {
    val totalCount: Int get() = winners.size + nominees.size
    val hasAwards: Boolean get() = totalCount > 0
}
