package com.lanrelin.plus.ui.screens

private class BanUser(
    private val onBanUser: (Int, Boolean) -> Unit
) : Function1<Int, Unit> {
    /**
     * Always passes true, so this path only bans and never unbans.
     */
    override operator fun invoke(userId: Int) {
        onBanUser(userId, true)
    }
}
