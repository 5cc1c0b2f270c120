package com.lanrelin.plus.data

import android.content.Context

/** The Clean HD stream fetch of one player screen, keyed by item id ("movie_<id>" or "tv_<id>_s<s>_e<e>"). */
object CleanStreamFetcher {
    // Stops the hidden WebViews still resolving a stream for this item.
    fun cancelStreamSession(context: Context, itemId: String) {
        CleanStreamResolver.cancelResolutionFor(itemId)
    }
}
