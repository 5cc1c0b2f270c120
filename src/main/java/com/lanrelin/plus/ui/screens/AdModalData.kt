/*
 * Pairs an ad's display URL with the target URL it leads to.
 */
package com.lanrelin.plus.ui.screens

data class AdModalData(
    val adUrl: String,
    val realTargetUrl: String
)
