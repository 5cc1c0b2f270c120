/*
 * Sorts movies in descending order by the key the home section selects.
 */
package com.lanrelin.plus.viewmodel

import com.lanrelin.plus.data.TmdbMovie

/**
 * 首页专用：按动态排序规则排序（MOST_WATCHED 按 voteCount 降序，其余按 popularity 降序）
 */
internal fun List<TmdbMovie>.sortBySection(section: HomeSection) = sortedByDescending {
    // Null values rank as zero, placing them after any positive value.
    if (section == HomeSection.MOST_WATCHED) (it.voteCount ?: 0).toDouble()
    else (it.popularity ?: 0.0)
}
