/*
 * A function object that ignores its argument and always returns null.
 */
package com.lanrelin.plus.ui.screens

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
