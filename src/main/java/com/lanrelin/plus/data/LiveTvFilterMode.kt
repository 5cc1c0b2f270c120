/*
 * Filter choices for narrowing the live TV channel listing.
 */
package com.lanrelin.plus.data

enum class LiveTvFilterMode {
    ALL,
    RECENT,
    FAVORITES,
    LIVE_NOW
}
