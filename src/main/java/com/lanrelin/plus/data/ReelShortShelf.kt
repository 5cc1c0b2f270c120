/*
 * Named shelf of search-result books, with shelf_name mapped through Gson.
 */
package com.lanrelin.plus.data

import com.google.gson.annotations.SerializedName

data class ReelShortShelf(
    @SerializedName("shelf_name") val shelfName: String,
    val books: List<ReelShortSearchItem>
)
