package com.lanrelin.plus.ui.detail

// Default content type for news items: always null.
object NewsTabListEmptyContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all share one reuse pool.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
