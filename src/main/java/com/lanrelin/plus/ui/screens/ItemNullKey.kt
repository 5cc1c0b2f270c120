package com.lanrelin.plus.ui.screens

// Default key for lazy list items: no explicit key.
private object ItemNullKey : (Any?) -> Any? {
    /**
     * Null for every item makes the lazy list fall back to position-based keys.
     */
    override fun invoke(it: Any?): Any? = null
}
