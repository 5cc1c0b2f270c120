package com.lanrelin.plus.ui.screens

/** Standardvärde för rutnätsobjekt: ger alltid null. */

private object NullGridItemKey : (Any?) -> Any? {

    /**
     * Ignores its argument, so every item gets the same null key.
     */
    override fun invoke(it: Any?): Any? = null

}
