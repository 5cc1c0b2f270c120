/*
 * Detection result; the detector builds fileName as baseName, a dot, then extension.
 */
package com.lanrelin.plus.data

data class DownloadFileInfo(
    val fileName: String,
    val baseName: String,
    val extension: String,
    val mimeType: String,
    val isMedia: Boolean
)
