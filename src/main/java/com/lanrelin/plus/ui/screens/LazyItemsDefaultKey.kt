package com.lanrelin.plus.ui.screens

// Default per-item lambda for lazy list items: always yields null.
object LazyItemsDefaultKey : (Any?) -> Any? {
    /**
     * Accepts any item type, so one shared instance serves every list.
     */
    override fun invoke(it: Any?) = null
}
