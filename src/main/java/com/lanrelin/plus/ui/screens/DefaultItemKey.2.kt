package com.lanrelin.plus.ui.screens

/** Gives no content type for any item. */
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returning null puts every item in the same content-type group.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
