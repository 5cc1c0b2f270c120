/*
 * Holds the list entries; items is nullable, so callers must handle null.
 */
package com.lanrelin.plus.data

data class MyListResponse(
    val items: List<MyListItem>? = emptyList()
)
