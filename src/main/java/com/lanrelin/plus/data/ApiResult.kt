package com.lanrelin.plus.data

/**
 * One backend reply: the HTTP status (-1 when the call threw) and the body text.
 */
data class ApiResult(
    val code: Int,
    val body: String?,
    val isSuccess: Boolean = code in 200..299,
)
