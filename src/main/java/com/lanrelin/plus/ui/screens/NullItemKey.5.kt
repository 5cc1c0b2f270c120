/*
 * Key function that ignores its argument and always returns null.
 */
package com.lanrelin.plus.ui.screens

internal object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? = null
}
