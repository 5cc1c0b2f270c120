/*
 * A key function that returns null for every item it receives.
 */
package com.lanrelin.plus.ui.screens

private class NullItemKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
}
