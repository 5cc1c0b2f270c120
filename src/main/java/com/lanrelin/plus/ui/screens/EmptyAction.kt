package com.lanrelin.plus.ui.screens

/**
 * Shared no-op for callbacks that must be supplied but do nothing.
 */
private object EmptyAction : Function0<Unit> {
    override operator fun invoke() {}
}
