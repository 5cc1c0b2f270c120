/*
 * Holds a named collection with its item count and image URL.
 */
package com.lanrelin.plus.viewmodel

data class CustomCollection(
    val name: String,
    val itemCount: Int,
    val imageUrl: String
)
