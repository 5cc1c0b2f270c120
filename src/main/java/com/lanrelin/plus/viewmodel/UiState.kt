/*
 * Declares a marker annotation named UiState, kept at runtime.
 */
package com.lanrelin.plus.viewmodel

@Retention(AnnotationRetention.RUNTIME)
annotation class UiState
