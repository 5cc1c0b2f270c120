/*
 * Key function that returns null for every item, whatever its value.
 */
package com.lanrelin.plus.ui.screens

private object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
