package com.lanrelin.plus.data

/** Watch progress of a short drama (0..1) is kept under "<source>_<id>". */
object ShortDramaWatchProgress {
    fun progressKey(item: ShortDramaItem): String = "${item.source}_${item.id}"
}
