/*
 * Reads the device's external video collection through the MediaStore content resolver and turns
 * each row into a completed DownloadItem, so local files can sit in one playlist with downloads.
 * Rows are gathered in a local list, and the caller's state is only written once the cursor is
 * fully read, so observers see one update, not a growing list.
 */
package com.lanrelin.plus.ui.screens

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore

import androidx.compose.runtime.MutableState

import com.lanrelin.plus.data.DownloadItem
import com.lanrelin.plus.data.DownloadMediaType
import com.lanrelin.plus.data.DownloadStatus

suspend fun loadLocalVideos(context: Context, localVideoPlaylistItems: MutableState<List<DownloadItem>>) {
    val videoList = mutableListOf<DownloadItem>()
    try {
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATA
        )
        val selection = null
        val selectionArgs = null
        // Sorting by DATE_ADDED descending puts the most recently added video first in the
        // playlist.
        val sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC"

        // If the resolver returns null, the use block is skipped and the playlist is set to an
        // empty list.
        context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use {
            cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val name = cursor.getString(nameColumn) ?: "Local Video"
                val size = cursor.getLong(sizeColumn)
                val contentUri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    id
                )

                // Size fills both total and downloaded bytes at 100 percent, so the item reads as
                // fully downloaded; a row with id 42 gets id local_42, and both URLs hold the
                // content URI ending in 42.
                videoList.add(
                    DownloadItem(
                        id = "local_$id",
                        title = name,
                        subtitle = "Local Video", imageUrl = null,
                        mediaType = DownloadMediaType.MOVIE,
                        status = DownloadStatus.COMPLETED,
                        sizeBytes = size,
                        downloadedBytes = size,
                        percentDownloaded = 100f,
                        resolvedUrl = contentUri.toString(),
                        pageUrl = contentUri.toString()
                    )
                )
            }
        }

        localVideoPlaylistItems.value = videoList
    } catch (e: Exception) {
        // A failed query leaves the playlist unchanged.
    }
}
