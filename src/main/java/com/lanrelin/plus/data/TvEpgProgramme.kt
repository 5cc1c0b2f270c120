package com.lanrelin.plus.data

/**
 * One programme of the array tv_epg_proxy.php returns (TvRepository.getEpg); times are
 * "yyyy-MM-dd HH:mm:ss".
 */
data class TvEpgProgramme(
    val title: String = "",
    val start: String = "",
    val stop: String = "",
)
