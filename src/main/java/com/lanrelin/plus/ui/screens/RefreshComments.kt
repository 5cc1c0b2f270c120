package com.lanrelin.plus.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanrelin.plus.data.ApiClient
import com.lanrelin.plus.data.Comment
import org.json.JSONObject

/** Reloads a title's comments (comments.php); a failed or unreadable reply leaves the list as it is. */
internal suspend fun refreshComments(mediaId: String, mediaType: String, comments: MutableState<List<Comment>>) {
    val body = ApiClient.getComments(mediaId, mediaType) ?: return
    try {
        val arr = JSONObject(body).getJSONArray("comments")
        comments.value = Gson().fromJson(arr.toString(), object : TypeToken<List<Comment>>() {}.type)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
