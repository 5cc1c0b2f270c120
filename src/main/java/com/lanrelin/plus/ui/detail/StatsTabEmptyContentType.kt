package com.lanrelin.plus.ui.detail

// Default content type for stats items: always null.
object StatsTabEmptyContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all share one reuse pool.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
