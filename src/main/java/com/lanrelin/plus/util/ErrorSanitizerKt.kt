/*
 * Top-level wrappers that forward to ErrorSanitizer, callable from Java as static methods of
 * ErrorSanitizerKt.
 */
@file:JvmName("ErrorSanitizerKt")

package com.lanrelin.plus.util

fun sanitizeErrorMessage(message: String?): String? = ErrorSanitizer.sanitize(message)

fun sanitizeErrorMessage(throwable: Throwable?): String? = ErrorSanitizer.sanitize(throwable)
