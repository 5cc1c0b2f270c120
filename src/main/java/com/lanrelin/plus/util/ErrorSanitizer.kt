/*
 * Turns an error message into text safe to show the user. Null, blank, or any message that
 * contains one of the listed connection-related fragments becomes one fixed connection message;
 * any other message is returned unchanged. The Throwable overload only forwards the throwable's
 * message, so a throwable with no message also gets the fixed text.
 */
package com.lanrelin.plus.util

/**
 * Replaces blank or connection-related error messages with a generic connection message.
 */
object ErrorSanitizer {
    private const val DEFAULT_CONNECTION_ERROR = "Connection problem. Please check your internet connection."

    fun sanitize(message: String?): String? {
        if (message.isNullOrBlank()) return DEFAULT_CONNECTION_ERROR

        // Lowercasing makes every fragment check case-insensitive, so "java.net.SocketException:
        // reset" matches "socketexception" and "HTTP 503" matches "http 5".
        val normalized = message.lowercase()
        return when {
            normalized.contains("lanrelin") -> DEFAULT_CONNECTION_ERROR
            normalized.contains("failed to connect") -> DEFAULT_CONNECTION_ERROR
            normalized.contains("unable to resolve host") -> DEFAULT_CONNECTION_ERROR
            normalized.contains("connection refused") -> DEFAULT_CONNECTION_ERROR
            normalized.contains("socketexception") -> DEFAULT_CONNECTION_ERROR
            normalized.contains("unknownhostexception") -> DEFAULT_CONNECTION_ERROR
            normalized.contains("connectexception") -> DEFAULT_CONNECTION_ERROR
            normalized.contains("http 5") -> DEFAULT_CONNECTION_ERROR
            normalized.contains("timeout") -> DEFAULT_CONNECTION_ERROR
            normalized.contains("network error") -> DEFAULT_CONNECTION_ERROR
            else -> message
        }
    }

    fun sanitize(throwable: Throwable?): String? {
        return sanitize(throwable?.message)
    }
}
