package com.lanrelin.plus.ui.screens

/** Default per-item function for a lazy list that yields null for every item. */
private object NullItemKey : (Any?) -> Void? {
    /**
     * Void? admits only null, so every item gets null.
     */
    override fun invoke(item: Any?): Void? = null
}
