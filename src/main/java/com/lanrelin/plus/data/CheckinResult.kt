/*
 * Outcome of a check-in request: status code, reward, balance, streak and message.
 */
package com.lanrelin.plus.data

data class CheckinResult(
    val statusCode: Int, 
    val reward: Int = 0,
    val balance: Int = 0,
    val streakDay: Int = 0,
    val message: String
)
