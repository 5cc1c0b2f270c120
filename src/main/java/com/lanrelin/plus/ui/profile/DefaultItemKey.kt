package com.lanrelin.plus.ui.profile

// Selector that yields no value for any list item.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so no item gets a distinct value.
     */
    override fun invoke(item: Any?): Any? = null
}
