/*
 * Pairs a host address with a code, matching sendLoginSuccess's ip and code parameters.
 */
package com.lanrelin.plus.ui.screens

data class TvQrCredentials(
    val ip: String,
    val code: String
)
