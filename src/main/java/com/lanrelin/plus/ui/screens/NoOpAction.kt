/*
 * One shared function object that does nothing when invoked.
 */
package com.lanrelin.plus.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
