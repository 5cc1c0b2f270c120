/*
 * Carries one context menu target: an image flag, a title and a URL.
 */
package com.lanrelin.plus.ui.screens

data class ContextMenuData(
    val isImage: Boolean,
    val title: String,
    val url: String
)
