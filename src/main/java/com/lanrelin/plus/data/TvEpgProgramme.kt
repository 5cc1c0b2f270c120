package com.lanrelin.plus.data

/**
 * One programme of the array tv_epg_proxy.php returns (TvRepository.getEpg). No field of it is read yet.
 */
class TvEpgProgramme
