/*
 * Function object that ignores its argument and returns null for every input.
 */
package com.lanrelin.plus.ui.screens

object NullItemKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
