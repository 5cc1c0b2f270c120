/*
 * Gson-mapped search result book where only language is optional and book_id fills bookId.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ReelShortSearchItem(
    @SerializedName("book_id") val bookId: String,
    val title: String,
    val slug: String,
    val cover: String,
    val chapters: Int,
    val language: String? = null
)
