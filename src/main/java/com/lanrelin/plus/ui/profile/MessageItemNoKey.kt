package com.lanrelin.plus.ui.profile

/**
 * Yields no value for any item.
 */
object MessageItemNoKey : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so every item maps to null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
